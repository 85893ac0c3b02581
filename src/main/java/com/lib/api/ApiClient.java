/*
 * Sends API calls as JSON POSTs over HTTPS and turns each reply into an ApiResult. post checks the
 * method name, joins the current base URL, the /api/v2/ prefix and the method, and hands the body
 * to a Transport; parse then validates the ok/error/result envelope. The base URL comes from a
 * BaseUrlProvider that is asked on every call, either ApiDomainResolver or a fixed origin checked
 * once at construction. Transport and provider are package-private seams, with HttpsTransport as
 * the default.
 */
package com.lib.api;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** HTTPS-only client for the API. */
public final class ApiClient {

    /**
     * Queried on every post, so a provider can switch domains between calls.
     */
    interface BaseUrlProvider {
        String getBaseUrl();
    }

    /**
     * Raw status and body; body is null when the connection offered no stream to read.
     */
    static final class ResponseData {
        final int status;
        final String body;

        ResponseData(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    interface Transport {
        ResponseData post(String url, String body) throws IOException;
    }

    private final BaseUrlProvider baseUrlProvider;
    private final Transport transport;

    public ApiClient(Context context) {
        this(new ApiDomainResolver(context), new HttpsTransport());
    }

    public ApiClient(String baseUrl) {
        this(baseUrl, new HttpsTransport());
    }

    /**
     * A configured origin is normalised once here, so an invalid one fails construction rather
     * than the first call.
     */
    ApiClient(String baseUrl, Transport transport) {
        this(fixedBaseUrl(baseUrl), transport);
    }

    ApiClient(BaseUrlProvider baseUrlProvider, Transport transport) {
        this.baseUrlProvider = baseUrlProvider;
        this.transport = transport;
    }

    private static BaseUrlProvider fixedBaseUrl(String configured) {
        final String baseUrl = normalizeBaseUrl(configured);
        return () -> baseUrl;
    }

    /** Accepts only an HTTPS origin without a path, dropping a trailing slash. */
    private static String normalizeBaseUrl(String configured) {
        if (configured == null || !configured.matches("https://[^/]+/?")) {
            throw new IllegalArgumentException("Expected an HTTPS origin");
        }
        return configured.endsWith("/")
                ? configured.substring(0, configured.length() - 1)
                : configured;
    }

    ApiResult<JsonObject> post(String method, JsonObject body) {
        // Only two alphanumeric segments joined by one slash, each starting with a letter, e.g.
        // account/getInfo, so a method name cannot add query strings, extra path levels or dot
        // segments to the URL.
        if (!method.matches("[A-Za-z][A-Za-z0-9]*/[A-Za-z][A-Za-z0-9]*")) {
            throw new IllegalArgumentException("Invalid API method");
        }
        try {
            ResponseData response = transport.post(
                    baseUrlProvider.getBaseUrl() + "/api/v2/" + method, body.toString());
            return parse(response.status, response.body);
        } catch (IOException error) {
            return ApiResult.error(
                    ApiResult.Kind.NETWORK_ERROR, null, error.getMessage(), 0);
        }
    }

    /**
     * The envelope's ok flag is checked before the HTTP status, so an ok:false reply with a
     * well-formed error object is a SERVER_ERROR even on a 4xx or 5xx status; only ok:true on a
     * non-2xx status becomes HTTP_ERROR. Malformed JSON, a missing field or an ApiError
     * constructor failure is caught below and reported as PROTOCOL_ERROR with the received status.
     */
    static ApiResult<JsonObject> parse(int status, String responseBody) {
        if (responseBody == null || responseBody.isEmpty()) {
            return ApiResult.error(ApiResult.Kind.PROTOCOL_ERROR, null, "Empty API response", status);
        }
        try {
            JsonElement parsed = JsonParser.parseString(responseBody);
            if (!parsed.isJsonObject()) throw new IllegalStateException("Response is not an object");
            JsonObject envelope = parsed.getAsJsonObject();
            JsonElement ok = envelope.get("ok");
            if (ok == null || !ok.isJsonPrimitive() || !ok.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalStateException("Missing boolean ok");
            }
            if (!ok.getAsBoolean()) {
                JsonElement error = envelope.get("error");
                if (error == null || !error.isJsonObject()) {
                    throw new IllegalStateException("Missing error object");
                }
                return ApiResult.error(ApiResult.Kind.SERVER_ERROR,
                        new ApiError(error.getAsJsonObject()), status);
            }
            boolean httpSuccess = status >= 200 && status < 300;
            if (!httpSuccess) {
                return ApiResult.error(
                        ApiResult.Kind.HTTP_ERROR, null, "Unexpected HTTP status", status);
            }
            JsonElement result = envelope.get("result");
            if (result == null || !result.isJsonObject()) {
                throw new IllegalStateException("Missing result object");
            }
            return ApiResult.success(result.getAsJsonObject(), status);
        } catch (RuntimeException error) {
            return ApiResult.error(
                    ApiResult.Kind.PROTOCOL_ERROR, null, "Invalid API response", status);
        }
    }

    /**
     * Opens one connection per call and disconnects it in the finally block whatever happens.
     */
    private static final class HttpsTransport implements Transport {
        @Override
        public ResponseData post(String url, String body) throws IOException {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            try {
                byte[] content = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                // A 3xx reply is handed to parse as it is instead of the request being repeated at
                // another location.
                connection.setInstanceFollowRedirects(false);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                // Streams the body without buffering, declaring its UTF-8 byte count rather than
                // its character count as the length.
                connection.setFixedLengthStreamingMode(content.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(content);
                }

                int status = connection.getResponseCode();
                // For error statuses the body is on the error stream, since getInputStream throws
                // for them; getErrorStream may return null when there is no body, which gives a
                // null body and then a PROTOCOL_ERROR in parse.
                InputStream input = status >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                if (input == null) return new ResponseData(status, null);
                try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                    char[] buffer = new char[4096];
                    StringBuilder response = new StringBuilder();
                    int read;
                    while ((read = reader.read(buffer)) != -1) response.append(buffer, 0, read);
                    return new ResponseData(status, response.toString());
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
