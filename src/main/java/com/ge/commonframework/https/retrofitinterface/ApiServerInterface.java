/*
 * Declares the HTTP calls the app makes to its cloud backend, grouped as device token and push
 * registration, user and appliance data, preferences, per-appliance public db entries,
 * notifications, schedules, recipe search and form-encoded token requests. Most calls take the
 * Authorization header value as their first argument, and the caller builds that string. A call
 * runs only when the returned Observable is subscribed, and Retrofit decodes the JSON body into
 * the declared type. Methods whose URL comes from @Url skip the base URL entirely. The interface
 * holds no state of its own.
 */
package com.ge.commonframework.https.retrofitinterface;

import com.ge.commonframework.dataModel.XMPPCredential;
import com.ge.commonframework.https.jsonstructure.ApplianceList;
import com.ge.commonframework.https.jsonstructure.ApplianceProvisioningToken;
import com.ge.commonframework.https.jsonstructure.GECloudFormat;
import com.ge.commonframework.https.jsonstructure.ModelInformation;
import com.ge.commonframework.https.jsonstructure.PreferenceItem;
import com.ge.commonframework.https.jsonstructure.PrivacyPolicyPostData;
import com.ge.commonframework.https.jsonstructure.PushTokenRequest;
import com.ge.commonframework.https.jsonstructure.PushTokenResponse;
import com.ge.commonframework.https.jsonstructure.UserLocalizedInformation;
import com.ge.commonframework.https.jsonstructure.drs.DRSInformation;
import com.ge.commonframework.https.jsonstructure.feedback.FeedbackStructures;
import com.ge.commonframework.https.jsonstructure.laundry.WasherUsage;
import com.ge.commonframework.https.jsonstructure.nest.NestActivation;
import com.ge.commonframework.https.jsonstructure.nest.NestPostData;
import com.ge.commonframework.https.jsonstructure.nest.NestStructures;
import com.ge.commonframework.https.jsonstructure.nest.NestTextList;
import com.ge.commonframework.https.jsonstructure.nest.NestUserDataList;
import com.ge.commonframework.https.jsonstructure.notification.NotificationDataList;
import com.ge.commonframework.https.jsonstructure.notification.NotificationHistory;
import com.ge.commonframework.https.jsonstructure.oauth.MDTFormat;
import com.ge.commonframework.https.jsonstructure.oauth.Token;
import com.ge.commonframework.https.jsonstructure.scantocook.RecipeSearch;
import com.ge.commonframework.https.jsonstructure.scantocook.RecipeSearchPostData;
import com.ge.commonframework.https.jsonstructure.schedule.PreferenceList;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleListData;
import com.ge.commonframework.https.jsonstructure.schedule.SchedulePostBodyData;
import com.ge.commonframework.https.jsonstructure.schedule.TimeZoneListData;
import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

import rx.Observable;

/**
 * Retrofit service for the cloud API. Each call returns Observable of the decoded body. Paths with a
 * leading slash resolve from the host root of the base URL.
 */
@SuppressWarnings("unused")
public interface ApiServerInterface {

    /**
     * Registers a push token with the backend; the caller passes Content-Type explicitly next to
     * the JSON body.
     */
    @POST("/v1/mdt/push")
    Observable<PushTokenResponse> postPushToken(@Header("Authorization") String authHeaderValue,
                                         @Header("Content-Type") String contentType,
                                         @Body PushTokenRequest pushTokenRequest);

    /**
     * The body is a raw Gson JsonObject, so its fields go out exactly as the caller built them.
     */
    @POST("/v1/provision")
    Observable<ApplianceProvisioningToken> requestApplianceProvisioningToken(@Header("Authorization") String authHeaderValue,
                                                                      @Header("Content-Type") String contentType,
                                                                      @Body JsonObject jwt);

    /**
     * The same MDTFormat type serves as both the request and the response body.
     */
    @POST("/v1/mdt")
    Observable<MDTFormat> requestMobileDeviceToken(@Header("Authorization") String authHeaderValue,
                                            @Body MDTFormat mdtRequest);

    /**
     * With a Void result the response body is dropped, so subscribers only learn whether the call
     * succeeded or failed.
     */
    @POST("/v1/feedback")
    Observable<Void> postFeedback(@Header("Authorization") String authorizationValue,
                           @Body FeedbackStructures userDataList);

    /**
     * The response is decoded as a plain Object, so callers get Gson's generic maps rather than a
     * typed structure.
     */
    @POST("/v1/user/connectedterms")
    Observable<Object> postPrivacyPolicy(@Header("Authorization") String authHeaderValue,
                                  @Body PrivacyPolicyPostData acceptance);

    /**
     * The jid becomes part of the preference key itself, so a jid of X posts to
     * /v1/preference/appliance.X.name.
     */
    @POST("/v1/preference/appliance.{jid}.name")
    Observable<Void> changeNickname(@Header("Authorization") String authHeaderValue,
                             @Header("Content-Type") String contentType,
                             @Path("jid") String localJID,
                             @Body PreferenceItem preferenceBody);

    /**
     * General form of changeNickname, where name is the whole preference key.
     */
    @POST("/v1/preference/{name}")
    Observable<Void> changePreferenceItem(@Header("Authorization") String authHeaderValue,
                                   @Header("Content-Type") String contentType,
                                   @Path("name") String name,
                                   @Body PreferenceItem preferenceBody);

    /**
     * Logs out by sending DELETE to the mdt resource; only the Authorization header identifies
     * what is removed.
     */
    @DELETE("/v1/mdt")
    Observable<Void> logout(@Header("Authorization") String authHeaderValue);

    /**
     * Removes one appliance from the account by its id in the path.
     */
    @DELETE("/v1/appliance/{applianceId}")
    Observable<Void> removeAppliance(@Header("Authorization") String authHeaderValue,
                              @Path("applianceId") String applianceId);

    @GET("/v1/user")
    Observable<UserLocalizedInformation> getUserLocalizedInfo(@Header("Authorization") String authHeaderValue);

    /**
     * Returns the account's appliances as an ApplianceList of user id and items.
     */
    @GET("/v1/appliance")
    Observable<ApplianceList> getApplianceList(@Header("Authorization") String authHeaderValue);

    @GET("/v1/model/{model}")
    Observable<ModelInformation> getModelInformation(@Header("Authorization") String authHeaderValue,
                                              @Path("model") String modelNumber);

    /**
     * Reads the account-level public nest db entry, with no appliance in the path.
     */
    @GET("/v1/db/public/nest")
    Observable<NestActivation> getNestActivationStatus(@Header("Authorization") String authHeaderValue);

    /**
     * Same path as getNestUserFeatureList; only the decoding type differs, GECloudFormat here.
     */
    @GET("/v1/appliance/{macid}/db/public/nest")
    Observable<GECloudFormat> getNestFeatureList(@Header("Authorization") String authHeaderValue,
                                          @Path("macid") String macid);

    @GET("/v1/db/public/neststructures")
    Observable<NestStructures> getNestStructures(@Header("Authorization") String authHeaderValue);

    @GET
    Observable<NestTextList> getNestFeatureText(@Url String uri);

    /**
     * Writes one named entry under the appliance's public nest db as a GECloudFormat body.
     */
    @POST("/v1/appliance/{macId}/db/public/nest/{name}")
    Observable<Void>  postNestFeature(@Header("Authorization") String authHeaderValue,
                                @Path("macId") String macId,
                                @Path("name") String name,
                                @Body GECloudFormat value);

    /**
     * Same path template as postNestFeature but with a NestPostData body and an Object response.
     */
    @POST("/v1/appliance/{applianceId}/db/public/nest/{name}")
    Observable<Object> postNestUserFeature(@Header("Authorization") String authHeaderValue,
                                    @Path("applianceId") String applianceId,
                                    @Path("name") String name,
                                    @Body NestPostData value);

    @GET("/v1/appliance/{macid}/db/public/nest")
    Observable<NestUserDataList> getNestUserFeatureList(@Header("Authorization") String authHeaderValue,
                                                 @Path("macid") String macid);

    /**
     * The productline value picks which notification list the server returns.
     */
    @GET("/v1/notification/{productline}")
    Observable<NotificationDataList> getNotificationList(@Header("Authorization") String authHeaderValue,
                                                  @Path("productline") String productLine);

    /**
     * The parameter named DSN fills the {applianceId} placeholder.
     */
    @GET("/v1/appliance/{applianceId}/message")
    Observable<NotificationHistory> getNotificationHistory(@Header("Authorization") String authHeaderValue,
                                                    @Path("applianceId") String DSN);

    @GET("/v1/preference")
    Observable<PreferenceList> getPreferenceList(@Header("Authorization") String authHeaderValue);

    /**
     * Fetches DRS slot data from a caller-supplied URL without an Authorization header.
     */
    @GET
    Observable<DRSInformation> getDRSSlotInformation(@Url String uri);

    /**
     * Reads the slotenabled entry under the appliance's public drs db.
     */
    @GET("/v1/appliance/{applianceId}/db/public/drs/slotenabled")
    Observable<GECloudFormat> getDRSStatus(@Header("Authorization") String authHeaderValue,
                                    @Path("applianceId") String applianceId);

    @GET("/v1/appliance/{applianceId}/db/public/drs/replenishlevels")
    Observable<GECloudFormat> getReplenishmentLevel(@Header("Authorization") String authHeaderValue,
                                              @Path("applianceId") String applianceId);

    /**
     * Writes replenishment levels to the same path that getReplenishmentLevel reads.
     */
    @POST("/v1/appliance/{applianceId}/db/public/drs/replenishlevels")
    Observable<Void> postReplenishmentLevel(@Header("Authorization") String authHeaderValue,
                                      @Path("applianceId") String applianceId,
                                      @Body GECloudFormat value);

    @GET("/v1/appliance/{applianceId}/schedule")
    Observable<ScheduleListData> getSchedules(@Header("Authorization") String authHeaderValue,
                                       @Path("applianceId") String DSN);

    /**
     * Posts schedules for the appliance whose id is passed as DSN.
     */
    @POST("/v1/appliance/{applianceId}/schedule")
    Observable<Void> postSchedules(@Header("Authorization") String authHeaderValue,
                            @Path("applianceId") String DSN,
                            @Body SchedulePostBodyData postBodyData);

    /**
     * Deletes one schedule, named in the last path segment, from that appliance.
     */
    @DELETE("/v1/appliance/{applianceId}/schedule/{scheduleName}")
    Observable<Void> deleteSchedule(@Header("Authorization") String authHeaderValue,
                             @Path("applianceId") String DSN,
                             @Path("scheduleName") String scheduleName);

    /**
     * Sent as a POST with the upcA and userId in the body rather than as query parameters.
     */
    @POST("/v1/recipesearch")
    Observable<RecipeSearch> getRecipeSearchResult(@Header("Authorization") String authHeaderValue,
                                            @Body RecipeSearchPostData postBodyData);

    /**
     * Without a leading slash this path resolves relative to the base URL's path, not from the
     * host root as the slash-led paths do.
     */
    @GET("v1/mdt/credentials")
    Observable<XMPPCredential> getXmppCredential(@Header("Authorization") String authHeaderValue);

    @GET("/v1/timezone")
    Observable<TimeZoneListData> getTimeZone(@Header("Authorization") String authHeaderValue);

    /**
     * The caller chooses which event of the appliance to read, and the result is decoded as
     * WasherUsage.
     */
    @GET("/v1/appliance/{applianceId}/event/{event}")
    Observable<WasherUsage> getWasherUsage(@Header("Authorization") String authHeaderValue,
                                    @Path("applianceId") String DSN,
                                    @Path("event") String eventName);

    /**
     * Form-encoded POST to a caller-supplied URL that sends an authorization code, client
     * credentials, redirect_uri and a caller-chosen grant_type; Retrofit leaves out any field
     * whose value is null.
     */
    @FormUrlEncoded
    @POST
    Observable<Token> requestRefreshToken(@Url String url,
                                   @Field("code") String code,
                                   @Field("client_id") String clientId,
                                   @Field("client_secret") String clientSecret,
                                   @Field("redirect_uri") String redirectUri,
                                   @Field("grant_type") String grantType);

    /**
     * Exchanges an mdt value plus client credentials for a Token at the caller's URL.
     */
    @FormUrlEncoded
    @POST
    Observable<Token> requestGeToken(@Url String url,
                              @Field("client_id") String clientId,
                              @Field("client_secret") String clientSecret,
                              @Field("mdt") String mdt);

    /**
     * Sends a refresh_token with the caller's grant_type and client credentials to obtain a new
     * Token.
     */
    @FormUrlEncoded
    @POST
    Observable<Token> requestAccessToken(@Url String url,
                                  @Field("client_id") String clientId,
                                  @Field("client_secret") String clientSecret,
                                  @Field("redirect_uri") String redirectUri,
                                  @Field("grant_type") String grantType,
                                  @Field("refresh_token") String refreshToken);

}
