/*
 * Checks how PlatformApi.getPlatformInfo turns an HTTP status and a JSON body into an ApiResult,
 * with no network involved. ApiClient gets a base address and a lambda that answers every request
 * with a fixed status and body. A 200 answer with ok true is a success. A 404 answer with ok false
 * becomes SERVER_ERROR, carrying the code from the body's error object.
 */
package com.lib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformApiTest {
    /**
     * The lambda ignores url and request, so each PlatformApi built here answers every call the
     * same way.
     */
    private static PlatformApi answering(int status, String body) {
        return new PlatformApi(new ApiClient("https://api.example",
                (url, request) -> new ApiClient.ResponseData(status, body)));
    }

    @Test
    public void knownPlatformIsAcceptedAndUnknownOneReportsItsCode() {
        ApiResult<JsonObject> known = answering(200,
                "{\"ok\":true,\"result\":{\"site\":{\"hostname\":\"gps.example\"},\"company\":{}}}")
                .getPlatformInfo("gps", null);
        assertTrue(known.isSuccess());
        ApiResult<JsonObject> unknown = answering(404,
                "{\"ok\":false,\"error\":{\"code\":\"SITE_NOT_FOUND\",\"message\":\"no\"}}")
                .getPlatformInfo("nowhere", null);
        assertEquals(ApiResult.Kind.SERVER_ERROR, unknown.getKind());
        assertEquals("SITE_NOT_FOUND", unknown.getError().getCode());
    }
}
