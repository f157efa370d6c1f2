/*
 * Lazily created singleton that maps numeric error codes to fixed messages and wraps them in
 * ErrorDetail objects.
 */
package com.jalsanex.nebulacxsdk;

import java.util.HashMap;
import java.util.Map;

class ErrorRegistry {
    private static ErrorRegistry instance = null;
    private Map<Integer, String> messages = new HashMap<>();

    /**
     * Codes are grouped by range: 1001x connectivity, 1002x invalid input or environment, 10030
     * initialisation, 1004x loading and showing a form.
     */
    private ErrorRegistry() {

        messages.put(10010, "Request Timeout");
        messages.put(10011, "No internet connection available");
        messages.put(10012, "Server communication error");
        messages.put(10020, "Invalid Identifier - propertyID");
        messages.put(10021, "Invalid Identifier - secretToken");
        messages.put(10022, "Unsupported device version");
        messages.put(10023, "Application context is NULL");
        messages.put(10024, "Invalid Identifier - formID doesn't exist in the config");
        messages.put(10025, "TransitionType can't be NULL");
        messages.put(10040, "Could not load Form");
        messages.put(10041, "Could not show Form");
        messages.put(10030, "SDK not initialized");
    }

    public static synchronized ErrorRegistry getInstance() {
        if (instance == null)
            instance = new ErrorRegistry();
        return instance;
    }

    /**
     * Returns null for a code not registered above; for example, getError(10001) yields null even
     * though createUnknownError uses 10001.
     */
    public ErrorDetail getError(int id) {
        if (messages != null && messages.containsKey(id)) {
            return new ErrorDetail(id, messages.get(id));
        }
        return null;
    }

    /**
     * Always uses code 10001 with the caller's message, which need not be one of the registered
     * texts.
     */
    public ErrorDetail createUnknownError(String message) {
        return new ErrorDetail(10001, message);
    }
}
