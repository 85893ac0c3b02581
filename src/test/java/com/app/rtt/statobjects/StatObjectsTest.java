/*
 * Tests the map's static objects against the account server from AccountScreens, whose State is
 * read under its own lock to see what the app sent. Before each test the server is started,
 * earlier application state is dropped, and preferences hold a login and one tracker device. The
 * tests cover the view model loading objects into the local table and downloading icons, the
 * manager list with edit, add, delete and show, and the server refusals and editor checks. Helpers
 * lay out the RecyclerView so view holders exist, open row menus and confirm dialogs.
 */
package com.app.rtt.statobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.viewer.R;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class StatObjectsTest {
    /**
     * Code of the single listed device, Car; the server's objects refer to it, as the stat_code
     * and the row description show.
     */
    private static final String CAR = "51234567890123456789012";
    private final Application app = RuntimeEnvironment.getApplication();
    private State state;

    @Before
    public void signIn() {
        state = AccountScreens.server();
        AccountScreens.forgetEarlierApplication();
        // Login, password and a one-device list in the JSON form kept under pref_devices_list.
        AccountScreens.prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass", "pref_devices_list",
                "{\"Data\":[{\"code\":\"" + CAR + "\",\"devname\":\"Car\",\"username\":\"alice\"}]}");
    }

    /**
     * Collects the names of the server's statobjects while holding the state's lock, so the list
     * is not read while the app is writing to it.
     */
    private List<String> serverNames() {
        List<String> names = new ArrayList<>();
        synchronized (state) {
            for (JsonObject object : state.objects("statobjects")) names.add(State.str(object, "name"));
        }
        return names;
    }

    /** The map's objects outside Activity_Main: what the map's panel loads, the rows its info dialog reads, the icons it draws. */
    @Test
    public void mapObjectsLoadWithTheirInfoRowsAndIcons() throws Exception {
        StatObjectsViewModel viewModel = new StatObjectsViewModel(app);
        // The answer arrives through LiveData, so the test waits for a value before reading it.
        viewModel.loadStatObjects(0);
        waitFor(() -> viewModel.getStatObjectsLiveData().getValue() != null);
        StatObjectsViewModel.StatObjectsData data = viewModel.getStatObjectsLiveData().getValue();
        assertEquals(1000, data.getResult());
        assertEquals(3, data.getObjectCount());

        // Loading also writes each object into table_stat_objects; object 2 is read back with its
        // name, type, tracker code and latitude as text.
        Cursor cursor = SQL_DataBaseWrapper.GetRawValues(SQL_DataBaseManager.getInstance().openDatabase(),
                "select * from table_stat_objects where stat_id='2'");
        assertTrue(cursor.moveToFirst());
        assertEquals("Warehouse 2 " + CAR + " 55.74", cursor.getString(cursor.getColumnIndex("stat_name")) + " "
                + cursor.getInt(cursor.getColumnIndex("stat_type")) + " " + cursor.getString(cursor.getColumnIndex("stat_code"))
                + " " + cursor.getString(cursor.getColumnIndex("stat_lat")));
        cursor.close();
        // Pairs with openDatabase above.
        SQL_DataBaseManager.getInstance().closeDatabase();

        // Office and Home share icon 1: one download serves both, under the name the map looks up.
        assertNull(StatObjectsViewModel.getImageFromPng(app, "1.png"));
        List<StatObjectsViewModel.ObjectImage> images = new ArrayList<>();
        viewModel.getImageFileFromServer().observeForever(images::add);
        // Each request posts one ObjectImage, so two requests give two events.
        viewModel.loadImageFromServer(1, "red", 1);
        viewModel.loadImageFromServer(2, "blue", 2);
        waitFor(() -> images.size() == 2);
        assertNotNull(StatObjectsViewModel.getImageFromPng(app, "1.png"));
        // The events can arrive in either order, so the one for stat id 2 is picked before its
        // file is compared with 2.png.
        assertEquals(StatObjectsViewModel.getImageFromPng(app, "2.png"), images.get(images.get(0).statId == 2 ? 0 : 1).file);
    }

    private static RecyclerView list(Activity manager, int count) {
        RecyclerView rv = manager.findViewById(R.id.stat_object_rv);
        // Rows are ready only when the adapter holds count items and the progress bar is gone.
        waitFor(() -> rv.getAdapter().getItemCount() == count && manager.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return layout(rv);
    }

    private static RecyclerView layout(RecyclerView rv) {
        // Measuring and laying out at 1000 by 4000 pixels gives the rows a bound view holder,
        // which findViewHolderForAdapterPosition needs.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    private static View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(RecyclerView rv, int position) {
        return ((TextView) row(rv, position).findViewById(R.id.stat_item_name)).getText().toString();
    }

    private static void menu(RecyclerView rv, int position, int item) {
        // Opens the row's overflow menu, then calls its listener with the menu item at index item.
        row(rv, position).findViewById(R.id.stat_item_menu).performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(item));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the editor with intent, sets the name and saves; returns once the editor finishes
     * after the server answers.
     */
    private Activity save(Intent intent, String name) {
        Activity editor = Robolectric.buildActivity(EditStatObjectActivity.class, intent).setup().get();
        ((TextView) editor.findViewById(R.id.name_edit)).setText(name);
        editor.findViewById(R.id.save_button).performClick();
        waitFor(editor::isFinishing);
        return editor;
    }

    /** The objects manager: the list (sorted by name, ignoring case), an edit, an add with a point from the picker, one and two deletes, show one. */
    @Test
    public void managerListsEditsAddsDeletesAndShows() throws Exception {
        Intent open = new Intent(app, StatObjectManageActivity.class).putExtra("selected_id", "2");
        Activity manager = Robolectric.buildActivity(StatObjectManageActivity.class, open).setup().get();
        RecyclerView rv = list(manager, 3);
        // Sorted by name ignoring case: Home, Office, Warehouse.
        assertEquals("Home Office Warehouse", name(rv, 0) + " " + name(rv, 1) + " " + name(rv, 2));
        assertTrue(((TextView) row(rv, 2).findViewById(R.id.stat_item_description)).getText().toString().endsWith("Tracker: Car"));

        // Tapping a row opens the editor for that object.
        row(rv, 0).performClick();
        Intent edit = shadowOf(manager).getNextStartedActivity();
        assertEquals(EditStatObjectActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(save(edit, "Home 2")).getResultCode());
        assertTrue(serverNames().contains("Home 2"));

        // edit_mode false opens an empty editor for a new object.
        Intent add = new Intent(app, EditStatObjectActivity.class).putExtra("edit_mode", false);
        Activity editor = Robolectric.buildActivity(EditStatObjectActivity.class, add).setup().get();
        editor.findViewById(R.id.map_button).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(MapActivity.class, pick).setup().get();
        EditText search = picker.findViewById(R.id.search_edit);
        search.setText("55.7;37.5"); // typed: kept as typed, not moved up to 55.700001
        // Searching lat;lon moves the picker to that point; apply returns it as the picker's
        // result intent.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        picker.findViewById(R.id.apply_button).performClick();
        // Passing the picker's result to the editor fills in its coordinates.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ((TextView) editor.findViewById(R.id.name_edit)).setText("depot");
        editor.findViewById(R.id.save_button).performClick();
        waitFor(editor::isFinishing);
        synchronized (state) {
            // The server holds latitude 55.7, within 1e-9, as it was typed.
            assertEquals(55.7, state.find("statobjects", "name", "depot").get("lat").getAsDouble(), 1e-9);
        }
        // The edit intent is reused as the request; after this OK result the list holds four rows,
        // with depot first because d sorts before h when case is ignored.
        shadowOf(manager).receiveResult(edit, Activity.RESULT_OK, null);
        rv = list(manager, 4);
        assertEquals("depot", name(rv, 0));

        menu(rv, 2, 1); // Office
        confirm();
        waitFor(() -> !serverNames().contains("Office"));
        rv = list(manager, 3);
        // A long press selects row 0 and, after a new layout, a tap adds row 1; delete then
        // removes depot and Home 2, leaving Warehouse.
        row(rv, 0).performLongClick();
        row(layout(rv), 1).performClick();
        manager.findViewById(R.id.delete_button).performClick();
        confirm();
        waitFor(() -> serverNames().size() == 1);
        rv = list(manager, 1);

        // Menu item 0 shows the object: the manager finishes with it as JSON under
        // show_stat_object.
        menu(rv, 0, 0);
        assertTrue(manager.isFinishing());
        assertEquals("Warehouse", new Gson().fromJson(shadowOf(manager).getResultIntent().getStringExtra("show_stat_object"),
                StatObjectsViewModel.StatObject.class).getName());
    }

    /** The server's refusals and the editor's own checks. */
    @Test
    public void refusalsAndWrongInputAreShown() throws Exception {
        // With a wrong password the server refuses, and the dialog's message ends with the text
        // for code 1002.
        AccountScreens.prefs("pref_lgt_passwd", "wrong");
        Robolectric.buildActivity(StatObjectManageActivity.class, new Intent(app, StatObjectManageActivity.class)).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().endsWith(app.getString(R.string.error_code_1002)));

        AccountScreens.prefs("pref_lgt_passwd", "alice-pass");
        Activity editor = Robolectric.buildActivity(EditStatObjectActivity.class, new Intent(app, EditStatObjectActivity.class)
                .putExtra("edit_mode", true).putExtra("stat_object", "{\"id\":99,\"name\":\"Gone\",\"latitude\":55.1,\"longitude\":0}")).setup().get();
        editor.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.wrong_coords), ShadowToast.getTextOfLatestToast());
        ((TextView) editor.findViewById(R.id.lon_edit)).setText("37.1");
        ((TextView) editor.findViewById(R.id.name_edit)).setText(" ");
        editor.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.statobj_no_name), ShadowToast.getTextOfLatestToast());
        ((TextView) editor.findViewById(R.id.name_edit)).setText("Gone");
        // With valid input the request is sent; the server refuses object 99, and the dialog's
        // message ends with the text for code 1001.
        editor.findViewById(R.id.save_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .endsWith(app.getString(R.string.error_code_1001)));
        // The refusal changed nothing: the server still holds three objects.
        assertEquals(3, serverNames().size());
    }
}
