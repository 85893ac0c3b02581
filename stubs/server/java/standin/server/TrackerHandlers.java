/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: tracker management (issue 11). param.php acts that change one of the account's trackers
 * (its parameters, group, retransmission, memo and SIM fields, the friends who see it, its server,
 * deletion), the model list, and hiding a friend's tracker from one's own list. Each answers
 * [{"result":1000}] (the group also "group_id", the friends and models a second array), or
 * [{"result":n}]: 1002 credentials refused, 1003 no such tracker of the account, 1011 the tariff
 * doesn't allow it.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class TrackerHandlers implements StandInServer.Area {
    /** param_set_<name> → the tracker's field, as the device list sends it. */
    private static final Map<String, String> PARAMS = Map.of("name", "devname", "model", "model",
            "icon", "icon", "phone", "phone", "server", "server_id", "ktime", "ktime", "kdist", "kdist",
            "kspeed", "kspeed", "viewtime", "viewtime", "sorttrack", "sorttrack");
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        for (String param : PARAMS.keySet()) server.act("param_set_" + param, this::setParam);
        server.act("group_set", this::setGroup);
        server.act("tracker_visible", this::setVisible);
        server.act("retranslator_set", this::setRetranslator);
        server.act("memo_set", this::setMemo);
        server.act("friends_get", this::friends);
        server.act("friends_set", this::setFriends);
        server.act("server_command", this::serverCommand);
        server.act("tracker_delete", this::delete);
        server.act("model_list", this::models);
    }

    /** Whether the login sees another account's tracker: its owner lets it (viewers). */
    static boolean shared(JsonObject tracker, String login) {
        return !login.isEmpty() && contains(tracker.getAsJsonArray("viewers"), login);
    }

    /** Whether the login has hidden a tracker shared with it from its own list. */
    static boolean hidden(JsonObject tracker, String login) {
        return contains(tracker.getAsJsonArray("hidden"), login);
    }

    /** imei, value: the tracker's field; a model also sets its name, as the device list shows it. */
    private Reply setParam(Request request) {
        JsonObject tracker = ownTracker(request);
        if (tracker == null) return code(request);
        String field = PARAMS.get(request.param("act").substring("param_set_".length()));
        String value = request.param("value");
        if (field.equals("model")) {
            JsonObject models = state.data().getAsJsonObject("models");
            if (!models.has(value)) return result(1003);
            tracker.addProperty("device", models.get(value).getAsString());
        }
        tracker.addProperty(field, value);
        return result(1000);
    }

    /**
     * group_id (0 makes a new group), group_name, imei (comma separated): the listed trackers of the
     * account form the group; its other trackers leave it. An empty list clears the group.
     */
    private Reply setGroup(Request request) {
        JsonObject account = state.signedIn(request.param("username"), request.param("passmd"));
        if (account == null) return result(1002);
        List<JsonObject> own = state.trackers(State.str(account, "login"));
        int id = number(request.param("group_id"));
        if (id == 0) {
            for (JsonObject tracker : own) id = Math.max(id, number(State.str(tracker, "group_id")));
            id++;
        }
        List<String> imeis = Arrays.asList(request.param("imei").split(","));
        for (JsonObject tracker : own) {
            boolean member = imeis.contains(State.str(tracker, "imei"));
            if (member || number(State.str(tracker, "group_id")) == id) {
                tracker.addProperty("group_id", member ? id : 0);
                tracker.addProperty("group_name", member ? request.param("group_name") : "");
            }
        }
        JsonArray answer = results(1000);
        answer.get(0).getAsJsonObject().addProperty("group_id", id);
        return Reply.json(answer);
    }

    /** code, visible (0|1): hides a tracker that another account shares with the login, or shows it again → "ok". */
    private Reply setVisible(Request request) {
        String login = request.param("username");
        if (state.signedIn(login, request.param("passmd")) == null) return Reply.text("1002");
        JsonObject tracker = state.tracker(request.param("code"));
        if (tracker == null || !shared(tracker, login)) return Reply.text("1003");
        if (!tracker.has("hidden")) tracker.add("hidden", new JsonArray());
        JsonArray hidden = tracker.getAsJsonArray("hidden");
        hidden.remove(new JsonPrimitive(login));
        if (request.param("visible").equals("0")) hidden.add(login);
        return Reply.text("ok");
    }

    /**
     * imei, protocol, host, port, rimei (empty: the tracker's own IMEI): where the tracker's data is
     * sent on. Only tariffs above 5 and hosting accounts have it.
     */
    private Reply setRetranslator(Request request) {
        JsonObject tracker = ownTracker(request);
        if (tracker == null) return code(request);
        JsonObject account = state.account(request.param("username"));
        if (account.getAsJsonObject("info").get("tarid").getAsInt() <= 5 && State.str(account, "platform").isEmpty())
            return result(1011);
        String host = request.param("host");
        tracker.addProperty("rprotocol", request.param("protocol"));
        tracker.addProperty("rhost", host);
        tracker.addProperty("rport", request.param("port"));
        String rimei = request.param("rimei");
        tracker.addProperty("rimei", host.isEmpty() || !rimei.isEmpty() ? rimei : State.str(tracker, "imei"));
        return result(1000);
    }

    /** imei, memo, sim1num, sim1desc, sim2num, sim2desc. */
    private Reply setMemo(Request request) {
        JsonObject tracker = ownTracker(request);
        if (tracker == null) return code(request);
        for (String field : new String[]{"memo", "sim1num", "sim1desc", "sim2num", "sim2desc"})
            tracker.addProperty(field, request.param(field));
        return result(1000);
    }

    /** imei → [{"result":1000},[{"name","visible"}]]: each friend of the account, and whether it sees the tracker. */
    private Reply friends(Request request) {
        JsonObject tracker = ownTracker(request);
        if (tracker == null) return code(request);
        JsonArray friends = new JsonArray();
        for (JsonElement name : friendsOf(request)) {
            JsonObject friend = new JsonObject();
            friend.add("name", name);
            friend.addProperty("visible", shared(tracker, name.getAsString()) ? 1 : 0);
            friends.add(friend);
        }
        JsonArray answer = results(1000);
        answer.add(friends);
        return Reply.json(answer);
    }

    /** imei, friends (names, comma separated): the account's friends among them see the tracker. */
    private Reply setFriends(Request request) {
        JsonObject tracker = ownTracker(request);
        if (tracker == null) return code(request);
        JsonArray viewers = new JsonArray();
        JsonArray friends = friendsOf(request);
        for (String name : request.param("friends").split(","))
            if (contains(friends, name.trim())) viewers.add(name.trim());
        tracker.add("viewers", viewers);
        return result(1000);
    }

    /** imei, server_id: the command that moves the tracker to that server, kept for it to fetch. */
    private Reply serverCommand(Request request) {
        JsonObject tracker = ownTracker(request);
        if (tracker == null) return code(request);
        for (JsonElement server : state.list("servers")) {
            JsonArray entry = server.getAsJsonArray();
            if (entry.get(0).getAsString().equals(request.param("server_id"))) {
                tracker.addProperty("command", "server " + entry.get(2).getAsString());
                return result(1000);
            }
        }
        return result(1003);
    }

    /** imei: the tracker leaves the account and the platform. */
    private Reply delete(Request request) {
        JsonObject tracker = ownTracker(request);
        if (tracker == null) return code(request);
        state.list("trackers").remove(tracker);
        return result(1000);
    }

    /** → [{"result":1000},[{"id","name"}]] of the tracker models. */
    private Reply models(Request request) {
        JsonArray models = new JsonArray();
        for (Map.Entry<String, JsonElement> model : state.data().getAsJsonObject("models").entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", Integer.parseInt(model.getKey()));
            item.add("name", model.getValue());
            models.add(item);
        }
        JsonArray answer = results(1000);
        answer.add(models);
        return Reply.json(answer);
    }

    /** The signed-in account's tracker named by imei, or null. */
    private JsonObject ownTracker(Request request) {
        String login = request.param("username");
        if (state.signedIn(login, request.param("passmd")) == null) return null;
        JsonObject tracker = state.find("trackers", "imei", request.param("imei"));
        return tracker != null && State.str(tracker, "username").equalsIgnoreCase(login) ? tracker : null;
    }

    /** Why ownTracker found none: 1002 credentials refused, else 1003. */
    private Reply code(Request request) {
        return result(state.signedIn(request.param("username"), request.param("passmd")) == null ? 1002 : 1003);
    }

    private JsonArray friendsOf(Request request) {
        JsonObject account = state.account(request.param("username"));
        return account.has("friends") ? account.getAsJsonArray("friends") : new JsonArray();
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean contains(JsonArray names, String login) {
        if (names != null)
            for (JsonElement name : names)
                if (name.getAsString().equalsIgnoreCase(login)) return true;
        return false;
    }

    private static Reply result(int result) {
        return Reply.json(results(result));
    }

    private static JsonArray results(int result) {
        JsonObject item = new JsonObject();
        item.addProperty("result", result);
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }
}
