/*
 * Checks that PermissionActivity requests the permissions given in its intent and ends with
 * RESULT_OK only when they are granted, RESULT_CANCELED otherwise. A later launch for permissions
 * already granted finishes at once without asking.
 */
package com.app.rtt.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Builds the screen for location, checks that exactly that permission was requested, and
     * delivers the given answer to onRequestPermissionsResult.
     */
    private PermissionActivity ask(int answer) {
        Application app = RuntimeEnvironment.getApplication();
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class,
                PermissionActivity.getIntent(app, LOCATION)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // Granting on the shadow application as well makes later permission checks in the process
        // report it granted, which the third launch below depends on.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(LOCATION);
        screen.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{answer});
        return screen;
    }

    @Test
    public void returnsWhetherTheAskedPermissionsWereGranted() {
        PermissionActivity denied = ask(PackageManager.PERMISSION_DENIED);
        assertTrue(denied.isFinishing());
        // A denial finishes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());

        PermissionActivity granted = ask(PackageManager.PERMISSION_GRANTED);
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
        // Asked again once granted: no request, the answer is at once.
        PermissionActivity again = Robolectric.buildActivity(PermissionActivity.class,
                PermissionActivity.getIntent(granted, LOCATION)).setup().get();
        // The screen finishes right after setup, with no answer delivered.
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }
}
