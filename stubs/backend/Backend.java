// Stands in for the utility's backend server (https://<host>.example:18082/v10/*.php), which can't be had:
// a small working replacement for the tests and the start command. Every answer is computed from the data
// file (loaded into memory at start; changes last for the run) and the request.
//
// Run with the JDK source launcher:  java stubs/backend/Backend.java <keystore.p12> <storepass> <datafile>
// It listens on the loopback address, port 18082, HTTPS with the PKCS12 keystore's key (alias "backend"),
// and serves /v10/<name>.php for every Host name, plus /admin/{reset,state,mode,set} for tests.
//
// Conventions: every call sends its fields as query parameters and a "token" header; passwords come only in
// a POST's form-encoded body (sign-in, e-mail and password changes), never in the URL. Form-style replies are
// {"response": CODE, ...}; data-style replies are [{"STATUS": ...}, data]. All values are strings.
// Pre-login calls (login, joinus, forgotpassword) take the fixed header token YOUR_API_TOKEN.
// Query values are decoded with '+' kept as a plus sign (the app's client encodes spaces as %20).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the app's /v10 calls over HTTPS from one in-memory JSON tree, read from the data file by
 * a small parser that keeps numbers as text, together with a token-to-session map and a failure
 * mode. handleApi merges the decoded query (without any field whose name contains "password") with
 * the form body. Then, while holding LOCK, it either fakes a failure for the current mode or
 * passes the call to api. api checks the pre-login token or the session, the device id and the
 * e-mail, then hands off to one endpoint method that reads or changes the shared maps. send turns
 * the returned maps and lists into JSON, while Raw replies carry their own status, type and bytes.
 * The /admin calls reload, dump, switch mode or edit fields under the same lock.
 */
public class Backend {
    static final int PORT = 18082;
    static final String PRE_LOGIN_TOKEN = "YOUR_API_TOKEN";
    static final Set<String> FORM = Set.of("logout", "submitmeterreading", "changeemail", "changepassword",
            "changecustomerdetails", "changeaccountdelivery", "accountalias", "moveproperty", "newconnection",
            "submitaccountenquiry", "accountsurvey", "joinus", "forgotpassword");
    static final Set<String> DATA = Set.of("login", "accountdetails", "accountlist", "updateregistration",
            "accounttransactions", "upcomingpayments", "basicmeterdata", "meterreading", "customerdetails",
            "accountdelivery", "authorisedusers", "requestsummarylist", "requestdetail", "downloadbill");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);
    static final DateTimeFormatter METER_DAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    static final SecureRandom RANDOM = new SecureRandom();
    static final Object LOCK = new Object();

    static Path dataFile;
    static Map<String, Object> data;
    static final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
    static String mode = "normal";

    /** A reply that is not a 200 JSON document: an HTTP status, a content type and the body bytes. */
    record Raw(int status, String type, byte[] body) {}

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java Backend.java <keystore.p12> <storepass> <datafile>");
            System.exit(2);
        }
        dataFile = Path.of(args[2]);
        load();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        if (!keyStore.containsAlias("backend")) {
            throw new IllegalArgumentException("keystore has no key with alias backend");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v10/", Backend::handleApi);
        server.createContext("/admin/", Backend::handleAdmin);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Backend stand-in listening on https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + PORT);
    }

    static void load() throws IOException {
        data = obj(parse(Files.readString(dataFile, StandardCharsets.UTF_8)));
        sessions.clear();
        mode = "normal";
    }

    // ------------------------------------------------------------------ HTTP

    static void handleApi(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.matches("/v10/[a-z]+\\.php") ? path.substring(5, path.length() - 4) : "";
            if (!FORM.contains(name) && !DATA.contains(name)) {
                send(ex, new Raw(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)));
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            q.keySet().removeIf(field -> field.contains("password"));
            q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String token = ex.getRequestHeaders().getFirst("token");
            Object reply;
            boolean cut;
            synchronized (LOCK) {
                cut = mode.equals("cut");
                if (mode.equals("down")) {
                    reply = new Raw(500, "text/plain", "Internal Server Error".getBytes(StandardCharsets.UTF_8));
                } else if (mode.equals("unavailable") || mode.equals("unknown")) {
                    String code = mode.toUpperCase(Locale.ROOT);
                    reply = name.equals("downloadbill") ? raw(503, status(code)) : answer(name, code);
                } else {
                    reply = api(name, q, token == null ? "" : token);
                }
            }
            if (cut) {
                // The connection drops halfway through the body: the server closes it on this exception.
                Raw r = reply instanceof Raw ? (Raw) reply : raw(200, reply);
                ex.sendResponseHeaders(r.status(), r.body().length);
                ex.getResponseBody().write(r.body(), 0, r.body().length / 2);
                ex.getResponseBody().flush();
                throw new IOException("reply cut off (mode cut)");
            }
            send(ex, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, new Raw(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        }
    }

    static void handleAdmin(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Object reply;
        synchronized (LOCK) {
            switch (ex.getRequestURI().getPath()) {
                case "/admin/reset":
                    load();
                    reply = map("result", "OK");
                    break;
                case "/admin/state":
                    Map<String, Object> state = new LinkedHashMap<>(data);
                    List<Object> list = new ArrayList<>();
                    for (Map.Entry<String, Map<String, Object>> s : sessions.entrySet()) {
                        Map<String, Object> row = new LinkedHashMap<>(s.getValue());
                        row.put("token", s.getKey());
                        list.add(row);
                    }
                    state.put("sessions", list);
                    state.put("mode", mode);
                    reply = state;
                    break;
                case "/admin/mode":
                    String m = q.getOrDefault("m", "");
                    if (!Set.of("normal", "down", "unavailable", "unknown", "cut").contains(m)) {
                        reply = raw(400, map("error", "mode must be normal, down, unavailable, unknown or cut"));
                    } else {
                        mode = m;
                        reply = map("result", "OK", "mode", mode);
                    }
                    break;
                case "/admin/set":
                    reply = adminSet(q.getOrDefault("account", ""), q.getOrDefault("field", ""), q.getOrDefault("value", ""));
                    break;
                default:
                    reply = raw(404, map("error", "unknown admin call"));
            }
        }
        send(ex, reply);
    }

    /**
     * Changes one top-level text attribute of an account; "balance" is a short name for totalOwing. Given a
     * service request's reference number (or an authorised person's email address, first match) instead, it
     * changes that row's attribute, and an empty value drops it (a malformed row, as the app must handle).
     */
    static Object adminSet(String accountId, String field, String value) {
        Map<String, Object> account = accountById(accountId);
        Map<String, Object> request = find(arr(data.get("requests")), "referenceNumber", accountId);
        for (Object a : arr(data.get("accounts"))) {
            request = request != null ? request : find(arr(obj(a).get("authorisedPeople")), "emailAddress", accountId);
        }
        if (account == null && request != null && request.get(field) instanceof String) {
            if (value.isEmpty()) {
                request.remove(field);
            } else {
                request.put(field, value);
            }
            return map("result", "OK", "request", accountId, "field", field, "value", value);
        }
        if (account == null) {
            return raw(404, map("error", "unknown account " + accountId));
        }
        String key = field.equals("balance") ? "totalOwing" : field;
        if (key.isEmpty() || (account.containsKey(key) && !(account.get(key) instanceof String))) {
            return raw(400, map("error", "field must be a text attribute of the account"));
        }
        account.put(key, value);
        return map("result", "OK", "account", accountId, "field", key, "value", value);
    }

    static void send(HttpExchange ex, Object reply) throws IOException {
        Raw r = reply instanceof Raw ? (Raw) reply
                : new Raw(200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    static Raw raw(int status, Object body) {
        return new Raw(status, "application/json; charset=utf-8", json(body).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(decode(k), decode(v));
        }
        return q;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ endpoints

    /** The reply with only a code, in the endpoint's shape (form or data style). */
    static Object answer(String name, String code) {
        return FORM.contains(name) ? map("response", code) : status(code);
    }

    static List<Object> status(String s) {
        return list(map("STATUS", s));
    }

    static List<Object> ok(Object payload) {
        return list(map("STATUS", "SUCCESS"), payload);
    }

    static Map<String, Object> refuse(String code, String fieldId, String description) {
        return map("response", code, "badFieldId", fieldId, "badFieldDescription", description);
    }

    static Object api(String name, Map<String, String> q, String token) {
        if (name.equals("login") || name.equals("joinus") || name.equals("forgotpassword")) {
            if (!token.equals(PRE_LOGIN_TOKEN)) {
                return answer(name, "EXPIRED");
            }
            switch (name) {
                case "login": return login(q);
                case "joinus": return joinUs(q);
                default: return forgotPassword(q);
            }
        }
        Map<String, Object> customer = signedIn(token, q);
        if (customer == null) {
            return name.equals("downloadbill") ? raw(401, status("EXPIRED")) : answer(name, "EXPIRED");
        }
        String accountId = q.getOrDefault("accountidentifier", "");
        switch (name) {
            case "logout":
                sessions.remove(token);
                return map("response", "SUCCESS");
            case "updateregistration": return updateRegistration(customer, q);
            case "accountlist": return accountList(customer);
            case "customerdetails": return customerDetails(customer);
            case "changeemail": return changeEmail(customer, q);
            case "changepassword": return changePassword(customer, q);
            case "changecustomerdetails": return changeCustomerDetails(customer, q);
            case "downloadbill": return downloadBill(customer, q.getOrDefault("statementid", ""));
            case "requestdetail": return requestDetail(customer, q.getOrDefault("referenceNumber", ""));
            case "basicmeterdata": case "meterreading": case "submitmeterreading":
                return meter(name, customer, accountId, q);
            default:
        }
        Map<String, Object> account = ownAccount(customer, accountId);
        if (account == null) {
            return FORM.contains(name) ? refuse(name.equals("changeaccountdelivery") ? "ERROR" : "Y",
                    "accountidentifier", "Account " + accountId + " is not one of your accounts.") : status("ERROR");
        }
        switch (name) {
            case "accountdetails": return ok(accountDetails(account));
            case "accounttransactions": return ok(transactions(account));
            case "upcomingpayments": return ok(arr(account.get("upcomingPayments")));
            case "authorisedusers": return ok(arr(account.get("authorisedPeople")));
            case "accountdelivery": return accountDelivery(account);
            case "changeaccountdelivery": return changeDelivery(account, q.getOrDefault("channelIdentifier", ""));
            case "requestsummarylist": return requestSummary(accountId);
            case "accountalias": return accountAlias(account, q);
            case "moveproperty": return moveOrConnect(account, q, "PORTAL|ACCOUNTMOVE", "New Address");
            case "newconnection": return moveOrConnect(account, q, "PORTAL|ACCOUNTNEWPROP", "Address for Supply");
            case "submitaccountenquiry": return enquiry(account, q);
            case "accountsurvey": return survey(account, q);
            default: return answer(name, "ERROR");
        }
    }

    /** The customer a session token belongs to, if the device id and e-mail match it; otherwise null. */
    static Map<String, Object> signedIn(String token, Map<String, String> q) {
        Map<String, Object> s = sessions.get(token);
        if (s == null || !str(s, "deviceid").equals(q.getOrDefault("deviceid", ""))) {
            return null;
        }
        Map<String, Object> customer = find(arr(data.get("customers")), "userId", str(s, "userId"));
        String email = q.getOrDefault("email", "");
        // The app keeps its stored e-mail after changeemail.php, so the address signed in with still counts.
        if (customer == null || !(email.equalsIgnoreCase(str(customer, "email")) || email.equalsIgnoreCase(str(s, "email")))) {
            return null;
        }
        return customer;
    }

    static Object login(Map<String, String> q) {
        Map<String, Object> customer = customerByEmail(q.getOrDefault("email", "").trim());
        if (customer == null || !str(customer, "password").equals(q.getOrDefault("password", ""))) {
            return status("ERROR");
        }
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        sessions.put(token.toString(), map("userId", str(customer, "userId"), "email", str(customer, "email"),
                "deviceid", q.getOrDefault("deviceid", "")));
        List<Object> accounts = new ArrayList<>();
        for (Object id : arr(customer.get("accounts"))) {
            accounts.add(map("accountIdentifier", id));
        }
        return ok(map("token", token.toString(), "userId", str(customer, "userId"),
                "customerName", str(customer, "name"), "accounts", accounts));
    }

    static Object updateRegistration(Map<String, Object> customer, Map<String, String> q) {
        List<Object> registrations = arr(customer.computeIfAbsent("registrations", k -> new ArrayList<>()));
        registrations.removeIf(r -> str(obj(r), "deviceid").equals(q.getOrDefault("deviceid", "")));
        registrations.add(map("deviceid", q.getOrDefault("deviceid", ""), "registrationId", q.getOrDefault("registrationid", "")));
        return status("SUCCESS");
    }

    static Object accountList(Map<String, Object> customer) {
        List<Object> rows = new ArrayList<>();
        for (Object id : arr(customer.get("accounts"))) {
            Map<String, Object> a = accountById((String) id);
            if (a == null) {
                continue;
            }
            Map<String, Object> last = lastStatement(a);
            String label = str(a, "alias").isEmpty() ? str(a, "name") : str(a, "alias");
            rows.add(map("attributes", map("accountIdentifier", str(a, "accountIdentifier"), "accountName", label,
                            "hasOverdue", str(a, "hasOverdue"), "overdueAmount", str(a, "overdueBalance"),
                            "totalOwing", str(a, "totalOwing")),
                    "LastStatement", map("statementDate", last == null ? "N/A" : str(last, "statementDate"),
                            "closingBalance", last == null ? "$0.00" : str(last, "closingBalance"))));
        }
        return ok(rows);
    }

    /** The account document that LoadingActivity, HomeActivity (refresh) and AccountSwitchAdapter read. */
    static Map<String, Object> accountDetails(Map<String, Object> a) {
        Map<String, Object> last = lastStatement(a);
        Map<String, Object> attributes = map("accountIdentifier", str(a, "accountIdentifier"), "name", str(a, "name"),
                "hasOverdue", str(a, "hasOverdue"), "overdueBalance", str(a, "overdueBalance"),
                "totalOwing", str(a, "totalOwing"));
        for (String k : new String[]{"statementIdentifier", "statementDate", "closingBalance", "statementDownloadId"}) {
            attributes.put(k, last == null ? "" : str(last, k));
        }
        List<Object> recent = new ArrayList<>();
        for (Object s : arr(a.get("statements"))) {
            Map<String, Object> st = obj(s);
            recent.add(map("statementIdentifier", str(st, "statementIdentifier"), "statementDate", str(st, "statementDate"),
                    "closingBalance", str(st, "closingBalance"), "statementDownloadId", str(st, "statementDownloadId")));
        }
        List<Object> properties = new ArrayList<>();
        for (Object p : arr(a.get("properties"))) {
            Map<String, Object> pr = obj(p);
            properties.add(map("propertyIdentifier", str(pr, "propertyIdentifier"), "shortAddress", str(pr, "shortAddress"),
                    "Services", arr(pr.get("Services"))));
        }
        Object menu = a.containsKey("menu") ? a.get("menu") : data.get("menu");
        return map("attributes", attributes,
                "RecentStatements", list(map("RecentStatement", recent)),
                "Properties", properties,
                "MenuItems", menu,
                "StatusMessages", list(map("StatusMessagesItem", statusMessages(a, last))));
    }

    /** Status lines of the home screen, worked out from delivery channel, payments and service requests. */
    static List<Object> statusMessages(Map<String, Object> a, Map<String, Object> last) {
        List<Object> items = new ArrayList<>();
        Map<String, Object> channel = find(arr(a.get("channels")), "channelIdentifier", str(a, "deliveryChannel"));
        if (channel != null) {
            items.add(map("code", str(channel, "code"), "value", str(channel, "value")));
        }
        BigDecimal paid = BigDecimal.ZERO;
        for (Object l : arr(a.get("unbilled"))) {
            BigDecimal amount = money(str(obj(l), "amount"));
            if (amount.signum() < 0) {
                paid = paid.add(amount.negate());
            }
        }
        if (paid.signum() == 0) {
            items.add(map("code", "PAYMENT.NONE", "value", ""));
        } else {
            boolean full = last == null || paid.compareTo(money(str(last, "closingBalance"))) >= 0;
            items.add(map("code", full ? "PAYMENT.FULL" : "PAYMENT.PART", "value", money(paid)));
        }
        List<Object> upcoming = arr(a.get("upcomingPayments"));
        if (str(a, "hasOverdue").equalsIgnoreCase("true")) {
            items.add(map("code", "NEXTPAYMENT.OVERDUE", "value", str(a, "overdueBalance")));
        } else if (upcoming.isEmpty()) {
            items.add(map("code", "NEXTPAYMENT.NONE", "value", ""));
        } else {
            Map<String, Object> next = obj(upcoming.get(0));
            for (int i = upcoming.size() - 1; i >= 0; i--) {
                next = str(obj(upcoming.get(i)), "isOverdue").equalsIgnoreCase("true") ? next : obj(upcoming.get(i));
            }
            items.add(map("code", "NEXTPAYMENT.DUE", "value", str(next, "dueAmount") + " by " + str(next, "dueDate")));
        }
        int open = 0;
        String latest = "";
        for (Object r : requestsOf(str(a, "accountIdentifier"))) {
            open += str(obj(r), "state").equals("0") ? 1 : 0;
            latest = latest.isEmpty() ? str(obj(r), "referenceNumber") : latest;
        }
        if (open > 0) {
            items.add(map("code", "SERVICEORDER.OPEN", "value", String.valueOf(open)));
        } else if (!latest.isEmpty()) {
            items.add(map("code", "SERVICEORDER.RECENT", "value", "Ref # " + latest));
        }
        return items;
    }

    static List<Object> transactions(Map<String, Object> a) {
        List<Object> groups = new ArrayList<>();
        if (!arr(a.get("unbilled")).isEmpty()) {
            groups.add(map("setType", "None", "statementIdentifier", "", "statementDownloadId", "",
                    "statementClosingBalance", str(a, "totalOwing"), "notes", "", "Line", arr(a.get("unbilled"))));
        }
        for (Object s : arr(a.get("statements"))) {
            Map<String, Object> st = obj(s);
            groups.add(map("setType", "Statement", "statementIdentifier", str(st, "statementIdentifier"),
                    "statementDownloadId", str(st, "statementDownloadId"), "statementClosingBalance", str(st, "closingBalance"),
                    "notes", str(st, "notes"), "Line", arr(st.get("Line"))));
        }
        return groups;
    }

    /** The statement as a one-page PDF; an id that is not one of the customer's statements gets HTTP 404. */
    static Object downloadBill(Map<String, Object> customer, String statementId) {
        for (Object id : arr(customer.get("accounts"))) {
            Map<String, Object> a = accountById((String) id);
            Map<String, Object> st = a == null ? null : find(arr(a.get("statements")), "statementDownloadId", statementId);
            if (st != null) {
                List<String> lines = new ArrayList<>();
                lines.add("Statement " + str(st, "statementIdentifier"));
                lines.add("Account " + str(a, "accountIdentifier") + " - " + str(a, "name"));
                lines.add("Statement date: " + str(st, "statementDate"));
                lines.add("Closing balance: " + str(st, "closingBalance"));
                if (!str(st, "notes").isEmpty()) {
                    lines.add("Notes: " + str(st, "notes"));
                }
                lines.add("");
                for (Object l : arr(st.get("Line"))) {
                    Map<String, Object> line = obj(l);
                    lines.add(str(line, "date") + "   " + str(line, "description") + "   " + str(line, "amount"));
                }
                return new Raw(200, "application/pdf", pdf(lines));
            }
        }
        return raw(404, status("ERROR"));
    }

    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
        for (String line : lines.subList(0, Math.min(lines.size(), 52))) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        text.append("ET\n");
        String content = text.toString();
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "endstream"
        };
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        // Offsets count characters; characters outside Latin-1 become '?', one byte each, so they stay right.
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * basicmeterdata.php, meterreading.php and submitmeterreading.php. The app sends either an account
     * identifier (then the account's first property with a meter is meant) or a property identifier.
     * meterreading.php answers the meter's last reading, the one a new reading must not be lower than.
     */
    static Object meter(String name, Map<String, Object> customer, String id, Map<String, String> q) {
        Map<String, Object> property = null;
        boolean known = false;
        for (Object accountId : arr(customer.get("accounts"))) {
            Map<String, Object> a = accountById((String) accountId);
            for (Object p : a == null ? List.of() : arr(a.get("properties"))) {
                Map<String, Object> pr = obj(p);
                boolean wanted = id.equals(accountId) || id.equals(str(pr, "propertyIdentifier"));
                known |= wanted;
                if (wanted && property == null && pr.get("meter") instanceof Map) {
                    property = pr;
                }
            }
            known |= id.equals(accountId);
        }
        if (!known) {
            return name.equals("submitmeterreading")
                    ? refuse("Y", "accountidentifier", "Account or property " + id + " is not one of yours.") : status("ERROR");
        }
        Map<String, Object> meter = property == null ? null : obj(property.get("meter"));
        if (name.equals("basicmeterdata")) {
            return ok(meter == null ? map("meterTitle", "", "consumptionUnits", "", "Event", list())
                    : map("meterTitle", str(meter, "meterTitle"), "consumptionUnits", str(meter, "consumptionUnits"),
                            "Event", arr(meter.get("Event"))));
        }
        if (name.equals("meterreading")) {
            List<Object> events = meter == null ? List.of() : arr(meter.get("Event"));
            return ok(map("value", events.isEmpty() ? "" : str(obj(events.get(0)), "readingFaceValue")));
        }
        if (meter == null) {
            return refuse("Y", "meterreading", "No meter is registered for this property.");
        }
        String value = q.getOrDefault("meterreading", "").trim();
        if (!value.matches("\\d{1,9}")) {
            return refuse("Y", "meterreading", "The meter reading must be a whole number.");
        }
        List<Object> events = arr(meter.get("Event"));
        Map<String, Object> lastEvent = events.isEmpty() ? null : obj(events.get(0));
        BigDecimal reading = new BigDecimal(value);
        BigDecimal previous = lastEvent == null ? BigDecimal.ZERO : new BigDecimal(str(lastEvent, "readingFaceValue"));
        if (reading.compareTo(previous) < 0) {
            return refuse("Y", "meterreading", "The meter reading cannot be lower than the last reading of "
                    + str(lastEvent, "readingFaceValue") + ".");
        }
        LocalDate today = LocalDate.now();
        long days = 0;
        if (lastEvent != null) {
            try {
                days = Math.max(0, ChronoUnit.DAYS.between(LocalDate.parse(str(lastEvent, "date"), METER_DAY), today));
            } catch (DateTimeParseException e) {
                days = 0;
            }
        }
        events.add(0, map("date", today.format(METER_DAY), "eventType", "Customer Reading",
                "readingFaceValue", reading.toPlainString(), "consumption", reading.subtract(previous).toPlainString(),
                "days", String.valueOf(days)));
        addRequest(ownerOf(property), "PORTAL|ELEC1READ", list(field("Property", str(property, "propertyIdentifier")),
                field("Meter", str(meter, "serial")), field("Reading", reading.toPlainString())));
        return map("response", "Z");
    }

    static Object customerDetails(Map<String, Object> customer) {
        List<Object> detail = new ArrayList<>();
        Map<String, Object> contact = obj(customer.get("contact"));
        for (String k : new String[]{"MYNAME", "PHONE1", "PHONE2", "PHONE3"}) {
            detail.add(map("fieldId", k, "fieldValue", str(contact, k)));
        }
        return ok(map("Detail", detail));
    }

    static Object changeCustomerDetails(Map<String, Object> customer, Map<String, String> q) {
        String name = q.getOrDefault("MYNAME", "").trim();
        if (name.isEmpty()) {
            return refuse("B", "MYNAME", "Please note Preferred Name is mandatory.");
        }
        String[][] phones = {{"phone1", "PHONE1", "Home Phone"}, {"phone2", "PHONE2", "Mobile Phone"}, {"phone3", "PHONE3", "Work Phone"}};
        for (String[] p : phones) {
            String v = q.getOrDefault(p[0], "").trim();
            if (!v.isEmpty() && !v.matches("\\+?[0-9][0-9 ()-]{4,19}")) {
                return refuse("B", p[1], p[2] + " is not a valid phone number.");
            }
        }
        Map<String, Object> contact = obj(customer.computeIfAbsent("contact", k -> new LinkedHashMap<>()));
        contact.put("MYNAME", name);
        for (String[] p : phones) {
            contact.put(p[1], q.getOrDefault(p[0], "").trim());
        }
        return map("response", "A");
    }

    /** A = changed; B = e-mail already registered; C = wrong password; ERROR = not an e-mail address. */
    static Object changeEmail(Map<String, Object> customer, Map<String, String> q) {
        String email = q.getOrDefault("newemail", "").trim();
        if (!str(customer, "password").equals(q.getOrDefault("password", ""))) {
            return map("response", "C");
        }
        if (!validEmail(email)) {
            return refuse("ERROR", "newemail", "Enter a valid Email Address.");
        }
        if (customerByEmail(email) != null) {
            return map("response", "B");
        }
        for (Object id : arr(customer.get("accounts"))) {
            Map<String, Object> a = accountById((String) id);
            Map<String, Object> channel = a == null ? null : find(arr(a.get("channels")), "code", "BILL.EMAIL");
            if (channel != null && str(channel, "value").equalsIgnoreCase(str(customer, "email"))) {
                channel.put("value", email);
                channel.put("channelDescription", "Email - " + email);
            }
        }
        customer.put("email", email);
        return map("response", "A");
    }

    /** A = changed; B = current password wrong; ERROR = new password shorter than 8 characters. */
    static Object changePassword(Map<String, Object> customer, Map<String, String> q) {
        if (!str(customer, "password").equals(q.getOrDefault("oldpassword", ""))) {
            return map("response", "B");
        }
        String password = q.getOrDefault("newpassword", "");
        if (password.trim().length() < 8) {
            return refuse("ERROR", "newpassword", "Minimum Password length required is 8.");
        }
        customer.put("password", password);
        return map("response", "A");
    }

    static Object accountDelivery(Map<String, Object> a) {
        List<Object> channels = new ArrayList<>();
        for (Object c : arr(a.get("channels"))) {
            channels.add(map("channelIdentifier", str(obj(c), "channelIdentifier"), "channelDescription", str(obj(c), "channelDescription")));
        }
        return ok(map("accountIdentifier", str(a, "deliveryChannel"), "Channel", channels));
    }

    static Object changeDelivery(Map<String, Object> a, String channelId) {
        if (find(arr(a.get("channels")), "channelIdentifier", channelId) == null) {
            return refuse("ERROR", "channelIdentifier", "Unknown delivery method " + channelId + ".");
        }
        a.put("deliveryChannel", channelId);
        return map("response", "SUCCESS");
    }

    static Object requestSummary(String accountId) {
        List<Object> rows = new ArrayList<>();
        for (Object r : requestsOf(accountId)) {
            Map<String, Object> row = new LinkedHashMap<>(obj(r));
            row.remove("Fields");
            row.remove("accountIdentifier");
            rows.add(row);
        }
        return ok(rows);
    }

    static Object requestDetail(Map<String, Object> customer, String reference) {
        Map<String, Object> request = find(arr(data.get("requests")), "referenceNumber", reference);
        if (request == null || !arr(customer.get("accounts")).contains(str(request, "accountIdentifier"))) {
            return status("ERROR");
        }
        return ok(request);
    }

    static Object accountAlias(Map<String, Object> a, Map<String, String> q) {
        String alias = q.getOrDefault("alias", "").trim();
        if (alias.isEmpty()) {
            return refuse("Y", "alias", "Please enter an Account Alias.");
        }
        if (alias.length() > 40) {
            return refuse("Y", "alias", "The Account Alias can be at most 40 characters long.");
        }
        a.put("alias", alias);
        addRequest(a, "PORTAL|ACCOUNTALIAS", list(field("Account Alias", alias)));
        return map("response", "Z");
    }

    /** moveproperty.php and newconnection.php: all four fields needed, the date (dd/MM/yyyy) not in the past. */
    static Object moveOrConnect(Map<String, Object> a, Map<String, String> q, String type, String addressLabel) {
        String[][] fields = {{"address", addressLabel}, {"contact", "Contact Number"}, {"date", "Date Required"}, {"preferred", "Preferred Time"}};
        List<Object> recorded = new ArrayList<>();
        for (String[] f : fields) {
            String v = q.getOrDefault(f[0], "").trim();
            if (v.isEmpty()) {
                return refuse("Y", f[0], f[1] + " is required.");
            }
            recorded.add(field(f[1], v));
        }
        String problem = dateProblem(q.get("date").trim());
        if (problem != null) {
            return refuse("Y", "date", problem);
        }
        addRequest(a, type, recorded);
        return map("response", "Z");
    }

    static String dateProblem(String date) {
        try {
            return LocalDate.parse(date, DAY).isBefore(LocalDate.now()) ? "Date Required cannot be in the past." : null;
        } catch (DateTimeParseException e) {
            return "Date Required must be a date (dd/MM/yyyy).";
        }
    }

    static Object enquiry(Map<String, Object> a, Map<String, String> q) {
        String type = q.getOrDefault("type", "");
        if (!Set.of("COMPLIMENT", "COMPLAINT", "OTHER").contains(type)) {
            return refuse("Y", "type", "Please select Type of Enquiry.");
        }
        String notes = q.getOrDefault("notes", "");
        if (notes.trim().isEmpty()) {
            return refuse("Y", "notes", "Please enter the details of your enquiry.");
        }
        addRequest(a, "PORTAL|ACCOUNTENQUIRY", list(field("Type", type), field("Notes", notes)));
        return map("response", "Z");
    }

    /** accountsurvey.php: q1-q6 and q8-q12 must be answer codes, q7 and q13 are free text. */
    static Object survey(Map<String, Object> a, Map<String, String> q) {
        Map<String, Object> answers = new LinkedHashMap<>();
        for (int i = 1; i <= 13; i++) {
            String v = q.getOrDefault("q" + i, "");
            if (i != 7 && i != 13 && !v.matches("[0-9]")) {
                return refuse("Y", "q" + i, "Please answer question " + i + ".");
            }
            answers.put("q" + i, v);
        }
        List<Object> fields = new ArrayList<>();
        for (Map.Entry<String, Object> e : answers.entrySet()) {
            fields.add(field(e.getKey(), (String) e.getValue()));
        }
        Map<String, Object> request = addRequest(a, "PORTAL|SURVEY", fields);
        answers.put("accountIdentifier", str(a, "accountIdentifier"));
        answers.put("referenceNumber", str(request, "referenceNumber"));
        arr(data.computeIfAbsent("surveys", k -> new ArrayList<>())).add(answers);
        return map("response", "Z");
    }

    /**
     * joinus.php creates a customer with one account and one property, so they can sign in. The form sends
     * no password, so the new customer's password is the data file's "newCustomerPassword" (documented in
     * data.json); the account number is the next free number. The join also shows as a PORTAL|JOIN request.
     */
    static Object joinUs(Map<String, String> q) {
        String[][] required = {{"fullname", "Full Name"}, {"address", "Address"}, {"emailaddress", "Email Address"},
                {"contact", "Contact Number"}, {"date", "Date Required"}, {"propertyidentifier", "Property Identifier"},
                {"additionalinfo", "Additional Information"}};
        for (String[] f : required) {
            if (q.getOrDefault(f[0], "").trim().isEmpty()) {
                return refuse("Y", f[0], f[1] + " is required.");
            }
        }
        String situation = q.getOrDefault("currentsituation", "");
        if (!Set.of("NEW", "RETURNING", "EXISTING").contains(situation)) {
            return refuse("Y", "currentsituation", "Please select your current situation.");
        }
        String email = q.get("emailaddress").trim();
        if (!validEmail(email)) {
            return refuse("Y", "emailaddress", "Enter a valid Email Address.");
        }
        if (customerByEmail(email) != null) {
            return refuse("Y", "emailaddress", "Email Address already registered.");
        }
        String problem = dateProblem(q.get("date").trim());
        if (problem != null) {
            return refuse("Y", "date", problem);
        }
        String name = q.get("fullname").trim();
        String business = q.getOrDefault("businessname", "").trim();
        String address = q.get("address").trim();
        String propertyId = q.get("propertyidentifier").trim();
        String accountId = String.valueOf(nextNumber(arr(data.get("accounts")), "accountIdentifier", 100200300));
        String userId = "C" + nextNumber(arr(data.get("customers")), "userId", 1000);

        Map<String, Object> service = map("serviceIdentifier", propertyId + "-E", "serviceType", "Electricity",
                "invoicedUpTo", "N/A", "nextOnsiteMeterReading", "N/A", "nextInvoiceExpected", "N/A",
                "dataAvailable", "false", "consumptionUnits", "kWh", "ConsumptionGraphBand", list());
        Map<String, Object> account = map("accountIdentifier", accountId, "name", business.isEmpty() ? name : business,
                "alias", "", "address", address, "hasOverdue", "false", "overdueBalance", "$0.00", "totalOwing", "$0.00",
                "deliveryChannel", "EMAIL",
                "channels", list(
                        map("channelIdentifier", "EMAIL", "channelDescription", "Email - " + email, "code", "BILL.EMAIL", "value", email),
                        map("channelIdentifier", "POST", "channelDescription", "Post - " + address, "code", "BILL.POSTED", "value", address)),
                "statements", list(), "unbilled", list(), "upcomingPayments", list(),
                "properties", list(map("propertyIdentifier", propertyId, "shortAddress", address, "Services", list(service))),
                "authorisedPeople", list(map("name", name, "emailAddress", email, "authority", "Account Holder")));
        arr(data.get("accounts")).add(account);
        arr(data.get("customers")).add(map("userId", userId, "email", email,
                "password", str(data, "newCustomerPassword"), "name", name,
                "contact", map("MYNAME", name, "PHONE1", "", "PHONE2", q.get("contact").trim(), "PHONE3", ""),
                "accounts", list(accountId), "registrations", list()));
        addRequest(account, "PORTAL|JOIN", list(field("Current Situation", situation), field("Full Name", name),
                field("Business Name", business), field("Address", address), field("Email Address", email),
                field("Contact Number", q.get("contact").trim()), field("Date Required", q.get("date").trim()),
                field("Property Identifier", propertyId), field("Additional Information", q.get("additionalinfo").trim())));
        return map("response", "Z");
    }

    /** M = a customer with this e-mail holds this account (a reset is recorded); N = no such pair. */
    static Object forgotPassword(Map<String, String> q) {
        Map<String, Object> customer = customerByEmail(q.getOrDefault("email", "").trim());
        String accountId = q.getOrDefault("accountnumber", "").trim();
        if (customer == null || !arr(customer.get("accounts")).contains(accountId)) {
            return map("response", "N");
        }
        arr(data.computeIfAbsent("passwordResets", k -> new ArrayList<>())).add(map("email", str(customer, "email"),
                "accountnumber", accountId, "date", LocalDate.now().format(DAY)));
        return map("response", "M");
    }

    // ------------------------------------------------------------------ data helpers

    static Map<String, Object> addRequest(Map<String, Object> account, String type, List<Object> fields) {
        LocalDateTime now = LocalDateTime.now();
        List<Object> requests = arr(data.computeIfAbsent("requests", k -> new ArrayList<>()));
        Map<String, Object> request = map("referenceNumber", String.valueOf(nextNumber(requests, "referenceNumber", 700000)),
                "accountIdentifier", str(account, "accountIdentifier"), "serviceOrderType", type,
                "status", "Received", "state", "0",
                "timeRaisedDate", now.format(DAY), "timeRaisedTime", now.format(TIME),
                "timeOfLastStatusChangeDate", now.format(DAY), "timeOfLastStatusChangeTime", now.format(TIME),
                "Fields", fields);
        requests.add(request);
        return request;
    }

    /** The account's service requests, newest (highest reference number) first. */
    static List<Object> requestsOf(String accountId) {
        List<Object> rows = new ArrayList<>();
        for (Object r : arr(data.get("requests"))) {
            if (str(obj(r), "accountIdentifier").equals(accountId)) {
                rows.add(r);
            }
        }
        rows.sort((x, y) -> Long.compare(number(str(obj(y), "referenceNumber")), number(str(obj(x), "referenceNumber"))));
        return rows;
    }

    static long nextNumber(List<Object> rows, String key, long floor) {
        long max = floor;
        for (Object r : rows) {
            max = Math.max(max, number(str(obj(r), key)));
        }
        return max + 1;
    }

    static long number(String s) {
        try {
            return Long.parseLong(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> field(String id, String value) {
        return map("id", id, "value", value);
    }

    static Map<String, Object> lastStatement(Map<String, Object> a) {
        List<Object> statements = arr(a.get("statements"));
        return statements.isEmpty() ? null : obj(statements.get(0));
    }

    static Map<String, Object> accountById(String id) {
        return find(arr(data.get("accounts")), "accountIdentifier", id);
    }

    static Map<String, Object> ownAccount(Map<String, Object> customer, String id) {
        return arr(customer.get("accounts")).contains(id) ? accountById(id) : null;
    }

    static Map<String, Object> ownerOf(Map<String, Object> property) {
        for (Object a : arr(data.get("accounts"))) {
            if (arr(obj(a).get("properties")).contains(property)) {
                return obj(a);
            }
        }
        return map();
    }

    static Map<String, Object> customerByEmail(String email) {
        for (Object c : arr(data.get("customers"))) {
            if (!email.isEmpty() && str(obj(c), "email").equalsIgnoreCase(email)) {
                return obj(c);
            }
        }
        return null;
    }

    static Map<String, Object> find(List<Object> rows, String key, String value) {
        for (Object r : rows) {
            if (r instanceof Map && value.equals(str(obj(r), key))) {
                return obj(r);
            }
        }
        return null;
    }

    static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Reads amounts like "$1,234.50" and "-$20.00". */
    static BigDecimal money(String s) {
        String digits = s.replaceAll("[^0-9.]", "");
        BigDecimal v = digits.isEmpty() ? BigDecimal.ZERO : new BigDecimal(digits);
        return s.contains("-") ? v.negate() : v;
    }

    static String money(BigDecimal v) {
        return (v.signum() < 0 ? "-$" : "$") + v.abs().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static List<Object> list(Object... items) {
        return new ArrayList<>(List.of(items));
    }

    // ------------------------------------------------------------------ JSON (numbers are kept as their text)

    static Object parse(String text) {
        int[] pos = {0};
        Object value = parseValue(text, pos);
        skipSpace(text, pos);
        if (pos[0] != text.length()) {
            throw new IllegalArgumentException("JSON: unexpected text at " + pos[0]);
        }
        return value;
    }

    static Object parseValue(String s, int[] pos) {
        skipSpace(s, pos);
        if (pos[0] >= s.length()) {
            throw new IllegalArgumentException("JSON: unexpected end");
        }
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == '}') {
                pos[0]++;
                return m;
            }
            while (true) {
                skipSpace(s, pos);
                String key = parseString(s, pos);
                skipSpace(s, pos);
                expect(s, pos, ':');
                m.put(key, parseValue(s, pos));
                skipSpace(s, pos);
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                } else {
                    expect(s, pos, '}');
                    return m;
                }
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == ']') {
                pos[0]++;
                return l;
            }
            while (true) {
                l.add(parseValue(s, pos));
                skipSpace(s, pos);
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                } else {
                    expect(s, pos, ']');
                    return l;
                }
            }
        }
        if (c == '"') {
            return parseString(s, pos);
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, pos[0])) {
                pos[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos[0];
        while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) {
            pos[0]++;
        }
        if (start == pos[0]) {
            throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
        }
        return s.substring(start, pos[0]);
    }

    static String parseString(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder b = new StringBuilder();
        while (true) {
            char c = s.charAt(pos[0]++);
            if (c == '"') {
                return b.toString();
            }
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(pos[0]++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u':
                    b.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                    break;
                default: b.append(e);
            }
        }
    }

    static void skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    static void expect(String s, int[] pos, char c) {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c) {
            throw new IllegalArgumentException("JSON: expected '" + c + "' at " + pos[0]);
        }
        pos[0]++;
    }

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(first ? "" : ",");
                first = false;
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object item : (List<?>) v) {
                b.append(first ? "" : ",");
                first = false;
                write(b, item);
            }
            b.append(']');
        } else if (v == null || v instanceof Boolean) {
            b.append(v);
        } else {
            b.append('"');
            for (char c : String.valueOf(v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }
}
