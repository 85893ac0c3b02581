package com.app.rtt.reports.dao;

import androidx.room.Embedded;
import androidx.room.Relation;

import com.app.rtt.reports.Report;
import com.app.rtt.reports.ReportFile;

import java.util.List;

/**
 * A template with the files built from it. The files built without a stored template are put
 * under a null report.
 */
public class ReportWithFile {

    @Embedded
    public Report report;

    @Relation(parentColumn = "id", entityColumn = "reportId")
    public List<ReportFile> reportFiles;

    public Report getReport() {
        return report;
    }

    public List<ReportFile> getReportFiles() {
        return reportFiles;
    }
}
