/*
 * Immutable pair of a platform identifier and its JSON data; the data is deep-copied on the way in
 * and on the way out, so no caller can change the stored object.
 */
package com.app.platformconnection;

import com.google.gson.JsonObject;

public final class PlatformConfig {
    private final String platformId;
    private final JsonObject data;

    public PlatformConfig(String platformId, JsonObject data) {
        // A null identifier also fails here, with a NullPointerException from isEmpty.
        if (platformId.isEmpty()) {
            throw new IllegalArgumentException("Platform identifier is required");
        }
        if (data == null) {
            throw new IllegalArgumentException("Platform data is required");
        }
        this.platformId = platformId;
        this.data = data.deepCopy();
    }

    public String getPlatformId() {
        return platformId;
    }

    public JsonObject getData() {
        return data.deepCopy();
    }
}
