package com.lib.locales;

/**
 * Regions of the platform, named as in the regions_values array that the region spinner shows
 * and as stored in "pref_region".
 */
public class RegionUtils {

    public static final String EUROPE = "Europe";
    public static final String RUSSIA = "Russia";

    /** Russia ("ru") has its own region (and the .ru domain); every other country is Europe. */
    public static String getRegionByCountryCode(String country) {
        return "ru".equalsIgnoreCase(country) ? RUSSIA : EUROPE;
    }
}
