/*
 * Tests two CustomTools helpers: MD5 hashing to lower-case hex, and the dialog that asks for an
 * app folder tree. setAppFoldersDialog returns true and shows its dialog while the given
 * preference key holds no tree address. Once one is stored under that key, it returns false.
 */
package com.lib.customtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomToolsTest {

    @Test
    public void md5IsLowerCaseHexWithLeadingZeros() {
        assertEquals("5f933566e6a228758725650790720349", CustomTools.getMD5String("password"));
        // This expected digest starts with zeros, so each byte must be padded to two digits rather
        // than written without its leading zero.
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", CustomTools.getMD5String("363"));
    }

    @Test
    public void folderDialogIsShownOnlyWhileNoFolderTreeIsKept() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertTrue(CustomTools.setAppFoldersDialog(activity, "app_folder_tree", "Choose",
                R.style.Theme_AppCompat_Dialog, null, null, null, null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The tree address is stored under the same key that is passed as the second argument,
        // which is what makes the next call return false.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("app_folder_tree", "content://com.android.externalstorage.documents/tree/primary%3AMd").commit();
        assertFalse(CustomTools.setAppFoldersDialog(activity, "app_folder_tree", "Choose",
                R.style.Theme_AppCompat_Dialog, null, null, null, null));
    }
}
