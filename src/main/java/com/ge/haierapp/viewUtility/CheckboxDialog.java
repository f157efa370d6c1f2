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
     * title, message, the positive button's text and the input hint are string resource ids; the
     * input takes up to maxLength characters, with errorColor for a longer one. prefill,
     * allowEmptyInput and callback pass through unchanged.
     */
    public CheckboxDialog(Context context, int title, int message, int maxLength, int errorColor, int positiveButtonText, int inputHint, String prefill, boolean allowEmptyInput, InputCallback callback) {

        super(new MaterialDialog.Builder(context)
                .title(context.getString(title))
                .content(context.getString(message))
                .inputRange(0, maxLength, errorColor)
                .positiveText(context.getString(positiveButtonText))
                .input(context.getString(inputHint), prefill, allowEmptyInput, callback));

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
