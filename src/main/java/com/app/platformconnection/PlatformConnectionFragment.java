/*
 * Screen for choosing a hosting platform by scanning a QR code or typing its code, with validation
 * and the actual check supplied by the host through PlatformCodeHandler. Scans, the check button
 * and retry all go through submit, which records the code, turns loading on and calls
 * checkPlatform. Loading ends through setLoading or one of the public show methods. The loading,
 * errorKind and lastCode fields drive the view, and renderError and setManualOpen together decide
 * which of the manual panel, manual toggle and error panel are visible.
 */
package com.app.platformconnection;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.lgtregistration.AccountBranding;
import com.app.lgtregistration.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.qrscanner.QrScannerActivity;

public class PlatformConnectionFragment extends Fragment {
    /**
     * isValidCode gates every submission and the check button's enabled state; checkPlatform is
     * called only after loading has been turned on.
     */
    public interface PlatformCodeHandler {
        boolean isValidCode(String platformId);
        void checkPlatform(String platformId);
    }

    /**
     * The error kind is saved as an int under STATE_ERROR, so these values decide how a restored
     * state is read; any value renderError does not list is shown as a network error.
     */
    private static final int ERROR_NONE = 0;
    private static final int ERROR_INVALID_QR = 1;
    private static final int ERROR_NOT_FOUND = 2;
    private static final int ERROR_NETWORK = 3;
    private static final int ERROR_INACTIVE = 4;
    private static final int ERROR_UNAVAILABLE = 5;
    private static final String STATE_MANUAL_OPEN = "platform_manual_open";
    private static final String STATE_ERROR = "platform_error_kind";
    private static final String STATE_LAST_CODE = "platform_last_code";
    private static final String STATE_MANUAL_VALUE = "platform_manual_value";
    /**
     * Set only when the host context implements PlatformCodeHandler; while it is null, submit does
     * nothing and both the scan and check buttons stay disabled.
     */
    @Nullable private PlatformCodeHandler handler;
    private View manualPanel;
    private View progress;
    private View errorPanel;
    private TextView errorTitle;
    private TextView errorMessage;
    private View errorScan;
    private View errorManual;
    private View errorRetry;
    private View manualToggle;
    private View hideManual;
    private MaterialButton scanButton;
    private MaterialButton checkButton;
    private TextInputLayout codeLayout;
    private TextInputEditText codeEdit;
    /**
     * True from submit until the next setLoading(false); it blocks further submits and disables
     * the inputs.
     */
    private boolean loading;
    private int errorKind;
    /**
     * The code most recently passed to submit, which the retry button resends.
     */
    @Nullable private String lastCode;

    /**
     * Registered as a field initializer so it exists before the fragment is created, as
     * registerForActivityResult requires. A cancelled scan or one without data is ignored. An OK
     * result whose text is missing or fails isValidCode, or that arrives with no handler, shows
     * the invalid-QR error.
     */
    private final ActivityResultLauncher<Intent> scanner = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK
                        && result.getData() != null) {
                    String platformId = result.getData().getStringExtra(QrScannerActivity.EXTRA_RESULT);
                    if (platformId != null && handler != null
                            && handler.isValidCode(platformId)) {
                        submit(platformId);
                    } else {
                        showInvalidQr();
                    }
                }
            });

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof PlatformCodeHandler) {
            handler = (PlatformCodeHandler) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared before detaching so later scan results and clicks cannot reach the old activity.
        handler = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_platform_connection, container, false);

        AccountBranding.apply(requireActivity(), view, null, true);
        TextView logo = view.findViewById(R.id.logo_text);
        logo.setText(R.string.account_hosting_service_category);
        logo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        view.findViewById(R.id.logo_caption).setVisibility(View.GONE);

        manualPanel = view.findViewById(R.id.platform_manual_panel);
        progress = view.findViewById(R.id.platform_progress);
        errorPanel = view.findViewById(R.id.platform_error);
        errorTitle = view.findViewById(R.id.platform_error_title);
        errorMessage = view.findViewById(R.id.platform_error_message);
        errorScan = view.findViewById(R.id.platform_error_scan);
        errorManual = view.findViewById(R.id.platform_error_manual);
        errorRetry = view.findViewById(R.id.platform_error_retry);
        manualToggle = view.findViewById(R.id.platform_manual_toggle);
        hideManual = view.findViewById(R.id.platform_hide_manual);
        scanButton = view.findViewById(R.id.platform_scan_button);
        checkButton = view.findViewById(R.id.platform_check_button);
        codeLayout = view.findViewById(R.id.platform_code_layout);
        codeEdit = view.findViewById(R.id.platform_code_edit);

        // Restored before the text watcher is added, so this setText does not clear the error.
        // The field's own state saving is off, so it does not set the text again after this.
        codeEdit.setSaveEnabled(false);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MANUAL_VALUE)) {
            codeEdit.setText(savedInstanceState.getString(STATE_MANUAL_VALUE));
        }

        // Using the text color list as the icon tint makes the icon follow the button's enabled
        // and disabled colors.
        scanButton.setIconTint(scanButton.getTextColors());
        scanButton.setOnClickListener(v -> scanAgain());
        manualToggle.setOnClickListener(v -> openManualEntry());
        hideManual.setOnClickListener(v -> setManualOpen(false));
        errorScan.setOnClickListener(v -> scanAgain());
        errorManual.setOnClickListener(v -> openManualEntry());
        // Retry has nothing to resend until a first submit has set lastCode.
        errorRetry.setOnClickListener(v -> {
            if (lastCode != null) submit(lastCode);
        });
        view.findViewById(R.id.platform_back_button).setOnClickListener(v ->
                requireActivity().getOnBackPressedDispatcher().onBackPressed());
        codeLayout.setEndIconOnClickListener(v -> pasteCode());
        // The code is validated again here, and the keyboard is hidden before the check starts.
        checkButton.setOnClickListener(v -> {
            String platformId = codeEdit.getText() == null ? "" : codeEdit.getText().toString();
            if (handler != null && handler.isValidCode(platformId)) {
                hideKeyboard();
                submit(platformId);
            }
        });

        // Any later edit, a paste included, clears the shown error and recomputes whether the
        // check button is enabled.
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearError();
                updateCheckButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // setManualOpen runs before errorKind is restored, so the renderError call below is what
        // sets the toggle and error panel for the restored error. Loading is always reset to
        // false, so a check that was running before recreation is not shown as running.
        setManualOpen(savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_MANUAL_OPEN));
        errorKind = savedInstanceState == null
                ? ERROR_NONE : savedInstanceState.getInt(STATE_ERROR, ERROR_NONE);
        lastCode = savedInstanceState == null
                ? null : savedInstanceState.getString(STATE_LAST_CODE);
        renderError();
        setLoading(false);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // manualPanel and codeEdit are null when state is saved without a view; the typed value is
        // then left out and is not restored.
        outState.putBoolean(STATE_MANUAL_OPEN,
                manualPanel != null && manualPanel.getVisibility() == View.VISIBLE);
        outState.putInt(STATE_ERROR, errorKind);
        outState.putString(STATE_LAST_CODE, lastCode);
        if (codeEdit != null && codeEdit.getText() != null) {
            outState.putString(STATE_MANUAL_VALUE, codeEdit.getText().toString());
        }
    }

    private void setManualOpen(boolean open) {
        // The toggle is hidden while the panel is open or any error is shown; with an error
        // present, renderError runs again to keep the error panel and toggle in step. Closing the
        // panel also hides the keyboard.
        manualPanel.setVisibility(open ? View.VISIBLE : View.GONE);
        manualToggle.setVisibility(open || errorKind != ERROR_NONE
                ? View.GONE : View.VISIBLE);
        if (errorKind != ERROR_NONE) renderError();
        if (!open) hideKeyboard();
    }

    private void scanAgain() {
        clearError();
        scanner.launch(new Intent(requireContext(), QrScannerActivity.class));
    }

    private void openManualEntry() {
        clearError();
        setManualOpen(true);
        codeEdit.requestFocus();
        codeEdit.setSelection(codeEdit.length());
        // The keyboard request is posted so it runs after focus settles. If the fragment has been
        // detached or the panel closed by then, nothing is shown.
        codeEdit.post(() -> {
            if (!isAdded() || manualPanel.getVisibility() != View.VISIBLE) return;
            InputMethodManager imm = (InputMethodManager) requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(codeEdit, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private void pasteCode() {
        ClipboardManager clipboard = (ClipboardManager) requireContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return;
        // Only the first clip item is used, coerced to text. setText fires the text watcher, so
        // pasting also clears any error and updates the check button.
        CharSequence code = clip.getItemAt(0).coerceToText(requireContext());
        if (code != null) {
            codeEdit.setText(code);
            codeEdit.setSelection(codeEdit.length());
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && codeEdit != null) {
            imm.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
            codeEdit.clearFocus();
        }
    }

    private void updateCheckButton() {
        if (checkButton == null || codeEdit == null) return;
        String platformId = codeEdit.getText() == null ? "" : codeEdit.getText().toString();
        // Enabled only when nothing is loading, a handler exists and it accepts the current text;
        // for example, a valid code typed during a check leaves the button off.
        checkButton.setEnabled(!loading && handler != null && handler.isValidCode(platformId));
    }

    private void submit(String platformId) {
        // A second submit while a check is running is dropped, so a double tap on check or retry
        // starts only one check.
        if (loading || handler == null) return;
        lastCode = platformId;
        setLoading(true);
        handler.checkPlatform(platformId);
    }

    public void setLoading(boolean loading) {
        // The flag is stored even without a view, and the view updates are skipped until progress
        // exists. Starting to load clears any error, while ending a load leaves the error in
        // place.
        this.loading = loading;
        if (progress == null) return;
        if (loading) clearError();
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        scanButton.setEnabled(!loading && handler != null);
        manualToggle.setEnabled(!loading);
        hideManual.setEnabled(!loading);
        codeEdit.setEnabled(!loading);
        codeLayout.setEndIconVisible(!loading);
        updateCheckButton();
    }

    /**
     * Public so the host can end a check with an outcome; each of these goes through showError.
     */
    public void showInvalidQr() {
        showError(ERROR_INVALID_QR);
    }

    public void showPlatformNotFound() {
        showError(ERROR_NOT_FOUND);
    }

    public void showNetworkError() {
        showError(ERROR_NETWORK);
    }

    public void showPlatformInactive() {
        showError(ERROR_INACTIVE);
    }

    public void showPlatformVerified(String platformId, Runnable completion) {
        // If the fragment is no longer added, completion never runs. Otherwise loading ends first
        // and completion is posted to the view's queue, so it runs after this update and only if
        // the fragment is still added then.
        if (!isAdded()) return;
        setLoading(false);
        requireView().post(() -> {
            if (isAdded()) completion.run();
        });
    }

    public void showVerificationUnavailable() {
        showError(ERROR_UNAVAILABLE);
    }

    private void showError(int errorKind) {
        if (!isAdded() || errorPanel == null) {
            return;
        }
        setLoading(false);
        // errorKind is set before setManualOpen so that closing the manual panel hides the toggle
        // and renders this error.
        this.errorKind = errorKind;
        setManualOpen(false);
    }

    private void clearError() {
        // Returns early when no error is shown, so the text watcher does not re-render on every
        // keystroke.
        if (errorKind == ERROR_NONE) return;
        errorKind = ERROR_NONE;
        renderError();
    }

    private void renderError() {
        if (errorPanel == null) return;
        manualToggle.setVisibility(errorKind == ERROR_NONE
                && manualPanel.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        errorPanel.setVisibility(errorKind == ERROR_NONE ? View.GONE : View.VISIBLE);
        if (errorKind == ERROR_NONE) return;
        switch (errorKind) {
            case ERROR_INVALID_QR:
                errorTitle.setText(R.string.platform_invalid_qr_title);
                errorMessage.setText(R.string.platform_invalid_qr_message);
                break;
            case ERROR_NOT_FOUND:
                errorTitle.setText(R.string.platform_not_found_title);
                errorMessage.setText(R.string.platform_not_found_message);
                break;
            case ERROR_INACTIVE:
                errorTitle.setText(R.string.platform_inactive_title);
                errorMessage.setText(R.string.platform_inactive_message);
                break;
            case ERROR_UNAVAILABLE:
                errorTitle.setText(R.string.platform_verification_unavailable_title);
                errorMessage.setText(R.string.platform_verification_unavailable_message);
                break;
            case ERROR_NETWORK:
            default:
                errorTitle.setText(R.string.platform_network_error_title);
                errorMessage.setText(R.string.platform_network_error_message);
                break;
        }
        // Network and unavailable errors offer retry with lastCode instead of a new scan, and
        // manual entry is always offered. For example, ERROR_NOT_FOUND shows scan and manual,
        // while ERROR_NETWORK shows retry and manual.
        boolean retryable = errorKind == ERROR_NETWORK
                || errorKind == ERROR_UNAVAILABLE;
        errorScan.setVisibility(retryable ? View.GONE : View.VISIBLE);
        errorManual.setVisibility(View.VISIBLE);
        errorRetry.setVisibility(retryable ? View.VISIBLE : View.GONE);
    }
}
