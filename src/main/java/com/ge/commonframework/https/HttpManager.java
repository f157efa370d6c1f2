/*
 * Builds the app's HTTPS layer and forwards each request to one of two Retrofit proxies. The
 * constructor first decodes the stored endpoint strings. It then builds one OkHttpClient that adds
 * a User-Agent header, uses a pinned TLS setup and has 20-second timeouts, and hands it to both
 * Retrofit builders. Base URLs come from EndpointConfig.isProduction() or from system properties.
 * Most public methods pass tokens and ids straight to a proxy and return its rx Observable; the
 * rest first assemble a request body, or an absolute URL on the accounts, Nest or DRS host.
 * getStatusCode turns errors from those Observables into integer codes.
 */
package com.ge.commonframework.https;

import android.util.Base64;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.certificate.CertificateConfig;
import com.ge.commonframework.certificate.SslContextProvider;
import com.ge.commonframework.dataModel.XMPPCredential;
import com.ge.commonframework.https.jsonstructure.ApplianceList;
import com.ge.commonframework.https.jsonstructure.ApplianceProvisioningToken;
import com.ge.commonframework.https.jsonstructure.GECloudData;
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
import com.ge.commonframework.https.retrofitinterface.ApiServerInterface;
import com.ge.commonframework.https.retrofitinterface.SecureServerInterface;
import com.ge.commonframework.https.xmlstructure.Appliance;
import com.ge.commonframework.https.xmlstructure.Appliances;
import com.ge.commonframework.https.xmlstructure.ModelValidateResponse;
import com.ge.commonframework.https.xmlstructure.Preference;
import com.ge.commonframework.systemUtility.DeviceInfo;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import rx.Observable;

public class HttpManager {

    /**
     * Passed as the content-type argument by changeNickname (three-argument form), postPushToken,
     * postSingleUserPreference and requestApplianceProvisioningToken.
     */
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String USERAGENT_KEY = "User-Agent";
    /**
     * Created on the first getInstance call and reused after that; the public constructor can
     * still build independent instances, each with its own client and proxies.
     */
    private static HttpManager instance = null;
    /**
     * Both proxies are built from the same OkHttpClient, so they share the header interceptor, TLS
     * setup and timeouts.
     */
    private ApiServerInterface apiServer = null;
    private SecureServerInterface secureServer = null;

    // base64 encoded server endpoints
    private String API_ENDPOINT_PRODUCTION = "aHR0cHM6Ly9hcGkuYnJpbGxpb24uZ2VhcHBsaWFuY2VzLmNvbS8=";
    /**
     * The endpoint fields hold Base64 text until urlDecoding overwrites each one in the
     * constructor, which is why they are not final. They must be decoded before any getter below
     * reads them.
     */
    private String API_ENDPOINT_FIELD = "aHR0cHM6Ly9hcGktZmxkLmJyaWxsaW9uLmdlYXBwbGlhbmNlcy5jb20v";
    private String NEST_ENDPOINT_PRODUCTION = "aHR0cHM6Ly9uZXN0LmJyaWxsaW9uLmdlYXBwbGlhbmNlcy5jb20v";
    private String NEST_ENDPOINT_FIELD = "aHR0cHM6Ly9uZXN0LWZsZC5icmlsbGlvbi5nZWFwcGxpYW5jZXMuY29tLw==";
    private String DRS_ENDPOINT_PRODUCTION = "aHR0cHM6Ly9kcnMuYnJpbGxpb24uZ2VhcHBsaWFuY2VzLmNvbS8=";
    private String DRS_ENDPOINT_FIELD = "aHR0cHM6Ly9kcnMtZmxkLmJyaWxsaW9uLmdlYXBwbGlhbmNlcy5jb20v";
    private String CLOUD_SERVER_PRODUCTION = "aHR0cHM6Ly9zZWN1cmUuYnJpbGxpb24uZ2VhcHBsaWFuY2VzLmNvbS8=";
    private String CLOUD_SERVER_FIELD = "aHR0cHM6Ly9zZWN1cmUuYnJpbGxpb25xLmdlYXBwbGlhbmNlcy5jb20v";
    private String ACCOUNT_SERVER_PRODUCTION = "aHR0cHM6Ly9hY2NvdW50cy5icmlsbGlvbi5nZWFwcGxpYW5jZXMuY29tLw==";
    private String ACCOUNT_SERVER_FIELD = "aHR0cHM6Ly9hY2NvdW50cy1mbGQuYnJpbGxpb24uZ2VhcHBsaWFuY2VzLmNvbS8=";

    /**
     * The order is required: urlDecoding runs before getApiEndpoint and getCloudEndpoint read the
     * fields, and the client must exist before either builder takes it.
     */
    public HttpManager() {
        urlDecoding();

        // Build up the client object for secure connection
        OkHttpClient httpsClient = buildHttpSslClient();

        // Methods that pass a URL string built from the accounts, Nest or DRS endpoint use this
        // proxy, with the same client, to reach those hosts.
        apiServer = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .baseUrl(getApiEndpoint())
                .client(httpsClient)
                .build()
                .create(ApiServerInterface.class);

        // This proxy uses the cloud endpoint as its base URL; it serves the XML-typed calls such
        // as getAppliance, getAppliances and modelValidate.
        secureServer = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .client(httpsClient)
                .baseUrl(getCloudEndpoint())
                .build()
                .create(SecureServerInterface.class);
    }

    /**
     * The result is joined directly with "oauth2/token" or "oauth2/getoken", with no separator
     * added, so an override value needs a trailing slash to form a usable URL.
     */
    private String getAccountEndpoint() {
        // The settings haierapp.accountsUrl and haierapp.apiUrl, where given, point the endpoints
        // elsewhere (the stand-ins on this machine).
        return System.getProperty("haierapp.accountsUrl", EndpointConfig.isProduction() ? ACCOUNT_SERVER_PRODUCTION : ACCOUNT_SERVER_FIELD);
    }

    /**
     * It is read only once, in the constructor, so setting the property after the instance exists
     * does not change apiServer.
     */
    private String getApiEndpoint() {
        return System.getProperty("haierapp.apiUrl", EndpointConfig.isProduction() ? API_ENDPOINT_PRODUCTION : API_ENDPOINT_FIELD);
    }

    /**
     * It reads the same haierapp.apiUrl property as getApiEndpoint, so when that property is set
     * both proxies get the same base URL.
     */
    private String getCloudEndpoint() {
        return System.getProperty("haierapp.apiUrl", EndpointConfig.isProduction() ? CLOUD_SERVER_PRODUCTION : CLOUD_SERVER_FIELD);
    }

    /**
     * No system-property override exists here; the choice is only production or field, made on
     * each call.
     */
    private String getDRSEndpoint() {
        return EndpointConfig.isProduction() ? DRS_ENDPOINT_PRODUCTION : DRS_ENDPOINT_FIELD;
    }

    public static HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }

        return instance;
    }

    /**
     * Callers append "v1/features/" with no leading slash, so the decoded value supplies the
     * separator.
     */
    private String getNestEndpoint() {
        return EndpointConfig.isProduction() ? NEST_ENDPOINT_PRODUCTION : NEST_ENDPOINT_FIELD;
    }

    /**
     * Each field is decoded in place with Base64.DEFAULT and turned into a String with the
     * platform default charset. It must run exactly once per instance, because a second pass would
     * try to decode already-decoded text.
     */
    private void urlDecoding() {
        API_ENDPOINT_PRODUCTION = new String(Base64.decode(API_ENDPOINT_PRODUCTION, Base64.DEFAULT));
        API_ENDPOINT_FIELD = new String(Base64.decode(API_ENDPOINT_FIELD, Base64.DEFAULT));
        NEST_ENDPOINT_PRODUCTION = new String(Base64.decode(NEST_ENDPOINT_PRODUCTION, Base64.DEFAULT));
        NEST_ENDPOINT_FIELD = new String(Base64.decode(NEST_ENDPOINT_FIELD, Base64.DEFAULT));
        DRS_ENDPOINT_PRODUCTION = new String(Base64.decode(DRS_ENDPOINT_PRODUCTION, Base64.DEFAULT));
        DRS_ENDPOINT_FIELD = new String(Base64.decode(DRS_ENDPOINT_FIELD, Base64.DEFAULT));
        CLOUD_SERVER_PRODUCTION = new String(Base64.decode(CLOUD_SERVER_PRODUCTION, Base64.DEFAULT));
        CLOUD_SERVER_FIELD = new String(Base64.decode(CLOUD_SERVER_FIELD, Base64.DEFAULT));
        ACCOUNT_SERVER_PRODUCTION = new String(Base64.decode(ACCOUNT_SERVER_PRODUCTION, Base64.DEFAULT));
        ACCOUNT_SERVER_FIELD = new String(Base64.decode(ACCOUNT_SERVER_FIELD, Base64.DEFAULT));
    }

    /**
     * Builds an SslContextProvider from the embedded PEM certificate and CertificateConfig.pins,
     * then builds the client from its socket factory and trust manager. If a
     * KeyManagementException, NoSuchAlgorithmException or CertificateException is thrown, the
     * stack trace is printed and null is returned to the constructor.
     */
    protected OkHttpClient buildHttpSslClient() {

        // PEM text of the CA certificate handed to SslContextProvider together with the pins.
        String cert = "-----BEGIN CERTIFICATE-----\nMIIEmTCCA4GgAwIBAgIJANGmKZoFwwKvMA0GCSqGSIb3DQEBBQUAMIGDMQswCQYD\nVQQGEwJVUzELMAkGA1UECBMCS1kxEzARBgNVBAcTCkxvdWlzdmlsbGUxGTAXBgNV\nBAoTEEdlbmVyYWwgRWxlY3RyaWMxEzARBgNVBAsTCkFwcGxpYW5jZXMxIjAgBgNV\nBAMTGUdFIEFwcGxpYW5jZXMgQnJpbGxpb24gQ0EwHhcNNzAwMTAxMDAwMTEwWhcN\nMzgwMTE4MDAwMTEwWjCBgzELMAkGA1UEBhMCVVMxCzAJBgNVBAgTAktZMRMwEQYD\nVQQHEwpMb3Vpc3ZpbGxlMRkwFwYDVQQKExBHZW5lcmFsIEVsZWN0cmljMRMwEQYD\nVQQLEwpBcHBsaWFuY2VzMSIwIAYDVQQDExlHRSBBcHBsaWFuY2VzIEJyaWxsaW9u\nIENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzNgZl4RAoPb27Fy8\nVRsOD5liLL70yRvo2C3Cycbh/MryyBJfxGSDTOq6jp7Cneg5UyQNmW0AjwK/y27Y\nHh3culLRoqg7QcNtr+zYyg0rt6E35Kg8OT42/0ynxILopdF5EyZOx2YNxhb3SlyV\na/lesW+SIRqY0FdsGHBUzkOkE+JcwV8ycmSdPrkvfmnHouFyBLIf2olNz7PZsDRs\nJTmGwJvQzNF6L++szlEN0HPMpcUcF0OTvkv4CuhBYfV6UMJ478LwXIi+iSVlLiAk\nvUT8WAnVaLjkOuJQr5AnIzz12UcVQfMQ7twjTNFTFVg+ml5FQiyrbRuoI1h4bcSg\naeTKXwIDAQABo4IBDDCCAQgwHQYDVR0OBBYEFBF+/QG2pljExb+t61/+18t9qowq\nMIG4BgNVHSMEgbAwga2AFBF+/QG2pljExb+t61/+18t9qowqoYGJpIGGMIGDMQsw\nCQYDVQQGEwJVUzELMAkGA1UECBMCS1kxEzARBgNVBAcTCkxvdWlzdmlsbGUxGTAX\nBgNVBAoTEEdlbmVyYWwgRWxlY3RyaWMxEzARBgNVBAsTCkFwcGxpYW5jZXMxIjAg\nBgNVBAMTGUdFIEFwcGxpYW5jZXMgQnJpbGxpb24gQ0GCCQDRpimaBcMCrzAMBgNV\nHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAAcwDQYJKoZI\nhvcNAQEFBQADggEBAGspx47HuKKhJSjC4UFti79r8PeWDUA91UyJPe//tS32TJiA\nvczTze/J+Qp8xfQFKBBRA17xihhldltTSGZ8Qm8vhjvrmW5cy6n/hYHgWnBooJ3T\nok5NIYJUdcYbM0bj2Mjn7wWTaVU0v5YScS/Zq8Zhfg3MH51phgM5fRYQ8qlpIIWk\nm3nONQu12bKGKfGK+1CSuK0aYs7gp5cwW1F+TKFeFLEiJoSmrZTxhm1f0HCzNOL2\nw+3/Bz9V8n4OyqJJqAHKMUz2NNTg0o+34PpmdSl4YJUBnCJz97YyGdC7n6yYzZeY\nmpbVm5CVICLZRxu7vDLAKGtPGi/AmaU2ElYpOfc=\n-----END CERTIFICATE-----\n";
        String[] pins = CertificateConfig.pins;
        OkHttpClient client = null;

        try {
            SslContextProvider sslProvider = new SslContextProvider(cert, pins);
            // This must come before getSocketFactory and getTrustManager, which read the context
            // it creates.
            sslProvider.createSslContext();

            client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            return chain.proceed(chain.request().newBuilder()
                                    .header(USERAGENT_KEY, getUserAgentHeader())
                                    .build());
                        }
                    })
                    .addNetworkInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                        // The logger's log method does nothing, so the BODY-level output is
                        // formatted but discarded.
                        @Override
                        public void log(String message) {
                        }
                    }).setLevel(HttpLoggingInterceptor.Level.BODY))
                    .sslSocketFactory(sslProvider.getSocketFactory(), sslProvider.getTrustManager())
                    .readTimeout(20, TimeUnit.SECONDS)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .build();


        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return client;
    }

    /**
     * Sends a Preference on the secure server for EndpointConfig.accountId. The key is built from
     * the id, for example applianceId "abc" gives "appliance.abc.name".
     */
    public Observable<Void> changeNickname(String applianceId, String nickName) {
        return secureServer.changeNickname(applianceId, EndpointConfig.accountId,
                new Preference("appliance." + applianceId + ".name", nickName));
    }

    /**
     * The user id is the second underscore-separated part of applianceId: "A_U1_B" gives "U1". An
     * id with no underscore throws ArrayIndexOutOfBoundsException before any request is made.
     */
    public Observable<Void> changeNickname(String mobileDeviceToken, String applianceId, String nickName) {
        String userId = applianceId.split("_")[1];
        PreferenceItem data = new PreferenceItem();
        data.userId = userId;
        data.name = "appliance." + applianceId + ".name";
        data.value = nickName;

        return apiServer.changeNickname(mobileDeviceToken, CONTENT_TYPE_JSON, applianceId, data);
    }

    /**
     * The id is upper-cased with the default locale before it is sent, so "ab12" is sent as
     * "AB12".
     */
    public Observable<Void> deleteAppliance(String accountToken, String applianceId) {
        String applianceIdNewFormat = applianceId.toUpperCase();
        return apiServer.removeAppliance(accountToken, applianceIdNewFormat);
    }

    public Observable<Void> deleteSchedule(String accountToken, String applianceId, String scheduleId) {
        return apiServer.deleteSchedule(accountToken, applianceId, scheduleId);
    }

    public Observable<Appliance> getAppliance(String applianceId, String accountToken) {
        return secureServer.getAppliance(applianceId, accountToken);
    }

    public Observable<ApplianceList> getApplianceList(String accountToken) {
        return apiServer.getApplianceList(accountToken);
    }

    public Observable<Appliances> getAppliances(String accountToken) {
        return secureServer.getAppliances(accountToken);
    }

    /**
     * Builds an absolute URL on the DRS host by appending "/v1/model/" and the model id, instead
     * of using apiServer's base URL.
     */
    public Observable<DRSInformation> getDRSSlotInformation(String modelId) {
        String endPoint = getDRSEndpoint() + "/v1/model/" + modelId;
        return apiServer.getDRSSlotInformation(endPoint);
    }

    public Observable<GECloudFormat> getDRSStatus(String accountToken, String drsId) {
        return apiServer.getDRSStatus(accountToken, drsId);
    }

    public Observable<ModelInformation> getModelInformation(String accountToken, String modelId) {
        return apiServer.getModelInformation(accountToken, modelId);
    }

    public Observable<NestActivation> getNestActivationStatus(String mobileDeviceToken) {
        return apiServer.getNestActivationStatus(mobileDeviceToken);
    }

    public Observable<GECloudFormat> getNestFeatureList(String mobileDeviceToken, String applianceId) {
        return apiServer.getNestFeatureList(mobileDeviceToken, applianceId);
    }

    /**
     * Builds an absolute URL on the Nest host, for example featureId "7" gives the Nest endpoint
     * followed by "v1/features/7".
     */
    public Observable<NestTextList> getNestFeatureText(String featureId) {
        String endPoint = getNestEndpoint() + "v1/features/" + featureId;
        return apiServer.getNestFeatureText(endPoint);
    }

    public Observable<NestStructures> getNestStructures(String mobileDeviceToken) {
        return apiServer.getNestStructures(mobileDeviceToken);
    }

    public Observable<NestUserDataList> getNestUserFeatureList(String mobileDeviceToken, String applianceId) {
        return apiServer.getNestUserFeatureList(mobileDeviceToken, applianceId);
    }

    public Observable<NotificationHistory> getNotificationHistory(String mobileDeviceToken, String applianceId) {
        return apiServer.getNotificationHistory(mobileDeviceToken, applianceId);
    }

    public Observable<NotificationDataList> getNotificationList(String mobileDeviceToken, String applianceId) {
        return apiServer.getNotificationList(mobileDeviceToken, applianceId);
    }

    public Observable<PreferenceList> getPreferenceList(String mobileDeviceToken) {
        return apiServer.getPreferenceList(mobileDeviceToken);
    }

    public Observable<RecipeSearch> getRecipeSearchResult(String mobileDeviceToken, RecipeSearchPostData data) {
        return apiServer.getRecipeSearchResult(mobileDeviceToken, data);
    }

    public Observable<GECloudFormat> getReplenishmentLevel(String mobileDeviceToken, String applianceId) {
        return apiServer.getReplenishmentLevel(mobileDeviceToken, applianceId);
    }

    public Observable<ScheduleListData> getSchedules(String mobileDeviceToken, String applianceId) {
        return apiServer.getSchedules(mobileDeviceToken, applianceId);
    }

    /**
     * Returns the HTTP status of an HTTP error response, for example 401, and 1000 when the
     * server's certificate chain failed the pins. Anything else, such as a network failure or
     * timeout, gives -1.
     */
    public int getStatusCode(Throwable throwable) {
        int statusCode = -1;

        if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            statusCode = exception.code();
        }
        // The loop walks the cause chain, starting with the throwable itself. A
        // CertificateException whose message is exactly "invalidCertificate" (case-sensitive) sets
        // 1000 and overrides any HTTP code read above, even when the match is deep in the chain.
        // Example: an IOException wrapping such an exception returns 1000.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateException && "invalidCertificate".equals(cause.getMessage())) {
                statusCode = 1000;
            }
        }

        return statusCode;
    }

    public Observable<TimeZoneListData> getTimeZone(String mobileDeviceToken) {
        return apiServer.getTimeZone(mobileDeviceToken);
    }

    /**
     * Concatenates the fixed product prefix, the app version name, " /Android ", the OS version,
     * "/ ", the manufacturer and the model. With version "4.0", OS "9", maker "M" and model "X",
     * the header ends "4.0 /Android 9/ M X". It needs ApplianceManager to hold a context when a
     * request runs.
     */
    protected String getUserAgentHeader() {

        return new StringBuilder()
                .append("Acme Home Mobile ")
                .append(DeviceInfo.getVersionName(ApplianceManager.getInstance().getContext()))
                .append(" /Android ")
                .append(DeviceInfo.getOsVersion())
                .append("/ ")
                .append(DeviceInfo.getManufacturer())
                .append(" ")
                .append(DeviceInfo.getDeviceModel())
                .toString();
    }

    public Observable<UserLocalizedInformation> getUserLocalizedInfo(String mobileDeviceToken) {
        return apiServer.getUserLocalizedInfo(mobileDeviceToken);
    }

    public Observable<WasherUsage> getWasherUsage(String mobileDeviceToken, String applianceId, String date) {
        return apiServer.getWasherUsage(mobileDeviceToken, applianceId, date);
    }

    /**
     * EndpointConfig.accountToken is read when this is called, so it must already be set.
     */
    public Observable<XMPPCredential> getXmppCredential() {
        return apiServer.getXmppCredential(EndpointConfig.accountToken);
    }

    public Observable<Void> logout(String mobileDeviceToken) {
        return apiServer.logout(mobileDeviceToken);
    }

    public Observable<ModelValidateResponse> modelValidate(String modelId) {
        return secureServer.modelValidate(modelId);
    }

    public Observable<Void> postFeedback(String mobileDeviceToken, FeedbackStructures feedback) {
        return apiServer.postFeedback(mobileDeviceToken, feedback);
    }

    /**
     * Wraps the single value in a GECloudFormat list entry of kind "db#dbListEntry" that holds one
     * GECloudData; featureId is used both in the request path and as the entry's data key.
     */
    public Observable<Void> postNestFeature(String mobileDeviceToken, String userId, String applianceId, String featureId, String value) {
        GECloudFormat body = new GECloudFormat("db#dbListEntry", userId, applianceId, "public", "name", featureId);
        GECloudData data = new GECloudData(featureId, value);
        body.data.add(data);

        return apiServer.postNestFeature(mobileDeviceToken, applianceId, featureId, body);
    }

    /**
     * The path's appliance id and name come from nestData itself, so they must be set before
     * posting.
     */
    public Observable<Object> postNestUserFeature(String mobileDeviceToken, NestPostData nestData) {
        return apiServer.postNestUserFeature(mobileDeviceToken, nestData.getApplianceId(), nestData.getName(), nestData);
    }

    public Observable<Object> postPrivacyPolicy(String mobileDeviceToken, PrivacyPolicyPostData data) {
        return apiServer.postPrivacyPolicy(mobileDeviceToken, data);
    }

    /**
     * The push token is wrapped in a request of kind "mdt#push" and sent with the current
     * EndpointConfig.accountToken.
     */
    public Observable<PushTokenResponse> postPushToken(String pushToken) {
        PushTokenRequest request = new PushTokenRequest();
        request.setKind("mdt#push");
        request.setToken(pushToken);

        return apiServer.postPushToken(EndpointConfig.accountToken, CONTENT_TYPE_JSON, request);
    }

    public Observable<Void> postReplenishmentLevel(String mobileDeviceToken, String applianceId, GECloudFormat format) {
        return apiServer.postReplenishmentLevel(mobileDeviceToken, applianceId, format);
    }

    /**
     * The amount is sent as text under the "DishwasherPods" key, for example 12 becomes "12",
     * inside a "db#dbListEntry" body; the request then goes through the same endpoint as the
     * overload above.
     */
    public Observable<Void> postReplenishmentLevel(String mobileDeviceToken, String userId, String applianceId, int amount) {
        GECloudFormat body = new GECloudFormat("db#dbListEntry", userId, applianceId, "public", "drs", "replenishlevels");
        GECloudData data = new GECloudData("DishwasherPods", String.valueOf(amount));
        body.data.add(data);

        return apiServer.postReplenishmentLevel(mobileDeviceToken, applianceId, body);
    }

    public Observable<Void> postSchedules(String mobileDeviceToken, String applianceId, SchedulePostBodyData data) {
        return apiServer.postSchedules(mobileDeviceToken, applianceId, data);
    }

    /**
     * The key serves as both the path segment and the item's name, so one call updates exactly one
     * preference.
     */
    public Observable<Void> postSingleUserPreference(String mobileDeviceToken, String userId, String key, String value) {
        PreferenceItem data = new PreferenceItem();
        data.userId = userId;
        data.name = key;
        data.value = value;

        return apiServer.changePreferenceItem(mobileDeviceToken, CONTENT_TYPE_JSON, key, data);
    }

    /**
     * Uses the secure server, with the account id taken from EndpointConfig at call time.
     */
    public Observable<Appliance> removeAppliance(String accountToken) {
        return secureServer.removeAppliance(accountToken, EndpointConfig.accountId);
    }

    /**
     * Posts a "refresh_token" grant to the accounts host, with the client id, secret and redirect
     * URI from EndpointConfig.
     */
    public Observable<Token> requestAccessToken(String refreshToken) {
        return apiServer.requestAccessToken(getAccountEndpoint() + "oauth2/token",
                EndpointConfig.getClientId(), EndpointConfig.getClientSecret(),
                EndpointConfig.getRedirectUri(), "refresh_token", refreshToken);
    }

    /**
     * The body is an empty JSON object, "{}"; the server needs only the token.
     */
    public Observable<ApplianceProvisioningToken> requestApplianceProvisioningToken(String mobileDeviceToken) {
        return apiServer.requestApplianceProvisioningToken(mobileDeviceToken, CONTENT_TYPE_JSON, new JsonObject());
    }

    /**
     * Posts to "oauth2/getoken" on the accounts host, with the client credentials and
     * EndpointConfig.accountId.
     */
    public Observable<Token> requestGeToken() {
        return apiServer.requestGeToken(getAccountEndpoint() + "oauth2/getoken",
                EndpointConfig.getClientId(), EndpointConfig.getClientSecret(),
                EndpointConfig.accountId);
    }

    /**
     * The access token is sent as a bearer value, so "abc" becomes "Bearer abc". The login body
     * has kind "mdt#login", the API key and the "google_android" type.
     */
    public Observable<MDTFormat> requestMobileDeviceToken(String accessToken) {
        String bearer = "Bearer " + accessToken;
        MDTFormat body = new MDTFormat("mdt#login", EndpointConfig.getApiKey(), "google_android");

        return apiServer.requestMobileDeviceToken(bearer, body);
    }

    /**
     * Exchanges an authorization token under the "authorization_code" grant at the accounts host's
     * "oauth2/token" URL.
     */
    public Observable<Token> requestRefreshToken(String authorizationToken) {
        return apiServer.requestRefreshToken(getAccountEndpoint() + "oauth2/token", authorizationToken,
                EndpointConfig.getClientId(), EndpointConfig.getClientSecret(),
                EndpointConfig.getRedirectUri(), "authorization_code");
    }
}
