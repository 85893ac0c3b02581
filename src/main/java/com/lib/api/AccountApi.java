/*
 * Fetches account details from the account/getInfo method and wraps them as an AccountInfo.
 * getInfo turns a plain password into a passmd and delegates to getInfoWithPassMd, which builds
 * the JSON body, posts it through the shared ApiClient and converts the generic result. Failures
 * from the client pass through with their kind, error and status unchanged, while a result object
 * that AccountInfo rejects becomes a PROTOCOL_ERROR.
 */
package com.lib.api;

import com.google.gson.JsonObject;
import com.lib.customtools.CustomTools;

/** account/getInfo. */
public final class AccountApi {

    private final ApiClient client;

    public AccountApi(ApiClient client) {
        this.client = client;
    }

    public ApiResult<AccountInfo> getInfo(String login, String password,
                                          String lang, String app, String imei) {
        // A missing or empty password is rejected before any passmd is derived from it.
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Password is required");
        }
        return getInfoWithPassMd(login, CustomTools.getMD5String(password), lang, app, imei);
    }

    public ApiResult<AccountInfo> getInfoWithPassMd(String login, String passMd,
                                                    String lang, String app, String imei) {
        if (login == null || login.isEmpty() || passMd == null || passMd.isEmpty()) {
            throw new IllegalArgumentException("Login and passmd are required");
        }
        JsonObject auth = new JsonObject();
        auth.addProperty("login", login);
        auth.addProperty("passmd", passMd);
        JsonObject body = new JsonObject();
        body.add("auth", auth);
        // Request format version 2 is always sent; the three optional fields below are left out
        // when null or empty rather than sent as blanks.
        body.addProperty("v", 2);
        if (lang != null && !lang.isEmpty()) {
            body.addProperty("lang", lang);
        }
        if (app != null && !app.isEmpty()) {
            body.addProperty("app", app);
        }
        if (imei != null && !imei.isEmpty()) {
            body.addProperty("imei", imei);
        }

        ApiResult<JsonObject> response = client.post("account/getInfo", body);
        if (!response.isSuccess()) {
            return ApiResult.error(response.getKind(), response.getError(), response.getHttpStatus());
        }
        try {
            return ApiResult.success(new AccountInfo(response.getValue()), response.getHttpStatus());
        } catch (RuntimeException error) {
            return ApiResult.error(
                    ApiResult.Kind.PROTOCOL_ERROR, null, "Invalid account result", response.getHttpStatus());
        }
    }
}
