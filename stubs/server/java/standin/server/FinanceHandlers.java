/*
 * Part of the plain stand-in for the tracking platform's server (stubs/server), for local runs and
 * tests: the account's finances and its billing. The month's charges and top-ups, invoices, acts,
 * certificates and the organisation's details (finance.php), top-up orders (payment.php), tariffs
 * (tariffs.php), the one-time token for the web account (token.php, index.php) and the document
 * pages of billing.example. The billing takes no money: an order stays unpaid unless test code
 * sets its invoice's "paid"; the balance grows by a paid invoice the next time the account's
 * finances are asked for.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;

public final class FinanceHandlers implements StandInServer.Area {
    /** Invoices per page of finance.php act=invoices. */
    static final int PAGE = 10;
    private static final String[] COMPANY = {"name", "director", "post", "inn", "kpp", "ogrn", "okpo",
            "phone", "email", "zip", "region", "city", "street", "house", "office", "bank", "rs", "ks", "bik", "send"};
    private State state;

    @Override
    public void register(StandInServer server) {
        state = server.state();
        server.route("/finance.php", this::finance);
        server.route("/payment.php", this::payment);
        server.route("/tariffs.php", this::tariffs);
        server.route("/token.php", this::token);
        server.route("/index.php", this::webAccount);
        server.route("/devgetbill.php", this::document);
        server.route("/pdfcert/pdf/1IN1-FS02-G8I4-1V4O.pdf", request -> new Reply(200, "application/pdf",
                pdf("Certificate of the tracking service").getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** The signed-in account with its paid invoices settled, or null. */
    private JsonObject account(Request request) {
        JsonObject account = state.signedIn(request);
        if (account == null) return null;
        JsonObject info = account.getAsJsonObject("info");
        for (JsonObject invoice : items(account, "invoices")) {
            if (State.flag(invoice, "paid") && !State.flag(invoice, "credited")) {
                invoice.addProperty("credited", 1);
                info.addProperty("balance", info.get("balance").getAsLong() + invoice.get("sum").getAsLong());
                JsonObject refilling = new JsonObject();
                refilling.addProperty("date", LocalDate.now().toString());
                refilling.addProperty("name", "Invoice " + State.str(invoice, "number"));
                refilling.add("sum", invoice.get("sum"));
                refilling.add("vlt", invoice.get("vlt"));
                State.array(account, "refillings").add(refilling);
            }
        }
        return account;
    }

    private static List<JsonObject> items(JsonObject account, String name) {
        return State.array(account, name).asList().stream().map(JsonElement::getAsJsonObject).toList();
    }

    /** A copy of the item for the app: sums in major units. */
    private static JsonObject shown(JsonObject item) {
        JsonObject copy = item.deepCopy();
        if (item.has("sum")) copy.addProperty("sum", item.get("sum").getAsLong() / 100.0);
        copy.remove("credited");
        return copy;
    }

    /**
     * act = payments | refillings | invoices (page) | acts | certificates, each for "month"
     * (yyyy-MM); company; savecompany (the company's fields); delinvoice (number). Answers
     * {result, list or company}: 1002 login or password wrong, 1001 no such invoice, 1003 a paid
     * invoice can't be deleted.
     */
    private Reply finance(Request request) {
        JsonObject account = account(request);
        if (account == null) return Reply.object(1002);
        String act = request.param("act");
        JsonObject answer = Reply.result(1000);
        switch (act) {
            case "payments", "refillings", "acts", "certificates", "invoices" -> {
                JsonArray list = new JsonArray();
                for (JsonObject item : items(account, act))
                    if (State.str(item, "date").startsWith(request.param("month"))) list.add(shown(item));
                if (act.equals("invoices")) {
                    int pages = Math.max(1, (list.size() + PAGE - 1) / PAGE);
                    int page = Math.min(Math.max(1, State.integer(request.param("page"), 1)), pages);
                    JsonArray part = new JsonArray();
                    for (int i = (page - 1) * PAGE; i < Math.min(list.size(), page * PAGE); i++) part.add(list.get(i));
                    list = part;
                    answer.addProperty("page", page);
                    answer.addProperty("pages", pages);
                }
                answer.add(act, list);
            }
            case "company" -> {
                JsonObject company = account.has("company") ? account.getAsJsonObject("company") : new JsonObject();
                answer.add("company", company);
            }
            case "savecompany" -> {
                JsonObject company = State.object(account, "company");
                for (String field : COMPANY) company.addProperty(field, request.param(field));
                if (!company.has("send_status")) company.addProperty("send_status", "0");
            }
            case "delinvoice" -> {
                JsonObject invoice = null;
                for (JsonObject item : items(account, "invoices"))
                    if (State.str(item, "number").equals(request.param("number"))) invoice = item;
                if (invoice == null) return Reply.object(1001);
                if (State.flag(invoice, "paid")) return Reply.object(1003);
                State.array(account, "invoices").remove(invoice);
            }
            default -> {
                return Reply.object(1004);
            }
        }
        return Reply.json(answer);
    }

    /**
     * act=create with "sum" (major units) issues an unpaid invoice for it and answers its number
     * as "id" and its billing page as "url"; act=status with "id" answers "paid" (0 or 1) with the
     * balance. 1004 a sum not above zero, 1001 no such invoice.
     */
    private Reply payment(Request request) {
        JsonObject account = account(request);
        if (account == null) return Reply.object(1002);
        JsonObject info = account.getAsJsonObject("info");
        JsonObject answer = Reply.result(1000);
        if (request.param("act").equals("create")) {
            double sum;
            try {
                sum = Double.parseDouble(request.param("sum"));
            } catch (NumberFormatException e) {
                sum = 0;
            }
            if (sum <= 0) return Reply.object(1004);
            int number = 100;
            for (JsonObject item : items(account, "invoices")) number = Math.max(number, State.integer(State.str(item, "number"), 0));
            JsonObject invoice = new JsonObject();
            invoice.addProperty("prefix", "RTT");
            invoice.addProperty("number", String.valueOf(number + 1));
            invoice.addProperty("date", LocalDate.now().toString());
            invoice.addProperty("sum", Math.round(sum * 100));
            invoice.add("vlt", info.get("vlt"));
            invoice.addProperty("paid", 0);
            State.array(account, "invoices").add(invoice);
            answer.addProperty("id", String.valueOf(number + 1));
            answer.addProperty("url", "https://billing.example/devgetbill.php?l=" + (number + 1)
                    + "&username=" + request.param("username") + "&passmd=" + request.param("passmd"));
            return Reply.json(answer);
        }
        for (JsonObject item : items(account, "invoices")) {
            if (State.str(item, "number").equals(request.param("id"))) {
                answer.addProperty("paid", State.flag(item, "paid") ? 1 : 0);
                answer.addProperty("balance", info.get("balance").getAsLong() / 100.0);
                answer.add("vlt", info.get("vlt"));
                return Reply.json(answer);
            }
        }
        return Reply.object(1001);
    }

    /**
     * act=list answers the tariffs with the current one; act=change with "id" gives the account
     * that tariff. 1003 for an account of a hosting platform, 1001 no such tariff.
     */
    private Reply tariffs(Request request) {
        JsonObject account = account(request);
        if (account == null) return Reply.object(1002);
        if (!State.str(account, "platform").isEmpty()) return Reply.object(1003);
        JsonObject info = account.getAsJsonObject("info");
        JsonObject answer = Reply.result(1000);
        if (request.param("act").equals("change")) {
            JsonObject tariff = state.find("tariffs", "id", request.param("id"));
            if (tariff == null) return Reply.object(1001);
            info.add("tarid", tariff.get("id"));
            info.add("tarname", tariff.get("name"));
            info.add("tarcost", tariff.get("cost"));
            info.add("tartype", tariff.get("tartype"));
            return Reply.json(answer);
        }
        JsonArray list = new JsonArray();
        for (JsonObject tariff : state.objects("tariffs")) {
            JsonObject shown = shown(tariff);
            shown.addProperty("cost", tariff.get("cost").getAsLong() / 100.0);
            shown.add("vlt", info.get("vlt"));
            list.add(shown);
        }
        answer.add("current", info.get("tarid"));
        answer.add("tariffs", list);
        return Reply.json(answer);
    }

    /** Keeps the one-time token "apptoken" for the login: 1000, or 1002. */
    private Reply token(Request request) {
        JsonObject account = account(request);
        if (account == null) return Reply.text("1002");
        account.addProperty("apptoken", request.param("apptoken"));
        account.addProperty("apptoken_time", System.currentTimeMillis());
        return Reply.text("1000");
    }

    /** The web account: signed in by a token given within the last minute, used once. */
    private Reply webAccount(Request request) {
        JsonObject account = state.account(request.param("username"));
        String token = request.param("apptoken");
        if (account != null && !token.isEmpty() && token.equals(State.str(account, "apptoken"))
                && System.currentTimeMillis() - account.get("apptoken_time").getAsLong() < 60_000) {
            account.remove("apptoken");
            return html("Web account of " + State.str(account, "login"));
        }
        return html("Sign in to the web account");
    }

    /** The page of invoice l=number or act a=number of the signed-in account. */
    private Reply document(Request request) {
        JsonObject account = account(request);
        if (account == null) return html("Wrong login or password");
        boolean invoice = !request.param("l").isEmpty();
        String number = invoice ? request.param("l") : request.param("a");
        for (JsonObject item : items(account, invoice ? "invoices" : "acts")) {
            if (State.str(item, "number").equals(number)) {
                JsonObject company = account.has("company") ? account.getAsJsonObject("company") : new JsonObject();
                return html((invoice ? "Invoice " : "Act ") + State.str(item, "prefix") + "-" + number
                        + " of " + State.str(item, "date") + "<br>Customer: " + State.str(company, "name")
                        + "<br>Sum: " + shown(item).get("sum").getAsString() + " " + State.str(item, "vlt")
                        + (invoice ? "<br>" + (State.flag(item, "paid") ? "Paid" : "Not paid") : ""));
            }
        }
        return html("No such document");
    }

    private static Reply html(String body) {
        return Reply.html("<html><body><p>" + body + "</p></body></html>");
    }

    /** A one-page PDF that shows one line of text. */
    static String pdf(String text) {
        String stream = "BT /F1 18 Tf 50 780 Td (" + text + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }
}
