/*
 * Drives the map settings screen and the screens it opens under Robolectric, checking what they
 * write to the shared preferences returned by prefs(). Each test opens an activity with open(),
 * clicks preferences found through fragment(), follows the intent the screen starts with next(),
 * and feeds results back through the shadow activity. The flows are: choosing an offline map
 * folder and then downloading from the web page, importing cached tile files, adding, editing and
 * validating user tiles kept by UserTileStorage, and choosing and forgetting an external navigator
 * app.
 */
package com.app.rtt.settings;

import static com.app.lgtlogin.AccountScreens.waitFor;
import static com.app.rtt.settings.AppSettingsTest.fragment;
import static com.app.rtt.settings.AppSettingsTest.next;
import static com.app.rtt.settings.AppSettingsTest.open;
import static com.app.rtt.settings.AppSettingsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.deivcefragments.AddTileActivity;
import com.app.rtt.deivcefragments.Tile;
import com.app.rtt.deivcefragments.TileListActivity;
import com.app.rtt.maps.usertiles.UserTileStorage;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.adapters.MapXYZOrderAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Map settings, the offline map folder and downloads, user tiles, the navigator app. */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {
    /**
     * Base of the download page; the test appends .map links and a folder link to it and expects
     * it back as the web intent's data.
     */
    private static final String MAPS = "https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/";

    /**
     * Answers the folder picker as if the user chose tree, then drains the main looper so the
     * activity's result handling has run before the caller asserts; that handling writes the
     * folder preferences and starts the next screen.
     */
    private static void pick(Activity activity, Intent picker, Uri tree) {
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineMapsNeedAFolderThenOpenTheDownloadPage() {
        Activity_Settings_Map activity = open(Activity_Settings_Map.class, new Intent());
        PreferenceFragmentCompat settings = fragment(activity);
        // Until a folder is chosen, the folder preference cannot be selected, so the download
        // preference is the way to set one.
        assertFalse(settings.findPreference("pref_map_folder").isSelectable());

        // With no folder stored, this click starts the system folder picker rather than the
        // download page.
        settings.findPreference("pref_mapsforge_download").performClick();
        Intent picker = next(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A tree URI on the primary external volume naming the folder Maps; the assertions below
        // expect it to resolve to the external storage path plus /Maps.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Maps");
        pick(activity, picker, tree);

        // Two values are kept: the resolved path, which is also shown as the summary, and the raw
        // tree URI string under its own key.
        String folder = Environment.getExternalStorageDirectory().getPath() + "/Maps";
        assertEquals(folder, prefs().getString("pref_mapsforge_folder", ""));
        assertEquals(tree.toString(), prefs().getString("mapsforge_folder_tree", ""));
        assertEquals(folder, settings.findPreference("pref_mapsforge_folder").getSummary().toString());
        // After the pick, the activity goes on to the download page by itself and passes the
        // folder as the map_folder extra.
        Intent web = next(activity);
        assertEquals(Activity_Web.class.getName(), web.getComponent().getClassName());
        assertEquals(MAPS, web.getDataString());
        assertEquals(folder, web.getStringExtra("map_folder"));

        // With the folder known, a .map link is downloaded and its id kept; other links load here.
        Activity_Web page = open(Activity_Web.class, web);
        WebView view = page.findViewById(R.id.web_view);
        // Calling the WebView client directly replays a link tap; each .map link adds one id to
        // the comma-separated download_ids preference, so two links give two entries.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, MAPS + "europe/estonia.map");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, MAPS + "europe/latvia.map");
        assertEquals(2, prefs().getString("download_ids", "").split(",").length);
        // A started download is reported with the begin-load toast.
        assertEquals(page.getString(R.string.map_begin_load), ShadowToast.getTextOfLatestToast());
        // A link that does not end in .map is not downloaded but loaded into the same WebView, so
        // it becomes the last loaded URL.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, MAPS + "asia/");
        assertEquals(MAPS + "asia/", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void tileFilesAreImportedIntoTheCacheDatabase() throws Exception {
        // A tile file inside osmdroid's tile cache folder; three bytes are enough because the test
        // checks only that the file is taken in.
        File tile = new File(Configuration.getInstance().getOsmdroidTileCache(), "Mapnik/1/0/0.png.tile");
        tile.getParentFile().mkdirs();
        Files.write(tile.toPath(), new byte[]{1, 2, 3});
        Activity_Settings_Map activity = open(Activity_Settings_Map.class, new Intent());
        fragment(activity).findPreference("pref_import_cache").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The import is not done when idle() returns, so the test polls until the source file is
        // deleted, which is the only outcome it checks.
        waitFor(() -> !tile.exists());
    }

    @Test
    public void userTilesAreAddedAndEditedFromTheirList() {
        Activity_Settings_Map settingsMap = open(Activity_Settings_Map.class, new Intent());
        fragment(settingsMap).findPreference("pref_user_tile").performClick();
        TileListActivity list = open(TileListActivity.class, next(settingsMap));
        // The list starts empty, so its empty-state layout is visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_item_layout).getVisibility());
        list.findViewById(R.id.add_button).performClick();
        Intent add = next(list);
        // The add button starts the editor in mode 0; the edit path below uses mode 1 with a
        // position.
        assertEquals(0, add.getIntExtra("mode", -1));

        AddTileActivity editor = open(AddTileActivity.class, add);
        ((EditText) editor.findViewById(R.id.tile_edit)).setText("Topo");
        ((EditText) editor.findViewById(R.id.address_edit)).setText("https://tile.example/topo/");
        ((EditText) editor.findViewById(R.id.aditional_params)).setText("?key=1");
        RecyclerView order = editor.findViewById(R.id.zxy_order);
        ((MapXYZOrderAdapter) order.getAdapter()).onItemMove(0, 2);
        editor.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<Tile> tiles = UserTileStorage.load(prefs());
        assertEquals(1, tiles.size());
        // The first user tile gets id 14, the lowest of the 14 to 18 range; no file type was
        // entered, so png is stored.
        assertEquals(14, tiles.get(0).getId());
        assertEquals("[{ x }, { y }, { z }]", tiles.get(0).getXyzOrder());
        assertEquals("https://tile.example/topo/", tiles.get(0).getServers().get(0));
        assertEquals("png", tiles.get(0).getFileType());

        // Back in the list the tile shows, and a tap opens it for editing with its values.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        // Delivering the editor's result makes the list reload, so the empty layout is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.no_item_layout).getVisibility());
        // Mode 1 at position 0 loads the stored tile into the editor, including its extra
        // parameters and its order.
        AddTileActivity edit = open(AddTileActivity.class, new Intent().putExtra("mode", 1).putExtra("position", 0));
        assertEquals("?key=1", ((EditText) edit.findViewById(R.id.aditional_params)).getText().toString());
        RecyclerView editOrder = edit.findViewById(R.id.zxy_order);
        assertEquals("[{ x }, { y }, { z }]", ((MapXYZOrderAdapter) editOrder.getAdapter()).getOrder().toString());
    }

    @Test
    public void tileRulesRequireNameAndAddressAndRepairStoredEntries() {
        AddTileActivity editor = open(AddTileActivity.class, new Intent().putExtra("mode", 0));
        ((EditText) editor.findViewById(R.id.tile_edit)).setText("No address");
        // The address is empty, so save is refused with a toast and nothing is written under
        // user_tiles.
        editor.findViewById(R.id.save_button).performClick();
        assertEquals(editor.getString(R.string.tile_field_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("user_tiles"));

        // Stored entries in an older shape. Loading trims and lower-cases " .JPG" to jpg, rewrites
        // {X}/{ y }/{z} into the spaced list form, and falls back to the default order when a
        // placeholder repeats, as in {x}/{x}/{y}.
        AccountScreens.prefs("user_tiles", "[{\"id\":15,\"name\":\"Old\",\"fileType\":\" .JPG\","
                + "\"xyzOrder\":\"{X}/{ y }/{z}\"},{\"id\":16,\"name\":\"Bad\",\"xyzOrder\":\"{x}/{x}/{y}\"}]");
        ArrayList<Tile> tiles = UserTileStorage.load(prefs());
        assertEquals("jpg", tiles.get(0).getFileType());
        assertEquals("[{ x }, { y }, { z }]", tiles.get(0).getXyzOrder());
        assertEquals(Tile.DEFAULT_XYZ_ORDER, tiles.get(1).getXyzOrder());
        // An entry without servers loads with an empty server list.
        assertTrue(tiles.get(1).getServers().isEmpty());
        // Repairing the stored data leaves a user_tiles_backup_legacy entry.
        assertTrue(prefs().contains("user_tiles_backup_legacy"));

        // A new tile takes the lowest free id of 14 to 18; the list holds five at most.
        AddTileActivity third = open(AddTileActivity.class, new Intent());
        ((EditText) third.findViewById(R.id.tile_edit)).setText("New");
        ((EditText) third.findViewById(R.id.address_edit)).setText("https://tile.example/");
        third.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Ids 15 and 16 are taken, so the new tile gets 14 and is appended as the third entry.
        assertEquals(14, UserTileStorage.load(prefs()).get(2).getId());
        // Ids 17 and 18 plus the new tile bring the list to five entries, the stated maximum.
        for (int i = 0; i < 2; i++)
            tiles.add(new Tile(17 + i, "T" + i, ""));
        tiles.add(UserTileStorage.load(prefs()).get(2));
        UserTileStorage.save(prefs(), tiles);
        TileListActivity list = open(TileListActivity.class, new Intent());
        list.findViewById(R.id.add_button).performClick();
        // With five tiles, the add button starts nothing and shows a dialog instead.
        assertEquals(null, next(list));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void navigatorAppIsChosenAndForgotten() {
        Activity_Settings_Map activity = open(Activity_Settings_Map.class, new Intent());
        PreferenceFragmentCompat settings = fragment(activity);
        // No app is remembered yet, so reset is disabled.
        assertFalse(settings.findPreference("external_map_reset").isEnabled());
        settings.findPreference("external_map_default").performClick();
        // Nothing on the device handles a geo: view intent yet, so choosing only shows the none
        // toast.
        assertEquals(activity.getString(R.string.external_map_none), ShadowToast.getTextOfLatestToast());

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.navigator.example";
        app.activityInfo.name = "org.navigator.example.Main";
        app.nonLocalizedLabel = "Navigator";
        // Registers one activity for a geo view intent, so the chooser has a single row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=0,0")), app);
        settings.findPreference("external_map_default").performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking row 0 stores the activity's class name, turns on remember, and shows the app's
        // label as the summary.
        shadowOf(chooser.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("org.navigator.example.Main", prefs().getString("external_map_activity", ""));
        assertTrue(prefs().getBoolean("external_map_remember", false));
        assertEquals("Navigator", settings.findPreference("external_map_default").getSummary().toString());

        // Reset asks first; confirming removes the stored package and disables reset again.
        settings.findPreference("external_map_reset").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().contains("external_map_package"));
        assertFalse(settings.findPreference("external_map_reset").isEnabled());
    }
}
