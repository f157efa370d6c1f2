/*
 * Holds process-wide static endpoint settings and picks between a production value and a fld value
 * for each one from a single flags integer. setEnvironmentFlags writes the flags, and each getter
 * that chooses between two values calls isProduction at call time, so changing the flags later
 * switches all of those getters at once. Client IDs, secrets, API keys and scheme-derived URIs
 * start as empty strings and stay empty until their setter runs, so the setters need to run before
 * the matching getters are read. Base URLs are assigned once in a static initializer.
 */
package com.ge.commonframework;

/**
 * Central configuration for endpoints, client IDs, redirect URIs and environment flags.
 */
public class EndpointConfig {

    /**
     * Bit field read by isProduction; at its default of 0 every getter returns the fld variant.
     */
    public static int environmentFlags = 0;

    public static void setEnvironmentFlags(int flags) {
        environmentFlags = flags;
    }

    public static boolean isProduction() {
        // Only bit 0x02 is tested: flags 3 gives 3 & 2 = 2 > 0, so production; flags 1 gives 1 & 2
        // = 0, so fld. Other bits are ignored here.
        return (environmentFlags & 0x02) > 0;
    }

    // ---------------------------------------------------------------------------
    // API base URLs
    // ---------------------------------------------------------------------------
    private static final String applianceUrl;
    private static final String applianceFldUrl;
    private static final String timezoneUrl;
    private static final String timezoneFldUrl;
    private static final String mdtUrl;
    private static final String mdtFldUrl;

    /**
     * Each pair stays empty until its setter runs, and the getters return whatever is stored, so a
     * skipped setter yields an empty string rather than an error.
     */
    private static String clientIdProd = "";
    private static String clientIdFld = "";
    private static String clientSecretProd = "";
    private static String clientSecretFld = "";
    private static String nestUriProd = "";
    private static String nestUriFld = "";
    private static String drsUriProd = "";
    private static String drsUriFld = "";
    private static String redirectUriProd = "";
    private static String redirectUriFld = "";

    // ---------------------------------------------------------------------------
    // API keys
    // ---------------------------------------------------------------------------

    private static String apiKeyProd = "";
    private static String apiKeyFld = "";

    static {
        // Runs once at class load; the fields are final, so these URLs cannot be changed at
        // runtime.
        applianceUrl = "api.cloud.example/v1/appliance";
        applianceFldUrl = "api-fld.cloud.example/v1/appliance";
        timezoneUrl = "api.cloud.example/v1/timezone";
        timezoneFldUrl = "api-fld.cloud.example/v1/timezone";
        mdtUrl = "api.cloud.example/v1/mdt";
        mdtFldUrl = "api-fld.cloud.example/v1/mdt";
    }

    // ---------------------------------------------------------------------------
    // Shared session credentials
    // ---------------------------------------------------------------------------

    public static String accountId = "";
    /**
     * Public mutable fields shared across the process; no method in this class reads or writes
     * them.
     */
    public static String accountToken = "";
    public static String accountRegion = "";

    // ---------------------------------------------------------------------------
    // Runtime initializers
    // ---------------------------------------------------------------------------

    public static void setClientIds(String prod, String fld) {
        // Both variants are kept, and the choice between them happens on each getter call rather
        // than here.
        clientIdProd = prod;
        clientIdFld = fld;
    }

    public static void setClientSecrets(String prod, String fld) {
        clientSecretProd = prod;
        clientSecretFld = fld;
    }

    public static void setApiKeys(String prodKey, String fldKey) {
        apiKeyProd = prodKey;
        apiKeyFld = fldKey;
    }

    /**
     * Builds the redirect, nest and drs URIs from the given URL schemes.
     */
    public static void setRedirectUris(String prodScheme, String fldScheme) {
        redirectUriProd = prodScheme.concat("://oauth/redirect");
        redirectUriFld  = fldScheme.concat("://oauth/redirect");
        nestUriProd     = prodScheme.concat("://nest");
        nestUriFld      = fldScheme.concat("://nest");
        drsUriProd      = prodScheme.concat("://drs");
        drsUriFld       = fldScheme.concat("://drs");
    }

    // ---------------------------------------------------------------------------
    // OAuth / account URLs
    // ---------------------------------------------------------------------------

    public static String getTokenUrl() {
        // Returned as host and path with no scheme prefix.
        return isProduction() ? "accounts.cloud.example/oauth2/token" : "accounts-fld.cloud.example/oauth2/token";
    }

    /**
     * Both aliases delegate to getTokenUrl, so they return exactly what it returns under the
     * current flags.
     */
    public static String getOAuthTokenUrl()  { return getTokenUrl(); }
    public static String getAccessTokenUrl() { return getTokenUrl(); }

    public static String getTokenFetchUrl() {
        // Differs from getTokenUrl only in the last path segment.
        return isProduction() ? "accounts.cloud.example/oauth2/getoken" : "accounts-fld.cloud.example/oauth2/getoken";
    }

    // ---------------------------------------------------------------------------
    // Credentials
    // ---------------------------------------------------------------------------

    public static String getClientId() {
        return isProduction() ? clientIdProd : clientIdFld;
    }

    public static String getClientSecret() {
        return isProduction() ? clientSecretProd : clientSecretFld;
    }

    public static String getRedirectUri() {
        return isProduction() ? redirectUriProd : redirectUriFld;
    }

    public static String getApiKey() {
        // Returns the key for the current flags, or an empty string if setApiKeys was never
        // called.
        return isProduction() ? apiKeyProd : apiKeyFld;
    }

    // ---------------------------------------------------------------------------
    // Account hosts / paths
    // ---------------------------------------------------------------------------

    public static String getLoginUrl() {
        return isProduction() ? "accounts.cloud.example/consumer/login" : "accounts-fld.cloud.example/consumer/login";
    }

    public static String getForgotPasswordUrl() {
        return isProduction() ? "accounts.cloud.example/consumer/forgotpwd/display" : "accounts-fld.cloud.example/consumer/forgotpwd/display";
    }

    public static String getRegisterUrl() {
        return isProduction() ? "accounts.cloud.example/account/register" : "accounts-fld.cloud.example/account/register";
    }

    public static String getAccountsHost() {
        // Host only; the path comes separately from getAuthPath, which is the same in both
        // environments.
        return isProduction() ? "accounts.cloud.example" : "accounts-fld.cloud.example";
    }

    public static String getAuthPath() {
        return "/oauth2/auth";
    }

    public static String getMdtUrl() {
        // Unlike the account URLs, this value comes from a final field set in the static block.
        return isProduction() ? mdtUrl : mdtFldUrl;
    }
}
