/*
 * Looks up platform information for a hostname through system/getPlatformInfo and returns the
 * server's result object unchanged once its shape is checked. A successful reply is turned into a
 * PROTOCOL_ERROR unless it has site and company objects and a non-empty string site.hostname;
 * failed replies pass through untouched.
 */
package com.lib.api;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** system/getPlatformInfo. */
public final class PlatformApi {
    private final ApiClient client;

    /**
     * Uses an ApiClient whose origin follows the domain preference.
     */
    public PlatformApi(Context context) { this(new ApiClient(context)); }
    public PlatformApi(ApiClient client) { this.client = client; }

    public ApiResult<JsonObject> getPlatformInfo(String hostname, String login) {
        if (hostname == null || hostname.isEmpty()) {
            throw new IllegalArgumentException("Platform hostname is required");
        }
        JsonObject body = new JsonObject();
        body.addProperty("hostname", hostname);
        // login is optional and left out when null or empty.
        if (login != null && !login.isEmpty()) body.addProperty("login", login);
        ApiResult<JsonObject> result = client.post("system/getPlatformInfo", body);
        if (result.isSuccess()) {
            JsonObject platform = result.getValue();
            JsonElement site = platform.get("site");
            JsonElement company = platform.get("company");
            if (site == null || !site.isJsonObject() || company == null || !company.isJsonObject()) {
                return ApiResult.error(ApiResult.Kind.PROTOCOL_ERROR, null,
                        "Invalid platform info", result.getHttpStatus());
            }
            JsonElement siteHostname = site.getAsJsonObject().get("hostname");
            // A numeric hostname such as 123 fails here because isString rejects JSON numbers.
            if (siteHostname == null || !siteHostname.isJsonPrimitive()
                    || !siteHostname.getAsJsonPrimitive().isString()
                    || siteHostname.getAsString().isEmpty()) {
                return ApiResult.error(ApiResult.Kind.PROTOCOL_ERROR, null,
                        "Missing platform hostname", result.getHttpStatus());
            }
        }
        return result;
    }
}
