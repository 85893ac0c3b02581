package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's tariff as the account-info answer (rttinfo.php) gives it, kept in the preferences
 * so every screen reads the same values: tarid and tarif_type (both 4 until an answer came),
 * tarname, tarcost and balance (both in minor units: 1990 is 19.90), currency (the answer's vlt),
 * pincode, and the answer's "vis" object, whose flags are 1 for shown or allowed and 0 for hidden
 * or denied.
 */
public class TarifParams {
    private static final String Tag = "TarifParams";
    private static final String[] KEYS = {"tarid", "tarif_type", "tarname", "tarcost", "balance",
            "currency", "pincode", "tarif_vis"};
    private final SharedPreferences preferences;

    public TarifParams(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores an answer with result 1000; any other answer, or one that doesn't parse, changes
     * nothing.
     */
    public void setParamsFromJson(String json) {
        try {
            JSONObject answer = new JSONObject(json);
            if (answer.optInt("result") != 1000) return;
            JSONObject vis = answer.optJSONObject("vis");
            preferences.edit()
                    .putInt("tarid", answer.optInt("tarid", 4))
                    .putInt("tarif_type", answer.optInt("tartype", 4))
                    .putString("tarname", answer.optString("tarname"))
                    .putString("tarcost", answer.optString("tarcost"))
                    .putString("balance", answer.optString("balance"))
                    .putString("currency", answer.optString("vlt"))
                    .putInt("pincode", answer.optInt("pincode"))
                    .putString("tarif_vis", vis == null ? "{}" : vis.toString())
                    .commit();
        } catch (JSONException e) {
            Logger.e(Tag, "", e, false);
        }
    }

    /** Forgets the tariff, as on logout. */
    public void remove() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : KEYS) editor.remove(key);
        editor.commit();
    }

    public int getTarifId() {
        return preferences.getInt("tarid", 4);
    }

    public int getTarifType() {
        return preferences.getInt("tarif_type", 4);
    }

    public int getTarifCost() {
        return (int) number("tarcost");
    }

    /** The balance in currency units; the answer gives it in minor units, as tarcost. */
    public double getBalance() {
        return number("balance") / 100;
    }

    public String getCurrency() {
        return preferences.getString("currency", "");
    }

    public int getPinCode() {
        return preferences.getInt("pincode", 0);
    }

    public boolean isHideAccount() {
        return !visible("account");
    }

    public boolean isHideFinance() {
        return !visible("finance");
    }

    public boolean isHideSettings() {
        return !visible("settings");
    }

    public boolean isHideLanguage() {
        return !visible("language");
    }

    public boolean isDenyEnglishLanguage() {
        return !visible("en");
    }

    public boolean isDenyRussianLanguage() {
        return !visible("ru");
    }

    public boolean isDenyPay() {
        return !visible("pay");
    }

    public boolean isBalanceVisible() {
        return visible("balance");
    }

    private double number(String key) {
        try {
            return Double.parseDouble(preferences.getString(key, ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean visible(String flag) {
        try {
            return new JSONObject(preferences.getString("tarif_vis", "{}")).optInt(flag, 1) != 0;
        } catch (JSONException e) {
            return true;
        }
    }
}
