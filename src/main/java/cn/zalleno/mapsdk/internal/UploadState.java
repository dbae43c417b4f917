/*
 * upload opens one HTTPS connection, sends the body through NavigationTrackRecorder.send, and maps
 * the status to a result or a typed exception. It returns the parsed reply on 200 or 201, and
 * throws LoginRequiredException, UploadRejectedException or IOException otherwise. The connection
 * is always disconnected.
 */
package cn.zalleno.mapsdk.internal;

import app.maps.support.HttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** One queued road upload: POST of the body as JSON to the record's server, returning the receipt. */
public final class UploadState {
    public static JSONObject upload(String server, JSONObject body, boolean commonSession)
            throws IOException, UploadRejectedException, LoginRequiredException, JSONException {
        URL target = new URL(server);
        // The scheme is checked before any connection is opened.
        if (!"https".equals(target.getProtocol())) throw new IOException("上传地址必须使用 HTTPS");
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            NavigationTrackRecorder.send(connection, target, body);
            int status = connection.getResponseCode();
            // On 400 and above, the body comes from the error stream.
            String reply = HttpClient.readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // 401 and 403 are checked before the 4xx rule, so they raise LoginRequiredException
            // instead of a rejection.
            if (status == 401 || status == 403) throw new LoginRequiredException(reply);
            // Timeouts, rate limits and server errors are retried; other 4xx are final.
            if (status >= 400 && status < 500 && status != 408 && status != 429) {
                // If the body starts with "{", its "message" field is used, falling back to the
                // raw body.
                throw new UploadRejectedException(status, reply.startsWith("{") ? new JSONObject(reply).optString("message", reply) : reply);
            }
            // Any status other than 200 or 201 that reaches here, such as 204, 3xx, 408, 429 or
            // 5xx, becomes an IOException.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) throw new IOException("HTTP " + status);
            return new JSONObject(reply);
        } finally {
            connection.disconnect();
        }
    }
}
