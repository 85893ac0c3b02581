package com.app.rtt.settings.dao;

import android.content.Context;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.app.rtt.viewer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One card of the map's top sheet: the code of the tracker value it shows (the keys of the
 * position data, as in table_params_web), its caption number, its unit number, its place and
 * whether it is shown and captioned.
 */
@Entity(tableName = "top_params")
public class TopSheetParam {
    /**
     * Captions by item name number (1-based), in the order table_params_web is seeded.
     */
    private static final int[] NAMES = {R.string.param_latitude, R.string.param_longitude,
            R.string.param_device, R.string.param_device_name, R.string.param_user,
            R.string.param_last_update_date, R.string.param_last_update_time,
            R.string.device_info_difftime, R.string.param_speed, R.string.param_azimuth,
            R.string.param_high, R.string.param_battery, R.string.device_info_perbattery,
            R.string.device_info_intbattery, R.string.device_info_extbattery1, R.string.param_MCC,
            R.string.param_MNC, R.string.param_LAC, R.string.param_Cell_ID};
    private static final String[] CODES = {"lat", "lng", "device", "devname", "username", "d", "t",
            "diff_time", "speed", "azimuth", "altitude", "battery", "perbattery", "intbattery",
            "extbattery", "mcc", "mnc", "lac", "cellid"};
    /**
     * Units by measure number (1-based); 0 is a value without unit.
     */
    private static final int[] MEASURES = {R.string.device_info_spd, R.string.zone_measure,
            R.string.top_measure_degree, R.string.top_measure_volt, R.string.top_measure_percent};
    private static final int[] CODE_MEASURES = {0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 2, 0, 5, 4, 4, 0, 0, 0, 0};
    private static final List<String> SHOWN_FIRST = Arrays.asList("d", "t", "diff_time", "speed", "altitude", "battery");

    @PrimaryKey(autoGenerate = true)
    private long id;
    private int itemName;
    private String itemCode;
    private int measure;
    private int position;
    private boolean enabled;
    private boolean headerShow;

    public TopSheetParam(long id, int itemName, String itemCode, int measure) {
        this.id = id;
        this.itemName = itemName;
        this.itemCode = itemCode;
        this.measure = measure;
        this.enabled = true;
        this.headerShow = true;
    }

    /**
     * The rows of a new table: every value in table_params_web order, six of them shown.
     */
    public static List<TopSheetParam> getFirstData() {
        List<TopSheetParam> list = new ArrayList<>();
        for (int i = 0; i < CODES.length; i++) {
            TopSheetParam param = new TopSheetParam(0, i + 1, CODES[i], CODE_MEASURES[i]);
            param.setPosition(i);
            param.setEnabled(SHOWN_FIRST.contains(CODES[i]));
            list.add(param);
        }
        return list;
    }

    /**
     * The caption; a row without caption number gives the text of its unit.
     */
    public String getParamString(Context context) {
        if (itemName > 0 && itemName <= NAMES.length)
            return context.getString(NAMES[itemName - 1]);
        if (measure > 0 && measure <= MEASURES.length)
            return context.getString(MEASURES[measure - 1]);
        return "";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getItemName() {
        return itemName;
    }

    public void setItemName(int itemName) {
        this.itemName = itemName;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public int getMeasure() {
        return measure;
    }

    public void setMeasure(int measure) {
        this.measure = measure;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHeaderShow() {
        return headerShow;
    }

    public void setHeaderShow(boolean headerShow) {
        this.headerShow = headerShow;
    }
}
