/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: a tracker's four rectangular geofences and its alert settings. /geozone.php
 * takes username, passmd, code (the tracker's code) and act:
 *   get       answers {"result":1, "zones":[{num, name, north, west, south, east, in, alarm, type}],
 *             "turnon", "turnoff", "typeon", "typeoff", "timeoff"} (what is stored);
 *   zone      stores one zone: num (1-4), in, name, north, west, south, east;
 *   settings  stores alarm1..alarm4 and type1..type4 in the stored zones, and the tracker's on/off
 *             alerts turnon, turnoff, typeon, typeoff, timeoff.
 * Other results: 2 the credentials are refused, 3 no geofences for this tracker (not one of the
 * account's trackers, or a test tracker), 4 a field is wrong. The zones stay in "zones"
 * {code, num, name, north, west, south, east, in, alarm, type}, which the reports read too; the
 * on/off alerts in the tracker's "power".
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class GeozoneHandlers implements StandInServer.Area {
    private static final String[] POWER = {"turnon", "turnoff", "typeon", "typeoff", "timeoff"};
    private static final String[] BOUNDS = {"north", "west", "south", "east"};
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/geozone.php", this::geozone);
    }

    private Reply geozone(Request request) {
        JsonObject account = state.signedIn(request);
        if (account == null) return Reply.object(2);
        JsonObject tracker = state.tracker(request.param("code"));
        if (!State.owns(tracker, State.str(account, "login")) || State.flag(tracker, "testdev")) return Reply.object(3);
        String code = State.str(tracker, "code");
        JsonObject power = State.object(tracker, "power");
        try {
            switch (request.param("act")) {
                case "get": {
                    JsonObject answer = Reply.result(1);
                    JsonArray zones = new JsonArray();
                    for (JsonObject zone : state.objects("zones"))
                        if (State.str(zone, "code").equals(code)) zones.add(zone);
                    answer.add("zones", zones);
                    for (String name : POWER) answer.add(name, power.get(name));
                    return Reply.json(answer);
                }
                case "zone": {
                    int num = Integer.parseInt(request.param("num"));
                    if (num < 1 || num > 4) return Reply.object(4);
                    JsonObject zone = zone(code, num);
                    if (zone == null) {
                        zone = new JsonObject();
                        zone.addProperty("code", code);
                        zone.addProperty("num", num);
                        state.list("zones").add(zone);
                    }
                    zone.addProperty("name", request.param("name"));
                    for (String bound : BOUNDS) zone.addProperty(bound, Double.parseDouble(request.param(bound)));
                    zone.addProperty("in", Integer.parseInt(request.param("in")));
                    return Reply.object(1);
                }
                case "settings": {
                    for (int num = 1; num <= 4; num++) {
                        int alarm = Integer.parseInt(request.param("alarm" + num));
                        int type = Integer.parseInt(request.param("type" + num));
                        JsonObject zone = zone(code, num);
                        if (zone == null) continue; // a zone that was never drawn has no settings
                        zone.addProperty("alarm", alarm);
                        zone.addProperty("type", type);
                    }
                    for (String name : POWER) power.addProperty(name, Integer.parseInt(request.param(name)));
                    return Reply.object(1);
                }
                default:
                    return Reply.object(4);
            }
        } catch (NumberFormatException e) {
            return Reply.object(4);
        }
    }

    private JsonObject zone(String code, int num) {
        for (JsonObject zone : state.objects("zones"))
            if (State.str(zone, "code").equals(code) && State.str(zone, "num").equals(String.valueOf(num))) return zone;
        return null;
    }
}
