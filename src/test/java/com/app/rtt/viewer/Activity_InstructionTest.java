/*
 * Checks the help screen's topic list and the dialogs its topics open. With no extras it lists
 * five topics; the getting-started help contains the monitoring host and links to a path that
 * depends on whether that host is the main domain, and cancelling a help dialog leaves the screen
 * open. With where_from set to Constants.VIEWER it shows the map help at once and finishes when
 * that dialog is cancelled.
 */
package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.customtools.WebApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Activity_InstructionTest {
    /**
     * Lets the main looper run so the dialog is shown, then finds the view in the latest dialog.
     */
    private static TextView view(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void topicsOpenTheirHelpAndTheMapHelpClosesTheScreen() {
        // Opened from the drawer, with no extras.
        Activity_Instruction screen = Robolectric.buildActivity(Activity_Instruction.class).setup().get();
        ListView topics = screen.getListView();
        assertEquals(5, topics.getAdapter().getCount());

        shadowOf(topics).performItemClick(1);
        TextView started = view(R.id.getting_started);
        String host = WebApi.getMonitoringPlatform(screen);
        assertTrue(started.getText().toString().contains(host));
        // The first URL span in the text is the link.
        String link = ((Spanned) started.getText()).getSpans(0, started.length(), URLSpan.class)[0].getURL();
        // Main domain: the HTTPS domain path with default.php; any other host: plain http on that
        // host with index.php.
        assertEquals(WebApi.equalMainDomain(host)
                ? WebApi.getHttpsDomainPath(screen) + "/default.php?ch=soft&pid=rttandr"
                : "http://" + host + "/index.php?mod=soft&pid=rttandr", link);
        // Back closes only the help.
        ShadowDialog.getLatestDialog().cancel();
        assertFalse(screen.isFinishing());

        // Row 4 is the offline map topic.
        shadowOf(topics).performItemClick(4);
        assertEquals(screen.getString(R.string.offlinemap_help_text), view(R.id.map_description).getText().toString());

        // Opened from the map (where_from 1): the map help shows at once, and back leaves the screen.
        Activity_Instruction fromMap = Robolectric.buildActivity(Activity_Instruction.class,
                new Intent().putExtra("where_from", Constants.VIEWER)).setup().get();
        assertEquals(screen.getString(R.string.viewer_help_bottom_text), view(R.id.viewer_help_bottom_text).getText().toString());
        Dialog help = ShadowDialog.getLatestDialog();
        help.cancel();
        // Cancelling this dialog finishes the screen, which is seen only after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fromMap.isFinishing());
    }
}
