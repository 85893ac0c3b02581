package com.app.rtt.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import org.json.JSONException;

import java.util.HashMap;

/**
 * The tracker icons of the map and the lists. A tracker's icon is the one chosen for it in the
 * device list ("icon"), drawn in the colour of its state (TYPE_ICON_*). The icons are placeholder
 * arrows, one per state; the chosen icon number has no art of its own yet.
 */
public class MarkerFactory {
    private static final String Tag = "MarkerFactory";
    public static final int TYPE_ICON_RED = 0;
    public static final int TYPE_ICON_GREEN = 1;
    public static final int TYPE_ICON_BLUE = 2;
    public static final int TYPE_ICON_YELLOW = 3;
    public static final int TYPE_ICON_GREY = 4;
    public static final int TYPE_ICON_PING = 5;
    public static final int TYPE_ICON_EVENT = 6;
    public static final int TYPE_ICON_SOS = 7;
    public static final int TYPE_ICON_TEXT = 8;
    private static final int[] ICONS = {R.drawable.tracker_icon_red, R.drawable.tracker_icon_green,
            R.drawable.tracker_icon_blue, R.drawable.tracker_icon_yellow, R.drawable.tracker_icon_grey,
            R.drawable.tracker_icon_ping, R.drawable.tracker_icon_event, R.drawable.tracker_icon_sos,
            R.drawable.tracker_icon_text};

    private final Context context;
    private final SharedPreferences settings;
    // Icon number by tracker code
    private final HashMap<String, Integer> icons = new HashMap<>();

    public MarkerFactory(Context context) {
        this(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    public MarkerFactory(Context context, SharedPreferences settings) {
        this.context = context;
        this.settings = settings;
        updateDevices();
    }

    /** Reads the trackers' icons again from the stored device list. */
    public void updateDevices() {
        icons.clear();
        try {
            for (Commons.DeviceInfo device : Commons.ParseDevices(context, settings.getString("pref_devices_list", ""), false))
                icons.put(device.GetHideCode(), device.getIcon());
        } catch (JSONException e) {
            Logger.w(Tag, "No device list: " + e.getMessage(), false);
        }
    }

    /** The icon of icon number icon in the colour of type; an unknown type is red. */
    public int getIconById(int icon, int type) {
        return ICONS[type >= 0 && type < ICONS.length ? type : TYPE_ICON_RED];
    }

    /** The icon of the tracker with this code (icon 1 when the list doesn't have it). */
    public int getIcon(String code, int type) {
        Integer icon = icons.get(code);
        return getIconById(icon == null ? 1 : icon, type);
    }

    public Drawable getDrawable(String code, int type) {
        return ContextCompat.getDrawable(context, getIcon(code, type));
    }

    /** The tracker's icon turned to its course, in degrees clockwise from north. */
    public Drawable getDrawable(String code, int type, float course) {
        Drawable icon = getDrawable(code, type);
        int width = icon.getIntrinsicWidth(), height = icon.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.rotate(course, width / 2f, height / 2f);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
