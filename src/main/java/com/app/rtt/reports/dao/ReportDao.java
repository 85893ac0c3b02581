/*
 * Room queries over the reports and report_files tables. Templates are listed by name and can be
 * inserted, updated and deleted. Generated files can be read with their template, found when
 * orphaned, added one at a time and removed in batches.
 */
package com.app.rtt.reports.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.app.rtt.reports.Report;
import com.app.rtt.reports.ReportFile;

import java.util.List;

@Dao
public interface ReportDao {

    @Query("SELECT * FROM reports ORDER BY reportName")
    List<Report> getReports();

    /**
     * Returns the row id Room assigned to the new template.
     */
    @Insert
    long insertReport(Report report);

    @Update
    int updateReport(Report report);

    @Delete
    int deleteReport(Report report);

    @Transaction
    @Query("SELECT * FROM reports")
    List<ReportWithFile> getReportsWithFiles();

    /**
     * Files built without a stored template, or whose template was deleted since.
     */
    @Query("SELECT * FROM report_files WHERE reportId NOT IN (SELECT id FROM reports)")
    List<ReportFile> getFilesWithoutReport();

    @Insert
    long insertFile(ReportFile file);

    @Delete
    int deleteFiles(List<ReportFile> files);
}
