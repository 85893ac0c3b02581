/*
 * Runs a two-step password recovery screen: the user asks for a code with an email (and, when
 * shown, a server), then enters the received code with a new password. Both network calls go
 * through RestoreViewModel, and a single observer parses each reply into a CodeResult and switches
 * the visible step. After a successful code request, the reply, email and server are saved in
 * default SharedPreferences, so reopening the screen resumes at the password step. The saved code
 * is then sent with the change request. Errors appear under a field or in a general error text and
 * are cleared when the user types.
 */
package com.app.restorepass;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.ViewModelProvider;

import com.app.lgtregistration.AccountBranding;
import com.app.lgtregistration.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.constants.InsetsHelper;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class RestorePasswordActivity extends AppCompatActivity {
    private static final String TAG = "RestorePasswordActivity";
    /**
     * These three preference keys are written together after a successful code request. They are
     * removed together after a password change or a restart.
     */
    private static final String PASS_REQUEST = "password_code_request";
    private static final String USER_REQUEST = "user_pass";
    private static final String SERVER_REQUEST = "password_server_request";

    private TextInputEditText emailEdit;
    private TextInputEditText serverEdit;
    private TextInputEditText confirmCodeEdit;
    private TextInputEditText newPassEdit;

    private TextInputLayout emailLayout;
    private TextInputLayout serverLayout;
    private TextInputLayout confirmEditLayout;
    private TextInputLayout newPassLayout;

    private LinearLayout requestLayout;
    private LinearLayout confirmLayout;

    private MaterialButton sendButton;
    private MaterialButton confirmButton;
    private MaterialButton successButton;
    private TextView clearConfirmButton;
    private ProgressBar progressBar;

    private TextView titleView;
    private TextView descriptionView;
    private TextView errorView;

    private SharedPreferences preferences;
    private RestoreViewModel viewModel;
    /**
     * Set only when a password-change reply arrives, and handed to the caller by returnToLogin;
     * both stay null before that.
     */
    private String completedUsername;
    private String completedPassword;

    @Override
    protected void attachBaseContext(Context base) {
        // The locale-wrapped context is attached first, then SplitCompat installs, so this
        // activity can load code and resources from a split module.
        super.attachBaseContext(ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Connection.initLocale(this);
        setContentView(R.layout.account_restore_content);
        WindowCompat.enableEdgeToEdge(getWindow());
        View root = findViewById(R.id.restore_form_root);
        InsetsHelper.setInsets(root);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        emailEdit = findViewById(R.id.name_edit);
        serverEdit = findViewById(R.id.server_edit);
        sendButton = findViewById(R.id.send_button);

        emailLayout = findViewById(R.id.name_layout);
        serverLayout = findViewById(R.id.server_layout);
        requestLayout = findViewById(R.id.request_layout);
        confirmLayout = findViewById(R.id.confirm_layout);
        confirmCodeEdit = findViewById(R.id.answer_edit);
        clearConfirmButton = findViewById(R.id.clear_confirm_button);
        confirmButton = findViewById(R.id.confirm_button);
        successButton = findViewById(R.id.restore_success_button);
        newPassEdit = findViewById(R.id.newpass_edit);
        confirmEditLayout = findViewById(R.id.answer_layout);
        newPassLayout = findViewById(R.id.newpass_layout);

        progressBar = findViewById(R.id.progress);
        titleView = findViewById(R.id.account_action_title);
        descriptionView = findViewById(R.id.account_action_description);
        errorView = findViewById(R.id.restore_error_text);

        findViewById(R.id.restore_forgot_account_data).setOnClickListener(v -> showForgotAccountDataDialog());
        findViewById(R.id.account_back_button).setOnClickListener(v -> finish());
        // Back only finishes, so the caller gets the RESULT_CANCELED set below; only returnToLogin
        // replaces it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        // The ViewModel is scoped to this activity and survives configuration changes, so a reply
        // that arrives after a rotation still reaches the observer registered below.
        viewModel = new ViewModelProvider(this).get(RestoreViewModel.class);
        // The default result stays canceled unless returnToLogin sets RESULT_OK with the
        // credentials.
        setResult(RESULT_CANCELED);

        // The server field is shown only when the "caption" extra is true. Its text is still read
        // and sent when it is hidden, usually as an empty string.
        boolean fromCaption = getIntent() != null && getIntent().getBooleanExtra("caption", false);
        if (!fromCaption) {
            serverLayout.setVisibility(View.GONE);
        }
        Bundle bundle = getIntent() == null ? null : getIntent().getExtras();
        // Falls back to theme 1 when the intent has no extras or no "app_theme" key.
        int appTheme = bundle == null ? 1 : bundle.getInt("app_theme", 1);
        InsetsHelper.setStatusBarsColor(getWindow(), appTheme);
        AccountBranding.apply(this, root, null, fromCaption);

        viewModel.getRequest().observe(this, result -> {
            // Loading is cleared on every emission, null included, so the buttons are re-enabled
            // even when nothing else happens.
            setLoading(false);
            if (result == null) return;
            Logger.v(TAG, "Get request result from model", false);

            // An ErrorRequest stands for a failed call, so its data is never parsed.
            if (result instanceof RestoreViewModel.ErrorRequest) {
                showGeneralError(getString(R.string.no_send_data_error));
                return;
            }

            // A malformed body or an empty array makes parseResult return null, and the same
            // general error is shown as for a failed call.
            CodeResult codeResult = parseResult(result.data);
            if (codeResult == null) {
                showGeneralError(getString(R.string.no_send_data_error));
                return;
            }

            // Any result other than 1000 is an error code from the server
            if (codeResult.result != 1000) {
                showRestoreError(codeResult.result);
                return;
            }

            // action 1: code requested, action 2: password changed
            if (result.action == 1) {
                // The whole CodeResult, including the server's code, is stored so that the confirm
                // click and a later launch can read it. apply() writes in the background.
                preferences.edit()
                        .putString(PASS_REQUEST, new Gson().toJson(codeResult))
                        .putString(USER_REQUEST, textOf(emailEdit))
                        .putString(SERVER_REQUEST, textOf(serverEdit))
                        .apply();
                // false selects the "code just sent" description rather than the "already sent"
                // one used on resume.
                showPasswordStep(false);
                confirmCodeEdit.requestFocus();
            } else if (result.action == 2) {
                completedUsername = codeResult.username;
                // The password is read from the field when the reply arrives, not when the request
                // was sent.
                completedPassword = textOf(newPassEdit);
                // Clearing the keys makes the next launch start again at the request step.
                preferences.edit()
                        .remove(PASS_REQUEST)
                        .remove(USER_REQUEST)
                        .remove(SERVER_REQUEST)
                        .apply();
                showSuccessStep();
            }
        });

        addErrorCleaner(emailEdit, emailLayout);
        addErrorCleaner(serverEdit, serverLayout);
        addErrorCleaner(confirmCodeEdit, confirmEditLayout);
        addErrorCleaner(newPassEdit, newPassLayout);

        sendButton.setOnClickListener(v -> {
            clearErrors();
            // textOf trims, so an email made only of spaces counts as empty and no request is
            // sent.
            if (textOf(emailEdit).isEmpty()) {
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(R.string.field_required));
                return;
            }

            // When offline, a toast is shown and loading is never turned on, so the buttons stay
            // enabled.
            if (!CustomTools.haveNetworkConnection(this, TAG)) {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
                return;
            }

            setLoading(true);
            // Buttons are disabled until the observer clears loading, which blocks double
            // submission.
            viewModel.getRequestCode(textOf(emailEdit), textOf(serverEdit));
        });

        confirmButton.setOnClickListener(v -> {
            clearErrors();
            // Checks run in order and stop at the first failure. For example, a trimmed password
            // "ab" fails the length check, while "abc" passes it.
            if (textOf(confirmCodeEdit).isEmpty()) {
                confirmEditLayout.setError(getString(R.string.answer_code_empty));
                confirmEditLayout.setErrorEnabled(true);
                return;
            }
            if (textOf(newPassEdit).isEmpty()) {
                newPassLayout.setError(getString(R.string.newpass_empty));
                newPassLayout.setErrorEnabled(true);
                return;
            }
            if (textOf(newPassEdit).length() < 3) {
                newPassLayout.setError(getString(R.string.newpass_short));
                newPassLayout.setErrorEnabled(true);
                return;
            }

            if (!CustomTools.haveNetworkConnection(this, TAG)) {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
                return;
            }

            // The code saved from the request step goes along with the code the user typed. A
            // missing, unparsable or code-less stored request stops here without a network call.
            CodeResult storedResult = parseStoredResult(preferences.getString(PASS_REQUEST, ""));
            if (storedResult == null || storedResult.code == null) {
                showGeneralError(getString(R.string.restore_operation_missing));
                return;
            }

            setLoading(true);
            viewModel.changePassword(storedResult.code, textOf(confirmCodeEdit), textOf(newPassEdit), textOf(serverEdit));
        });

        clearConfirmButton.setOnClickListener(v -> restartRecovery());
        successButton.setOnClickListener(v -> returnToLogin());

        // Resume at the password step if a code request is still pending
        CodeResult storedResult = parseStoredResult(preferences.getString(PASS_REQUEST, ""));
        // Any stored request that parses is enough to resume, even one whose code is null; the
        // confirm click checks the code later.
        if (storedResult != null) {
            emailEdit.setText(preferences.getString(USER_REQUEST, ""));
            serverEdit.setText(preferences.getString(SERVER_REQUEST, ""));
            showPasswordStep(true);
        } else {
            showRequestStep();
        }
    }

    /**
     * Each step method sets every container and button visibility, so any step can follow any
     * other without leftover views.
     */
    private void showRequestStep() {
        clearErrors();
        titleView.setText(R.string.restore_access_title);
        descriptionView.setText(R.string.restore_access_description);
        requestLayout.setVisibility(View.VISIBLE);
        confirmLayout.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
        successButton.setVisibility(View.GONE);
    }

    /**
     * fromStoredRequest only picks the description text; the layout is the same either way.
     */
    private void showPasswordStep(boolean fromStoredRequest) {
        clearErrors();
        titleView.setText(R.string.restore_set_password_title);
        descriptionView.setText(fromStoredRequest ? R.string.restore_code_already_sent_description : R.string.restore_code_sent_description);
        requestLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        successButton.setVisibility(View.GONE);
    }

    private void showSuccessStep() {
        clearErrors();
        titleView.setText(R.string.restore_success_title);
        descriptionView.setText(R.string.restore_success_description);
        requestLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        successButton.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the saved request and clears the code and password fields, but keeps the email and
     * server text so the user can resend right away.
     */
    private void restartRecovery() {
        preferences.edit()
                .remove(PASS_REQUEST)
                .remove(USER_REQUEST)
                .remove(SERVER_REQUEST)
                .apply();
        confirmCodeEdit.setText("");
        newPassEdit.setText("");
        showRequestStep();
        emailEdit.requestFocus();
    }

    /**
     * The success button is visible only after a password-change reply, so both extras are
     * normally filled by then.
     */
    private void returnToLogin() {
        Intent data = new Intent();
        data.putExtra("user", completedUsername);
        data.putExtra("pass", completedPassword);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * An intent extra can override the message; otherwise the string resource is used.
     */
    private void showForgotAccountDataDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.restore_forgot_account_dialog_title)
                .setMessage(supportValue(AccountBranding.EXTRA_RECOVERY_SUPPORT_MESSAGE, getString(R.string.restore_forgot_account_dialog_message)))
                .setPositiveButton(R.string.restore_write_support, (dialog, which) -> openSupportEmail())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openSupportEmail() {
        // Each mail part comes from an intent extra or its fallback. Uri.encode keeps characters
        // such as spaces, '&' or '?' in the subject or body from breaking the mailto query.
        String supportEmailAddress = supportValue(AccountBranding.EXTRA_RECOVERY_SUPPORT_EMAIL, WebApi.getSupportMail(this));
        String subject = supportValue(AccountBranding.EXTRA_RECOVERY_SUPPORT_SUBJECT, getString(R.string.restore_forgot_account_email_subject));
        String body = buildSupportRequest();
        Uri mailUri = Uri.parse("mailto:" + Uri.encode(supportEmailAddress)
                + "?subject=" + Uri.encode(subject)
                + "&body=" + Uri.encode(body));
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, mailUri);
        // resolveActivity returns null when no installed app handles the mailto intent. In that
        // case a dialog offers to copy the details instead.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.restore_write_support)));
            return;
        }
        showNoEmailClientDialog(supportEmailAddress, subject, body);
    }

    /**
     * A non-blank custom body wins outright. Otherwise the app label and version are formatted
     * into the string resource, with the version left as "" if the lookup fails or versionName is
     * null.
     */
    private String buildSupportRequest() {
        String customBody = supportValue(AccountBranding.EXTRA_RECOVERY_SUPPORT_BODY, null);
        if (customBody != null) {
            return customBody;
        }
        String appVersion = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo.versionName != null) {
                appVersion = packageInfo.versionName;
            }
        } catch (Exception ignored) {
        }
        return getString(R.string.restore_forgot_account_email_body, getApplicationInfo().loadLabel(getPackageManager()), appVersion);
    }

    /**
     * A blank extra counts as missing, so "   " falls back. A non-blank value is returned
     * untrimmed.
     */
    private String supportValue(String key, String fallback) {
        String value = getIntent() == null ? null : getIntent().getStringExtra(key);
        return (value == null || value.trim().isEmpty()) ? fallback : value;
    }

    /**
     * Touching outside does not dismiss this dialog; its close button does. The request copy joins
     * the subject and body with a blank line.
     */
    private void showNoEmailClientDialog(String email, String subject, String body) {
        View dialogView = getLayoutInflater().inflate(R.layout.account_no_email_dialog, null);
        TextView message = dialogView.findViewById(R.id.no_email_message);
        message.setText(supportValue(AccountBranding.EXTRA_RECOVERY_NO_EMAIL_MESSAGE, getString(R.string.restore_no_email_message)));
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.restore_no_email_title)
                .setView(dialogView)
                .create();
        dialogView.findViewById(R.id.no_email_copy_request).setOnClickListener(v -> {
            copyToClipboard(getString(R.string.restore_request_clipboard_label), subject + "\n\n" + body);
            CustomTools.ShowToast(this, getString(R.string.restore_copied));
        });
        dialogView.findViewById(R.id.no_email_copy_address).setOnClickListener(v -> {
            copyToClipboard(getString(R.string.restore_email_clipboard_label), email);
            CustomTools.ShowToast(this, getString(R.string.restore_copied));
        });
        dialogView.findViewById(R.id.no_email_close).setOnClickListener(v -> dialog.dismiss());
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If the clipboard service is null, nothing is copied, but the caller still shows the
        // "copied" toast.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    /**
     * All three action buttons are disabled together while a request is in flight.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        sendButton.setEnabled(!loading);
        confirmButton.setEnabled(!loading);
        successButton.setEnabled(!loading);
    }

    /**
     * Codes 1037 and 1039 mark the code field, 1040 the password field and 1041 the email field.
     * Codes 1038 and 1042 use the general text, and any other code gets its message from
     * Connection.getTparamError.
     */
    private void showRestoreError(int errorCode) {
        clearErrors();
        switch (errorCode) {
            case 1037:
            case 1039:
                confirmEditLayout.setError(getString(R.string.restore_error_invalid_code));
                break;
            case 1038:
                showGeneralError(getString(R.string.restore_error_code_expired));
                break;
            case 1040:
                newPassLayout.setError(getString(R.string.restore_error_password_short));
                break;
            case 1041:
                emailLayout.setError(getString(R.string.restore_error_email_not_unique));
                break;
            case 1042:
                showGeneralError(getString(R.string.restore_error_attempts_limit));
                break;
            default:
                showGeneralError(Connection.getTparamError(getApplicationContext(), errorCode));
                break;
        }
    }

    /**
     * The message stays visible until clearErrors runs or the user types in a watched field.
     */
    private void showGeneralError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Called before each validation and step change, so a message never carries over from an
     * earlier attempt.
     */
    private void clearErrors() {
        emailLayout.setError(null);
        serverLayout.setError(null);
        confirmEditLayout.setError(null);
        newPassLayout.setError(null);
        errorView.setText(null);
        errorView.setVisibility(View.GONE);
    }

    /**
     * Typing clears only this field's error and hides the general text; the text itself stays
     * until clearErrors runs.
     */
    private void addErrorCleaner(TextInputEditText editText, TextInputLayout layout) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                layout.setError(null);
                errorView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The reply is expected to be a JSON array whose first element holds the CodeResult JSON, for
     * example ["{\"result\":1000,\"code\":\"x\"}"]. Catching RuntimeException also covers Gson
     * syntax errors.
     */
    private CodeResult parseResult(String json) {
        try {
            JSONArray array = new JSONArray(json);
            String item = array.getString(0);
            return new Gson().fromJson(item, CodeResult.class);
        } catch (JSONException | RuntimeException e) {
            Logger.e(TAG, "Unable to parse password recovery response", e, false);
            return null;
        }
    }

    private CodeResult parseStoredResult(String json) {
        // A missing preference reads as "", which returns null here without logging.
        if (json == null || json.isEmpty()) return null;
        try {
            return new Gson().fromJson(json, CodeResult.class);
        } catch (RuntimeException e) {
            Logger.e(TAG, "Unable to parse stored password recovery request", e, false);
            return null;
        }
    }

    private String textOf(TextInputEditText editText) {
        // Returns trimmed text, or "" when the field has no Editable.
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    /**
     * Filled by Gson from the reply and also stored as JSON in preferences. If "result" is absent
     * it stays 0, which is not 1000 and goes to the default error branch.
     */
    public static class CodeResult {
        public int result;
        public String code;
        public String username;
    }
}
