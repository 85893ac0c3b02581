/*
 * Reuses the login layout as a form that checks and saves a new password for the login held by
 * PasswordUpdateViewModel. The name field shows that login and cannot be edited, unrelated
 * sections are hidden, and the operator-prefix field is repurposed as a numeric second-factor
 * input. The button and keyboard actions call verify, which passes the texts to the model. The
 * model's state LiveData then drives field enabling, the button text, error messages and the
 * RESULT_OK finish on SUCCESS. The busy flag is written only by that observer and read by
 * updateButton; back cancels the pending request and finishes without a result, so the caller sees
 * RESULT_CANCELED.
 */
package com.app.lgtlogin;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.ViewModelProvider;

import com.app.lgtregistration.AccountBranding;
import com.app.lgtregistration.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.constants.InsetsHelper;

public final class PasswordUpdateActivity extends AppCompatActivity {
    private PasswordUpdateViewModel model;
    private TextInputEditText password;
    private TextInputEditText secondFactor;
    private TextInputLayout passwordLayout;
    private TextInputLayout secondFactorLayout;
    private MaterialButton submit;
    /**
     * True only while the model state is LOADING; it blocks the submit button and both inputs.
     */
    private boolean busy;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Connection.initLocale(this);
        setContentView(R.layout.account_login_content);
        WindowCompat.enableEdgeToEdge(getWindow());
        View root = findViewById(R.id.login_form_root);
        InsetsHelper.setInsets(root);
        AccountBranding.apply(this, root, null, getIntent().getBooleanExtra("reg_hosting", false));
        // The model is scoped to this activity, so its state and any running request survive
        // recreation such as a rotation.
        model = new ViewModelProvider(this).get(PasswordUpdateViewModel.class);

        TextView title = findViewById(R.id.account_action_title);
        title.setText(R.string.account_update_password);
        TextView caption = findViewById(R.id.login_caption_view);
        caption.setText(getString(R.string.account_signed_in_description, model.login));

        TextInputEditText name = findViewById(R.id.name_edit);
        name.setText(model.login);
        name.setEnabled(false);
        password = findViewById(R.id.password_edit);
        // The candidate password is filled in only on first creation, because on recreation the
        // field's restored text is kept; the extra is then dropped from the activity's intent.
        if (savedInstanceState == null && getIntent().hasExtra("candidate_password")) {
            password.setText(getIntent().getStringExtra("candidate_password"));
            getIntent().removeExtra("candidate_password");
        }
        passwordLayout = findViewById(R.id.password_layout);
        // This field is the second-factor code, not an operator prefix; updateButton requires it
        // only while it is visible, which the observer turns on for SECOND_FACTOR.
        secondFactor = findViewById(R.id.operator_prefix_edit);
        secondFactorLayout = findViewById(R.id.operator_prefix_layout);
        secondFactorLayout.setHint(R.string.account_second_factor);
        secondFactorLayout.setPlaceholderText(null);
        secondFactor.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        secondFactor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Every id here must exist in account_login_content, since a missing view makes
        // findViewById return null and setVisibility throw.
        for (int id : new int[]{R.id.alternative_login_section, R.id.access_code_help, R.id.imei_main_layout,
                R.id.policy_check, R.id.signup_button, R.id.delete_account_button,
                R.id.empty_layout_add_device, R.id.account_update_password_button,
                R.id.account_deletion_notice, R.id.lost_paswword_button})
            findViewById(id).setVisibility(View.GONE);
        submit = findViewById(R.id.signin_button);
        submit.setText(R.string.account_verify_save);
        submit.setOnClickListener(view -> verify());
        // Done on the password moves focus to the code field when it is shown, otherwise it
        // submits; other actions return false so the default handling still runs.
        password.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            if (secondFactorLayout.getVisibility() == View.VISIBLE)
                secondFactor.requestFocus();
            else
                verify();
            return true;
        });
        secondFactor.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            verify();
            return true;
        });
        // One watcher serves both fields, so any edit clears the password error and rechecks
        // whether the button can be enabled.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                passwordLayout.setError(null);
                updateButton();
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        };
        password.addTextChangedListener(watcher);
        secondFactor.addTextChangedListener(watcher);
        findViewById(R.id.account_back_button).setOnClickListener(view -> cancel());
        // System back behaves like the back arrow: it drops the pending result and leaves with no
        // result set.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                cancel();
            }
        });

        // LiveData delivers the current value when the observer becomes active, so after
        // recreation the last state, such as LOADING, is applied again.
        model.state.observe(this, state -> {
            busy = state == PasswordUpdateViewModel.State.LOADING;
            password.setEnabled(!busy);
            secondFactor.setEnabled(!busy);
            submit.setText(busy ? R.string.account_verifying_password : R.string.account_verify_save);
            // On SUCCESS the activity finishes with RESULT_OK and returns before the error and
            // button handling below.
            if (state == PasswordUpdateViewModel.State.SUCCESS) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            // Once the code field is visible, updateButton keeps submit disabled until a code is
            // typed.
            if (state == PasswordUpdateViewModel.State.SECOND_FACTOR) {
                secondFactorLayout.setVisibility(View.VISIBLE);
                secondFactor.requestFocus();
            } else if (state == PasswordUpdateViewModel.State.REJECTED)
                passwordLayout.setError(getString(R.string.login_confirm_answ_1002));
            else if (state == PasswordUpdateViewModel.State.TEMPORARY_ERROR)
                passwordLayout.setError(getString(R.string.account_password_check_failed));
            else if (state == PasswordUpdateViewModel.State.OTHER
                    || state == PasswordUpdateViewModel.State.STALE)
                passwordLayout.setError(getString(R.string.account_password_not_saved));
            updateButton();
        });
        updateButton();
    }

    /**
     * For example, in SECOND_FACTOR with password "abc" and an empty code the button is disabled;
     * typing any digit enables it, unless a request is already running.
     */
    private void updateButton() {
        submit.setEnabled(!busy
                && !model.login.isEmpty()
                && password.getText() != null && !password.getText().toString().isEmpty()
                && (secondFactorLayout.getVisibility() != View.VISIBLE
                || secondFactor.getText() != null && !secondFactor.getText().toString().isEmpty()));
    }

    private void verify() {
        // Keyboard actions bypass the button, so its enabled state is checked again here to block
        // empty or duplicate submissions.
        if (!submit.isEnabled()) return;
        model.verify(password.getText().toString(),
                secondFactor.getText() == null ? "" : secondFactor.getText().toString());
    }

    /**
     * Raising the model's generation first means a reply that arrives after the screen closes is
     * ignored.
     */
    private void cancel() {
        model.cancelPendingRequest();
        finish();
    }
}
