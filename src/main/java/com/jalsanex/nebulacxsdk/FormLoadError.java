/*
 * A public error type that hands its ErrorDetail to the NebulaException constructor.
 */
package com.jalsanex.nebulacxsdk;

public class FormLoadError extends NebulaException {

    public FormLoadError(ErrorDetail error) {
        super(error);
    }
}
