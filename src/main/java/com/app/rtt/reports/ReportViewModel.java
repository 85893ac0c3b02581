package com.app.rtt.reports;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.rtt.reports.dao.ReportDao;
import com.app.rtt.reports.dao.ReportWithFile;
import com.app.rtt.viewer.App_Application;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of the report screens: the template being edited with the fields of each report type,
 * the stationary objects, the file generation run through WorkManager, the stored templates and
 * the generated files.
 */
public class ReportViewModel extends AndroidViewModel {

    /**
     * The single report generation that may run at a time.
     */
    static final String WORK_NAME = "create_report";

    /**
     * The report period in epoch milliseconds; both start at today.
     */
    public Long startDate = today();
    public Long endDate = startDate;
    public boolean fileSelectMode = false;
    public ArrayList<Integer> fileSelected = new ArrayList<>();
    public boolean generateStatMode = false;
    public boolean progressVisibile = false;

    private Report report;
    private final HashMap<Integer, HashMap<String, Object>> fields = new HashMap<>();
    private final ArrayList<String> paramFields = new ArrayList<>();
    private final Set<String> selectedStatObjects = new HashSet<>();
    private final MutableLiveData<Data> workerResult = new MutableLiveData<>();
    private final MutableLiveData<Boolean> checkParams = new MutableLiveData<>();
    private final MutableLiveData<Integer> databaseResult = new MutableLiveData<>();
    private final MutableLiveData<StatObjects> statObjectsData = new MutableLiveData<>();
    private final MutableLiveData<Set<String>> assingedStatObjectsData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> hideTrackersButton = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showCalcSpinnerHintData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isRttTracker = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Report>> reports = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<ReportWithFile>> reportFiles = new MutableLiveData<>();
    private final MutableLiveData<Long> reportFileResult = new MutableLiveData<>();

    public ReportViewModel(@NonNull Application application) {
        super(application);
    }

    private static Long today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static ReportDao dao() {
        return App_Application.getInstance().getReportDatabase().reportDao();
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    /**
     * The fields of the report type with this spinner position. A type without fields gets an
     * empty map that is kept, so the fragments can write into it.
     */
    public HashMap<String, Object> getFields(int type) {
        HashMap<String, Object> map = fields.get(type);
        if (map == null) {
            map = new HashMap<>();
            fields.put(type, map);
        }
        return map;
    }

    public void setFields(int type, HashMap<String, Object> map) {
        fields.put(type, map);
    }

    /**
     * The parameter names of a report on several parameters (param_report_type 1).
     */
    public ArrayList<String> getParamFields() {
        return paramFields;
    }

    public MutableLiveData<Boolean> getCheckParams() {
        return checkParams;
    }

    public MutableLiveData<Boolean> getHideTrackersButton() {
        return hideTrackersButton;
    }

    public MutableLiveData<Boolean> getShowCalcSpinnerHintData() {
        return showCalcSpinnerHintData;
    }

    public MutableLiveData<Boolean> getIsRttTracker() {
        return isRttTracker;
    }

    public MutableLiveData<Integer> getDatabaseResult() {
        return databaseResult;
    }

    /**
     * Stores the template: a new row in create mode, an update in edit mode. The result is the
     * template's row id, or 0 when nothing was stored.
     */
    public void saveReport(int mode) {
        int id = 0;
        try {
            if (mode == CreateReportActivity.MODE_CREATE || report.getId() == null)
                id = (int) dao().insertReport(report);
            else if (dao().updateReport(report) > 0)
                id = report.getId();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        databaseResult.setValue(id);
    }

    public MutableLiveData<ArrayList<Report>> getReports() {
        return reports;
    }

    public void loadReports() {
        reports.setValue(new ArrayList<>(dao().getReports()));
    }

    public void deleteReport(Report report) {
        dao().deleteReport(report);
        loadReports();
    }

    public MutableLiveData<StatObjects> getStatObjectsData() {
        return statObjectsData;
    }

    public MutableLiveData<Set<String>> getAssingedStatObjectsData() {
        return assingedStatObjectsData;
    }

    public Set<String> getSelectedStatObjects() {
        return selectedStatObjects;
    }

    public void setSelectedStatObjects(Set<String> objects) {
        selectedStatObjects.clear();
        selectedStatObjects.addAll(objects);
    }

    /**
     * Loads the account's stationary objects from the server. A failed request gives an answer
     * with result 0 and an empty list.
     */
    public void getStatObjects() {
        App_Application.getInstance().getExecutorService().execute(() -> {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
            Map<String, String> params = new HashMap<>();
            params.put("username", settings.getString("pref_lgt_login", ""));
            params.put("passmd", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
            params.put("action", "get");
            params.put("app", "mda");
            StatObjects answer = new StatObjects(0, new ArrayList<>());
            try {
                JSONObject json = new JSONObject(HttpTools.get_https_post_response(getApplication(),
                        WebApi.getStatObjectsPhpPath(getApplication()), params));
                ArrayList<StatObject> list = new ArrayList<>();
                JSONArray data = json.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    list.add(new StatObject(item.getInt("id"), item.getString("name"),
                            item.getDouble("lat"), item.getDouble("lon"), item.optString("image")));
                }
                answer = new StatObjects(json.getInt("result"), list);
            } catch (Exception e) {
                e.printStackTrace();
            }
            statObjectsData.postValue(answer);
        });
    }

    public MutableLiveData<Data> getWorkerResult() {
        return workerResult;
    }

    /**
     * Starts the generation of a report file for the period; its result reaches getWorkerResult
     * while the activity lives.
     */
    public void createReportToWorker(CreateReportActivity activity, Report report, Calendar start, Calendar end) {
        Data input = new Data.Builder()
                .putString("report", new Gson().toJson(report))
                .putLong("start", start.getTimeInMillis())
                .putLong("end", end.getTimeInMillis())
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReportWorker.class).setInputData(input).build();
        WorkManager workManager = WorkManager.getInstance(activity);
        workManager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
        observeWorker(activity, workManager.getWorkInfoByIdLiveData(request.getId()));
    }

    /**
     * Follows a generation that is still running, for example one started before the screen was
     * closed. Returns whether there is one.
     */
    public boolean setWorkerObserver(CreateReportActivity activity) {
        WorkManager workManager = WorkManager.getInstance(activity);
        try {
            for (WorkInfo info : workManager.getWorkInfosForUniqueWork(WORK_NAME).get()) {
                if (!info.getState().isFinished()) {
                    observeWorker(activity, workManager.getWorkInfoByIdLiveData(info.getId()));
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void observeWorker(CreateReportActivity activity, LiveData<WorkInfo> workInfo) {
        workInfo.observe(activity, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo info) {
                if (info == null || !info.getState().isFinished())
                    return;
                workInfo.removeObserver(this);
                progressVisibile = false;
                // A stopped generation has no result to show.
                if (info.getState() != WorkInfo.State.CANCELLED)
                    workerResult.setValue(info.getOutputData());
            }
        });
    }

    public void stopWorker() {
        progressVisibile = false;
        WorkManager.getInstance(getApplication()).cancelUniqueWork(WORK_NAME);
    }

    public MutableLiveData<ArrayList<ReportWithFile>> getReportFiles() {
        return reportFiles;
    }

    public MutableLiveData<Long> getReportFileResult() {
        return reportFileResult;
    }

    /**
     * Every template with its files, and last the files without a template under a null report.
     */
    public void loadFiles() {
        ArrayList<ReportWithFile> list = new ArrayList<>(dao().getReportsWithFiles());
        ReportWithFile withoutTemplate = new ReportWithFile();
        withoutTemplate.reportFiles = dao().getFilesWithoutReport();
        list.add(withoutTemplate);
        reportFiles.setValue(list);
    }

    /**
     * Deletes the files and their rows; the result is the number of rows deleted.
     */
    public void deleteFileItems(List<ReportFile> files) {
        for (ReportFile file : files)
            new File(file.getFilePath()).delete();
        reportFileResult.setValue((long) dao().deleteFiles(files));
    }

    public void deleteFileItem(ReportFile file) {
        deleteFileItems(Collections.singletonList(file));
    }
}
