package com.lib.customtools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A country of the platform's list, and the request for that list. The platform's country.php
 * answers {"result":1000,"current":"<code of the asker's country>","countries":[{"code":"ee",
 * "country":"Estonia","currency":"EUR","currencies":"EUR"},...]}, names in the asked language.
 */
public class Country {

    private static final String Tag = "Country";
    /**
     * A good answer is kept a day in "country_request_list", with its time in "country_cache_time"
     * and its language in "country_cache_lang"; a list kept without a language counts as any.
     */
    private static final long CACHE_TIME = 24 * 60 * 60 * 1000L;

    private final String code;
    private final String country;
    private final String currency;
    private final String currencies;
    private boolean current;

    public Country(String code, String country, String currency, String currencies) {
        this.code = code;
        this.country = country;
        this.currency = currency;
        this.currencies = currencies;
    }

    public String getCode() { return code; }

    public String getCountry() { return country; }

    public String getDefaultCurrency() { return currency; }

    public boolean isCurrent() { return current; }

    public void setCurrent(boolean current) { this.current = current; }

    /**
     * The country list in language lang: the kept answer while it is fresh, unless forceRefresh,
     * otherwise the platform's. Null when the platform can't be reached. Blocks: call it off the
     * UI thread.
     */
    public static String getCountry(Context context, String lang, boolean forceRefresh) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String kept = settings.getString("country_request_list", "");
        if (!forceRefresh && !kept.isEmpty()
                && Objects.equals(lang, settings.getString("country_cache_lang", lang))
                && System.currentTimeMillis() - settings.getLong("country_cache_time", 0) < CACHE_TIME)
            return kept;
        Map<String, String> params = new HashMap<>();
        params.put("lang", lang);
        String answer = HttpTools.get_https_post_response(context, WebApi.getHttpsDomainPath(context) + "/country.php", params);
        if (getRequestResult(answer) == 1000)
            settings.edit().putString("country_request_list", answer).putString("country_cache_lang", lang)
                    .putLong("country_cache_time", System.currentTimeMillis()).commit();
        return answer;
    }

    /**
     * The "result" code of an answer: a JSON object's, the first object's of a JSON array, or a
     * bare number. -1 when there is none.
     */
    public static int getRequestResult(String answer) {
        if (answer == null) return -1;
        try {
            Object value = new JSONTokener(answer.trim()).nextValue();
            if (value instanceof JSONArray) value = ((JSONArray) value).opt(0);
            if (value instanceof JSONObject) return ((JSONObject) value).optInt("result", -1);
            if (value instanceof Number) return ((Number) value).intValue();
        } catch (JSONException e) {
            Logger.e(Tag, "Not an answer: " + answer, e, false);
        }
        return -1;
    }

    /** The answer's countries, or null when it holds no list. */
    public static ArrayList<Country> getAllCountryFromJson(String answer) {
        try {
            JsonObject root = JsonParser.parseString(answer).getAsJsonObject();
            return new Gson().fromJson(root.getAsJsonArray("countries"), new TypeToken<ArrayList<Country>>() {}.getType());
        } catch (RuntimeException e) {
            Logger.e(Tag, "No country list", e, false);
            return null;
        }
    }

    /** The code of the asker's country, as the platform sees it; "" when not given. */
    public static String getCurrentCountry(String answer) {
        try {
            return new JSONObject(answer).optString("current", "");
        } catch (JSONException e) {
            return "";
        }
    }

    /** The message for a failed change of the account's country and currency. */
    public static String getChangeVltError(Activity activity, int result) {
        return activity.getString(R.string.change_country_error, result);
    }
}
