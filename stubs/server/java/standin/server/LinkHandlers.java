/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: share links. A tracker's owner lists, creates, changes and deletes its links
 * (param.php acts link_list, link_set, link_delete; [{"result":n}]: 1000 done, 1002 credentials
 * refused, 1003 no such tracker or link of the account); anyone checks the codes of links shared
 * with them (link_valid). A link lets others see its tracker within its period: on the link's page
 * https://<platform>/dv_<code>.html and in the positions answer for its code.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class LinkHandlers implements StandInServer.Area {
    /** A side of a link's period without a limit. */
    static final String NO_DATE = "0000-00-00 00:00:00";
    private StandInServer server;
    private State state;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        state = server.state();
        server.trackerAct("link_list", this::list);
        server.trackerAct("link_set", this::set);
        server.trackerAct("link_delete", this::delete);
        server.act("link_valid", this::valid);
        for (JsonObject link : state.objects("links")) page(State.str(link, "code"));
    }

    /** Whether now lies in the link's period ("yyyy-MM-dd HH:mm:ss" each, NO_DATE for no limit). */
    static boolean inPeriod(JsonObject link) {
        String now = State.now();
        String start = State.str(link, "start"), stop = State.str(link, "stop");
        return (start.isEmpty() || start.equals(NO_DATE) || start.compareTo(now) <= 0)
                && (stop.isEmpty() || stop.equals(NO_DATE) || stop.compareTo(now) >= 0);
    }

    /** The tracker that a link code shows now, or null (no such link, or outside its period). */
    static JsonObject linkedTracker(State state, String code) {
        JsonObject link = state.find("links", "code", code);
        return link != null && inPeriod(link) ? state.find("trackers", "code", State.str(link, "tracker")) : null;
    }

    /** imei → [{"result":1000,"links":[{id,code,comment,pass,start,stop,notrack,chat,valid}]}]. */
    private Reply list(JsonObject tracker, Request request) {
        JsonArray links = new JsonArray();
        for (JsonObject link : state.objects("links")) {
            if (!State.str(link, "tracker").equals(State.str(tracker, "code"))) continue;
            JsonObject item = link.deepCopy();
            item.remove("tracker");
            item.addProperty("valid", inPeriod(link));
            links.add(item);
        }
        JsonObject answer = Reply.result(1000);
        answer.add("links", links);
        return Reply.array(answer);
    }

    /** imei, id (empty for a new link), comment, pass, start, stop, notrack → [{"result":1000,"code"}]. */
    private Reply set(JsonObject tracker, Request request) {
        JsonObject link;
        if (request.param("id").isEmpty()) {
            link = new JsonObject();
            int id = 0;
            for (JsonObject other : state.objects("links")) id = Math.max(id, Integer.parseInt(State.str(other, "id")));
            link.addProperty("id", String.valueOf(id + 1));
            link.addProperty("code", State.digits(24));
            link.addProperty("tracker", State.str(tracker, "code"));
            link.addProperty("chat", 0);
            state.list("links").add(link);
            page(State.str(link, "code"));
        } else {
            link = state.find("links", "id", request.param("id"));
            if (link == null || !State.str(link, "tracker").equals(State.str(tracker, "code"))) return Reply.array(1003);
        }
        link.addProperty("comment", request.param("comment"));
        link.addProperty("pass", request.param("pass"));
        link.addProperty("start", request.param("start").isEmpty() ? NO_DATE : request.param("start"));
        link.addProperty("stop", request.param("stop").isEmpty() ? NO_DATE : request.param("stop"));
        link.addProperty("notrack", request.param("notrack").equals("1") ? 1 : 0);
        JsonObject answer = Reply.result(1000);
        answer.addProperty("code", State.str(link, "code"));
        return Reply.array(answer);
    }

    /** imei, code (link codes joined by ",") → [{"result":1000}]; the tracker's links with those codes are gone. */
    private Reply delete(JsonObject tracker, Request request) {
        List<String> codes = Arrays.asList(request.param("code").split(","));
        JsonArray links = state.list("links");
        for (int i = links.size() - 1; i >= 0; i--) {
            JsonObject link = links.get(i).getAsJsonObject();
            if (State.str(link, "tracker").equals(State.str(tracker, "code")) && codes.contains(State.str(link, "code")))
                links.remove(i);
        }
        return Reply.array(1000);
    }

    /**
     * links: [{"<link code>":"<MD5 of the password>"}] → one answer per link that exists: result
     * 1000 with its period, flags and tracker (device, devname, icon); 1021 no password given for a
     * link that has one, 1022 a wrong one. [{"result":1023}] when links can't be read.
     */
    private Reply valid(Request request) {
        JsonArray asked;
        try {
            asked = JsonParser.parseString(request.param("links")).getAsJsonArray();
        } catch (RuntimeException e) {
            return Reply.array(1023);
        }
        JsonArray answer = new JsonArray();
        for (JsonElement element : asked) {
            if (!element.isJsonObject()) return Reply.array(1023);
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonObject link = state.find("links", "code", entry.getKey());
                if (link == null) continue;
                String pass = State.str(link, "pass");
                String given = entry.getValue().getAsString();
                JsonObject item = new JsonObject();
                item.addProperty("code", entry.getKey());
                if (!pass.isEmpty() && given.equalsIgnoreCase(State.md5(""))) {
                    item.addProperty("result", 1021);
                } else if (!pass.isEmpty() && !given.equalsIgnoreCase(State.md5(pass))) {
                    item.addProperty("result", 1022);
                } else {
                    JsonObject tracker = state.find("trackers", "code", State.str(link, "tracker"));
                    item.addProperty("result", 1000);
                    for (String field : new String[]{"start", "stop", "notrack", "chat"}) item.add(field, link.get(field));
                    for (String field : new String[]{"device", "devname", "icon"}) item.add(field, tracker.get(field));
                }
                answer.add(item);
            }
        }
        return Reply.json(answer);
    }

    /** The link's page: its tracker's name and last position while the link works, else 404. */
    private void page(String code) {
        server.route("/dv_" + code + ".html", request -> {
            JsonObject tracker = linkedTracker(state, code);
            if (tracker == null) return Reply.notFound();
            JsonObject position = tracker.has("position") ? tracker.getAsJsonObject("position") : new JsonObject();
            String html = "<html><body><h1>" + State.str(tracker, "devname") + "</h1><p>" + State.str(position, "d")
                    + " " + State.str(position, "t") + ": " + State.str(position, "lat") + ", "
                    + State.str(position, "lng") + "</p></body></html>";
            return Reply.html(html);
        });
    }
}
