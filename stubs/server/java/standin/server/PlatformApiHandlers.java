/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: the JSON API's system/getPlatformInfo (the hosting platforms of data.json) and the SOS
 * calls monitoring/startSos, getSosStatus and cancelSos (a press is kept until it is cancelled).
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public final class PlatformApiHandlers implements StandInServer.Area {
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/api/v2/system/getPlatformInfo", this::platformInfo);
        server.route("/api/v2/monitoring/startSos", this::startSos);
        server.route("/api/v2/monitoring/getSosStatus", this::sosStatus);
        server.route("/api/v2/monitoring/cancelSos", this::cancelSos);
    }

    /** {hostname, login?} → {site:{hostname, name}, company:{...}}; SITE_NOT_FOUND, PLATFORM_INACTIVE. */
    private Reply platformInfo(Request request) {
        String hostname = request.json("hostname").toLowerCase(Locale.ROOT);
        if (hostname.isEmpty()) return Reply.error("BAD_REQUEST", "hostname is required");
        JsonObject platform = state.find("platforms", "hostname", hostname);
        if (platform == null) return Reply.error("SITE_NOT_FOUND", "No platform at " + hostname);
        if (!State.flag(platform, "active")) return Reply.error("PLATFORM_INACTIVE", "Platform is not active");
        JsonObject site = new JsonObject();
        site.addProperty("hostname", State.str(platform, "hostname"));
        site.addProperty("name", State.str(platform, "name"));
        JsonObject result = new JsonObject();
        result.add("site", site);
        result.add("company", platform.getAsJsonObject("company").deepCopy());
        return Reply.ok(result);
    }

    /** {auth, app, imei, pressedAt, source, channels} → the stored press {status:"active", sosCode, ...}. */
    private Reply startSos(Request request) {
        Reply refused = refusal(request);
        if (refused != null) return refused;
        if (request.json("pressedAt").isEmpty()) return Reply.error("BAD_REQUEST", "pressedAt is required");
        JsonObject old = state.find("sos", "imei", request.json("imei"));
        if (old != null) state.list("sos").remove(old);
        JsonObject sos = new JsonObject();
        sos.addProperty("imei", request.json("imei"));
        sos.addProperty("app", request.json("app"));
        sos.addProperty("status", "active");
        sos.addProperty("sosCode", State.digits(8));
        sos.addProperty("pressedAt", request.json("pressedAt"));
        sos.addProperty("source", request.json("source"));
        JsonElement channels = request.json().get("channels");
        if (channels != null) sos.add("channels", channels.deepCopy());
        state.list("sos").add(sos);
        return Reply.ok(sos.deepCopy());
    }

    /** {auth, app, imei} → the last press of the tracker, or {status:"none"}. */
    private Reply sosStatus(Request request) {
        Reply refused = refusal(request);
        if (refused != null) return refused;
        JsonObject sos = state.find("sos", "imei", request.json("imei"));
        JsonObject none = new JsonObject();
        none.addProperty("status", "none");
        return Reply.ok(sos == null ? none : sos.deepCopy());
    }

    /** {auth, app, imei, pressedAt, sosCode?} → the press, now {status:"cancelled"}; SOS_NOT_FOUND. */
    private Reply cancelSos(Request request) {
        Reply refused = refusal(request);
        if (refused != null) return refused;
        JsonObject sos = state.find("sos", "imei", request.json("imei"));
        String sosCode = request.json("sosCode");
        if (sos == null || !State.str(sos, "status").equals("active")
                || !State.str(sos, "pressedAt").equals(request.json("pressedAt"))
                || !sosCode.isEmpty() && !sosCode.equals(State.str(sos, "sosCode")))
            return Reply.error("SOS_NOT_FOUND", "No active SOS for this press");
        sos.addProperty("status", "cancelled");
        return Reply.ok(sos.deepCopy());
    }

    /** The error for a caller who may not press SOS for this tracker, or null. */
    private Reply refusal(Request request) {
        String login = request.json("auth.login");
        if (login.isEmpty() || request.json("auth.passmd").isEmpty() || request.json("imei").isEmpty())
            return Reply.error("BAD_REQUEST", "auth and imei are required");
        if (state.signedIn(login, request.json("auth.passmd")) == null)
            return Reply.error("INVALID_CREDENTIALS", "Wrong login or password");
        if (state.ownTracker(login, request.json("imei")) == null)
            return Reply.error("TRACKER_NOT_FOUND", "No such tracker in the account");
        return null;
    }
}
