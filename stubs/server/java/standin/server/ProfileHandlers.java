/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: the profile. param.php acts of the signed-in account (username, passmd): its
 * notification channels, password, two-factor sign-in, friends, user search and invites; and
 * country.php: the country list, and the check and change of the account's country and currency.
 * The acts answer [{"result":1000,...}] (lists as a second array), or [{"result":n}]: 1001 field
 * missing, 1002 credentials refused, 1003 value not valid, 1005 wrong SMS code.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

public final class ProfileHandlers implements StandInServer.Area {
    /** Code SMS that an account gets free; the one after them is paid. */
    private static final int FREE_SMS = 2;
    private static final Map<String, String> FORMATS = Map.of(
            "email", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", "phone", "\\+?[0-9]{7,15}",
            "telegram", "@?[A-Za-z0-9_]{3,32}", "max", "@?[A-Za-z0-9_]{3,32}",
            "viber", "\\+?[0-9]{7,15}", "vk", "[A-Za-z0-9_.]{2,32}");
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/country.php", this::country);
        server.accountAct("getchannels", (account, request) -> channels(account));
        for (String channel : FORMATS.keySet())
            if (!channel.equals("phone"))
                server.accountAct("set" + channel, (account, request) -> setChannel(account, channel, request));
        server.accountAct("setphone", this::setPhone);
        server.accountAct("checkphone", this::checkPhone);
        server.accountAct("setpassword", this::setPassword);
        server.accountAct("getauth2", (account, request) -> auth2(account));
        server.accountAct("enableauth2", (account, request) -> enableAuth2(account));
        server.accountAct("disableauth2", (account, request) -> {
            account.addProperty("auth2", "");
            return Reply.array(1000);
        });
        server.accountAct("setauth2mode", this::setAuth2Mode);
        server.accountAct("getfriends", (account, request) -> friends(account));
        server.accountAct("searchfriends", this::search);
        server.accountAct("sendinvite", this::invite);
        server.accountAct("delfriend", this::deleteFriend);
    }

    /** The account's channels, kept by login in the state's "channels". */
    private JsonObject channelsOf(JsonObject account) {
        return State.object(State.object(state.data(), "channels"), State.str(account, "login"));
    }

    /** → [{"result":1000,"email","phone","telegram","telegram_status",...}]; a status 1 bot is connected. */
    private Reply channels(JsonObject account) {
        JsonObject answer = Reply.result(1000);
        for (String channel : FORMATS.keySet()) {
            JsonObject channels = channelsOf(account);
            answer.addProperty(channel, State.str(channels, channel));
            if (!channel.equals("email") && !channel.equals("phone"))
                answer.addProperty(channel + "_status", State.flag(channels, channel + "_status") ? 1 : 0);
        }
        return Reply.array(answer);
    }

    /** value: the channel's new value (a messenger's bot then waits for its code); blank removes a messenger. */
    private Reply setChannel(JsonObject account, String channel, Request request) {
        String value = request.param("value").trim();
        if (value.isEmpty() && channel.equals("email")) return Reply.array(1001);
        if (!value.isEmpty() && !value.matches(FORMATS.get(channel))) return Reply.array(1003);
        channelsOf(account).addProperty(channel, value);
        channelsOf(account).addProperty(channel + "_status", 0);
        return Reply.array(1000);
    }

    /**
     * value: a phone number, which gets an SMS with a code (kept in the state's "sms" list). The
     * answer's paidsms is 1 when this was the last free SMS, 2 when it was paid.
     */
    private Reply setPhone(JsonObject account, Request request) {
        String phone = request.param("value").replaceAll("[\\s()-]", "");
        if (phone.isEmpty()) return Reply.array(1001);
        if (!phone.matches(FORMATS.get("phone"))) return Reply.array(1003);
        JsonObject channels = channelsOf(account);
        int sent = channels.has("smssent") ? channels.get("smssent").getAsInt() : 0;
        channels.addProperty("smssent", sent + 1);
        channels.addProperty("newphone", phone);
        channels.addProperty("smscode", State.digits(4));
        JsonObject sms = new JsonObject();
        sms.addProperty("to", phone);
        sms.addProperty("login", State.str(account, "login"));
        sms.addProperty("code", State.str(channels, "smscode"));
        state.list("sms").add(sms);
        JsonObject answer = Reply.result(1000);
        answer.addProperty("paidsms", sent + 1 < FREE_SMS ? 0 : sent + 1 == FREE_SMS ? 1 : 2);
        return Reply.array(answer);
    }

    /** value: the SMS code; 1005 when it is wrong or no number waits for it. */
    private Reply checkPhone(JsonObject account, Request request) {
        JsonObject channels = channelsOf(account);
        String code = State.str(channels, "smscode");
        if (code.isEmpty() || !code.equals(request.param("value").trim())) return Reply.array(1005);
        channels.add("phone", channels.remove("newphone"));
        channels.remove("smscode");
        return Reply.array(1000);
    }

    /** passwd: the new password, 6 characters or more (1040 else). */
    private Reply setPassword(JsonObject account, Request request) {
        String password = request.param("passwd");
        if (password.isEmpty()) return Reply.array(1001);
        if (password.length() < 6) return Reply.array(1040);
        account.addProperty("password", password);
        return Reply.array(1000);
    }

    /** → [{"result":1000,"ga":"<base32 key, empty when off>","gatype":0 not chosen|1 key|2 password}]. */
    private Reply auth2(JsonObject account) {
        JsonObject answer = Reply.result(1000);
        answer.addProperty("ga", State.str(account, "auth2"));
        answer.addProperty("gatype", account.has("gatype") ? account.get("gatype").getAsInt() : 0);
        return Reply.array(answer);
    }

    /** A new key; from now on /login.php asks for its time-based code. */
    private Reply enableAuth2(JsonObject account) {
        StringBuilder key = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 16; i++) key.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt(random.nextInt(32)));
        account.addProperty("auth2", key.toString());
        account.addProperty("gatype", 0);
        return auth2(account);
    }

    /** gatype 1 or 2 (1003 else); 1003 too while two-factor sign-in is off. */
    private Reply setAuth2Mode(JsonObject account, Request request) {
        String gatype = request.param("gatype");
        if (State.str(account, "auth2").isEmpty() || !gatype.matches("[12]")) return Reply.array(1003);
        account.addProperty("gatype", Integer.parseInt(gatype));
        return Reply.array(1000);
    }

    private static boolean isFriend(JsonObject account, String login) {
        return State.contains(State.array(account, "friends"), login);
    }

    /** → [{"result":1000},[{"name"}...]]. */
    private Reply friends(JsonObject account) {
        JsonArray friends = new JsonArray();
        for (JsonElement name : State.array(account, "friends")) {
            JsonObject friend = new JsonObject();
            friend.add("name", name);
            friends.add(friend);
        }
        return Reply.list(friends);
    }

    /** name: 4 characters or more (1003 else) of the logins sought → [{"result":1000},[{"name","friend":0|1}...]]. */
    private Reply search(JsonObject account, Request request) {
        String name = request.param("name").trim().toLowerCase(Locale.ROOT);
        if (name.length() < 4) return Reply.array(1003);
        String own = State.str(account, "login");
        JsonArray users = new JsonArray();
        for (JsonObject user : state.objects("accounts")) {
            String login = State.str(user, "login");
            if (login.toLowerCase(Locale.ROOT).contains(name) && !login.equalsIgnoreCase(own) && State.flag(user, "confirmed")) {
                JsonObject found = new JsonObject();
                found.addProperty("name", login);
                found.addProperty("friend", isFriend(account, login) ? 1 : 0);
                users.add(found);
            }
        }
        return Reply.list(users);
    }

    /** name, text: an invite kept in the state's "invites" list; 1003 no such user, or a friend already. */
    private Reply invite(JsonObject account, Request request) {
        JsonObject user = state.account(request.param("name"));
        if (user == null || user == account || isFriend(account, State.str(user, "login"))) return Reply.array(1003);
        JsonObject invite = new JsonObject();
        invite.addProperty("from", State.str(account, "login"));
        invite.addProperty("to", State.str(user, "login"));
        invite.addProperty("text", request.param("text"));
        state.list("invites").add(invite);
        return Reply.array(1000);
    }

    /** name: the friendship ends on both sides, and neither sees the other's trackers any longer. */
    private Reply deleteFriend(JsonObject account, Request request) {
        String own = State.str(account, "login");
        String name = request.param("name");
        if (!isFriend(account, name)) return Reply.array(1003);
        JsonObject other = state.account(name);
        unlink(account, name);
        unlink(other, own);
        for (JsonObject tracker : state.objects("trackers")) {
            String owner = State.str(tracker, "username");
            if (owner.equalsIgnoreCase(own)) removeName(tracker.getAsJsonArray("viewers"), name);
            if (owner.equalsIgnoreCase(name)) removeName(tracker.getAsJsonArray("viewers"), own);
        }
        return Reply.array(1000);
    }

    private static void unlink(JsonObject account, String name) {
        if (account != null) removeName(State.array(account, "friends"), name);
    }

    private static void removeName(JsonArray names, String name) {
        if (names != null)
            for (int i = names.size() - 1; i >= 0; i--)
                if (names.get(i).getAsString().equalsIgnoreCase(name)) names.remove(i);
    }

    /**
     * No act: lang → {"result":1000,"current":"<the asker's country>","countries":[{code, country
     * (in lang when the data has it), currency, currencies}]}. act=check (username, passmd, country,
     * vlt) → {"result":1000,"balance","vlt","country"}: the balance converted to vlt; act=set: the same,
     * and the account takes that country, currency, balance and tariff prices. 1001 field missing,
     * 1002 credentials refused, 1003 country unknown or vlt not among its currencies.
     */
    private Reply country(Request request) {
        String act = request.param("act");
        if (act.isEmpty()) {
            JsonArray countries = new JsonArray();
            for (JsonObject country : state.objects("countries")) {
                JsonObject item = new JsonObject();
                for (String field : new String[] {"code", "country", "currency", "currencies"})
                    item.addProperty(field, State.str(country, field));
                if (country.has(request.param("lang")))
                    item.addProperty("country", State.str(country, request.param("lang")));
                countries.add(item);
            }
            JsonObject answer = Reply.result(1000);
            answer.addProperty("current", State.str(state.data(), "askerCountry"));
            answer.add("countries", countries);
            return Reply.json(answer);
        }
        String code = request.param("country");
        String vlt = request.param("vlt").toUpperCase(Locale.ROOT);
        JsonObject account = state.signedIn(request);
        JsonObject country = state.find("countries", "code", code);
        JsonObject rates = state.data().getAsJsonObject("rates");
        int result = code.isEmpty() || vlt.isEmpty() ? 1001 : account == null ? 1002
                : country == null || !rates.has(vlt) || !(State.str(country, "currencies") + ",").contains(vlt + ",") ? 1003 : 1000;
        if (result != 1000) return Reply.object(result);
        JsonObject answer = Reply.result(1000);
        JsonObject info = account.getAsJsonObject("info");
        double factor = rates.get(vlt).getAsDouble() / rates.get(State.str(info, "vlt")).getAsDouble();
        answer.addProperty("balance", Math.round(info.get("balance").getAsDouble() * factor));
        answer.addProperty("vlt", vlt);
        answer.addProperty("country", State.str(country, "code"));
        if (act.equals("set")) {
            for (String price : new String[] {"balance", "tarcost", "tarpay"})
                info.addProperty(price, Math.round(info.get(price).getAsDouble() * factor));
            info.addProperty("vlt", vlt);
            info.addProperty("country", State.str(country, "code"));
        }
        return Reply.json(answer);
    }
}
