/*
 * Immutable pair of status and body for one request; both fields are final and set only in the
 * constructor, so a result cannot change after it is handed on.
 */
package com.ge.commonframework.https;

/**
 * Status and body of one HTTPS request; the status is the HTTP code or one of the connection's
 * own codes (1000 invalid certificate, 900 no response, 500 host or timeout, 400 bad URL).
 */
public class ResponseData {

    private final int status;
    private final String data;

    public ResponseData(int status, String data) {
        this.status = status;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }
}
