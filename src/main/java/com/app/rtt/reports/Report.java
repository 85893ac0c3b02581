package com.app.rtt.reports;

import android.content.Context;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.app.rtt.viewer.R;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A report template: its name, type, file format, how files are split, the fields of its type and
 * the trackers it covers. Stored in the "reports" database and passed between screens as JSON.
 */
@Entity(tableName = "reports")
public class Report {

    public enum ReportType {STATS, MOVEMENT, OIL, MOTO_HOURS, GEOZONE, EVENTS, PARAMS}

    /**
     * Null until the template is stored; Room then gives it a row id.
     */
    @PrimaryKey(autoGenerate = true)
    private Integer id;
    private String reportName = "";
    private ReportType reportType = ReportType.MOVEMENT;
    private int fileFormat;
    private int saveReportType;
    private HashMap<String, Object> fields = new HashMap<>();
    private Set<String> assignedTrackers = new HashSet<>();

    /**
     * The position of a type in the type spinner (report_types), which is also the index of its
     * fields in ReportViewModel.
     */
    public static int getReportIntValue(ReportType type) {
        switch (type) {
            case OIL:
                return 1;
            case MOTO_HOURS:
                return 2;
            case GEOZONE:
                return 3;
            case STATS:
                return 4;
            case EVENTS:
                return 5;
            case PARAMS:
                return 6;
            default:
                return 0;
        }
    }

    public void setReportTypeByIntValue(int value) {
        for (ReportType type : ReportType.values())
            if (getReportIntValue(type) == value)
                reportType = type;
    }

    public int getReportTypeIntValue() {
        return getReportIntValue(reportType);
    }

    public String getReportTypeToString(Context context) {
        return context.getResources().getStringArray(R.array.report_types)[getReportTypeIntValue()];
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public int getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(int fileFormat) {
        this.fileFormat = fileFormat;
    }

    public int getSaveReportType() {
        return saveReportType;
    }

    public void setSaveReportType(int saveReportType) {
        this.saveReportType = saveReportType;
    }

    public HashMap<String, Object> getFields() {
        return fields;
    }

    public void setFields(HashMap<String, Object> fields) {
        this.fields = fields;
    }

    public Set<String> getAssignedTrackers() {
        return assignedTrackers;
    }

    public void setAssignedTrackers(Set<String> assignedTrackers) {
        this.assignedTrackers = assignedTrackers;
    }

    public void addTracker(String tracker) {
        assignedTrackers.add(tracker);
    }

    public void removeTracker(String tracker) {
        assignedTrackers.remove(tracker);
    }

    public boolean isTrackerAssigned(String uniqueID) {
        return assignedTrackers.contains(uniqueID);
    }

    public int getTrackersCount() {
        return assignedTrackers.size();
    }

    public boolean isTrackersChanged(Set<String> oldTrackers) {
        return !assignedTrackers.equals(oldTrackers);
    }

    /**
     * Compares a selection of stationary object ids with the JSON set stored under
     * "stat_obj_assinged".
     */
    public boolean isStatObjectsChanged(Set<String> selected) {
        Object stored = fields.get("stat_obj_assinged");
        Set<?> old = stored == null || ((String) stored).isEmpty() ? new HashSet<>()
                : new Gson().fromJson((String) stored, Set.class);
        return !selected.equals(old);
    }
}
