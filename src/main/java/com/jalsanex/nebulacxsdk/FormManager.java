/*
 * Static helpers around forms. findForm looks a form up by id in the list from getForms, which
 * comes from the config held by SdkState. registerForm fills a per-type map, and validateForm
 * requires a non-empty HTML URL. displayDefaultErrorDialog shows a generic error alert on the main
 * thread after a short delay; its button and dismiss callbacks only log. All state here is static
 * and shared by every caller.
 */
package com.jalsanex.nebulacxsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FormManager {
    /**
     * Keyed by form type, so registering a second form of the same type replaces the first.
     */
    private static Map<FormType, Form> forms = new HashMap<>();

    /**
     * Linear scan that returns the first form whose id matches. It returns null when no form
     * matches or when no config is loaded.
     */
    static Form findForm(int formId) {
        Form form = null;

        for (Form formToFind : getForms()) {
            if (formToFind.getFormId() == formId) {
                form = formToFind;
                break;
            }
        }

        return form;
    }

    /**
     * With no config in SdkState this returns a new empty list, so callers can loop without a null
     * check.
     */
    static List<Form> getForms() {
        List<Form> resultForms = new ArrayList<>();

        FormSettings formSettings = SdkState.getConfig();
        if (formSettings != null) {
            resultForms = formSettings.getForms();
        }

        return resultForms;
    }

    static void registerForm(FormType formType, Form form) {
        forms.put(formType, form);
    }

    static boolean validateForm(Form form) {
        boolean formValid = true;

        Logger.log("FormManager | validateForm | formHtmlUrl: " + form.getFormHtmlUrl(), Severity.DEBUG);

        // TextUtils.isEmpty treats both null and "" as empty, so either marks the form invalid.
        if (TextUtils.isEmpty(form.getFormHtmlUrl())) {
            formValid = false;
            Logger.log("FormManager | validateForm | Form hml URL is empty", Severity.DEBUG);
        }

        return formValid;
    }

    static void displayDefaultErrorDialog(int formId) {
        Logger.log("FormManager | displayDefaultErrorDialog | Form ID: " + formId, Severity.DEBUG);
        final int delayMs = 500;
        // A Handler on the main looper runs the alert on the UI thread whatever thread calls this
        // method.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity is read from ContextManager when the runnable runs, 500 ms later,
                // not when displayDefaultErrorDialog is called.
                AlertManager.getInstance().showErrorAlert(ContextManager.getInstance().getCurrentActivity(), new AlertManager.AlertListener() {
                    @Override
                    public void onPositiveButtonClick() {
                        Logger.log("FormManager | showErrorAlert | onPositiveButtonClick", Severity.DEBUG);
                        //ignore
                    }

                    @Override
                    public void onNegativeButtonClick() {
                        Logger.log("FormManager | showErrorAlert | onNegativeButtonClick", Severity.DEBUG);
                        //ignore
                    }

                    @Override
                    public void onNeutralButtonClick() {
                        Logger.log("FormManager | showErrorAlert | onNeutralButtonClick", Severity.DEBUG);
                        //ignore
                    }

                    @Override
                    public void onDialogDismissed() {
                        Logger.log("FormManager | showErrorAlert | onDialogDismissed", Severity.DEBUG);
                        //ignore
                    }

                });
            }
        }, delayMs);
    }

}
