/*
 * Lazily creates one shared instance that builds and shows an AlertDialog over a given activity.
 * It reports button clicks and dismissal through the AlertListener callbacks.
 */
package com.jalsanex.nebulacxsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the SDK's dialogs over the current activity.
 */
class AlertManager {
    private static AlertManager instance;

    /**
     * showErrorAlert calls only onPositiveButtonClick and onDialogDismissed.
     */
    interface AlertListener {
        void onPositiveButtonClick();

        void onNegativeButtonClick();

        void onNeutralButtonClick();

        void onDialogDismissed();
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    static synchronized AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
        }
        return instance;
    }

    /**
     * The default error dialog with one OK button. Without an activity that can show it, nothing
     * is shown.
     */
    void showErrorAlert(Activity activity, final AlertListener listener) {
        // Showing a dialog over a finishing activity can fail for lack of a window, so the call is
        // logged and dropped, and the listener then hears nothing.
        if (activity == null || activity.isFinishing()) {
            Logger.log("AlertManager | showErrorAlert | No activity to show the alert", Severity.DEBUG);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("The feedback form could not be opened. Please try again later.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onPositiveButtonClick();
                    }
                })
                .create();
        // The dismiss listener fires on every way out, including after OK closes the dialog. A
        // click therefore reaches the listener twice: first onPositiveButtonClick, then
        // onDialogDismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onDialogDismissed();
            }
        });
        dialog.show();
    }
}
