/*
 * Checks each requested permission with CustomTools.check_permission and shows the system request
 * only when at least one is missing. The early exits and the launcher's callback all end in
 * finishWith, which sets the result code and EXTRA_GRANTED and finishes. Callers build the intent
 * with getIntent or one of the startForResult overloads.
 */
package com.app.rtt.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.Map;

/**
 * Asks the runtime permissions named in EXTRA_PERMISSIONS and finishes with RESULT_OK when all are
 * granted, RESULT_CANCELED otherwise. The result's EXTRA_GRANTED lists the granted ones.
 */
public class PermissionActivity extends AppCompatActivity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_GRANTED = "granted";

    /**
     * Registered as a field initializer, since registerForActivityResult has to be called before
     * the activity is started. The callback receives a map from each permission to whether it was
     * granted.
     */
    private final ActivityResultLauncher<String[]> request = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                ArrayList<String> granted = new ArrayList<>();
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    if (entry.getValue())
                        granted.add(entry.getKey());
                }
                // An empty map, as when the request is interrupted, counts as not all granted.
                // Example: two asked and one granted gives 1 ≠ 2, so RESULT_CANCELED with that one
                // name.
                finishWith(!result.isEmpty() && granted.size() == result.size(), granted);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen waits for the request that is already on screen.
        if (savedInstanceState != null)
            return;
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // A missing or empty extra cancels at once with an empty list.
        if (permissions == null || permissions.length == 0) {
            finishWith(false, new ArrayList<>());
            return;
        }
        ArrayList<String> granted = new ArrayList<>();
        for (String permission : permissions) {
            if (CustomTools.check_permission(this, permission))
                granted.add(permission);
        }
        // When everything is already granted, the activity finishes without showing any dialog.
        // Otherwise the whole array is requested, so the result map covers every permission,
        // including ones granted before.
        if (granted.size() == permissions.length)
            finishWith(true, granted);
        else
            request.launch(permissions);
    }

    private void finishWith(boolean allGranted, ArrayList<String> granted) {
        setResult(allGranted ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putStringArrayListExtra(EXTRA_GRANTED, granted));
        finish();
    }

    public static Intent getIntent(Context context, String[] permissions) {
        return new Intent(context, PermissionActivity.class).putExtra(EXTRA_PERMISSIONS, permissions);
    }

    public static void startForResult(Activity activity, String[] permissions, ActivityResultLauncher<Intent> launcher) {
        launcher.launch(getIntent(activity, permissions));
    }

    public static void startForResult(Fragment fragment, String[] permissions, ActivityResultLauncher<Intent> launcher) {
        // requireContext throws when the fragment is not attached.
        launcher.launch(getIntent(fragment.requireContext(), permissions));
    }
}
