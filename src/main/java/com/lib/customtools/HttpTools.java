package com.lib.customtools;

import android.content.Context;

import com.lib.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Blocking HTTPS requests to the platform's scripts. Run them off the main thread.
 */
public final class HttpTools {
    private static final String Tag = "HttpTools";

    // 0 = the last request got an answer, 1 = it timed out or failed.
    private static volatile int requestResult = 0;

    private HttpTools() {
    }

    /** Result of the last request of any thread: 0 answered, 1 timed out or failed. */
    public static int getRequestResult() {
        return requestResult;
    }

    /**
     * Posts the fields form-encoded and returns the answer's body. A time-out gives "", any other
     * failure (no connection, an HTTP error status) gives null.
     */
    public static String get_https_post_response(Context context, String url, Map<String, String> fields) {
        return request(url, WebApi.getUserAgent(context), fields);
    }

    /** GETs url and returns the answer's body, "" after a time-out, null after another failure. */
    public static String HttpsGetRequest(String url, String userAgent) {
        return request(url, userAgent, null);
    }

    private static String request(String url, String userAgent, Map<String, String> fields) {
        HttpsURLConnection connection = null;
        try {
            if (url == null || !url.startsWith("https://"))
                throw new IOException("Not an HTTPS address: " + url);
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(false);
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);
            if (fields != null) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
                }
                byte[] content = form.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                connection.setFixedLengthStreamingMode(content.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(content);
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP status " + status + " from " + url);
            StringBuilder answer = new StringBuilder();
            try (InputStream input = connection.getInputStream();
                 InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) answer.append(buffer, 0, read);
            }
            requestResult = 0;
            return answer.toString();
        } catch (SocketTimeoutException e) {
            Logger.e(Tag, "Time-out: " + url, false);
            requestResult = 1;
            return "";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: an address that can't be parsed, such as a typed host
            Logger.e(Tag, "Request failed: " + e.getMessage(), false);
            requestResult = 1;
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
