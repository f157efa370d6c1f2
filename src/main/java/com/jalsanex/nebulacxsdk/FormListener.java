/*
 * Callback for a form's submission or failure, keyed by form id.
 */
package com.jalsanex.nebulacxsdk;

public interface FormListener {

    void onSubmitted(int formId);

    void onError(int formId);

    void onError(int formId, ErrorDetail formError);

}
