/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: one answer, the legacy scripts' {"result":n} and [{"result":n}] answers, and the JSON API's
 * {ok, result | error} envelope.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class Reply {
    public final int status;
    public final String type;
    public final byte[] body;

    public Reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    public static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** A legacy script's plain answer, such as "1000". */
    public static Reply text(String text) {
        return text(200, text);
    }

    public static Reply json(JsonElement json) {
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A web page. */
    public static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** An image, as PNG. */
    public static Reply png(RenderedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** {"result":code}, the legacy scripts' answer object, to which callers add fields. */
    public static JsonObject result(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", code);
        return answer;
    }

    /** The answer {"result":code} alone. */
    public static Reply object(int code) {
        return json(result(code));
    }

    /** The answer [item], as param.php's acts give it. */
    public static Reply array(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return json(array);
    }

    /** The answer [{"result":code}] alone. */
    public static Reply array(int code) {
        return array(result(code));
    }

    /** The answer [{"result":1000},list]: an act's list as a second array. */
    public static Reply list(JsonArray list) {
        JsonArray answer = new JsonArray();
        answer.add(result(1000));
        answer.add(list);
        return json(answer);
    }

    public static Reply notFound() {
        return text(404, "Not found");
    }

    /** JSON API success: {"ok":true,"result":{...}}. */
    public static Reply ok(JsonObject result) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("ok", true);
        envelope.add("result", result);
        return json(envelope);
    }

    /** JSON API failure: {"ok":false,"error":{"code":...,"message":...}}. */
    public static Reply error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("ok", false);
        envelope.add("error", error);
        return json(envelope);
    }

    void send(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
