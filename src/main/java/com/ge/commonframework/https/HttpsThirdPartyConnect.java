/*
 * Sends requests to a server prefix supplied by the caller for appliance feature and structure
 * data under /v1, using a 10 second timeout and a TLS context built from platform defaults. Each
 * public request method first sets the inherited authorization field. It passes the ID token as
 * given with no scheme prefix, or clears the field for the unauthenticated feature text lookup.
 * Each call then goes through the five-argument sendRequest, which forwards to the inherited
 * seven-argument one.
 */
package com.ge.commonframework.https;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

public class HttpsThirdPartyConnect extends HttpsConnect {

	// constructor
	public HttpsThirdPartyConnect(String serverUrlPrefix) {
		this.serverUrlPrefix = serverUrlPrefix;
		timeout = 10 * 1000; // in milli sec
	}

	// initialize User-Agent Header for third-party requests
	@Override
	protected String createUserAgentHeader() {
		return "";
	}

	public ResponseData getNestActivationStatus(String idToken) {
		// The token becomes the whole authorization value, without the "Bearer " prefix that
		// HttpsOAuthConnect adds.
		authorization = idToken;
		return sendRequest("GET", "/v1/db/public/nest", null, "",
				initSSLContext());
	}

	public ResponseData getNestFeatureList(String idToken, String rmtToken) {
		authorization = idToken;
		return sendRequest("GET", "/v1/appliance/" + rmtToken
				+ "/db/public/nest", null, "", initSSLContext());
	}

	public ResponseData getNestFeatureText(String featureType) {
		// Cleared so a token from an earlier call on this instance is not reused for this lookup.
		authorization = "";
		return sendRequest("GET", "/v1/features/" + featureType, null, "",
				initSSLContext());
	}

	/** TLS context using the platform's default trust managers */
	protected SSLContext initSSLContext() {
		SSLContext sslContext = null;

		try {
			sslContext = SSLContext.getInstance("TLS");
			// Every exception is swallowed, so this returns null if TLS is unavailable or init
			// fails.
			sslContext.init(null, null, new SecureRandom());
		} catch (Exception e) {
		}
		return sslContext;
	}

	public ResponseData postNestFeature(String idToken, String rmtToken,
			String featureType, String jsonData) {
		authorization = idToken;
		// With rmtToken "R1" and featureType "x", the path is /v1/appliance/R1/db/public/nest/x,
		// and neither value is URL-encoded.
		return sendRequest("POST", "/v1/appliance/" + rmtToken
				+ "/db/public/nest/" + featureType, null, jsonData,
				initSSLContext());
	}

	public ResponseData postNestStructure(String idToken, String rmtToken,
			String jsonData) {
		authorization = idToken;
		return sendRequest("POST", "/v1/appliance/" + rmtToken
				+ "/db/public/nest/structure", null, jsonData, initSSLContext());
	}

	// synch connect to service
	public ResponseData sendRequest(String requestHeader, String requestPath,
			String headerData, String requestContent, SSLContext sslContext) {
		// Passes null and false for the two inherited arguments that this overload does not
		// expose.
		return sendRequest(requestHeader, requestPath, headerData,
				requestContent, null, sslContext, false);
	}

}
