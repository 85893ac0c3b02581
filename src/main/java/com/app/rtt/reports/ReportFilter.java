/*
 * Holds the report list filter: sort type, start and end dates, a name search string and a set of
 * tracker ids. All of it is stored in the default SharedPreferences. The constructor loads every
 * value, the setters and tracker methods change only the in-memory copy, and commit writes
 * everything back. Comparison helpers let callers detect whether a filter or its tracker set
 * differs from another one.
 */
package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public class ReportFilter
{

    private String name;
    private String startDate;
    private String endDate;
    private int sortType;
    private Set<String> trackers;
    private SharedPreferences preferences;
    private Context context;

    public ReportFilter(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.sortType = preferences.getInt("report_sort_type",0);
        this.startDate = preferences.getString("report_start_date","");
        this.endDate = preferences.getString("report_end_date","");
        this.name = preferences.getString("report_name_search","");
        // The tracker set is stored as a Gson JSON string. An empty string means no trackers, so
        // parsing is skipped in that case.
        String p = preferences.getString("report_trackers","");
        if(!p.isEmpty()){
            Gson gson = new Gson();
            Type type = new TypeToken<Set<String>>(){}.getType();
            trackers = gson.fromJson(p,type);
        }
        // This guarantees a non-null set when Gson produced nothing, so the tracker methods can
        // use trackers without checking.
        if (trackers == null){
            trackers = new HashSet<>();
        }
    }

    /**
     * Each key is written in its own synchronous commit. An empty tracker set is saved as ""
     * instead of "[]", which matches the empty-string check in the constructor.
     */
    public void commit(){
        preferences.edit().putInt("report_sort_type",this.sortType).commit();
        preferences.edit().putString("report_start_date",this.startDate).commit();
        preferences.edit().putString("report_end_date",this.endDate).commit();
        preferences.edit().putString("report_name_search",this.name).commit();
        if (trackers.size() !=0){
            preferences.edit().putString("report_trackers",new Gson().toJson(trackers)).commit();
        }else{
            preferences.edit().putString("report_trackers","").commit();
        }
    }

    /**
     * Resets the stored dates, name and trackers but keeps the sort type. The fields of this
     * instance are not changed, so a later commit would write the old values back.
     */
    public void clearFilters(){
        preferences.edit().putString("report_start_date","").commit();
        preferences.edit().putString("report_end_date","").commit();
        preferences.edit().putString("report_name_search","").commit();
        preferences.edit().putString("report_trackers","").commit();
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getTrackers() {
        return trackers;
    }

    /**
     * Stores the given set itself, which addTracker and removeTracker then change. A null argument
     * would make later size and contains calls fail.
     */
    public void setTrackers(Set<String> trackers) {
        this.trackers = trackers;
    }

    public void addTracker(String tracker){
        this.trackers.add(tracker);
    }

    public void removeTracker(String tracker){
        this.trackers.remove(tracker);
    }

    /**
     * Compares the scalar fields first and then the tracker sets by size and membership, so order
     * does not matter. For example, {"a","b"} matches {"b","a"}, while {"a"} against {"b"} passes
     * the size test but fails on "a".
     */
    public boolean equals(ReportFilter o){
        if (this.sortType != o.sortType){
            return false;
        }
        if (!this.startDate.equals(o.startDate)){
            return false;
        }
        if (!this.endDate.equals(o.endDate)){
            return false;
        }
        if (!this.name.equals(o.name)){
            return false;
        }
        if (this.trackers.size() != o.trackers.size()){
            return false;
        }
        for (String t : this.trackers){
            boolean f = false;
            for(String to : o.trackers){
                if (t.equals(to)) {
                    f = true;
                    break;
                }
            }
            if (!f){
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same size and membership test as equals, with the result inverted: it returns
     * true as soon as the sizes differ or an id is missing from oldTrackers.
     */
    public boolean isTrackersChanged(Set<String> oldTrackers){
        if (this.trackers.size() != oldTrackers.size()){
            return true;
        }
        for (String t : this.trackers){
            boolean f = false;
            for(String to : oldTrackers){
                if (t.equals(to)) {
                    f = true;
                    break;
                }
            }
            if (!f){
                return true;
            }
        }
        return false;
    }

    public int getTrackersCount(){
        return trackers.size();
    }

    public boolean isTrackerAssigned(String uniqueID){
        return trackers.contains(uniqueID);
    }
}
