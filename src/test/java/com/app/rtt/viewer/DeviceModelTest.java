/*
 * Checks that DeviceModel.fromJson turns the position answer, a JSON array with one object per
 * tracker, into one model per element, and how a model formats its fields for the info cards:
 * battery as a percentage, and satellites, inputs and bigdata entries as HTML lines with bold
 * labels. An element carrying an error result still yields a model, just one without coordinates,
 * while an object given in place of the array yields an empty list.
 */
package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {
    @Test
    public void positionAnswerGivesOneModelPerTrackerWithItsCards() {
        Application app = RuntimeEnvironment.getApplication();
        List<DeviceModel> models = DeviceModel.fromJson(app, "[{\"code\":\"A\",\"result\":0,\"gpslbs\":\"A\",\"act\":1,"
                + "\"lat\":55.75,\"lng\":37.62,\"d\":\"2025-06-02\",\"t\":\"12:30:00\",\"diff_time\":40,\"perbattery\":\"80\","
                + "\"battery\":\"4.1\",\"gpsquantity\":9,\"in2\":\"1\",\"bigdata\":[{\"id\":\"fuel\",\"value\":\"30\",\"type\":\"1\"},"
                + "{\"id\":\"raw\",\"value\":\"x\",\"type\":\"3\"}]},{\"code\":\"B\",\"result\":1}]");
        assertEquals(2, models.size());
        DeviceModel a = models.get(0);
        assertEquals(55.75, a.getLatitude(), 0);
        assertEquals(37.62, a.getLongitude(), 0);
        // Date and time stay as separate raw strings in the fields d and t.
        assertEquals("2025-06-02 12:30:00", a.d + " " + a.t);
        assertEquals(40, a.getDiff_time());
        assertTrue(a.isEnabled());
        assertFalse(a.hasSos());
        assertEquals("80%", a.getBattery(app));
        assertEquals("<b>Satellites:</b> 9", a.getGPSData(app));
        // The answer gives only GPS satellites, so the GLONASS line is empty.
        assertEquals("", a.getGlonassData(app));
        assertEquals("<b>Input 2:</b> 1", a.getInputData(app));
        // Both bigdata entries are kept in the list, but only the type 1 "fuel" entry reaches the
        // formatted text; the type 3 "raw" entry is left out.
        assertEquals(2, a.getBigData().size());
        assertEquals("<b>fuel:</b> 30", a.getBigData(app));
        // Tracker B, answered with result 1, still gets a model but carries no latitude.
        assertEquals(1, models.get(1).getResultCode());
        assertFalse(models.get(1).hasLatitude());
        assertTrue(DeviceModel.fromJson(app, "{\"result\":\"002\"}").isEmpty());
    }
}
