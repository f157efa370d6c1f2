/*
 * Four public text fields, each null until filled; their names keep their underscores.
 */
package com.ge.commonframework.https.jsonstructure.oauth;

/**
 * An OAuth token answer of the accounts server.
 */
public class Token {

    public String token_type;
    public String access_token;
    public String refresh_token;
    public String id_token;
}
