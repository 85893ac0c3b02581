/*
 * Copies one server entry array and reads it by position; an index outside the array or a
 * non-primitive element yields null, so a short entry simply has missing fields.
 */
package com.lib.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

public final class AccountServer {
    private final JsonArray values;

    AccountServer(JsonArray values) { this.values = values.deepCopy(); }

    public String getString(int index) {
        if (index < 0 || index >= values.size()) return null;
        JsonElement value = values.get(index);
        return value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public String getId() { return getString(0); }
    public String getDomain() { return getString(1); }
    public String getIp() { return getString(2); }
    public String getRegion() { return getString(3); }
}
