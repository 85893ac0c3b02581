/*
 * Shows a screen built from two string extras, a login and an identifier, and offers two ways out.
 * The back arrow, the "try another" button and system back all close the screen with RESULT_OK.
 * The support button composes an email to the address from WebApi.getSupportMail. The email body
 * holds the login, the identifier, the app label and the app version. If no app can send it, a
 * dialog lets the user copy either the request text or the address to the clipboard.
 */
package com.app.lgtlogin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.app.lgtregistration.AccountBranding;
import com.app.lgtregistration.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.constants.ContextUtils;
import com.lib.constants.InsetsHelper;
import com.lib.customtools.WebApi;

public class IdentifierConflictActivity extends AppCompatActivity {
    /**
     * Both extras are optional; a missing one becomes an empty string in onCreate.
     */
    public static final String EXTRA_LOGIN = "identifier_conflict_login";
    public static final String EXTRA_IDENTIFIER = "identifier_conflict_identifier";

    private String enteredLogin;
    private String identifier;

    @Override
    protected void attachBaseContext(Context newBase) {
        // super receives the context returned by ContextUtils.setLocale, so later getString calls
        // resolve through it; SplitCompat.installActivity runs only after the base context is
        // attached.
        super.attachBaseContext(ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_identifier_conflict_content);
        WindowCompat.enableEdgeToEdge(getWindow());

        View root = findViewById(R.id.identifier_conflict_root);
        InsetsHelper.setInsets(root);
        AccountBranding.apply(this, root, null);

        enteredLogin = getIntent().getStringExtra(EXTRA_LOGIN);
        identifier = getIntent().getStringExtra(EXTRA_IDENTIFIER);
        // Defaulting to "" matters because the values are format arguments in buildRequestText,
        // where a null would print as the word "null".
        if (enteredLogin == null)
            enteredLogin = "";
        if (identifier == null)
            identifier = "";

        findViewById(R.id.account_back_button).setOnClickListener(view -> returnToLogin());
        findViewById(R.id.identifier_conflict_try_another).setOnClickListener(view -> returnToLogin());
        findViewById(R.id.identifier_conflict_support).setOnClickListener(view -> openSupportEmail());
        // The callback is created enabled, so system back goes through returnToLogin and yields
        // the same result as the on-screen buttons.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                returnToLogin();
            }
        });
    }

    /**
     * Every exit path on this screen ends here, so the caller gets RESULT_OK with no data and
     * cannot tell which control was used.
     */
    private void returnToLogin() {
        setResult(RESULT_OK);
        finish();
    }

    private void openSupportEmail() {
        String to = WebApi.getSupportMail(this);
        String subject = getString(R.string.identifier_conflict_email_subject);
        String body = buildRequestText();

        // Each part is encoded on its own, so spaces, '&', '?' or line breaks in the subject or
        // body cannot split the mailto query; a newline in the body becomes %0A.
        Uri mailUri = Uri.parse(
                "mailto:" + Uri.encode(to) +
                        "?subject=" + Uri.encode(subject) +
                        "&body=" + Uri.encode(body));
        Intent intent = new Intent(Intent.ACTION_SENDTO, mailUri);
        // resolveActivity returns null when no installed app handles ACTION_SENDTO for this URI,
        // and then the clipboard dialog is used instead.
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(Intent.createChooser(intent,
                    getString(R.string.identifier_conflict_contact_support)));
        else
            showNoEmailClientDialog(to, subject, body);
    }

    private String buildRequestText() {
        // If the package lookup throws or versionName is null, the version stays empty and the
        // request text is still built.
        String appVersion = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null)
                appVersion = info.versionName;
        } catch (Exception ignored) {
        }
        // The argument order (login, identifier, app label, version) must match the placeholders
        // in identifier_conflict_email_body.
        return getString(R.string.identifier_conflict_email_body,
                enteredLogin,
                identifier,
                getApplicationInfo().loadLabel(getPackageManager()),
                appVersion);
    }

    /**
     * The positive button copies the subject, a blank line and the body as one text; the neutral
     * button copies only the address; the negative button has no listener and just dismisses.
     */
    private void showNoEmailClientDialog(String to, String subject, String body) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.identifier_conflict_no_email_title)
                .setMessage(getString(R.string.identifier_conflict_no_email_message, to))
                .setPositiveButton(R.string.identifier_conflict_copy_request, (dialog, which) ->
                        copyToClipboard(
                                getString(R.string.identifier_conflict_request_clipboard_label),
                                subject + "\n\n" + body))
                .setNeutralButton(R.string.identifier_conflict_copy_email, (dialog, which) ->
                        copyToClipboard(
                                getString(R.string.identifier_conflict_email_clipboard_label),
                                to))
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and the user gets no
        // feedback.
        if (clipboard != null)
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
