/*
 * Wraps each call to the appliance cloud's REST API in one method that builds an XML or JSON body
 * and a path, then hands them to sendRequest together with a freshly built SSLContext. Every
 * public method takes the same route: assemble the strings, call initSSLContext, then call the
 * five-argument sendRequest, which forwards to the inherited seven-argument overload. Each method
 * returns either the whole ResponseData or only its status code. Shared state lives in the static
 * EndpointConfig fields accountId and accountToken, and in the inherited authorization field. The
 * schedule and time-zone calls copy accountToken into authorization before sending, so
 * accountToken must hold a value before those calls, and postLogout empties it.
 */
package com.ge.commonframework.https;

import android.content.Context;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.certificate.CertificateConfig;
import com.ge.commonframework.certificate.SslContextProvider;
import com.ge.commonframework.dataModel.UserInfo;
import com.ge.commonframework.systemUtility.DeviceInfo;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import static com.ge.commonframework.dataModel.UserInfo.escapeXml;

/**
 * Keeps only the Context itself; the server prefix, timeout and authorization values it sets are
 * fields inherited from HttpsConnect.
 */
public class HttpsCloudConnect extends HttpsConnect {

    private static final String TAG = "HttpsCloudConnect: ";
    /**
     * Read only by createUserAgentHeader, to look up the app version name.
     */
    private Context context;

    /**
     * Constructor to initialize session objects
     * 
     * @param context application context
     * @param serverURLPrefix host and base path of the cloud server
     */
    public HttpsCloudConnect(Context context, String serverURLPrefix) {
        serverUrlPrefix = serverURLPrefix;
        // Each instance starts with a timeout of 10000, and nothing in this class changes it
        // afterwards.
        timeout = 10000;
        this.context = context;
    }

    /**
     * Network Manager function used for changing the appliance nick name in cloud.
     * 
     * @param applianceNickName New nick name of the appliance.
     * 
     * @return ResponseData
     */
    public ResponseData changeNickName(String applianceId, String applianceNickName) {
        // Only the nickname goes through escapeXml, while applianceId is placed as given into both
        // the name attribute and the path. For example, ID "A1" gives the attribute
        // "appliance.A1.name" and the path "/preference/appliance.A1.name".
        String body = "<preference name=\"appliance." + applianceId + ".name\">" + escapeXml(applianceNickName) + "</preference>";

        return sendRequest("POST", "/preference/appliance." + applianceId + ".name", EndpointConfig.accountId,
                body, initSSLContext());
    }
    
    /**
     * Network Manager function used to check model number at cloud.
     * 
     * @return ResponseData
     */
    public ResponseData checkModelNumber(String modelNumber){
    	// Passes null instead of accountId as the device token, and the model number is appended
    	// to the path unchanged.
    	return sendRequest("GET", "/modelvalidate/" + modelNumber, null, "", initSSLContext());
    }

    /**
     * Supplies the user agent string for requests, rebuilt on every call from the app version, OS
     * version, manufacturer and model.
     */
    @Override
    protected String createUserAgentHeader() {

        // Version "3.1", OS "9", maker "M" and model "X" give "Example Appliance Mobile 3.1
        // /Android 9/ M X".
        return "Example Appliance Mobile " + DeviceInfo.getVersionName(context) + " /Android "
                + DeviceInfo.getOsVersion() + "/ " + DeviceInfo.getManufacturer() + " "
                + DeviceInfo.getDeviceModel();
    }

    /**
     * Network Manager function used for deleting appliance from cloud.
     * 
     * @return Response Status code
     */
    public int deleteAppliance(String macAddress) {
        // Drops the response body and returns only the status code; the MAC address goes into the
        // path as given.
        return sendRequest("DELETE", "/appliance/" + macAddress, EndpointConfig.accountId, "", initSSLContext())
                .getStatus();
    }

    /**
     * Network Manager function used for deleting hot water schedule from cloud for one Appliance
     * 
     * @param applianceId appliance ID
     * 
     * @param index slot index
     * 
     * @return ResponseData
     */
    public ResponseData deleteHotWaterSchedule(String applianceId, String index) {
        // Schedule paths start with the appliance ID itself, so ID "42" and index "3" give
        // "/42/schedule/3".
        String path = "/" + applianceId + "/" + "schedule" + "/" + index;
        // Copies the account token into the inherited authorization field before sending; the
        // field keeps this value afterwards, since nothing here resets it.
        authorization = EndpointConfig.accountToken;
        // Passes null for both the device token and the body, whereas the other delete calls pass
        // accountId and "".
        ResponseData status = sendRequest("DELETE", path, null, null,
                initSSLContext());
        return status;
    }

    /**
     * Network Manager function used for deleting the user preference.
     * 
     * @return Response Status code
     */
    public int deleteSingleUserPreference(String preferenceName) {
        // The preference name goes into the path as given, and only the status code is returned.
        return sendRequest("DELETE", "/preference/" + preferenceName, EndpointConfig.accountId, "",
                initSSLContext()).getStatus();
    }

    /**
     * Network Manager function used for getting user account details from backend.
     * 
     * @return ResponseData
     */
    public ResponseData getAccountDetail() {
        // The same "/details" path also serves postAccountDetail, operatePushToken and
        // updateProfile, so only the GET method marks this call as a read.
        return sendRequest("GET", "/details", EndpointConfig.accountId, "",
                initSSLContext());
    }

    /**
     * Network Manager function used for getting appliance list from cloud.
     * 
     * @param applianceId sent as the mobile device token of the request
     * 
     * @return ResponseData
     */
    public ResponseData getAppliances(String applianceId) {
        // Unlike most calls, the device token here is the caller's argument rather than
        // EndpointConfig.accountId.
        return sendRequest("GET", "/appliance", applianceId, "", initSSLContext());
    }

    /**
     * Network Manager function used for getting all challenge questions from backend.
     * 
     * @return ResponseData
     */
    public ResponseData getChallengeQuestions() {
        // Sends no device token, as do login, register, change password and the reset calls.
        return sendRequest("GET", "/challengequestions", null, "", initSSLContext());
    }

    /**
     * Network Manager function used for getting hot water schedule information from cloud for one appliance.
     * 
     * @param applianceId appliance ID
     * 
     * @return ResponseData
     */
    public ResponseData getHotWaterSchedule(String applianceId) {
        // Same path as sendHotWaterSchedule: GET reads the schedule and POST writes it.
        String path = "/" + applianceId + "/" + "schedule";
        authorization = EndpointConfig.accountToken;
        // The device token is "" here, not the null used by deleteHotWaterSchedule.
        return sendRequest("GET", path, "", "", initSSLContext());
    }

    /**
     * Sends a GET with an empty API path and an empty device token, after loading the account
     * token into authorization.
     */
    public ResponseData getListTimeZones() {
        authorization = EndpointConfig.accountToken;
        return sendRequest("GET", "", "", "", initSSLContext());
    }

    /**
     * Network Manager function used for getting mobile credentials from cloud for the user.
     * 
     * @return ResponseData
     */
    public ResponseData getMobileCredentials() {
        // Takes the device token from EndpointConfig.accountId; the overload below sends the same
        // request with a caller-given serial number instead.
        return sendRequest("GET", "/mobilexmppcredentials", EndpointConfig.accountId, "",
                initSSLContext());
    }
    
	/**
	 * Network Manager function used for getting mobile credentials from cloud.
	 * 
	 * @param serialNumber sent as the mobile device token of the request
	 * 
	 * @return ResponseData
	 */
	public ResponseData getMobileCredentials(String serialNumber) {
		return sendRequest("GET", "/mobilexmppcredentials", serialNumber, "",
				initSSLContext());
	}

    /**
     * Network Manager function used for getting Notification Config by product line.
     * 
     * @param productLine product line
     * 
     * @return ResponseData
     */
    public ResponseData getNotificationByProductLine(String productLine) {
        // The product line is appended to the path unchanged, and no device token is sent.
        return sendRequest("GET", "/notification/" + productLine, null, "",
                initSSLContext());
    }

    /**
     * Network Manager function used for getting register status from cloud.
     * 
     * @param accountId account id
     * 
     * @return ResponseData
     */
    public ResponseData getRegisterStatus(String accountId) {

        // Here the account ID travels in the path rather than as the device token.
        return sendRequest("GET", "/register/status/" + accountId, null, "",
                initSSLContext());

    }

    /**
     * Network Manager function used for getting user preference form backend.
     * 
     * @param preferenceName if null then gets the list of all preferences for this user from cloud; otherwise gets only value for the preference name. 
     * 
     * @return ResponseData
     */
    public ResponseData getUserPreference(String preferenceName) {
        // null selects the list endpoint "/preference". Any other value, including "", adds "/"
        // plus the name, so "" gives "/preference/".
        if (preferenceName == null)
            return sendRequest("GET", "/preference", EndpointConfig.accountId, "",
                    initSSLContext());
        else
            return sendRequest("GET", "/preference/" + preferenceName,
                    EndpointConfig.accountId, "", initSSLContext());
    }

    /**
     * Initializes the cloud SSL Context, load the certificate.
     * 
     * @return SSLContext, or null if it could not be created
     */
    protected SSLContext initSSLContext() {
        // Stays null if any of the three caught exceptions is thrown, and every caller then passes
        // that null on to sendRequest.
        SSLContext sslContext = null;

        // PEM text of the single CA certificate that is given to SslContextProvider together with
        // the pins.
        String certificate = "-----BEGIN CERTIFICATE-----\nMIIEmTCCA4GgAwIBAgIJANGmKZoFwwKvMA0GCSqGSIb3DQEBBQUAMIGDMQswCQYD\nVQQGEwJVUzELMAkGA1UECBMCS1kxEzARBgNVBAcTCkxvdWlzdmlsbGUxGTAXBgNV\nBAoTEEdlbmVyYWwgRWxlY3RyaWMxEzARBgNVBAsTCkFwcGxpYW5jZXMxIjAgBgNV\nBAMTGUdFIEFwcGxpYW5jZXMgQnJpbGxpb24gQ0EwHhcNNzAwMTAxMDAwMTEwWhcN\nMzgwMTE4MDAwMTEwWjCBgzELMAkGA1UEBhMCVVMxCzAJBgNVBAgTAktZMRMwEQYD\nVQQHEwpMb3Vpc3ZpbGxlMRkwFwYDVQQKExBHZW5lcmFsIEVsZWN0cmljMRMwEQYD\nVQQLEwpBcHBsaWFuY2VzMSIwIAYDVQQDExlHRSBBcHBsaWFuY2VzIEJyaWxsaW9u\nIENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzNgZl4RAoPb27Fy8\nVRsOD5liLL70yRvo2C3Cycbh/MryyBJfxGSDTOq6jp7Cneg5UyQNmW0AjwK/y27Y\nHh3culLRoqg7QcNtr+zYyg0rt6E35Kg8OT42/0ynxILopdF5EyZOx2YNxhb3SlyV\na/lesW+SIRqY0FdsGHBUzkOkE+JcwV8ycmSdPrkvfmnHouFyBLIf2olNz7PZsDRs\nJTmGwJvQzNF6L++szlEN0HPMpcUcF0OTvkv4CuhBYfV6UMJ478LwXIi+iSVlLiAk\nvUT8WAnVaLjkOuJQr5AnIzz12UcVQfMQ7twjTNFTFVg+ml5FQiyrbRuoI1h4bcSg\naeTKXwIDAQABo4IBDDCCAQgwHQYDVR0OBBYEFBF+/QG2pljExb+t61/+18t9qowq\nMIG4BgNVHSMEgbAwga2AFBF+/QG2pljExb+t61/+18t9qowqoYGJpIGGMIGDMQsw\nCQYDVQQGEwJVUzELMAkGA1UECBMCS1kxEzARBgNVBAcTCkxvdWlzdmlsbGUxGTAX\nBgNVBAoTEEdlbmVyYWwgRWxlY3RyaWMxEzARBgNVBAsTCkFwcGxpYW5jZXMxIjAg\nBgNVBAMTGUdFIEFwcGxpYW5jZXMgQnJpbGxpb24gQ0GCCQDRpimaBcMCrzAMBgNV\nHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAAcwDQYJKoZI\nhvcNAQEFBQADggEBAGspx47HuKKhJSjC4UFti79r8PeWDUA91UyJPe//tS32TJiA\nvczTze/J+Qp8xfQFKBBRA17xihhldltTSGZ8Qm8vhjvrmW5cy6n/hYHgWnBooJ3T\nok5NIYJUdcYbM0bj2Mjn7wWTaVU0v5YScS/Zq8Zhfg3MH51phgM5fRYQ8qlpIIWk\nm3nONQu12bKGKfGK+1CSuK0aYs7gp5cwW1F+TKFeFLEiJoSmrZTxhm1f0HCzNOL2\nw+3/Bz9V8n4OyqJJqAHKMUz2NNTg0o+34PpmdSl4YJUBnCJz97YyGdC7n6yYzZeY\nmpbVm5CVICLZRxu7vDLAKGtPGi/AmaU2ElYpOfc=\n-----END CERTIFICATE-----\n";
        // The pins come from the shared CertificateConfig array, so changing them there affects
        // every request made through this class.
        String[] pins = CertificateConfig.pins;

        try {
            // A new provider and a new context are built for every request; nothing is cached
            // between calls.
            SslContextProvider sslContextProvider = new SslContextProvider(certificate, pins);
            sslContext = sslContextProvider.createSslContext();
        } catch (KeyManagementException e) {
            // The exception is printed and the method still returns normally, with null.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return sslContext;
    }

    /**
     * Network Manager function used for saving/removing push token from backend.
     * 
     * @param pushToken user push token
     * @param save. If true, token will be saved to backend; otherwise it is removed from the backend 
     * 
     * @return int status. Response status
     */
    public int operatePushToken(String pushToken, boolean save) {
        // Saving and removing share the "/details" path; the flag chooses between a POST with a
        // body and a DELETE with an empty body.
        String url = "/details";
        int status = 0;

        if (save) {

            // The body puts a space on each side of the token inside the pushtoken element.
            String body = "<pushtokenrequest> <pushtoken> " + pushToken
                    + " </pushtoken> </pushtokenrequest>";
            status = sendRequest("POST", url, EndpointConfig.accountId, body, initSSLContext()).getStatus();

        } else {

            status = sendRequest("DELETE", url, EndpointConfig.accountId, "", initSSLContext()).getStatus();
        }
        return status;
    }

    /**
     * Network Manager function used for posting user account to backend.
     * 
     * @param userInfo user information
     * 
     * @return int status. Response status
     */
    public int postAccountDetail(UserInfo userInfo) {
        // Builds the full account record in a fixed element order, with every free-text field
        // passed through escapeXml.
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("<accountdetails>");
        // The level is always 2, whatever userInfo holds.
        bodyBuilder.append("<level>2</level>");
        bodyBuilder.append("<password>").append(escapeXml(userInfo.getPassword())).append("</password>");
        bodyBuilder.append("<firstname>").append(escapeXml(userInfo.getFristName())).append("</firstname>");
        // The middle name is always a single space; no middle name is read from userInfo.
        bodyBuilder.append("<middlename>").append(" ").append("</middlename>");
        bodyBuilder.append("<lastname>").append(escapeXml(userInfo.getLastName())).append("</lastname>");
        bodyBuilder.append("<address>").append(escapeXml(userInfo.getAddress())).append("</address>");
        bodyBuilder.append("<address2>").append(escapeXml(userInfo.getAddress2())).append("</address2>");
        bodyBuilder.append("<city>").append(escapeXml(userInfo.getCity())).append("</city>");
        bodyBuilder.append("<state>").append(escapeXml(userInfo.getState())).append("</state>");
        bodyBuilder.append("<zip>").append(escapeXml(userInfo.getZip())).append("</zip>");
        bodyBuilder.append("<country>").append(escapeXml(userInfo.getCountry())).append("</country>");
        bodyBuilder.append("<phone>").append(escapeXml(userInfo.getPhone())).append("</phone>");
        // Challenge question IDs are appended directly, without escapeXml, unlike the answers.
        bodyBuilder.append("<challengequestionid1>").append(userInfo.getChallengeQuestion1()).append(
                "</challengequestionid1>");
        bodyBuilder.append("<challengeanswer1>").append(escapeXml(userInfo.getAnswer1())).append("</challengeanswer1>");
        bodyBuilder.append("<challengequestionid2>").append(userInfo.getChallengeQuestion2()).append(
                "</challengequestionid2>");
        bodyBuilder.append("<challengeanswer2>").append(escapeXml(userInfo.getAnswer2())).append("</challengeanswer2>");
        bodyBuilder.append("</accountdetails>");

        ResponseData result = sendRequest("POST", "/details", EndpointConfig.accountId, bodyBuilder.toString(),
                initSSLContext());
        // Only the status code leaves this method; the response body is dropped.
        int status = result.getStatus();
        return status;
    }

    /**
     * Network Manager function used for posting change password to backend.
     * 
     * @param email of the user account
     * @param oldPassword current password
     * @param newPassword new password
     * 
     * @return ResponseData
     */
    public ResponseData postChangePassword(String email, String oldPassword, String newPassword) {
        // No device token is sent; the email in the body identifies the account.
        ResponseData status = sendRequest("POST", "/changepassword", null, "<changepasswordrequest>"
                + "<email>" + escapeXml(email) + "</email>" + "<oldpassword>" + escapeXml(oldPassword) + "</oldpassword>" + "<newpassword>"
                + escapeXml(newPassword) + "</newpassword>" + "</changepasswordrequest>", initSSLContext());

        return status;
    }

    /**
     * Network Manager function used for posting log in information to backend.
     * 
     * @param email of the user account
     * @param password of the user account
     * @param rememberFlag not used
     * 
     * @return ResponseData
     */
    public ResponseData postLoginInfo(String email, String password, boolean rememberFlag) {
        // rememberFlag is never read. The body adds a fixed OS tag and the API key from
        // EndpointConfig.getApiKey.
        ResponseData status = sendRequest("POST", "/login", null,
                "<loginrequest>" + "<email>" + escapeXml(email) + "</email>" + "<password>" + escapeXml(password) + "</password>"
                        + "<os>google_android</os>" + "<app>" + EndpointConfig.getApiKey() + "</app>" + "</loginrequest>",
                initSSLContext());
        return status;
    }

    /**
     * Network Manager function used for posting log out information to backend.
     * 
     * 
     * @return ResponseData
     */
    public ResponseData postLogout() {
        // Cleared before the request is sent, so the stored token is gone even if logout fails,
        // and later schedule calls set an empty authorization.
        EndpointConfig.accountToken = "";
        return sendRequest("POST", "/logout", EndpointConfig.accountId, "", initSSLContext());
    }

    /**
     * Network Manager function used for posting request for a provision token. 
     * 
     * @return ResponseData
     */
    public ResponseData postProvisioningToken() {
        // Sends an empty body, with accountId as the device token.
        ResponseData result = sendRequest("POST", "/applianceprovisioningtoken", EndpointConfig.accountId, "",
                initSSLContext());
        return result;
    }
    /**
     * Network Manager function used for send push token to back-end.
     * 
     * @param pushToken user push token
     * 
     * @return ResponseData
     */
    public ResponseData postPushToken(String pushToken) {
        // Unlike operatePushToken, this posts to "/pushtoken" and adds no spaces around the token.
        String body = "<pushtokenrequest>" + "<pushtoken>" + pushToken + "</pushtoken>" + "</pushtokenrequest>";
        return sendRequest("POST", "/pushtoken", EndpointConfig.accountId, body, initSSLContext());
    }

    /**
     * Network Manager function used for posting a new user account to backend.
     * 
     * @param userInfo user information
     * 
     * @return ResponseData
     */
    public ResponseData postRegister(UserInfo userInfo) {
        // toXmlString(true) supplies the inner elements; updateProfile calls the same method with
        // false.
        ResponseData status = sendRequest("POST", "/register", null,
                "<registerrequest>" + userInfo.toXmlString(true) + "</registerrequest>", initSSLContext());

        return status;
    }

    /**
     * Network Manager function used for posting resend verification email request to backend.
     * 
     * @param email of the user account
     * @param password of the user account
     * 
     * @return resend verification email status
     */
    public int postResendemailconfirmation(String email, String password) {
        int status = 0;
        // The initial 0 is always replaced by the response status.
        status = sendRequest("POST", "/resendemailconfirmation", null,
                "<resendemailconfirmation>" + "<email>" + escapeXml(email) + "</email>" + "<password>" + escapeXml(password) + "</password>"
                        + "</resendemailconfirmation>", initSSLContext()).getStatus();

        return status;
    }

    /**
     * Network Manager function used for posting reset password request to backend.
     * 
     * @param email of the user account
     * 
     * @return ResponseData
     */
    public ResponseData postResetPassword(String email) {
        ResponseData status = sendRequest("POST", "/resetpassword", null,
                "<resetpasswordrequest>" + "<email>" + escapeXml(email) + "</email>" + "</resetpasswordrequest>",
                initSSLContext());

        return status;
    }

    /**
     * Network Manager function used for posting reset password challeng questions to backend.
     * 
     * @param email of the user account
     * @param challengeId question ID
     * @param answer of the question
     * 
     * @return Response Status code
     */
    public int postResetPasswordAnswer(String email, int challengeId, String answer) {
        int status = 0;
        // challengeId is an int, so it is written as decimal digits; only the email and the answer
        // are escaped.
        status = sendRequest("POST", "/resetanswer", null,
                "<resetanswerrequest>" + "<email>" + escapeXml(email) + "</email>" + "<challengeid>" + challengeId
                        + "</challengeid>" + "<answer>" + escapeXml(answer) + "</answer>" + "</resetanswerrequest>",
                initSSLContext()).getStatus();

        return status;
    }

    /**
     * Network Manager function used for posting user preference to backend.
     * 
     * @param preferenceName name of the preference
     * @param value of the preference
     * 
     * @return int status. Response Status code
     */
    public int postSingleUserPreference(String preferenceName, String value) {
        // The name and value are inserted as given. For example, name "units" and value "metric"
        // give <preference name="units">metric</preference>, posted to "/preference/units".
        String body = "<preference name=\"" + preferenceName + "\">" + value + "</preference>";
        int status = sendRequest("POST", "/preference/" + preferenceName, EndpointConfig.accountId, body,
                initSSLContext()).getStatus();

        return status;

    }

    /**
     * Network Manager function used for sending hot water schedule to backend.
     * 
     * @param applianceId appliance ID
     * @param scheduleData schedule data in JSONObject
     * 
     * @return ResponseData
     */
    public ResponseData sendHotWaterSchedule(String applianceId, JSONObject scheduleData) {
        String path = "/" + applianceId + "/" + "schedule";
        // The JSON object's string form becomes the body, which makes this the only call in the
        // class that sends JSON instead of XML.
        String postData = scheduleData.toString();
        authorization = EndpointConfig.accountToken;

        // The device token is "", as in getHotWaterSchedule.
        ResponseData result = sendRequest("POST", path, "", postData, initSSLContext());

        return result;
    }

    /**
     * Actual method called by others to send request out.
     * 
     * @param method POST, GET, PUT, DELETE... ...
     * @param restApi api path of the cloud server. The server URL is still needed before this path
     * @param applianceMac sent as the mobile device token, leave blank if not applicable.
     * @param postData, leave blank if not applicable.
     * @param sslContext, if not null then its socket factory is used. Otherwise, null.
     */
    protected ResponseData sendRequest(String method, String restApi, String applianceMac, String postData,
            SSLContext sslContext) {
        // Fills the last two arguments of the inherited overload with null and false. Every
        // request in this class takes this route, so those two values apply to all of them.
        return sendRequest(method, restApi, applianceMac, postData, null, sslContext, false);
    }

    /**
     * Network Manager function used for updating user profile to backend.
     * 
     * @param userInfo user information
     * 
     * @return ResponseData
     */
    public ResponseData updateProfile(UserInfo userInfo) {
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("<accountdetails>");
        // false selects a different XML rendering than the true used by postRegister; the set of
        // elements comes from UserInfo.
        bodyBuilder.append(userInfo.toXmlString(false));
        bodyBuilder.append("</accountdetails>");

        // Posts to the same path as postAccountDetail, but with UserInfo's own XML instead of the
        // hand-built element list. It also returns the full ResponseData rather than only the
        // status.
        ResponseData result = sendRequest("POST", "/details", EndpointConfig.accountId, bodyBuilder.toString(),
                initSSLContext());

        return result;
    }
}
