/*
 * Keeps at most one verified PlatformConfig in the app's default shared preferences, as a JSON
 * string holding a schema version, the identifier and the data. serialize and deserialize are the
 * two halves of that format, and get returns null whenever the stored string is missing or does
 * not match it. saveVerified and clear write with commit, so they block until the write ends and
 * return whether it worked.
 */
package com.app.platformconnection;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class PlatformRepository {
    private static final String KEY_CARD = "monitoring_platform_card";
    /**
     * Cards stored under any other version read back as null and are not converted.
     */
    private static final int SCHEMA_VERSION = 1;

    private final SharedPreferences preferences;

    public PlatformRepository(Context context) {
        this(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
    }

    /**
     * Takes the preferences directly, for callers in this package that supply their own store.
     */
    PlatformRepository(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Nullable
    public PlatformConfig get() {
        return deserialize(preferences.getString(KEY_CARD, null));
    }

    @Nullable
    static PlatformConfig deserialize(String cached) {
        if (cached == null) {
            return null;
        }
        try {
            JsonElement rootElement = JsonParser.parseString(cached);
            if (!rootElement.isJsonObject()) {
                return null;
            }
            JsonObject root = rootElement.getAsJsonObject();
            JsonElement version = root.get("schemaVersion");
            JsonElement id = root.get("platformId");
            JsonElement data = root.get("data");
            if (version == null
                    || !version.isJsonPrimitive()
                    || version.getAsInt() != SCHEMA_VERSION
                    || id == null
                    || !id.isJsonPrimitive()
                    || !id.getAsJsonPrimitive().isString()
                    || data == null
                    || !data.isJsonObject()) {
                return null;
            }
            return new PlatformConfig(id.getAsString(), data.getAsJsonObject());
        } catch (RuntimeException exception) {
            return null;
        }
    }

    public boolean saveVerified(PlatformConfig config) {
        return preferences.edit().putString(KEY_CARD, serialize(config)).commit();
    }

    static String serialize(PlatformConfig config) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("platformId", config.getPlatformId());
        root.add("data", config.getData());
        return root.toString();
    }

    public boolean clear() {
        return preferences.edit().remove(KEY_CARD).commit();
    }
}
