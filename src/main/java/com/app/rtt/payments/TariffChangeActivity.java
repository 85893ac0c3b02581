/*
 * Fills a radio group from a "list" request to tariffs.php and, once the user confirms a different
 * tariff, posts a "change" request with its id. Both load and change do their network work on a
 * new thread and touch views only inside runOnUiThread. currentId, set by load, is what the change
 * button compares the checked button against. After a successful change,
 * Connection.TaskAccountInfoThread fetches the account data, TarifParams stores it, and the
 * activity finishes.
 */
package com.app.rtt.payments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the tariffs the account can have, the current one checked, and changes the tariff to the
 * one chosen. After a change the account's tariff data is loaded again, so the tariff checks of
 * the screen that opened this one see the new tariff; the result is then RESULT_OK.
 */
public class TariffChangeActivity extends AppCompatActivity {

    private final String Tag = "TariffChangeActivity";
    private SharedPreferences preferences;
    private RadioGroup tariffGroup;
    private TextView messageText;
    private View progress;
    /**
     * The tariff the server reports as current. It is -1 until a list has loaded, or when the
     * answer has no "current". Radio button ids are tariff ids, so the checked id can be compared
     * with it directly.
     */
    private int currentId = -1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the chosen locale before the activity resolves any
        // resources, so the strings below come out in that language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.tariff_change_activity_layout);
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.tariff_change_title);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        tariffGroup = findViewById(R.id.tariff_group);
        messageText = findViewById(R.id.message_text);
        progress = findViewById(R.id.progress);
        Button changeButton = findViewById(R.id.change_button);

        changeButton.setOnClickListener(v -> {
            int id = tariffGroup.getCheckedRadioButtonId();
            // NO_ID means nothing is checked, for example when the list never loaded. An id equal
            // to currentId means no change. Both cases end with a toast instead of the
            // confirmation dialog.
            if (id == View.NO_ID || id == currentId) {
                CustomTools.ShowToast(this, getString(R.string.tariff_select_other));
                return;
            }
            // The checked id is the tariff id set as the view id in load, so this finds the radio
            // button whose label the confirmation quotes.
            RadioButton button = findViewById(id);
            new MaterialAlertDialogBuilder(this)
                    .setMessage(getString(R.string.tariff_change_message, button.getText()))
                    .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> change(id))
                    .setNegativeButton(R.string.no, null)
                    .show();
        });
        load();
    }

    private void load() {
        // Without a network only the message is shown. The group stays empty, so the change button
        // then hits the NO_ID toast.
        if (!CustomTools.haveNetworkConnection(this, Tag)) {
            messageText.setText(R.string.no_internet);
            return;
        }
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            JSONObject answer = request("list", "");
            runOnUiThread(() -> {
                progress.setVisibility(View.GONE);
                JSONArray tariffs = answer == null ? null : answer.optJSONArray("tariffs");
                // A null answer (request failed or body not JSON), any result other than 1000, or
                // a missing "tariffs" array all show the error. It carries the result code, or an
                // empty string when no answer came.
                if (answer == null || answer.optInt("result") != 1000 || tariffs == null) {
                    messageText.setText(getString(R.string.tariff_error, answer == null ? "" : answer.optString("result")));
                    return;
                }
                currentId = answer.optInt("current", -1);
                // Clears earlier buttons so a repeated load does not list tariffs twice.
                tariffGroup.removeAllViews();
                for (int i = 0; i < tariffs.length(); i++) {
                    JSONObject tariff = tariffs.optJSONObject(i);
                    RadioButton button = new RadioButton(this);
                    // The view id is the tariff id: a tariff {"id":3,…} becomes button 3, and
                    // checking it later sends "3" to change.
                    button.setId(tariff.optInt("id"));
                    button.setText(getString(R.string.tariff_item, tariff.optString("name"), tariff.optString("cost"), tariff.optString("vlt")));
                    tariffGroup.addView(button);
                }
                // With currentId -1, RadioGroup.check clears the selection, so no tariff starts
                // checked.
                tariffGroup.check(currentId);
            });
        }).start();
    }

    private void change(int id) {
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            JSONObject answer = request("change", String.valueOf(id));
            // On failure, progress is hidden and the error shown, and the method returns before
            // the account reload, so the activity stays open for another try.
            if (answer == null || answer.optInt("result") != 1000) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    messageText.setText(getString(R.string.tariff_error, answer == null ? "" : answer.optString("result")));
                });
                return;
            }
            Connection.TaskAccountInfoThread task = new Connection.TaskAccountInfoThread(getApplicationContext());
            task.delegate = output -> runOnUiThread(() -> {
                // A null or empty account answer leaves the stored tariff params as they were. The
                // activity still finishes with RESULT_OK, because the change itself succeeded.
                if (output != null && !output.isEmpty()) {
                    new TarifParams(this).setParamsFromJson(output);
                }
                progress.setVisibility(View.GONE);
                CustomTools.ShowToast(this, getString(R.string.tariff_changed));
                setResult(RESULT_OK);
                finish();
            });
            // Unlike ProfileViewModel's call, this one also passes the stored pref_imei.
            task.setParams(preferences.getString("pref_lgt_login", ""),
                    preferences.getString("pref_lgt_passwd", ""),
                    Connection.getCurrentLocale(getApplicationContext()),
                    preferences.getString("pref_imei", ""));
            task.start();
        }).start();
    }

    /**
     * Posts act, the stored login, the MD5 of the stored password and id (empty for "list") to
     * tariffs.php on the API domain, on the caller's thread. Any exception, from the network or
     * from a body that is not JSON, turns into null, which both callers treat as an error.
     */
    private JSONObject request(String act, String id) {
        Map<String, String> postData = new HashMap<>();
        postData.put("act", act);
        postData.put("username", preferences.getString("pref_lgt_login", ""));
        postData.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
        postData.put("id", id);
        try {
            return new JSONObject(HttpTools.get_https_post_response(this, WebApi.getHttpsApiDomainPath(this) + "/tariffs.php", postData));
        } catch (Exception e) {
            return null;
        }
    }
}
