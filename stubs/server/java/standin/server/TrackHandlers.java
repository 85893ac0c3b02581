/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: tracks. /track.php answers from the track points that the trackers hold (their
 * "track", the points that reports read too): act=track the points of a period, act=park the stops
 * among them, act=dates the days that have points, act=delete removes one point or a day's points.
 * The caller signs in with username and passmd; a guest (no username) reads the demo trackers.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public final class TrackHandlers implements StandInServer.Area {
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/track.php", request -> switch (request.param("act")) {
            case "track" -> track(request);
            case "park" -> park(request);
            case "dates" -> dates(request);
            case "delete" -> delete(request);
            default -> Reply.notFound();
        });
    }

    /**
     * The tracker that the caller may read: its own, one shared with it, a demo one, or the one
     * that a share link in its period names; null otherwise.
     */
    private JsonObject readable(Request request, String code) {
        String login = request.param("username");
        if (!DeviceHandlers.guest(login) && state.signedIn(request) == null) return null;
        return DeviceHandlers.visible(state, code, login);
    }

    /** The tracker's points from "from" to "to" ("yyyy-MM-dd HH:mm:ss"), by time. */
    private static List<ReportHandlers.Point> period(JsonObject tracker, Request request, boolean ignoreLbs) {
        return ReportHandlers.points(tracker, seconds(request.param("from")), seconds(request.param("to")), ignoreLbs);
    }

    private static long seconds(String time) {
        return LocalDateTime.parse(time, State.TIME).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /**
     * code, from, to, ignore (1: no LBS positions), filter (1: leave out a point that lies more than
     * 200 km/h away from the one kept before), smooth (n > 0: leave out a point nearer than n × 10 m
     * to the one kept before, but the last) → [point...] by time; {"result":1002} refused, 1003 a
     * time wrong.
     */
    private Reply track(Request request) {
        JsonObject tracker = readable(request, request.param("code"));
        if (tracker == null) return Reply.object(1002);
        List<ReportHandlers.Point> points;
        try {
            points = period(tracker, request, request.param("ignore").equals("1"));
        } catch (RuntimeException e) {
            return Reply.object(1003);
        }
        boolean filter = request.param("filter").equals("1");
        int smooth = request.param("smooth").matches("\\d+") ? Integer.parseInt(request.param("smooth")) : 0;
        List<ReportHandlers.Point> kept = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            ReportHandlers.Point point = points.get(i);
            if (!kept.isEmpty()) {
                ReportHandlers.Point last = kept.get(kept.size() - 1);
                double km = ReportHandlers.km(last.item(), point.item());
                if (filter && km * 3600 / Math.max(1, point.time() - last.time()) > 200) continue;
                if (smooth > 0 && i < points.size() - 1 && km * 1000 < smooth * 10) continue;
            }
            kept.add(point);
        }
        JsonArray answer = new JsonArray();
        for (ReportHandlers.Point point : kept) answer.add(point.item());
        return Reply.json(answer);
    }

    /**
     * code, from, to, park and shutdown (minutes), move (1 a walker, moving from 1 km/h; else a car,
     * from 5 km/h) → [{lat, lng, from, to, minutes, type}...]: each stop of at least park minutes,
     * from its first point until the next moving one; type 2 when it lasts shutdown minutes or
     * more (engine off), else 1. {"result":1002} refused, 1003 a field wrong.
     */
    private Reply park(Request request) {
        JsonObject tracker = readable(request, request.param("code"));
        if (tracker == null) return Reply.object(1002);
        List<ReportHandlers.Point> points;
        int park;
        int shutdown;
        try {
            points = period(tracker, request, false);
            park = Integer.parseInt(request.param("park"));
            shutdown = Integer.parseInt(request.param("shutdown"));
        } catch (RuntimeException e) {
            return Reply.object(1003);
        }
        double moving = request.param("move").equals("1") ? 1 : 5;
        JsonArray parks = new JsonArray();
        for (int i = 0; i < points.size(); ) {
            if (ReportHandlers.speed(points.get(i)) >= moving) {
                i++;
                continue;
            }
            int end = i;
            while (end + 1 < points.size() && ReportHandlers.speed(points.get(end + 1)) < moving) end++;
            ReportHandlers.Point until = points.get(Math.min(end + 1, points.size() - 1));
            long minutes = (until.time() - points.get(i).time()) / 60;
            if (minutes >= park) {
                JsonObject item = points.get(i).item();
                JsonObject stop = new JsonObject();
                stop.add("lat", item.get("lat"));
                stop.add("lng", item.get("lng"));
                stop.addProperty("from", State.str(item, "d") + " " + State.str(item, "t"));
                stop.addProperty("to", State.str(until.item(), "d") + " " + State.str(until.item(), "t"));
                stop.addProperty("minutes", minutes);
                stop.addProperty("type", minutes >= shutdown ? 2 : 1);
                parks.add(stop);
            }
            i = end + 1;
        }
        return Reply.json(parks);
    }

    /** codes (joined by ",") → ["yyyy-MM-dd"...]: the days on which a tracker the caller may read has points. */
    private Reply dates(Request request) {
        TreeSet<String> days = new TreeSet<>();
        for (String code : request.param("codes").split(",")) {
            JsonObject tracker = readable(request, code.trim());
            if (tracker != null && tracker.has("track"))
                for (JsonElement point : tracker.getAsJsonArray("track")) days.add(State.str(point.getAsJsonObject(), "d"));
        }
        JsonArray answer = new JsonArray();
        for (String day : days) answer.add(day);
        return Reply.json(answer);
    }

    /**
     * code, date ("yyyy-MM-dd"), type (single: the point with the id; all: every point of the
     * day), id → {"result":1000} deleted; 1001 no such point, 1002 credentials refused or not the
     * account's own tracker, 1003 a field missing or wrong.
     */
    private Reply delete(Request request) {
        JsonObject tracker = state.tracker(request.param("code"));
        if (state.signedIn(request) == null || !State.owns(tracker, request.param("username"))) return Reply.object(1002);
        String type = request.param("type");
        String date = request.param("date");
        String id = request.param("id");
        if (date.isEmpty() || !(type.equals("all") || type.equals("single") && !id.isEmpty())) return Reply.object(1003);
        JsonArray track = tracker.has("track") ? tracker.getAsJsonArray("track") : new JsonArray();
        int before = track.size();
        for (Iterator<JsonElement> points = track.iterator(); points.hasNext(); ) {
            JsonObject point = points.next().getAsJsonObject();
            if (State.str(point, "d").equals(date) && (type.equals("all") || State.str(point, "id").equals(id)))
                points.remove();
        }
        return Reply.object(track.size() < before ? 1000 : 1001);
    }
}
