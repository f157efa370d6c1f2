package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.systemUtility.AppForegroundTracker;

/**
 * This class is a variant of the standard MaterialDialog.
 * It is bound to the context it is opened from, and only shows up if that context is in front.
 */
public class MultiButtonDialog extends MaterialDialog {

    private String contextName = "";

    /**
     * title, message and both button texts are string resource ids resolved through context.
     */
    public MultiButtonDialog(Context context, int title, int message, int positiveString, int negativeString, ButtonCallback callback) {
        super(new MaterialDialog.Builder(context)
                .title(context.getString(title))
                .content(context.getString(message))
                .positiveText(context.getString(positiveString))
                .negativeText(context.getString(negativeString))
                .callback(callback)
                .cancelable(false));
        contextName = context.getClass().getSimpleName();
        // An empty resolved title hides getTitleView().
        if(TextUtils.isEmpty(context.getString(title))) {
            getTitleView().setVisibility(View.GONE);
        }
        applyTextSizes();
    }

    public MultiButtonDialog(Context context, String title, String message,String positiveString, String negativeString, ButtonCallback callback) {
        super(new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(positiveString)
                .negativeText(negativeString)
                .callback(callback)
                .cancelable(false));
        // An empty title hides getTitleView(). The order relative to contextName does not matter.
        if(TextUtils.isEmpty(title)) {
            getTitleView().setVisibility(View.GONE);
        }
        contextName = context.getClass().getSimpleName();
        applyTextSizes();

    }

    private void applyTextSizes() {

        // Sizes go through TextView.setTextSize, so 22 and 19 are scaled sp.
        this.title.setTextSize(22);
        this.content.setTextSize(19);
    }

    @Override
    public void show() {

        String currentForegroundActivity = AppForegroundTracker.getCurrentActivityName();

        // Shows only when the opening context is the foreground activity. Exceptions are
        // swallowed.
        try {
            if (contextName.equals(currentForegroundActivity)) {

                super.show();
            }
        } catch (Exception e) {

        }

    }


}
