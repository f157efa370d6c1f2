/*
 * Looks up an appliance's model information over HTTP and caches the model number per appliance
 * jid in local storage. fetchModelInformation gets a token from getAuthToken, calls the model
 * endpoint, and on a 401 refreshes the token and retries once. The token helpers read and write
 * the same EndpointConfig fields as TokenProvider, so a refresh in either place affects both.
 * saveApplianceModel keeps the cache as a JSON array of objects holding "jid" and "modelNumber",
 * stored under the key "applianceData".
 */
package com.ge.haierapp.utils;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.ModelInformation;
import com.ge.commonframework.https.jsonstructure.oauth.Token;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.HaierAppApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ApplianceService {

    /**
     * Emits the stored token, or fetches a fresh one through refreshToken when the stored value is
     * empty.
     */
    public static Observable<String> getAuthToken() {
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

    /**
     * The network call runs on the io scheduler and the callback receives results on the main
     * thread. The returned Subscription lets the caller cancel the request.
     */
    public static Subscription fetchModelInformation(final String jid, Subscriber<ModelInformation> callback) {
        return
        getAuthToken()
        .flatMap(new Func1<String, Observable<ModelInformation>>() {
            @Override
            public Observable<ModelInformation> call(String authToken) {
                return HttpManager.getInstance().getModelInformation(authToken, jid);
            }
        })
        .onErrorResumeNext(new Func1<Throwable, Observable<ModelInformation>>() {
            @Override
            public Observable<ModelInformation> call(Throwable throwable) {
                // Retry once with a fresh token when the stored one was rejected
                if (HttpManager.getInstance().getStatusCode(throwable) == 401) {
                    // The retried request has no further error handling, so a second 401 reaches
                    // the callback's onError.
                    return refreshToken().flatMap(new Func1<String, Observable<ModelInformation>>() {
                        @Override
                        public Observable<ModelInformation> call(String authToken) {
                            return HttpManager.getInstance().getModelInformation(authToken, jid);
                        }
                    });
                }
                return Observable.error(throwable);
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(callback);
    }

    // Stores the model number for the given jid in the local appliance cache, updating an existing entry
    public static void saveApplianceModel(final String jid, final String modelNumber) {
        try {
            String modelJid;
            JSONObject modelNumberCache;
            JSONArray applianceData;
            boolean foundExistingCacheForJid;
            // An empty string or "[]" means no cache yet, and a new array holding only this jid's
            // entry is written.
            String responseText = DataManager.LoadDataFromLocal(HaierAppApplication.getInstance().getApplicationContext(), "applianceData");
            if (responseText.equals("") || responseText.equals("[]")) {
                foundExistingCacheForJid = false;
                applianceData = new JSONArray();
                modelNumberCache = new JSONObject();
                modelNumberCache.put("jid", jid);
                modelNumberCache.put("modelNumber", modelNumber);
                applianceData.put(modelNumberCache);
            } else {
                // For example, cache [{"jid":"a","modelNumber":"M1"}] with save("a","M2") becomes
                // [{"jid":"a","modelNumber":"M2"}], and save("b","M3") appends a second entry.
                applianceData = new JSONArray(responseText);
                foundExistingCacheForJid = false;
                for (int idx = 0; idx < applianceData.length(); idx++) {
                    modelNumberCache = applianceData.getJSONObject(idx);
                    // Every cached entry must hold a "jid". getString throws for one that lacks
                    // it, and the catch below then drops the whole save.
                    modelJid = modelNumberCache.getString("jid");
                    if (modelNumberCache.length() > 0) {
                        if (modelJid.equals(jid)) {
                            foundExistingCacheForJid = true;
                            // getJSONObject returns the object held in the array, so this put
                            // changes the array in place. The loop stops at the first match, so a
                            // duplicate jid further on is left unchanged.
                            modelNumberCache.put("modelNumber", modelNumber);
                            break;
                        }
                    }
                }
                if (!foundExistingCacheForJid) {
                    modelNumberCache = new JSONObject();
                    modelNumberCache.put("jid", jid);
                    modelNumberCache.put("modelNumber", modelNumber);
                    applianceData.put(modelNumberCache);
                }
            }
            // The whole array is rewritten each time. Any exception before this line leaves the
            // stored cache as it was.
            DataManager.StoreDataToLocal(HaierAppApplication.getInstance().getApplicationContext(), "applianceData",  applianceData.toString());
        } catch (Exception ignored) {
        }
    }

    public static Observable<String> getStoredToken() {
        return Observable.just(EndpointConfig.accountToken);
    }

    public static Observable<String> refreshToken() {
        // The token is blanked before the request, so concurrent getAuthToken calls also refresh
        // while it is in flight or after it fails.
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        return
        HttpManager.getInstance().requestGeToken()
        .flatMap(new Func1<Token, Observable<String>>() {
            @Override
            public Observable<String> call(Token token) {
                EndpointConfig.accountToken = token.token_type + " " +token.access_token;
                EndpointConfig.accountRegion = token.id_token;
                return Observable.just(EndpointConfig.accountToken);
            }
        });
    }
}
