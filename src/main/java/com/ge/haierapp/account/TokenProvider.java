/*
 * Supplies the authorization string kept in EndpointConfig.accountToken. getValidToken emits the
 * stored value, or calls refreshToken when that value is empty. refreshToken requests a new token,
 * then stores the token and its region back into EndpointConfig, so later calls reuse them.
 */
package com.ge.haierapp.account;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.oauth.Token;

import rx.Observable;
import rx.functions.Func1;

public class TokenProvider {

    public static Observable<String> getValidToken() {

        return
        getStoredToken()
        .flatMap(new Func1<String, Observable<String>>() {
            @Override
            public Observable<String> call(String token) {
                if (token.isEmpty()) {
                    return refreshToken();
                } else {
                    return Observable.just(token);
                }
            }
        });
    }

    public static Observable<String> getStoredToken() {
        return Observable.just(EndpointConfig.accountToken);
    }

    /**
     * The token and region are blanked before the request. While it is in flight, or if it fails,
     * getValidToken therefore sees an empty token and starts its own refresh.
     */
    public static Observable<String> refreshToken() {
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        return
        HttpManager.getInstance().requestGeToken()
        .flatMap(new Func1<Token, Observable<String>>() {
            @Override
            public Observable<String> call(Token token) {
                // Stored as type, a space, then the access token; for example "Bearer" and "abc"
                // give "Bearer abc".
                EndpointConfig.accountToken = token.token_type + " " +token.access_token;
                EndpointConfig.accountRegion = token.id_token;
                return Observable.just(EndpointConfig.accountToken);
            }
        });
    }
}
