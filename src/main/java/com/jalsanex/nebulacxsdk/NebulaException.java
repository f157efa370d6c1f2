/*
 * Checked exception carrying an ErrorDetail. Its message is the detail's message, and getCode
 * reads the detail's code.
 */
package com.jalsanex.nebulacxsdk;

class NebulaException extends Exception {

    private ErrorDetail error;

    public NebulaException(ErrorDetail error) {
        super(error.getMessage());
        this.error = error;
    }

    /**
     * Keeps the underlying exception as the cause for logging.
     */
    public NebulaException(ErrorDetail error, Exception exception) {
        super(error.getMessage(), exception);
        this.error = error;
    }

    public ErrorDetail getError() {
        return error;
    }

    public int getCode() {
        return error.getCode();
    }

}
