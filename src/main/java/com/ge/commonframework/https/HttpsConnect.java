package com.ge.commonframework.https;

import com.ge.commonframework.systemUtility.Base64Encoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

/**
 * HttpsConnect class sends request to REST servers.
 */
public abstract class HttpsConnect {

    private final String TAG = "HttpsConnect";

    // ------------- constants ---------------------
    private final String MDT_KEY = "mobiledevicetoken";
    private final String MDT_AUTHORIZATION = "Authorization";
    private final String USERAGENT_KEY = "User-Agent";

    // ------------- members ---------------
    public static String rootCASubjectDN = null;
    public static boolean isValidHTTPCertificate = false;
    
    private HttpsURLConnection urlConnection = null;
    
    protected String serverUrlPrefix;
    protected String protocolUrlPrefix = "https://";
    protected String authorization = "";
    protected int timeout = 0;

    /**
     * Turn the input stream to string
     * 
     * @param inputStream
     * @return the string format
     */
    protected static String getStringFromInputStream(InputStream inputStream) {
        String line = null;
        BufferedReader buffReader = null;

        StringBuilder builder = new StringBuilder();
        try {
            buffReader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = buffReader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
        } finally {
            if (buffReader != null) {
                try {
                    buffReader.close();
                } catch (IOException e) {
                }
            }
        }
        return builder.toString();
    }

    protected abstract String createUserAgentHeader();

    /**
     * Actual method called by others to send request out.
     * 
     * @param method POST, GET, PUT, DELETE... ...
     * @param restApi api path of the cloud server. The server URL is still needed before this path
     * @param tokenParam account id or appliance certificate, leave blank if not applicable.
     * @param postData, leave blank if not applicable.
     * @param password, leave blank if not applicable.
     * @param sslContext, if not null then its socket factory is used. Otherwise, null.
     * @param isHub, if true, it is a https request through Hub
     */
    protected ResponseData sendRequest(String method, String restApi, String tokenParam, String postData,
            String password, SSLContext sslContext, boolean isHub) {

        ResponseData responseData = null;
        String fullUrl = "";
        InputStream is = null;
        try {
            fullUrl = protocolUrlPrefix + serverUrlPrefix + restApi;

            URL url = new URL(fullUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            
            System.setProperty("http.keepAlive", "false");

            // Hub requests skip host name verification
            if (isHub) {
                urlConnection.setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }

            if (sslContext != null) {
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            urlConnection.setRequestMethod(method);

            if (timeout > 0) {
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
            }

            if (isHub) {
                // basic authentication for the Hub
                if (password != null && !password.isEmpty()) {
                    String auth = "battlecat:" + password;
                    String basicAuth = "Basic " + Base64Encoder.encode(auth.getBytes());
                    urlConnection.setRequestProperty("Authorization", basicAuth);
                }
            } else {
                if (tokenParam != null && !tokenParam.isEmpty()) {
                    urlConnection.setRequestProperty(MDT_KEY, tokenParam);
                }

                // user agent header
                urlConnection.setRequestProperty(USERAGENT_KEY, createUserAgentHeader());
            }

            if (!authorization.isEmpty()) {
                urlConnection.setRequestProperty(MDT_AUTHORIZATION, authorization);
            }

            if (method.equals("POST")) {
                byte[] outputInBytes = postData.getBytes();
                urlConnection.setDoOutput(true);
                urlConnection.setFixedLengthStreamingMode(outputInBytes.length);
                OutputStream os = urlConnection.getOutputStream();
                os.write(outputInBytes);
            }

            int statusCode = urlConnection.getResponseCode();

            if (statusCode / 100 != 2) {
                is = urlConnection.getErrorStream();
                responseData = new ResponseData(statusCode, getStringFromInputStream(is));
            } else {
                is = urlConnection.getInputStream();
                String body = getStringFromInputStream(is);
                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    responseData = new ResponseData(statusCode, body);
                } else if (statusCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                    responseData = new ResponseData(statusCode, body);
                }
            }
        } catch (MalformedURLException e) {
            responseData = new ResponseData(400, "");
        } catch (UnknownHostException e) {
            responseData = new ResponseData(500, "");
        } catch (SocketTimeoutException e) {
            responseData = new ResponseData(500, "");
        } catch (SSLHandshakeException e) {
            String errMsg = e.getMessage();
            if (errMsg.equals("invalidCertificate"))
                responseData = new ResponseData(1000, "");
            else
                responseData = new ResponseData(401, "");
        } catch (IOException e) {
            int status;
            try {
                status = urlConnection.getResponseCode();
            } catch (IOException x) {
                x.printStackTrace();
                responseData = new ResponseData(900, "");
                return responseData;
            }
            if (status == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                is = urlConnection.getErrorStream();
                responseData = new ResponseData(status, getStringFromInputStream(is));
            }
        } catch (Exception e) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
                urlConnection = null;
            }
        }

        return responseData;
    }
}
