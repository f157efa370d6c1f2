/*
 * Looks up a model on one of two fixed order-server hosts, chosen at construction, using a TLS
 * context built from platform defaults and a 10 second timeout.
 */
package com.ge.commonframework.https;

import android.content.Context;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

public class HttpsOrderServerConnect extends HttpsConnect {

	// private variables
	private Context context = null;

	public HttpsOrderServerConnect(Context context, boolean isProduction) {
		// Passing true selects the production host and false the QA host, and the prefix stays
		// fixed for the life of the instance.
		if (isProduction) {
			serverUrlPrefix = "secure.orderserver.example/cbsrestendpoint";
		} else {
			serverUrlPrefix = "secure.orderserver-qa.example/cbsrestendpoint";
		}

		this.context = context;
		timeout = 10000;
	}
	
	// synch connect to service
	private ResponseData sendRequest(String requestHeader, String requestPath,
			String requestContent, SSLContext sslContext) {
		// Fills the remaining arguments of the inherited sendRequest with null and false, so
		// callers pass only the method, path, body and context.
		return sendRequest(requestHeader, requestPath, null, requestContent,
				null, sslContext, false);
	}

	@Override
	protected String createUserAgentHeader() {
		return "";
	}

	public ResponseData getModleLookup(String requestContent) {
		// The argument goes into the path, not the body: "ABC1" yields GET /v1/modelvalidate/ABC1
		// with an empty body, and the value is appended without URL encoding.
		return sendRequest("GET", "/v1/modelvalidate/" + requestContent, "",
				initSSLContext());
	}

	/** TLS context using the platform's default trust managers */
	protected SSLContext initSSLContext() {
		SSLContext sslContext = null;

		try {
			sslContext = SSLContext.getInstance("TLS");
			// Null key and trust managers make the context use the platform defaults. Any
			// exception is swallowed, and null is returned in that case.
			sslContext.init(null, null, new SecureRandom());
		} catch (Exception e) {
		}
		return sslContext;
	}

}
