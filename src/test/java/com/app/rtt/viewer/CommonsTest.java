/*
 * Robolectric tests of the Commons helpers: loading an account's device list through the server,
 * parsing it, marking devices from the stored selection, grouping them by model, taking link codes
 * apart, and deriving a tracker's status and activity age from stored position data. Each test
 * first seeds shared preferences through AccountScreens.prefs, because the helpers read the login,
 * the selection and the stored positions from there. The first test also needs the server from
 * AccountScreens.server() to answer the task's request.
 */
package com.app.rtt.viewer;

import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommonsTest {
    /**
     * Robolectric's application context, handed to every Commons call that reads preferences or
     * string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void accountDeviceListIsLoadedFromTheServer() throws Exception {
        server();
        // Signs alice in and stores only the Car's code as the selection, so the parsed list
        // should mark that one device as checked.
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass", "checked_items", "51234567890123456789012");
        // A one-slot array, because the lambda can only capture effectively final locals yet has
        // to hand the answer back to the test.
        String[] answer = new String[1];
        Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(app);
        task.delegate = output -> answer[0] = output;
        // The task runs on its own thread, and join waits for its network call to end before the
        // looper is drained.
        Thread thread = new Thread(task);
        thread.start();
        thread.join();
        // Drains the main looper so that any delivery posted there runs before answer[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<Commons.DeviceInfo> devices = Commons.ParseDevices(app, answer[0], false);
        assertEquals(3, devices.size());
        Commons.DeviceInfo car = Commons.getDeviceInfoByCode(devices, "51234567890123456789012");
        assertTrue(car.isChecked());
        assertEquals("Car", car.GetDeviceName());
        // The signed-in user's own device reports the localized mydevice string, not the raw
        // username.
        assertEquals(app.getString(R.string.mydevice), car.GetUsername());
        assertEquals("Fleet", car.getGroupName());
        assertFalse(Commons.getDeviceInfoByCode(devices, "51234567890123456789014").isEnable());
    }

    @Test
    public void devicesAreMarkedFromTheSelectionAndGroupedByModel() throws JSONException {
        // The stored login differs from the answer's "alice" only in case; the closing count of 2
        // (devices A and C) depends on that match still holding.
        prefs("pref_lgt_login", "Alice", "checked_items", "A");
        String json = "{\"result\":\"ok\",\"Data\":[{\"code\":\"A\",\"username\":\"alice\",\"device\":\"M1\",\"devname\":\"One\","
                + "\"phone\":\"79001,79002,79003\"},{\"code\":\"B\",\"username\":\"bob\",\"device\":\"M1\"},"
                + "{\"code\":\"C\",\"username\":\"alice\",\"device\":\"M2\"}]}";
        ArrayList<Commons.DeviceInfo> devices = Commons.ParseDevices(app, json, true);
        Commons.DeviceInfo one = devices.get(0);
        assertTrue(one.isChecked());
        assertFalse(devices.get(2).isChecked());
        // The comma-separated phone field is split: its first number becomes the phone and the
        // rest become the friends list.
        assertEquals("79001", one.getPhone());
        assertEquals(Arrays.asList("79002", "79003"), one.getFriends());
        assertEquals("bob", devices.get(1).GetUsername());
        // B has no devname, so the third slot comes back as an empty string.
        assertArrayEquals(new String[]{"bob", "M1", ""}, Commons.FindDeviceObject(json, "B"));
        // An unknown code gives an empty array, not null.
        assertEquals(0, Commons.FindDeviceObject(json, "X").length);
        try {
            // An answer with a non-ok result and no Data array must throw JSONException; the
            // fail() call catches a parse that returns normally.
            Commons.ParseDevices(app, "{\"result\":\"001\"}", true);
            fail();
        } catch (JSONException expected) {
        }

        // The callback gets each device with its model's group, so enabling the group for a
        // checked member leaves M1 enabled (A is checked) and M2 disabled (C is not); the list
        // becomes M1 header, A, B, M2 header, C.
        int groups = Commons.addGroups(devices, (device, group) -> {
            if (device.isChecked()) group.setEnable(true);
        });
        assertEquals(2, groups);
        assertEquals(5, devices.size());
        assertEquals("M1", devices.get(0).GetDeviceName());
        assertTrue(devices.get(0).isEnable());
        // Index 3 is the M2 header; group ids follow the order of the models, M1 being 1 and M2
        // being 2.
        assertEquals(2, devices.get(3).getGroupId());
        assertFalse(devices.get(3).isEnable());
        assertEquals("C", devices.get(4).GetHideCode());
        // Group headers are not counted: only A and C belong to alice.
        assertEquals(2, Commons.getMyTrackersCount(app, devices));
    }

    @Test
    public void linkCodesStatusAndActivityAge() throws JSONException {
        // The code is taken from between "dv_" and ".html"; a bare code passes through unchanged.
        assertEquals("ABC123", Commons.getLinkCode("https://gps.example/dv_ABC123.html"));
        assertEquals("ABC123", Commons.getLinkCode("ABC123"));

        prefs("multiple_device_position", "[{\"code\":\"A\",\"status\":1},{\"code\":\"B\",\"diff_time\":125}]");
        // A's stored status of 1 is returned as it is.
        assertEquals(1, Commons.CheckDeviceStatus(Commons.GetDeviceData(app, 1, "A"), "A"));
        // An unknown code has no stored data, and the null that results yields -1.
        assertEquals(-1, Commons.CheckDeviceStatus(Commons.GetDeviceData(app, 1, "X"), "X"));
        assertNull(Commons.GetDeviceData(app, 1, "X"));
        DeviceModel free = DeviceModel.fromJson(app, "[{\"code\":\"B\",\"diff_time\":125}]").get(0);
        // B has no status field, which gives 0.
        assertEquals(0, Commons.checkDeviceStatus(free));
        // A diff_time of 125 reads as "2 minutes".
        assertEquals("2 minutes", Commons.getTrackerActiveState(app, free));
        // An empty model with no time data shows a dash.
        assertEquals("-", Commons.getTrackerActiveState(app, new DeviceModel()));
    }
}
