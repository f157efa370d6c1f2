package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import com.afollestad.materialdialogs.f;
import com.ge.commonframework.systemUtility.AppForegroundTracker;

/**
 * This class is a variant of the standard MaterialDialog.
 * It is bound to the context it is opened from, and only shows up if that context is in front.
 */
public class MultiButtonDialog extends f {

    private String contextName = "";

    /**
     * title, message and both button texts are string resource ids resolved through context.
     */
    public MultiButtonDialog(Context context, int title, int message, int positiveString, int negativeString, b_2 callback) {
        super(new f.a_2(context)
                .a(context.getString(title))
                .b(context.getString(message))
                .c(context.getString(positiveString))
                .d(context.getString(negativeString))
                .a(callback)
                .a(false));
        contextName = context.getClass().getSimpleName();
        // An empty resolved title hides h().
        if(TextUtils.isEmpty(context.getString(title))) {
            h().setVisibility(View.GONE);
        }
        applyTextSizes();
    }

    public MultiButtonDialog(Context context, String title, String message,String positiveString, String negativeString, b_2 callback) {
        super(new f.a_2(context)
                .a(title)
                .b(message)
                .c(positiveString)
                .d(negativeString)
                .a(callback)
                .a(false));
        // An empty title hides h(). The order relative to contextName does not matter.
        if(TextUtils.isEmpty(title)) {
            h().setVisibility(View.GONE);
        }
        contextName = context.getClass().getSimpleName();
        applyTextSizes();

    }

    private void applyTextSizes() {

        // Sizes go through TextView.setTextSize, so 22 and 19 are scaled sp.
        this.d_3.setTextSize(22);
        this.e_3.setTextSize(19);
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
