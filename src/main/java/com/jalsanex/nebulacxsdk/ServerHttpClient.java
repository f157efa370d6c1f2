/*
 * Sends a JSON POST over HTTPS and returns the response body as text. doPost appends extraParams
 * to the path as a query string, opens an HttpsURLConnection with JSON headers, writes the body
 * and then reads the reply, taking the error stream for status 400 and above. IOExceptions
 * propagate to the caller, and a URL that is not https makes the cast in openConnection throw
 * ClassCastException.
 */
package com.jalsanex.nebulacxsdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

class ServerHttpClient {

    /**
     * Keys and values are joined by plain string concatenation, so they must already be fit for a
     * URL. For example, path /api with {a=1, b=x} gives /api?a=1&b=x, in the map's iteration
     * order; a null or empty map leaves the path unchanged.
     */
    private String buildUrl(String path, Map<String, Object> extraParams) {

        String route = path;
        if (extraParams != null && !extraParams.isEmpty()) {
            route += "?";
            for (Map.Entry<String,Object> entry : extraParams.entrySet()){
                route += entry.getKey() + "=" + entry.getValue() + "&";
            }
            // This drops the trailing '&' left by the loop.
            route = route.substring(0, route.length() - 1);
        }
        return route;
    }

    private String readResponse(HttpsURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        Logger.log("ServerHttpClient | getResponse | status: " + status, Severity.DEBUG);

        InputStream inputStream;
        // getErrorStream can return null, so an error status with no body yields an empty string.
        if (status >= 400) {
            inputStream = connection.getErrorStream();
        } else {
            inputStream = connection.getInputStream();
        }
        if (inputStream == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        // readLine strips line breaks, so a multi-line response comes back joined into a single
        // line.
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }
        return result.toString();
    }

    private HttpsURLConnection openConnection(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json;");
        // setDoOutput(true) must be set before getOutputStream can be used to write the body.
        connection.setDoOutput(true);
        connection.setDoInput(true);

        return connection;
    }

    private void writeBody(HttpsURLConnection connection, String body) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
        writer.write(body);
        writer.flush();
        // Closing the writer also closes the connection's output stream, which completes the
        // request body.
        writer.close();
    }

    /**
     * The method is set again here, before the body is written, because the request method cannot
     * change once the connection is open. getOutputStream has already connected, so connect adds
     * nothing.
     */
    private void sendRequest(HttpsURLConnection connection, String method, String body) throws IOException {
        connection.setRequestMethod(method);
        writeBody(connection, body);
        connection.connect();
    }

    public String doPost(String path, String body, Map<String, Object> extraParams) throws IOException {
        String endPoint = buildUrl(path, extraParams);
        Logger.log("ServerHttpClient | doPost | route: " + endPoint, Severity.DEBUG);
        HttpsURLConnection connection = openConnection(new URL(endPoint));
        sendRequest(connection, "POST", body);

        // The getResponseCode call inside readResponse is the step that waits for the server's
        // reply.
        return readResponse(connection);
    }
}
