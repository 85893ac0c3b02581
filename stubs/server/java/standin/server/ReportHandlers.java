/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: reports. /report.php computes the rows of a report from what the state holds: the
 * trackers' track points, their sensor readings ("sensorLog": {code, d, t, values{name: value}}),
 * their events ("events": {code, d, t, type, text}), their zones ("zones": {code, num, name,
 * north, west, south, east}) and the account's stationary objects ("statobjects": {id, username,
 * name, lat, lon, image}).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ReportHandlers implements StandInServer.Area {
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/report.php", this::report);
    }

    /** A track point or a reading, with its time in epoch seconds (the points' times are local). */
    record Point(long time, JsonObject item) {
    }

    /**
     * username, passmd, type (0 movement, 1 fuel, 2 engine hours, 3 zones, 4 object visits,
     * 5 events, 6 parameters), trackers (codes joined by ","; none: all of the account's), from,
     * to (epoch seconds), fields (the template's settings, JSON) → {"result":1000, "columns":[...],
     * "trackers":[{"code", "name", "rows":[[...]]}]}; {"result":1002} refused, 1003 a field wrong.
     */
    private Reply report(Request request) {
        String login = request.param("username");
        if (state.signedIn(request) == null) return Reply.object(1002);
        int type;
        long from;
        long to;
        JsonObject fields;
        try {
            type = Integer.parseInt(request.param("type"));
            from = Long.parseLong(request.param("from"));
            to = Long.parseLong(request.param("to"));
            fields = JsonParser.parseString(request.param("fields")).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.object(1003);
        }
        List<String> asked = Arrays.asList(request.param("trackers").split(","));
        JsonArray trackers = new JsonArray();
        for (JsonObject tracker : state.trackers(login)) {
            if (!request.param("trackers").isEmpty() && !asked.contains(State.str(tracker, "code")))
                continue;
            List<String[]> rows = switch (type) {
                case 0 -> movement(tracker, from, to, fields);
                case 1 -> fuel(tracker, from, to, fields);
                case 2 -> engine(tracker, from, to, fields);
                case 3 -> zones(tracker, from, to, fields);
                case 4 -> visits(tracker, from, to, fields, login);
                case 5 -> events(tracker, from, to, fields);
                default -> parameters(tracker, from, to, fields);
            };
            JsonObject item = new JsonObject();
            item.addProperty("code", State.str(tracker, "code"));
            item.addProperty("name", State.str(tracker, "devname"));
            JsonArray rowArray = new JsonArray();
            for (String[] row : rows) {
                JsonArray cells = new JsonArray();
                for (String cell : row) cells.add(cell);
                rowArray.add(cells);
            }
            item.add("rows", rowArray);
            trackers.add(item);
        }
        JsonObject answer = Reply.result(1000);
        JsonArray columns = new JsonArray();
        for (String column : columns(type, fields)) columns.add(column);
        answer.add("columns", columns);
        answer.add("trackers", trackers);
        return Reply.json(answer);
    }

    private static List<String> columns(int type, JsonObject fields) {
        boolean inside = State.flag(fields, "geo_time_calc");
        List<String> columns = new ArrayList<>(switch (type) {
            case 0 -> List.of("State", "Begin", "End", "Duration", "Distance, km", "Top speed, km/h");
            case 1 -> text(fields, "oil_report_type").equals("1")
                    ? List.of("Time", "Event", "Before, l", "After, l", "Change, l")
                    : List.of("Date", "Distance, km", "Fuel from, l", "Fuel to, l");
            case 2 -> List.of("Engine on", "Engine off", "Duration");
            case 3 -> text(fields, "geo_zone_type").equals("1") ? List.of("Zone", "Entries", "Exits")
                    : List.of("Zone", "Event", "Time");
            case 4 -> List.of("Object", "Arrival", "Departure", "Duration");
            case 5 -> List.of("Time", "Event");
            default -> text(fields, "param_report_type").equals("1") ? List.of("Time")
                    : List.of("Begin", "End", "Event", "Value");
        });
        if (type == 3 && inside) columns.add("Inside");
        if (type == 6 && text(fields, "param_report_type").equals("1")) columns.addAll(names(fields));
        return columns;
    }

    /** Movement and stops: a move runs from the last point of a stop to the first of the next. */
    private List<String[]> movement(JsonObject tracker, long from, long to, JsonObject fields) {
        double min = number(fields, "move_min_speed", 5);
        List<Point> points = points(tracker, from, to, State.flag(fields, "move_ignore_lbs"));
        List<String[]> rows = new ArrayList<>();
        int n = points.size();
        if (n == 0) return rows;
        boolean moving = speed(points.get(0)) >= min;
        int start = 0;
        for (int k = 1; k <= n; k++) {
            if (k < n && (speed(points.get(k)) >= min) == moving) continue;
            int end = k == n ? n - 1 : moving ? k : k - 1;
            double distance = 0;
            double top = 0;
            for (int i = start; i <= end; i++) {
                if (i > start) distance += km(points.get(i - 1).item(), points.get(i).item());
                top = Math.max(top, speed(points.get(i)));
            }
            rows.add(new String[]{moving ? "Moving" : "Stop", format(points.get(start).time()), format(points.get(end).time()),
                    duration(points.get(end).time() - points.get(start).time(), 0),
                    String.format(Locale.ROOT, "%.2f", moving ? distance : 0), String.format(Locale.ROOT, "%.0f", top)});
            start = end;
            if (k < n) moving = speed(points.get(k)) >= min;
        }
        return rows;
    }

    /** Type 0: the distance of each day times the consumption rates; type 1: refuels and drains. */
    private List<String[]> fuel(JsonObject tracker, long from, long to, JsonObject fields) {
        List<String[]> rows = new ArrayList<>();
        if (text(fields, "oil_report_type").equals("1")) {
            List<Point> readings = readings(tracker, from, to, List.of(text(fields, "oil_input_num")));
            double change = number(fields, "oil_input_change_value", 10);
            for (int i = 1; i < readings.size(); i++) {
                double before = value(readings.get(i - 1), text(fields, "oil_input_num"));
                double after = value(readings.get(i), text(fields, "oil_input_num"));
                if (Math.abs(after - before) >= change)
                    rows.add(new String[]{format(readings.get(i).time()), after > before ? "Refuel" : "Drain",
                            decimal(before), decimal(after), decimal(after - before)});
            }
            return rows;
        }
        double min = number(fields, "oil_min_speed", 0);
        List<Point> points = points(tracker, from, to, State.flag(fields, "oil_ignore_lbs"));
        String day = null;
        double distance = 0;
        for (int i = 0; i <= points.size(); i++) {
            String next = i < points.size() ? format(points.get(i).time()).substring(0, 10) : null;
            if (day != null && !day.equals(next)) {
                rows.add(new String[]{day, decimal(distance), decimal(distance * number(fields, "oil_min_rate", 0) / 100),
                        decimal(distance * number(fields, "oil_max_rate", 0) / 100)});
                distance = 0;
            }
            if (i > 0 && i < points.size() && next.equals(day) && speed(points.get(i)) >= min)
                distance += km(points.get(i - 1).item(), points.get(i).item());
            day = next;
        }
        return rows;
    }

    /** The engine runs while the parameter equals the "on" value, or exceeds the threshold if one is given. */
    private List<String[]> engine(JsonObject tracker, long from, long to, JsonObject fields) {
        String name = text(fields, "moto_param_name");
        String more = text(fields, "moto_more_value");
        List<String[]> rows = new ArrayList<>();
        long on = -1;
        long total = 0;
        List<Point> readings = readings(tracker, from, to, List.of(name));
        for (int i = 0; i < readings.size(); i++) {
            Point reading = readings.get(i);
            String value = State.str(reading.item().getAsJsonObject("values"), name);
            boolean running = more.isEmpty() ? value.equals(text(fields, "moto_engine_on"))
                    : value(reading, name) > Double.parseDouble(more);
            boolean last = i == readings.size() - 1;
            if (running && on < 0) on = reading.time();
            if (on >= 0 && (!running || last)) {
                rows.add(new String[]{format(on), format(reading.time()), duration(reading.time() - on, 0)});
                total += reading.time() - on;
                on = -1;
            }
        }
        rows.add(new String[]{"Total", "", duration(total, 0)});
        return rows;
    }

    /** Entries into and exits from the tracker's zones, as rows or as a total per zone. */
    private List<String[]> zones(JsonObject tracker, long from, long to, JsonObject fields) {
        int eventType = (int) number(fields, "geo_event_type", 2);
        int format = (int) number(fields, "geo_format_type", 0);
        boolean inside = State.flag(fields, "geo_time_calc");
        boolean totals = text(fields, "geo_zone_type").equals("1");
        List<Point> points = points(tracker, from, to, false);
        List<String[]> rows = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (JsonObject zone : state.objects("zones")) {
            int num = (int) number(zone, "num", 0);
            if (!State.str(zone, "code").equals(State.str(tracker, "code"))
                    || text(fields, "geo_form_type").equals("1") && !State.flag(fields, "geo_zone_" + num))
                continue;
            int entries = 0;
            int exits = 0;
            long entered = -1;
            long time = 0;
            boolean was = false;
            for (int i = 0; i < points.size(); i++) {
                JsonObject p = points.get(i).item();
                boolean in = number(p, "lat", 0) <= number(zone, "north", 0) && number(p, "lat", 0) >= number(zone, "south", 0)
                        && number(p, "lng", 0) >= number(zone, "west", 0) && number(p, "lng", 0) <= number(zone, "east", 0);
                long at = points.get(i).time();
                if (in && !was && i > 0) {
                    entries++;
                    entered = at;
                    if (eventType != 1 && !totals) add(rows, times, at, State.str(zone, "name"), "Entry", format(at), inside ? "" : null);
                } else if (!in && was) {
                    exits++;
                    long stay = entered < 0 ? 0 : at - entered;
                    time += stay;
                    entered = -1;
                    if (eventType != 0 && !totals)
                        add(rows, times, at, State.str(zone, "name"), "Exit", format(at), inside ? duration(stay, format) : null);
                }
                was = in;
            }
            if (totals)
                add(rows, times, num, State.str(zone, "name"), eventType == 1 ? "-" : String.valueOf(entries),
                        eventType == 0 ? "-" : String.valueOf(exits), inside ? duration(time, format) : null);
        }
        // Sort type 0 orders the events by time; otherwise they stay zone by zone.
        return !totals && text(fields, "geo_sort_type").equals("0") ? byTime(rows, times) : rows;
    }

    private static void add(List<String[]> rows, List<Long> times, long time, String a, String b, String c, String d) {
        rows.add(d == null ? new String[]{a, b, c} : new String[]{a, b, c, d});
        times.add(time);
    }

    /** The rows in the order of their times (times.get(i) belongs to rows.get(i)). */
    private static List<String[]> byTime(List<String[]> rows, List<Long> times) {
        Integer[] order = new Integer[rows.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, Comparator.comparing(times::get));
        List<String[]> sorted = new ArrayList<>();
        for (int i : order) sorted.add(rows.get(i));
        return sorted;
    }

    /** Visits to stationary objects: runs of points within the radius of an object. */
    private List<String[]> visits(JsonObject tracker, long from, long to, JsonObject fields, String login) {
        Set<String> chosen = new HashSet<>();
        String assigned = text(fields, "stat_obj_assinged");
        if (!assigned.isEmpty())
            for (JsonElement id : JsonParser.parseString(assigned).getAsJsonArray()) chosen.add(id.getAsString());
        // By objects with calc type 1 counts every object of the account.
        boolean all = text(fields, "stat_report_type").equals("0") && text(fields, "stat_calc_type").equals("1");
        double radius = number(fields, "stat_radius", 1);
        List<Point> points = points(tracker, from, to, false);
        List<String[]> rows = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (JsonObject object : state.objects("statobjects")) {
            if (!State.str(object, "username").equalsIgnoreCase(login) || !all && !chosen.contains(State.str(object, "id")))
                continue;
            long arrival = -1;
            long last = 0;
            for (int i = 0; i <= points.size(); i++) {
                boolean near = i < points.size() && km(number(points.get(i).item(), "lat", 0),
                        number(points.get(i).item(), "lng", 0), number(object, "lat", 0), number(object, "lon", 0)) <= radius;
                if (near && arrival < 0) arrival = points.get(i).time();
                if (!near && arrival >= 0) {
                    add(rows, times, arrival, State.str(object, "name"), format(arrival), format(last), duration(last - arrival, 0));
                    arrival = -1;
                }
                if (near) last = points.get(i).time();
            }
        }
        return byTime(rows, times);
    }

    /** The tracker's events whose kind the template turned on (field "event_" + type). */
    private List<String[]> events(JsonObject tracker, long from, long to, JsonObject fields) {
        List<Point> events = new ArrayList<>();
        for (JsonObject event : state.objects("events")) {
            long time = time(event);
            if (State.str(event, "code").equals(State.str(tracker, "code")) && time >= from && time <= to
                    && State.flag(fields, "event_" + State.str(event, "type")))
                events.add(new Point(time, event));
        }
        events.sort(Comparator.comparingLong(Point::time));
        List<String[]> rows = new ArrayList<>();
        for (Point event : events) rows.add(new String[]{format(event.time()), State.str(event.item(), "text")});
        return rows;
    }

    /**
     * Type 1: the readings of the named parameters. Type 0: runs of values outside the range (or
     * inside it) lasting at least the flapping time, and jumps larger than the deviation.
     */
    private List<String[]> parameters(JsonObject tracker, long from, long to, JsonObject fields) {
        List<String[]> rows = new ArrayList<>();
        if (text(fields, "param_report_type").equals("1")) {
            List<String> names = names(fields);
            for (Point reading : readings(tracker, from, to, names)) {
                String[] row = new String[names.size() + 1];
                row[0] = format(reading.time());
                for (int i = 0; i < names.size(); i++) row[i + 1] = State.str(reading.item().getAsJsonObject("values"), names.get(i));
                rows.add(row);
            }
            return rows;
        }
        String name = text(fields, "param_field_name");
        String min = text(fields, "param_min_value");
        String max = text(fields, "param_max_value");
        boolean include = State.flag(fields, "param_include_range");
        double deviation = number(fields, "param_deviation", -1);
        double flapping = number(fields, "param_flapping", 0);
        List<Point> readings = readings(tracker, from, to, List.of(name));
        List<Long> times = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= readings.size(); i++) {
            boolean hit = false;
            if (i < readings.size() && !(min.isEmpty() && max.isEmpty())) {
                double v = value(readings.get(i), name);
                boolean inRange = (min.isEmpty() || v >= Double.parseDouble(min)) && (max.isEmpty() || v <= Double.parseDouble(max));
                hit = include == inRange;
            }
            if (hit && start < 0) start = i;
            if (!hit && start >= 0) {
                long end = readings.get(Math.min(i, readings.size() - 1)).time();
                if (end - readings.get(start).time() >= flapping) {
                    double low = Double.MAX_VALUE;
                    double high = -Double.MAX_VALUE;
                    for (int k = start; k < i; k++) {
                        low = Math.min(low, value(readings.get(k), name));
                        high = Math.max(high, value(readings.get(k), name));
                    }
                    add(rows, times, readings.get(start).time(), format(readings.get(start).time()), format(end),
                            include ? "In range" : "Out of range", decimal(low) + " .. " + decimal(high));
                }
                start = -1;
            }
            if (deviation >= 0 && i > 0 && i < readings.size()) {
                double a = value(readings.get(i - 1), name);
                double b = value(readings.get(i), name);
                if (Math.abs(b - a) > deviation)
                    add(rows, times, readings.get(i).time(), format(readings.get(i - 1).time()), format(readings.get(i).time()),
                            "Jump", decimal(a) + " -> " + decimal(b));
            }
        }
        return byTime(rows, times);
    }

    private static List<String> names(JsonObject fields) {
        List<String> names = new ArrayList<>();
        String list = text(fields, "param_report_name_list");
        if (!list.isEmpty())
            for (JsonElement name : JsonParser.parseString(list).getAsJsonArray()) names.add(name.getAsString());
        return names;
    }

    /** The tracker's track points in the period; LBS positions (gpslbs "V") left out on request. */
    static List<Point> points(JsonObject tracker, long from, long to, boolean ignoreLbs) {
        List<Point> points = new ArrayList<>();
        if (tracker.has("track"))
            for (JsonElement element : tracker.getAsJsonArray("track")) {
                JsonObject point = element.getAsJsonObject();
                long time = time(point);
                if (time >= from && time <= to && !(ignoreLbs && State.str(point, "gpslbs").equals("V")))
                    points.add(new Point(time, point));
            }
        points.sort(Comparator.comparingLong(Point::time));
        return points;
    }

    /** The tracker's sensor readings in the period that hold any of the names. */
    private List<Point> readings(JsonObject tracker, long from, long to, List<String> names) {
        List<Point> readings = new ArrayList<>();
        for (JsonObject reading : state.objects("sensorLog")) {
            long time = time(reading);
            if (!State.str(reading, "code").equals(State.str(tracker, "code")) || time < from || time > to) continue;
            for (String name : names)
                if (reading.getAsJsonObject("values").has(name)) {
                    readings.add(new Point(time, reading));
                    break;
                }
        }
        readings.sort(Comparator.comparingLong(Point::time));
        return readings;
    }

    static long time(JsonObject item) {
        return LocalDateTime.parse(State.str(item, "d") + "T" + State.str(item, "t")).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static String format(long time) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(time), ZoneId.systemDefault()).format(State.TIME);
    }

    /** "H:mm", or whole minutes when format is 1. */
    private static String duration(long seconds, int format) {
        return format == 1 ? String.valueOf(seconds / 60) : String.format(Locale.ROOT, "%d:%02d", seconds / 3600, seconds / 60 % 60);
    }

    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    static double speed(Point point) {
        return number(point.item(), "speed", 0);
    }

    private static double value(Point reading, String name) {
        return number(reading.item().getAsJsonObject("values"), name, 0);
    }

    private static String text(JsonObject object, String field) {
        return State.str(object, field).trim();
    }

    /** A number field, or the default when it is absent, empty or not a number. */
    private static double number(JsonObject object, String field, double defaultValue) {
        try {
            return Double.parseDouble(text(object, field));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static double km(JsonObject a, JsonObject b) {
        return km(number(a, "lat", 0), number(a, "lng", 0), number(b, "lat", 0), number(b, "lng", 0));
    }

    /** The great-circle distance in km. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }
}
