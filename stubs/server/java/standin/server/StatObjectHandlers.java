/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: stationary objects. /statobjects.php with username, passmd and action: "get"
 * answers {"result":1000,"data":[{id,type,code,ident,name,lat,lon,color,icon,image}]} with the
 * account's objects; "save" (id 0 or empty adds, name, lat, lon, type, code, color, icon) and
 * "delete" (id) answer [{"result":n}] (save also "id"). Codes: 1000 done, 1001 no such object of
 * the account, 1002 credentials refused, 1004 name or coordinates missing, or another action. Each
 * object's image, images/statobj/<color>/<icon>.png, is a small generated PNG: a solid circle
 * (odd icons) or square (even icons) in its colour.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class StatObjectHandlers implements StandInServer.Area {
    private StandInServer server;
    private State state;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        state = server.state();
        server.route("/statobjects.php", this::statObjects);
    }

    private Reply statObjects(Request request) {
        JsonObject account = state.signedIn(request);
        String action = request.param("action");
        if (account == null) return action.equals("get") ? Reply.object(1002) : Reply.array(1002);
        String login = State.str(account, "login");
        switch (action) {
            case "get": {
                JsonArray data = new JsonArray();
                for (JsonObject object : state.objects("statobjects"))
                    if (State.str(object, "username").equalsIgnoreCase(login)) {
                        JsonObject item = object.deepCopy();
                        item.remove("username");
                        image(item);
                        data.add(item);
                    }
                JsonObject answer = Reply.result(1000);
                answer.add("data", data);
                return Reply.json(answer);
            }
            case "save": {
                JsonObject object = own(login, request.param("id"));
                if (object == null && !request.param("id").matches("0?")) return Reply.array(1001);
                if (request.param("name").isEmpty() || !number(request.param("lat")) || !number(request.param("lon")))
                    return Reply.array(1004);
                if (object == null) {
                    int id = 0;
                    for (JsonObject other : state.objects("statobjects")) id = Math.max(id, other.get("id").getAsInt());
                    object = new JsonObject();
                    object.addProperty("id", id + 1);
                    object.addProperty("username", login);
                    state.list("statobjects").add(object);
                }
                object.addProperty("name", request.param("name"));
                object.addProperty("lat", Double.parseDouble(request.param("lat")));
                object.addProperty("lon", Double.parseDouble(request.param("lon")));
                object.addProperty("type", request.param("type").equals("2") ? 2 : 1);
                object.addProperty("code", request.param("code"));
                object.addProperty("ident", State.str(state.tracker(request.param("code")), "imei"));
                object.addProperty("color", request.param("color").matches("red|blue|green") ? request.param("color") : "black");
                object.addProperty("icon", request.param("icon").matches("[1-9]") ? Integer.parseInt(request.param("icon")) : 1);
                JsonObject saved = Reply.result(1000);
                saved.addProperty("id", object.get("id").getAsInt());
                return Reply.array(saved);
            }
            case "delete": {
                JsonObject object = own(login, request.param("id"));
                if (object == null) return Reply.array(1001);
                state.list("statobjects").remove(object);
                return Reply.array(1000);
            }
            default:
                return Reply.object(1004);
        }
    }

    /** The login's object with that id, or null. */
    private JsonObject own(String login, String id) {
        for (JsonObject object : state.objects("statobjects"))
            if (State.str(object, "id").equals(id) && State.str(object, "username").equalsIgnoreCase(login)) return object;
        return null;
    }

    /** Sets the object's image path (from its colour and icon) and serves its PNG there. */
    private void image(JsonObject object) {
        String color = State.str(object, "color"), icon = State.str(object, "icon");
        String path = "images/statobj/" + color + "/" + icon + ".png";
        object.addProperty("image", path);
        server.route("/" + path, request -> {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            Color paint = color.equals("red") ? Color.RED : color.equals("blue") ? Color.BLUE
                    : color.equals("green") ? Color.GREEN : Color.BLACK;
            graphics.setColor(paint);
            if (Integer.parseInt(icon) % 2 == 1) graphics.fillOval(2, 2, 28, 28);
            else graphics.fillRect(4, 4, 24, 24);
            graphics.dispose();
            return Reply.png(image);
        });
    }

    private static boolean number(String text) {
        try {
            double value = Double.parseDouble(text);
            return !Double.isNaN(value) && !Double.isInfinite(value);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
