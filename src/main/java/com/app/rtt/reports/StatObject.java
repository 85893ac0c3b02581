/*
 * Holds one stationary object's id, name, coordinates and image, none of which change after
 * construction. Objects are ordered by name without regard to case.
 */
package com.app.rtt.reports;

/**
 * A stationary object as the report screens list it; sorted by name.
 */
public class StatObject implements Comparable<StatObject> {

    private final int id;
    private final String name;
    private final double lat;
    private final double lon;
    private final String image;

    public StatObject(int id, String name, double lat, double lon, String image) {
        this.id = id;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int compareTo(StatObject o) {
        // Names are compared ignoring case, so "apple" sorts before "Banana". A null name on
        // either side throws NullPointerException.
        return name.compareToIgnoreCase(o.name);
    }
}
