/*
 * Runs the account registration flow. A form collects login, password, e-mail and policy consent,
 * and a background thread posts them to the registration endpoint. On success the credentials are
 * stored in default SharedPreferences with reg_state 2, and a full-screen confirmation-code dialog
 * replaces the form. From that dialog the user can submit the code, request a resend (capped
 * through the code_limit counter), write to support, cancel or start over. The stored reg_state
 * lets onCreate reopen the confirmation dialog on a later launch. Activation is detected from the
 * code check or from an account-info query in onResume, after which a non-cancelable dialog
 * returns result 10003 to the caller.
 */
package com.app.lgtregistration;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Annotation;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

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

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call runs on its own thread and hands its result to the main thread before it
 * touches views or the dialog fields. isStart gates the dialogs that must only appear while the
 * activity is in the foreground.
 */
public class Activity_Registration extends AppCompatActivity {
    /**
     * Key used both in the saved-state bundle and in the result intent, so the caller learns that
     * the pending registration was discarded.
     */
    public static final String EXTRA_REGISTRATION_RESET = "registration_reset";
    /**
     * Intent extra with the device id; when it is absent or empty, getRegistrationDeviceId falls
     * back to the pref_imei preference.
     */
    public static final String EXTRA_DEVICE_ID = "account_device_id";

    private static final String Tag = "RTT_Registration";
    /**
     * Wait after a resend response arrives before the loading state clears and the result dialog
     * appears, so the status indicator stays visible at least this long.
     */
    private static final long RESEND_RESULT_DELAY_MS = 700L;

    private TextInputEditText passwordEdit, loginEdit, edit_code, emailEdit;

    private TextInputLayout loginLayout, passwordLayout, emailLayout;

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    private CheckBox policyCheck, newsCheck;

    private OnBackPressedCallback backCallback;
    private TextView cancelRegistration, registration_again, write_to_support, new_code, emailInfo,
            titleText, footerText;
    /**
     * version_code and logo_caption come from intent extras. monitoring_system holds the address
     * typed in the other-system dialog and is sent as the hostname field.
     */
    private String version_code = "", logo_caption, monitoring_system = "";
    /**
     * activationPending stays true from the moment activation is detected until the activation
     * dialog's OK button finishes the activity, and it survives recreation through the saved-state
     * bundle.
     */
    private boolean reg_hosting = false, activationPending, registrationReset;
    /**
     * pendingResendMessage is a string resource id waiting to be shown, with 0 meaning none.
     * activationCheckImei stays -1 until an account-info response supplies a value.
     */
    private int app_theme = 0, pendingResendMessage, activationCheckImei = -1;
    private Dialog code_dlg, resendDialog;
    private AlertDialog activationDialog, resendResultDialog, resendSupportFallbackDialog;
    private Button resendActionButton, saveButton;
    private View resendStatusView;
    /**
     * Credentials captured when a resend request starts; its result is applied only while they
     * still equal the stored pending registration.
     */
    private String resendLogin, resendPassword, resendEmail;
    /**
     * isStart is true between onResume and onPause. isRegPressed blocks a second registration
     * submission until the current one reports back.
     */
    private boolean resendInProgress, isStart = false, isRegPressed = false;
    /**
     * Main-thread handler for resend results; onDestroy clears its queue so delayed callbacks
     * cannot run afterwards.
     */
    private final Handler resendHandler = new Handler(Looper.getMainLooper());

    /**
     * Wraps the base context with the locale from ContextUtils before the activity uses it, and
     * installs SplitCompat so code and resources from installed split modules resolve in this
     * activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    /**
     * Метод обратного вызова, выполняемый при запуске активности
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));
        Logger.v(Tag, "Locale type = " + Connection.getCurrentLocale(this), false);
        Connection.initLocale(this);
        setContentView(R.layout.account_registration_content);

        Logger.i(Tag, "onCreate", false);
        WindowCompat.enableEdgeToEdge(getWindow());
        View rootContent = findViewById(R.id.registration_form_root);
        InsetsHelper.setInsets(rootContent);

        setOnBackPressed();
        findViewById(R.id.account_back_button).setOnClickListener(view -> onBackCallBack());
        passwordEdit = findViewById(R.id.password_edit);
        emailEdit = findViewById(R.id.email_edit);
        policyCheck = findViewById(R.id.policy_check);
        newsCheck = findViewById(R.id.news_check);
        loginLayout = findViewById(R.id.name_layout);
        passwordLayout = findViewById(R.id.password_layout);
        emailLayout = findViewById(R.id.email_layout);
        loginEdit = findViewById(R.id.name_edit);
        emailInfo = findViewById(R.id.email_info);
        String Privacy_Policy = WebApi.getPrivacyPolicyPath(this);
        String Offer = WebApi.getTermsPath(this);
        policyCheck.setText(Html.fromHtml(getString(R.string.policy_and_ofert_check_text, Privacy_Policy, Offer)));
        policyCheck.setMovementMethod(new LinkMovementMethod());
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Only a saved-state bundle can set this flag, so a fresh launch always starts with it
        // false.
        registrationReset = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_REGISTRATION_RESET, false);
        if (savedInstanceState != null) {
            activationPending = savedInstanceState.getBoolean("activation_pending", false);
            activationCheckImei = savedInstanceState.getInt("activation_checkimei", -1);
        }
        // A reset flag restored from saved state is published again as the activity result, so the
        // caller still sees the reset after the activity is recreated.
        if (registrationReset) {
            setResult(Activity.RESULT_CANCELED, new Intent().putExtra(EXTRA_REGISTRATION_RESET, true));
        }
        // Each extra is read in its own try block, so a missing one leaves the field's default.
        // Bundle.getString returns null for an absent key, so version_code and logo_caption can
        // end up null.
        Bundle extras = null;
        try {
            extras = getIntent().getExtras();
        } catch (NullPointerException e) {
        }
        try {
            if (extras != null) {
                app_theme = extras.getInt("app_theme");
            }
        } catch (NullPointerException e) {
        }
        try {
            if (extras != null) {
                version_code = extras.getString("app_ver");
            }
        } catch (NullPointerException e) {
            version_code = "";
        }
        try {
            if (extras != null) {
                reg_hosting = extras.getBoolean("reg_hosting");
            }
        } catch (NullPointerException e) {
        }
        logo_caption = "";
        try {
            if (extras != null) {
                logo_caption = extras.getString("logo_caption");
            }
        } catch (NullPointerException e) {
        }
        // Если регистрация ожидает подтверждения, сразу показываем окно ввода кода
        try {
            // The confirmation dialog opens when the stored reg_state is 2, or when the launch
            // intent carries event 2 and no reset happened. After resetRegistration sets reg_state
            // to -1 and removes the event extra, neither condition holds.
            int event = extras == null ? -1 : extras.getInt("event", -1);
            if ((settings.getInt("reg_state", -1) == 2) || (!registrationReset && event == 2)) {
                ConfirmRegistration(settings.getString("pref_lgt_login", ""),
                        settings.getString("pref_lgt_passwd", ""), settings.getString("pref_lgt_email", ""));
            }
        } catch (NullPointerException e) {
        }

        InsetsHelper.setStatusBarsColor(getWindow(), app_theme);

        // The click listener is bound only now; until saveButton is assigned,
        // updateRegistrationButtonState returns early.
        saveButton = findViewById(R.id.btn_registr);
        saveButton.setOnClickListener(v -> StartRegQuery());

        // Сброс ошибки поля пароля при вводе
        passwordEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateRegistrationButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The password error clears on every change, before afterTextChanged re-evaluates
                // the button.
                passwordLayout.setError("");
            }
        });

        // Сброс ошибки поля e-mail при вводе
        emailEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateRegistrationButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                emailLayout.setError("");
            }
        });
        // The keyboard's Done action hides the keyboard and submits only when the button gating
        // already allows it. Every editor action is consumed by returning true.
        emailEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(this);
                if (saveButton.isEnabled()) {
                    StartRegQuery();
                }
            }
            return true;
        });

        // Поле заполнения логина
        loginEdit.addTextChangedListener(new TextWatcher() {
            // Lowercases the login in place: typing User1 becomes user1, with the cursor moved to
            // the end. The setText call re-enters this watcher, but the second pass finds the text
            // already lowercase and does not loop.
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Если есть верхний регистр в логине, то преобразуем его в нижний
                if (!str.equals(str.toLowerCase(Locale.ROOT))) {
                    str = str.toLowerCase(Locale.ROOT);
                    loginEdit.setText(str);
                    if (loginEdit.getText() != null)
                        loginEdit.setSelection(loginEdit.getText().toString().length());
                }
                updateRegistrationButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The login error clears before each edit, while the password and e-mail fields
                // clear theirs during the change.
                loginLayout.setError("");
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        final TextView selectSystem = findViewById(R.id.select_another_system);
        // In hosting mode the policy and news boxes are hidden and the policy box is pre-checked,
        // so consent never blocks the button. Otherwise the box restores the consent saved by an
        // earlier submission.
        if (reg_hosting) {
            selectSystem.setVisibility(View.VISIBLE);
            emailInfo.setText(getString(R.string.email_info_text, getString(R.string.email_hosting)));
            policyCheck.setVisibility(View.GONE);
            newsCheck.setVisibility(View.GONE);
            policyCheck.setChecked(true);
            selectSystem.setOnClickListener(v -> {
                final Dialog dialog = new Dialog(Activity_Registration.this, android.R.style.Theme_Material_Dialog_Alert);
                final View dialog_update = View.inflate(Activity_Registration.this, R.layout.another_system, null);
                final EditText edit_set_site = dialog_update.findViewById(R.id.edit_set_site); // Поле ввода адреса системы мониторинга
                final Button btn_ok = dialog_update.findViewById(R.id.btn_ok); // Кнопка выбора системы мониторинга
                final Button btn_cancel = dialog_update.findViewById(R.id.btn_cancel); // Кнопка закрыть диалоговое окно
                final Button check_server = dialog_update.findViewById(R.id.btn_check_server); // Кнопка проверки сервера
                btn_ok.setOnClickListener(v182 -> {
                    // An empty entry brings back the default label, and monitoring_system is still
                    // set to the empty string, which is later sent as the hostname.
                    monitoring_system = edit_set_site.getText().toString();
                    if (!monitoring_system.equals("")) {
                        selectSystem.setText(monitoring_system);
                    } else {
                        selectSystem.setText(getText(R.string.registration_another_server));
                    }
                    dialog.dismiss();
                });
                btn_cancel.setOnClickListener(v1821 -> {
                    try {
                        dialog.dismiss();
                    } catch (NullPointerException ignored) {
                    }
                });
                // Checks the typed address on a Connection background thread without applying it;
                // only the OK button stores the address.
                check_server.setOnClickListener(v183 -> new Connection.TaskConfirmServerThread(Activity_Registration.this).setParams(edit_set_site.getText().toString(), "", "").start());
                edit_set_site.setText(monitoring_system);
                // Theme 1 draws the title in black on a white window background; other themes use
                // the plain title.
                if (app_theme == 1) {
                    String title = getResources().getString(R.string.registration_other_sys_title);
                    SpannableString ss = new SpannableString(title);
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.BLACK);
                    ss.setSpan(span, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    dialog.setTitle(ss);
                    if (dialog.getWindow() != null)
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                } else {
                    dialog.setTitle(getString(R.string.registration_other_sys_title));
                }
                dialog.setContentView(dialog_update);
                // The dialog closes only through its OK or Cancel button, not through Back or an
                // outside tap.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                }
                dialog.show();
            });
            if (app_theme == 1) {
                selectSystem.setBackgroundResource(R.drawable.custom_layout_border_white);
            }
        } else {
            selectSystem.setVisibility(View.GONE);
            emailInfo.setText(getString(R.string.email_info_text, getString(R.string.email_main)));
            policyCheck.setChecked(settings.getBoolean("privacy_policy", false));
        }
        // Branding is applied after the mode-specific text is set, and the description extra, when
        // present, overrides the action description view.
        AccountBranding.apply(this, rootContent, logo_caption);
        String actionDescription = getIntent().getStringExtra(AccountBranding.EXTRA_REGISTRATION_DESCRIPTION);
        if (!TextUtils.isEmpty(actionDescription)) {
            ((TextView) rootContent.findViewById(R.id.account_action_description)).setText(actionDescription);
        }
        // The listener is attached after the setChecked calls above. The final refresh then gives
        // the button its correct starting state.
        policyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> updateRegistrationButtonState());
        updateRegistrationButtonState();
    }

    /**
     * Enables the register button only when no submission is in flight, login and password are
     * non-blank after trimming, the e-mail passes isValidEmail and the policy box is checked. A
     * login made only of spaces, for example, keeps it disabled.
     */
    private void updateRegistrationButtonState() {
        // Returns quietly until every view it reads has been bound in onCreate, because the text
        // watchers and onCreate can call it early.
        if (saveButton == null || loginEdit == null || passwordEdit == null
                || emailEdit == null || policyCheck == null)
            return;
        String login = loginEdit.getText() == null ? "" : loginEdit.getText().toString().trim();
        String password = passwordEdit.getText() == null ? "" : passwordEdit.getText().toString().trim();
        String email = emailEdit.getText() == null ? "" : emailEdit.getText().toString().trim();
        saveButton.setEnabled(!isRegPressed && !login.isEmpty() && !password.isEmpty()
                && isValidEmail(email) && policyCheck.isChecked());
    }

    /**
     * Запуск регистрационного запроса
     */
    private void StartRegQuery() {
        // A second call while a submission is running only shows a toast.
        if (isRegPressed) {
            Logger.v(Tag, "Registration button already pressed.", false);
            CustomTools.ShowToast(this, getString(R.string.registration_already_started));
            return;
        }

        // Without a network connection only an informational dialog appears, and isRegPressed
        // stays false.
        if (!CustomTools.haveNetworkConnection(this, Tag)) {
            new MaterialAlertDialogBuilder(this).setMessage(R.string.registration_confirm_answ_empty).setNegativeButton(getString(R.string.close), null).show();
            return;
        }
        // Подготовка логина и пароля к проверкам на корректность
        final String preparedLogin = getPreparedLogin();
        final String email = emailEdit.getText() == null ? "" : emailEdit.getText().toString().trim();
        // The login is checked after trimming and lowercasing, so one made only of spaces counts
        // as empty and gets the required-field error with focus on it.
        if (preparedLogin.length() == 0) {
            loginLayout.setError(getString(R.string.field_required));
            loginLayout.setErrorEnabled(true);
            loginEdit.requestFocus();
            return;
        }
        // Trimming only matters for this emptiness check; the password is later sent untrimmed.
        if (passwordEdit.getText() != null && passwordEdit.getText().toString().trim().length() == 0) {
            passwordLayout.setError(getString(R.string.field_required));
            passwordLayout.setErrorEnabled(true);
            passwordEdit.requestFocus();
            return;
        }
        // An empty e-mail and a malformed one get different messages. A malformed one also moves
        // the cursor to the end of the field for correction.
        if (emailEdit.getText() != null) {
            if (email.length() == 0) {
                emailLayout.setError(getString(R.string.field_required));
                emailLayout.setErrorEnabled(true);
                emailEdit.requestFocus();
                return;
            } else if (!isValidEmail(email)) {
                emailLayout.setError(getString(R.string.email_invalid));
                emailLayout.setErrorEnabled(true);
                emailEdit.requestFocus();
                emailEdit.setSelection(emailEdit.getText().toString().length());
                return;
            }
        }
        // An unchecked policy box stops the submission without any message.
        if (!policyCheck.isChecked()) {
            return;
        }
        // Consent is committed synchronously before the request, so the form restores it on the
        // next launch outside hosting mode.
        settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();
        // From here the button stays disabled until the request path clears isRegPressed.
        isRegPressed = true;
        updateRegistrationButtonState();
        hideKeyboard(this); // Скрываем клавиатуру
        // Only builds whose package name contains this marker first run a device check through
        // Connection.TaskAddDeviceThread with the registration device id and the check action.
        // Other builds go straight to TaskRegistration.
        if (getPackageName().contains("realtimetracker")) {
            Connection.TaskAddDeviceThread addDevice = new Connection.TaskAddDeviceThread(this, this);
            addDevice.delegate = answer -> {
                // A null or empty answer skips both branches and only re-enables the form.
                if (answer != null && answer.length() != 0) {
                    int result = 0;
                    try {
                        // The code is read from the first object of a JSON array. A missing result
                        // field leaves 0, and a parse error sets the value that continues
                        // registration.
                        JSONArray json = new JSONArray(answer);
                        JSONObject elem = json.getJSONObject(0);
                        if (elem != null && !elem.isNull("result")) {
                            result = elem.getInt("result");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = 1104;
                    }
                    // При коде 1104 или нераспознанном ответе продолжаем регистрацию
                    if (result == 1104) {
                        // This branch starts the registration thread and returns before
                        // isRegPressed is cleared, leaving TaskRegistration to clear it when it
                        // reports back.
                        new TaskRegistration(preparedLogin, passwordEdit.getText().toString(), email, version_code, monitoring_system, newsCheck.isChecked() ? "1" : "0").start();
                        return;
                    } else {
                        // Any other code, including 0 from an answer without a result field, shows
                        // an error dialog. Outside hosting mode it carries a tappable support
                        // address that opens a mail chooser with the app version in the subject
                        // and the device id in the body.
                        TextView textView = new TextView(getApplicationContext());
                        final MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(this);
                        d.setTitle(getString(R.string.error));
                        SpannableString content = new SpannableString(WebApi.getSupportMail(getApplicationContext()));
                        textView.setText(content);
                        d.setMessage(getString(R.string.reg_error_imei));
                        textView.setPadding(70, 20, 20, 20);
                        textView.setTextColor(Color.parseColor("#00BCD4"));
                        textView.setOnClickListener(view -> {
                            String appVer;
                            try {
                                // If the package info lookup fails, the subject is built with an
                                // empty version.
                                appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                appVer = "";
                            }
                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{WebApi.getSupportMail(getApplicationContext())});
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.reg_imei_email_subject, appVer));
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.imei) + " " + getRegistrationDeviceId());
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        });

                        if (!reg_hosting) { // Если регистрация не на хостинге
                            d.setView(textView); // Ссылка на почту техподдержки
                        }
                        d.setPositiveButton(getString(R.string.close), (dialog, which) -> {
                        });
                        d.show();
                    }
                }
                // Reached after the error dialog and after an empty answer, so the form can be
                // submitted again.
                isRegPressed = false;
                updateRegistrationButtonState();
            };
            // The device check sends empty login and password fields and only the registration
            // device id.
            addDevice.setParams("", "", getRegistrationDeviceId(), "1", "check");
            addDevice.start();
        } else {
            //Вызов функции где отправляем данные для регистрации на сервере
            new TaskRegistration(preparedLogin, passwordEdit.getText().toString(), email, version_code, monitoring_system, newsCheck.isChecked() ? "1" : "0").start();
        }
    }

    /**
     * Replaces the code dialog with a full-screen resend screen for the given credentials. It does
     * nothing once the activity is finishing or destroyed.
     */
    private void resendCode(final String login, final String pass, final String email) {
        if (isFinishing() || isDestroyed()) return;
        final View dialog_update = View.inflate(this, R.layout.account_resend_content, null);
        InsetsHelper.setInsets(dialog_update);

        resendDialog = new Dialog(this, R.style.LgtAccountFullScreenDialog);

        // The code dialog is dismissed before the resend screen is shown, so only one full-screen
        // dialog is visible at a time.
        if (code_dlg != null && code_dlg.isShowing()) {
            code_dlg.dismiss(); // Закроем диалог ввода кода если он был открыт
        }
        final Button new_code = dialog_update.findViewById(R.id.btn_new_code);
        final Button write_to_support = dialog_update.findViewById(R.id.btn_supprt);
        final TextView title_text = dialog_update.findViewById(R.id.title_text); // Заголовок вопроса
        title_text.setText(Html.fromHtml(getString(R.string.registration_code_hint1, email)));
        // The button and the status view are kept in fields so updateResendLoading can show a
        // request that is still running when this screen is rebuilt.
        resendActionButton = new_code;
        resendStatusView = dialog_update.findViewById(R.id.resend_status);
        ProgressBar resendProgress = dialog_update.findViewById(R.id.resend_progress);
        updateResendLoading();
        new_code.setOnClickListener(v -> startResendRequest(login, pass, email));
        write_to_support.setOnClickListener(v -> {
            Intent sendIntent;
            sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("mailto:"));
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{WebApi.getSupportMail(getApplicationContext())});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.registration_write_support_subj));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.login_lgt_login) + " - " + login + "\r\nE-mail - " + email + "\r\n" + getText(R.string.registration_confirm_problem) + "\r\n");
            startActivity(Intent.createChooser(sendIntent, ""));
        });
        AccountBranding.apply(this, dialog_update, logo_caption);
        if (reg_hosting) {
            write_to_support.setVisibility(View.GONE);
        }
        ColorStateList buttonColor = new_code.getBackgroundTintList();
        if (buttonColor != null) {
            // The spinner takes the button's enabled-state tint and stays transparent if that
            // state has no colour.
            resendProgress.setIndeterminateTintList(ColorStateList.valueOf(buttonColor.getColorForState(
                    new int[]{android.R.attr.state_enabled}, Color.TRANSPARENT)));
        }
        resendDialog.setContentView(dialog_update);// Содержимое диалогового окна
        resendDialog.setCanceledOnTouchOutside(false); // Запрет закрытия диалогового окна при нажатии за его пределами
        // Cancelling, for example with Back through onBackCallBack, rebuilds the confirmation
        // dialog instead of leaving the activity.
        resendDialog.setOnCancelListener(dialog -> {
            ConfirmRegistration(login, pass, email);
        });
        // Edge-to-edge and status bar colour are applied on show, when the dialog window exists.
        resendDialog.setOnShowListener(dialog -> {
            Window window = resendDialog.getWindow();
            if (window != null) {
                WindowCompat.enableEdgeToEdge(window);
                InsetsHelper.setStatusBarsColor(window, app_theme);
            }
        });
        if (!isFinishing() && !isDestroyed()) {
            resendDialog.show();
            // Shows a resend result that is still waiting, for example one that arrived while the
            // activity was paused.
            showPendingResendResult();
        }
    }

    /**
     * Mirrors resendInProgress: the resend button is disabled and the status view visible while a
     * request runs. INVISIBLE keeps the status view's space when idle.
     */
    private void updateResendLoading() {
        if (resendActionButton != null) resendActionButton.setEnabled(!resendInProgress);
        if (resendStatusView != null)
            resendStatusView.setVisibility(resendInProgress ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reads the stored count of successful resends. A value stored under this key with another
     * type raises ClassCastException and is treated as 0.
     */
    private int successfulResendCount() {
        try {
            return settings.getInt("code_limit", 0);
        } catch (ClassCastException exception) {
            Logger.e(Tag, "Invalid resend counter", exception, false);
            return 0;
        }
    }

    /**
     * True only while reg_state is 2 and the stored login, password and e-mail match the
     * credentials captured by the last resend request. A reset or a new registration makes older
     * results stale.
     */
    private boolean isResendRegistrationCurrent() {
        return settings.getInt("reg_state", -1) == 2
                && TextUtils.equals(resendLogin, settings.getString("pref_lgt_login", ""))
                && TextUtils.equals(resendPassword, settings.getString("pref_lgt_passwd", ""))
                && TextUtils.equals(resendEmail, settings.getString("pref_lgt_email", ""));
    }

    private void startResendRequest(String login, String pass, String email) {
        // Ignored while a request is running. With 5 or more successful resends already recorded,
        // no request is sent and only the limit dialog appears.
        if (resendInProgress || isFinishing() || isDestroyed()) return;
        int resendCount = successfulResendCount();
        if (resendCount >= 5) {
            showResendLimitDialog(login, email);
            return;
        }
        resendLogin = login;
        resendPassword = pass;
        resendEmail = email;
        // Any result still waiting from an earlier request is discarded before the new one starts.
        pendingResendMessage = 0;
        resendInProgress = true;
        updateResendLoading();
        // The password is sent as its MD5 string under passmd, computed on the main thread before
        // the worker starts.
        String md_pass = CustomTools.getMD5String(pass);
        String urlAddress = WebApi.getResendCodePhpPath(getApplicationContext());
        new Thread(() -> {
            String response = null;
            try {
                Map<String, String> postData = new HashMap<>();
                postData.put("username", login);
                postData.put("passmd", md_pass);
                response = HttpTools.get_https_post_response(this, urlAddress, postData);
            } catch (RuntimeException exception) {
                Logger.e(Tag, "Resend request failed", exception, false);
            }
            final RegistrationResendResponse resultCode = RegistrationResendResponse.from(response);
            // Results are handled on the main thread. A stale registration only clears the loading
            // state, so no count is stored for it.
            resendHandler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (!isResendRegistrationCurrent()) {
                    resendInProgress = false;
                    updateResendLoading();
                    return;
                }
                // On success, the count that successfulCountAfter derives from the current one is
                // committed at once, before the delay.
                if (resultCode == RegistrationResendResponse.SUCCESS) {
                    settings.edit().putInt("code_limit",
                            resultCode.successfulCountAfter(successfulResendCount())).commit();
                }
                // Loading clears only after RESEND_RESULT_DELAY_MS. The registration is checked
                // again because a reset can happen during the wait.
                resendHandler.postDelayed(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    resendInProgress = false;
                    updateResendLoading();
                    if (!isResendRegistrationCurrent()) return;
                    // A success that brings the count to 5 or more shows the limit message instead
                    // of the response's own message. For example, if the stored count goes from 4
                    // to 5, the user sees the limit text with the support button.
                    pendingResendMessage = resultCode == RegistrationResendResponse.SUCCESS
                            && successfulResendCount() >= 5
                            ? R.string.registration_resend_limit_message
                            : resultCode.messageResource;
                    showPendingResendResult();
                }, RESEND_RESULT_DELAY_MS);
            });
        }).start();
    }

    private void showPendingResendResult() {
        // Shows the stored message only when no activation is pending, the activity is in the
        // foreground, the resend screen is showing and the registration is still current.
        // Otherwise the message stays stored for the next call from onResume or resendCode.
        if (activationPending || pendingResendMessage == 0 || !isStart || isFinishing()
                || isDestroyed() || resendDialog == null || !resendDialog.isShowing()
                || !isResendRegistrationCurrent()) return;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(pendingResendMessage == R.string.registration_resend_limit_message
                        ? R.string.registration_resend_limit_title
                        : R.string.registration_code_alert_title)
                .setMessage(pendingResendMessage)
                .setNegativeButton(R.string.close, (dialog, which) -> {
                    // Closing the result dismisses the resend screen and returns to code entry
                    // built from the captured credentials.
                    if (resendDialog != null && resendDialog.isShowing()) resendDialog.dismiss();
                    ConfirmRegistration(resendLogin, resendPassword, resendEmail);
                });
        // Only the limit message adds a button that contacts support.
        if (pendingResendMessage == R.string.registration_resend_limit_message) {
            builder.setPositiveButton(R.string.restore_write_support,
                    (dialog, which) -> openResendLimitSupport(resendLogin, resendEmail));
        }
        resendResultDialog = builder.create();
        // The field is cleared only if it still refers to this dialog, so dismissing an older
        // dialog never drops a newer reference.
        resendResultDialog.setOnDismissListener(dialog -> {
            if (resendResultDialog == dialog) resendResultDialog = null;
        });
        // The message is consumed just before showing, so each result appears at most once.
        pendingResendMessage = 0;
        resendResultDialog.show();
    }

    private void showResendLimitDialog(String login, String email) {
        // Shown without contacting the server when the limit was already reached. Close only
        // dismisses it and leaves the resend screen open.
        resendResultDialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.registration_resend_limit_title)
                .setMessage(R.string.registration_resend_limit_message)
                .setPositiveButton(R.string.restore_write_support,
                        (dialog, which) -> openResendLimitSupport(login, email))
                .setNegativeButton(R.string.close, null)
                .create();
        resendResultDialog.setOnDismissListener(dialog -> {
            if (resendResultDialog == dialog) resendResultDialog = null;
        });
        resendResultDialog.show();
    }

    private void openResendLimitSupport(String login, String email) {
        // The support address comes from the recovery-support extra when that is non-blank.
        // Otherwise it comes from WebApi, except in hosting mode, where it stays empty and an
        // unavailable message is shown.
        String supportMail = getIntent().getStringExtra(AccountBranding.EXTRA_RECOVERY_SUPPORT_EMAIL);
        if (TextUtils.isEmpty(supportMail) || supportMail.trim().isEmpty()) {
            supportMail = reg_hosting ? "" : WebApi.getSupportMail(this);
        }
        if (TextUtils.isEmpty(supportMail)) {
            resendSupportFallbackDialog = new MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.registration_support_unavailable)
                    .setPositiveButton(R.string.close, null)
                    .create();
            resendSupportFallbackDialog.show();
            return;
        }
        // The installed versionName replaces the version from the launch extras whenever it can be
        // read and is non-empty.
        String appVersion = version_code;
        try {
            String installedVersion = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            if (!TextUtils.isEmpty(installedVersion)) appVersion = installedVersion;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String subject = getString(R.string.registration_resend_support_subject);
        String body = getString(R.string.registration_resend_support_body, login, email,
                getApplicationInfo().loadLabel(getPackageManager()), appVersion);
        // Subject and body go both into the encoded mailto URI and into the extras, for mail apps
        // that read either one.
        Uri mailto = Uri.parse("mailto:" + Uri.encode(supportMail)
                + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body));
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, mailto);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportMail});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // When no activity matches, or starting it throws, the request details are offered for
            // copying instead.
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(sendIntent,
                        getString(R.string.restore_write_support)));
                return;
            }
        } catch (ActivityNotFoundException | SecurityException exception) {
            Logger.e(Tag, "Cannot open email client", exception, false);
        }
        showResendSupportWithoutEmail(supportMail, subject, body);
    }

    /**
     * Lets the user copy the full request text (subject and body separated by a blank line) or the
     * address alone when no mail app can be opened.
     */
    private void showResendSupportWithoutEmail(String supportMail, String subject, String body) {
        View view = getLayoutInflater().inflate(R.layout.account_no_email_dialog, null);
        ((TextView) view.findViewById(R.id.no_email_message)).setText(
                getString(R.string.registration_support_no_email_message, supportMail));
        resendSupportFallbackDialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.restore_no_email_title)
                .setView(view)
                .create();
        view.findViewById(R.id.no_email_copy_request).setOnClickListener(v ->
                copyResendSupport(getString(R.string.restore_request_clipboard_label),
                        subject + "\n\n" + body));
        view.findViewById(R.id.no_email_copy_address).setOnClickListener(v ->
                copyResendSupport(getString(R.string.restore_email_clipboard_label), supportMail));
        // The local copy keeps the close button bound to this dialog even if the field is later
        // replaced or cleared.
        AlertDialog dialog = resendSupportFallbackDialog;
        view.findViewById(R.id.no_email_close).setOnClickListener(v -> dialog.dismiss());
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The copied toast appears only when the clipboard service is available.
     */
    private void copyResendSupport(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
            CustomTools.ShowToast(this, getString(R.string.restore_copied));
        }
    }

    /**
     * Скрываем форму регистрации и показываем окно ввода кода подтверждения
     *
     * @param email - email пользователя
     */
    private void ConfirmRegistration(final String login, final String pass, final String email) {
        // Rebuilds the code entry dialog from scratch on every call. The form is hidden with
        // INVISIBLE, so its layout is kept for a later return through register-again.
        if (isFinishing() || isDestroyed()) return;
        findViewById(R.id.registration_form_root).setVisibility(View.INVISIBLE);
        if (code_dlg != null) { // Закрываем окно ввода кода если оно было открыто
            if (code_dlg.isShowing()) code_dlg.dismiss();
        }
        final View dialog_update = View.inflate(this, R.layout.account_confirmation_content, null);
        InsetsHelper.setInsets(dialog_update.findViewById(R.id.confirm_code_root));

        // edit_code must be bound here before getPreparedConfirmCode can read it.
        edit_code = dialog_update.findViewById(R.id.edit_reg_code);
        titleText = dialog_update.findViewById(R.id.text_reg_code);
        footerText = dialog_update.findViewById(R.id.footer);
        titleText.setText(getString(R.string.account_check_email_title));
        footerText.setText(getString(R.string.account_check_email_message, email));
        dialog_update.findViewById(R.id.btn_confirm).setOnClickListener(v -> confirmRegistrationCode(login));
        // Both the IME Done action and a hardware Enter key release submit the code. Other actions
        // return false so default handling proceeds.
        edit_code.setOnEditorActionListener((v, actionId, event) -> {
            boolean imeConfirm = actionId == EditorInfo.IME_ACTION_DONE;
            boolean keyboardConfirm = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP;
            if (imeConfirm || keyboardConfirm) {
                confirmRegistrationCode(login);
                return true;
            }
            return false;
        });
        AccountBranding.apply(this, dialog_update, logo_caption);
        // Обработка текста по поиску e-mail и изменения его цвета на жирный
        if (!TextUtils.isEmpty(email)) {
            // Only the first occurrence of the e-mail in the footer is styled. If the e-mail
            // starts at index 20 and is 16 characters long, indices 20 to 36 become bold in the
            // title colour.
            SpannableString ss = new SpannableString(footerText.getText());
            int idx = ss.toString().indexOf(email);
            if (idx >= 0) {
                ss.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(titleText.getCurrentTextColor()), idx, idx + email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                footerText.setText(ss);
            }
        }
        TextView resendLink = dialog_update.findViewById(R.id.reg_code_again);
        // The action colour is the resend link's colour in the enabled state, falling back to its
        // current text colour.
        int actionColor = resendLink.getLinkTextColors().getColorForState(
                new int[]{android.R.attr.state_enabled}, resendLink.getCurrentTextColor());
        styleConfirmationAction(dialog_update.findViewById(R.id.reg_code_again),
                R.string.account_confirmation_resend, footerText.getCurrentTextColor(), actionColor);
        styleConfirmationAction(dialog_update.findViewById(R.id.reg_code_cancel),
                R.string.account_confirmation_login, footerText.getCurrentTextColor(), actionColor);
        styleConfirmationAction(dialog_update.findViewById(R.id.write_support),
                R.string.account_confirmation_support, footerText.getCurrentTextColor(), actionColor);
        styleConfirmationAction(dialog_update.findViewById(R.id.reg_again),
                R.string.account_confirmation_reset, footerText.getCurrentTextColor(), actionColor);
        // Если нажали "Отмена"
        cancelRegistration = dialog_update.findViewById(R.id.reg_code_cancel);// отмена процесса регистрации
        // After confirmation, the stored registration is cleared and the activity finishes with
        // the reset flag that resetRegistration put in the result.
        cancelRegistration.setOnClickListener(v -> new MaterialAlertDialogBuilder(this).setMessage(R.string.registration_cancel_alert).setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
            resetRegistration();
            finish();
        }).setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> {
        }).show());
        // Если нажали "Код не пришел повторить"
        new_code = dialog_update.findViewById(R.id.reg_code_again);
        new_code.setTypeface(null, Typeface.NORMAL);
        new_code.setOnClickListener(rsv -> resendCode(login, pass, email));
        // Если нажали "Отмена" - данные запроса не правильные
        registration_again = dialog_update.findViewById(R.id.reg_again);// регистрация заново
        registration_again.setTypeface(null, Typeface.NORMAL);
        registration_again.setOnClickListener(v -> {
            registration_again.setTypeface(null, Typeface.NORMAL);
            // Confirming clears the stored registration and empties the form, then closes the code
            // dialog and shows the form again inside the same activity.
            new MaterialAlertDialogBuilder(this).setMessage(R.string.registration_alert).setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
                resetRegistration(); // Восстановление параметров не подтвержденной регистрации
                if (code_dlg != null) code_dlg.dismiss(); // Закрываем диалоговое окно
                findViewById(R.id.registration_form_root).setVisibility(View.VISIBLE);
            }).setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> {
                registration_again.setTypeface(null, Typeface.NORMAL);
                dialog.cancel();
            }).show();
        });
        //Если нажали "Техподдержка"
        write_to_support = dialog_update.findViewById(R.id.write_support);
        // In hosting mode the support link is blanked and disabled instead of opening a mail
        // chooser.
        if (!reg_hosting) {
            write_to_support.setTypeface(null, Typeface.NORMAL);
            write_to_support.setOnClickListener(v -> {
                write_to_support.setTypeface(null, Typeface.NORMAL);
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("mailto:"));
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{WebApi.getSupportMail(getApplicationContext())});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.registration_write_support_subj));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.login_lgt_login) + " - " + login + "\r\nE-mail - " + email + "\r\n"
                        + getText(R.string.registration_confirm_problem) + "\r\n");
                startActivity(Intent.createChooser(sendIntent, ""));
                write_to_support.setTypeface(null, Typeface.NORMAL);
            });
        } else {
            write_to_support.setText("");
            write_to_support.setEnabled(false);
        }

        // setClickable(false) runs after the click listeners, which made the views clickable. A
        // tap then reaches a listener only through the annotated span, whose onClick calls
        // performClick.
        TextView[] links = {new_code, registration_again, cancelRegistration, write_to_support};
        for (TextView link : links) {
            link.setMovementMethod(LinkMovementMethod.getInstance());
            link.setClickable(false);
            link.setLongClickable(false);
        }
        //Окно ввода кода
        code_dlg = new Dialog(this, R.style.LgtAccountFullScreenDialog);
        code_dlg.setContentView(dialog_update);// Содержимое диалогового окна
        code_dlg.setCanceledOnTouchOutside(false);
        // Back and cancel are allowed, but the cancel listener closes the whole app task rather
        // than returning to the form.
        code_dlg.setCancelable(true);
        code_dlg.setOnCancelListener(dialog -> closeApplicationFromConfirmation());
        code_dlg.setOnShowListener(dialog -> {
            Window window = code_dlg.getWindow();
            if (window != null) {
                WindowCompat.enableEdgeToEdge(window);
                InsetsHelper.setStatusBarsColor(window, app_theme);
            }
        });
        // The dialog is shown only if the activity is still alive, because this method can run
        // from background-thread callbacks.
        if (!isFinishing() && !isDestroyed()) code_dlg.show();
    }

    /**
     * getText keeps the annotation spans of the string resource. Each span marked role=action gets
     * the action colour, a medium sans-serif typeface and a click handler, and the rest of the
     * text takes textColor.
     */
    private void styleConfirmationAction(TextView target, int labelRes, int textColor, int actionColor) {
        SpannableString text = new SpannableString(getText(labelRes));
        Annotation[] annotations = text.getSpans(0, text.length(), Annotation.class);
        for (Annotation annotation : annotations) {
            if ("role".equals(annotation.getKey()) && "action".equals(annotation.getValue())) {
                text.setSpan(new ForegroundColorSpan(actionColor), text.getSpanStart(annotation),
                        text.getSpanEnd(annotation), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new TypefaceSpan("sans-serif-medium"), text.getSpanStart(annotation),
                        text.getSpanEnd(annotation), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // A tap on the span triggers the view's own click listener, so the
                        // annotated part acts as the link.
                        view.performClick();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // The click span repaints in the action colour without the default
                        // underline.
                        ds.setColor(actionColor);
                        ds.setUnderlineText(false);
                    }
                }, text.getSpanStart(annotation), text.getSpanEnd(annotation),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        target.setTextColor(textColor);
        target.setLinkTextColor(actionColor);
        target.setText(text, TextView.BufferType.SPANNABLE);
    }

    private void confirmRegistrationCode(String login) {
        // Requires at least four digits after stripping: 12-34 gives 1234 and passes, while 1a2b
        // gives 12 and is rejected before any request.
        String preparedCode = getPreparedConfirmCode();
        if (preparedCode.length() < 4) {
            new MaterialAlertDialogBuilder(this).setTitle(R.string.error).setMessage(R.string.registration_code_less).setIcon(R.drawable.ic_warning_dialog_material).setPositiveButton(R.string.i_agree_button, null).show();
            return;
        }
        new Thread(() -> {
            // Отправка кода подтверждения на сервер
            Map<String, String> postData = new HashMap<>();
            postData.put("username", login);
            postData.put("n", preparedCode);
            final String response = HttpTools.get_https_post_response(this, WebApi.getRegAccountEndPhpPath(getApplicationContext()), postData);
            // A null response shows nothing. The string 1000 counts as success and calls
            // accountActivated with -1, which keeps any checkimei learnt earlier.
            if (isFinishing()) return;
            runOnUiThread(() -> {
                if (response == null) return;
                if (response.equalsIgnoreCase("1000")) {
                    accountActivated(-1);
                } else {
                    // The error dialog, with text from Connection.TranslateConfirmCode, appears
                    // only while the activity is in the foreground.
                    if (isStart) {
                        final View dialog_update = View.inflate(this, R.layout.alert_message, null);
                        TextView text_alert = dialog_update.findViewById(R.id.text_alert);
                        text_alert.setText(Connection.TranslateConfirmCode(this, response));
                        if (app_theme == 1) {
                            text_alert.setTextColor(getResources().getColor(R.color.color_text));
                        }
                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
                        dialog.setView(dialog_update);
                        dialog.setTitle(getString(R.string.registration_alert_title));
                        dialog.setNegativeButton(getString(R.string.close), (dialog1, which) -> dialog1.dismiss());
                        dialog.show();
                    }
                }
            });
        }).start();
    }

    /**
     * For example, " User1 " becomes "user1". The same value is sent to the server, so it always
     * receives the trimmed lowercase form.
     */
    private String getPreparedLogin() {
        if (loginEdit.getText() == null) return "";
        return loginEdit.getText().toString().trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps only the ASCII digits of the code field, dropping spaces, dashes and letters.
     */
    private String getPreparedConfirmCode() {
        if (edit_code.getText() == null) return "";
        String source = edit_code.getText().toString();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            char value = source.charAt(i);
            if (value >= '0' && value <= '9') digits.append(value);
        }
        return digits.toString();
    }

    /**
     * Регистрируем событие нажатия клавиши "Назад"
     */
    private void setOnBackPressed() {
        // The callback is always enabled, so every Back press goes through onBackCallBack instead
        // of the default finish.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackCallBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    //Событие, вызываемое при нажатии на клавишу "Назад"
    private void onBackCallBack() {
        // Back is ignored while activation is pending, leaving the activation dialog's OK as the
        // only way out. Otherwise the resend screen is cancelled back to code entry, the code
        // dialog closes the app task, and the plain form finishes normally.
        if (activationPending) return;
        if (resendDialog != null && resendDialog.isShowing()) {
            resendDialog.cancel();
        } else if (code_dlg != null && code_dlg.isShowing()) {
            closeApplicationFromConfirmation();
        } else {
            finish();
        }
    }

    /**
     * Clears the stored pending registration, zeroes the resend counter, removes two related keys
     * and empties the form.
     */
    private void resetRegistration() {
        pendingResendMessage = 0;
        settings_editor.putInt("reg_state", -1).putString("pref_lgt_login", "")
                .putString("pref_lgt_passwd", "").putString("pref_lgt_email", "")
                .putInt("code_limit", 0).remove("old_login").remove("auth2_show").commit();
        registrationReset = true;
        // Removing the event extra keeps a recreated activity from reopening the confirmation
        // dialog through the event check in onCreate.
        getIntent().removeExtra("event");
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra(EXTRA_REGISTRATION_RESET, true));
        loginEdit.setText("");
        passwordEdit.setText("");
        emailEdit.setText("");
        loginLayout.setError(null);
        passwordLayout.setError(null);
        emailLayout.setError(null);
        updateRegistrationButtonState();
    }

    /**
     * Dismisses every dialog first, then finishes all activities of this affinity and removes the
     * task.
     */
    private void closeApplicationFromConfirmation() {
        dismissRegistrationDialogs();
        setResult(Activity.RESULT_CANCELED);
        finishAffinity();
        finishAndRemoveTask();
    }

    /**
     * Each reference is nulled after dismissal, so a second call (from finish and then onDestroy)
     * does nothing.
     */
    private void dismissRegistrationDialogs() {
        if (activationDialog != null) {
            activationDialog.dismiss();
            activationDialog = null;
        }
        if (resendSupportFallbackDialog != null) {
            resendSupportFallbackDialog.dismiss();
            resendSupportFallbackDialog = null;
        }
        if (resendResultDialog != null) {
            resendResultDialog.dismiss();
            resendResultDialog = null;
        }
        if (code_dlg != null) {
            if (code_dlg.isShowing()) code_dlg.dismiss();
            code_dlg = null;
        }
        if (resendDialog != null) {
            if (resendDialog.isShowing()) resendDialog.dismiss();
            resendDialog = null;
        }
    }

    @Override
    public void finish() {
        // Every finish path, including the activation OK button and register-cancel, closes the
        // dialogs before the activity goes away.
        dismissRegistrationDialogs();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Pending resend callbacks are removed first, so none can reopen a dialog after the
        // dialogs are dismissed.
        resendHandler.removeCallbacksAndMessages(null);
        dismissRegistrationDialogs();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three values are read back at the start of onCreate.
        outState.putBoolean(EXTRA_REGISTRATION_RESET, registrationReset);
        outState.putBoolean("activation_pending", activationPending);
        outState.putInt("activation_checkimei", activationCheckImei);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isStart must be set before the dialog helpers below, because they return early while it
        // is false.
        isStart = true;
        // A pending activation only reopens its dialog and skips the account query.
        if (activationPending) {
            showActivationDialog();
            return;
        }
        showPendingResendResult();
        // Queries account info with the stored credentials and device id. A result of 1000 marks
        // the account active, with checkimei 0 when the field is null. JSON errors are only
        // printed.
        Connection.TaskAccountInfoThread accountInformation = new Connection.TaskAccountInfoThread(getApplicationContext());
        accountInformation.delegate = response -> {
            if (response == null || response.equals("") || isFinishing()) return;
            try {
                JSONObject json = new JSONObject(response);
                if (json.getString("result").equals("1000")) {
                    int checkimei = json.isNull("checkimei") ? 0 : json.getInt("checkimei");
                    // Activation handling is posted to the UI thread because it builds dialogs.
                    runOnUiThread(() -> accountActivated(checkimei));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
        accountInformation.setParams(settings.getString("pref_lgt_login", ""),
                settings.getString("pref_lgt_passwd", ""),
                Connection.getCurrentLocale(this), getRegistrationDeviceId());
        accountInformation.start();
    }

    private void accountActivated(int checkimei) {
        // Ignored unless the stored registration is still pending with reg_state 2, so a reset or
        // completed registration cannot trigger it. A negative checkimei keeps the value already
        // known.
        if (isFinishing() || isDestroyed() || settings.getInt("reg_state", -1) != 2) return;
        activationPending = true;
        if (checkimei >= 0) activationCheckImei = checkimei;
        showActivationDialog();
    }

    private void showActivationDialog() {
        // When the activity is paused, nothing is shown; activationPending makes onResume call
        // this again.
        if (!isStart || isFinishing() || isDestroyed()) return;
        if (activationDialog != null && activationDialog.isShowing()) return;
        hideKeyboard(this);
        // Any waiting resend message is dropped, so it cannot appear alongside or after
        // activation.
        pendingResendMessage = 0;
        String serviceName = AccountBranding.resolveServiceName(this, reg_hosting);
        // An empty service name from AccountBranding selects the hosting wording; otherwise the
        // name is inserted into the message.
        String message = TextUtils.isEmpty(serviceName)
                ? getString(R.string.registration_account_active_hosting)
                : getString(R.string.registration_account_active_message, serviceName);
        activationDialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.registration_account_active_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // OK marks the registration complete with reg_state 0, returns result code
                    // 10003 with finish_state 0 and checkimei when known, then finishes.
                    settings_editor.putInt("reg_state", 0).commit();
                    Intent result = new Intent();
                    result.putExtra("finish_state", 0);
                    if (activationCheckImei >= 0) result.putExtra("checkimei", activationCheckImei);
                    setResult(10003, result);
                    finish();
                })
                .create();
        activationDialog.show();
    }

    private String getRegistrationDeviceId() {
        // The intent extra takes precedence; an empty or missing extra uses the pref_imei
        // preference, which itself defaults to an empty string.
        String id = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_DEVICE_ID);
        return id == null || id.isEmpty() ? settings.getString("pref_imei", "") : id;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so background callbacks defer their dialogs until the next onResume.
        isStart = false;
    }

    /**
     * Проверка на валидность e-mail
     *
     * @param target - строка с проверяемым email
     * @return - результат проверки
     */
    public static boolean isValidEmail(CharSequence target) {
        // Empty or null input is invalid; anything else must fully match the platform's
        // EMAIL_ADDRESS pattern.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Скрытие клавиатуры
     *
     * @param activity - активность
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        // Falls back to a new unattached view when nothing has focus, so the call always has a
        // view whose token it can pass.
        if (focusedView == null) focusedView = new View(activity);
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Задание на регистрацию нового пользователя в отдельном потоке выполнения
     */
    class TaskRegistration extends Thread {
        /**
         * Request values are captured on the main thread when the task is created, so the worker
         * never reads the form views.
         */
        private String login, password, email, app_version, hostname, news;

        TaskRegistration(String login, String password, String email, String app_version, String hostname, String news) {
            this.login = login;
            this.password = password;
            this.email = email;
            this.app_version = app_version;
            this.hostname = hostname;
            this.news = news;
        }

        @Override
        public void run() {
            super.run();
            // Form values, the locale, the device id from Connection and the stored country code
            // (default ru) go in one POST; the password is sent as typed.
            Map<String, String> postData = new HashMap<>();
            postData.put("username", login);
            postData.put("passwd", password);
            postData.put("email", email);
            postData.put("dev", app_version);
            postData.put("hostname", hostname);
            postData.put("sendnews", news);
            postData.put("lang", Connection.getCurrentLocale(getApplicationContext()));
            postData.put("appid", Connection.getDeviceId(Activity_Registration.this));
            postData.put("cc", settings.getString("pref_country", "ru"));
            String urlAddress = WebApi.getRegAccountPhpPath(getApplicationContext());
            final String response = HttpTools.get_https_post_response(Activity_Registration.this, urlAddress, postData);
            // If the activity is finishing when the response arrives, nothing further runs,
            // including the isRegPressed reset.
            if (isFinishing()) return;
            runOnUiThread(() -> {
                if (response != null) {
                    // The response string 1000 means success; anything else is translated by
                    // Connection.TranslateRegistrationCode into an error message.
                    if (response.equalsIgnoreCase("1000")) {
                        registrationReset = false;
                        // Success replaces any earlier reset result with a plain cancelled result
                        // and stores the pending registration before the code dialog opens.
                        setResult(Activity.RESULT_CANCELED);
                        settings_editor.putInt("reg_state", 2);
                        settings_editor.putString("pref_lgt_login", login);
                        settings_editor.putString("pref_lgt_passwd", password);
                        settings_editor.putString("pref_lgt_email", email);
                        settings_editor.putString("m_platform", monitoring_system);
                        settings_editor.commit();
                        ConfirmRegistration(login, password, email);
                    } else {
                        // The error dialog appears only in the foreground; a failure to show it is
                        // logged and ignored.
                        if (isStart) {
                            final View dialog_update = View.inflate(Activity_Registration.this, R.layout.alert_message, null);
                            TextView text_alert = dialog_update.findViewById(R.id.text_alert);
                            text_alert.setText(Connection.TranslateRegistrationCode(Activity_Registration.this, response));
                            if (app_theme == 1) {
                                text_alert.setTextColor(getResources().getColor(R.color.color_text));
                            } else {
                                text_alert.setTextColor(Color.WHITE);
                            }
                            final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(Activity_Registration.this);
                            dialog.setView(dialog_update);
                            dialog.setTitle(getString(R.string.registration_alert_title));
                            dialog.setNegativeButton(getString(R.string.close), (dialog1, which) -> dialog1.dismiss());
                            try {
                                dialog.show();
                            } catch (Exception e) {
                                Logger.i(Tag, "Unable show alert dialog. Error registration", true);
                            }
                        }
                    }
                }
                // Runs after success, failure and a null response alike, re-enabling the button
                // according to the form state.
                isRegPressed = false;
                updateRegistrationButtonState();
            });
        }
    }
}
