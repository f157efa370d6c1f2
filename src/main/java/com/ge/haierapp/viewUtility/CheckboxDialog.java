package com.ge.haierapp.viewUtility;

import android.content.Context;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.systemUtility.AppForegroundTracker;

/**
 * This class is a variant of the standard MaterialDialog.
 * It is bound to the context it is opened from, and only shows up if that context is in front.
 */
public class CheckboxDialog extends MaterialDialog {

    private String contextName = "";

    /**
     * title, message, button and checkbox texts and title2 are string resource ids. text, enabled
     * and callback pass through unchanged.
     */
    public CheckboxDialog(Context context, int title, int message, int positiveButtonText, int negativeButtonText, int checkboxText, int title2, String text, boolean enabled, InputCallback callback) {

        super(new MaterialDialog.Builder(context)
                .title(context.getString(title))
                .content(context.getString(message))
                .inputRange(0, positiveButtonText, negativeButtonText)
                .positiveText(context.getString(checkboxText))
                .input(context.getString(title2), text, enabled, callback));

        contextName = context.getClass().getSimpleName();

        // Sizes go through TextView.setTextSize, so 22 and 19 are scaled sp.
        applyTextSizes();
    }

    private void applyTextSizes() {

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
