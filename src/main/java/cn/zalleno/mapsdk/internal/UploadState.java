package cn.zalleno.mapsdk.internal;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** One queued road upload: POST of the body as JSON to the record's server, returning the receipt. */
public final class UploadState {
    public static JSONObject upload(String server, JSONObject body, boolean commonSession)
            throws IOException, UploadRejectedException, LoginRequiredException, JSONException {
        URL target = new URL(server);
        if (!"https".equals(target.getProtocol())) throw new IOException("上传地址必须使用 HTTPS");
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The login is the one the app's web views hold for the server.
            String cookie = CookieManager.getInstance().getCookie(server);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            int status = connection.getResponseCode();
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream in = input) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) text.write(buffer, 0, count);
                }
            }
            String reply = text.toString("UTF-8");
            if (status == 401 || status == 403) throw new LoginRequiredException(reply);
            // Timeouts, rate limits and server errors are retried; other 4xx are final.
            if (status >= 400 && status < 500 && status != 408 && status != 429) {
                throw new UploadRejectedException(status, reply.startsWith("{") ? new JSONObject(reply).optString("message", reply) : reply);
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) throw new IOException("HTTP " + status);
            return new JSONObject(reply);
        } finally {
            connection.disconnect();
        }
    }
}
