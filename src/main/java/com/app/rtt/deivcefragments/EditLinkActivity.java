/*
 * Opening the editor fills the fields from the link. The date pickers and a 24-hour time picker
 * write into those fields. save() joins them back into "yyyy-MM-dd HH:mm:ss" strings, checks their
 * order and sends the link from a worker thread. The reply is read on the main thread: result 1000
 * closes with RESULT_OK, another code shows its message in a dialog, and an unreadable reply shows
 * a toast. The link object read at start is the one changed and sent, so any of its fields this
 * screen does not touch keep their loaded values.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.Locale;

import org.json.JSONArray;

/**
 * The editor of one share link of a tracker. Extras: "imei", "mode" (0 add, 1 edit) and, to edit,
 * "link" (the link's JSON). The link has a name, a password, the period it works in (a date left
 * empty means no limit on that side) and whether it hides the track. Save sends it to the server
 * and returns RESULT_OK once the server has taken it.
 */
public class EditLinkActivity extends AppCompatActivity {
    /** How the server writes a side of the period without a limit. */
    public static final String NO_DATE = "0000-00-00 00:00:00";
    private final String Tag = "EditLink";

    private TextInputEditText nameEdit;
    private TextInputEditText passEdit;
    private TextInputEditText dFromEdit;
    private TextInputEditText tFromEdit;
    private TextInputEditText dToEdit;
    private TextInputEditText tToEdit;
    private CheckBox notrackCheck;
    private ProgressBar progressBar;
    /**
     * In edit mode this is parsed from the "link" extra, otherwise it is a fresh Link; save()
     * writes the edited values into this same object just before sending it.
     */
    private TrackerLinkFragment.Link link;
    private String imei;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.link_edit_layout);
        RelativeLayout window = findViewById(R.id.link_edit_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), window);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.add_link_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        nameEdit = findViewById(R.id.name_edit);
        passEdit = findViewById(R.id.password_edit);
        dFromEdit = findViewById(R.id.datefrom_edit);
        tFromEdit = findViewById(R.id.timefrom_edit);
        dToEdit = findViewById(R.id.dateto_edit);
        tToEdit = findViewById(R.id.timeto_edit);
        notrackCheck = findViewById(R.id.deny_track_check);
        progressBar = findViewById(R.id.progress);

        imei = getIntent().getStringExtra("imei");
        // Any mode other than 1, including a missing extra (default 0), starts from an empty Link.
        link = getIntent().getIntExtra("mode", 0) == 1
                ? new Gson().fromJson(getIntent().getStringExtra("link"), TrackerLinkFragment.Link.class)
                : new TrackerLinkFragment.Link();
        nameEdit.setText(link.getComment());
        passEdit.setText(link.getPass());
        notrackCheck.setChecked(link.getNotrack() == 1);
        showDate(link.getStart(), dFromEdit, tFromEdit);
        showDate(link.getStop(), dToEdit, tToEdit);

        dFromEdit.setOnClickListener(v -> pickDate(R.string.start_date, dFromEdit));
        dToEdit.setOnClickListener(v -> pickDate(R.string.date_end, dToEdit));
        tFromEdit.setOnClickListener(v -> pickTime(tFromEdit));
        tToEdit.setOnClickListener(v -> pickTime(tToEdit));

        Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> finish());
        Button saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(v -> save());
    }

    /** "yyyy-MM-dd HH:mm:ss" into its two fields; a zero or empty date leaves both empty. */
    private static void showDate(String date, TextInputEditText dateEdit, TextInputEditText timeEdit) {
        // The split runs before the empty check; for "" it gives one empty part, which the return
        // below then ignores.
        String[] parts = date.split(" ");
        // The prefix test treats NO_DATE and any other "0000-00-00 ..." value as no limit, so both
        // fields stay as the layout left them.
        if (date.isEmpty() || date.startsWith("0000-00-00")) return;
        dateEdit.setText(parts[0]);
        // A value without a space still fills the date field, and the time field is set empty.
        timeEdit.setText(parts.length > 1 ? parts[1] : "");
    }

    /** The fields as "yyyy-MM-dd HH:mm:ss", NO_DATE when the date is empty. */
    private static String readDate(TextInputEditText dateEdit, TextInputEditText timeEdit, String time) {
        String date = dateEdit.getText().toString();
        // An empty date gives NO_DATE even when a time was picked; a lone time is dropped.
        if (date.isEmpty()) return NO_DATE;
        // A missing time takes the given default: start uses "00:00:00" and stop "23:59:59", so a
        // period given only by dates covers both whole days.
        return date + " " + (timeEdit.getText().toString().isEmpty() ? time : timeEdit.getText().toString());
    }

    private void pickDate(int title, TextInputEditText dateEdit) {
        Commons.setCalendar(this, title, getSupportFragmentManager(),
                selection -> dateEdit.setText(Commons.dateToYMD(selection)));
    }

    private void pickTime(TextInputEditText timeEdit) {
        MaterialTimePicker picker = new MaterialTimePicker.Builder().setTimeFormat(TimeFormat.CLOCK_24H).build();
        picker.addOnPositiveButtonClickListener(v -> timeEdit.setText(
                String.format(Locale.US, "%02d:%02d:00", picker.getHour(), picker.getMinute())));
        picker.show(getSupportFragmentManager(), "TimePicker");
    }

    private void save() {
        String start = readDate(dFromEdit, tFromEdit, "00:00:00");
        String stop = readDate(dToEdit, tToEdit, "23:59:59");
        // A plain string comparison gives time order because both sides share one zero-padded,
        // fixed-width format; for example, on the same day a start of 12:00:00 after a stop of
        // 08:00:00 is refused. An open side (NO_DATE) is skipped, so an unlimited end never fails
        // this check.
        if (!start.equals(NO_DATE) && !stop.equals(NO_DATE) && start.compareTo(stop) > 0) {
            Commons.showAlertDialog(this, getString(R.string.date_start_error));
            return;
        }
        // Both checks return before the link is changed, so a refused save leaves the link object
        // as loaded.
        if (!CustomTools.haveNetworkConnection(this, Tag)) {
            CustomTools.ShowToast(this, getString(R.string.no_internet));
            return;
        }
        link.setComment(nameEdit.getText().toString());
        link.setPass(passEdit.getText().toString());
        link.setNotrack(notrackCheck.isChecked() ? 1 : 0);
        link.setStart(start);
        link.setStop(stop);
        progressBar.setVisibility(View.VISIBLE);
        Context context = getApplicationContext();
        new Thread(() -> {
            // This runs off the main thread; the answer is handled on the main looper because the
            // views and the activity result may only be touched there.
            String answer = Commons.sendTrackerLink(context, imei, link);
            new Handler(Looper.getMainLooper()).post(() -> {
                Logger.i(Tag, "Save link result: " + answer, true);
                progressBar.setVisibility(View.GONE);
                int result;
                try {
                    // Expects an array whose first object has an integer "result"; an empty or
                    // differently shaped answer throws here and leaves the screen open with a
                    // toast.
                    result = new JSONArray(answer).getJSONObject(0).getInt("result");
                } catch (Exception e) {
                    CustomTools.ShowToast(context, getString(R.string.device_load_timeout_error));
                    return;
                }
                if (result == 1000) {
                    setResult(RESULT_OK);
                    finish();
                } else if (!isFinishing()) {
                    // Commons.getTparamError turns the server's result code into the text shown.
                    new MaterialAlertDialogBuilder(this).setTitle(R.string.error)
                            .setIcon(R.drawable.ic_warning_dialog_material)
                            .setMessage(Commons.getTparamError(context, result))
                            .setPositiveButton(R.string.ok, null).show();
                }
            });
        }).start();
    }
}
