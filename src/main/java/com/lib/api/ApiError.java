/*
 * Describes a failed call through its code, message and optional note. One constructor builds
 * local errors from plain strings and may leave both fields out; the other copies a server error
 * object and demands a non-empty code and a note that is an object or absent, throwing
 * IllegalArgumentException otherwise, which ApiClient.parse turns into a protocol error.
 */
package com.lib.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class ApiError {
    private final JsonObject fields;
    private final ApiNote note;

    ApiError(String code, String message) {
        fields = new JsonObject();
        if (code != null) fields.addProperty("code", code);
        if (message != null) fields.addProperty("message", message);
        note = null;
    }

    ApiError(JsonObject fields) {
        this.fields = fields.deepCopy();
        String code = getString("code");
        if (code == null || code.isEmpty()) {
            throw new IllegalArgumentException("Missing error code");
        }
        JsonElement noteElement = this.fields.get("note");
        if (noteElement != null && !noteElement.isJsonNull()
                && !noteElement.isJsonObject()) {
            throw new IllegalArgumentException("Invalid error note");
        }
        // A note given as JSON null ends up as a null note.
        note = noteElement == null || !noteElement.isJsonObject() ? null
                : new ApiNote(noteElement.getAsJsonObject());
    }

    public String getString(String name) {
        JsonElement value = fields.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public String getCode() { return getString("code"); }
    public String getMessage() { return getString("message"); }
    public ApiNote getNote() { return note; }
}
