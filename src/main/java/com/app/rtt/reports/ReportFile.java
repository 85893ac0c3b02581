package com.app.rtt.reports;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.ArrayList;

/**
 * A generated report file: the template it came from (reportId 0 when it was built without a
 * stored template), the period, when it was made, where it lies and which trackers it covers.
 */
@Entity(tableName = "report_files")
public class ReportFile {

    @PrimaryKey(autoGenerate = true)
    private long id;
    private final long reportId;
    private final String reportName;
    private final String beginDate;
    private final String endDate;
    private final long dateCreated;
    private final String filePath;
    private final ArrayList<String> assignedTrackers;

    public ReportFile(long reportId, String reportName, String beginDate, String endDate,
                      long dateCreated, String filePath, ArrayList<String> assignedTrackers) {
        this.reportId = reportId;
        this.reportName = reportName;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.dateCreated = dateCreated;
        this.filePath = filePath;
        this.assignedTrackers = assignedTrackers;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getReportId() {
        return reportId;
    }

    public String getReportName() {
        return reportName;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public String getFilePath() {
        return filePath;
    }

    public ArrayList<String> getAssignedTrackers() {
        return assignedTrackers;
    }
}
