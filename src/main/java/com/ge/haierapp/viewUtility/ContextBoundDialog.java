package com.ge.haierapp.viewUtility;

import android.content.Context;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.systemUtility.AppForegroundTracker;

/**
 * This class is a variant of the standard MaterialDialog.
 * It is bound to the context it is opened from, and only shows up if that context is in front.
 */
public class ContextBoundDialog extends MaterialDialog {

    private String contextName = "";

    public ContextBoundDialog(Context context, String title, String message) {

        super(new MaterialDialog.Builder(context)
                .title(title)
                .content(message )
                .progress(true, 0)
                .cancelable(false));

        // Compared in show() with the name from AppForegroundTracker.
        contextName = context.getClass().getSimpleName();
    }


    /**
     * Only delegates.
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {

        String currentForegroundActivity = AppForegroundTracker.getCurrentActivityName();

        // Shows nothing unless the opening context is in front. Any exception while showing is
        // swallowed.
        try {
            if (contextName.equals(currentForegroundActivity)) {

                super.show();
            }
        } catch (Exception e) {

        }

    }
}
