/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: the update check, from the version that data.json holds.
 */
package standin.server;

import com.google.gson.JsonObject;

public final class UpdateHandlers implements StandInServer.Area {
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/version.php", this::version);
    }

    /** GET ?app=<name>&test=0|1 → versionName|apkUrl|apkSize|versionCode. */
    private Reply version(Request request) {
        if (request.param("app").isEmpty()) return Reply.notFound();
        JsonObject version = state.data().getAsJsonObject("version");
        return Reply.text(String.join("|", State.str(version, "versionName"), State.str(version, "apkUrl"),
                State.str(version, "apkSize"), State.str(version, "versionCode")));
    }
}
