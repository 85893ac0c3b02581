/*
 * Drives the link screens against the server state from AccountScreens.server(). A tracker's own
 * links are shown in TrackerLinkFragment and edited with EditLinkActivity and QrActivity. Links to
 * other trackers are kept as JSON in the ext_links preference and edited in EditExtLinkActivity
 * from the third tab of DeviceActivity. Robolectric records started activities without launching
 * them, so each test builds the next screen from the recorded intent and hands results back with
 * receiveResult. Helpers lay out the list so its rows exist, pick popup-menu items, read or
 * confirm the latest dialog and wait for an editor to finish.
 */
package com.app.rtt.deivcefragments;

import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * CAR is the tracker's IMEI. CAR_LINK is the code of its one existing link. BIKE_LINK is a
     * link of another tracker, which needs a password when it is added.
     */
    private static final String CAR = "356938035643809", CAR_LINK = "700000000000000000000001",
            BIKE_LINK = "700000000000000000000002";
    private SharedPreferences prefs;
    private State state;

    @Before
    public void signIn() {
        state = AccountScreens.server();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_lgt_login", "alice").putString("pref_lgt_passwd", "alice-pass")
                .putString("m_platform", "api.example").putInt("tarid", 6).commit();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The tracker's links tab, as the tracker editor adds it, once loaded. */
    private static TrackerLinkFragment trackerLinks(AppCompatActivity host, int count) throws InterruptedException {
        // The fragment is opened in tracker-link mode for CAR, so it lists that tracker's links
        // from the server.
        TrackerLinkFragment links = TrackerLinkFragment.newInstance(CAR, TrackerLinkFragment.MODE_TRACKER_LINK);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, links).commitNow();
        // The helper waits for both the expected row count and the hidden progress view, so a test
        // never acts on a list that is still loading.
        waitFor(() -> rows(links).getAdapter().getItemCount() == count
                && links.requireView().findViewById(R.id.progress).getVisibility() == View.GONE);
        return links;
    }

    private static RecyclerView rows(Fragment links) {
        RecyclerView list = links.requireView().findViewById(R.id.link_recycleview);
        // Measuring and laying out the list makes getChildAt return row views. It is redone on
        // every call, so rows added later are laid out too.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        return list;
    }

    private static String text(Fragment links, int row, int id) {
        return ((TextView) rows(links).getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Chooses an item of a row's popup menu: 0 share, 1 copy, 2 delete, 3 QR. */
    private static void menu(Fragment links, int row, int item) {
        rows(links).getChildAt(row).findViewById(R.id.popup_menu).performClick();
        // The popup menu opened by the row's button is the latest popup window, and its content is
        // a ListView of the items.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The item index is passed as both position and id.
        items.performItemClick(null, item, item);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String dialog(boolean confirm) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        if (confirm) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's effects run before the message is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static <T extends Activity> T finished(T activity) throws InterruptedException {
        // The editor finishes only after its save has completed, so callers wait for isFinishing
        // before reading its result.
        waitFor(activity::isFinishing);
        return activity;
    }

    private static TrackerLinkFragment externalLinks(DeviceActivity devices) {
        ((ViewPager) devices.findViewById(R.id.view_pager)).setCurrentItem(2);
        // After switching to page index 2, idling lets the pager create that page's fragment. The
        // loop then returns the first TrackerLinkFragment it finds.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : devices.getSupportFragmentManager().getFragments())
            if (fragment instanceof TrackerLinkFragment) return (TrackerLinkFragment) fragment;
        throw new AssertionError("no links tab");
    }

    private static TrackerLinkFragment.Link[] extLinks(SharedPreferences prefs) {
        // ext_links holds a JSON array of Link objects.
        return new Gson().fromJson(prefs.getString("ext_links", ""), TrackerLinkFragment.Link[].class);
    }

    @Test
    public void trackerLinkIsCreatedEditedSharedShownAsQrAndDeleted() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TrackerLinkFragment links = trackerLinks(host, 1);
        // The existing link's address is built from the m_platform host and CAR_LINK. A link
        // without a period shows the unlimited label.
        assertEquals("https://api.example/dv_" + CAR_LINK + ".html", text(links, 0, R.id.address_text));
        assertEquals(str(R.string.link_unlim), text(links, 0, R.id.from_label));

        links.requireView().findViewById(R.id.add_button).performClick();
        // The add button starts EditLinkActivity for a result, and the editor is built from that
        // intent.
        Intent add = shadowOf(host).getNextStartedActivityForResult().intent;
        EditLinkActivity editor = Robolectric.buildActivity(EditLinkActivity.class, add).setup().get();
        type(editor, R.id.name_edit, "Walk");
        type(editor, R.id.password_edit, "pw");
        type(editor, R.id.datefrom_edit, "2025-01-01");
        type(editor, R.id.dateto_edit, "2099-01-01");
        editor.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(finished(editor)).getResultCode());
        JsonObject stored = state.find("links", "comment", "Walk");
        assertEquals("pw", State.str(stored, "pass"));
        // A date typed as yyyy-MM-dd is stored as the end of that day, for example "2099-01-01"
        // becomes "2099-01-01 23:59:59".
        assertEquals("2099-01-01 23:59:59", State.str(stored, "stop"));
        // Handing the result back makes the fragment reload, so the list grows from 1 to 2 rows.
        shadowOf(host).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> rows(links).getAdapter().getItemCount() == 2);
        String link = "https://api.example/dv_" + State.str(stored, "code") + ".html";
        assertEquals(link, text(links, 1, R.id.address_text));
        assertEquals("Walk", text(links, 1, R.id.name_text));

        // Tapping a card opens the editor filled with that link's values. The save below changes
        // the comment but keeps the code.
        rows(links).getChildAt(1).findViewById(R.id.link_card).performClick();
        Intent edit = shadowOf(host).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(EditLinkActivity.class, edit).setup().get();
        assertEquals("2025-01-01", ((TextView) editor.findViewById(R.id.datefrom_edit)).getText().toString());
        type(editor, R.id.name_edit, "Evening walk");
        editor.findViewById(R.id.save_button).performClick();
        finished(editor);
        assertEquals("Evening walk", State.str(state.find("links", "code", State.str(stored, "code")), "comment"));

        // Item 0 starts a chooser. The wrapped EXTRA_INTENT carries text that contains both the
        // address and the password.
        menu(links, 1, 0);
        Intent share = shadowOf(host).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        String message = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.contains(link) && message.contains("pw"));

        // Item 3 starts QrActivity without a result, so it is taken with getNextStartedActivity.
        menu(links, 1, 3);
        QrActivity qr = Robolectric.buildActivity(QrActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(link, ((TextView) qr.findViewById(R.id.address_text)).getText().toString());
        assertTrue(((ImageView) qr.findViewById(R.id.qr_image)).getDrawable() instanceof BitmapDrawable);

        // Item 2 asks for confirmation. Once confirmed, the row disappears and the server no
        // longer has the link.
        menu(links, 1, 2);
        dialog(true);
        waitFor(() -> rows(links).getAdapter().getItemCount() == 1);
        assertNull(state.find("links", "code", State.str(stored, "code")));
    }

    @Test
    public void sharedLinkOfAnotherTrackerIsCheckedWithItsPasswordAndShown() throws Exception {
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        TrackerLinkFragment links = externalLinks(devices);
        links.requireView().findViewById(R.id.add_button).performClick();
        Intent add = shadowOf(devices).getNextStartedActivityForResult().intent;
        EditExtLinkActivity editor = Robolectric.buildActivity(EditExtLinkActivity.class, add).setup().get();
        // The first save of a password-protected link only shows need_password_message and reveals
        // the password field. The second save, with the password, finishes with the code in the
        // result intent.
        type(editor, R.id.link_edit, "https://api.example/dv_" + BIKE_LINK + ".html");
        editor.findViewById(R.id.save_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(str(R.string.need_password_message), dialog(true));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.password_layout).getVisibility());
        type(editor, R.id.password_edit, "bike-pass");
        editor.findViewById(R.id.save_button).performClick();
        Intent result = shadowOf(finished(editor)).getResultIntent();
        assertEquals(BIKE_LINK, result.getStringExtra("code"));

        shadowOf(devices).receiveResult(add, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // After the result, the row shows the period held by the server for that link, in the form
        // "<from label> start <to label> stop".
        assertEquals(str(R.string.link_from) + " 2025-06-01 00:00:00 " + str(R.string.link_to) + " 2099-12-31 23:59:59",
                text(links, 0, R.id.from_label));
        TrackerLinkFragment.Link saved = extLinks(prefs)[0];
        // The stored link is valid and shown, carries the device name from the server, and its
        // code is written to checked_items.
        assertTrue(saved.isValid() && saved.isShown());
        assertEquals("Bike", saved.getDeviceName());
        assertEquals(BIKE_LINK, prefs.getString("checked_items", ""));
    }

    @Test
    public void externalLinkIsRenamedWithItsAddressUnchanged() throws Exception {
        // One external link already exists, and only its comment is edited below.
        prefs.edit().putString("ext_links", "[{\"code\":\"https://api.example/dv_" + CAR_LINK + ".html\",\"comment\":\"Car\"}]").commit();
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        rows(externalLinks(devices)).getChildAt(0).findViewById(R.id.link_card).performClick();
        EditExtLinkActivity editor = Robolectric.buildActivity(EditExtLinkActivity.class,
                shadowOf(devices).getNextStartedActivityForResult().intent).setup().get();
        type(editor, R.id.name_edit, "Family car");
        editor.findViewById(R.id.save_button).performClick();
        // Renaming an entry must not count as a duplicate of itself, so no error dialog appears
        // and the list still holds one entry.
        assertNull(str(R.string.add_link_error2), ShadowDialog.getLatestDialog());
        assertEquals(Activity.RESULT_OK, shadowOf(finished(editor)).getResultCode());
        assertEquals(1, extLinks(prefs).length);
        assertEquals("Family car", extLinks(prefs)[0].getComment());
    }

    @Test
    public void tariffsFourAndFiveAllowOneLinkAndExternalLinksCountAgainstTheSelectionLimit() throws Exception {
        // With tarid 4 and one existing link, the add button starts nothing and shows a warning.
        // Back on tarid 6, it opens EditLinkActivity.
        prefs.edit().putInt("tarid", 4).commit();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TrackerLinkFragment links = trackerLinks(host, 1);
        links.requireView().findViewById(R.id.add_button).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(str(R.string.link_warning_message), dialog(false));
        prefs.edit().putInt("tarid", 6).commit();
        links.requireView().findViewById(R.id.add_button).performClick();
        assertEquals(EditLinkActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // One tracker is shown and the limit is one: a new external link is kept but not shown.
        prefs.edit().putInt("select_limit", 1).putString("checked_items", "51234567890123456789013").commit();
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        TrackerLinkFragment external = externalLinks(devices);
        external.requireView().findViewById(R.id.add_button).performClick();
        Intent add = shadowOf(devices).getNextStartedActivityForResult().intent;
        EditExtLinkActivity editor = Robolectric.buildActivity(EditExtLinkActivity.class, add).setup().get();
        type(editor, R.id.link_edit, "https://api.example/dv_" + CAR_LINK + ".html");
        editor.findViewById(R.id.save_button).performClick();
        shadowOf(devices).receiveResult(add, Activity.RESULT_OK, shadowOf(finished(editor)).getResultIntent());
        assertFalse(extLinks(prefs)[0].isShown());
        assertEquals("51234567890123456789013", prefs.getString("checked_items", ""));

        // Without an account only one external link may be added.
        prefs.edit().putString("pref_lgt_login", "").putString("pref_lgt_passwd", "").commit();
        external.requireView().findViewById(R.id.add_button).performClick();
        assertEquals(str(R.string.demo_link_add_limit), dialog(false));
    }

    @Test
    public void linkShowsAsActiveOnlyWithinItsPeriodAndTheEditorRefusesAnEndBeforeTheStart() throws Exception {
        // The server's records are edited directly. The main link gets a period around now, and
        // two copies get periods that have already ended or have not yet begun, without an
        // explicit "ends before start" check.
        JsonObject link = state.find("links", "code", CAR_LINK);
        link.addProperty("start", "2020-01-01 00:00:00");
        link.addProperty("stop", "2099-01-01 00:00:00");
        String[][] periods = {{"2020-01-01 00:00:00", "2020-01-02 00:00:00"}, {"2098-01-01 00:00:00", "2099-01-01 00:00:00"}};
        for (int i = 0; i < periods.length; i++) {
            JsonObject other = link.deepCopy();
            // Each copy needs its own id and code. Dropping the first character of CAR_LINK and
            // adding the index keeps 24 characters (23 + 1).
            other.addProperty("id", String.valueOf(8 + i));
            other.addProperty("code", CAR_LINK.substring(1) + i);
            other.addProperty("start", periods[i][0]);
            other.addProperty("stop", periods[i][1]);
            state.list("links").add(other);
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TrackerLinkFragment links = trackerLinks(host, 3);
        // Only the link whose period covers now shows its dates. The other two rows show
        // link_disable.
        assertEquals(str(R.string.link_from) + " 2020-01-01 00:00:00 " + str(R.string.link_to) + " 2099-01-01 00:00:00",
                text(links, 0, R.id.from_label));
        assertEquals(str(R.string.link_disable), text(links, 1, R.id.from_label));
        assertEquals(str(R.string.link_disable), text(links, 2, R.id.from_label));

        EditLinkActivity editor = Robolectric.buildActivity(EditLinkActivity.class,
                new Intent().putExtra("imei", CAR).putExtra("mode", 0)).setup().get();
        // An end date before the start date gives date_start_error. The editor stays open and the
        // server's link count stays as it was.
        type(editor, R.id.datefrom_edit, "2030-01-02");
        type(editor, R.id.dateto_edit, "2030-01-01");
        editor.findViewById(R.id.save_button).performClick();
        assertEquals(str(R.string.date_start_error), dialog(false));
        assertFalse(editor.isFinishing());
        assertEquals(4, state.list("links").size());
    }

    @Test
    public void externalLinkAddressMustNameALinkCodeOfThePlatform() throws Exception {
        // CAR_LINK is already stored, so entering it again must give add_link_error2.
        prefs.edit().putString("ext_links", "[{\"code\":\"https://api.example/dv_" + CAR_LINK + ".html\"}]").commit();
        EditExtLinkActivity editor = Robolectric.buildActivity(EditExtLinkActivity.class,
                new Intent().putExtra("mode", 0).putExtra("internal", true)).setup().get();
        // A path without dv_ and a code of the wrong length both give add_link_error. An existing
        // code gives add_link_error2.
        String[][] cases = {{"https://api.example/track/700000000000000000000009", str(R.string.add_link_error)},
                {"https://api.example/dv_1234.html", str(R.string.add_link_error)},
                {"https://api.example/dv_" + CAR_LINK + ".html", str(R.string.add_link_error2)}};
        for (String[] c : cases) {
            type(editor, R.id.link_edit, c[0]);
            editor.findViewById(R.id.save_button).performClick();
            assertEquals(c[0], c[1], dialog(false));
        }
        // A well-formed code that the server does not know only yields a toast after the server
        // check, so the test waits for it.
        type(editor, R.id.link_edit, "https://api.example/dv_799999999999999999999999.html");
        editor.findViewById(R.id.save_button).performClick();
        waitFor(() -> str(R.string.save_no_link).equals(ShadowToast.getTextOfLatestToast()));

        // Once the platform host changes, an address on the old host gives add_link_error1.
        prefs.edit().putString("m_platform", "monitoring.fleetco.example").commit();
        type(editor, R.id.link_edit, "https://api.example/dv_" + BIKE_LINK + ".html");
        editor.findViewById(R.id.save_button).performClick();
        assertEquals(str(R.string.add_link_error1), dialog(false));

        // A scan result that is not a link gives a toast. A link on the current host is copied
        // into the link field.
        editor.findViewById(R.id.qr_button).performClick();
        Intent scan = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "WIFI:S:home;;"));
        assertEquals(str(R.string.add_link_qr_error), ShadowToast.getTextOfLatestToast());
        String scanned = "https://monitoring.fleetco.example/dv_" + BIKE_LINK + ".html";
        editor.findViewById(R.id.qr_button).performClick();
        scan = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", scanned));
        assertEquals(scanned, ((TextView) editor.findViewById(R.id.link_edit)).getText().toString());
    }
}
