/*
 * Posts a batch of events over HTTPS as one JSON document and reports the outcome through a
 * SendCallback. send serializes the list with toJson. sendRequest then opens a POST connection to
 * the configured url, writes the body and reads the reply, and send treats any status of 400 or
 * above as failure. Any Exception thrown along the way is caught and turned into an onFailure
 * call, so callers learn the outcome through the callback.
 */
package com.jalsanex.core.sender;

import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CooladataSender implements Sender {
    private String url;

    public CooladataSender(String url) {
        this.setUrl(url);
    }

    @Override
    public void send(List<Event> events, SendCallback callback) {
        try {
            HttpResponse response = sendRequest(getUrl(), toJson(events));
            // Error responses still have their body read by readResponse, so the logged response
            // includes the server's error text.
            if (response.statusCode >= HttpsURLConnection.HTTP_BAD_REQUEST) {
                EventLogger.error("CooladataSender | sendData | HTTP ERROR: " + response);
                callback.onFailure();
                return;
            }
            // The same list that was passed in is handed back, so the caller removes exactly the
            // events it sent.
            callback.onSuccess(events);
        } catch (IOException e) {
            EventLogger.error("CooladataSender | sendData | I/O ERROR: " + e.getMessage());
            callback.onFailure();
        } catch (JSONException e) {
            EventLogger.error("CooladataSender | sendData | JSON ERROR: " + e.getMessage());
            callback.onFailure();
        } catch (Exception e) {
            EventLogger.error("CooladataSender | sendData | ERROR: " + e.getMessage());
            callback.onFailure();
        }
    }

    private String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private HttpsURLConnection openConnection(String apiUrl) throws IOException {
        URL obj = new URL(getUrl());
        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // setDoOutput must be set before getOutputStream so that the connection sends a request
        // body.
        con.setDoOutput(true);

        return con;
    }

    private HttpResponse sendRequest(String apiUrl, String request) throws IOException {

        EventLogger.debug("CooladataSender | sendEventsRequest | URL: " + apiUrl);
        EventLogger.debug("CooladataSender | sendEventsRequest | BodyData: " + request);

        HttpsURLConnection httpClient = openConnection(apiUrl);

        writeBody(httpClient, request);

        return readResponse(httpClient);
    }

    private void writeBody(HttpsURLConnection httpClient, String requestBodyData) throws IOException {
        // OutputStreamWriter uses the platform default charset here. flush pushes the buffered
        // text into the connection's stream before close.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpClient.getOutputStream()));
        writer.write(requestBodyData);
        writer.flush();
        writer.close();
    }

    private HttpResponse readResponse(HttpsURLConnection httpClient) throws IOException {
        InputStream inputStream = null;
        // getResponseCode completes the request if needed and blocks until the status line
        // arrives.
        int statusCode = httpClient.getResponseCode();

        EventLogger.debug("CooladataSender | processResponse | Status code: " + statusCode);

        // For 4xx and 5xx statuses the body comes from getErrorStream, because getInputStream
        // throws an IOException for those codes.
        if (statusCode >= HttpsURLConnection.HTTP_BAD_REQUEST) {
            inputStream = httpClient.getErrorStream();
        } else {
            inputStream = httpClient.getInputStream();
        }

        StringBuilder responseData = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;

        // Lines are joined without their separators, so a multi-line body ends up as one line.
        while ((inputLine = in.readLine()) != null) {
            responseData.append(inputLine);
        }
        in.close();

        HttpResponse response = new HttpResponse(statusCode, responseData.toString());
        EventLogger.debug("CooladataSender | processResponse | Response: " + response.getBody());

        return response;
    }

    /**
     * Builds {"events": [...]}, where each element is parsed from the event's own toJson string. A
     * string that is not a JSON object throws JSONException, which send reports as a failure.
     */
    private String toJson(List<Event> events) throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray eventList = new JSONArray();

        for (Event event : events) {
            eventList.put(new JSONObject(event.toJson()));
        }

        json.put("events", eventList);

        return json.toString();
    }

    /**
     * Status code and body of one call. send reads the status code to decide success.
     */
    public class HttpResponse {
        private int statusCode;
        private String body;

        public HttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "statusCode=" + statusCode +
                    ", body='" + body + '\'' +
                    '}';
        }
    }
}
