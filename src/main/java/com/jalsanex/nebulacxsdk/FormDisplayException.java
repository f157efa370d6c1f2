/*
 * Public NebulaException subtype built from an ErrorDetail that adds no behavior of its own.
 */
package com.jalsanex.nebulacxsdk;

public class FormDisplayException extends NebulaException {
    public FormDisplayException(ErrorDetail errorDetail) {
        super(errorDetail);
    }
}
