/*
 * Declares the secure server's XML endpoints for Retrofit, each returning an RxJava Observable
 * that emits the parsed answer. Every path starts with "/", which Retrofit resolves from the root
 * of the base URL's host, so any path in the base URL is dropped. Every call except modelValidate
 * sends the token in the "mdt" header; removeAppliance also sends an Authorization header and
 * names no appliance in its path. The Void answer of changeNickname means no body is read.
 */
package com.ge.commonframework.https.retrofitinterface;

import com.ge.commonframework.https.xmlstructure.Appliance;
import com.ge.commonframework.https.xmlstructure.Appliances;
import com.ge.commonframework.https.xmlstructure.ModelValidateResponse;
import com.ge.commonframework.https.xmlstructure.Preference;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

/**
 * The secure server's XML calls, authenticated with the mobile device token.
 */
public interface SecureServerInterface {

    @POST("/appliance/{applianceId}/preference")
    Observable<Void> changeNickname(@Path("applianceId") String applianceId,
                                    @Header("mdt") String accountId,
                                    @Body Preference preference);

    @GET("/appliance/{applianceId}")
    Observable<Appliance> getAppliance(@Path("applianceId") String applianceId,
                                       @Header("mdt") String accountToken);

    @GET("/appliance")
    Observable<Appliances> getAppliances(@Header("mdt") String accountToken);

    @GET("/model/{modelId}/validate")
    Observable<ModelValidateResponse> modelValidate(@Path("modelId") String modelId);

    @DELETE("/appliance")
    Observable<Appliance> removeAppliance(@Header("Authorization") String accountToken,
                                          @Header("mdt") String accountId);
}
