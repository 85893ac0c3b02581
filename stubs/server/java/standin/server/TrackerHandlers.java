/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: tracker management. param.php acts that change one of the account's trackers
 * (its parameters, group, retransmission, memo and SIM fields, the friends who see it, its server,
 * deletion), the model list, and hiding a friend's tracker from one's own list. Each answers
 * [{"result":1000}] (the group also "group_id", the friends and models a second array), or
 * [{"result":n}]: 1002 credentials refused, 1003 no such tracker of the account, 1011 the tariff
 * doesn't allow it; hiding answers "ok" or the code as text.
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
        for (String param : PARAMS.keySet()) server.trackerAct("param_set_" + param, this::setParam);
        server.accountAct("group_set", this::setGroup);
        server.act("tracker_visible", this::setVisible);
        server.trackerAct("retranslator_set", this::setRetranslator);
        server.trackerAct("memo_set", this::setMemo);
        server.trackerAct("friends_get", this::friends);
        server.trackerAct("friends_set", this::setFriends);
        server.trackerAct("server_command", this::serverCommand);
        server.trackerAct("tracker_delete", this::delete);
        server.act("model_list", this::models);
    }

    /** Whether the login sees another account's tracker: its owner lets it (viewers). */
    static boolean shared(JsonObject tracker, String login) {
        return !login.isEmpty() && State.contains(tracker.getAsJsonArray("viewers"), login);
    }

    /** Whether the login sees the tracker: its own, or one shared with it. */
    static boolean sees(JsonObject tracker, String login) {
        return State.owns(tracker, login) || shared(tracker, login);
    }

    /** Whether the login has hidden a tracker shared with it from its own list. */
    static boolean hidden(JsonObject tracker, String login) {
        return State.contains(tracker.getAsJsonArray("hidden"), login);
    }

    /** imei, value: the tracker's field; a model also sets its name, as the device list shows it. */
    private Reply setParam(JsonObject tracker, Request request) {
        String field = PARAMS.get(request.param("act").substring("param_set_".length()));
        String value = request.param("value");
        if (field.equals("model")) {
            JsonObject models = state.data().getAsJsonObject("models");
            if (!models.has(value)) return Reply.array(1003);
            tracker.addProperty("device", models.get(value).getAsString());
        }
        tracker.addProperty(field, value);
        return Reply.array(1000);
    }

    /**
     * group_id (0 makes a new group), group_name, imei (comma separated): the listed trackers of the
     * account form the group; its other trackers leave it. An empty list clears the group. Tariffs
     * 4 and 5 of the main platform have no groups.
     */
    private Reply setGroup(JsonObject account, Request request) {
        int tariff = account.getAsJsonObject("info").get("tarid").getAsInt();
        if ((tariff == 4 || tariff == 5) && State.str(account, "platform").isEmpty()) return Reply.array(1011);
        List<JsonObject> own = state.trackers(State.str(account, "login"));
        int id = State.integer(request.param("group_id"), 0);
        if (id == 0) {
            for (JsonObject tracker : own) id = Math.max(id, State.integer(State.str(tracker, "group_id"), 0));
            id++;
        }
        List<String> imeis = Arrays.asList(request.param("imei").split(","));
        for (JsonObject tracker : own) {
            boolean member = imeis.contains(State.str(tracker, "imei"));
            if (member || State.integer(State.str(tracker, "group_id"), 0) == id) {
                tracker.addProperty("group_id", member ? id : 0);
                tracker.addProperty("group_name", member ? request.param("group_name") : "");
            }
        }
        JsonObject answer = Reply.result(1000);
        answer.addProperty("group_id", id);
        return Reply.array(answer);
    }

    /** code, visible (0|1): hides a tracker that another account shares with the login, or shows it again → "ok". */
    private Reply setVisible(Request request) {
        String login = request.param("username");
        if (state.signedIn(request) == null) return Reply.text("1002");
        JsonObject tracker = state.tracker(request.param("code"));
        if (tracker == null || !shared(tracker, login)) return Reply.text("1003");
        JsonArray hidden = State.array(tracker, "hidden");
        hidden.remove(new JsonPrimitive(login));
        if (request.param("visible").equals("0")) hidden.add(login);
        return Reply.text("ok");
    }

    /**
     * imei, protocol, host, port, rimei (empty: the tracker's own IMEI): where the tracker's data is
     * sent on. Only tariffs above 5 and hosting accounts have it.
     */
    private Reply setRetranslator(JsonObject tracker, Request request) {
        JsonObject account = state.account(request.param("username"));
        if (account.getAsJsonObject("info").get("tarid").getAsInt() <= 5 && State.str(account, "platform").isEmpty())
            return Reply.array(1011);
        String host = request.param("host");
        tracker.addProperty("rprotocol", request.param("protocol"));
        tracker.addProperty("rhost", host);
        tracker.addProperty("rport", request.param("port"));
        String rimei = request.param("rimei");
        tracker.addProperty("rimei", host.isEmpty() || !rimei.isEmpty() ? rimei : State.str(tracker, "imei"));
        return Reply.array(1000);
    }

    /** imei, memo, sim1num, sim1desc, sim2num, sim2desc. */
    private Reply setMemo(JsonObject tracker, Request request) {
        for (String field : new String[]{"memo", "sim1num", "sim1desc", "sim2num", "sim2desc"})
            tracker.addProperty(field, request.param(field));
        return Reply.array(1000);
    }

    /** imei → [{"result":1000},[{"name","visible"}]]: each friend of the account, and whether it sees the tracker. */
    private Reply friends(JsonObject tracker, Request request) {
        JsonArray friends = new JsonArray();
        for (JsonElement name : friendsOf(request)) {
            JsonObject friend = new JsonObject();
            friend.add("name", name);
            friend.addProperty("visible", shared(tracker, name.getAsString()) ? 1 : 0);
            friends.add(friend);
        }
        return Reply.list(friends);
    }

    /** imei, friends (names, comma separated): the account's friends among them see the tracker. */
    private Reply setFriends(JsonObject tracker, Request request) {
        JsonArray viewers = new JsonArray();
        JsonArray friends = friendsOf(request);
        for (String name : request.param("friends").split(","))
            if (State.contains(friends, name.trim())) viewers.add(name.trim());
        tracker.add("viewers", viewers);
        return Reply.array(1000);
    }

    /** imei, server_id: the command that moves the tracker to that server, kept for it to fetch. */
    private Reply serverCommand(JsonObject tracker, Request request) {
        for (JsonElement server : state.list("servers")) {
            JsonArray entry = server.getAsJsonArray();
            if (entry.get(0).getAsString().equals(request.param("server_id"))) {
                tracker.addProperty("command", "server " + entry.get(2).getAsString());
                return Reply.array(1000);
            }
        }
        return Reply.array(1003);
    }

    /** imei: the tracker leaves the account and the platform. */
    private Reply delete(JsonObject tracker, Request request) {
        state.list("trackers").remove(tracker);
        return Reply.array(1000);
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
        return Reply.list(models);
    }

    private JsonArray friendsOf(Request request) {
        JsonObject account = state.account(request.param("username"));
        return account.has("friends") ? account.getAsJsonArray("friends") : new JsonArray();
    }
}
