/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: trackers. The device list (own trackers and those friends share), the last positions,
 * the IMEI check, and param.php's tracker_add and tracker_enable.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Locale;

public final class DeviceHandlers implements StandInServer.Area {
    /** The app's own default number of trackers shown at once (select_limit), for guests. */
    private static final int GUEST_CDEV = 4;
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/viewdevice.php", this::deviceList);
        server.route("/viewdevpos.php", this::positions);
        server.route("/adddevice.php", this::checkImei);
        server.accountAct("tracker_add", this::addTracker);
        server.accountAct("tracker_enable", this::enableTracker);
    }

    /** Whether the caller is a guest: no login, or "guest". */
    static boolean guest(String login) {
        return login.isEmpty() || login.equals("guest");
    }

    /**
     * The tracker that a code (a tracker's code or IMEI, or a share link's) shows the login: a demo
     * tracker, the login's own or one shared with it, or the tracker of a link within its period;
     * null otherwise.
     */
    static JsonObject visible(State state, String code, String login) {
        JsonObject tracker = state.tracker(code);
        // A share link's code shows its tracker to anyone within the link's period
        if (tracker == null) return LinkHandlers.linkedTracker(state, code);
        return State.flag(tracker, "demo") || !guest(login) && TrackerHandlers.sees(tracker, login) ? tracker : null;
    }

    /** 1102 the login's own tracker, 1103 another account's, 1104 not registered, 1105 no IMEI. */
    static int imeiState(State state, String login, String imei) {
        if (imei.isEmpty()) return 1105;
        JsonObject tracker = state.find("trackers", "imei", imei);
        if (tracker == null) return 1104;
        return State.owns(tracker, login) ? 1102 : 1103;
    }

    /** username, passmd, v, app → {"result":"ok","cdev":n,"Data":[tracker...],"apppass":n}; "001" none, "002" refused. */
    private Reply deviceList(Request request) {
        JsonObject account = state.signedIn(request);
        JsonObject answer = new JsonObject();
        if (account == null) {
            answer.addProperty("result", "002");
            return Reply.json(answer);
        }
        JsonArray data = new JsonArray();
        String login = State.str(account, "login");
        for (JsonObject tracker : state.objects("trackers")) {
            boolean own = State.owns(tracker, login);
            if (!own && !TrackerHandlers.shared(tracker, login)) continue;
            JsonObject item = tracker.deepCopy();
            item.remove("position");
            item.remove("track");
            item.remove("viewers");
            item.remove("hidden");
            // a friend's tracker: whether this login keeps it in its list (TrackerHandlers)
            if (!own) item.addProperty("visible", TrackerHandlers.hidden(tracker, login) ? 0 : 1);
            data.add(item);
        }
        JsonObject info = account.getAsJsonObject("info");
        answer.addProperty("result", data.size() == 0 ? "001" : "ok");
        answer.addProperty("cdev", info.get("cdev").getAsInt());
        answer.add("Data", data);
        answer.add("apppass", info.get("apppass"));
        return Reply.json(answer);
    }

    /**
     * username ("guest" or none for the demo trackers), pass (MD5), code (codes or IMEIs joined by
     * ";" or ",") → [position...] of the trackers that the caller may see; {"result":"002"} refused,
     * {"result":"003"} nothing to show.
     */
    private Reply positions(Request request) {
        String login = request.param("username");
        boolean guest = guest(login);
        JsonObject account = guest ? null : state.signedIn(login, request.param("pass"));
        JsonObject answer = new JsonObject();
        if (!guest && account == null) {
            answer.addProperty("result", "002");
            return Reply.json(answer);
        }
        int cdev = guest ? GUEST_CDEV : account.getAsJsonObject("info").get("cdev").getAsInt();
        JsonArray positions = new JsonArray();
        for (String code : request.param("code").split("[;,]")) {
            JsonObject tracker = visible(state, code.trim(), login);
            if (tracker == null) continue;
            JsonObject position = tracker.has("position") ? tracker.getAsJsonObject("position").deepCopy() : new JsonObject();
            if (!position.has("gpslbs")) position.addProperty("gpslbs", "S"); // no packets yet
            position.addProperty("code", code.trim());
            position.addProperty("result", 0);
            position.addProperty("cdev", cdev);
            // 1: a paid tracker (its tracks are kept for the tariff's period); 0: a trial or demo one.
            position.addProperty("status", State.flag(tracker, "testdev") || State.flag(tracker, "demo") ? 0 : 1);
            if (position.has("d") && position.has("t")) {
                LocalDateTime fix = LocalDateTime.parse(State.str(position, "d") + "T" + State.str(position, "t"));
                position.addProperty("diff_time", Duration.between(fix, LocalDateTime.now()).getSeconds());
            }
            JsonObject sos = state.find("sos", "imei", State.str(tracker, "imei"));
            if (sos != null && State.str(sos, "status").equals("active")) position.addProperty("sos", 1);
            positions.add(position);
        }
        if (positions.size() == 0) {
            answer.addProperty("result", "003");
            return Reply.json(answer);
        }
        return Reply.json(positions);
    }

    /** username, passmd, imei, v=1, act=check → [{"result": imeiState}]. */
    private Reply checkImei(Request request) {
        String login = request.param("username");
        if (state.signedIn(request) == null) login = "";
        return Reply.array(imeiState(state, login, request.param("imei")));
    }

    /**
     * username, passmd, v=2, imei, model, name, testdevice, server_id → [{"result":1000,"code":...}]
     * and a tracker listed afterwards; a paid one (testdevice 0) costs tarcost from the balance.
     * 1002 refused, 1003 no IMEI, 1008 IMEI already registered, 1010 balance too low.
     */
    private Reply addTracker(JsonObject account, Request request) {
        String imei = request.param("imei");
        if (imei.isEmpty()) return Reply.array(1003);
        if (state.tracker(imei) != null) return Reply.array(1008);
        boolean test = request.param("testdevice").equals("1");
        JsonObject info = account.getAsJsonObject("info");
        if (!charge(info, test ? 0 : info.get("tarcost").getAsLong())) return Reply.array(1010);
        JsonObject tracker = new JsonObject();
        tracker.addProperty("code", State.digits(23));
        tracker.addProperty("imei", imei);
        tracker.addProperty("username", State.str(account, "login"));
        String model = request.param("model");
        JsonObject models = state.data().getAsJsonObject("models");
        tracker.addProperty("device", models.has(model) ? models.get(model).getAsString() : model);
        tracker.addProperty("model", model);
        tracker.addProperty("devname", request.param("name"));
        tracker.addProperty("icon", 0);
        tracker.addProperty("group_id", 0);
        tracker.addProperty("group_name", "");
        tracker.addProperty("enable", 1);
        tracker.addProperty("visible", 1);
        tracker.addProperty("testdev", test ? 1 : 0);
        tracker.addProperty("server_id", request.param("server_id"));
        tracker.addProperty("dt", State.now());
        state.list("trackers").add(tracker);
        JsonObject answer = Reply.result(1000);
        answer.addProperty("code", State.str(tracker, "code"));
        return Reply.array(answer);
    }

    /**
     * username, passmd, imei, notfree, lang. notfree=1 turns a test tracker into a paid one for
     * tarcost; otherwise a disabled tracker is enabled for the rest of the month's share of
     * tarcost. → [{"result":1000},[{"pay","currency"}]]; 1002 refused, 1007 no such tracker of the
     * account, 1010 balance too low.
     */
    private Reply enableTracker(JsonObject account, Request request) {
        JsonObject tracker = state.ownTracker(State.str(account, "login"), request.param("imei"));
        if (tracker == null) return Reply.array(1007);
        JsonObject info = account.getAsJsonObject("info");
        long tarcost = info.get("tarcost").getAsLong();
        long price;
        if (request.param("notfree").equals("1")) {
            price = State.flag(tracker, "testdev") ? tarcost : 0;
        } else {
            LocalDate today = LocalDate.now();
            price = State.flag(tracker, "enable") ? 0
                    : tarcost * (today.lengthOfMonth() - today.getDayOfMonth()) / today.lengthOfMonth();
        }
        if (!charge(info, price)) return Reply.array(1010);
        tracker.addProperty("testdev", 0);
        tracker.addProperty("enable", 1);
        JsonObject pay = new JsonObject();
        pay.addProperty("pay", String.format(Locale.ROOT, "%.2f", price / 100.0));
        pay.addProperty("currency", State.str(info, "vlt"));
        JsonArray payment = new JsonArray();
        payment.add(pay);
        return Reply.list(payment);
    }

    /** Takes the price (in minor units) from the balance, unless the balance is lower. */
    private static boolean charge(JsonObject info, long price) {
        long balance = info.get("balance").getAsLong();
        if (balance < price) return false;
        info.addProperty("balance", balance - price);
        return true;
    }
}
