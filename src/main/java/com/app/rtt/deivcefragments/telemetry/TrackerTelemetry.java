/*
 * Fetches tracker positions from the server, keeps the last successful response in the default
 * SharedPreferences, and remembers each device's last valid coordinates for the map.
 * `selectedCodes` builds the code list, and `request` posts it. `isSuccessfulResponse` gates
 * `saveSuccessfulResponse`, and `needsRefresh` decides when to ask again. `readCache` turns the
 * stored JSON into a `Snapshot` keyed by device code, and `position` resolves a `GeoPoint` with
 * fallbacks to stored values. Writes to the cached response and to the per-device position keys
 * are serialized on `POSITION_CACHE_LOCK`, and the cache is tied to a login/password/endpoint
 * scope. `packetIconStyle` and `eventIconStyle` choose marker icon constants.
 */
package com.app.rtt.deivcefragments.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.app.rtt.deivcefragments.TrackerCardCoordinates;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.MarkerFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public final class TrackerTelemetry {

    /**
     * Records which codes the cached response was requested for, so `needsRefresh` can spot newly
     * selected devices.
     */
    private static final String CACHE_CODES = "tracker_position_requested_codes";
    /**
     * Holds the `scope()` hash of the account and endpoint that produced the cached response.
     */
    private static final String CACHE_SCOPE = "tracker_position_scope";
    /**
     * 5 * 60 * 1000 = 300000 ms, so a cached response counts as stale after five minutes.
     */
    public static final long MAX_CACHE_AGE_MS = 5 * 60 * 1000L;
    /**
     * Appended to a device code to form the key that stores "gpslbs;lat;lon" for that device.
     */
    private static final String POSITION_SUFFIX = "_map_valid_position";
    /**
     * Serializes read-compare-write of cached responses and remembered positions. The two-argument
     * save is called while the lock is already held, which works because Java monitors are
     * reentrant.
     */
    private static final Object POSITION_CACHE_LOCK = new Object();

    private TrackerTelemetry() {
    }

    /**
     * Reads the checked codes and, when `ext_links` JSON is present, drops the code of each link
     * that is invalid or outside its start/stop window. A start or stop of 0 means no bound on
     * that side.
     */
    public static String selectedCodes(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String codes = normalizeCodes(prefs.getString("checked_items", ""));
        String extLinks = prefs.getString("ext_links", "");
        if (!extLinks.isEmpty()) {
            List<TrackerLinkFragment.Link> links = new Gson().fromJson(extLinks, new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {}.getType());
            List<Object> codeList = new ArrayList<>();
            for (Object code : codes.split(";")) {
                codeList.add(code);
            }
            if (links != null) {
                long currentTime = System.currentTimeMillis();
                for (TrackerLinkFragment.Link link : links) {
                    long start = Activity_Main.parseStringDate(link.getStart());
                    long stop = Activity_Main.parseStringDate(link.getStop());
                    // Example: start is nonzero and now is before start, so the link is not yet
                    // active and its code is removed.
                    if (!link.isValid() || (start != 0 && currentTime < start) || (stop != 0 && currentTime > stop)) {
                        codeList.remove(Commons.getLinkCode(link.getCode()));
                    }
                }
            }
            codes = TextUtils.join(";", codeList);
        }
        // Normalized again because joining the list can produce empty entries; for example, empty
        // codes split into a single "" element.
        return normalizeCodes(codes);
    }

    /**
     * Trims each ';'-separated part, drops empty parts and rejoins them, keeping order and
     * duplicates. For example, " a;;b ; " becomes "a;b", and null becomes "".
     */
    public static String normalizeCodes(String codes) {
        StringBuilder normalized = new StringBuilder();
        if (codes == null) return "";
        for (String code : codes.split(";")) {
            code = code.trim();
            if (!code.isEmpty()) {
                if (normalized.length() > 0) normalized.append(';');
                normalized.append(code);
            }
        }
        return normalized.toString();
    }

    /**
     * Synchronized on the class, so only one request is in flight at a time. Returns null for
     * empty codes or no network, otherwise the raw response string. The codes argument must not be
     * null.
     */
    public static synchronized String request(Context context, String codes, String countryCode) {
        if (codes.isEmpty() || !CustomTools.haveNetworkConnection(context, "TrackerTelemetry"))
            return null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String login = prefs.getString("pref_lgt_login", "");
        // Without a stored login the request is made as "guest", and no password is sent.
        if (login.isEmpty()) login = "guest";
        Map<String, String> params = new HashMap<>();
        params.put("username", login);
        params.put("code", codes);
        params.put("tgst", "mda");
        params.put("tgsv", "14");
        // A null country code falls back to the stored preference, defaulting to "ru". It is
        // lowercased with `Locale.ROOT` so casing does not depend on the device locale.
        params.put("country_code", (countryCode == null ? prefs.getString("pref_country", "ru") : countryCode).toLowerCase(Locale.ROOT));
        params.put("lang_code", Commons.getCurrentLocale(context));
        if (!login.equals("guest")) {
            // The password is sent as its MD5 hash, never as stored text.
            params.put("pass", CustomTools.getMD5String(prefs.getString("pref_lgt_passwd", "")));
        }
        return HttpTools.get_https_post_response(context, WebApi.getViewDevicePositionPhpPath(context), params);
    }

    /**
     * True when the text is a JSON array with at least one object that has a nonempty code, result
     * 0, and either gpslbs "S" or act 1 to 3. For example, [{"code":"x","result":0,"act":2}] is
     * true. Null, blank or malformed input returns false.
     */
    public static boolean isSuccessfulResponse(String response) {
        if (response == null || response.trim().isEmpty()) return false;
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject device = array.optJSONObject(i);
                if (device == null || device.optString("code").isEmpty() || device.optInt("result", 0) != 0) continue;
                if ("S".equalsIgnoreCase(device.optString("gpslbs")) || (device.optInt("act", 0) >= 1 && device.optInt("act", 0) <= 3)) {
                    return true;
                }
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * Stores the response, receipt time, codes and scope in one editor so they are applied
     * together. It also removes remembered positions for devices whose packet is "S", and writes
     * nothing when the response fails the success check.
     */
    public static void saveSuccessfulResponse(Context context, String response, String codes) {
        if (!isSuccessfulResponse(response)) return;
        synchronized (POSITION_CACHE_LOCK) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("multiple_device_position", response)
                .putLong("tracker_position_received_at", System.currentTimeMillis())
                .putString(CACHE_CODES, normalizeCodes(codes))
                .putString(CACHE_SCOPE, scope(context));
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject device = array.optJSONObject(i);
                    if (device == null || device.optString("code").isEmpty() || device.optInt("result", 0) != 0) continue;
                    if ("S".equalsIgnoreCase(device.optString("gpslbs")))
                        editor.remove(device.optString("code") + POSITION_SUFFIX);
                }
            } catch (JSONException ignored) {
            }
            editor.apply();
        }
    }

    /**
     * Saves and remembers the models' positions within one lock hold, so no other remember can run
     * between the two steps.
     */
    public static void saveSuccessfulResponse(Context context, String response, String codes, List<DeviceModel> models) {
        if (!isSuccessfulResponse(response)) return;
        synchronized (POSITION_CACHE_LOCK) {
            saveSuccessfulResponse(context, response, codes);
            rememberPositionsLocked(context, models);
        }
    }

    /**
     * Refreshes when there is no timestamp, the clock is earlier than the receipt, or the age has
     * reached the limit. For example, receivedAt 1000 and now 301000 give 300000, which is at
     * least `MAX_CACHE_AGE_MS`, so it returns true.
     */
    public static boolean needsRefresh(SharedPreferences prefs, String codes, long now) {
        long receivedAt = prefs.getLong("tracker_position_received_at", 0L);
        if (receivedAt <= 0L || now < receivedAt || now - receivedAt >= MAX_CACHE_AGE_MS) return true;
        String cachedCodes = prefs.getString(CACHE_CODES, "");
        // An empty cached code list is treated as covering everything, so only age can force a
        // refresh.
        if (cachedCodes.isEmpty()) return false;
        Set<String> cached = new HashSet<>(Arrays.asList(cachedCodes.split(";")));
        // Returns true only if some requested code was not part of the cached request; requesting
        // fewer codes keeps the cache.
        for (String code : normalizeCodes(codes).split(";")) {
            if (!code.isEmpty() && !cached.contains(code)) return true;
        }
        return false;
    }

    /**
     * Returns an empty snapshot when the stored scope belongs to another account or endpoint; a
     * missing scope is accepted. Only models with result 0 and a nonempty code are kept, and a
     * later duplicate code replaces an earlier one.
     */
    public static Snapshot readCache(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reading from one `getAll` map keeps the scope, response and timestamp consistent with
        // each other.
        Map<String, ?> all = prefs.getAll();
        String scope = (String) all.get(CACHE_SCOPE);
        if (scope != null && !scope.equals(scope(context))) return Snapshot.empty();
        String response = (String) all.get("multiple_device_position");
        Object receivedAtRaw = all.get("tracker_position_received_at");
        long receivedAt = receivedAtRaw instanceof Long ? (Long) receivedAtRaw : 0L;
        Map<String, DeviceModel> models = new HashMap<>();
        if (isSuccessfulResponse(response)) {
            List<DeviceModel> parsedModels = DeviceModel.fromJson(context, response);
            for (DeviceModel model : parsedModels) {
                if (model.getResultCode() == 0 && model.getCode() != null && !model.getCode().isEmpty()) {
                    models.put(model.getCode(), model);
                }
            }
        }
        // Rechecks under the lock that the stored response and scope still match what was parsed.
        // This keeps positions from a response that a concurrent save replaced from overwriting
        // newer ones.
        synchronized (POSITION_CACHE_LOCK) {
            if (response != null
                    && response.equals(prefs.getString("multiple_device_position", ""))
                    && prefs.getString(CACHE_SCOPE, scope(context)).equals(scope(context))) {
                rememberPositionsLocked(context, new ArrayList<>(models.values()));
            }
        }
        // With no usable models the caller gets `Snapshot.empty()` with receivedAt 0.
        return models.isEmpty() ? Snapshot.empty() : new Snapshot(models, receivedAt);
    }

    public static void rememberPositions(Context context, List<DeviceModel> models) {
        synchronized (POSITION_CACHE_LOCK) {
            rememberPositionsLocked(context, models);
        }
    }

    /**
     * Callers must hold `POSITION_CACHE_LOCK`. The editor is created lazily, so nothing is applied
     * when no key changes.
     */
    private static void rememberPositionsLocked(Context context, List<DeviceModel> models) {
        if (models == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = null;
        for (DeviceModel model : models) {
            if (model == null || model.getResultCode() != 0 || model.getCode() == null || model.getCode().isEmpty()) continue;
            String key = model.getCode() + POSITION_SUFFIX;
            String value;
            String previousValue = prefs.getString(key, "");
            if ("S".equalsIgnoreCase(model.getGpslbs())) {
                // An "S" packet drops any remembered position for this device.
                if (!previousValue.isEmpty()){if (editor == null) editor = prefs.edit(); editor.remove(key);}
                continue;
            }
            // Disabled devices and unusable fixes leave any earlier remembered value in place.
            if (!model.isEnabled() || !hasUsablePosition(model)) continue;
            // `position()` parses this text back and requires exactly three parts.
            value = model.getGpslbs() + ";" + model.getLatitude() + ";" + model.getLongitude();
            if (!value.equals(previousValue)) {
                if (editor == null) editor = prefs.edit();
                editor.putString(key, value);
            }
        }
        if (editor != null) editor.apply();
    }

    /**
     * Only "A", "V" and "P" packets qualify, and their coordinates must also pass
     * `TrackerCardCoordinates.isUsable`.
     */
    private static boolean hasUsablePosition(DeviceModel model) {
        String gpslbs = model.getGpslbs();
        return ("A".equalsIgnoreCase(gpslbs) || "V".equalsIgnoreCase(gpslbs) || "P".equalsIgnoreCase(gpslbs))
                && TrackerCardCoordinates.isUsable(model.hasLatitude(), model.hasLongitude(), model.getLatitude(), model.getLongitude(), gpslbs);
    }

    /**
     * Tries the live model first, where "S" yields null. Next it tries the remembered per-device
     * value, and for enabled "P" models it finally tries numeric code_lat/code_lon preferences.
     * Returns null when none of these applies.
     */
    public static GeoPoint position(Context context, String code, DeviceModel model) {
        if (code == null || code.isEmpty()) return null;
        if (model != null && model.getResultCode() == 0) {
            if ("S".equalsIgnoreCase(model.getGpslbs())) return null;
            if (model.isEnabled() && hasUsablePosition(model)) {
                return new GeoPoint(model.getLatitude(), model.getLongitude());
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key splits into one empty element, so the length check below rejects it.
        String[] saved = prefs.getString(code + POSITION_SUFFIX, "").split(";");
        if (saved.length == 3 && ("A".equalsIgnoreCase(saved[0]) || "V".equalsIgnoreCase(saved[0]) || "P".equalsIgnoreCase(saved[0]))) {
            try {
                double latitude = Double.parseDouble(saved[1]), longitude = Double.parseDouble(saved[2]);
                if (TrackerCardCoordinates.isUsable(true, true, latitude, longitude, saved[0])) {
                    return new GeoPoint(latitude, longitude);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        if (model != null && model.getResultCode() == 0 && model.isEnabled() && "P".equalsIgnoreCase(model.getGpslbs())) {
            Map<String, ?> all = prefs.getAll();
            Object latitude = all.get(code + "_lat"), longitude = all.get(code + "_lon");
            if (latitude instanceof Number && longitude instanceof Number) {
                double latitudeValue = ((Number) latitude).doubleValue();
                double longitudeValue = ((Number) longitude).doubleValue();
                if (TrackerCardCoordinates.isCachedUsable(latitudeValue, longitudeValue)) {
                    return new GeoPoint(latitudeValue, longitudeValue);
                }
            }
        }
        return null;
    }

    /**
     * An MD5 of login, password and endpoint, so changing any of them makes `readCache` ignore the
     * old cache.
     */
    private static String scope(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return CustomTools.getMD5String(prefs.getString("pref_lgt_login", "") + ":"
                + prefs.getString("pref_lgt_passwd", "") + ":"
                + WebApi.getViewDevicePositionPhpPath(context));
    }

    /**
     * For act 1 the icon follows gpslbs; act 2 is yellow; act 2 or 3 with an "S" packet whose
     * wieventcode is not 1 shows the event icon. For example, act 1 with "S" and wieventcode 1
     * gives green.
     */
    public static int packetIconStyle(DeviceModel model) {
        int style = MarkerFactory.TYPE_ICON_RED;
        String gpslbs = model.getGpslbs() == null ? "" : model.getGpslbs();
        switch (model.getAct()) {
            case 1:
                if ("A".equalsIgnoreCase(gpslbs)) return MarkerFactory.TYPE_ICON_GREEN;
                if ("V".equalsIgnoreCase(gpslbs)) return MarkerFactory.TYPE_ICON_BLUE;
                if ("P".equalsIgnoreCase(gpslbs)) return MarkerFactory.TYPE_ICON_PING;
                if ("S".equalsIgnoreCase(gpslbs)) return model.getWieventcode() == 1 ? MarkerFactory.TYPE_ICON_GREEN : MarkerFactory.TYPE_ICON_EVENT;
                return style;
            case 2:
                if ("S".equalsIgnoreCase(gpslbs) && model.getWieventcode() != 1) return MarkerFactory.TYPE_ICON_EVENT;
                return MarkerFactory.TYPE_ICON_YELLOW;
            case 3:
                // Any other act 3 packet leaves the switch and falls back to red.
                if ("S".equalsIgnoreCase(gpslbs) && model.getWieventcode() != 1) return MarkerFactory.TYPE_ICON_EVENT;
        }
        return style;
    }

    /**
     * When event data exists, the style becomes the event icon unless wieventcode is 1, and
     * "customtext" forces the text icon. An active SOS (sos == 1) overrides every other style.
     */
    public static int eventIconStyle(Context context, DeviceModel model, int style) {
        if (!model.getEventsData(context).isEmpty()) {
            style = (model.getWieventcode() == 1) ? style : MarkerFactory.TYPE_ICON_EVENT;
            if ("customtext".equals(model.getEventcode())) style = MarkerFactory.TYPE_ICON_TEXT;
        }
        return (model.hasSos() && model.getSos() == 1) ? MarkerFactory.TYPE_ICON_SOS : style;
    }

    /**
     * Holds parsed models by code with their receipt time; `find` returns null for codes not in
     * the response.
     */
    public static final class Snapshot {
        public final long receivedAtMillis;
        private final Map<String, DeviceModel> models;

        Snapshot(Map<String, DeviceModel> models, long receivedAtMillis) {
            this.models = models;
            this.receivedAtMillis = receivedAtMillis;
        }

        public DeviceModel find(String code) {
            return models.get(code);
        }

        public static Snapshot empty() {
            return new Snapshot(new HashMap<>(), 0L);
        }
    }
}
