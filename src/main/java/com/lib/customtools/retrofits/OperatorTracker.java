/*
 * Holds a tracker's name, imei and model in final fields; Operator finds, removes and compares
 * trackers by imei alone.
 */
package com.lib.customtools.retrofits;

/** A tracker that an operator may see. */
public class OperatorTracker {

    private final String name;
    private final String imei;
    private final String model;

    public OperatorTracker(String name, String imei, String model) {
        this.name = name;
        this.imei = imei;
        this.model = model;
    }

    public String getImei() { return imei; }
}
