package com.app.rtt.viewer;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A map overlay item that also carries an item type and a hide code, plus an optional tracker icon
 * style and azimuth that setTrackerIconState sets together.
 */
public class OverlayItem_Marker extends OverlayItem {
    private String hide_code;
    private int item_type;
    /**
     * -1 marks that no icon state has been set; hasTrackerIconState becomes true only once a style
     * of 0 or more is stored.
     */
    private int trackerIconStyle = -1;
    private float trackerAzimuth;

    public OverlayItem_Marker(String aTitle, String aDescription, GeoPoint aGeoPoint, int item_type, String hide_code) {
        super(aTitle, aDescription, aGeoPoint);
        this.hide_code = hide_code;
        this.item_type = item_type;
    }

    public String GetHideCode(){
        return hide_code;
    }
    public int GetItemType(){
        return item_type;
    }

    void setTrackerIconState(int style, float azimuth) {
        this.trackerIconStyle = style;
        this.trackerAzimuth = azimuth;
    }

    boolean hasTrackerIconState() {
        return trackerIconStyle >= 0;
    }

    int getTrackerIconStyle() {
        return trackerIconStyle;
    }

    float getTrackerAzimuth() {
        return trackerAzimuth;
    }
}
