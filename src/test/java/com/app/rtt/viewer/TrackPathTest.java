/*
 * Checks the static TrackPath calls the track jobs use, run under Robolectric against the test
 * server's State, with the Car's 41 points from 08:00 to 18:00 on 2 June. Each test builds
 * TrackParams through days(), edits the server's JSON directly through state, and then compares
 * what TrackPath returns or stores. getTrack and getPark are read synchronously. getDates and
 * deletePoints answer through listeners, so those tests wait with waitFor. The cache test relies
 * on count() writing the cache before the server data is changed.
 */
package com.app.rtt.viewer;

import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.trackstat.cache.TrackCacheStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.server.State;

/**
 * What the track jobs rest on, through TrackPath against the stand-in: the periods that the dates
 * ask for and the server's filters, stops and days with data, the cache and its expiry, and the
 * answers of point deletion. alice's Car has 41 points on 2025-06-02, 08:00 to 18:00.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackPathTest {
    /**
     * Id of the Car tracker, used both as the server key in state and as TrackPath's device id.
     */
    private static final String CAR = "51234567890123456789012";
    private Context context;
    private State state;

    /**
     * Each test gets a fresh server State and signs in as alice through the login preferences; the
     * deletion and dates tests change these preferences partway through.
     */
    @Before
    public void setUp() {
        state = AccountScreens.server();
        context = RuntimeEnvironment.getApplication();
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass");
    }

    /**
     * Builds params with one Calendar per day of June 2025; only the date fields are set, so the
     * time of day stays that of the clock. For example, days(1, 1, 3) gives two dates with period
     * 1.
     */
    private static TrackPath.TrackParams days(int period, int... days) {
        TrackPath.TrackParams params = new TrackPath.TrackParams();
        List<Calendar> dates = new ArrayList<>();
        for (int day : days) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(2025, Calendar.JUNE, day);
            dates.add(calendar);
        }
        params.setDate(dates);
        params.setPeriod(period);
        return params;
    }

    /**
     * Loads through the server rather than the cache (false) and fails the test if the load
     * reports it did not complete.
     */
    private int count(TrackPath.TrackParams params) {
        return TrackPath.getTrack(context, CAR, params, new TrackPath.TrackInfo(), false, complete -> assertTrue(complete))
                .getPoints().size();
    }

    @Test
    public void periodsAndFilters() {
        TrackPath.TrackParams hour = days(1, 2);
        hour.setTimeFrom("09:00");
        hour.setTimeTo("10:00");
        // If the 41 points are 15 minutes apart, 09:00 through 10:00 with both ends included holds
        // five of them.
        assertEquals(5, count(hour));
        // With period 1, the dates of the 1st and the 3rd span the 2nd and return every point;
        // with period 2, the same two dates return none, since the data lies only on the 2nd.
        assertEquals(41, count(days(1, 1, 3)));
        assertEquals(0, count(days(2, 1, 3)));
        TrackPath.TrackParams smooth = days(1, 2);
        smooth.setSmoothTrack(true);
        smooth.setSmoothValue(5);
        // Smoothing with value 5 leaves 9 of the 41 points.
        assertEquals(9, count(smooth));

        // Two points are altered in the server's JSON: the second gets gpslbs "V" and the third is
        // shifted one degree in latitude. Each of ignoreCoords and filterTrack then drops one
        // point from 41.
        JsonArray track = state.tracker(CAR).getAsJsonArray("track");
        track.get(1).getAsJsonObject().addProperty("gpslbs", "V");
        JsonObject jump = track.get(2).getAsJsonObject();
        jump.addProperty("lat", jump.get("lat").getAsDouble() + 1);
        TrackPath.TrackParams ignore = days(1, 2);
        ignore.setIgnoreCoords(true);
        assertEquals(40, count(ignore));
        TrackPath.TrackParams filter = days(1, 2);
        filter.setFilterTrack(true);
        assertEquals(40, count(filter));
    }

    @Test
    public void stopsAndDaysWithData() {
        // Parking needs at least 10 minutes; the stops in the comment below are 15 minutes, 7.5
        // hours and 1 hour long.
        TrackPath.TrackParams params = days(1, 2);
        params.setTimePark(10);
        params.setTimeShutdown(60);
        // as a car (standing under 5 km/h): 08:00 15 min, 09:00-16:30, 17:00-18:00
        ArrayList<TrackPath.ParkPoint> stops = TrackPath.getPark(context, CAR, params);
        assertEquals(3, stops.size());
        params.setTypeMove(1);
        // Type of movement 1 keeps the same three stops.
        assertEquals(3, TrackPath.getPark(context, CAR, params).size());
        params.setTimePark(20);
        // Raising the minimum to 20 minutes drops the 15-minute stop at 08:00 and leaves two.
        assertEquals(2, TrackPath.getPark(context, CAR, params).size());

        List<List<Calendar>> dates = new ArrayList<>();
        // Asks for the days with data of the Car and a second id; the answer arrives on the
        // listener, hence the waitFor. Only one date comes back, the 2nd.
        TrackPath.getDates(context, List.of(CAR, "51234567890123456789013"), dates::add);
        waitFor(() -> !dates.isEmpty());
        assertEquals(1, dates.get(0).size());
        assertEquals(2, dates.get(0).get(0).get(Calendar.DAY_OF_MONTH));
        // a guest reads the demo trackers only; without an answer the listener gets null
        prefs("pref_lgt_login", "", "pref_lgt_passwd", "");
        TrackPath.getDates(context, List.of(CAR), dates::add);
        waitFor(() -> dates.size() == 2);
        assertTrue(dates.get(1).isEmpty());
        // A guest load still returns a TrackInfo, but the listener reports it incomplete.
        assertNotNull(TrackPath.getTrack(context, CAR, days(1, 2), new TrackPath.TrackInfo(), false,
                complete -> assertFalse(complete)));
    }

    @Test
    public void cacheAndItsExpiry() {
        TrackPath.TrackParams params = days(1, 2);
        // A load writes a cache entry for these params. Emptying the server's track afterwards
        // shows that the later readings come from that entry.
        assertFalse(TrackPath.cacheExist(context, params, CAR));
        assertEquals(41, count(params));
        state.tracker(CAR).add("track", new JsonArray());
        // The last argument is a maximum age in milliseconds: 180000 is 3 minutes.
        assertTrue(TrackPath.cacheExist(context, params, CAR, 180000));
        // Passing true reads the cached 41 points even though the server now has none.
        assertEquals(41, TrackPath.getTrack(context, CAR, params, new TrackPath.TrackInfo(), true, complete -> { })
                .getPoints().size());
        // Backdating every file by 200000 ms (3 min 20 s) pushes the entry past the 3-minute
        // limit. The check without an age still finds it.
        for (File file : TrackCacheStorage.getDeviceDirectory(context, CAR).listFiles())
            assertTrue(file.setLastModified(System.currentTimeMillis() - 200000));
        assertFalse(TrackPath.cacheExist(context, params, CAR, 180000));
        assertTrue(TrackPath.cacheExist(context, params, CAR));
        // another period is another entry; a fresh load from the server replaces the entry
        assertFalse(TrackPath.cacheExist(context, days(1, 3), CAR));
        // A server load (false) of the now-empty track gives 0 points and rewrites the entry as an
        // empty JSON array.
        assertEquals(0, count(params));
        assertEquals("[]\n", TrackPath.readCache(context, params, CAR));
        // clear returns true and removes the Car's entries, so no entry is found afterwards.
        assertTrue(TrackCacheStorage.clear(context, CAR));
        assertFalse(TrackPath.cacheExist(context, params, CAR));
    }

    @Test
    public void deletionAnswers() {
        // Deleting point 41 on the 2nd answers 1000 and shrinks the server track to 40. The same
        // request again answers 1001, and ALL with an empty date answers 1003.
        assertEquals("{\"result\":1000}", delete("2025-06-02", "41", TrackPath.DeletePointType.SINGLE));
        assertEquals(40, state.tracker(CAR).getAsJsonArray("track").size());
        assertEquals("{\"result\":1001}", delete("2025-06-02", "41", TrackPath.DeletePointType.SINGLE));
        assertEquals("{\"result\":1003}", delete("", "1", TrackPath.DeletePointType.ALL));
        // ALL with a date and no id empties the day.
        assertEquals("{\"result\":1000}", delete("2025-06-02", "", TrackPath.DeletePointType.ALL));
        assertEquals(0, state.tracker(CAR).getAsJsonArray("track").size());
        // bob sees alice's Car but may not delete from it
        prefs("pref_lgt_login", "bob", "pref_lgt_passwd", "bob-pass");
        assertEquals("{\"result\":1002}", delete("2025-06-02", "", TrackPath.DeletePointType.ALL));
    }

    /**
     * Runs deletePoints and blocks until its listener gets the first answer string, which it
     * returns.
     */
    private String delete(String date, String id, TrackPath.DeletePointType type) {
        List<String> answers = new ArrayList<>();
        TrackPath.deletePoints(context, CAR, date, id, type, answers::add);
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }
}
