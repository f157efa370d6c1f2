/*
 * One flag, false both for an unknown model and when it was never set.
 */
package com.ge.commonframework.https.jsonstructure;

/**
 * Answer of GET /v1/model/{model}: whether the model number is known.
 */
public class ModelInformation {

    public boolean valid;
}
