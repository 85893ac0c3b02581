/*
 * Exercises AccountApi, RegistrationApi and SosApi against the server that AccountScreens.server()
 * starts. All three share one ApiClient built on the Robolectric application. Each test calls
 * server() first. The registration test also keeps the returned State and edits the account in it
 * between two requests, so the second request must see the change. Results are ApiResult values,
 * read through isSuccess, getValue and getCode, with error codes such as INVALID_CREDENTIALS
 * compared as plain strings.
 */
package com.lib.api;

import static com.app.lgtlogin.AccountScreens.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lib.customtools.CustomTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.State;

/** The API library's calls that the app itself doesn't make, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountApisTest {
    /**
     * The SOS calls take the MD5 of the password, while getInfo and getStatus take the password in
     * plain text.
     */
    private static final String PASSMD = CustomTools.getMD5String("alice-pass");
    private final ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());

    @Test
    public void accountInfoGivesTheTariffAndServersOrRefusesAWrongPassword() {
        server();
        ApiResult<AccountInfo> info = new AccountApi(client).getInfo("alice", "alice-pass", "en", "mda", null);
        assertTrue(info.isSuccess());
        assertEquals("Standard", info.getValue().getString("tarname"));
        // The default server id, turned into a string, must equal the id of the server that
        // getServer returns.
        assertEquals(String.valueOf(info.getValue().getDefaultServerId()), info.getValue().getServer().getId());
        assertFalse(info.getValue().getServers().isEmpty());
        assertEquals("INVALID_CREDENTIALS", new AccountApi(client).getInfo("alice", "wrong", null, null, null).getCode());
    }

    @Test
    public void registrationStatusFollowsTheAccountsConfirmation() {
        State state = server();
        RegistrationApi api = new RegistrationApi(client);
        assertTrue(api.getStatus("alice", "alice-pass").getValue());
        // The account is edited while holding the State's monitor, the same lock taken around
        // server data elsewhere in these tests.
        synchronized (state) {
            state.account("alice").addProperty("confirmed", false);
        }
        assertFalse(api.getStatus("alice", "alice-pass").getValue());
        assertEquals("INVALID_CREDENTIALS", api.getStatus("alice", "wrong").getCode());
    }

    @Test
    public void sosPressIsKeptUntilCancelledForOwnTrackersOnly() {
        server();
        SosApi sos = new SosApi(client);
        String imei = "356938035643809", at = "2026-12-16 10:00:00";
        JsonObject press = sos.start("alice", PASSMD, "mda", imei, at, "button", null).getValue();
        assertEquals("active", press.get("status").getAsString());
        assertEquals("active", sos.getStatus("alice", PASSMD, "mda", imei).getValue().get("status").getAsString());
        String code = press.get("sosCode").getAsString();
        // Cancelling with a time other than the one the press was started with finds no press,
        // even with the right sosCode.
        assertEquals("SOS_NOT_FOUND", sos.cancel("alice", PASSMD, "mda", imei, "2026-12-16 09:00:00", code).getCode());
        assertEquals("cancelled", sos.cancel("alice", PASSMD, "mda", imei, at, code).getValue().get("status").getAsString());
        assertEquals("cancelled", sos.getStatus("alice", PASSMD, "mda", imei).getValue().get("status").getAsString());
        // An IMEI that is not one of the account's trackers is refused with TRACKER_NOT_FOUND
        // instead of starting a press.
        assertEquals("TRACKER_NOT_FOUND", sos.start("alice", PASSMD, "mda", "861234567890123", at, "button", null).getCode());
    }
}
