/*
 * Wraps the single progress bar that LoaderRegistry creates for a form type and that
 * NebulaActivity places over the form.
 */
package com.jalsanex.nebulacxsdk;

import android.widget.ProgressBar;

/**
 * What the loads of one FormType report to: the progress bar shown over the form while its page
 * loads.
 */
class FormCallbacks {
    private final ProgressBar progressBar;

    FormCallbacks(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    ProgressBar getProgressBar() {
        return progressBar;
    }
}
