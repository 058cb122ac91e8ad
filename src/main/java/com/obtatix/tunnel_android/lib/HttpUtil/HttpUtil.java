/*
 * Small JSON-over-HTTP client on HttpURLConnection. get and postJson both go through request,
 * which starts a new thread per call, sends headers and an optional UTF-8 JSON body, then maps the
 * answer onto one callback method: 401 to onLoginRequired, other non-2xx statuses to onError, an
 * envelope with a non-zero code to onError with its msg, and otherwise onSuccess with the data
 * member. Every callback runs on the "http" thread, so UI work has to be posted elsewhere.
 */
package com.obtatix.tunnel_android.lib.HttpUtil;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each request on its own thread and calls back there. Answers are envelopes
 * {"code": int, "msg": string, "data": any}; code 0 is success.
 */
public class HttpUtil {

    private static final String TAG = "HttpUtil";

    public interface HttpCallback {
        void onSuccess(ApiResponse response);

        void onError(String error);

        /**
         * HTTP 401; callers without a login to drop report it as an error.
         */
        default void onLoginRequired() {
            onError("login required");
        }
    }

    public static class ApiResponse {
        /**
         * The envelope's data member as JSON text.
         */
        public String data;
    }

    public static void get(String url, Map<String, String> headers, HttpCallback callback) {
        request("GET", url, null, headers, callback);
    }

    public static void postJson(String url, JSONObject json, Map<String, String> headers, HttpCallback callback) {
        request("POST", url, json.toString(), headers, callback);
    }

    private static void request(String method, String url, String body, Map<String, String> headers, HttpCallback callback) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                // Connecting waits at most 10 s and each read 30 s; a timeout is an IOException
                // and ends in onError.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        // A null value leaves that header out entirely.
                        if (header.getValue() != null) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                }
                // Only POST carries a body; setDoOutput has to come before getOutputStream.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // getResponseCode waits for the answer; 401 is checked before the 2xx range
                // because it has its own callback.
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    callback.onLoginRequired();
                    return;
                }
                if (status < 200 || status >= 300) {
                    callback.onError("HTTP " + status);
                    return;
                }
                JSONObject envelope;
                try (InputStream in = connection.getInputStream()) {
                    envelope = new JSONObject(readText(in));
                }
                // A missing or non-numeric code counts as -1, so a body without an envelope code
                // is an error, with an empty message when msg is absent too.
                if (envelope.optInt("code", -1) != 0) {
                    callback.onError(envelope.optString("msg"));
                    return;
                }
                ApiResponse response = new ApiResponse();
                // isNull is true for both an absent and a JSON-null member, giving Java null;
                // otherwise objects and arrays become JSON text, so {"code":0,"data":{"id":1}}
                // yields {"id":1}.
                response.data = envelope.isNull("data") ? null : envelope.get("data").toString();
                callback.onSuccess(response);
            } catch (IOException | JSONException e) {
                Log.w(TAG, method + " " + url + " failed", e);
                callback.onError(e.toString());
            }
        }, "http").start();
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Bytes are collected until end of stream and decoded as UTF-8 only once, so a multi-byte
        // character split across reads stays intact.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
