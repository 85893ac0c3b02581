/*
 * A screen that registers a device as a tracker on the user's account, with two layouts chosen by
 * the paid_only extra. The standard flow asks for a tracker name, a server and consent to the
 * terms. It fetches the balance to show tariff costs and the server list. The paid flow shows the
 * price and balance, and enables connecting only when the terms are accepted and the balance
 * suffices. In both flows the save action may first check the account password through loadAccount
 * when a PIN is enabled, then call regDevice. The view model's LiveData observers drive the rest
 * of the work, and the result is returned through setResult.
 */
package com.app.lgtlogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.lgtregistration.AccountBranding;
import com.app.lgtregistration.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.constants.InsetsHelper;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceActivity extends AppCompatActivity {
    /**
     * Optional extra with the device id to register; when it is missing or empty, the pref_imei
     * preference is used instead.
     */
    public static final String EXTRA_DEVICE_ID = "device_id";
    /**
     * Boolean extra that switches to the paid connection layout and flow instead of the
     * named-tracker form.
     */
    public static final String EXTRA_PAID_ONLY = "paid_only";

    private final String Tag = getClass().getName();

    private TextView messageText, lawText;
    private CheckBox lawCheck, testCheck;
    private TextView saveButton, laterButton;
    private ProgressBar progressBar;
    private TextInputLayout nameLayout;
    private TextInputEditText nameEdit;
    private SharedPreferences prefs;
    private DeviceViewModel viewModel;
    private ArrayList<Server> serverList;
    private MaterialAutoCompleteTextView serverSpinner;
    /**
     * True when the caller passes the hosting extra; it joins a non-main monitoring domain as a
     * reason to hide the terms consent and to charge the tarpay price.
     */
    private boolean is_hosting = false;
    /**
     * main_pass holds the password typed into the PIN sheet; registerTracker sends it instead of
     * password when the account has a PIN enabled.
     */
    private String login = "", password = "", main_pass = "", server = "";
    /**
     * Starts from the cached account and is replaced by each parsed balance response, so PIN and
     * tariff checks use the latest known data.
     */
    private Connection.Account account;
    /**
     * Defaults to 1 and can be replaced by the extra or by the server picked in the spinner before
     * registration.
     */
    private int server_id = 1;
    private String device_id;
    private boolean paid_only;
    private boolean paid_terms_accepted;
    private boolean paid_balance_sufficient;
    /**
     * Set while a paid balance request is pending; the balances observer ignores updates that
     * arrive when it is false.
     */
    private boolean paid_balance_request_in_flight;
    /**
     * Set on pause in paid mode so the next resume reloads the balance, for example after the user
     * leaves to top up.
     */
    private boolean refresh_paid_balance_on_resume;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before the activity attaches, so resources
        // resolve in the app language.
        super.attachBaseContext(ContextUtils.setLocale(newBase));
        // Lets this activity load resources and code from installed split modules through Play
        // Core.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Connection.initLocale(this);
        // Read before setContentView because it decides which layout is inflated and which setup
        // path runs.
        paid_only = getIntent().getBooleanExtra(EXTRA_PAID_ONLY, false);
        if (paid_only) {
            setContentView(R.layout.account_paid_device_content);
        } else {
            setContentView(R.layout.add_device_activity_layout);
        }
        viewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        device_id = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        if (device_id == null || device_id.isEmpty()) {
            // Falls back to the stored device identifier when no explicit id was passed.
            device_id = prefs.getString("pref_imei", "");
        }
        // Cached account data lets PIN and test-tracker checks work before the network balance
        // arrives.
        account = AccountInfoCache.read(this);

        if (paid_only) {
            setupPaidConnection();
            // The paid layout lacks the standard form's views, so setup stops here and none of the
            // lookups below run.
            return;
        }

        messageText = findViewById(R.id.message);
        lawText = findViewById(R.id.law_text);
        lawCheck = findViewById(R.id.law_check);
        testCheck = findViewById(R.id.test_check);
        saveButton = findViewById(R.id.add_button);
        laterButton = findViewById(R.id.later_button);
        progressBar = findViewById(R.id.progress);
        nameLayout = findViewById(R.id.name_layout);
        nameEdit = findViewById(R.id.name_edit);
        serverSpinner = findViewById(R.id.server_spinner);

        serverList = new ArrayList<>();

        if (getIntent() != null) {
            messageText.setText(getIntent().getStringExtra("message"));
            is_hosting = getIntent().getBooleanExtra("hosting", false);
            login = getIntent().getStringExtra("login");
            password = getIntent().getStringExtra("password");
            server_id = getIntent().getIntExtra("server_id", 1);
        }

        Logger.d(Tag, "Server ID for tracker set to " + server_id, false);

        // Credentials come from the extras first; missing or empty values fall back to the stored
        // login and password.
        if (login == null || login.length() == 0) {
            login = prefs.getString("pref_lgt_login", "");
        }
        if (password == null || password.length() == 0) {
            password = prefs.getString("pref_lgt_passwd", "");
        }

        // The save button starts enabled only if the consent box is already checked.
        setSaveButtonState(lawCheck.isChecked());

        lawCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setSaveButtonState(isChecked);
        });

        setTestCheck();

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears the required-field error set by the save handler.
                nameLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        lawText.setOnClickListener(v -> {
            String url = WebApi.getTermsPath(getApplicationContext(), "paid");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        });

        // Consent is not required for hosting or for a non-empty monitoring platform outside the
        // main domain. In those cases the terms views are hidden and saving is allowed at once.
        if (is_hosting || (!WebApi.getMonitoringPlatform(this, "").equals("") &&
                !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))) {
            lawText.setVisibility(View.GONE);
            lawCheck.setVisibility(View.GONE);
            saveButton.setEnabled(true);
            setSaveButtonState(true);
        }

        // Receives the result of the password check from the PIN sheet. Code 1000 means the
        // password was accepted and registration proceeds; any other code shows the PIN warning.
        viewModel.getAccountData().observe(this, account -> {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (account != null) {
                if (account.getResult() == 1000) {
                    registerTracker();
                } else {
                    showPinWarning();
                }
            }
        });

        saveButton.setOnClickListener(v -> {
            // A name made only of spaces counts as empty, because the text is trimmed first.
            if (nameEdit.getText().toString().trim().length() == 0) {
                nameLayout.setErrorEnabled(true);
                nameLayout.setError(getString(R.string.field_required));
            } else {
                // Maps the spinner's visible text back to a server id by exact name match. If no
                // name matches, server_id keeps its earlier value.
                if (serverList != null && serverList.size() != 0) {
                    String server_name = serverSpinner.getText().toString();
                    for (Server server : serverList) {
                        if (server.getName().equals(server_name)) {
                            server_id = server.getServerId();
                            Logger.d(Tag, "Set new value for server Id to " + server_id, false);
                            break;
                        }
                    }
                }
                // With a PIN enabled, the account password is requested in a bottom sheet and
                // verified through loadAccount; the accountData observer then calls
                // registerTracker.
                if (account != null && account.isPinEnabled()) {
                    final BottomSheetDialog pinDialog = new BottomSheetDialog(this);

                    pinDialog.setContentView(R.layout.account_bottom_layout);

                    TextInputEditText passText = pinDialog.findViewById(R.id.pass_edit);
                    MaterialButton saveBottomButton = pinDialog.findViewById(R.id.save_button);

                    // The keyboard's Done action submits the sheet like the button does.
                    passText.setOnEditorActionListener((v1, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            saveBottomButton.callOnClick();
                            return true;
                        }
                        return false;
                    });

                    saveBottomButton.setOnClickListener(v1 -> {
                        if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                            main_pass = passText.getText().toString().trim();
                            server = prefs.getString("m_platform", "");
                            // An empty password shows the warning without any network call.
                            if (main_pass.isEmpty()) {
                                showPinWarning();
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                viewModel.loadAccount(login, passText.getText().toString().trim());
                            }
                        } else {
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
                        }

                        // The sheet closes after every tap, whatever the outcome.
                        pinDialog.dismiss();
                    });
                    BottomSheetBehavior<FrameLayout> bottomSheetBehavior = pinDialog.getBehavior();
                    // Opens the sheet fully expanded; a peek height of 0 means a collapsed state
                    // would show nothing.
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    bottomSheetBehavior.setPeekHeight(0);

                    pinDialog.show();
                } else {
                    registerTracker();
                }
            }
        });

        viewModel.getAddDeviceResult().observe(this, res -> {
            // The response is a JSON array whose first object carries a numeric result field; 1000
            // means the device was added.
            if (res != null && res.getResult() != null && res.getResult().length() != 0) {
                try {
                    JSONArray jsonArray = new JSONArray(res.getResult());
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    int answ = jsonObject.getInt("result");
                    if (answ == 1000) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_answ_1000));
                        Intent intent = new Intent();
                        intent.putExtra("result", res.getResult());

                        // Records when a test tracker was created, in milliseconds since the
                        // epoch.
                        if (res.getTestDevice() == 1)
                            prefs.edit().putLong("test_tracker_created", System.currentTimeMillis()).commit();

                        // Only a registration of this device's own stored id, with no id extra
                        // passed, marks that id as valid.
                        if (!getIntent().hasExtra(EXTRA_DEVICE_ID))
                            prefs.edit().putBoolean("imei_valid", true).commit();

                        // The whole raw response goes back to the caller under the result extra.
                        setResult(Activity.RESULT_OK, intent);

                        finish();
                    } else {
                        new MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.error)
                                .setIcon(R.drawable.ic_warning_dialog_material)
                                .setMessage(Connection.getTparamError(getApplicationContext(), answ))
                                .setPositiveButton(R.string.close, (dialog, which) -> {
                                })
                                .show();
                    }

                } catch (JSONException e) {
                    Logger.e(Tag, "Json error parsing: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_network_error));
            }

            // Whatever the outcome, the save button is enabled again and the spinner hidden, since
            // registerTracker disabled and showed them.
            if (saveButton != null) {
                saveButton.setEnabled(true);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });
        laterButton.setOnClickListener(v -> finish());

        viewModel.getBalances().observe(this, result -> {
            // The balance response refreshes the account. A parse failure, a code other than 1000
            // or a rejected access state blocks saving and shows the no-balance message.
            account = AccountInfoCache.parse(result);

            if (account == null || account.getResult() != 1000 || AccountAccess.isRejected(this)) {
                messageText.setText(R.string.no_balance_info);
                lawCheck.setEnabled(false);
                saveButton.setEnabled(false);
                setSaveButtonState(false);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                return;
            }

            // Amounts arrive in minor units; a balance of 12345 becomes 123.45.
            double cost = account.getBalance() / 100.0;

            double tarcost;
            // The platform on the main domain, or no platform set, without hosting, uses tarcost;
            // hosting or another domain uses tarpay.
            if (!is_hosting && (WebApi.getMonitoringPlatform(this, "").equals("") ||
                    WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))) {
                tarcost = account.getTarcost();
            } else
                tarcost = account.getTarpay();

            // The same JSON that holds the balance also carries the server list.
            setServers(result);

            String msg;
            // Tariff ids above 4 use the longer message, which takes the formatted price twice and
            // a payment date from getStrDate. Other tariffs use the five-argument message without
            // a date. A tarcost of 9900 formats as 99.00.
            if (account.getTarid() > 4) {
                int tmp_res = R.string.add_tracker_message;

                msg = getString(tmp_res, account.getTarname(), cost + " " + account.getVlt(),
                        (String.format("%.2f", tarcost / 100.0) + " " + account.getVlt()),
                        (String.format("%.2f", tarcost / 100.0) + " " + account.getVlt()),
                        (account.getTarcost()) / 100.0 + " " + account.getVlt(),
                        getStrDate(getApplicationContext(), is_hosting));
            } else {
                msg = getString(R.string.add_tracker_message1, account.getTarname(),
                        cost + " " + account.getVlt(),
                        (account.getTarcost()) / 100.0 + " " + account.getVlt(),
                        (String.format("%.2f", tarcost / 100.0) + " " + account.getVlt()),
                        (account.getTarcost()) / 100.0 + " " + account.getVlt()
                );
            }

            messageText.setText(msg);

            // The refreshed account may change the tariff id, so the test-tracker box visibility
            // is rechecked.
            setTestCheck();

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });

        // Offline, the balance cannot be shown, so consent and saving are disabled instead of
        // loading.
        if (CustomTools.haveNetworkConnection(this, Tag)) {
            progressBar.setVisibility(View.VISIBLE);
            viewModel.loadAccountBalance(login, password);
        } else {
            messageText.setText(R.string.no_balance_info);
            lawCheck.setEnabled(false);
            saveButton.setEnabled(false);
            setSaveButtonState(false);
        }
        // Cancelled is the default result, so leaving without a successful registration returns
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Rebuilds serverList from the servers array of the balance JSON and fills the spinner with
     * the server names. Each entry must be an array whose index 0 is an int id and whose indexes 1
     * to 3 are strings; name comes from Server.getName. The first entry that fails to parse ends
     * the loop, so entries read before it are kept.
     */
    private void setServers(String result) {
        if (serverList != null) {
            serverList.clear();
            if (result != null && !result.isEmpty()) {
                JSONObject jsonObject;
                JSONArray jsonArray = null;
                try {
                    jsonObject = new JSONObject(result);

                    // A missing or null servers key leaves jsonArray null, so the spinner gets an
                    // empty list.
                    if (!jsonObject.isNull("servers")) {
                        jsonArray = jsonObject.getJSONArray("servers");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.w(Tag, "Error of parsing server list. Error: " + e.getMessage(), true);
                }

                if (jsonArray != null) {
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONArray serverArray = jsonArray.getJSONArray(i);
                            if (serverArray != null) {
                                Server server = new Server(serverArray.getInt(0),
                                        serverArray.getString(1), serverArray.getString(2),
                                        serverArray.getString(3), "");
                                serverList.add(server);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            String[] items = new String[serverList.size()];

            int index = 0;
            // Preselects the entry whose id equals server_id, or the first entry if none matches;
            // with ids 1 and 3 and server_id 3, index 1 is shown.
            int def_index = 0;

            for (Server server : serverList) {
                items[index] = server.getName();
                if (server.getServerId() == server_id)
                    def_index = index;
                index++;
            }

            serverSpinner.setSimpleItems(items);
            if (items.length > 0) {
                // The false argument sets the text without filtering the dropdown.
                serverSpinner.setText(items[def_index], false);
            }
        }
    }

    /**
     * Builds the paid connection screen and wires its observers, then starts the first balance
     * request. The connect button depends on three flags kept in fields: terms accepted, balance
     * sufficient and no request pending.
     */
    private void setupPaidConnection() {
        View root = findViewById(R.id.paid_root);
        if (getSupportActionBar() != null) {
            // The layout supplies its own back control, so the action bar is hidden and the
            // content is drawn edge to edge with insets applied to the root.
            getSupportActionBar().hide();
        }
        WindowCompat.enableEdgeToEdge(getWindow());
        InsetsHelper.setInsets(root);

        is_hosting = getIntent().getBooleanExtra("hosting", false);
        login = getIntent().getStringExtra("login");
        password = getIntent().getStringExtra("password");
        if (login == null || login.isEmpty()) {
            login = prefs.getString("pref_lgt_login", "");
        }
        if (password == null || password.isEmpty()) {
            password = prefs.getString("pref_lgt_passwd", "");
        }
        server_id = getIntent().getIntExtra("server_id", 1);

        AccountBranding.apply(this, root, getString(R.string.account_service_subtitle), is_hosting);

        saveButton = findViewById(R.id.paid_connect);
        progressBar = findViewById(R.id.paid_progress);
        CheckBox termsCheck = findViewById(R.id.paid_terms_check);
        TextView termsText = findViewById(R.id.paid_terms_text);
        TextView termsLink = findViewById(R.id.paid_terms_link);
        // The link and refresh colors come from the caller's extra when given, else from the
        // theme's colorPrimary.
        int primary = getIntent().getIntExtra(AccountBranding.EXTRA_PRIMARY_ACTION_COLOR,
                MaterialColors.getColor(root, com.google.android.material.R.attr.colorPrimary));
        termsLink.setTextColor(primary);
        String serviceName = AccountBranding.resolveServiceName(this, is_hosting);
        // A blank branded name falls back to a string resource chosen by the hosting flag.
        if (serviceName == null || serviceName.trim().isEmpty()) {
            serviceName = getString(is_hosting ? R.string.paid_device_hosting_name : R.string.account_service_name);
        }
        TextView topUpMessage = findViewById(R.id.paid_top_up_message);
        topUpMessage.setText(getString(R.string.paid_device_top_up_message, serviceName));
        TextView refreshBalance = findViewById(R.id.paid_refresh_balance);
        refreshBalance.setTextColor(primary);
        refreshBalance.setOnClickListener(v -> requestPaidBalance());
        termsLink.setOnClickListener(v -> openPaidTerms());
        // Tapping the terms text or its row toggles the checkbox; the change listener then updates
        // paid_terms_accepted.
        termsText.setOnClickListener(v -> termsCheck.setChecked(!termsCheck.isChecked()));
        LinearLayout termsRow = findViewById(R.id.paid_terms_row);
        termsRow.setOnClickListener(v -> termsCheck.setChecked(!termsCheck.isChecked()));
        termsCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            paid_terms_accepted = isChecked;
            updatePaidAction();
        });
        findViewById(R.id.paid_back).setOnClickListener(v -> finish());
        saveButton.setOnClickListener(v -> {
            // Repeats the enabled-state conditions as a guard on the click itself.
            if (!paid_terms_accepted || !paid_balance_sufficient) {
                return;
            }
            if (account != null && account.isPinEnabled()) {
                showPaidPasswordConfirmation();
            } else {
                registerTracker();
            }
        });
        setResult(Activity.RESULT_CANCELED);
        updatePaidAction();

        // Handles the PIN password check from showPaidPasswordConfirmation: code 1000 registers
        // the device, any other non-null result shows the warning.
        viewModel.getAccountData().observe(this, result -> {
            progressBar.setVisibility(View.GONE);
            updatePaidAction();
            if (result != null && result.getResult() == 1000) {
                registerTracker();
            } else if (result != null) {
                showPinWarning();
            }
        });
        viewModel.getBalances().observe(this, result -> {
            // Drops balance updates that no pending requestPaidBalance call asked for.
            if (!paid_balance_request_in_flight) {
                return;
            }
            paid_balance_request_in_flight = false;
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.paid_balance_progress).setVisibility(View.GONE);
            TextView paidRefreshBalance = findViewById(R.id.paid_refresh_balance);
            paidRefreshBalance.setEnabled(true);
            paidRefreshBalance.setAlpha(1f);
            Connection.Account loaded = AccountInfoCache.parse(result);
            // A failed load leaves the balance marked insufficient and shows the error view; the
            // previous account field is kept.
            if (loaded == null || loaded.getResult() != 1000 || AccountAccess.isRejected(this)) {
                paid_balance_sufficient = false;
                findViewById(R.id.paid_load_error).setVisibility(View.VISIBLE);
                updatePaidAction();
                return;
            }
            account = loaded;
            renderPaidAccount(loaded);
        });
        viewModel.getAddDeviceResult().observe(this, this::handlePaidAddResult);
        // The first balance load begins as soon as the observers are attached.
        requestPaidBalance();
    }

    /**
     * Starts a balance reload unless one is already pending. It marks the balance insufficient and
     * disables refresh at reduced opacity for the duration. When the card is already on screen,
     * only the inline spinner is shown; otherwise the full progress bar is.
     */
    private void requestPaidBalance() {
        if (paid_balance_request_in_flight) return;
        paid_balance_request_in_flight = true;
        paid_balance_sufficient = false;
        TextView refreshBalance = findViewById(R.id.paid_refresh_balance);
        refreshBalance.setEnabled(false);
        refreshBalance.setAlpha(0.45f);
        if (findViewById(R.id.paid_card).getVisibility() == View.VISIBLE) {
            findViewById(R.id.paid_balance_progress).setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        updatePaidAction();
        // Offline, the pending state is undone at once and the load error is shown, with no
        // request made.
        if (!CustomTools.haveNetworkConnection(this, Tag)) {
            paid_balance_request_in_flight = false;
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.paid_balance_progress).setVisibility(View.GONE);
            refreshBalance.setEnabled(true);
            refreshBalance.setAlpha(1f);
            findViewById(R.id.paid_load_error).setVisibility(View.VISIBLE);
            updatePaidAction();
            return;
        }
        viewModel.loadAccountBalance(login, password);
    }

    /**
     * Shows the tariff, price, recurring cost and balance, and decides whether the balance is
     * enough to connect.
     */
    private void renderPaidAccount(Connection.Account account) {
        // Because && binds tighter than ||, this matches the earlier checks: hosting, or a
        // non-empty platform that is not the main domain.
        boolean commercial = is_hosting || !WebApi.getMonitoringPlatform(this, "").equals("") &&
                !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""));
        double price = PaidDeviceTerms.connectionPrice(account, commercial);
        paid_balance_sufficient = PaidDeviceTerms.canConnect(account.getBalance(), price, true);
        findViewById(R.id.paid_load_error).setVisibility(View.GONE);
        findViewById(R.id.paid_card).setVisibility(View.VISIBLE);
        findViewById(R.id.paid_terms_row).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.paid_tariff)).setText(getString(R.string.paid_device_tariff, account.getTarname()));
        ((TextView) findViewById(R.id.paid_price)).setText(money(price, account.getVlt()));
        ((TextView) findViewById(R.id.paid_recurring)).setText(getString(R.string.paid_device_recurring, money(account.getTarcost(), account.getVlt())));
        TextView balance = findViewById(R.id.paid_balance);
        balance.setText(money(account.getBalance(), account.getVlt()));
        // The balance is drawn in the error color when it falls short of the price.
        balance.setTextColor(MaterialColors.getColor(balance, paid_balance_sufficient
                ? com.google.android.material.R.attr.colorOnSurface : com.google.android.material.R.attr.colorError));
        ((TextView) findViewById(R.id.paid_required)).setText(money(price, account.getVlt()));
        // The shortfall notice and the top-up card appear only when the balance is insufficient.
        findViewById(R.id.paid_insufficient).setVisibility(paid_balance_sufficient ? View.GONE : View.VISIBLE);
        findViewById(R.id.paid_top_up_card).setVisibility(paid_balance_sufficient ? View.GONE : View.VISIBLE);
        updatePaidAction();
    }

    /**
     * Formats an amount in minor units with two decimal places moved left and trailing zeros
     * removed. For example, 12345 with USD gives 123.45 USD and 10000 gives 100 USD. NaN or
     * infinite values become a dash.
     */
    private String money(double minor, String currency) {
        if (Double.isNaN(minor) || Double.isInfinite(minor)) return "-";
        String amount = BigDecimal.valueOf(minor).movePointLeft(2).stripTrailingZeros().toPlainString();
        // The RUB code is replaced by its currency symbol; a null currency leaves an empty suffix.
        String suffix = "RUB".equalsIgnoreCase(currency) ? "\u20BD" : currency == null ? "" : currency;
        return amount + " " + suffix;
    }

    private void updatePaidAction() {
        if (saveButton != null) {
            // A visible progress bar also blocks the button, which covers a pending password check
            // or registration.
            saveButton.setEnabled(paid_terms_accepted && paid_balance_sufficient
                    && !paid_balance_request_in_flight && progressBar.getVisibility() != View.VISIBLE);
        }
    }

    private void openPaidTerms() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(WebApi.getTermsPath(getApplicationContext(), "paid")));
        startActivity(intent);
    }

    /**
     * Asks for the account password in a bottom sheet. A non-empty value is stored in main_pass
     * and checked through loadAccount, whose outcome arrives at the accountData observer set up in
     * setupPaidConnection.
     */
    private void showPaidPasswordConfirmation() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.account_bottom_layout);
        TextInputEditText password = dialog.findViewById(R.id.pass_edit);
        MaterialButton save = dialog.findViewById(R.id.save_button);
        save.setOnClickListener(v -> {
            // Treats a null editable as an empty password.
            main_pass = password.getText() == null ? "" : password.getText().toString().trim();
            dialog.dismiss();
            if (main_pass.isEmpty()) {
                showPinWarning();
            } else if (CustomTools.haveNetworkConnection(this, Tag)) {
                progressBar.setVisibility(View.VISIBLE);
                updatePaidAction();
                viewModel.loadAccount(login, main_pass);
            } else {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
            }
        });
        dialog.show();
    }

    /**
     * Handles the registration response in paid mode. It reads the same array format as the
     * standard flow and returns the raw response on code 1000; other codes show the mapped error.
     * Unlike the standard flow, it writes no preferences and shows no success toast.
     */
    private void handlePaidAddResult(DeviceViewModel.AddDeviceResult result) {
        progressBar.setVisibility(View.GONE);
        updatePaidAction();
        if (result == null || result.getResult() == null || result.getResult().isEmpty()) {
            CustomTools.ShowToast(this, getString(R.string.adddevice_network_error));
            return;
        }
        try {
            JSONArray array = new JSONArray(result.getResult());
            int code = array.getJSONObject(0).getInt("result");
            if (code == 1000) {
                Intent intent = new Intent();
                intent.putExtra("result", result.getResult());
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.error)
                        .setMessage(Connection.getTparamError(this, code))
                        .setPositiveButton(R.string.close, null)
                        .show();
            }
        } catch (JSONException e) {
            Logger.e(Tag, "Invalid add-device response", e, false);
            CustomTools.ShowToast(this, getString(R.string.adddevice_network_error));
        }
    }

    /**
     * Joins the trimmed manufacturer and model; if both are empty, the result after the final trim
     * is empty and the fixed fallback name is returned.
     */
    private String deviceDisplayName() {
        String name = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim()) + " "
                + (Build.MODEL == null ? "" : Build.MODEL.trim());
        name = name.trim();
        return name.isEmpty() ? "Android smartphone" : name;
    }

    /**
     * Sends the registration request, showing progress and disabling save until a response
     * arrives. The password is main_pass when the account has a PIN, otherwise the login password.
     * Paid mode sends the device's display name and a test flag of 0; the name field and test box
     * belong only to the standard layout.
     */
    private void registerTracker() {
        if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setEnabled(false);
            String password_use = this.password;
            if (account != null && account.isPinEnabled()) {
                password_use = this.main_pass;
            }
            String tracker_name = paid_only ? deviceDisplayName() : nameEdit.getText().toString();
            viewModel.regDevice(this, login, password_use, device_id, tracker_name,
                    paid_only ? 0 : (testCheck.isChecked() ? 1 : 0), server_id);
        } else {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
        }
    }

    private void showPinWarning() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.error));
        builder.setIcon(R.drawable.ic_warning_dialog_material);
        builder.setMessage(getString(R.string.warning_pin));

        builder.setPositiveButton(R.string.close, null);
        builder.show();
    }

    /**
     * Shows the test-tracker box for tariff ids above 4, for hosting, or for a platform outside
     * the main domain. With no account loaded, visibility stays unchanged.
     */
    private void setTestCheck() {
        if (paid_only) {
            testCheck.setChecked(false);
            testCheck.setVisibility(View.GONE);
            return;
        }
        if (account != null) {
            if (account.getTarid() > 4 || is_hosting || (!WebApi.getMonitoringPlatform(this, "").equals("") &&
                    !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))) {
                testCheck.setVisibility(View.VISIBLE);
            } else
                testCheck.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume that follows a pause reloads the balance, so the initial resume does not
        // duplicate the request made in setup.
        if (paid_only && refresh_paid_balance_on_resume) {
            refresh_paid_balance_on_resume = false;
            requestPaidBalance();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (paid_only) refresh_paid_balance_on_resume = true;
        // Clears the launch guard set by startActivityForResult so the screen can be opened again;
        // commit writes synchronously.
        prefs.edit().remove("add_device_running").commit();
    }

    /**
     * Enables or disables the save button and colors its text with the accent or primary dark
     * color to match.
     */
    private void setSaveButtonState(boolean chacked) {
        if (chacked) {
            saveButton.setEnabled(true);
            saveButton.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            saveButton.setEnabled(false);
            saveButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Opens the screen unless the add_device_running preference is set, then sets that preference;
     * onPause clears it. Repeated calls before the screen pauses open nothing.
     */
    public static void startActivityForResult(Activity activity, String msg, boolean _is_hosting,
                                              int _server_id, int requestCode) {

        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("add_device_running", false)) {
            Intent intent = new Intent(activity, AddDeviceActivity.class);
            intent.putExtra("message", msg);
            intent.putExtra("hosting", _is_hosting);
            intent.putExtra("server_id", _server_id);
            activity.startActivityForResult(intent, requestCode);
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("add_device_running", true).commit();
        }
    }

    /**
     * Same guard as the other overload, but launches through an ActivityResultLauncher and also
     * passes the login and password extras.
     */
    public static void startActivityForResult(Activity activity, String msg, boolean _is_hosting,
                                              int _server_id, ActivityResultLauncher<Intent> launcher,
                                              String login, String password) {

        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("add_device_running", false)) {
            Intent intent = new Intent(activity, AddDeviceActivity.class);
            intent.putExtra("message", msg);
            intent.putExtra("hosting", _is_hosting);
            intent.putExtra("server_id", _server_id);
            intent.putExtra("login", login);
            intent.putExtra("password", password);
            launcher.launch(intent);
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("add_device_running", true).commit();
        }
    }

    /**
     * Returns the date 31 days from now as day.month.year. For hosting or a platform outside the
     * main domain, the day is moved back to the 1st of the month reached, so a date falling on the
     * 15th becomes the 1st.
     */
    public static String getStrDate(Context context, boolean _is_hosting) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 31);
        if (_is_hosting || (!WebApi.getMonitoringPlatform(context, "").equals("") &&
                !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, "")))) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        return sdf.format(cal.getTimeInMillis());
    }
}
