/*
 * Copies a note object and reads its fields by name, validating none of them. getString returns
 * the text of a primitive value and null for anything else; getInteger adds Integer parsing, so a
 * missing field, "abc" or 2.5 all give null rather than an exception.
 */
package com.lib.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class ApiNote {
    private final JsonObject fields;

    public ApiNote(JsonObject fields) { this.fields = fields.deepCopy(); }

    public String getString(String name) {
        JsonElement value = fields.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public Integer getInteger(String name) {
        String value = getString(name);
        if (value == null) return null;
        try { return Integer.valueOf(value); } catch (NumberFormatException error) { return null; }
    }

    public Integer getId() { return getInteger("id"); }
    public Integer getType() { return getInteger("type"); }
    public Integer getPeriod() { return getInteger("period"); }
    public Integer getRepeat() { return getInteger("repeat"); }
    public String getApp() { return getString("app"); }
    public String getText() { return getString("text"); }
}
