/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: the account screens' check of a monitoring platform's name (Connection.TaskConfirmServerThread,
 * used by the registration's "another system" dialog and Activity_Server), and the sign-in's refusal
 * of a phone that another account owns.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.util.Locale;

public final class AccountScreenHandlers implements StandInServer.Area {
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/checkserver.php", this::checkServer);
        StandInServer.Handler login = server.routed("/login.php");
        server.route("/login.php", request -> phoneOfAnotherAccount(request) ? Reply.text("1103") : login.handle(request));
    }

    /** Right credentials sent with the IMEI of a tracker that another account owns (login.php answers 1103). */
    private boolean phoneOfAnotherAccount(Request request) {
        String login = request.param("username");
        JsonObject tracker = request.param("imei").isEmpty() ? null : state.tracker(request.param("imei"));
        return tracker != null && state.signedIn(request) != null && !State.owns(tracker, login);
    }

    /** hostname → 1000 for the main platform or an active hosting platform, 1001 for an unknown or inactive one, 1003 when empty. */
    private Reply checkServer(Request request) {
        String host = request.param("hostname").trim().toLowerCase(Locale.ROOT)
                .replaceFirst("^https?://", "").replaceAll("/.*$", "");
        if (host.isEmpty()) return Reply.text("1003");
        if (host.equals("api.example") || host.equals("ru-api.example")) return Reply.text("1000");
        JsonObject platform = state.find("platforms", "hostname", host);
        return Reply.text(platform != null && State.flag(platform, "active") ? "1000" : "1001");
    }
}
