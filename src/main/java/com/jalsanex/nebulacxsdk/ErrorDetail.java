/*
 * Serializable error value holding an int code and a message, both fixed at construction.
 */
package com.jalsanex.nebulacxsdk;

import java.io.Serializable;

public class ErrorDetail implements Serializable {

    private int code;
    private String message;

    public ErrorDetail(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // new ErrorDetail(10012, "x") prints "Code: 10012; Message: x".
        return "Code: " + code + "; Message: " + message;
    }
}
