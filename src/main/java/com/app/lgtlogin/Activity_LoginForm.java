/*
 * Runs the account sign-in screen. Launch extras and default SharedPreferences decide between two
 * views: a signed-in account view offering sign-out, a password update and a deletion-request
 * email, or a login form with password, access-code and operator modes. Access-code submissions go
 * through DeviceViewModel; every other submission goes through a
 * Connection.TaskLoginConfirmThread, whose reply arrives in checkLoginProcessFinish. Successful
 * paths store the login, password and platform in preferences, set result 10004 with an "exit"
 * extra and finish. Registration, restore, password update, identifier-conflict and add-device
 * screens run through result launchers. A stored "reg_state" of 2 hides the form and forwards to
 * registration.
 */
package com.app.lgtlogin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.ViewModelProvider;

import com.app.lgtregistration.AccountBranding;
import com.app.lgtregistration.Activity_Registration;
import com.app.lgtregistration.R;
import com.app.restorepass.RestorePasswordActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.constants.InsetsHelper;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// exist variables:
//    loginOnly     - начальное состояние, полученное при запуске активити;
//    reg_hosting   - начальное состояние, полученное при запуске активити;
//    device_reg    - начальное состояние, полученное при запуске активити;
//    app_version   - начальное состояние, полученное при запуске активити;
//    app_prefix    - начальное состояние, полученное при запуске активити;
//    app_theme     - начальное состояние, полученное при запуске активити;

public class Activity_LoginForm extends AppCompatActivity implements CheckLoginTaskComplete {

    /**
     * Launch extra key. When it is true, the registration button and the identifier section are
     * hidden, and an already accepted policy checkbox is hidden as well.
     */
    public static final String EXTRA_LOGIN_ONLY = "login_only";
    /**
     * When this extra is true, AddDeviceRegistrationStep opens no add-device screen. It returns
     * result 10004 with "exit" false and "checkimei" 1104, and finishes.
     */
    public static final String EXTRA_DEFER_DEVICE_ATTACH_TO_HOST = "defer_device_attach_to_host";
    /**
     * Launch extra holding a bit mask of the ALTERNATIVE_LOGIN_* flags, defaulting to 0, which
     * shows no alternative method. For example, 3 (1 | 2) offers both the access-code and the
     * operator option.
     */
    public static final String EXTRA_ALLOWED_ALTERNATIVE_LOGIN_METHODS =
            "allowed_alternative_login_methods";
    /**
     * Defaults to true. When it is false, the access-code option is dimmed, its subtitle changes,
     * and tapping it shows an "unavailable" dialog instead of switching mode.
     */
    public static final String EXTRA_ACCESS_CODE_AVAILABLE = "access_code_available";
    /**
     * Flags tested with a bitwise AND against allowedAlternativeLoginMethods, both in
     * applyLoginMode and when restoring a saved login mode in onCreate.
     */
    public static final int ALTERNATIVE_LOGIN_ACCESS_CODE = 1;
    public static final int ALTERNATIVE_LOGIN_OPERATOR = 2;

    /**
     * Used as the log tag and also passed to CustomTools.haveNetworkConnection.
     */
    private static final String Tag = "LoginForm";
    private static final int RESTORE_PASSWORD_REQUEST = 5000;
    /**
     * Request code for the READ_PHONE_STATE request made by selectImeiDialog;
     * onRequestPermissionsResult reacts only to this code.
     */
    private static final int IMEI_REQUEST = 5002;
    private static final int ADD_TRACKER_REQUEST = 5001;
    /**
     * Values stored in loginMode and saved under "login_mode". PIN mode submits through the view
     * model and operator mode prefixes the password. LOGIN_REG_MODE is compared only in the
     * registration result handler.
     */
    public static final int LOGIN_FULL_MODE = 0;
    public static final int LOGIN_PIN_MODE = 1;
    public static final int LOGIN_REG_MODE = 2;
    public static final int LOGIN_OPERATOR_MODE = 3;
    /**
     * Set in onCreate and cleared on the first onResume.
     */
    private boolean is_oncreate = false;
    /**
     * Read from the "app_theme" extra. It is forwarded to every child screen, it sets the status
     * bar colour, and a value of 1 recolours the caption text.
     */
    private int app_theme = 0;
    private TextView login_caption_view;
    private TextView restoreButton;

    private View regButton;
    private LinearLayoutCompat fullLayout;
    private TextInputLayout loginLayout, passwordLayout, operatorPrefixLayout, imeiLayout;
    private TextInputEditText loginEdit, passwordEdit, operatorPrefixEdit, imeiEdit;
    private Button saveButton, delAccountButton;
    private CheckBox policyCheck;
    private ImageView imeiEditButton;
    private RelativeLayout imeiMainLayout;
    private SharedPreferences settings;
    /**
     * One editor, created once and reused. Several paths put values and commit at different
     * points, so a later commit also writes any puts still pending from an earlier path.
     */
    private SharedPreferences.Editor settings_editor;
    private DeviceViewModel viewModel;
    /**
     * Shared by all login paths. Each path dismisses any showing dialog before creating a new one,
     * and the thread callback and the view-model observer dismiss it when a reply arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the second-factor code dialog. setGoogleAuthCode uses it to avoid stacking a second
     * copy, and onSaveInstanceState uses it to decide whether to save authPass.
     */
    private AlertDialog auth2Dialog;
    private boolean device_reg;
    private boolean reg_hosting;
    private String app_version;
    private String app_prefix;
    private String reg_logo_caption;
    private boolean loginOnly;
    /**
     * Mask read from EXTRA_ALLOWED_ALTERNATIVE_LOGIN_METHODS. It filters which method options
     * applyLoginMode shows and which saved mode may be restored.
     */
    private int allowedAlternativeLoginMethods;
    private boolean accessCodeAvailable = true;
    /**
     * Mirrors the text typed in the second-factor dialog. It is saved under "auth" while the
     * dialog shows, and it is cleared on cancel, on apply and on registration reset.
     */
    private String authPass = "";
    /**
     * Current login mode. It changes only through applyLoginMode, and getSubmittedPassword, the
     * save button validation and loginConfirm all depend on it.
     */
    private int loginMode = LOGIN_FULL_MODE;

    /**
     * Starts from the "server_id" extra (default 1). The account-info "defaultserver" value may
     * replace it, and it is passed to AddDeviceActivity.
     */
    private int serverId = 1;
    /**
     * In PIN mode, AddDeviceRegistrationStep passes this to AddDeviceActivity instead of the
     * submitted password when it is non-empty. A registration reset clears it.
     */
    private String mainPass = "";
    private String server = "";
    /**
     * True only for the signed-in view. It gates refreshAccountPresentation, the one-shot extras
     * handled in onResume, and how a restored password is used.
     */
    private boolean accountView;
    /**
     * Keeps openPendingRegistration from launching a second registration screen. It survives
     * recreation through saved state and is cleared when the registration result arrives.
     */
    private boolean registrationOpen;
    /**
     * When true, going back or signing out with empty fields returns result 10004 with "exit" true
     * instead of logging out.
     */
    private boolean login_required;

    private View operatorLoginMethod;
    private View passwordLoginMethod;
    private View accessCodeLoginMethod;
    private TextView accessCodeHelp;
    private View alternativeLoginSection;
    private OnBackPressedCallback backCallback;
    /**
     * Bound to the main looper, so the delayed account refresh runs on the UI thread. Its
     * callbacks are removed in onPause and onDestroy.
     */
    private final android.os.Handler accountNoticeHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * A single Runnable instance, so that removeCallbacks in onPause and in
     * refreshAccountPresentation matches exactly the one posted earlier.
     */
    private final Runnable refreshNotice = this::refreshAccountPresentation;

    /**
     * On RESULT_OK, reloads the stored password into the field and sets result 10004 with "exit"
     * false. A later finish then reports that result unless another setResult replaces it.
     */
    private final ActivityResultLauncher<Intent> passwordUpdateLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    passwordEdit.setText(settings.getString("pref_lgt_passwd", ""));
                    setResult(10004,
                            new Intent().putExtra("exit", false));
                }
                // The account panel is redrawn whatever result code the password update returns.
                refreshAccountPresentation();
            });

    /**
     * Receives the return from the email chooser. The result itself is ignored; only the account
     * panel is redrawn, for example to show the deletion notice.
     */
    private ActivityResultLauncher<Intent> delAccauntLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> refreshAccountPresentation());

    /**
     * Wraps the base context with the app locale before the superclass attaches it.
     * SplitCompat.installActivity then makes resources from dynamically delivered Play feature
     * modules reachable from this activity.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    /**
     * Shows a non-cancelable dialog asking for a second-factor code. It opens after a 1005 login
     * reply, or from onResume while the "auth2_show" preference is set. Apply re-sends the login
     * together with the code, and both buttons clear that preference.
     */
    private void setGoogleAuthCode() {
        // Both onResume and checkLoginProcessFinish call this method; the guard keeps a second
        // dialog from opening over one already shown.
        if (auth2Dialog != null && auth2Dialog.isShowing()) return;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        View inflator = getLayoutInflater().inflate(R.layout.google_auth_dialog_layout, null);
        builder.setView(inflator);
        builder.setCancelable(false);

        EditText pass = inflator.findViewById(R.id.password);
        TextView cancelButton = inflator.findViewById(R.id.cancel_button);
        TextView apply = inflator.findViewById(R.id.apply_button);

        auth2Dialog = builder.create();
        auth2Dialog.show();

        // Restores code text typed before a recreation. Both watchers are attached after this
        // setText, so the restore itself triggers neither of them.
        pass.setText(authPass);
        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps authPass in step with every keystroke, so that onSaveInstanceState can
                // save the partial code.
                authPass = pass.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cancelButton.setOnClickListener(view -> {
            auth2Dialog.dismiss();
            // Removing the flag stops onResume from reopening the dialog after it was cancelled.
            settings_editor.remove("auth2_show").commit();
            authPass = "";
        });

        apply.setOnClickListener(view -> {
            // A blank or whitespace-only code is ignored and the dialog stays open.
            if (pass.getText().toString().trim().length() == 0) return;

            if (CustomTools.haveNetworkConnection(this, Tag)) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.progress_auth));
                progressDialog.show();

                // The three-argument constructor carries the typed code. The reply comes back
                // through the delegate in checkLoginProcessFinish, with the login and
                // getSubmittedPassword taken from the current fields.
                Connection.TaskLoginConfirmThread threadConfirmLogin =
                        new Connection.TaskLoginConfirmThread(Activity_LoginForm.this, true, pass.getText().toString());
                threadConfirmLogin.delegate = Activity_LoginForm.this;
                threadConfirmLogin.setParams(loginEdit.getText().toString().trim(),
                        getSubmittedPassword()).start();

                // The dialog closes and the flag is removed before the reply arrives. If the
                // server answers 1005 again, checkLoginProcessFinish sets the flag and reopens the
                // dialog.
                auth2Dialog.dismiss();
                settings_editor.remove("auth2_show").commit();
                authPass = "";
            } else
                CustomTools.ShowToast(this,
                        getString(R.string.no_inent_connection));
        });

        pass.requestFocus();
        // Second watcher that enables the apply button while the code is non-empty; an empty code
        // disables it and greys its text.
        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    apply.setEnabled(false);
                    apply.setTextColor(Color.GRAY);
                } else {
                    apply.setEnabled(true);
                    apply.setTextColor(getResources().getColor(R.color.colorBtn));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Inflates the layout and sets up insets and back handling, looks up the views, reads the
     * launch extras, then builds either the signed-in view or the login form. It attaches the
     * listeners last and finally starts observing the view model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_name));

        Logger.v(Tag, "Locale type = " + Connection.getCurrentLocale(this), false);

        // The locale is initialised before setContentView inflates the layout.
        Connection.initLocale(this);
        setContentView(R.layout.account_login_content);

        Logger.i(Tag, "onCreate", false);

        WindowCompat.enableEdgeToEdge(getWindow());
        View rootView = findViewById(R.id.login_form_root);
        InsetsHelper.setInsets(rootView);
        // Registers the dispatcher callback, so that both system back and the on-screen back
        // button go through onBackCallBack.
        setOnBackPressed();

        findViewById(R.id.account_back_button).setOnClickListener(view -> onBackCallBack());

        viewModel = new ViewModelProvider(this).get(DeviceViewModel.class);

        policyCheck = findViewById(R.id.policy_check);
        regButton = findViewById(R.id.signup_button);
        restoreButton = findViewById(R.id.lost_paswword_button);

        passwordLayout = findViewById(R.id.password_layout);
        operatorPrefixLayout = findViewById(R.id.operator_prefix_layout);
        operatorPrefixEdit = findViewById(R.id.operator_prefix_edit);
        alternativeLoginSection = findViewById(R.id.alternative_login_section);
        passwordLoginMethod = findViewById(R.id.password_login_method);
        accessCodeLoginMethod = findViewById(R.id.access_code_login_method);
        operatorLoginMethod = findViewById(R.id.operator_login_method);
        accessCodeHelp = findViewById(R.id.access_code_help);
        loginLayout = findViewById(R.id.name_layout);
        imeiMainLayout = findViewById(R.id.imei_main_layout);
        imeiLayout = findViewById(R.id.imei_layout);
        imeiEdit = findViewById(R.id.imei_edit);
        imeiEditButton = findViewById(R.id.edit_imei_button);

        fullLayout = findViewById(R.id.full);

        is_oncreate = true;

        // The "auth" key is written only while the code dialog was showing when state was saved.
        if (savedInstanceState != null)
            authPass = savedInstanceState.getString("auth");

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The editor belongs to the same default preferences file that settings reads.
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        Bundle bundle = null;

        // Acceptance is stored under "privacy_policy"; loginConfirm and the sign-out path write it
        // back.
        policyCheck.setChecked(settings.getBoolean("privacy_policy", false));

        // Defaults are set first. Each following read sits in a try/catch for
        // NullPointerException, so a missing extras bundle keeps the default (or the value the
        // catch assigns).
        loginOnly = false;
        reg_hosting = false;
        device_reg = false;
        app_version = "";
        app_prefix = "";

        if (getIntent() != null) {
            // Falls back to server 1 when the extra is absent.
            serverId = getIntent().getIntExtra("server_id", 1);
        }

        try {
            bundle = getIntent().getExtras();
        } catch (NullPointerException e) {}

        try {
            app_theme = bundle.getInt("app_theme");
        } catch (NullPointerException e) {
        }

        boolean start_from_settings;
        try {
            start_from_settings = bundle.getBoolean("start_from_settings");
        } catch (NullPointerException e) {
            start_from_settings = false;
        }

        boolean reg_not_confirm = false;
        try {
            reg_not_confirm = bundle.getBoolean("reg_not_confirm");
        } catch (NullPointerException e) {
        }

        try {
            app_version = bundle.getString("app_version");
        } catch (NullPointerException e) {
        }

        try {
            app_prefix = bundle.getString("app_prefix");
        } catch (NullPointerException e) {
        }

        try {
            device_reg = bundle.getBoolean("device_reg");
        } catch (NullPointerException e) {
        }

        try {
            reg_hosting = bundle.getBoolean("reg_hosting");
        } catch (NullPointerException e) {
        }

        try {
            loginOnly = bundle.getBoolean(EXTRA_LOGIN_ONLY, false);
        } catch (NullPointerException e) {
            loginOnly = false;
        }

        try {
            // Missing extras leave the mask at 0, which hides every alternative login option.
            allowedAlternativeLoginMethods = bundle.getInt(
                    EXTRA_ALLOWED_ALTERNATIVE_LOGIN_METHODS, 0);
        } catch (NullPointerException e) {
            allowedAlternativeLoginMethods = 0;
        }

        try {
            accessCodeAvailable = bundle.getBoolean(EXTRA_ACCESS_CODE_AVAILABLE, true);
        } catch (NullPointerException e) {
            accessCodeAvailable = true;
        }

        String login_caption = "";
        try {
            login_caption = bundle.getString("login_caption", "");
        } catch (NullPointerException e) {
        }

        try {
            login_required = bundle.getBoolean("login_required");
        } catch (NullPointerException e) {
            login_required = false;
        }

        try {
            reg_logo_caption = bundle.getString("reg_logo_caption");
        } catch (NullPointerException e) {
            reg_logo_caption = "";
        }

        // The status bar colour follows the theme index passed by the caller.
        InsetsHelper.setStatusBarsColor(getWindow(), app_theme);

        // Restored so that, after recreation, openPendingRegistration does not launch registration
        // again while the first registration screen is still open.
        registrationOpen = savedInstanceState != null
                && savedInstanceState.getBoolean("registration_open", false);
        // A stored reg_state of 2 hides the whole form and forwards to registration. onResume and
        // the registration result handler repeat the same check.
        if (settings.getInt("reg_state", -1) == 2) {
            rootView.setVisibility(View.INVISIBLE);
            openPendingRegistration();
        } else if (reg_not_confirm) {
            // The confirmation request runs on a worker thread because it is a blocking HTTP post;
            // every UI change goes through runOnUiThread.
            new Thread(() -> {          //  проверка на подтверждение регистрации
                String login = settings.getString("pref_lgt_login", "");
                String password = settings.getString("pref_lgt_passwd", "");
                // The stored password is sent as a hash from CustomTools.getMD5String under
                // "passmd", together with the stored login under "username".
                password = CustomTools.getMD5String(password);

                Map<String, String> map = new HashMap<>();
                map.put("username", login);
                map.put("passmd", password);

                String res = HttpTools.get_https_post_response(this,
                        WebApi.getRegConfirmPhpPath(getApplicationContext()), map);

                // A null response leaves the screen unchanged; only non-null responses are
                // handled.
                runOnUiThread(() -> {
                    if (res != null) {
                        // The registration screen opens at event 2 with "app_ver" built as prefix,
                        // underscore, version; for example, prefix "app" and version "2.1" give
                        // "app_2.1".
                        if (res.equalsIgnoreCase("1000")) { //  регистрация не подтверждена
                            Intent intent = new Intent(this, Activity_Registration.class);
                            intent.putExtra("event", 2);
                            intent.putExtra("app_ver", app_prefix + "_" + app_version);
                            intent.putExtra("reg_hosting", reg_hosting);
                            intent.putExtra("logo_caption", reg_logo_caption);
                            intent.putExtra("app_theme", app_theme);
                            AccountBranding.copyTo(getIntent(), intent);
                            registrationOpen = true;
                            regLauncher.launch(intent);
                            return;
                        } else if (res.equalsIgnoreCase("1001")) { //  регистрация подтверждена
                            // reg_state 0 is committed before deciding between the add-device step
                            // and closing the screen.
                            SharedPreferences.Editor editor =
                                    PreferenceManager.getDefaultSharedPreferences(this).edit();
                            editor.putInt("reg_state", 0);
                            editor.commit();

                            if (device_reg)
                                AddDeviceRegistrationStep();
                            else
                                finish();

                            return;
                        }

                        // Every other response is translated into a message and shown in a dialog
                        // titled as a registration alert.
                        View v = View.inflate(this,
                                R.layout.alert_message, null);

                        TextView textAlert = v.findViewById(R.id.text_alert);
                        textAlert.setText(Connection.TranslateCheckCodeConfirmation(this, res));

                        // No dialog is built while the activity is finishing, and a
                        // BadTokenException from a window that is already gone is caught.
                        if (!isFinishing()) {
                            MaterialAlertDialogBuilder builder =
                                    new MaterialAlertDialogBuilder(this);
                            builder.setView(v);
                            builder.setTitle(getString(R.string.registration_alert_title));
                            builder.setNegativeButton(getString(R.string.close),
                                    (dialog, arg1) -> {
                                        // Closing clears reg_state and the stored credentials,
                                        // then relaunches this activity with reg_not_confirm false
                                        // so the check does not run again. The zero transition
                                        // makes the relaunch look like an in-place reload.
                                        settings_editor.putInt("reg_state", -1);
                                        settings_editor.putString("pref_lgt_login", "");
                                        settings_editor.putString("pref_lgt_passwd", "");
                                        settings_editor.commit();

                                        dialog.dismiss();
                                        // recreate
                                        startActivity(getIntent()
                                                .putExtra("reg_not_confirm", false));
                                        finish();
                                        overridePendingTransition(0, 0);
                                    });

                            try {
                                builder.show();
                            } catch (WindowManager.BadTokenException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
            }).start();
        }
        // Branding is applied in every branch, including while a registration check is still
        // running.
        AccountBranding.apply(this, rootView, reg_logo_caption, reg_hosting);

        saveButton = findViewById(R.id.signin_button);
        delAccountButton = findViewById(R.id.delete_account_button);
        // The policy listener exists only when reg_hosting is false. With reg_hosting, the
        // checkbox is hidden and forced checked, so the policy condition in updateLoginButtonState
        // and in the save click always passes.
        if (!reg_hosting)
            policyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // In the signed-in view the button acts as sign-out and stays enabled whatever the
                // checkbox holds. The mode is recognised by comparing the button text with the
                // quit string.
                if (saveButton.getText().toString().equals(getString(R.string.quit_account))) {
                    return;
                }
                updateLoginButtonState();
            });
        else {
            policyCheck.setVisibility(View.GONE);
            policyCheck.setChecked(true);
        }

        String urlPolicy = WebApi.getPrivacyPolicyPath(this);
        String urlTerms = WebApi.getTermsPath(this);

        // The HTML string takes the privacy policy and terms URLs as format arguments, and
        // LinkMovementMethod makes the embedded links tappable.
        policyCheck.setText(Html.fromHtml(getString(R.string.policy_and_ofert_check_text, urlPolicy, urlTerms)));
        policyCheck.setMovementMethod(new LinkMovementMethod());

        loginEdit = findViewById(R.id.name_edit);
        passwordEdit = findViewById(R.id.password_edit);
        FrameLayout emptyLayout = findViewById(R.id.empty_layout_add_device);
        emptyLayout.setVisibility(View.GONE);

        login_caption_view = findViewById(R.id.login_caption_view);
        login_caption_view.setText(login_caption);
        login_caption_view.setVisibility(login_caption.isEmpty() ? View.GONE : View.VISIBLE);

        String login = settings.getString("pref_lgt_login", "");
        String password = settings.getString("pref_lgt_passwd", "");

        // With no stored login and no stored password, the signed-in view has nothing to show, so
        // the login form is used even when the caller asked to start from settings.
        if (login.equals("") && password.equals(""))
            start_from_settings = false;

        imeiEdit.setText(settings.getString("pref_imei", ""));

        // The identifier section shows only in builds whose package name contains the checked
        // marker, only outside loginOnly, and only on the login form, not in the signed-in view.
        if (getPackageName().contains("realtimetracker") && !loginOnly) {
            if (!start_from_settings)
                imeiMainLayout.setVisibility(View.VISIBLE);
            else
                imeiMainLayout.setVisibility(View.GONE);
        } else {
            imeiMainLayout.setVisibility(View.GONE);
        }

        // In loginOnly mode an already accepted policy is hidden; the box stays checked, so
        // submission remains allowed.
        if (loginOnly && policyCheck.isChecked())
            policyCheck.setVisibility(View.GONE);

        // Signed-in view: the stored login and password are shown read-only, registration and
        // restore are hidden, and the main button becomes sign-out.
        if (start_from_settings) {
            accountView = true;
            ((TextView) findViewById(R.id.account_action_title))
                    .setText(R.string.account_signed_in_title);
            login_caption_view.setText(getString(R.string.account_signed_in_description, login));
            login_caption_view.setVisibility(View.VISIBLE);
            loginEdit.setText(login);
            passwordEdit.setText(password);
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // IME Done submits only while the policy is checked, and it hides the keyboard either
            // way.
            passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (policyCheck.isChecked())
                        loginConfirm();

                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                }
                return false;
            });
            regButton.setVisibility(View.GONE);
            delAccountButton.setVisibility(View.VISIBLE);

            // The delete-account button is hidden when either "account_deny" or "pin_enabled" is
            // passed as true.
            if (getIntent() != null && getIntent().getExtras() != null &&
                    getIntent().getExtras().containsKey("account_deny") &&
                    getIntent().getExtras().getBoolean("account_deny", false)
            )
                delAccountButton.setVisibility(View.GONE);

            if (getIntent() != null && getIntent().getExtras() != null &&
                    getIntent().getExtras().containsKey("pin_enabled") &&
                    getIntent().getExtras().getBoolean("pin_enabled", false))
                delAccountButton.setVisibility(View.GONE);

            passwordLayout.setPasswordVisibilityToggleEnabled(false);
            loginEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
            restoreButton.setVisibility(View.GONE);
            // This text doubles as the sign-out marker that the save click and
            // updateLoginButtonState check.
            saveButton.setText(R.string.quit_account);
            saveButton.setEnabled(true);
            // The spacer layout shows only when device registration was not requested.
            if (device_reg) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }

            // Opens a fully expanded bottom sheet listing the deletion reasons from a string
            // array. The chosen reason and the login go into a support email, prepared through
            // openDeletionEmail.
            delAccountButton.setOnClickListener(v -> {
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
                bottomSheetDialog.setContentView(R.layout.delete_account_bottom_dialog_layout);

                BottomSheetBehavior<FrameLayout> bottomSheetBehavior =
                        bottomSheetDialog.getBehavior();
                bottomSheetBehavior.setSkipCollapsed(true);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                Button sendRequestButton = bottomSheetDialog.findViewById(R.id.send_request_button);
                sendRequestButton.setText(R.string.account_prepare_email);

                RadioGroup radioGroup = bottomSheetDialog.findViewById(R.id.delete_variant_radio_group);
                String[] variants = getResources().getStringArray(R.array.delete_account_variants);
                int rId = 0;
                for (String item : variants) {
                    RadioButton radioButton = new RadioButton(this);
                    radioButton.setPadding(10, 10, 10, 10);
                    // Radio IDs are the array indices 0 to n-1, so the checked ID indexes variants
                    // directly; getCheckedRadioButtonId returns -1 when nothing is selected.
                    radioButton.setId(rId);
                    radioButton.setText(item);
                    radioGroup.addView(radioButton);
                    rId++;
                }

                sendRequestButton.setOnClickListener(view -> {
                    int radioButtonID = radioGroup.getCheckedRadioButtonId();
                    if (radioButtonID != -1) {
                        String result = variants[radioButtonID];
                        bottomSheetDialog.dismiss();

                        // повторный запрос в течение трёх суток
                        long prepared = AccountAccess.preparedAt(this, login);
                        // 259200000 ms is 3 × 24 × 3600 × 1000. A preparation time of 0 means none
                        // is recorded. For example, a preparation 2 days ago gives 172800000,
                        // which is within the window, so a warning asks before preparing again.
                        if (prepared != 0 && System.currentTimeMillis() - prepared <=
                                259200000L) {
                            new MaterialAlertDialogBuilder(this)
                                    .setTitle(R.string.warning_title)
                                    .setMessage(R.string.delete_message_send_error)
                                    .setPositiveButton(R.string.i_agree_button, null)
                                    .setNegativeButton(R.string.repeat_now, (dialog, which) -> {
                                        // This email matches the one built in the else branch.
                                        // openDeletionEmail later rebuilds the mailto data from
                                        // these extras.
                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                                        emailIntent.setData(Uri.parse("mailto:"));
                                        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                                new String[]{WebApi.getSupportMail(this)});
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                                getText(R.string.delete_account_title));
                                        emailIntent.putExtra(Intent.EXTRA_TEXT,
                                                getString(R.string.delete_account_message) + " - "
                                                        + login + "\n"
                                                        + getString(R.string.del_variant_title, result));
                                        openDeletionEmail(emailIntent, login);
                                    }).show();
                        } else {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                    new String[]{WebApi.getSupportMail(this)});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    getText(R.string.delete_account_title));
                            emailIntent.putExtra(Intent.EXTRA_TEXT,
                                    getString(R.string.delete_account_message) + " - "
                                            + login + "\n"
                                            + getString(R.string.del_variant_title, result));
                            openDeletionEmail(emailIntent, login);
                        }
                    } else {
                        CustomTools.ShowToast(this,
                                getString(R.string.select_variant));
                    }
                });
                bottomSheetDialog.show();
            });

        } else {
            // Login form branch. The registration button forwards the app version, hosting flag,
            // logo caption, theme and branding extras, and marks registration as open before
            // launching.
            regButton.setOnClickListener((view) -> {
                Intent intent = new Intent(this, Activity_Registration.class);
                intent.putExtra("app_ver", app_prefix + "_" + app_version);
                intent.putExtra("reg_hosting", reg_hosting);
                intent.putExtra("logo_caption", reg_logo_caption);
                intent.putExtra("app_theme", app_theme);
                AccountBranding.copyTo(getIntent(), intent);
                registrationOpen = true;
                regLauncher.launch(intent);
            });
            delAccountButton.setVisibility(View.GONE);
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (policyCheck.isChecked())
                        loginConfirm();

                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                }
                return false;
            });

            // The full layout and the main button are made visible only on the login form path.
            showLoginForm();
            if (loginOnly) {
                regButton.setVisibility(View.GONE);
            }
            // configureAlternativeLoginMethods first resets to full mode. A saved mode is
            // re-applied only if the mask still allows it; otherwise the form stays in full mode.
            configureAlternativeLoginMethods();
            if (savedInstanceState != null) {
                int savedLoginMode = savedInstanceState.getInt("login_mode", LOGIN_FULL_MODE);
                if (savedLoginMode == LOGIN_PIN_MODE
                        && (allowedAlternativeLoginMethods & ALTERNATIVE_LOGIN_ACCESS_CODE) != 0) {
                    applyLoginMode(LOGIN_PIN_MODE);
                } else if (savedLoginMode == LOGIN_OPERATOR_MODE
                        && (allowedAlternativeLoginMethods & ALTERNATIVE_LOGIN_OPERATOR) != 0) {
                    applyLoginMode(LOGIN_OPERATOR_MODE);
                }
            }
        }

        // Popup with two items: id 0 fills the identifier automatically, and id 1 unlocks the
        // field for manual entry.
        imeiEditButton.setOnClickListener((view) -> {
            PopupMenu popup = new PopupMenu(this, imeiEditButton);
            popup.getMenu().add(0, 0, 0, getString(R.string.auto_imei));
            popup.getMenu().add(0, 1, 0, getString(R.string.hand_imei));
            popup.setOnMenuItemClickListener((item) -> {
                if (item.getItemId() == 0) {
                    String auto_imei;
                    // On API 23 and lower, the phone identifier is read if READ_PHONE_STATE is
                    // granted, otherwise ANDROID_ID. API 24 to 28 defers to selectImeiDialog and
                    // returns, and API 29 and up always uses ANDROID_ID.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        // Android 6.0 and older
                        if (CustomTools.check_permission(getApplicationContext(),
                                Manifest.permission.READ_PHONE_STATE))
                            auto_imei = Connection.getImei(this);
                        else
                            auto_imei = Settings.Secure.getString(
                                    getApplicationContext().getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M &&
                            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        // Android 7.0 - 9
                        selectImeiDialog(this, () -> {
                            // The dialog stores its choice in "pref_imei", and this callback
                            // copies it into the locked field. If a permission request was needed
                            // instead, the callback is not called here.
                            imeiEdit.setText(settings.getString("pref_imei", ""));
                            imeiEdit.setEnabled(false);
                        });
                        return true;
                    } else {
                        // Q version 10.0+
                        auto_imei = Settings.Secure.getString(
                                getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                    }

                    // A non-empty automatic value locks the field. Otherwise an error is shown and
                    // the field is unlocked and focused, with the cursor at the end for manual
                    // entry.
                    if (auto_imei != null && !auto_imei.equals("")) {
                        // auto imei exist
                        imeiEdit.setText(auto_imei);
                        imeiEdit.setEnabled(false);
                    } else {
                        // auto imei not exist
                        imeiLayout.setError(getString(R.string.pref_imei_not_exist));
                        imeiLayout.setErrorEnabled(true);
                        imeiEdit.setEnabled(true);
                        imeiEdit.requestFocus();
                        imeiEdit.setSelection(imeiEdit.getText().toString().length());
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .showSoftInput(imeiEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                } else {
                    // menu user`s imei
                    imeiEdit.setEnabled(true);
                    imeiEdit.requestFocus();
                    imeiEdit.setSelection(imeiEdit.getText().toString().length());
                    // The keyboard is shown 100 ms after the focus request rather than
                    // immediately.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .showSoftInput(imeiEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 100L);
                }
                return true;
            });
            popup.show();
        });

        // Editing the login clears its error and re-evaluates the submit button; the password and
        // operator-prefix watchers below follow the same pattern.
        loginEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginLayout.setError("");
                loginLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordLayout.setError("");
                passwordLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        });

        operatorPrefixEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                operatorPrefixLayout.setError(null);
                operatorPrefixLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        });
        // Initial evaluation once all watchers are attached, so the button reflects any text
        // already filled in.
        updateLoginButtonState();

        imeiEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                imeiLayout.setError("");
                imeiLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // IME Done on the identifier field submits while the policy is checked, matching the
        // password field.
        imeiEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (policyCheck.isChecked())
                    loginConfirm();

                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(imeiEdit.getWindowToken(), 0);
            }
            return false;
        });

        // Handles both roles of the main button: sign-out in the signed-in view, and validation
        // plus submission on the login form.
        saveButton.setOnClickListener(view -> {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
            boolean quitAction = saveButton.getText().toString()
                    .equals(getString(R.string.quit_account));

            // Sign-out empties both fields and the policy flag, then calls fullLoginConfirm, which
            // sees the empty fields and takes its logout branch.
            if (quitAction) {
                loginEdit.setText("");
                passwordEdit.setText("");
                policyCheck.setChecked(false);
                settings_editor.remove("del_account_send_time").apply();
                settings.edit().putBoolean("privacy_policy",
                        policyCheck.isChecked()).commit();

                fullLoginConfirm();
                return;
            }

            // Every empty required field is marked before anything is submitted, so all missing
            // fields show errors at once. The operator prefix counts only in operator mode.
            boolean errorEmpty = false;
            if (loginEdit.getText().toString().trim().length() == 0) {
                loginLayout.setError(getString(R.string.field_required));
                loginLayout.setErrorEnabled(true);
                errorEmpty = true;
            }

            if (passwordEdit.getText().toString().trim().length() == 0) {
                passwordLayout.setError(getString(R.string.field_required));
                passwordLayout.setErrorEnabled(true);
                errorEmpty = true;
            }

            if (loginMode == LOGIN_OPERATOR_MODE
                    && operatorPrefixEdit.getText().toString().trim().length() == 0) {
                operatorPrefixLayout.setError(getString(R.string.field_required));
                operatorPrefixLayout.setErrorEnabled(true);
                errorEmpty = true;
            }

            // Submission also needs the policy checked. In builds with the package marker, an
            // identifier is required: an empty one reveals the section with an error, and a
            // present one is committed to "pref_imei" before logging in.
            if (!errorEmpty && policyCheck.isChecked()) {
                if (getPackageName().contains("realtimetracker")) {
                    String checkIMEIText = imeiEdit.getText().toString().trim();
                    if (checkIMEIText.length() == 0) {
                        imeiMainLayout.setVisibility(View.VISIBLE);
                        imeiLayout.setError(getString(R.string.field_required));
                        imeiLayout.setErrorEnabled(true);
                        return;
                    }
                    settings_editor.putString("pref_imei", checkIMEIText).commit();
                }
                loginConfirm();
            }
        });

        // Theme 1 recolours the caption.
        if (app_theme == 1) {
            login_caption_view.setTextColor(getResources().getColor(R.color.color_text));
        }

        // The restore screen receives the hosting flag under "caption", the theme and the branding
        // extras. Its result is handled by restorePasswordRequestLauncher.
        restoreButton.setOnClickListener(view -> {
            //Восстановление пароля
            Intent intent = new Intent(this, RestorePasswordActivity.class);
            intent.putExtra("caption", reg_hosting);
            intent.putExtra("app_theme", app_theme);
            AccountBranding.copyTo(getIntent(), intent);
            restorePasswordRequestLauncher.launch(intent);
        });

        // Receives the access-code login result started by loginConfirm, and dismisses the
        // progress dialog first.
        viewModel.getAccountData().observe(this, result -> {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (result != null) {
                if (result.getResult() == 1000) {
                    // When the result is 1000 and the PIN is enabled, fullLoginConfirm runs the
                    // threaded login with the same field values. Otherwise an error dialog
                    // appears; OK refocuses the password field, and the other button only closes
                    // the dialog.
                    if (result.isPinEnabled()) fullLoginConfirm();
                    else
                        new MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.error)
                                .setMessage(R.string.pin_code_required)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    passwordEdit.requestFocus();
                                    passwordEdit.setSelection(passwordEdit.getText().length());
                                })
                                .setNegativeButton(R.string.create_app_password, (dialog, which) -> {
                                })
                                .show();
                    return;
                }

                // Because && binds tighter than ||, code 1001 goes to the login field when the
                // login is empty, otherwise to the password field when the password is empty. Code
                // 1004 always goes to the login field and 1002 to the password field. For example,
                // 1001 with both fields filled ends in a toast.
                String error = String.valueOf(result.getResult());
                if (error.equalsIgnoreCase("1001") && loginEdit.getText().toString().trim().isEmpty()
                        || error.equalsIgnoreCase("1004")) {
                    loginLayout.setErrorEnabled(true);
                    loginLayout.setError(Connection.TranslateConfirmLoginCode(this, error));
                    return;
                } else if (error.equalsIgnoreCase("1001")
                        && passwordEdit.getText().toString().trim().isEmpty()
                        || error.equalsIgnoreCase("1002")) {
                    passwordLayout.setErrorEnabled(true);
                    passwordLayout.setError(Connection.TranslateConfirmLoginCode(this, error));
                    return;
                } else if (error.equalsIgnoreCase("1103")) { //IMEI не совпадает
                    openIdentifierConflict();
                } else if (error.equalsIgnoreCase("1105")) { // IMEI недоступен
                    showImeiError(Connection.TranslateConfirmLoginCode(this, error));
                } else {
                    CustomTools.ShowToast(this, Connection.TranslateConfirmLoginCode(this, error));
                }
            }

        });
    }

    private void setOnBackPressed() {
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackCallBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Reports "exit" true only when login is required; otherwise any result set earlier stays. The
     * "auth2_show" flag is cleared so the code dialog does not return.
     */
    private void onBackCallBack() {
        //Кнопка назад
        if (login_required) {
            Intent intent = new Intent();
            intent.putExtra("exit", true);
            setResult(10004, intent);
        }

        settings_editor.remove("auth2_show").commit();
        finish();
    }

    private void showLoginForm() {
        fullLayout.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Starts in full mode and wires the method options. The access-code subtitle and dimming
     * follow accessCodeAvailable, and the help icon opens an explanation dialog.
     */
    private void configureAlternativeLoginMethods() {
        applyLoginMode(LOGIN_FULL_MODE);
        ((TextView) findViewById(R.id.access_code_login_method_subtitle)).setText(
                accessCodeAvailable
                        ? R.string.account_access_code_description
                        : R.string.account_access_code_unavailable_subtitle
        );
        // At 0.45 alpha the option looks disabled, but it still receives taps, which lead to the
        // unavailable dialog.
        accessCodeLoginMethod.setAlpha(accessCodeAvailable ? 1f : 0.45f);
        accessCodeHelp.setOnClickListener(view -> new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.account_access_code_label)
                .setMessage(R.string.account_access_code_help_description)
                .setPositiveButton(R.string.ok, null)
                .show());
        passwordLoginMethod.setOnClickListener(
                view -> applyLoginMode(LOGIN_FULL_MODE));
        accessCodeLoginMethod.setOnClickListener(view -> {
            if (accessCodeAvailable) {
                applyLoginMode(LOGIN_PIN_MODE);
            } else {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.account_access_code_unavailable_title)
                        .setMessage(R.string.account_access_code_unavailable_message)
                        .setPositiveButton(R.string.account_access_code_unavailable_ok, null)
                        .show();
            }
        });
        operatorLoginMethod.setOnClickListener(
                view -> applyLoginMode(LOGIN_OPERATOR_MODE));
    }

    /**
     * The one place that keeps the UI in step with the mode: the field hints, the operator prefix
     * field, the restore link, the access-code help, the title, and the list of other methods.
     */
    private void applyLoginMode(int selectedMode) {
        loginMode = selectedMode;
        TextView title = findViewById(R.id.account_action_title);

        loginLayout.setHint(selectedMode == LOGIN_OPERATOR_MODE
                ? getString(R.string.account_login_label_operator)
                : getString(R.string.account_login_label));
        operatorPrefixLayout.setVisibility(selectedMode == LOGIN_OPERATOR_MODE
                ? View.VISIBLE : View.GONE);
        restoreButton.setVisibility(selectedMode == LOGIN_FULL_MODE ? View.VISIBLE : View.GONE);
        accessCodeHelp.setVisibility(selectedMode == LOGIN_PIN_MODE ? View.VISIBLE : View.GONE);
        if (selectedMode == LOGIN_PIN_MODE) {
            title.setText(R.string.account_login_by_access_code);
            passwordLayout.setHint(getString(R.string.account_access_code_label));
            passwordLayout.setPlaceholderText(getString(R.string.account_access_code_hint));
        } else if (selectedMode == LOGIN_OPERATOR_MODE) {
            title.setText(R.string.account_login_as_operator);
            passwordLayout.setHint(getString(R.string.account_operator_password_label));
            passwordLayout.setPlaceholderText(getString(R.string.account_password_hint));
        } else {
            title.setText(R.string.account_login_title);
            passwordLayout.setHint(getString(R.string.account_password_label));
            passwordLayout.setPlaceholderText(getString(R.string.account_password_hint));
        }

        // The list offers each method except the current one, filtered by the mask, and the
        // password option appears only outside full mode. With mask 1 in full mode, only the
        // access-code option and the section show. With mask 0 in full mode, the whole section is
        // hidden.
        boolean showPassword = selectedMode != LOGIN_FULL_MODE;
        boolean showAccessCode = selectedMode != LOGIN_PIN_MODE
                && (allowedAlternativeLoginMethods & ALTERNATIVE_LOGIN_ACCESS_CODE) != 0;
        boolean showOperator = selectedMode != LOGIN_OPERATOR_MODE
                && (allowedAlternativeLoginMethods & ALTERNATIVE_LOGIN_OPERATOR) != 0;
        passwordLoginMethod.setVisibility(showPassword ? View.VISIBLE : View.GONE);
        accessCodeLoginMethod.setVisibility(showAccessCode ? View.VISIBLE : View.GONE);
        operatorLoginMethod.setVisibility(showOperator ? View.VISIBLE : View.GONE);
        alternativeLoginSection.setVisibility(
                showPassword || showAccessCode || showOperator ? View.VISIBLE : View.GONE);
        // Re-evaluated here because the operator prefix requirement depends on the mode.
        updateLoginButtonState();
    }

    /**
     * Returns early while any of these views is not yet assigned. Otherwise the button is enabled
     * only when the login and password are non-blank, the prefix is non-blank in operator mode,
     * and the policy is checked.
     */
    private void updateLoginButtonState() {
        if (saveButton == null || loginEdit == null
                || passwordEdit == null || policyCheck == null) {
            return;
        }
        // Sign-out mode bypasses every field check.
        if (saveButton.getText().toString().equals(getString(R.string.quit_account))) {
            saveButton.setEnabled(true);
            return;
        }
        boolean canSubmit = loginEdit.getText() != null
                && !loginEdit.getText().toString().trim().isEmpty()
                && passwordEdit.getText() != null
                && !passwordEdit.getText().toString().trim().isEmpty()
                && (loginMode != LOGIN_OPERATOR_MODE || (operatorPrefixEdit.getText() != null
                && !operatorPrefixEdit.getText().toString().trim().isEmpty()))
                && policyCheck.isChecked();
        saveButton.setEnabled(canSubmit);
    }

    /**
     * Operator mode submits the prefix and the password joined by an asterisk; for example, prefix
     * "abc" and password "1234" give "abc*1234". Other modes submit the trimmed password alone.
     */
    private String getSubmittedPassword() {
        String rawPassword = passwordEdit.getText().toString().trim();
        if (loginMode == LOGIN_OPERATOR_MODE) {
            return operatorPrefixEdit.getText().toString().trim() + "*" + rawPassword;
        }
        return rawPassword;
    }

    /**
     * Reveals the identifier section even if it was hidden, so that the error can be seen.
     */
    private void showImeiError(String message) {
        imeiMainLayout.setVisibility(View.VISIBLE);
        imeiLayout.setError(message);
        imeiLayout.setErrorEnabled(true);
    }

    /**
     * Passes the trimmed login and the stored identifier to the conflict screen along with the
     * branding extras.
     */
    private void openIdentifierConflict() {
        Intent intent = new Intent(this, IdentifierConflictActivity.class);
        intent.putExtra(IdentifierConflictActivity.EXTRA_LOGIN,
                loginEdit.getText().toString().trim());
        intent.putExtra(IdentifierConflictActivity.EXTRA_IDENTIFIER,
                settings.getString("pref_imei", ""));
        AccountBranding.copyTo(getIntent(), intent);
        identifierConflictLauncher.launch(intent);
    }

    /**
     * On RESULT_OK the form is cleared and returned to full mode with focus on the login, ready
     * for another account. Other result codes leave the form untouched.
     */
    private final ActivityResultLauncher<Intent> identifierConflictLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            loginEdit.setText("");
                            passwordEdit.setText("");
                            operatorPrefixEdit.setText("");
                            loginLayout.setError(null);
                            passwordLayout.setError(null);
                            applyLoginMode(LOGIN_FULL_MODE);
                            loginEdit.requestFocus();
                        }
                    });

    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending notice refresh while the screen is not in the foreground; onResume
        // redraws and reposts it.
        accountNoticeHandler.removeCallbacks(refreshNotice);
    }

    /**
     * Redraws the account panel, then handles the one-shot extras for password update and
     * recovery. Each extra is removed after use, so later resumes do not repeat it.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshAccountPresentation();
        if (accountView
                && getIntent().getBooleanExtra("account_open_password_update", false)) {
            getIntent().removeExtra("account_open_password_update");
            openPasswordUpdate(null);
        } else if (accountView
                && getIntent().getBooleanExtra("account_open_recovery", false)) {
            getIntent().removeExtra("account_open_recovery");
            restoreButton.performClick();
        }

        // A registration that is still pending hides the form and takes over every time the screen
        // resumes.
        if (settings.getInt("reg_state", -1) == 2) {
            findViewById(R.id.login_form_root).setVisibility(View.INVISIBLE);
            openPendingRegistration();
            return;
        }
        findViewById(R.id.login_form_root).setVisibility(View.VISIBLE);
        if (is_oncreate) {
            is_oncreate = false;
        }

        // Reopens the code dialog after recreation only if both credentials are present; otherwise
        // the stale flag is dropped.
        if (settings.getBoolean("auth2_show", false)) {
            if (loginEdit.getText().toString().trim().length() != 0 &&
                    passwordEdit.getText().toString().trim().length() != 0)
                setGoogleAuthCode();
            else {
                settings_editor.remove("auth2_show").commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the mode and the registration flag. The typed code is saved only while its dialog
        // shows, which is what onCreate reads back.
        outState.putInt("login_mode", loginMode);
        outState.putBoolean("registration_open", registrationOpen);

        if (auth2Dialog != null && auth2Dialog.isShowing())
            outState.putString("auth", authPass);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Signed-in view only. Shows or hides the rejection message, choosing the deletion-related
     * wording if an email was prepared recently. It also wires the update and notice buttons and
     * schedules the next redraw for when the deletion notice period ends.
     */
    private void refreshAccountPresentation() {
        if (!accountView || settings == null || isFinishing()
                || isDestroyed()) return;

        String login = settings.getString("pref_lgt_login", "");
        boolean rejected = AccountAccess.isRejected(this);
        TextView rejection = findViewById(R.id.account_access_error);
        rejection.setVisibility(rejected ? View.VISIBLE : View.GONE);
        rejection.setText(AccountAccess.hasRecentPreparation(this, login)
                ? R.string.account_access_rejected_after_deletion
                : R.string.account_access_rejected);
        login_caption_view.setText(getString(R.string.account_signed_in_description, login));
        login_caption_view.setVisibility(rejected ? View.GONE : View.VISIBLE);

        View updateButton = findViewById(R.id.account_update_password_button);
        updateButton.setVisibility(View.VISIBLE);
        updateButton.setOnClickListener(view -> openPasswordUpdate(null));
        // The restore link appears in the signed-in view only while access is rejected.
        restoreButton.setVisibility(rejected ? View.VISIBLE : View.GONE);

        findViewById(R.id.account_deletion_notice)
                .setVisibility(AccountAccess.showPreparation(this, login) ? View.VISIBLE : View.GONE);
        findViewById(R.id.account_deletion_notice_close).setOnClickListener(view -> {
            AccountAccess.hidePreparation(this, login);
            refreshAccountPresentation();
        });

        // обновление уведомления через семь суток после подготовки письма
        accountNoticeHandler.removeCallbacks(refreshNotice);
        // The remaining time is the preparation time plus 604800000 ms (seven days) minus now. For
        // example, a preparation 2 days ago leaves 5 days, so a redraw is posted. With no
        // preparation recorded, the value is negative and nothing is posted.
        long remaining = AccountAccess.preparedAt(this, login)
                + 604800000L - System.currentTimeMillis();
        if (remaining > 0 && remaining <= 604800000L) {
            accountNoticeHandler.postDelayed(refreshNotice, remaining);
        }
    }

    /**
     * Opens the password update screen; a non-null candidate, such as one from the restore flow,
     * is forwarded as "candidate_password".
     */
    private void openPasswordUpdate(String candidatePassword) {
        Intent intent = new Intent(this, PasswordUpdateActivity.class);
        AccountBranding.copyTo(getIntent(), intent);
        intent.putExtra("reg_hosting", reg_hosting);
        intent.putExtra("app_theme", app_theme);
        if (candidatePassword != null) {
            intent.putExtra("candidate_password", candidatePassword);
        }
        passwordUpdateLauncher.launch(intent);
    }

    /**
     * Rebuilds the mailto URI with the encoded address, subject and body, so the URI itself
     * carries them as well as the extras. The preparation is recorded only after the chooser
     * launches; a missing email app or a SecurityException shows a toast and records nothing.
     */
    private void openDeletionEmail(Intent emailIntent, String login) {
        try {
            emailIntent.setData(Uri.parse("mailto:"
                    + Uri.encode(emailIntent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0])
                    + "?subject=" + Uri.encode(
                    emailIntent.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString())
                    + "&body=" + Uri.encode(
                    emailIntent.getStringExtra(Intent.EXTRA_TEXT))));

            delAccauntLauncher.launch(Intent.createChooser(emailIntent,
                    getString(R.string.account_prepare_email)));
            AccountAccess.recordPrepared(this, login);
            refreshAccountPresentation();
        } catch (ActivityNotFoundException | SecurityException e) {
            CustomTools.ShowToast(this,
                    getString(R.string.restore_no_email_title));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops all pending notice callbacks, so none runs against a destroyed activity.
        accountNoticeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * No-op if a registration screen is already open or the activity is going away. Otherwise it
     * opens registration at event 2, forwarding the device id only if the caller supplied one.
     */
    private void openPendingRegistration() {
        if (registrationOpen || isFinishing() || isDestroyed()) return;

        Intent intent = new Intent(this, Activity_Registration.class);
        if (getIntent().hasExtra(Activity_Registration.EXTRA_DEVICE_ID)) {
            intent.putExtra(Activity_Registration.EXTRA_DEVICE_ID,
                    getIntent().getStringExtra(Activity_Registration.EXTRA_DEVICE_ID));
        }
        intent.putExtra("event", 2);
        intent.putExtra("app_ver", app_prefix + "_" + app_version);
        intent.putExtra("reg_hosting", reg_hosting);
        intent.putExtra("logo_caption", reg_logo_caption);
        intent.putExtra("app_theme", app_theme);
        AccountBranding.copyTo(getIntent(), intent);
        registrationOpen = true;
        regLauncher.launch(intent);
    }

    /**
     * Clears registrationOpen first. If reg_state is still 2, the whole task is closed. Otherwise
     * the form reappears and the result decides between clearing the fields, the add-device step,
     * and finishing.
     */
    private ActivityResultLauncher<Intent> regLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                registrationOpen = false;
                if (settings.getInt("reg_state", -1) == 2) {
                    finishAffinity();
                    finishAndRemoveTask();
                } else {
                    findViewById(R.id.login_form_root).setVisibility(View.VISIBLE);
                    if (result != null && result.getData() != null
                            && result.getData().getBooleanExtra(Activity_Registration.EXTRA_REGISTRATION_RESET, false)) {
                        // A registration reset clears every credential field, both stored codes
                        // and the field errors, leaving the user on an empty form.
                        loginEdit.setText("");
                        passwordEdit.setText("");
                        operatorPrefixEdit.setText("");
                        mainPass = "";
                        authPass = "";
                        loginLayout.setError(null);
                        passwordLayout.setError(null);
                        updateLoginButtonState();
                    } else if (result != null) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            // Получаем данные от активити
                            int finishState = intent.getIntExtra("finish_state", -1);
                            int checkImei = intent.getIntExtra("checkimei", -1);
                            // A finish_state of 0 leads to the add-device step when device
                            // registration was requested or checkimei is 1104. Any other
                            // finish_state, including the default -1, shows a toast and closes.
                            if (finishState == 0) {
                                if (device_reg || checkImei == 1104) {
                                    //Добавление устройства
                                    AddDeviceRegistrationStep();
                                } else {
                                    //Если завершение не с шага добавления устройства, то закрывается данное активити
                                    finish();
                                }
                            } else {
                                CustomTools.ShowToast(this,
                                        getResources().getString(R.string.registration_not_finished));
                                finish();
                            }
                        } else if (getPackageName().contains("realtimetracker") &&
                                loginMode == LOGIN_REG_MODE) {
                            // Регистрация завершилась без данных
                            finish();
                            // Without result data, only builds with the package marker in
                            // LOGIN_REG_MODE close here; everything else stays on the form.
                            return;
                        }
                    }
                }
            });

    /**
     * Checks the network, trims both fields (which fires their watchers) and saves the policy
     * flag. Access-code mode then goes through the view model; every other mode goes to
     * fullLoginConfirm.
     */
    private void loginConfirm() {
        if (!CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            return;
        }

        loginEdit.setText(loginEdit.getText().toString().trim());
        passwordEdit.setText(passwordEdit.getText().toString().trim());
        settings.edit().putBoolean("privacy_policy",
                policyCheck.isChecked()).commit();

        if (loginMode == LOGIN_PIN_MODE) {
            if (CustomTools.haveNetworkConnection(this, Tag)) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.progress_auth));
                progressDialog.show();
                // The trimmed login and the access code from the password field go to the view
                // model; its observer in onCreate handles the reply.
                viewModel.loadAccount(loginEdit.getText().toString(),
                        passwordEdit.getText().toString());
            } else
                CustomTools.ShowToast(this, getString(R.string.no_internet));

        } else {
            fullLoginConfirm();
        }
    }

    private void fullLoginConfirm() {
        // Empty credentials mean a sign-out request, from the sign-out button or from an
        // access-code flow that reached here with empty fields.
        if (loginEdit.getText().toString().trim().equals("") || passwordEdit.getText()
                .toString().trim().equals("")) {
            if (login_required) { //Если логиниться обязательно, то закрываем приложение
                Intent intent = new Intent();
                intent.putExtra("exit", true);
                setResult(10004, intent);
            } else {
                // Logs out through AccountAccess and, in builds with the package marker, marks the
                // identifier invalid, then returns "exit" false together with the logged-out flag.
                AccountAccess.logout(this);

                if (getPackageName().contains("realtimetracker")) {
                    settings_editor.putBoolean("imei_valid", false);
                }

                settings_editor.commit();

                Intent intent = new Intent();
                intent.putExtra("exit", false);
                intent.putExtra("account_access_logged_out", true);
                setResult(10004, intent);
            }
            finish();
            return;
        }

        // The previously stored login is saved under "old_login" before the attempt; the failure
        // branches of checkLoginProcessFinish reset it to empty.
        settings_editor.putString("old_login", settings.getString("pref_lgt_login", ""));
        settings_editor.commit();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_auth));
        progressDialog.show();
        // The two-argument constructor sends no second-factor code; the reply returns through
        // checkLoginProcessFinish.
        Connection.TaskLoginConfirmThread threadConfirmLogin =
                new Connection.TaskLoginConfirmThread(Activity_LoginForm.this, true);
        threadConfirmLogin.delegate = Activity_LoginForm.this;
        threadConfirmLogin.setParams(loginEdit.getText().toString().trim(),
                getSubmittedPassword()).start();
    }

    /**
     * Either hands device attachment back to the caller (when deferred) or opens AddDeviceActivity
     * with the login, the server id and a password value.
     */
    private void AddDeviceRegistrationStep() {
        if (getIntent().getBooleanExtra(EXTRA_DEFER_DEVICE_ATTACH_TO_HOST, false)) {
            Intent intent = new Intent();
            intent.putExtra("exit", false);
            intent.putExtra("checkimei", 1104);
            setResult(10004, intent);
            finish();
            return;
        }
        // In access-code mode a non-empty mainPass is passed; otherwise the submitted password,
        // including any operator prefix, is passed.
        String role = loginMode == LOGIN_PIN_MODE && !mainPass.isEmpty()
                ? mainPass : getSubmittedPassword();
        AddDeviceActivity.startActivityForResult(this, "", reg_hosting, serverId,
                addTreackerRequestLauncher, loginEdit.getText().toString(), role);
    }

    /**
     * Only RESULT_OK with result data closes this screen with "exit" false; cancelling the
     * add-device screen leaves the login form open.
     */
    private ActivityResultLauncher<Intent> addTreackerRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result != null) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() != null) {
                            Intent intent = new Intent();
                            intent.putExtra("exit", false);
                            setResult(10004, intent);
                            finish();
                            finish();
                        }
                    }
                }
            }
    );

    /**
     * A restored password is accepted only when the login field is empty or equals the returned
     * "user". In the signed-in view it feeds the password update screen; otherwise it fills both
     * fields and re-evaluates the button.
     */
    private ActivityResultLauncher<Intent> restorePasswordRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result != null) {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Intent intent = result.getData();
                                // Сравниваем логин из поля ввода и полученный логин
                                if (intent != null &&
                                        (loginEdit.getText().toString().trim().length() == 0
                                                || loginEdit.getText().toString()
                                                .equals(intent.getExtras().getString("user")))) {
                                    if (accountView) {
                                        openPasswordUpdate(intent.getStringExtra("pass"));
                                        return;
                                    }
                                    loginEdit.setText(intent.getExtras().getString("user"));
                                    // Записываем полученный пароль в поле ввода
                                    passwordEdit.setText(intent.getExtras().getString("pass"));
                                    updateLoginButtonState();
                                }
                            }
                        }
                    });

    /**
     * Returns the date 31 days from now, formatted dd.MM.yyyy. It moves to the first of that month
     * when reg_hosting is set, or when a non-empty monitoring platform is not on the main domain.
     */
    public String getStrDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 31);

        if (reg_hosting || (!WebApi.getMonitoringPlatform(this, "").equals("")
                && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        return df.format(calendar.getTimeInMillis());
    }

    /**
     * Receives the threaded login reply. The first four characters are the code, and the text from
     * index 5 on is stored as "m_platform"; for example, "1000", one separator character and "abc"
     * give the platform "abc".
     */
    @Override
    public void checkLoginProcessFinish(String res) {
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // A null or empty reply shows the generic translated error. A reply shorter than four
        // characters leaves result empty, which falls into the failure branch.
        if (res != null && !res.equals("")) {
            String result = "";
            try {
                result = res.substring(0, 4);
            } catch (java.lang.StringIndexOutOfBoundsException e) {
                Logger.e(Tag, "", e, true);
            }

            if (result.equals("1000")) {
                String m_platform = res.substring(5);
                // Builds with the package marker run an account-info request that checks the
                // identifier before saving. Other builds store the credentials and platform at
                // once and finish with "exit" false.
                if (getPackageName().contains("realtimetracker")) {
                    Connection.TaskAccountInfoThread thread =
                            new Connection.TaskAccountInfoThread(getApplicationContext());
                    thread.delegate = message -> {
                        if (message != null && !message.equals("") && !isFinishing()) {
                            int checkImei;
                            try {
                                JSONObject jsonResult = new JSONObject(message);
                                // A result other than 1000 in the account info ends the flow
                                // silently, with no credentials stored.
                                if (!jsonResult.getString("result").equals("1000")) {
                                    // иные ошибки
                                    return;
                                }

                                String value = "";
                                if (!jsonResult.isNull("apppass")) {
                                    // The code is zero-padded to nine characters; for example,
                                    // "1234" gets five zeros and becomes "000001234". A null
                                    // "apppass" is stored as "0".
                                    value = jsonResult.getString("apppass");
                                    // дополняем код приложения нулями до девяти знаков
                                    String p = "";
                                    for (int i = 0; i < 9 - value.length(); i++) {
                                        p += "0";
                                    }
                                    value = p + value;
                                    settings_editor.putString("apppass", value)
                                            .commit();
                                } else {
                                    settings_editor.putString("apppass", "0")
                                            .commit();
                                }

                                if (!jsonResult.isNull("defaultserver")) {
                                    // The server from the account info replaces the launch value
                                    // and is later passed to AddDeviceActivity.
                                    serverId = jsonResult.getInt("defaultserver");
                                    Logger.d(Tag, "Set default server for new tracker " +
                                            "to " + serverId, false);
                                }

                                // With no stored identifier, a warning is shown and the flow stops
                                // before any credentials are saved.
                                if (settings.getString("pref_imei", "").length() == 0) {
                                    MaterialAlertDialogBuilder alrt =
                                            new MaterialAlertDialogBuilder(this);
                                    alrt.setTitle(getString(R.string.warning_title));
                                    alrt.setMessage(getString(R.string.imei_empty_error_dlg));
                                    alrt.setPositiveButton(R.string.close, (dialog, which) -> {
                                    });
                                    alrt.show();
                                    return;
                                }

                                // Without a "checkimei" value the flow stops, again without saving
                                // credentials.
                                if (jsonResult.isNull("checkimei")) {
                                    return;
                                }

                                checkImei = jsonResult.getInt("checkimei");
                                Logger.v(Tag, "IMEI check result: " + checkImei, false);

                                // Code 1102 saves the credentials and platform, marks the
                                // identifier valid and returns "exit" false.
                                if (checkImei == 1102) {
                                    settings_editor.putString("pref_lgt_login",
                                            loginEdit.getText().toString());
                                    settings_editor.putString("pref_lgt_passwd",
                                            getSubmittedPassword());
                                    settings_editor.putString("m_platform",
                                            m_platform);
                                    settings_editor.commit();
                                    settings_editor.putBoolean("imei_valid", true).commit();// IMEI трекера совпадает
                                    Intent intent = new Intent();
                                    intent.putExtra("exit", false);
                                    setResult(10004, intent);
                                    finish();
                                    return;
                                }

                                // In every sub-branch, code 1104 saves the credentials and
                                // platform and then runs the add-device step.
                                if (checkImei == 1104) {
                                    // переходим к регистрации устройства
                                    if (value.length() == 0) {
                                        settings_editor.putString("pref_lgt_login",
                                                loginEdit.getText().toString());
                                        settings_editor.putString("pref_lgt_passwd",
                                                getSubmittedPassword());
                                        settings_editor.putString("m_platform",
                                                m_platform);
                                        settings_editor.commit();
                                        AddDeviceRegistrationStep();
                                    } else {
                                        char c[] = value.toCharArray();
                                        if (c == null || c.length == 0) {
                                            settings_editor.putString("pref_lgt_login",
                                                    loginEdit.getText().toString());
                                            settings_editor.putString("pref_lgt_passwd",
                                                    getSubmittedPassword());
                                            settings_editor.putString("m_platform",
                                                    m_platform);
                                            settings_editor.commit();
                                            AddDeviceRegistrationStep();
                                            return;
                                        }

                                        settings_editor.putString("pref_lgt_login",
                                                loginEdit.getText().toString());
                                        settings_editor.putString("pref_lgt_passwd",
                                                getSubmittedPassword());
                                        settings_editor.putString("m_platform",
                                                m_platform);

                                        settings_editor.commit();

                                        AddDeviceRegistrationStep();
                                    }
                                    return;
                                }

                                // Only codes 1103 and 1105 continue past this point; any other
                                // code ends the flow without saving.
                                if (checkImei != 1103 && checkImei != 1105) {
                                    return;
                                }
                            } catch (java.lang.NumberFormatException e) {
                                // A non-numeric value is logged and the flow ends. A malformed
                                // JSON reply shows the generic error toast.
                                Logger.e(Tag, "unavailable json format", true);
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                CustomTools.ShowToast(this,
                                        Connection.TranslateConfirmLoginCode(this, ""));
                                return;
                            }

                            // For code 1103 the credentials are not saved, and the conflict screen
                            // takes over.
                            if (checkImei == 1103) { //IMEI не совпадает
                                settings_editor.putString("old_login", "");
                                settings_editor.commit();
                                openIdentifierConflict();
                                return;
                            }

                            // Code 1105 reaches this point: the credentials are saved, the
                            // identifier is marked invalid, and the screen finishes with "exit"
                            // false.
                            settings_editor.putString("pref_lgt_login",
                                    loginEdit.getText().toString());
                            settings_editor.putString("pref_lgt_passwd",
                                    getSubmittedPassword());
                            settings_editor.putString("m_platform", m_platform);
                            settings_editor.commit();
                            settings_editor.putBoolean("imei_valid", false).commit();
                            Intent intent = new Intent();
                            intent.putExtra("exit", false);
                            setResult(10004, intent);
                            finish();
                        } else {
                            CustomTools.ShowToast(this,
                                    Connection.TranslateConfirmLoginCode(this, ""));
                        }
                    };
                    // The account-info request sends the login, the submitted password, the
                    // current locale and the stored identifier.
                    thread.setParams(loginEdit.getText().toString(), getSubmittedPassword(),
                            Connection.getCurrentLocale(this),
                            settings.getString("pref_imei", ""));
                    thread.start();
                } else {
                    settings_editor.putString("pref_lgt_login",
                            loginEdit.getText().toString());
                    settings_editor.putString("pref_lgt_passwd",
                            getSubmittedPassword());
                    settings_editor.putString("m_platform",
                            m_platform);
                    settings_editor.commit();
                    Intent intent = new Intent();
                    intent.putExtra("exit", false);
                    setResult(10004, intent);
                    finish();
                }
            } else if (result.equals("1005")) {
                // требуется ввод кода для 2х уровневой авторизации
                settings_editor.putBoolean("auth2_show", true).commit();
                // The flag is committed before the dialog opens, so onResume can reopen it if the
                // activity is recreated.
                setGoogleAuthCode();
            } else {
                // Every other code clears "old_login" and routes the error with the same field
                // mapping as the access-code observer: login field, password field, conflict
                // screen, identifier error, or a toast.
                settings_editor.putString("old_login", "");
                settings_editor.commit();
                if (result.equalsIgnoreCase("1001") &&
                        loginEdit.getText().toString().trim().isEmpty() ||
                        result.equalsIgnoreCase("1004")) {
                    loginLayout.setErrorEnabled(true);
                    loginLayout.setError(Connection.TranslateConfirmLoginCode(this, result));
                } else if (result.equalsIgnoreCase("1001")
                        && passwordEdit.getText().toString().trim().isEmpty()
                        || result.equalsIgnoreCase("1002")) {
                    passwordLayout.setErrorEnabled(true);
                    passwordLayout.setError(Connection.TranslateConfirmLoginCode(this, result));
                } else if (result.equalsIgnoreCase("1103")) { //IMEI не совпадает
                    openIdentifierConflict();
                } else if (result.equalsIgnoreCase("1105")) { // IMEI недоступен
                    showImeiError(Connection.TranslateConfirmLoginCode(this, result));
                } else {
                    CustomTools.ShowToast(this,
                            Connection.TranslateConfirmLoginCode(this, result));
                }
            }
        } else {
            // res == null || res.equals("")
            CustomTools.ShowToast(this, Connection.TranslateConfirmLoginCode(this, ""));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // After the phone-state request, on API 28 and lower with the permission granted, a
        // non-empty value fills and locks the field. Nothing here writes "pref_imei"; the save
        // click does that later.
        if (requestCode == IMEI_REQUEST) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (CustomTools.check_permission(this, Manifest.permission.READ_PHONE_STATE)) {
                    String auto_imei = Connection.getImei(this);
                    if (auto_imei != null && !auto_imei.equals("")) {
                        imeiEdit.setText(auto_imei);
                        imeiEdit.setEnabled(false);
                    }
                }
            }
        }
    }

    public interface OnSelectImeiDialogListener {
        void onClick();
    }

    /**
     * Static, so that any Activity can reuse it. Either pick resets "imei_valid" to false. Item 0
     * reads the phone identifier, or requests READ_PHONE_STATE without calling the listener. Item
     * 1 stores ANDROID_ID on API 28 and lower. Both items call the listener once handled.
     */
    public static void selectImeiDialog(Activity activity, OnSelectImeiDialogListener listener) {
        SharedPreferences settings =
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        String[] items = {activity.getString(R.string.imei_method),
                activity.getString(R.string.id_method)};
        MaterialAlertDialogBuilder alrt = new MaterialAlertDialogBuilder(activity);
        alrt.setTitle(R.string.imei_dialog_title);
        alrt.setItems(items, (dialog, which) -> {
            settings.edit().putBoolean("imei_valid", false).commit();

            if (which == 0) {
                //IMEI
                if (!CustomTools.check_permission(activity,
                        android.Manifest.permission.READ_PHONE_STATE)) {
                    // The grant result returns to the activity's onRequestPermissionsResult with
                    // IMEI_REQUEST, not to this dialog.
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{android.Manifest.permission.READ_PHONE_STATE},
                            IMEI_REQUEST);
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        String auto_imei = "";
                        if (CustomTools.check_permission(activity,
                                android.Manifest.permission.READ_PHONE_STATE)) {
                            auto_imei = Connection.getImei(activity);
                        }

                        // Only a non-empty value replaces the stored identifier; an empty read
                        // keeps the previous "pref_imei".
                        if (auto_imei != null && !auto_imei.equals("")) {
                            //IMEI получен
                            settings.edit().putString("pref_imei", auto_imei).commit();
                        }
                    }

                    if (listener != null) listener.onClick();
                }
            }
            if (which == 1) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    String auto_imei = Settings.Secure.getString(
                            activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    if (auto_imei != null && !auto_imei.equals("")) {
                        //Идентификатор получен
                        settings.edit().putString("pref_imei", auto_imei).commit();
                    }
                }

                if (listener != null) listener.onClick();
            }
        });
        alrt.show();
    }
}
