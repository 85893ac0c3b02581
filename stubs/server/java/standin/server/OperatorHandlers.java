/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: an account's operators (sub-users), kept in "operators": {id, username (the account),
 * name, password (plain), start, stop, chat, notrack, list [{name, imei, model}]}.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class OperatorHandlers implements StandInServer.Area {
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/operator.php", this::operators);
    }

    /**
     * username, passmd, act (list, add, edit), data (the operator, JSON) →
     * [{"result":1000,"data":[operator...]}] for list, [{"result":1000,"id":n}] for a save; 1001 no
     * name or data, 1002 refused, 1007 a tracker not the account's, 1011 the name is taken,
     * 1012 no such operator. A password is never sent back: passwordInstalled says whether one is set.
     */
    private Reply operators(Request request) {
        JsonObject account = state.signedIn(request);
        if (account == null) return Reply.array(1002);
        String login = State.str(account, "login");
        if (request.param("act").equals("list")) {
            JsonArray data = new JsonArray();
            for (JsonObject operator : state.objects("operators")) {
                if (!State.str(operator, "username").equals(login)) continue;
                JsonObject item = operator.deepCopy();
                item.remove("username");
                item.addProperty("passwordInstalled", !State.str(operator, "password").isEmpty());
                item.addProperty("password", "");
                data.add(item);
            }
            JsonObject answer = Reply.result(1000);
            answer.add("data", data);
            return Reply.array(answer);
        }
        JsonObject data;
        try {
            data = JsonParser.parseString(request.param("data")).getAsJsonObject();
        } catch (RuntimeException e) {
            data = new JsonObject();
        }
        JsonObject answer = Reply.result(save(login, data, request.param("act").equals("edit")));
        if (answer.get("result").getAsInt() == 1000) answer.add("id", data.get("id"));
        return Reply.array(answer);
    }

    private int save(String login, JsonObject data, boolean edit) {
        String name = State.str(data, "name").trim();
        if (name.isEmpty()) return 1001;
        JsonObject operator = null;
        int lastId = 0;
        for (JsonObject item : state.objects("operators")) {
            lastId = Math.max(lastId, item.get("id").getAsInt());
            if (!State.str(item, "username").equals(login)) continue;
            boolean same = edit && State.str(item, "id").equals(State.str(data, "id"));
            if (same) operator = item;
            else if (State.str(item, "name").equalsIgnoreCase(name)) return 1011;
        }
        if (edit && operator == null) return 1012;
        JsonArray list = data.has("list") ? data.getAsJsonArray("list") : new JsonArray();
        for (JsonElement tracker : list) {
            if (state.ownTracker(login, State.str(tracker.getAsJsonObject(), "imei")) == null) return 1007;
        }
        if (operator == null) {
            operator = new JsonObject();
            operator.addProperty("id", lastId + 1);
            operator.addProperty("username", login);
            operator.addProperty("password", "");
            state.list("operators").add(operator);
        }
        data.addProperty("id", operator.get("id").getAsInt());
        operator.addProperty("name", name);
        // An empty password keeps the one set, unless the operator's password is reset.
        if (State.flag(data, "resetPassword")) operator.addProperty("password", "");
        else if (!State.str(data, "password").isEmpty()) operator.addProperty("password", State.str(data, "password"));
        for (String field : new String[]{"start", "stop", "chat", "notrack"})
            if (data.has(field)) operator.add(field, data.get(field));
        operator.add("list", list);
        return 1000;
    }
}
