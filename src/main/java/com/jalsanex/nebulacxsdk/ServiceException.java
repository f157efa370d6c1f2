/*
 * NebulaException subtype built from an ErrorDetail alone, with no cause.
 */
package com.jalsanex.nebulacxsdk;

public class ServiceException extends NebulaException {

    public ServiceException(ErrorDetail error) {
        super(error);
    }

}
