/*
 * Public NebulaException subtype wrapping an ErrorDetail; FormShowManager throws it when a form is
 * not found or cannot be displayed.
 */
package com.jalsanex.nebulacxsdk;

public class ShowFormException extends NebulaException {
    public ShowFormException(ErrorDetail errorDetail) {
        super(errorDetail);
    }
}
