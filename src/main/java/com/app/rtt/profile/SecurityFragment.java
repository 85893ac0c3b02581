/*
 * Builds the account security screen: a password-change form and the controls for two-factor
 * authentication. User actions are checked locally and then sent as requests to the
 * activity-scoped ProfileViewModel. The observers registered in onViewCreated turn its LiveData
 * results back into UI: a toast or error dialog for passwords, and for two-factor the button
 * label, key text, QR image and the three mode radio buttons. The confirmed radio position lives
 * in rgCurrentPosittion, which is saved in the instance state and reapplied on resume. The
 * progress bar is shown before each request and hidden whenever either result observer fires.
 */
package com.app.rtt.profile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.WriterException;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityFragment extends Fragment {

    /**
     * Log tag, passed to Logger and to every network-availability check in this class.
     */
    private String Tag = "SecurityFragment";
    private View mView;
    private TextInputLayout oldPassLayout, newPassLayout, repeatPassLayout;
    private TextInputEditText oldPassEdit, newPassEdit, repeatPassEdit;
    private Button auth2Button, changePassButton;
    private TextView auth2Text, auth2KeyText, getAuthButton;
    private LinearLayout auth2Layout;
    private ImageView qrImage, copyButton;
    private ProfileViewModel viewModel;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    private RadioGroup radioGroup;
    private AppCompatRadioButton b0, b1, b2;
    /**
     * Last confirmed radio position (0, 1 or 2, as mapped by setRgPosition). It is restored from
     * the "rg" key and written back in onSaveInstanceState. When a mode change cannot be sent, the
     * visible selection is reverted to it.
     */
    private int rgCurrentPosittion;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Commons.initLocale(requireContext());
        mView = inflater.inflate(R.layout.security_fragment_layout, container, false);
        // The ViewModel is scoped to the activity, so its LiveData outlives this view and any of
        // it can be redelivered when the view is recreated. Handled results are reset for that
        // reason.
        viewModel = new ViewModelProvider(requireActivity()).get(ProfileViewModel.class);
        oldPassLayout = mView.findViewById(R.id.old_password_layout);
        newPassLayout = mView.findViewById(R.id.new_password_layout);
        repeatPassLayout = mView.findViewById(R.id.repeat_password_layout);
        oldPassEdit = mView.findViewById(R.id.old_password_edit);
        newPassEdit = mView.findViewById(R.id.new_password_edit);
        repeatPassEdit = mView.findViewById(R.id.repeat_password_edit);
        changePassButton = mView.findViewById(R.id.change_password_button);
        auth2Text = mView.findViewById(R.id.auth2_hint_text);
        auth2Layout = mView.findViewById(R.id.auth2_layout);
        auth2Button = mView.findViewById(R.id.auth2_button);
        // This progress bar id comes from the updater library's R class, not from the app's own
        // resources.
        progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);
        auth2KeyText = mView.findViewById(R.id.auth2_key_text);
        qrImage = mView.findViewById(R.id.qr_image);

        radioGroup = mView.findViewById(R.id.radio_group);
        b0 = mView.findViewById(R.id.b0);
        b1 = mView.findViewById(R.id.b1);
        b2 = mView.findViewById(R.id.b2);
        copyButton = mView.findViewById(R.id.copy_button);
        getAuthButton = mView.findViewById(R.id.auth_get_button);

        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // On first creation the position keeps its default of 0.
        if (savedInstanceState != null){
            rgCurrentPosittion = savedInstanceState.getInt("rg");
        }

        // The authenticator is treated as installed when the package manager returns a launch
        // intent for its package. If it is found, the "get" link is hidden; otherwise tapping the
        // link goes through openApp.
        boolean installed = SecurityFragment.isAppInstalled(requireContext(),"com.google.android.apps.authenticator2");

        if (installed) {
            getAuthButton.setVisibility(View.GONE);
        } else {
            getAuthButton.setOnClickListener(v -> {
                openApp(requireContext(), "com.google.android.apps.authenticator2");
            });
        }


        oldPassEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkDataEntry();
                // Clears the old-password error, such as a wrong-password message, as soon as the
                // user edits that field.
                oldPassLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        newPassEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkDataEntry();
                // Both the mismatch error and the same-as-old error are shown on the repeat field,
                // so an edit to either new-password field clears that one error.
                repeatPassLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        repeatPassEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkDataEntry();
                repeatPassLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Checks run in order and stop at the first failure. Stored credentials must exist, the
        // old password must match the stored one, new and repeat must be equal, and new must
        // differ from old. Example: old "a", new "b", repeat "c" passes the second check and stops
        // at the third, with the error on the repeat field.
        changePassButton.setOnClickListener(v -> {
            if (preferences.getString("pref_lgt_login","").length()==0 || preferences.getString("pref_lgt_passwd","").length()==0){
                CustomTools.ShowToast(requireContext(), getString(R.string.adddevice_answ_1003));
                return;
            }

            // The old password is compared with the copy kept in shared preferences, not checked
            // with the server.
            if (!preferences.getString("pref_lgt_passwd","").equals(oldPassEdit.getText().toString())){
                oldPassLayout.setError(getString(R.string.login_confirm_answ_1002));
                return;
            }

            if (!newPassEdit.getText().toString().equals(repeatPassEdit.getText().toString())){
                repeatPassLayout.setError(getString(R.string.passwords_not_equal_error));
                return;
            }

            if (newPassEdit.getText().toString().equals(oldPassEdit.getText().toString())){
                repeatPassLayout.setError(getString(R.string.passwords_equal_error));
                return;
            }

            // Hides the keyboard and drops focus from all three fields before the request goes
            // out.
            Commons.hideKeyboard(requireActivity());
            repeatPassEdit.clearFocus();
            oldPassEdit.clearFocus();
            newPassEdit.clearFocus();

            if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                progressBar.setVisibility(View.VISIBLE);
                // The answer arrives asynchronously through getPasswordResult, whose observer also
                // hides the progress bar.
                viewModel.setNewPassword(oldPassEdit.getText().toString(), newPassEdit.getText().toString());
            } else {
                CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
            }
        });

        // The button's role comes from its current state. The reload label means the status is
        // fetched again; a hidden key layout means two-factor is enabled; anything else asks for
        // confirmation and then disables it. The label and the layout visibility are set by the
        // auth2Result observer.
        auth2Button.setOnClickListener(v -> {
            // Compares the shown text with the reload string that the action -1 branch sets.
            if (auth2Button.getText().toString().equals(getString(R.string.reload_auth2_button))) {
                if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                    viewModel.getAuth2Status();
                } else {
                    CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                }
            } else if (auth2Layout.getVisibility() != View.VISIBLE) {
                if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                    progressBar.setVisibility(View.VISIBLE);
                    viewModel.enableAuth2();
                } else {
                    CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                }
            } else {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(com.lorvito.updater.R.string.warning_title)
                        .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                        .setMessage(R.string.disable_auth2_warning)
                        .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                            if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                                progressBar.setVisibility(View.VISIBLE);
                                viewModel.disableAuth2();
                            } else {
                                CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
        // When offline at creation, a synthetic result with action -1 is posted into the shared
        // LiveData. The observer then switches the button into reload mode.
        if (!CustomTools.haveNetworkConnection(requireContext(), Tag)) {
            viewModel.getAuth2Result().setValue(new ProfileViewModel.Auth2Result(-1, ""));
        }

        // Choosing b0 only records the position and sends no request.
        b0.setOnClickListener(v ->{
            rgCurrentPosittion = 0;
        });

        b1.setOnClickListener(v ->{

            // The position is not recorded here. It changes only when a successful result arrives,
            // so a failed or unsent change can still revert to the previous selection.
            if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                progressBar.setVisibility(View.VISIBLE);
                viewModel.setAuth2KeyMode();
            } else {
                CustomTools.ShowToast(requireContext(), getString(R.string.set_auth2mode_error));
                // The click has already checked b1, so when offline the group is put back to the
                // last confirmed position.
                setRgPosition(rgCurrentPosittion);
            }
        });

        b2.setOnClickListener(v ->{

            if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                progressBar.setVisibility(View.VISIBLE);
                viewModel.setAuth2PassMode();
            } else {
                CustomTools.ShowToast(requireContext(), getString(R.string.set_auth2mode_error));
                // Same revert as for b1: the last confirmed position is restored because the
                // request was never sent.
                setRgPosition(rgCurrentPosittion);
            }
        });

        // auth2KeyText holds "ID: " followed by the key, so the second token after splitting on
        // spaces is the key. For example, "ID: ABC123" copies "ABC123". Any exception, such as
        // text with no space, is only printed, and no toast is shown.
        copyButton.setOnClickListener(v ->{
            Activity activity = requireActivity();

            if (activity != null) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("id:", auth2KeyText.getText().toString().split(" ")[1]);
                    clipboard.setPrimaryClip(clip);
                    CustomTools.ShowToast(requireContext(), getString(R.string.link_copy_text));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return mView;
    }

    /**
     * Records the position and checks exactly one button. Any value other than 1 or 2 falls back
     * to b0; for example, gatype 0 or 7 checks b0.
     */
    private void setRgPosition(int position){
        radioGroup.clearCheck();

        rgCurrentPosittion = position;

        switch (position){
            case 1:
                b1.setChecked(true);
                break;
            case 2:
                b2.setChecked(true);
                break;
            default:
                b0.setChecked(true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selection is reapplied only while the key layout is visible, which happens only
        // after a result shows two-factor as enabled.
        if (auth2Layout.getVisibility()==View.VISIBLE){
            setRgPosition(rgCurrentPosittion);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This observer only shows the bar. Hiding it is left to the two result observers.
        viewModel.getProgress().observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // A null or empty result is ignored, but the progress bar is still hidden below.
        viewModel.getPasswordResult().observe(getViewLifecycleOwner(), s -> {
            if (s != null) {
                if (s.length() != 0) {
                    Logger.v(Tag, s, false);
                    // Country.getRequestResult turns the response into a numeric code. Only 1000
                    // is treated as success; any other code appears in the error dialog's message.
                    int ind = Country.getRequestResult(s);
                    if (ind == 1000) {
                        CustomTools.ShowToast(requireContext(), getString(R.string.password_change_success));
                        // The stored password is replaced with the new field's value. This must
                        // happen before the fields are cleared just below. commit() writes
                        // synchronously.
                        preferences.edit().putString("pref_lgt_passwd", newPassEdit.getText().toString()).commit();
                        oldPassEdit.setText("");
                        newPassEdit.setText("");
                        repeatPassEdit.setText("");
                    } else {
                        new MaterialAlertDialogBuilder(requireActivity())
                                .setTitle(R.string.error)
                                .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                                .setMessage(getString(R.string.password_change_error, String.valueOf(ind)))
                                .setPositiveButton(R.string.close, (dialogInterface, i) -> {

                                })
                                .show();
                    }
                    // Resets the LiveData so that the same result is not handled again when an
                    // observer re-attaches after the view is recreated.
                    viewModel.getPasswordResult().setValue(null);
                }
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });

        // Dispatches on the result's action code. Codes without a matching case do nothing except
        // hide the progress bar.
        viewModel.getAuth2Result().observe(getViewLifecycleOwner(), auth2Result -> {
            if (auth2Result != null) {
                switch (auth2Result.getAction()) {
                    case 1:
                        if (auth2Result.getResult() != null) {
                            if (auth2Result.getResult().length() != 0) {
                                try {
                                    // The response is expected as a JSON array whose first object
                                    // carries "result", the key in "ga" and an optional "gatype".
                                    // Parse errors are only printed.
                                    JSONArray jsonArray = new JSONArray(auth2Result.getResult());
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    if (jsonObject.getInt("result") == 1000) {
                                        String auth = jsonObject.getString("ga");
                                        int gatype = 0;
                                        if (!jsonObject.isNull("gatype")) {
                                            gatype = jsonObject.getInt("gatype");
                                        }
                                        // A blank key is shown as the disabled state: the key
                                        // layout is hidden, the hint is shown, and the button
                                        // offers to enable.
                                        if (auth.trim().length() == 0) {
                                            auth2Layout.setVisibility(View.GONE);
                                            auth2Text.setVisibility(View.VISIBLE);
                                            auth2Button.setText(R.string.enable_auth2_button);
                                        } else {
                                            auth2Layout.setVisibility(View.VISIBLE);
                                            auth2KeyText.setText("ID: " + auth);
                                            try {
                                                // The QR image encodes an otpauth TOTP URI built
                                                // from the stored login and the key, rendered at
                                                // size 128.
                                                Bitmap qrBitmap = TrackerLinkFragment.generateQrCode("otpauth://totp/" + preferences.getString("pref_lgt_login", "") + "e@livegpstracks?secret=" + auth, 128);
                                                qrImage.setImageBitmap(qrBitmap);
                                            } catch (WriterException e) {
                                                e.printStackTrace();
                                            }
                                            auth2Text.setVisibility(View.GONE);
                                            auth2Button.setText(R.string.disable_auth2_button);
                                            // gatype 1 or 2 hides b0, and any other value shows
                                            // it. setRgPosition then checks the matching button.
                                            // Example: a missing or null "gatype" stays 0, so b0
                                            // is shown and checked.
                                            if (gatype == 1){
                                                b0.setVisibility(View.GONE);
                                            } else if (gatype == 2){
                                                b0.setVisibility(View.GONE);
                                            }
                                            else {
                                                b0.setVisibility(View.VISIBLE);
                                            }
                                            setRgPosition(gatype);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    // No network connection
                    case -1:
                        // Switches the label so that the next click fetches the status again, as
                        // the click handler's first branch expects.
                        auth2Button.setText(R.string.reload_auth2_button);
                        break;
                    // On success the UI returns to the disabled state. A non-1000 code or an empty
                    // result opens the mode error dialog; a JSON parse error here is only printed.
                    case 2:
                        if (auth2Result.getResult() != null && auth2Result.getResult().length() != 0) {
                            try {
                                JSONArray jsonArray = new JSONArray(auth2Result.getResult());
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                if (jsonObject.getInt("result") == 1000) {
                                    auth2Layout.setVisibility(View.GONE);
                                    auth2Text.setVisibility(View.VISIBLE);
                                    auth2Button.setText(R.string.enable_auth2_button);
                                } else {
                                    showModeError();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showModeError();
                        }
                        break;
                    // On success b0 is hidden and position 1, which is b1's, becomes the confirmed
                    // one. The radio group is not touched because the user's click already checked
                    // b1.
                    case 3:
                        if (auth2Result.getResult() != null && auth2Result.getResult().length() != 0) {
                            try {
                                JSONArray jsonArray = new JSONArray(auth2Result.getResult());
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                if (jsonObject.getInt("result") == 1000) {
                                    b0.setVisibility(View.GONE);
                                    rgCurrentPosittion = 1;
                                } else {
                                    showModeError();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed response also gets the error dialog, whose close
                                // button fetches the status again and resyncs the selection.
                                showModeError();
                            }
                        } else {
                            showModeError();
                        }
                        break;
                    // Same as action 3, but confirms position 2, which is b2's.
                    case 4:
                        if (auth2Result.getResult() != null && auth2Result.getResult().length() != 0) {
                            try {
                                JSONArray jsonArray = new JSONArray(auth2Result.getResult());
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                if (jsonObject.getInt("result") == 1000) {
                                    b0.setVisibility(View.GONE);
                                    rgCurrentPosittion = 2;
                                } else {
                                    showModeError();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showModeError();
                            }
                        } else {
                            showModeError();
                        }
                        break;
                    // Handled the same way as action 1: the key, QR image, button label and mode
                    // selection are rebuilt from the returned status.
                    case 5:
                        if (auth2Result.getResult() != null) {
                            if (auth2Result.getResult().length() != 0) {
                                try {
                                    JSONArray jsonArray = new JSONArray(auth2Result.getResult());
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    if (jsonObject.getInt("result") == 1000) {
                                        String auth = jsonObject.getString("ga");
                                        int gatype = 0;
                                        if (!jsonObject.isNull("gatype")) {
                                            gatype = jsonObject.getInt("gatype");
                                        }
                                        if (auth.trim().length() == 0) {
                                            auth2Layout.setVisibility(View.GONE);
                                            auth2Text.setVisibility(View.VISIBLE);
                                            auth2Button.setText(R.string.enable_auth2_button);
                                        } else {
                                            auth2Layout.setVisibility(View.VISIBLE);
                                            auth2KeyText.setText("ID: " + auth);
                                            try {
                                                Bitmap qrBitmap = TrackerLinkFragment.generateQrCode("otpauth://totp/" + preferences.getString("pref_lgt_login", "") + "e@livegpstracks?secret=" + auth, 128);
                                                qrImage.setImageBitmap(qrBitmap);
                                            } catch (WriterException e) {
                                                e.printStackTrace();
                                            }
                                            auth2Text.setVisibility(View.GONE);
                                            auth2Button.setText(R.string.disable_auth2_button);
                                            if (gatype == 1){
                                                b0.setVisibility(View.GONE);
                                            } else if (gatype == 2){
                                                b0.setVisibility(View.GONE);
                                            }
                                            else {
                                                b0.setVisibility(View.VISIBLE);
                                            }
                                            setRgPosition(gatype);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                }
            }
            // Runs for every emission, including null and codes with no case.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the confirmed position, not the button currently checked, so an unconfirmed click
        // is not restored after recreation.
        outState.putInt("rg", rgCurrentPosittion);
    }

    /**
     * Error dialog for a failed mode change. Closing it fetches the two-factor status again, so
     * the radio buttons and layout resync with the server's state.
     */
    private void showModeError(){
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.error)
                .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                .setMessage(R.string.change_auth2mode_error)
                .setPositiveButton(R.string.close, (dialogInterface, i) -> {
                    viewModel.getAuth2Status();
                })
                .show();
    }

    /**
     * The change button is enabled only when all three fields contain non-whitespace text. A field
     * holding only "  " counts as empty.
     */
    private void checkDataEntry() {
        if (oldPassEdit.getText().toString().trim().length() == 0 || newPassEdit.getText().toString().trim().length() == 0 || repeatPassEdit.getText().toString().trim().length() == 0) {
            changePassButton.setEnabled(false);
        } else {
            changePassButton.setEnabled(true);
        }
    }

    /**
     * Hides the keyboard and clears the focused view when the screen stops being in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        Activity activity = requireActivity();

        if (activity != null) {
            Commons.hideKeyboard(activity);
            View view = activity.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
    }

    /**
     * Only packages with a launchable activity count as installed, because the check relies on
     * getLaunchIntentForPackage.
     */
    static public boolean isAppInstalled(@NonNull Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * When the package has no launch intent, the store's details page for it is opened through the
     * market scheme.
     */
    static public void openApp(@NonNull Context context, String packageName) {
        if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
        } else {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                // Used when no activity handles the market URI: the same details page is opened as
                // a web URL.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }
}
