/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: the state in memory. It is the JSON of stubs/server/data.json, which requests then change
 * (accounts, trackers, ...), plus what they store on their own (mail sent, SOS presses, ...).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public final class State {
    /** The format of the times that the platform sends and the data holds. */
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();
    private final File file;
    private JsonObject data;

    State(File file) {
        this.file = file;
        reload();
    }

    /** Seeds the state again from the data file, dropping all that requests stored. */
    public synchronized void reload() {
        try {
            data = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The whole state. */
    public synchronized JsonObject data() {
        return data;
    }

    /** A top-level list of the state, created empty when missing. */
    public synchronized JsonArray list(String name) {
        if (!data.has(name)) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    /** The first object of a list whose field equals the value (ignoring case), or null. */
    public synchronized JsonObject find(String list, String field, String value) {
        for (JsonObject item : objects(list))
            if (!value.isEmpty() && str(item, field).equalsIgnoreCase(value)) return item;
        return null;
    }

    public synchronized List<JsonObject> objects(String list) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : list(list)) items.add(item.getAsJsonObject());
        return items;
    }

    public JsonObject account(String login) {
        return find("accounts", "login", login);
    }

    /** The account whose password has this MD5 (whether confirmed or not), or null. */
    public JsonObject auth(String login, String passmd) {
        JsonObject account = account(login);
        return account != null && md5(str(account, "password")).equalsIgnoreCase(passmd) ? account : null;
    }

    /** The account that may sign in (password right, registration confirmed, not blocked), or null. */
    public JsonObject signedIn(String login, String passmd) {
        JsonObject account = auth(login, passmd);
        return account != null && flag(account, "confirmed") && !flag(account, "banned") ? account : null;
    }

    /** The account signed in with the request's username and passmd, or null. */
    public JsonObject signedIn(Request request) {
        return signedIn(request.param("username"), request.param("passmd"));
    }

    /** Whether the login owns the tracker. */
    public static boolean owns(JsonObject tracker, String login) {
        return tracker != null && !login.isEmpty() && str(tracker, "username").equalsIgnoreCase(login);
    }

    /** The login's own tracker with this IMEI, or null. */
    public JsonObject ownTracker(String login, String imei) {
        JsonObject tracker = find("trackers", "imei", imei);
        return owns(tracker, login) ? tracker : null;
    }

    /** A tracker by its code or its IMEI, or null. */
    public JsonObject tracker(String codeOrImei) {
        JsonObject tracker = find("trackers", "code", codeOrImei);
        return tracker != null ? tracker : find("trackers", "imei", codeOrImei);
    }

    /** The trackers that the login owns. */
    public synchronized List<JsonObject> trackers(String login) {
        List<JsonObject> own = new ArrayList<>();
        for (JsonObject tracker : objects("trackers"))
            if (owns(tracker, login)) own.add(tracker);
        return own;
    }

    /** Keeps a mail that the platform would send (a code to confirm); tests read it from "mail". */
    public synchronized void mail(String to, String login, String subject, String code) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("login", login);
        mail.addProperty("subject", subject);
        mail.addProperty("code", code);
        list("mail").add(mail);
        System.out.println("standin: mail to " + to + ": " + subject + " code " + code);
    }

    public static String str(JsonObject object, String field) {
        JsonElement value = object == null ? null : object.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /** A field that is true, or a number or string other than 0. */
    public static boolean flag(JsonObject object, String field) {
        String value = str(object, field);
        return !value.isEmpty() && !value.equals("0") && !value.equals("false");
    }

    /** An array field of an object (a list of names, invoices, ...), created empty when missing. */
    public static JsonArray array(JsonObject object, String field) {
        if (!object.has(field)) object.add(field, new JsonArray());
        return object.getAsJsonArray(field);
    }

    /** An object field of an object, created empty when missing. */
    public static JsonObject object(JsonObject object, String field) {
        if (!object.has(field)) object.add(field, new JsonObject());
        return object.getAsJsonObject(field);
    }

    /** Whether the names (none: null) hold the name, ignoring case. */
    public static boolean contains(JsonArray names, String name) {
        if (names != null)
            for (JsonElement item : names)
                if (item.getAsString().equalsIgnoreCase(name)) return true;
        return false;
    }

    /** A whole number, or the fallback when the text is none. */
    public static int integer(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The local time now, in TIME's format. */
    public static String now() {
        return LocalDateTime.now().format(TIME);
    }

    public static String digits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) digits.append(RANDOM.nextInt(10));
        return digits.toString();
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
