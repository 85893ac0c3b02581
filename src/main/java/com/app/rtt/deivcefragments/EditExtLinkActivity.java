/*
 * Lets the user add or edit an external tracker link; links are kept as a Gson JSON list under the
 * ext_links preference. onCreate loads that list and fills the form from the intent's link extra
 * or from an incoming data URI. It also wires paste, QR scan, cancel and save. Save checks the
 * address and rejects duplicates, then either starts ValidLinkTask when the network is up or opens
 * the retry/save dialog. The server reply, handled on the main thread, decides whether to store
 * the link, ask for a password or show a message. Each storing path updates linkList at the slot
 * chosen by mode and position, rewrites ext_links, returns the link code and finishes.
 */
package com.app.rtt.deivcefragments;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import com.lib.qrscanner.QrScannerActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class EditExtLinkActivity extends AppCompatActivity {
    private Button saveButton;
    private Button cancelButton;
    private TextInputEditText addressEdit;
    private TextInputEditText nameEdit;
    private TextInputEditText passEdit;
    private ProgressBar progressBar;
    /**
     * The link being added or edited. The save path changes this one object, and this same
     * instance is put into linkList.
     */
    private TrackerLinkFragment.Link link;

    /**
     * The caller passes one of these in the mode extra. ADD_MODE inserts the link at index 0;
     * EDIT_MODE replaces the entry at position.
     */
    public static final int ADD_MODE = 0;
    public static final int EDIT_MODE = 1;

    private int mode = ADD_MODE;
    private SharedPreferences preferences;
    /**
     * Read once from ext_links in onCreate. Each storing path changes it and serializes the whole
     * list back, so ext_links changes made elsewhere after onCreate are overwritten.
     */
    private ArrayList<TrackerLinkFragment.Link> linkList;

    private Button qrButton;
    private int QR_SCANNER_REQUEST = 100;
    /**
     * Index of the edited link in ext_links. It exempts that entry from the duplicate check and is
     * the slot that linkList.set replaces. It stays 0 when the position extra is absent.
     */
    private int position = 0;

    private CardView dateCard;
    private TextInputEditText dFromEdit;
    private TextInputEditText tFromEdit;
    private TextInputEditText dToEdit;
    private TextInputEditText tToEdit;

    private Button clipButton;

    private TextInputLayout passLayout;

    /**
     * In add mode this decides whether the new link is marked shown. An incoming URI sets it from
     * the checked_items count, and an explicit limit extra then overrides it.
     */
    private boolean limit = true;

    /**
     * Comes from the internal extra; when true, addCheckedItem leaves checked_items unchanged.
     */
    private boolean internal = false;

    private final String Tag = "AddLink";

    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by Commons.ContextUtils.setLocale becomes the base before anything
        // else uses it, so this activity's resources resolve through it.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        // SplitCompat.installActivity lets this activity reach code and resources from split
        // modules installed after launch. The com.lorvito.updater.R ids used below come from outside
        // the base R.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Commons.initLocale(this);
        setContentView(R.layout.link_external_edit_layout);

        RelativeLayout window = findViewById(R.id.link_external_edit_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, this.getWindow(), window);


        setOnBackPressed();


        progressBar = findViewById(com.lorvito.updater.R.id.progress);

        nameEdit = findViewById(R.id.name_edit);
        addressEdit = findViewById(R.id.link_edit);

        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(com.lorvito.updater.R.id.cancel_button);
        qrButton  = findViewById(R.id.qr_button);
        clipButton = findViewById(R.id.clip_button);

        dFromEdit = findViewById(R.id.datefrom_edit);
        tFromEdit = findViewById(R.id.timefrom_edit);
        dToEdit  = findViewById(R.id.dateto_edit);
        tToEdit = findViewById(R.id.timeto_edit);
        dateCard = findViewById(R.id.date_card);

        passEdit = findViewById(R.id.password_edit);
        passLayout = findViewById(R.id.password_layout);

        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty default means no list is stored yet. A non-empty value is parsed with a
        // TypeToken so Gson builds Link objects rather than generic maps.
        String json = preferences.getString("ext_links","");

        if (json.length() != 0) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {}.getType();
            linkList = gson.fromJson(json, type);

        } else {
            linkList = new ArrayList<>();

        }

        // Extras are read only when mode is present. Without it the activity stays in ADD_MODE
        // with position 0 and no link extra.
        if ((getIntent() != null) && (getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("mode"))) {
            mode = getIntent().getExtras().getInt("mode");
            internal = getIntent().getBooleanExtra("internal", false);
            if (mode == EDIT_MODE) {
                if (getIntent().getExtras().containsKey("link")) {
                    link = new Gson().fromJson(getIntent().getExtras().getString("link"), TrackerLinkFragment.Link.class);
                    nameEdit.setText(link.getComment());
                    addressEdit.setText(link.getCode());
                    passEdit.setText(link.getPass());
                    // Start and stop are split on a space into a date part and a time part. A date
                    // of 0000-00-00 is shown as an empty field.
                    dFromEdit.setText(link.getStart().split(" ")[0].equals("0000-00-00") ? "" : link.getStart().split(" ")[0]);
                    dToEdit.setText(link.getStop().split(" ")[0].equals("0000-00-00") ? "" : link.getStop().split(" ")[0]);
                    // The time part is read only when a date was shown, so split(" ")[1] is not
                    // requested for an unset value.
                    if (!dFromEdit.getText().toString().equals("")) {
                        tFromEdit.setText(link.getStart().split(" ")[1]);
                    }
                    if (!dToEdit.getText().toString().equals("")) {
                        tToEdit.setText(link.getStop().split(" ")[1]);
                    }
                }
                if (getIntent().getExtras().containsKey("position")) {
                    position = getIntent().getExtras().getInt("position");
                }
            }

        }
        // An intent with an action is treated as an incoming URI: its data becomes the address,
        // and limit is computed from the stored selections.
        Intent intent = getIntent();
        if ((intent != null) && (intent.getAction() != null)) {
            // limit becomes true only while the number of distinct checked_items entries is below
            // select_limit, which defaults to 4. For example, "a;b;a" counts 2, so with the
            // default the new link is shown.
            int selectLimit = preferences.getInt("select_limit", 4);
            ArrayList<String> checkedItems = new ArrayList<>();
            String checkedList = preferences.getString("checked_items", "");
            if (!checkedList.equals("")) {
                String[] items = checkedList.split(";");
                for (int i = 0; i < items.length; i++) {
                    if (!checkedItems.contains(items[i])) {
                        checkedItems.add(items[i]);
                    }

                }
            }

            Uri uri = intent.getData();
            addressEdit.setText(uri.toString());
            if (checkedItems.size() < selectLimit) {
                limit = true;
            } else {
                limit = false;
            }

        }

        // An explicit limit extra wins over the value computed from checked_items.
        if ((getIntent() != null) && (getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("limit"))) {
            this.limit = getIntent().getExtras().getBoolean("limit");
        }

        // Add mode gets no link extra, so an empty Link is created. The save path fills it, and
        // the checks below read its start, stop and pass.
        if (link == null) {
            link = new TrackerLinkFragment.Link();

        }
        // Fills the form from link again. In edit mode this repeats the values set above. The
        // address field is not touched here, so an address taken from the intent URI stays.
        if (link != null) {
            nameEdit.setText(link.getComment());
            passEdit.setText(link.getPass());
            dFromEdit.setText(link.getStart().split(" ")[0].equals("0000-00-00") ? "" : link.getStart().split(" ")[0]);
            dToEdit.setText(link.getStop().split(" ")[0].equals("0000-00-00") ? "" : link.getStop().split(" ")[0]);
            if (!dFromEdit.getText().toString().equals("")) {
                tFromEdit.setText(link.getStart().split(" ")[1]);
            }
            if (!dToEdit.getText().toString().equals("")) {
                tToEdit.setText(link.getStop().split(" ")[1]);
            }
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save accepts only addresses containing both /dv_ and .html; anything else gets
                // the generic error in the final else.
                String code = addressEdit.getText().toString();
                if ((code.contains("/dv_")) && (code.contains(".html"))) {
                    // A code shorter than 20 characters is rejected. A link is also rejected when
                    // a monitoring platform is configured, it isn't the main domain, and the text
                    // before /dv_ doesn't contain it.
                    if (Commons.getLinkCode(code).length() < 20) {
                        Commons.showAlertDialog(EditExtLinkActivity.this, getString(R.string.add_link_error));
                        return;
                    } else if ((!WebApi.getMonitoringPlatform(EditExtLinkActivity.this, "").equals("")) && (!WebApi.equalMainDomain(WebApi.getMonitoringPlatform(EditExtLinkActivity.this, ""))) &&
                            (!WebApi.equalMainDomain(WebApi.getMonitoringPlatform(EditExtLinkActivity.this, ""))) && (!code.split("/dv_")[0].contains(WebApi.getMonitoringPlatform(EditExtLinkActivity.this, "")))) {
                        Commons.showAlertDialog(EditExtLinkActivity.this, getString(R.string.add_link_error1));
                        return;
                    }
                    // The duplicate check rereads ext_links rather than using linkList. Any entry
                    // with the same address counts as a duplicate, except the one at position in
                    // edit mode, so re-saving an edited link unchanged passes.
                    String json = preferences.getString("ext_links","");
                    boolean err = false;
                    if (json.length() != 0) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {}.getType();
                        ArrayList<TrackerLinkFragment.Link> links = gson.fromJson(json, type);
                        for (int i = 0; i < links.size(); i++) {
                            TrackerLinkFragment.Link myLink = links.get(i);
                            if (myLink.getCode().equals(code) && !((mode == EDIT_MODE) && (i == position))) {
                                err = true;
                            }
                        }
                    }

                    if (err) {
                        Commons.showAlertDialog(EditExtLinkActivity.this, getString(R.string.add_link_error2));
                        return;
                    }


                    // A changed address clears the valid flag. Only the server check's success
                    // branch sets it again; the offline save keeps it as it is.
                    if (!link.getCode().equals(addressEdit.getText().toString())) {
                        link.setValid(false);
                    }
                    link.setCode(addressEdit.getText().toString());
                    link.setComment(nameEdit.getText().toString());
                    link.setPass(passEdit.getText().toString());
                    // Only add mode sets shown from limit; edit mode keeps the link's existing
                    // shown flag.
                    if (mode == ADD_MODE) {
                        if (limit) {
                            // checked_items is updated when the link is actually saved.
                            link.setShown(true);
                        } else {
                            link.setShown(false);
                        }

                    }
                    // With a network connection the check runs on ValidLinkTask's thread and the
                    // progress bar stays visible until the reply is handled. Without one the
                    // retry/save dialog opens at once.
                    boolean net = CustomTools.haveNetworkConnection(getApplicationContext(), Tag);
                    if (net) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        String codes = getCodes(link);
                        ValidLinkTask validLinkTask = new ValidLinkTask(getApplicationContext(), codes, link);
                        validLinkTask.start();
                    } else {
                        alertDialog(link);
                    }


                } else {
                    Commons.showAlertDialog(EditExtLinkActivity.this, getString(R.string.add_link_error));
                }

            }
        });

        // The scanned text comes back through QRScannerRequestLauncher, which filters it before
        // putting it in the address field.
        qrButton.setOnClickListener(v -> {
            Intent QRIntent = new Intent(EditExtLinkActivity.this, QrCodeScannerActivity.class);
            QRScannerRequestLauncher.launch(QRIntent);
        });

        // Add mode hides the date card and the password field. The password field is shown again
        // only by alertPasswordDialog.
        if (mode == ADD_MODE) {
            dateCard.setVisibility(View.GONE);
            passLayout.setVisibility(View.GONE);
        }

        // Save starts disabled for addresses under 20 characters; the watcher below keeps it
        // updated as the text changes.
        if (addressEdit.getText().toString().length() < 20) {
            saveButton.setEnabled(false);
        }

        // Links without a password hide the password field even in edit mode.
        if (link.getPass().equals("")) {
            passLayout.setVisibility(View.GONE);
        }

        // An empty start or stop, or one containing 0000-00-00, shows the unlimited label and a
        // dash. This replaces the blank fields set earlier in onCreate.
        if ((link.getStart().equals("")) || (link.getStart().contains("0000-00-00"))) {
            dFromEdit.setText(getString(R.string.link_unlim));
            tFromEdit.setText("-");
        }

        if ((link.getStop().equals("")) || (link.getStop().contains("0000-00-00"))) {
            dToEdit.setText(getString(R.string.link_unlim));
            tToEdit.setText("-");
        }

        // Paste reads the first clip item only when the clip is plain text. Otherwise it shows a
        // toast, and because the local link is still empty, it clears the address field.
        clipButton.setOnClickListener(v -> {
            String link = "";
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.add_link_clip_empty));
            }

            addressEdit.setText(link);
        });

        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only above 20 characters: an address of 21 characters enables
                // it, one of 20 disables it.
                if (s.length() > 20) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * System back finishes with RESULT_CANCELED, the same result as the cancel button and the
     * toolbar arrow.
     */
    private void setOnBackPressed() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this,callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set in onResume, after setSupportActionBar has run, so it is applied each
        // time the activity comes back to the foreground.
        toolbar.setTitle(getString(R.string.add_link_title));
    }

    /**
     * Builds a one-element JSON array that maps the link code to the MD5 string of the password.
     * For example, code C with password P gives [{"C":"<MD5 of P>"}]. An empty password is hashed
     * the same way.
     */
    private String getCodes(TrackerLinkFragment.Link link) {
        String result = "{\"";
        result = result + Commons.getLinkCode(link.getCode()) + "\":\"" + CustomTools.getMD5String(link.getPass()) + "\"}";
        result = "[" + result + "]";
        return result;
    }

    /**
     * The code between "dv_" and ".html" of a shown, non-internal link is appended to the
     * ';'-separated checked_items. For example, ".../dv_abc123.html" adds "abc123", giving
     * "x;abc123" when "x" was already there. commit() writes synchronously.
     */
    private void addCheckedItem(TrackerLinkFragment.Link link) {
        if (internal || !link.isShown()) {
            return;
        }
        String items = preferences.getString("checked_items", "");
        if (!items.isEmpty()) {
            items = items + ";";
        }
        items = items + link.getCode().substring(link.getCode().indexOf("dv_"), link.getCode().indexOf(".html")).replace("dv_", "");
        preferences.edit().putString("checked_items", items).commit();
    }

    /**
     * Shown when the check can't run or gives nothing usable: no network, an empty reply or an
     * unparsable reply. Retry reruns the whole save click, so every validation runs again. Save
     * stores the link as it stands, through the same list update that ValidLinkTask uses.
     */
    private void alertDialog(TrackerLinkFragment.Link link) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(EditExtLinkActivity.this);
        builder.setTitle(getString(R.string.error));
        builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
        builder.setMessage(getString(R.string.add_link_test_error));
        builder.setPositiveButton(R.string.retry_link_button, (dialog, which) -> {
            boolean net = CustomTools.haveNetworkConnection(getApplicationContext(), Tag);
            if (net) {
                saveButton.callOnClick();
            } else {
                // Still offline, so the dialog reopens; the user stays in this loop until the
                // network returns or they choose save.
                alertDialog(link);
            }
        });
        builder.setNegativeButton(R.string.save_link_button, (dialog, which) -> {
            if (mode == ADD_MODE) {
                // New links go to the top of the list. In edit mode the old entry at position is
                // replaced in place, so other indexes don't shift.
                linkList.add(0, link);
                addCheckedItem(link);
            }
            if (mode == EDIT_MODE) {
                linkList.set(position, link);
            }
            preferences.edit().putString("ext_links", new Gson().toJson(linkList)).commit();
            Intent res = new Intent();
            // The code extra carries the link code only for a shown link; a hidden one returns an
            // empty string.
            res.putExtra("code", link.isShown() ? Commons.getLinkCode(link.getCode()) : "");
            setResult(RESULT_OK, res);
            finish();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opened for results 1021 and 1022. Set password clears valid, reveals the password field and
     * focuses it without saving. The user then presses save again, which reruns the check with the
     * new password's hash. Save without it stores the link as it is.
     */
    private void alertPasswordDialog(TrackerLinkFragment.Link link) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(EditExtLinkActivity.this);
        builder.setTitle(getString(R.string.block_device_title));
        builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
        builder.setMessage(getString(R.string.need_password_message));
        builder.setPositiveButton(R.string.set_pass_button, (dialog, which) -> {
            link.setValid(false);
            if (passLayout != null) {
                passLayout.setVisibility(View.VISIBLE);
            }
            passEdit.requestFocus();
        });
        builder.setNegativeButton(R.string.save_pass_button, (dialog, which) -> {
            if (mode == ADD_MODE) {
                linkList.add(0, link);
                addCheckedItem(link);
            }
            if (mode == EDIT_MODE) {
                linkList.set(position, link);
            }
            preferences.edit().putString("ext_links", new Gson().toJson(linkList)).commit();
            Intent res = new Intent();
            res.putExtra("code", link.isShown() ? Commons.getLinkCode(link.getCode()) : "");
            setResult(RESULT_OK, res);
            finish();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Makes the network call on its own thread, then posts all view, dialog, preference and finish
     * work to the main looper. Dialogs and views must be touched on the main thread.
     */
    private class ValidLinkTask extends Thread {
        private Context context;
        private String codes;
        private TrackerLinkFragment.Link link;

        public ValidLinkTask(Context context, String codes, TrackerLinkFragment.Link link) {
            this.context = context;
            this.codes = codes;
            this.link = link;
        }

        @Override
        public void run() {
            super.run();
            Logger.i(Tag, "Get validation of link task", true);
            // A null or empty reply opens the retry/save dialog. A reply of "[]" only shows a
            // toast and stores nothing. Any other reply is parsed, and only its first element is
            // read.
            String res = Commons.getValidLinks(context, codes);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Logger.i(Tag, "Get validation of link task result: " + res, true);
                if ((res == null) || (res.length() == 0)) {
                    alertDialog(link);
                } else {
                    if (!res.equals("[]")) {
                        try {
                            JSONArray jsonArray = new JSONArray(res);
                            int result = jsonArray.getJSONObject(0).getInt("result");
                            // 1000 is the only result that copies the server's start, stop, flags,
                            // device and icon into the link, marks it valid and stores it.
                            if (result == 1000) {
                                link.setStart(jsonArray.getJSONObject(0).getString("start"));
                                link.setStop(jsonArray.getJSONObject(0).getString("stop"));
                                link.setNotrack(jsonArray.getJSONObject(0).getInt("notrack"));
                                link.setChat(jsonArray.getJSONObject(0).getInt("chat"));
                                link.setDeviceModel(jsonArray.getJSONObject(0).getString("device"));
                                link.setDeviceName(jsonArray.getJSONObject(0).getString("devname"));
                                link.setIcon(jsonArray.getJSONObject(0).getInt("icon"));
                                link.setValid(true);
                                if (mode == ADD_MODE) {
                                    linkList.add(0, link);
                                    addCheckedItem(link);
                                }
                                if (mode == EDIT_MODE) {
                                    linkList.set(position, link);
                                }
                                preferences.edit().putString("ext_links", new Gson().toJson(linkList)).commit();
                                Intent res1 = new Intent();
                                res1.putExtra("code", link.isShown() ? Commons.getLinkCode(link.getCode()) : "");
                                setResult(RESULT_OK, res1);
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.link_added));
                                finish();
                            } else {
                                // 1021 and 1022 mean the link needs a password
                                if ((result == 1022) || (result == 1021)) {
                                    alertPasswordDialog(link);
                                } else if (result == 1023) {
                                    CustomTools.ShowToast(context, getString(R.string.save_link_json_error));
                                } else {
                                    Commons.getTparamError(context, result);
                                }
                            }
                        } catch (JSONException e) {
                            Logger.e(Tag, "Json error: " + e.getMessage(), true);
                            e.printStackTrace();
                            alertDialog(link);
                        }
                    } else {
                        CustomTools.ShowToast(context, getString(R.string.save_no_link));
                    }
                }
                // This runs at the end of the posted block, so the progress bar is hidden after
                // every branch above, error branches included.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Registered in a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. A scan is accepted only if it has /dv_ and .html and a code longer than
     * 20 characters. Otherwise a toast appears and the address field keeps its text.
     */
    private final ActivityResultLauncher<Intent> QRScannerRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK){
            String res = result.getData().getStringExtra(QrScannerActivity.EXTRA_RESULT);
            // An empty scan result gets the same toast as an invalid one.
            if (res.length() > 0){
                if ((res.contains("/dv_")) && (res.contains(".html")) && (Commons.getLinkCode(res).length() > 20)){
                    addressEdit.setText(res);
                } else {
                    CustomTools.ShowToast(getApplicationContext(),getString(R.string.add_link_qr_error));
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(),getString(R.string.add_link_qr_error));
            }
        }

    });
}
