/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: accounts. Sign-in, account info, registration with its e-mailed code, password restore,
 * and the JSON API's account/getInfo and registration/getStatus.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AccountHandlers implements StandInServer.Area {
    private static final long RESTORE_CODE_LIFETIME_MS = 60 * 60 * 1000L;
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/login.php", this::login);
        server.route("/rttinfo.php", request -> Reply.json(
                info(request.param("username"), request.param("passmd"), request.param("imei"))));
        server.route("/regaccount.php", this::registerAccount);
        server.route("/regaccountend.php", this::confirmRegistration);
        server.route("/resendcode.php", this::resendCode);
        server.route("/regconfirm.php", this::registrationState);
        server.route("/restore.php", this::restore);
        server.route("/api/v2/account/getInfo", this::apiInfo);
        server.route("/api/v2/registration/getStatus", this::apiRegistrationStatus);
    }

    /** username, passmd, code (second factor) → 1000|platform, or 1001 .. 1005. */
    private Reply login(Request request) {
        String login = request.param("username");
        int result = check(login, request.param("passmd"));
        if (result != 1000) return Reply.text(String.valueOf(result));
        JsonObject account = state.account(login);
        String secret = State.str(account, "auth2");
        if (!secret.isEmpty() && !secondFactorMatches(secret, request.param("code")))
            return Reply.text("1005");
        String platform = State.str(account, "platform");
        return Reply.text("1000|" + (platform.isEmpty() ? request.host : platform));
    }

    /** 1000, or 1001 field missing, 1002 login or password wrong, 1003 not confirmed, 1004 blocked. */
    private int check(String login, String passmd) {
        if (login.isEmpty() || passmd.isEmpty()) return 1001;
        JsonObject account = state.auth(login, passmd);
        if (account == null) return 1002;
        if (!State.flag(account, "confirmed")) return 1003;
        return State.flag(account, "banned") ? 1004 : 1000;
    }

    /** The account answer: result 1000 with the account's info fields, or the failing result alone. */
    private JsonObject info(String login, String passmd, String imei) {
        int result = check(login, passmd);
        JsonObject answer = Reply.result(result);
        if (result != 1000) return answer;
        JsonObject account = state.account(login);
        for (Map.Entry<String, JsonElement> field : account.getAsJsonObject("info").entrySet())
            answer.add(field.getKey(), field.getValue().deepCopy());
        answer.addProperty("email", State.str(account, "email"));
        String defaultServer = State.str(state.data(), "defaultserver");
        answer.addProperty("defaultserver", Integer.parseInt(defaultServer));
        answer.add("servers", state.list("servers").deepCopy());
        for (JsonElement server : state.list("servers"))
            if (server.getAsJsonArray().get(0).getAsString().equals(defaultServer))
                answer.add("server", server.deepCopy());
        if (!imei.isEmpty())
            answer.addProperty("checkimei", DeviceHandlers.imeiState(state, login, imei));
        return answer;
    }

    /** {auth, v, lang, app, imei} → the account answer without its result. */
    private Reply apiInfo(Request request) {
        JsonObject answer = info(request.json("auth.login"), request.json("auth.passmd"), request.json("imei"));
        int result = answer.remove("result").getAsInt();
        return result == 1000 ? Reply.ok(answer) : apiError(result);
    }

    /** {auth} → {confirmed}; a wrong password is an error, an unconfirmed account is not. */
    private Reply apiRegistrationStatus(Request request) {
        String login = request.json("auth.login");
        String passmd = request.json("auth.passmd");
        if (login.isEmpty() || passmd.isEmpty()) return apiError(1001);
        JsonObject account = state.auth(login, passmd);
        if (account == null) return apiError(1002);
        JsonObject result = new JsonObject();
        result.addProperty("confirmed", State.flag(account, "confirmed"));
        return Reply.ok(result);
    }

    static Reply apiError(int result) {
        switch (result) {
            case 1001: return Reply.error("BAD_REQUEST", "Login and passmd are required");
            case 1002: return Reply.error("INVALID_CREDENTIALS", "Wrong login or password");
            case 1003: return Reply.error("REGISTRATION_NOT_CONFIRMED", "Registration is not confirmed");
            default: return Reply.error("ACCOUNT_BLOCKED", "Account is blocked");
        }
    }

    /**
     * username, passwd, email, dev, hostname, sendnews, lang, appid, cc → 1000 and an unconfirmed
     * account whose code goes by mail; 1001 field missing, 1002 login taken, 1003 e-mail taken.
     */
    private Reply registerAccount(Request request) {
        String login = request.param("username").toLowerCase(Locale.ROOT);
        String email = request.param("email");
        if (login.isEmpty() || request.param("passwd").isEmpty() || email.isEmpty()) return Reply.text("1001");
        if (state.account(login) != null) return Reply.text("1002");
        if (state.find("accounts", "email", email) != null) return Reply.text("1003");
        JsonObject account = new JsonObject();
        account.addProperty("login", login);
        account.addProperty("password", request.param("passwd"));
        account.addProperty("email", email);
        account.addProperty("confirmed", false);
        account.addProperty("platform", request.param("hostname"));
        account.addProperty("regcode", State.digits(6));
        JsonObject info = state.data().getAsJsonObject("newAccount").deepCopy();
        if (!request.param("cc").isEmpty()) info.addProperty("country", request.param("cc"));
        account.add("info", info);
        state.list("accounts").add(account);
        state.mail(email, login, "registration", State.str(account, "regcode"));
        return Reply.text("1000");
    }

    /** username, n → 1000 confirmed; 1001 no such account, 1002 already confirmed, 1003 wrong code. */
    private Reply confirmRegistration(Request request) {
        JsonObject account = state.account(request.param("username"));
        if (account == null) return Reply.text("1001");
        if (State.flag(account, "confirmed")) return Reply.text("1002");
        if (!State.str(account, "regcode").equals(request.param("n"))) return Reply.text("1003");
        account.addProperty("confirmed", true);
        account.remove("regcode");
        return Reply.text("1000");
    }

    /** username, passmd → 1000 new code mailed; 1001 wrong or already confirmed, 1002 bad characters, 1003 field missing. */
    private Reply resendCode(Request request) {
        String login = request.param("username");
        if (login.isEmpty() || request.param("passmd").isEmpty()) return Reply.text("1003");
        if (!login.matches("[\\w.@*-]+")) return Reply.text("1002");
        JsonObject account = state.auth(login, request.param("passmd"));
        if (account == null || State.flag(account, "confirmed")) return Reply.text("1001");
        account.addProperty("regcode", State.digits(6));
        state.mail(State.str(account, "email"), login, "registration", State.str(account, "regcode"));
        return Reply.text("1000");
    }

    /** username, passmd → 1000 not confirmed yet, 1001 confirmed, 1002 wrong login or password. */
    private Reply registrationState(Request request) {
        JsonObject account = state.auth(request.param("username"), request.param("passmd"));
        if (account == null) return Reply.text("1002");
        return Reply.text(State.flag(account, "confirmed") ? "1001" : "1000");
    }

    /**
     * act=code, email → a request token ("code") and a code mailed to the account's e-mail;
     * act=change, code, confirm, passwd → the new password. Answer [{result, code, username}].
     */
    private Reply restore(Request request) {
        if (request.param("act").equals("code")) {
            String email = request.param("email");
            if (email.isEmpty()) return restoreAnswer(1003, "", "");
            List<JsonObject> accounts = state.objects("accounts");
            accounts.removeIf(account -> !State.str(account, "email").equalsIgnoreCase(email));
            if (accounts.isEmpty()) return restoreAnswer(1036, "", "");
            if (accounts.size() > 1) return restoreAnswer(1041, "", "");
            String login = State.str(accounts.get(0), "login");
            JsonObject restore = new JsonObject();
            restore.addProperty("code", State.digits(16));
            restore.addProperty("login", login);
            restore.addProperty("confirm", State.digits(6));
            restore.addProperty("time", System.currentTimeMillis());
            restore.addProperty("tries", 0);
            state.list("restores").add(restore);
            state.mail(email, login, "restore", State.str(restore, "confirm"));
            return restoreAnswer(1000, State.str(restore, "code"), login);
        }
        if (!request.param("act").equals("change")) return Reply.notFound();
        String code = request.param("code");
        JsonObject restore = state.find("restores", "code", code);
        if (restore == null) return restoreAnswer(1037, code, "");
        String login = State.str(restore, "login");
        if (System.currentTimeMillis() - restore.get("time").getAsLong() > RESTORE_CODE_LIFETIME_MS) {
            state.list("restores").remove(restore);
            return restoreAnswer(1038, code, login);
        }
        if (!State.str(restore, "confirm").equals(request.param("confirm"))) {
            int tries = restore.get("tries").getAsInt() + 1;
            restore.addProperty("tries", tries);
            if (tries < 3) return restoreAnswer(1039, code, login);
            state.list("restores").remove(restore);
            return restoreAnswer(1042, code, login);
        }
        if (request.param("passwd").length() < 6) return restoreAnswer(1040, code, login);
        state.account(login).addProperty("password", request.param("passwd"));
        state.list("restores").remove(restore);
        return restoreAnswer(1000, code, login);
    }

    private static Reply restoreAnswer(int result, String code, String login) {
        JsonObject answer = Reply.result(result);
        answer.addProperty("code", code);
        answer.addProperty("username", login);
        return Reply.array(answer);
    }

    /** The second factor: a time-based code (RFC 6238, SHA-1, 30 s, 6 digits) of the account's base32 secret. */
    private static boolean secondFactorMatches(String secret, String code) {
        long now = System.currentTimeMillis();
        for (long step = -1; step <= 1; step++)
            if (timeCode(secret, now + step * 30_000).equals(code)) return true;
        return false;
    }

    /** The time-based code of a base32 secret at a moment; tests use it to sign in with a second factor. */
    public static String timeCode(String base32Secret, long millis) {
        String secret = base32Secret.toUpperCase(Locale.ROOT).replace("=", "");
        ByteBuffer key = ByteBuffer.allocate(secret.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (char c : secret.toCharArray()) {
            buffer = buffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30_000).array());
            int offset = hash[hash.length - 1] & 15;
            int value = (hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16
                    | (hash[offset + 2] & 0xff) << 8 | (hash[offset + 3] & 0xff);
            return String.format("%06d", value % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
