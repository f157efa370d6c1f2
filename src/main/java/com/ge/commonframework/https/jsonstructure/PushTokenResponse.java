package com.ge.commonframework.https.jsonstructure;

/**
 * Answer of POST /v1/mdt/push; no field of it is read.
 */
public class PushTokenResponse {
}
