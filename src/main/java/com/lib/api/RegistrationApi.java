/*
 * Asks registration/getStatus whether an account is confirmed and reduces the reply to a Boolean.
 * getStatus derives passmd from the plain password and delegates to getStatusWithPassMd, which
 * sends only the auth object. Client failures keep their kind, error and status; a success whose
 * confirmed field is missing or not a JSON boolean becomes PROTOCOL_ERROR.
 */
package com.lib.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lib.customtools.CustomTools;

/** registration/getStatus. */
public final class RegistrationApi {
    private final ApiClient client;

    public RegistrationApi(ApiClient client) { this.client = client; }

    public ApiResult<Boolean> getStatus(String login, String password) {
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Password is required");
        }
        return getStatusWithPassMd(login, CustomTools.getMD5String(password));
    }

    public ApiResult<Boolean> getStatusWithPassMd(String login, String passMd) {
        if (login == null || login.isEmpty() || passMd == null || passMd.isEmpty()) {
            throw new IllegalArgumentException("Login and passmd are required");
        }
        JsonObject auth = new JsonObject();
        auth.addProperty("login", login);
        auth.addProperty("passmd", passMd);
        JsonObject body = new JsonObject();
        body.add("auth", auth);
        ApiResult<JsonObject> response = client.post("registration/getStatus", body);
        if (!response.isSuccess()) {
            // Re-created rather than returned as is, because the value type changes from
            // JsonObject to Boolean.
            return ApiResult.error(response.getKind(), response.getError(), response.getHttpStatus());
        }
        JsonElement confirmed = response.getValue().get("confirmed");
        if (confirmed == null || !confirmed.isJsonPrimitive()
                || !confirmed.getAsJsonPrimitive().isBoolean()) {
            return ApiResult.error(ApiResult.Kind.PROTOCOL_ERROR, null,
                    "Invalid registration status", response.getHttpStatus());
        }
        return ApiResult.success(confirmed.getAsBoolean(), response.getHttpStatus());
    }
}
