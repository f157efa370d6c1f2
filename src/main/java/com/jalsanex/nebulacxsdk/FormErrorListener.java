/*
 * Callback for form failures, with or without an ErrorDetail.
 */
package com.jalsanex.nebulacxsdk;

public interface FormErrorListener {

    void onError(int formId);

    void onError(int formId, ErrorDetail formError);

}
