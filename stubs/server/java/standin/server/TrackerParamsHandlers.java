/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: a tracker's own parameters, notification rules, calibration tables, odometers, and the
 * commands and settings of a phone tracker app. param.php acts on one of the account's
 * trackers (imei); each keeps what it is sent in that tracker and answers [{"result":1000,...}], or
 * [{"result":n}]: 1001 the data is wrong, 1002 credentials refused, 1003 no such tracker (or
 * event) of the account. An empty list answers 1006 (parameters, settings) or 10061 (rules,
 * tables), as the app reads them.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class TrackerParamsHandlers implements StandInServer.Area {
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        for (String list : new String[]{"selfparams", "notify", "tartable", "rttconf"}) {
            server.trackerAct(list + "_get", this::get);
            server.trackerAct(list + "_set", this::set);
        }
        server.trackerAct("odometr_get", this::odometers);
        server.trackerAct("odometr_set", this::setOdometer);
        server.trackerAct("odometr_event_set", this::setEvent);
        server.trackerAct("odometr_event_del", this::deleteEvent);
        server.trackerAct("command_send", this::sendCommand);
        server.trackerAct("command_status", this::commandStatus);
    }

    /** The tracker's stored list (an object by id, the rules an array) as "data". */
    private Reply get(JsonObject tracker, Request request) {
        String list = list(request);
        JsonElement data = tracker.get(list);
        boolean empty = data == null || (data.isJsonArray() ? data.getAsJsonArray().isEmpty() : data.getAsJsonObject().isEmpty());
        if (empty) return Reply.array(list.equals("notify") || list.equals("tartable") ? 10061 : 1006);
        JsonObject answer = Reply.result(1000);
        answer.add("data", data);
        return Reply.array(answer);
    }

    /**
     * data: the whole list, in the form that get answers. A rule needs its parameter, and its range
     * (pminmaxen) a minimum not above the maximum.
     */
    private Reply set(JsonObject tracker, Request request) {
        String list = list(request);
        JsonElement data;
        try {
            data = JsonParser.parseString(request.param("data"));
        } catch (RuntimeException e) {
            return Reply.array(1001);
        }
        if (list.equals("notify") != data.isJsonArray() || !(data.isJsonArray() || data.isJsonObject()))
            return Reply.array(1001);
        if (data.isJsonArray())
            for (JsonElement item : data.getAsJsonArray()) {
                JsonObject rule = item.getAsJsonObject();
                if (State.str(rule, "param").isEmpty() || (State.flag(rule, "pminmaxen")
                        && rule.get("pmin").getAsDouble() > rule.get("pmax").getAsDouble()))
                    return Reply.array(1001);
            }
        tracker.add(list, data);
        return Reply.array(1000);
    }

    /** data: [{odometr1, odometr2, odometr3, cntval}, the events...]. */
    private Reply odometers(JsonObject tracker, Request request) {
        JsonObject odometers = odometers(tracker);
        JsonObject values = new JsonObject();
        for (int i = 1; i <= 3; i++) values.add("odometr" + i, odometers.get("odometr" + i));
        JsonArray events = odometers.getAsJsonArray("events");
        values.addProperty("cntval", events.size());
        JsonArray data = new JsonArray();
        data.add(values);
        data.addAll(events);
        JsonObject answer = Reply.result(1000);
        answer.add("data", data);
        return Reply.array(answer);
    }

    /** odometr (1 to 3), value: the odometer's reading. */
    private Reply setOdometer(JsonObject tracker, Request request) {
        String odometer = request.param("odometr");
        try {
            if (!odometer.matches("[123]")) return Reply.array(1001);
            odometers(tracker).addProperty("odometr" + odometer, Double.parseDouble(request.param("value")));
        } catch (NumberFormatException e) {
            return Reply.array(1001);
        }
        return Reply.array(1000);
    }

    /** data: an event of an odometer; odi -1 adds it with a new id ("ido"), else replaces that event. */
    private Reply setEvent(JsonObject tracker, Request request) {
        JsonObject event;
        try {
            event = JsonParser.parseString(request.param("data")).getAsJsonObject();
            if (!State.str(event, "odometr").matches("[123]")) return Reply.array(1001);
        } catch (RuntimeException e) {
            return Reply.array(1001);
        }
        JsonArray events = odometers(tracker).getAsJsonArray("events");
        int id = event.get("odi").getAsInt();
        if (id == -1) {
            id = 0;
            for (JsonElement item : events) id = Math.max(id, item.getAsJsonObject().get("odi").getAsInt());
            event.addProperty("odi", ++id);
            events.add(event);
        } else {
            int index = indexOf(events, id);
            if (index < 0) return Reply.array(1003);
            events.set(index, event);
        }
        JsonObject answer = Reply.result(1000);
        answer.addProperty("ido", id);
        return Reply.array(answer);
    }

    /** odi: the event to delete. */
    private Reply deleteEvent(JsonObject tracker, Request request) {
        JsonArray events = odometers(tracker).getAsJsonArray("events");
        int index;
        try {
            index = indexOf(events, Integer.parseInt(request.param("odi")));
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0) return Reply.array(1003);
        events.remove(index);
        return Reply.array(1000);
    }

    /**
     * command: one of the state's "commands", kept for the phone app to fetch; 100 takes back the
     * one that waits.
     */
    private Reply sendCommand(JsonObject tracker, Request request) {
        String command = request.param("command");
        if (command.equals("100")) {
            tracker.remove("rttcommand");
            return Reply.array(1000);
        }
        JsonObject commands = state.data().getAsJsonObject("commands");
        if (!commands.has(command)) return Reply.array(1001);
        JsonObject sent = new JsonObject();
        sent.add("command", commands.get(command));
        sent.addProperty("dt", State.now());
        sent.addProperty("sent", System.currentTimeMillis());
        tracker.add("rttcommand", sent);
        return Reply.array(1000);
    }

    /**
     * The last command with its time: 1000 while it waits, 1009 once the phone app has fetched it
     * (the state's "commandDelay" seconds after it was sent), or when none waits.
     */
    private Reply commandStatus(JsonObject tracker, Request request) {
        JsonObject sent = tracker.getAsJsonObject("rttcommand");
        if (sent == null) return Reply.array(1009);
        long fetched = sent.get("sent").getAsLong() + state.data().get("commandDelay").getAsLong() * 1000;
        JsonObject answer = Reply.result(System.currentTimeMillis() < fetched ? 1000 : 1009);
        answer.add("command", sent.get("command"));
        answer.add("dt", sent.get("dt"));
        return Reply.array(answer);
    }

    /** The list an act names: selfparams_get → selfparams. */
    private static String list(Request request) {
        String act = request.param("act");
        return act.substring(0, act.lastIndexOf('_'));
    }

    /** The tracker's odometers, made at 0 without events when missing. */
    private static JsonObject odometers(JsonObject tracker) {
        if (!tracker.has("odometers")) {
            JsonObject odometers = new JsonObject();
            for (int i = 1; i <= 3; i++) odometers.addProperty("odometr" + i, 0);
            odometers.add("events", new JsonArray());
            tracker.add("odometers", odometers);
        }
        return tracker.getAsJsonObject("odometers");
    }

    private static int indexOf(JsonArray events, int id) {
        for (int i = 0; i < events.size(); i++)
            if (events.get(i).getAsJsonObject().get("odi").getAsInt() == id) return i;
        return -1;
    }
}
