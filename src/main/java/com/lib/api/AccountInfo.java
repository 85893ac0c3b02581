/*
 * Holds a private copy of the account/getInfo result object and exposes typed accessors over it.
 * The constructor checks the structured fields once, so a result whose server, servers, vis or
 * note has the wrong JSON shape fails at construction instead of at first access. Scalar getters
 * return null for absent, null or non-primitive values rather than throwing, and getVisibility
 * hands out a copy so callers cannot change the stored tree.
 */
package com.lib.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable view over account/getInfo result. */
public final class AccountInfo {

    private final JsonObject fields;

    AccountInfo(JsonObject fields) {
        // Copied so later changes to the caller's object do not reach this view.
        this.fields = fields.deepCopy();
        // Validate the optional structured fields up front.
        optionalArray("server");
        // Called only to validate: it throws if servers is not an array or if any entry is not an
        // array.
        getServers();
        optionalObject("vis");
        optionalObject("note");
    }

    public boolean hasField(String name) {
        return fields.has(name) && !fields.get(name).isJsonNull();
    }

    public String getString(String name) {
        JsonElement element = fields.get(name);
        // A JSON number or boolean comes back in string form, e.g. 5 as "5"; objects, arrays and
        // JSON null give null.
        return (element != null && element.isJsonPrimitive()) ? element.getAsString() : null;
    }

    public Integer getInteger(String name) {
        String value = getString(name);
        if (value == null) return null;
        // Values such as "12a", "5.0" or numbers beyond int range yield null instead of an
        // exception; "007" parses to 7.
        try { return Integer.valueOf(value); } catch (NumberFormatException error) { return null; }
    }

    public String getCheckImei() { return getString("checkimei"); }
    public Integer getDefaultServerId() { return getInteger("defaultserver"); }

    public AccountServer getServer() {
        JsonArray server = optionalArray("server");
        return server == null ? null : new AccountServer(server);
    }

    public List<AccountServer> getServers() {
        JsonArray servers = optionalArray("servers");
        // A missing or null servers field gives an empty list, never null.
        if (servers == null) return Collections.emptyList();
        List<AccountServer> result = new ArrayList<>(servers.size());
        for (JsonElement element : servers) {
            if (!element.isJsonArray()) {
                throw new IllegalArgumentException("Invalid servers entry");
            }
            result.add(new AccountServer(element.getAsJsonArray()));
        }
        // Wrapped so callers cannot add or remove entries.
        return Collections.unmodifiableList(result);
    }

    public JsonObject getVisibility() {
        JsonObject value = optionalObject("vis");
        return value == null ? null : value.deepCopy();
    }

    public ApiNote getNote() {
        JsonObject note = optionalObject("note");
        return note == null ? null : new ApiNote(note);
    }

    private JsonArray optionalArray(String name) {
        JsonElement element = fields.get(name);
        if (element == null || element.isJsonNull()) return null;
        if (!element.isJsonArray()) throw new IllegalArgumentException("Invalid " + name);
        return element.getAsJsonArray();
    }

    private JsonObject optionalObject(String name) {
        JsonElement element = fields.get(name);
        if (element == null || element.isJsonNull()) return null;
        if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid " + name);
        return element.getAsJsonObject();
    }
}
