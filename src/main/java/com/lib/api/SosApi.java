/*
 * Starts, polls and cancels SOS monitoring with three POSTs that share one identity block built by
 * identity. Unlike the other API classes it checks no arguments and no result fields, so null
 * arguments go into the body as JSON null members and any successful envelope is returned
 * unchanged.
 */
package com.lib.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** SOS monitoring operations; successful results are the server's result object. */
public final class SosApi {
    private final ApiClient client;

    public SosApi(ApiClient client) { this.client = client; }

    public ApiResult<JsonObject> start(String login, String passMd, String app, String imei,
            String pressedAt, String source, String[] channels) {
        JsonObject body = identity(login, passMd, app, imei);
        body.addProperty("pressedAt", pressedAt);
        body.addProperty("source", source);
        JsonArray selected = new JsonArray();
        // A null channels array defaults to email alone, while an empty array produces an empty
        // channels list.
        if (channels == null) selected.add("email");
        else for (String channel : channels) selected.add(channel);
        body.add("channels", selected);
        return client.post("monitoring/startSos", body);
    }

    public ApiResult<JsonObject> getStatus(String login, String passMd, String app, String imei) {
        return client.post("monitoring/getSosStatus", identity(login, passMd, app, imei));
    }

    public ApiResult<JsonObject> cancel(String login, String passMd, String app, String imei,
            String pressedAt, String sosCode) {
        JsonObject body = identity(login, passMd, app, imei);
        body.addProperty("pressedAt", pressedAt);
        // sosCode is optional, but pressedAt is always added, even when null.
        if (sosCode != null && !sosCode.isEmpty()) body.addProperty("sosCode", sosCode);
        return client.post("monitoring/cancelSos", body);
    }

    private static JsonObject identity(String login, String passMd, String app, String imei) {
        JsonObject auth = new JsonObject();
        auth.addProperty("login", login);
        auth.addProperty("passmd", passMd);
        JsonObject body = new JsonObject();
        body.add("auth", auth);
        // A null app defaults to rtt; imei is added as given, null included.
        body.addProperty("app", app == null ? "rtt" : app);
        body.addProperty("imei", imei);
        return body;
    }
}
