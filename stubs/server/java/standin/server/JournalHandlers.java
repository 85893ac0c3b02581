/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: the event journal. /journal.php lists the events that the state holds ("events": {code,
 * d, t, type, text, channel}; channel is an index of the app's note types, 0 the app itself) of
 * the trackers asked in a period.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class JournalHandlers implements StandInServer.Area {
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/journal.php", this::journal);
    }

    /**
     * username, passmd, trackers (IMEIs or codes joined by ","), from, to (epoch seconds) →
     * {"result":1000, "events":[{code, imei, name, d, t, type, channel, text}]} oldest first, of the
     * trackers that the account owns or that are shared with it; {"result":1002} refused, 1003 a
     * period that is no number.
     */
    private Reply journal(Request request) {
        String login = request.param("username");
        JsonObject answer = new JsonObject();
        if (state.signedIn(login, request.param("passmd")) == null) {
            answer.addProperty("result", 1002);
            return Reply.json(answer);
        }
        long from;
        long to;
        try {
            from = Long.parseLong(request.param("from"));
            to = Long.parseLong(request.param("to"));
        } catch (RuntimeException e) {
            answer.addProperty("result", 1003);
            return Reply.json(answer);
        }
        List<JsonObject> events = new ArrayList<>();
        for (String asked : request.param("trackers").split(",")) {
            JsonObject tracker = asked.isEmpty() ? null : state.tracker(asked.trim());
            if (tracker == null || !State.str(tracker, "username").equalsIgnoreCase(login) && !TrackerHandlers.shared(tracker, login))
                continue;
            for (JsonObject event : state.objects("events")) {
                long time = LocalDateTime.parse(State.str(event, "d") + "T" + State.str(event, "t"))
                        .atZone(ZoneId.systemDefault()).toEpochSecond();
                if (!State.str(event, "code").equals(State.str(tracker, "code")) || time < from || time > to)
                    continue;
                JsonObject item = event.deepCopy();
                item.addProperty("imei", State.str(tracker, "imei"));
                item.addProperty("name", State.str(tracker, "devname"));
                if (!item.has("channel")) item.addProperty("channel", 0);
                events.add(item);
            }
        }
        events.sort(Comparator.comparing(event -> State.str(event, "d") + " " + State.str(event, "t")));
        JsonArray list = new JsonArray();
        events.forEach(list::add);
        answer.addProperty("result", 1000);
        answer.add("events", list);
        return Reply.json(answer);
    }
}
