/*
 * Process-wide client for the feedback server's config call. init stores the property id and
 * builds the API base URL. getConfig then builds the request with ConfigMapper, posts it to the
 * base plus "config", maps FAILURE replies to error codes and parses the rest into FormSettings.
 * getConfig throws if init has not run. All failures reach the caller as NebulaException.
 */
package com.jalsanex.nebulacxsdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NebulaServer {
    private ConfigMapper requestBuilder;
    private ServerHttpClient httpClient;
    private int propertyId;
    private String apiEndpoint;
    private boolean initialized = false;

    /**
     * One eager instance. Each init call overwrites its property id and endpoint for every later
     * request.
     */
    private static final NebulaServer INSTANCE = new NebulaServer();

    private NebulaServer() {
        requestBuilder = new ConfigMapper();
        httpClient = new ServerHttpClient();
    }

    public static NebulaServer getInstance() {
        return INSTANCE;
    }

    /**
     * Only a FAILURE resultCode is examined: tokenIsInvalid maps to 10021, invalidId and
     * propertyTypeIsNotMobile to 10020, and other jalsanexId values pass. A body that is not a JSON
     * object raises 10012.
     */
    private void checkResponseErrors(String response) throws NebulaException {
        try {
            JSONObject responseBody = new JSONObject(response);

            // A reply without resultCode, or with any value other than FAILURE, passes with no
            // error.
            if (responseBody.has("resultCode") && "FAILURE".equals(responseBody.getString("resultCode"))) {
                if (responseBody.has("jalsanexId") && "tokenIsInvalid".equals(responseBody.getString("jalsanexId"))) {
                    throw new NebulaException(ErrorRegistry.getInstance().getError(10021));
                }
                else if (responseBody.has("jalsanexId") && ("invalidId".equals(responseBody.getString("jalsanexId")) || "propertyTypeIsNotMobile".equals(responseBody.getString("jalsanexId")))) {
                    throw new NebulaException(ErrorRegistry.getInstance().getError(10020));
                }
            }
        }
        catch (JSONException ex) {
            throw new NebulaException(ErrorRegistry.getInstance().getError(10012), ex);
        }
    }

    public FormSettings getConfig(String userToken, JSONObject customParams) throws NebulaException {
        FormSettings result = null;

        // Before any init call, getConfig fails with an unknown error rather than posting to a
        // null endpoint.
        if (!initialized) {
            throw new NebulaException(ErrorRegistry.getInstance().createUnknownError("Nebula REST API module was not initialized"));
        }

        try {
            String configRequest = requestBuilder.buildTokenRequest(userToken, customParams);
            Logger.log("NebulaServer | getConfig | configRequest: " + configRequest, Severity.DEBUG);
            Map<String, Object> requestParams = new HashMap<>();
            // The property id goes as a request parameter named propertyId beside the request
            // body.
            requestParams.put("propertyId", propertyId);
            // With the default base this posts to the subdomain's host at
            // feedback/api/sdk/mobile/config.
            String configResponse = httpClient.doPost(apiEndpoint + "config", configRequest, requestParams);
            Logger.log("NebulaServer | getConfig | configResponse: " + configResponse, Severity.DEBUG);
            checkResponseErrors(configResponse);
            result = requestBuilder.parseConfig(configResponse);
        }
        catch (NebulaException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new NebulaException(ErrorRegistry.getInstance().getError(10012), ex);
        }

        return result;
    }

    public void init(String subDomain, String apptoken, int propertyId, JSONObject customParams) throws NebulaException {
        this.propertyId = propertyId;
        // The setting jalsanex.feedbackUrl, where given, replaces the server (scheme, host, port,
        // ending with a slash).
        this.apiEndpoint = System.getProperty("jalsanex.feedbackUrl", "https://" + subDomain + ".feedback-api.example/") + "feedback/api/sdk/mobile/";
        Logger.log("NebulaServer | init | apiEndPoint: " + apiEndpoint, Severity.DEBUG);
        // Once set, this flag stays true for the life of the process.
        initialized = true;
    }

}
