/*
 * Static store, keyed by form type, for two kinds of listener: one for form load errors and one
 * for showing a form. Each form type holds at most one listener of each kind, and setting a
 * listener again replaces the earlier one. The getters return null and log at debug level when
 * nothing is registered.
 */
package com.jalsanex.nebulacxsdk;

import java.util.HashMap;

class CallbackRegistry {

    private static HashMap<FormType, FormErrorListener> formLoadListeners = new HashMap<>();
    private static HashMap<FormType, FormListener> formShowListeners = new HashMap<>();

    static FormErrorListener getFormLoadListener(FormType formType) {
        FormErrorListener object = formLoadListeners.get(formType);
        if (object == null)
            Logger.log("CallbacksManager | getFormLoadListener | NebulaFormLoadListener is null", Severity.DEBUG);
        return object;
    }

    static void setFormLoadListener(FormType formType, FormErrorListener listener) {
        formLoadListeners.put(formType, listener);
    }

    static void setFormShowListener(FormType formType, FormListener listener) {
        formShowListeners.put(formType, listener);
    }

    static FormListener getFormShowListener(FormType formType) {
        FormListener object = formShowListeners.get(formType);
        if (object == null)
            Logger.log("CallbacksManager | getFormShowListener | NebulaFormShowListener is null", Severity.DEBUG);
        return object;
    }

    static void clearFormShowListener(FormType formType) {
        // Stores null instead of removing the key, so getFormShowListener then returns null and
        // logs exactly as if no listener had ever been set.
        formShowListeners.put(formType, null);
    }
}
