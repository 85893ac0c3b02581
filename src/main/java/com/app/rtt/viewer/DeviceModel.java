/*
 * Wraps one tracker's object from the positions answer and reads every value from it on demand.
 * fromJson turns the answer's array into models, and the constructor copies d and t once and fills
 * the extra parameters through getParams. The getters go through has and text, so a missing key or
 * a JSON null gives false or "". Number getters fall back to 0, except enable, which falls back to
 * 1. The Context methods build HTML card texts from the values the answer has: lines covers the
 * labelled keys, getBigData the extra parameters and getInputData the inputs.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.text.TextUtils;

import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One tracker's data from the positions answer (viewdevpos.php), a JSON array with an object per
 * tracker: code, result (0 answered, 1 refused), enable, act (1 tracking, 2-3 last data), gpslbs
 * (A GPS, V LBS, P ping, S no packets), lat, lng, d and t of the packet, diff_time (its age in
 * seconds), speed, azimuth, altitude, the sensor values under the names the parameter list shows,
 * sos, wieventcode, eventcode and event, status (1 paid, 0 free), cdev, and bigdata: extra
 * parameters [{id, value, type}]. A key the answer lacks is "not there" (has... false).
 */
public class DeviceModel {
    /**
     * Log tag for the Logger calls of this class.
     */
    private static final String Tag = "DeviceModel";
    // Date and time of the packet
    public String d = "";
    /**
     * d and t are read once in the constructor and are not refreshed from data later; setCode does
     * not touch them.
     */
    public String t = "";
    /**
     * The tracker's object, shared by every getter and written by setCode, so getCode sees a new
     * code at once. It is empty for the no-argument constructor, which makes every has... false
     * there.
     */
    final JSONObject data;
    /**
     * Filled by getParams. getBigData() hands out this list itself, so a caller's reference sees a
     * later refill.
     */
    private final ArrayList<BigData> bigData = new ArrayList<>();

    /** An extra parameter of the tracker; type "3" is not a readable value. */
    public static class BigData {
        private final String id;
        private final String value;
        private final String dataType;

        /**
         * optString gives "" for a key the item lacks, so a BigData never holds a null field.
         */
        BigData(JSONObject item) {
            id = item.optString("id");
            value = item.optString("value");
            dataType = item.optString("type");
        }

        public String getId() { return id; }
        public String getValue() { return value; }
        public String getDataType() { return dataType; }
    }

    /** A tracker without data, shown until its answer comes. */
    public DeviceModel() {
        // With an empty object, d and t are "", there are no extra parameters, getResultCode is 0
        // and isEnabled is true.
        this(new JSONObject());
    }

    /**
     * data must be set before text and getParams run, since both read it.
     */
    private DeviceModel(JSONObject data) {
        this.data = data;
        d = text("d");
        t = text("t");
        getParams();
    }

    /** The trackers of a positions answer; an answer that is not an array gives none. */
    public static ArrayList<DeviceModel> fromJson(Context context, String json) {
        // A parse failure leaves this list empty, so callers get an empty list rather than null.
        ArrayList<DeviceModel> models = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++)
                if (array.optJSONObject(i) != null) models.add(new DeviceModel(array.getJSONObject(i)));
        } catch (JSONException e) {
            Logger.w(Tag, "No positions in the answer: " + e.getMessage(), false);
        }
        return models;
    }

    /** Reads the extra parameters again from the answer. */
    public void getParams() {
        // Cleared first so that calling this again does not add each parameter twice.
        bigData.clear();
        JSONArray items = data.optJSONArray("bigdata");
        // items is null when "bigdata" is missing or is not an array; the loop condition then ends
        // the loop before its first pass.
        for (int i = 0; items != null && i < items.length(); i++)
            if (items.optJSONObject(i) != null) bigData.add(new BigData(items.optJSONObject(i)));
    }

    private boolean has(String key) {
        // A key present with a JSON null counts as absent. For example, "lat": null makes
        // hasLatitude false.
        return data.has(key) && !data.isNull(key);
    }

    private String text(String key) {
        // optString turns numbers into text, so a value of 12.5 reads as "12.5".
        return has(key) ? data.optString(key) : "";
    }

    public String getCode() { return text("code"); }

    public void setCode(String code) {
        try {
            // Writes into the shared object so getCode returns the new code. A failure is only
            // logged, and the old code stays.
            data.put("code", code);
        } catch (JSONException e) {
            Logger.e(Tag, "", e, false);
        }
    }

    /**
     * A missing or non-numeric result reads as 0, the same as an answered tracker.
     */
    public int getResultCode() { return data.optInt("result"); }
    /**
     * Default 1: a tracker whose answer has no enable key counts as enabled.
     */
    public boolean isEnabled() { return data.optInt("enable", 1) == 1; }
    public int getCdev() { return data.optInt("cdev"); }
    public String getId() { return text("id"); }
    public String getDate() { return d; }
    public String getTime() { return t; }
    public boolean hasAct() { return has("act"); }
    /**
     * 0 when act is missing; hasAct tells that case apart from a real value.
     */
    public int getAct() { return data.optInt("act"); }
    public String getGpslbs() { return text("gpslbs"); }
    public boolean hasLatitude() { return has("lat"); }
    /**
     * Missing coordinates read as 0. hasLatitude and hasLongitude separate them from a true zero.
     */
    public double getLatitude() { return data.optDouble("lat", 0); }
    public boolean hasLongitude() { return has("lng"); }
    public double getLongitude() { return data.optDouble("lng", 0); }
    public boolean hasDiffTime() { return has("diff_time"); }
    /**
     * optInt truncates a fractional age, so 12.7 reads as 12.
     */
    public int getDiff_time() { return data.optInt("diff_time"); }
    public boolean hasUtc() { return has("utc"); }
    public boolean hasSpeed() { return has("speed"); }
    public double getSpeed() { return data.optDouble("speed", 0); }
    public boolean hasAzimuth() { return has("azimuth"); }
    public int getAzimuth() { return data.optInt("azimuth"); }
    public boolean hasAltitude() { return has("altitude"); }
    public double getAltitude() { return data.optDouble("altitude", 0); }
    public boolean hasSos() { return has("sos"); }
    public int getSos() { return data.optInt("sos"); }
    public int getWieventcode() { return data.optInt("wieventcode"); }
    public String getEventcode() { return text("eventcode"); }
    public ArrayList<BigData> getBigData() { return bigData; }

    /**
     * The sensor getters return each value as the answer's text, without parsing; each has...
     * tells whether the key is there at all.
     */
    public boolean hasBattery() { return has("battery"); }
    public String getBattery() { return text("battery"); }
    public boolean hasPerBattery() { return has("perbattery"); }
    public String getPerbattery() { return text("perbattery"); }
    public boolean hasIntBattery() { return has("intbattery"); }
    public String getIntbattery() { return text("intbattery"); }
    public boolean hasExtBattery() { return has("extbattery"); }
    public String getExtbattery() { return text("extbattery"); }
    public boolean hasExtsBattery() { return has("extsbattery"); }
    public String getExtsbattery() { return text("extsbattery"); }
    public boolean hasGpsQuantity() { return has("gpsquantity"); }
    public String getGpsquantity() { return text("gpsquantity"); }
    public boolean hasGpsAccuracy() { return has("gpsaccuracy"); }
    /**
     * The only sensor value read as a number; a missing one reads as 0.
     */
    public double getGpsaccuracy() { return data.optDouble("gpsaccuracy", 0); }
    public boolean hasGpsHdop() { return has("gpshdop"); }
    public String getGpshdop() { return text("gpshdop"); }
    public boolean hasGpsNoant() { return has("gpsnoant"); }
    public String getGpsnoant() { return text("gpsnoant"); }
    public boolean hasGlonassQuantity() { return has("glonassquantity"); }
    public String getGlonassquantity() { return text("glonassquantity"); }
    public boolean hasGlonassAccuracy() { return has("glonassaccuracy"); }
    public String getGlonassaccuracy() { return text("glonassaccuracy"); }
    public boolean hasGsmLevel() { return has("gsmlevel"); }
    public String getGsmlevel() { return text("gsmlevel"); }
    public boolean hasGsmAccuracy() { return has("gsmaccuracy"); }
    public String getGsmaccuracy() { return text("gsmaccuracy"); }
    public boolean hasGsmSim() { return has("gsmnosim"); }
    public String getGsmnosim() { return text("gsmnosim"); }
    public boolean hasGsmNoant() { return has("gsmnoant"); }
    public String getGsmnoant() { return text("gsmnoant"); }
    public boolean hasTemper() { return has("temper"); }
    public String getTemper() { return text("temper"); }
    public boolean hasIntTemper() { return has("inttemper"); }
    public String getInttemper() { return text("inttemper"); }
    public boolean hasExtTemper() { return has("exttemper"); }
    public String getExttemper() { return text("exttemper"); }
    public boolean hasOilTemper() { return has("oiltemper"); }
    public String getOiltemper() { return text("oiltemper"); }
    public boolean hasCoolAntTemper() { return has("coolanttemper"); }
    public String getCoolanttemper() { return text("coolanttemper"); }
    public boolean hasMotion() { return has("motion"); }
    public String getMotion() { return text("motion"); }
    public boolean hasEngine() { return has("engine"); }
    public String getEngine() { return text("engine"); }
    public boolean hasAcceleromter() { return has("accelerometer"); }
    public String getAccelerometer() { return text("accelerometer"); }
    public boolean hasAccelerometerX() { return has("accelerometerx"); }
    public String getAccelerometerx() { return text("accelerometerx"); }
    public boolean hasAccelerometerY() { return has("accelerometery"); }
    public String getAccelerometery() { return text("accelerometery"); }
    public boolean hasAccelerometerZ() { return has("accelerometerz"); }
    public String getAccelerometerz() { return text("accelerometerz"); }
    public boolean hasCarAlarm() { return has("caralarm"); }
    public String getCaralarm() { return text("caralarm"); }
    public boolean hasCarShock() { return has("carshock"); }
    public String getCarshock() { return text("carshock"); }
    public boolean hasCarInclination() { return has("carinclination"); }
    public String getCarinclination() { return text("carinclination"); }
    /**
     * The same in1 to in9 keys that getInputData walks in a loop.
     */
    public boolean hasIn1() { return has("in1"); }
    public String getIn1() { return text("in1"); }
    public boolean hasIn2() { return has("in2"); }
    public String getIn2() { return text("in2"); }
    public boolean hasIn3() { return has("in3"); }
    public String getIn3() { return text("in3"); }
    public boolean hasIn4() { return has("in4"); }
    public String getIn4() { return text("in4"); }
    public boolean hasIn5() { return has("in5"); }
    public String getIn5() { return text("in5"); }
    public boolean hasIn6() { return has("in6"); }
    public String getIn6() { return text("in6"); }
    public boolean hasIn7() { return has("in7"); }
    public String getIn7() { return text("in7"); }
    public boolean hasIn8() { return has("in8"); }
    public String getIn8() { return text("in8"); }
    public boolean hasIn9() { return has("in9"); }
    public String getIn9() { return text("in9"); }

    /** The battery's charge as shown, in percent: the battery level, else the battery value. */
    public String getBattery(Context context) {
        // perbattery wins over battery. For example, perbattery 80 gives "80%"; with only battery
        // 3.9 the result is "3.9%"; with neither it is "".
        if (hasPerBattery()) return getPerbattery() + "%";
        return hasBattery() ? getBattery() + "%" : "";
    }

    /**
     * The card texts of the info panel: "<b>label:</b> value" lines (HTML) of the values the
     * answer has, "" when it has none of them.
     */
    private String lines(Context context, Object... labelsAndKeys) {
        // labelsAndKeys alternates a string resource id (Integer) and a key (String). An odd count
        // makes labelsAndKeys[i + 1] run past the end.
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < labelsAndKeys.length; i += 2) {
            String key = (String) labelsAndKeys[i + 1];
            if (!has(key)) continue;
            // The <br> goes only between lines, so a single value has no break.
            if (html.length() > 0) html.append("<br>");
            // Both the label and the value are HTML-escaped, so only the <b> and <br> tags added
            // here reach the HTML.
            html.append("<b>").append(TextUtils.htmlEncode(context.getString((Integer) labelsAndKeys[i])))
                    .append(":</b> ").append(TextUtils.htmlEncode(text(key)));
        }
        return html.toString();
    }

    public String getGPSData(Context context) {
        return lines(context, R.string.dm_satellites, "gpsquantity", R.string.dm_accuracy, "gpsaccuracy",
                R.string.dm_hdop, "gpshdop", R.string.dm_no_antenna, "gpsnoant");
    }

    public String getGlonassData(Context context) {
        return lines(context, R.string.dm_satellites, "glonassquantity", R.string.dm_accuracy, "glonassaccuracy");
    }

    public String getGsmData(Context context) {
        // mcc, mnc, lac and cellid have no getters of their own; they are read only here.
        return lines(context, R.string.dm_gsm_level, "gsmlevel", R.string.dm_accuracy, "gsmaccuracy",
                R.string.dm_no_sim, "gsmnosim", R.string.dm_no_antenna, "gsmnoant", R.string.param_MCC, "mcc",
                R.string.param_MNC, "mnc", R.string.param_LAC, "lac", R.string.param_Cell_ID, "cellid");
    }

    public String getAppData(Context context) {
        // The "app" and "odometr" keys are read only through these cards.
        return lines(context, R.string.dm_app, "app");
    }

    public String getTemperature(Context context) {
        return lines(context, R.string.dm_temper, "temper", R.string.dm_int_temper, "inttemper",
                R.string.dm_ext_temper, "exttemper", R.string.dm_oil_temper, "oiltemper",
                R.string.dm_coolant_temper, "coolanttemper");
    }

    public String getBatteryData(Context context) {
        return lines(context, R.string.param_battery, "battery", R.string.device_info_perbattery, "perbattery",
                R.string.device_info_intbattery, "intbattery", R.string.device_info_extbattery1, "extbattery",
                R.string.dm_ext_battery2, "extsbattery");
    }

    public String getMotionData(Context context) {
        return lines(context, R.string.dm_motion, "motion", R.string.dm_engine, "engine");
    }

    public String getOdometrData(Context context) {
        return lines(context, R.string.device_odometr, "odometr");
    }

    public String getAccelData(Context context) {
        return lines(context, R.string.dm_acceleration, "accelerometer", R.string.dm_axis_x, "accelerometerx",
                R.string.dm_axis_y, "accelerometery", R.string.dm_axis_z, "accelerometerz");
    }

    /** The car alarm's sensors. */
    public String getSignalData(Context context) {
        return lines(context, R.string.dm_car_alarm, "caralarm", R.string.dm_car_shock, "carshock",
                R.string.dm_car_inclination, "carinclination");
    }

    public String getSosData(Context context) {
        // Only an sos value of exactly 1 gives the text; 0, any other value or a missing key gives
        // "".
        return hasSos() && getSos() == 1 ? context.getString(R.string.dm_sos) : "";
    }

    /** The text of the tracker's event, "" without one. */
    public String getEventsData(Context context) {
        // text gives "" when there is no event, and encoding "" stays "".
        return TextUtils.htmlEncode(text("event"));
    }

    public String getBigData(Context context) {
        StringBuilder html = new StringBuilder();
        for (BigData item : bigData) {
            // Items of type "3" are left out of the card.
            if (item.getDataType().equals("3")) continue;
            if (html.length() > 0) html.append("<br>");
            // The parameter's id is the label itself, escaped like its value, not looked up among
            // the string resources.
            html.append("<b>").append(TextUtils.htmlEncode(item.getId())).append(":</b> ")
                    .append(TextUtils.htmlEncode(item.getValue()));
        }
        return html.toString();
    }

    public String getInputData(Context context) {
        StringBuilder html = new StringBuilder();
        // The loop bounds 1 to 9 match the in1 to in9 keys; a missing input is skipped without
        // leaving a gap.
        for (int i = 1; i <= 9; i++) {
            if (!has("in" + i)) continue;
            if (html.length() > 0) html.append("<br>");
            // The input's number i is formatted into the dm_input string to make its label.
            html.append("<b>").append(TextUtils.htmlEncode(context.getString(R.string.dm_input, i))).append(":</b> ")
                    .append(TextUtils.htmlEncode(text("in" + i)));
        }
        return html.toString();
    }
}
