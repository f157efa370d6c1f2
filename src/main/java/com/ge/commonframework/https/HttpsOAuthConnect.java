/*
 * Builds and sends the token requests, each a POST through the inherited sendRequest with a 10
 * second timeout and a pinned SSL context. Each request method first points the inherited
 * serverUrlPrefix at its own EndpointConfig URL and sets the inherited authorization field, so no
 * value from an earlier call on the same instance carries into the next. Three methods send
 * form-encoded bodies built with Uri.Builder, while requestMobileDeviceToken sends JSON with a
 * bearer token. requestGeToken chains on requestIdToken and, on a 200 reply, stores the parsed
 * token and region in static EndpointConfig fields that the rest of the app reads.
 */
package com.ge.commonframework.https;

import android.content.Context;
import android.net.Uri;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.certificate.CertificateConfig;
import com.ge.commonframework.certificate.SslContextProvider;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpsOAuthConnect extends HttpsConnect {

	// constants
	private static int TIME_OUT_OAUTH = 10 * 1000; // in milli sec

	// private variables
	private Context context = null;

	// constructor
	public HttpsOAuthConnect() {
		// The empty prefix is only a starting value, because every request method replaces it with
		// its endpoint URL before sending.
		serverUrlPrefix = "";
		timeout = TIME_OUT_OAUTH;
	}

	// constructor
	public HttpsOAuthConnect(Context context) {
		this.context = context;
		serverUrlPrefix = "";
		timeout = TIME_OUT_OAUTH;
	}

	// initialize User-Agent Header for OAuth Connect requests
	@Override
	protected String createUserAgentHeader() {
		// Returns a single space, where the other connection classes return an empty string.
		return " ";
	}

	/** Customized SSL Certificate Pinning */
	protected SSLContext initSSLContext() {
		// The context stays null when any of the three checked exceptions below is thrown, and
		// they are only printed, so callers get null rather than an exception.
		SSLContext sslContext = null;
		// The pins from CertificateConfig go to SslContextProvider together with the embedded PEM
		// certificate.
		String[] cerPins = CertificateConfig.pins;
		try {
			sslContext = new SslContextProvider(
					"-----BEGIN CERTIFICATE-----\nMIIEmTCCA4GgAwIBAgIJANGmKZoFwwKvMA0GCSqGSIb3DQEBBQUAMIGDMQswCQYD\nVQQGEwJVUzELMAkGA1UECBMCS1kxEzARBgNVBAcTCkxvdWlzdmlsbGUxGTAXBgNV\nBAoTEEdlbmVyYWwgRWxlY3RyaWMxEzARBgNVBAsTCkFwcGxpYW5jZXMxIjAgBgNV\nBAMTGUdFIEFwcGxpYW5jZXMgQnJpbGxpb24gQ0EwHhcNNzAwMTAxMDAwMTEwWhcN\nMzgwMTE4MDAwMTEwWjCBgzELMAkGA1UEBhMCVVMxCzAJBgNVBAgTAktZMRMwEQYD\nVQQHEwpMb3Vpc3ZpbGxlMRkwFwYDVQQKExBHZW5lcmFsIEVsZWN0cmljMRMwEQYD\nVQQLEwpBcHBsaWFuY2VzMSIwIAYDVQQDExlHRSBBcHBsaWFuY2VzIEJyaWxsaW9u\nIENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzNgZl4RAoPb27Fy8\nVRsOD5liLL70yRvo2C3Cycbh/MryyBJfxGSDTOq6jp7Cneg5UyQNmW0AjwK/y27Y\nHh3culLRoqg7QcNtr+zYyg0rt6E35Kg8OT42/0ynxILopdF5EyZOx2YNxhb3SlyV\na/lesW+SIRqY0FdsGHBUzkOkE+JcwV8ycmSdPrkvfmnHouFyBLIf2olNz7PZsDRs\nJTmGwJvQzNF6L++szlEN0HPMpcUcF0OTvkv4CuhBYfV6UMJ478LwXIi+iSVlLiAk\nvUT8WAnVaLjkOuJQr5AnIzz12UcVQfMQ7twjTNFTFVg+ml5FQiyrbRuoI1h4bcSg\naeTKXwIDAQABo4IBDDCCAQgwHQYDVR0OBBYEFBF+/QG2pljExb+t61/+18t9qowq\nMIG4BgNVHSMEgbAwga2AFBF+/QG2pljExb+t61/+18t9qowqoYGJpIGGMIGDMQsw\nCQYDVQQGEwJVUzELMAkGA1UECBMCS1kxEzARBgNVBAcTCkxvdWlzdmlsbGUxGTAX\nBgNVBAoTEEdlbmVyYWwgRWxlY3RyaWMxEzARBgNVBAsTCkFwcGxpYW5jZXMxIjAg\nBgNVBAMTGUdFIEFwcGxpYW5jZXMgQnJpbGxpb24gQ0GCCQDRpimaBcMCrzAMBgNV\nHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAAcwDQYJKoZI\nhvcNAQEFBQADggEBAGspx47HuKKhJSjC4UFti79r8PeWDUA91UyJPe//tS32TJiA\nvczTze/J+Qp8xfQFKBBRA17xihhldltTSGZ8Qm8vhjvrmW5cy6n/hYHgWnBooJ3T\nok5NIYJUdcYbM0bj2Mjn7wWTaVU0v5YScS/Zq8Zhfg3MH51phgM5fRYQ8qlpIIWk\nm3nONQu12bKGKfGK+1CSuK0aYs7gp5cwW1F+TKFeFLEiJoSmrZTxhm1f0HCzNOL2\nw+3/Bz9V8n4OyqJJqAHKMUz2NNTg0o+34PpmdSl4YJUBnCJz97YyGdC7n6yYzZeY\nmpbVm5CVICLZRxu7vDLAKGtPGi/AmaU2ElYpOfc=\n-----END CERTIFICATE-----\n",
					cerPins)
					.createSslContext();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		return sslContext;
	}

	// refresh access token
	public ResponseData requestAccessToken(String refreshToken) {
		serverUrlPrefix = EndpointConfig.getAccessTokenUrl();
		// A Uri.Builder with only query parameters renders as
		// "?client_id=...&grant_type=refresh_token", with each value percent-encoded. substring(1)
		// drops the leading '?' so the string can go out as a form-encoded POST body.
		String urlParams = (new Uri.Builder())
				.appendQueryParameter("client_id", EndpointConfig.getClientId())
				.appendQueryParameter("client_secret",
						EndpointConfig.getClientSecret())
				.appendQueryParameter("refresh_token", refreshToken)
				.appendQueryParameter("grant_type", "refresh_token").build()
				.toString().substring(1);
		// Cleared so the bearer value set by requestMobileDeviceToken on this instance is not
		// carried into this request.
		authorization = "";

		return sendRequest("POST", "", null, urlParams, "",
				initSSLContext(), false);
	}

	// request the ID token and store the user token and region
	public ResponseData requestGeToken() {
		// Both stay empty unless a 200 reply parses.
		String geToken = "", geRegion = "";
		ResponseData responseData = requestIdToken();
		// On a null response or any other status, the stored EndpointConfig values are left as
		// they were.
		if (responseData != null && responseData.getStatus() == 200) {
			try {
				JSONObject jsonObject = new JSONObject(responseData.getData());
				// For a reply with token_type "Bearer" and access_token "abc", the stored token is
				// "Bearer abc".
				geToken = jsonObject.getString("token_type") + " "
						+ jsonObject.getString("access_token");
				geRegion = jsonObject.getString("id_token");
				EndpointConfig.accountToken = geToken;
				EndpointConfig.accountRegion = geRegion;
			} catch (JSONException jsonException) {
				// A reply missing any of the three fields clears both values, so the token and
				// region are always set or cleared together.
				EndpointConfig.accountToken = "";
				EndpointConfig.accountRegion = "";
			}
		}
		// The response is returned whether or not parsing succeeded, so callers can still read its
		// status and body.
		return responseData;
	}

	// request ID Token
	public ResponseData requestIdToken() {
		// The mdt parameter is read from the static EndpointConfig.accountId, which must already
		// hold the intended value when this method is called.
		serverUrlPrefix = EndpointConfig.getTokenFetchUrl();
		String urlParams = (new Uri.Builder())
				.appendQueryParameter("client_id", EndpointConfig.getClientId())
				.appendQueryParameter("client_secret",
						EndpointConfig.getClientSecret())
				.appendQueryParameter("mdt", EndpointConfig.accountId).build()
				.toString().substring(1);
		authorization = "";

		return sendRequest("POST", "", null, urlParams, "",
				initSSLContext(), false);
	}

	// get a mobile device token from the used account access token
	public ResponseData requestMobileDeviceToken(String accessToken) {
		serverUrlPrefix = EndpointConfig.getMdtUrl();
		JSONObject jsonObject = new JSONObject();
		String payload = "";
		try {
			// This builds a body such as {"kind":"mdt#login","app":<api
			// key>,"os":"google_android"}.
			jsonObject.put("kind", "mdt#login");
			jsonObject.put("app", EndpointConfig.getApiKey());
			jsonObject.put("os", "google_android");
			payload = jsonObject.toString();
		} catch (JSONException jsonException) {
			// the request is sent with an empty body
		}

		// Unlike the form-encoded requests, this one authenticates with the given access token as
		// a Bearer credential.
		authorization = "Bearer " + accessToken;

		return sendRequest("POST", "", null, payload, "",
				initSSLContext(), false);
	}

	// request both access token and refresh token from the account code
	public ResponseData requestRefreshToken(String accountCode) {
		// Exchanges an account code for tokens. The body carries code, the client credentials,
		// redirect_uri and grant_type=authorization_code, and is encoded the same way as in
		// requestAccessToken.
		serverUrlPrefix = EndpointConfig.getOAuthTokenUrl();
		String urlParams = (new Uri.Builder())
				.appendQueryParameter("code", accountCode)
				.appendQueryParameter("client_id", EndpointConfig.getClientId())
				.appendQueryParameter("client_secret",
						EndpointConfig.getClientSecret())
				.appendQueryParameter("redirect_uri",
						EndpointConfig.getRedirectUri())
				.appendQueryParameter("grant_type", "authorization_code")
				.build().toString().substring(1);
		authorization = "";

		return sendRequest("POST", "", null, urlParams, "",
				initSSLContext(), false);
	}

}
