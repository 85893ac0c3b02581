/*
 * Holds one named set of SMS commands and its trackers as plain fields for Gson. The getters hand
 * out the live lists, so callers can change them in place. clone copies both lists, and equals and
 * hashCode compare all four fields, so two collections with the same content are equal.
 */
package com.app.rtt.deivcefragments;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A named set of SMS commands and the codes of the trackers it is assigned to. The list of all
 * collections is kept on the phone as JSON (Gson) under "sms_collection_<login>".
 */
public class SmsCollection implements Cloneable {

    /**
     * All fields start empty, so a collection made with new has no null fields.
     */
    private String name = "";
    private String description = "";
    private ArrayList<SmsSet> smsList = new ArrayList<>();
    private ArrayList<String> trackers = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<SmsSet> getSmsList() {
        return smsList;
    }

    public int getSmsCount() {
        return smsList.size();
    }

    public void addSms(SmsSet sms) {
        smsList.add(sms);
    }

    /**
     * The index must be from 0 to size minus 1, or ArrayList throws.
     */
    public void setSms(int index, SmsSet sms) {
        smsList.set(index, sms);
    }

    public ArrayList<String> getAssignedTrackers() {
        return trackers;
    }

    public int getTrackersCount() {
        return trackers.size();
    }

    public boolean isTrackerAssigned(String code) {
        return trackers.contains(code);
    }

    /**
     * Keeps the tracker list free of duplicates, so removeTracker's single removal takes a code
     * out fully.
     */
    public void addTracker(String code) {
        if (!trackers.contains(code))
            trackers.add(code);
    }

    public void removeTracker(String code) {
        trackers.remove(code);
    }

    /** A copy whose lists can change without changing this collection. */
    @Override
    public SmsCollection clone() {
        // The lists are new but their items are shared: replacing an SmsSet in the copy leaves the
        // original alone, while changing a shared SmsSet changes both.
        try {
            SmsCollection copy = (SmsCollection) super.clone();
            copy.smsList = new ArrayList<>(smsList);
            copy.trackers = new ArrayList<>(trackers);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SmsCollection))
            return false;
        SmsCollection c = (SmsCollection) o;
        // Both lists compare in order, so the same trackers added in another order make the
        // collections unequal.
        return Objects.equals(name, c.name) && Objects.equals(description, c.description)
                && smsList.equals(c.smsList) && trackers.equals(c.trackers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, smsList, trackers);
    }
}
