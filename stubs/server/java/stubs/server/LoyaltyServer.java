/*
 * Stand-in for the merchant's REST server that the app talks to. It is used by the tests and by
 * the README's start; it is not the real server. It keeps its state in memory, seeded from a small
 * JSON file (stubs/server/seed.json) at every start, and speaks the wire protocol the app's
 * RestClient expects. It uses only java.*, com.sun.net.httpserver and org.json.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyServer {
    private static final String REALM = "Jalvivio REST";
    private static final long TOKEN_SECONDS = 30L * 24 * 60 * 60;
    private static final long CHECKIN_MILLIS = 4L * 60 * 60 * 1000;
    private static final double EARTH_RADIUS_MILES = 3958.8;

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    // State; every access holds the lock on this object.
    private final String merchantId;
    private final Map<String, JSONObject> clients = new HashMap<>();      // client_id -> client
    private final Map<String, JSONObject> templates = new HashMap<>();    // code (as text) -> template
    private final Map<String, Account> accounts = new LinkedHashMap<>();  // printed card number -> account
    private final List<JSONObject> locations = new ArrayList<>();
    private final Map<String, Token> tokens = new HashMap<>();            // access token -> token
    private final Map<String, Checkin> checkins = new HashMap<>();        // card + " " + location -> check-in

    private static class Account {
        String card;
        String registrationCode;
        String templateCode;
        boolean registered;
        JSONObject user = new JSONObject();     // user fields, as sent
        JSONObject fields = new JSONObject();   // customerNumber, perks, externalAccounts
        JSONObject balances = new JSONObject(); // storedValueBalance, chargeBalance, rewardBalances, pointBalances
    }

    private static class Token {
        String card;
        Set<String> scope;
        long expires;
    }

    private static class Checkin {
        String location;
        String shortCardNumber;
        long expiration;
    }

    /** An error answer: HTTP status and body; token errors also carry the WWW-Authenticate header. */
    private static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body = new JSONObject();
        final boolean bearer;

        ApiError(int status, String error, String description) {
            this(status, error, description, false);
        }

        ApiError(int status, String error, String description, boolean bearer) {
            super(error);
            this.status = status;
            this.bearer = bearer;
            with("error", error);
            with("error_description", description);
        }

        ApiError with(String key, Object value) {
            try {
                body.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }
    }

    private LoyaltyServer(int port, JSONObject seed) throws IOException, JSONException {
        merchantId = seed.getString("merchantId");
        JSONArray a = seed.getJSONArray("clients");
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            clients.put(c.getString("client_id"), c);
        }
        a = seed.getJSONArray("cardTemplates");
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.getJSONObject(i);
            templates.put(t.getString("code"), t);
        }
        a = seed.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.getJSONObject(i);
            Account acct = new Account();
            acct.card = s.getString("printedCardNumber");
            acct.registrationCode = s.getString("registrationCode");
            acct.templateCode = s.getString("cardTemplateCode");
            acct.registered = s.optBoolean("isRegistered");
            if (s.optJSONObject("userFields") != null) {
                acct.user = s.getJSONObject("userFields");
            }
            setAccountFields(acct, s.optJSONObject("accountFields"));
            if (s.optJSONObject("balances") != null) {
                acct.balances = s.getJSONObject("balances");
            }
            accounts.put(acct.card, acct);
        }
        a = seed.getJSONArray("locations");
        for (int i = 0; i < a.length(); i++) {
            locations.add(a.getJSONObject(i));
        }

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "loyalty-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the loopback address, its state read fresh from the seed file. */
    public static LoyaltyServer start(int port, File seed) throws IOException {
        try {
            String text = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8);
            return new LoyaltyServer(port, new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seed + ": " + e.getMessage(), e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [port (default 8642)] [seed file (default stubs/server/seed.json)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.json");
        LoyaltyServer server = start(port, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Loyalty stand-in server on http://localhost:" + port + "/ (seed " + seed + ")");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = "GET".equals(ex.getRequestMethod());
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.equals("/privacy.html") && get) {
                send(ex, 200, "text/html; charset=utf-8", PRIVACY_HTML, null);
                return;
            }
            JSONObject answer;
            if (post && path.startsWith("/rest/")) {
                JSONObject body = readBody(ex);
                synchronized (this) {
                    switch (path) {
                        case "/rest/oauth/requestGuestToken.json": answer = requestGuestToken(body); break;
                        case "/rest/enrollment/createAndRegister.json": answer = createAndRegister(body); break;
                        case "/rest/enrollment/register.json": answer = register(body); break;
                        case "/rest/checkin/checkinAccount.json": answer = checkin(body); break;
                        case "/rest/enrollment/editExternalAccounts.json": answer = editExternalAccounts(body); break;
                        default: throw notFound(ex);
                    }
                }
            } else if (get && path.startsWith("/rest/")) {
                Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
                synchronized (this) {
                    switch (path) {
                        case "/rest/guest/accountInformation.json":
                            answer = accountInformation(query, ex.getRequestHeaders().getFirst("Authorization"));
                            break;
                        case "/rest/store/nearbyLocations.json": answer = nearbyLocations(query); break;
                        default: throw notFound(ex);
                    }
                }
            } else {
                throw notFound(ex);
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString(), null);
        } catch (ApiError e) {
            String header = null;
            if (e.bearer) {
                header = "Bearer realm=\"" + REALM + "\", error=\"" + e.body.optString("error")
                        + "\", error_description=\"" + e.body.optString("error_description") + "\"";
            }
            send(ex, e.status, "application/json; charset=utf-8", e.body.toString(), header);
        } catch (Exception e) {
            ApiError err = new ApiError(500, "server_error", String.valueOf(e));
            send(ex, 500, "application/json; charset=utf-8", err.body.toString(), null);
        } finally {
            ex.close();
        }
    }

    private static ApiError notFound(HttpExchange ex) {
        return new ApiError(404, "invalid_request",
                "No such resource: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
    }

    private static JSONObject readBody(HttpExchange ex) throws IOException, ApiError {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiError(400, "invalid_request", "The body is not a JSON object");
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(decode(name), decode(value));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // sent unencoded and not decodable: take it as it is
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body, String wwwAuthenticate)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (wwwAuthenticate != null) {
            ex.getResponseHeaders().set("WWW-Authenticate", wwwAuthenticate);
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private JSONObject requestGuestToken(JSONObject body) throws ApiError, JSONException {
        JSONObject client = checkClient(str(body, "merchantId"), str(body, "client_id"), str(body, "client_secret"));
        Set<String> scope = checkScope(client, str(body, "scope"));
        String templateCode = checkTemplate(str(body, "cardTemplateCode"));
        JSONObject guest = body.optJSONObject("guest");
        if (guest == null) {
            guest = new JSONObject();
        }
        checkInputs(guest, null);

        String card = str(guest, "printedCardNumber");
        String code = str(guest, "registrationCode");
        String lastName = str(guest, "lastName");
        String postalCode = str(guest, "postalCode");
        String email = str(guest, "email");
        Account match;
        if (card != null) {
            match = accounts.get(card);
            if (match == null || !match.templateCode.equals(templateCode)) {
                throw noMatchingGuests();
            }
            if (code != null) {
                if (!code.equals(match.registrationCode)) {
                    throw noMatchingGuests();
                }
            } else if (lastName != null && postalCode != null) {
                if (!match.registered
                        || !lastName.equalsIgnoreCase(str(match.user, "lastName"))
                        || !postalCode.equalsIgnoreCase(str(match.user, "postalCode"))) {
                    throw noMatchingGuests();
                }
            } else {
                throw insufficientAuthInfo(false);
            }
        } else if (lastName != null && email != null) {
            List<Account> found = new ArrayList<>();
            for (Account a : accounts.values()) {
                if (a.registered && lastName.equalsIgnoreCase(str(a.user, "lastName"))
                        && email.equalsIgnoreCase(str(a.user, "email"))) {
                    found.add(a);
                }
            }
            if (found.isEmpty()) {
                throw noMatchingGuests();
            }
            if (found.size() > 1) {
                throw new ApiError(409, "too_many_matching_guests",
                        "More than one guest matches; please give your card number");
            }
            match = found.get(0);
        } else {
            throw insufficientAuthInfo(true);
        }
        return tokenAnswer(match, scope);
    }

    private JSONObject createAndRegister(JSONObject body) throws ApiError, JSONException {
        JSONObject client = checkClient(str(body, "merchantId"), str(body, "client_id"), str(body, "client_secret"));
        Set<String> scope = checkScope(client, str(body, "scope"));
        String templateCode = checkTemplate(str(body, "cardTemplateCode"));
        JSONObject user = body.optJSONObject("userFields");
        JSONObject fields = body.optJSONObject("accountFields");
        checkInputs(user, fields);
        checkUnique(body.optJSONArray("uniqueFields"), user, fields, null);

        JSONObject template = templates.get(templateCode);
        Account a = new Account();
        a.card = newCardNumber(template.getString("cardNumberPrefix"));
        a.registrationCode = digits(4);
        a.templateCode = templateCode;
        a.registered = true;
        if (user != null) {
            a.user = copy(user);
        }
        setAccountFields(a, fields);
        JSONObject initial = template.optJSONObject("initialBalances");
        if (initial != null) {
            a.balances = copy(initial);
        }
        accounts.put(a.card, a);

        JSONObject answer = tokenAnswer(a, scope);
        answer.put("registrationCode", a.registrationCode);
        return answer;
    }

    private JSONObject register(JSONObject body) throws ApiError, JSONException {
        checkMerchant(str(body, "merchantId"));
        Account a = checkToken(str(body, "access_token"), str(body, "printedCardNumber"), "guest");
        if (a.registered) {
            throw new ApiError(400, "already_registered", "This card is already registered");
        }
        JSONObject user = body.optJSONObject("userFields");
        JSONObject fields = body.optJSONObject("accountFields");
        checkInputs(user, fields);
        checkUnique(body.optJSONArray("uniqueFields"), user, fields, a);

        a.user = user == null ? new JSONObject() : copy(user);
        setAccountFields(a, fields);
        a.registered = true;

        JSONObject answer = new JSONObject();
        answer.put("printedCardNumber", a.card);
        answer.put("isRegistered", true);
        answer.putOpt("username", str(a.user, "username"));
        return answer;
    }

    private JSONObject accountInformation(Map<String, String> query, String authorization)
            throws ApiError, JSONException {
        String clientId = blankToNull(query.get("client_id"));
        String secret = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String creds;
            try {
                creds = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw invalidClient();
            }
            int colon = creds.indexOf(':');
            clientId = colon < 0 ? creds : creds.substring(0, colon);
            secret = colon < 0 ? null : blankToNull(creds.substring(colon + 1));
        }
        checkClient(blankToNull(query.get("merchantId")), clientId, secret);
        Account a = checkToken(blankToNull(query.get("access_token")),
                blankToNull(query.get("printedCardNumber")), "guest");
        return accountInfo(a);
    }

    private JSONObject nearbyLocations(Map<String, String> query) throws ApiError, JSONException {
        checkMerchant(blankToNull(query.get("merchantId")));
        double latitude = number(query, "latitude", null);
        double longitude = number(query, "longitude", null);
        double maxDistance = number(query, "maxDistance", 10.0);
        int maxLocations = (int) number(query, "maxLocations", 100.0);

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject l : locations) {
            double d = miles(latitude, longitude, l.getDouble("latitude"), l.getDouble("longitude"));
            if (d <= maxDistance) {
                JSONObject copy = copy(l);
                copy.put("distance", d);
                found.add(copy);
            }
        }
        found.sort((x, y) -> Double.compare(x.optDouble("distance"), y.optDouble("distance")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < found.size() && i < maxLocations; i++) {
            list.put(found.get(i));
        }
        JSONObject answer = new JSONObject();
        answer.put("locations", list);
        return answer;
    }

    private JSONObject checkin(JSONObject body) throws ApiError, JSONException {
        checkMerchant(str(body, "merchantId"));
        Account a = checkToken(str(body, "access_token"), str(body, "printedCardNumber"), "checkin");
        String location = str(body, "locationCode");
        boolean known = false;
        for (JSONObject l : locations) {
            known |= l.getString("code").equals(location);
        }
        if (!known) {
            throw new ApiError(400, "unknown_location", "Unknown location " + location);
        }
        long now = System.currentTimeMillis();
        Checkin held = checkins.get(a.card + " " + location);
        if (held != null && held.expiration > now) {
            throw new ApiError(409, "already_checked_in", "Already checked in at this location")
                    .with("shortCardNumber", held.shortCardNumber)
                    .with("expiration", held.expiration);
        }
        Set<String> inUse = new LinkedHashSet<>();
        for (Checkin c : checkins.values()) {
            if (c.location.equals(location) && c.expiration > now) {
                inUse.add(c.shortCardNumber);
            }
        }
        Checkin c = new Checkin();
        c.location = location;
        do {
            c.shortCardNumber = digits(4);
        } while (inUse.contains(c.shortCardNumber));
        c.expiration = now + CHECKIN_MILLIS;
        checkins.put(a.card + " " + location, c);

        JSONObject answer = new JSONObject();
        answer.put("shortCardNumber", c.shortCardNumber);
        answer.put("expiration", c.expiration);
        answer.put("locationCode", location);
        return answer;
    }

    private JSONObject editExternalAccounts(JSONObject body) throws ApiError, JSONException {
        checkMerchant(str(body, "merchantId"));
        Account a = checkToken(str(body, "access_token"), str(body, "printedCardNumber"), "guest");
        String action = str(body, "action");
        if (!"add".equals(action) && !"remove".equals(action)) {
            throw new ApiError(400, "invalid_action", "Action must be add or remove, not " + action);
        }
        String integration = str(body, "integration");
        JSONArray given = body.optJSONArray("externalAccounts");
        JSONArray current = a.fields.optJSONArray("externalAccounts");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; current != null && i < current.length(); i++) {
            list.add(current.getJSONObject(i));
        }
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject e = given.optJSONObject(i);
            if (e == null) {
                continue;
            }
            e = copy(e);
            if (str(e, "integration") == null && integration != null) {
                e.put("integration", integration);
            }
            int at = -1;
            for (int j = 0; j < list.size(); j++) {
                if (Objects.equals(str(list.get(j), "integration"), str(e, "integration"))
                        && Objects.equals(str(list.get(j), "accountCode"), str(e, "accountCode"))) {
                    at = j;
                }
            }
            if ("add".equals(action)) {
                if (at < 0) {
                    list.add(e);
                } else {
                    list.set(at, e);
                }
            } else if (at >= 0) {
                list.remove(at);
            }
        }
        a.fields.put("externalAccounts", new JSONArray(list));
        return accountInfo(a);
    }

    // ---------------------------------------------------------------- checks

    private void checkMerchant(String mid) throws ApiError {
        if (!merchantId.equals(mid)) {
            throw new ApiError(400, "invalid_merchant", "Unknown merchant " + mid);
        }
    }

    private JSONObject checkClient(String mid, String clientId, String secret) throws ApiError {
        JSONObject client = clientId == null ? null : clients.get(clientId);
        if (!merchantId.equals(mid) || client == null
                || !Objects.equals(str(client, "client_secret"), blankToNull(secret))) {
            throw invalidClient();
        }
        return client;
    }

    private static ApiError invalidClient() {
        return new ApiError(401, "invalid_client", "Unknown merchant or client or wrong client secret");
    }

    private static Set<String> checkScope(JSONObject client, String requested) throws ApiError {
        Set<String> allowed = words(str(client, "scope"));
        Set<String> wanted = requested == null ? allowed : words(requested);
        if (!allowed.containsAll(wanted)) {
            throw new ApiError(400, "invalid_scope", "Scope not allowed for this client: " + requested);
        }
        return wanted;
    }

    private String checkTemplate(String code) throws ApiError {
        if (code == null || !templates.containsKey(code)) {
            throw new ApiError(400, "unknown_card_template", "Unknown card template " + code);
        }
        return code;
    }

    /** The account of a valid, unexpired token for the card, with the needed scope word. */
    private Account checkToken(String token, String card, String scope) throws ApiError {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || t.expires <= System.currentTimeMillis()) {
            throw new ApiError(401, "invalid_token", "Unknown or expired token", true);
        }
        if (!t.card.equals(card)) {
            throw new ApiError(401, "invalid_token", "Token is not for this card", true);
        }
        if (!t.scope.contains(scope)) {
            throw new ApiError(401, "insufficient_scope", "Token lacks the scope " + scope, true);
        }
        return accounts.get(t.card);
    }

    private void checkUnique(JSONArray uniqueFields, JSONObject user, JSONObject fields, Account self)
            throws ApiError {
        for (int i = 0; uniqueFields != null && i < uniqueFields.length(); i++) {
            String field = uniqueFields.optString(i);
            String value = uniqueValue(field, user, fields);
            if (value == null) {
                continue;
            }
            for (Account other : accounts.values()) {
                if (other != self && other.registered
                        && value.equalsIgnoreCase(uniqueValue(field, other.user, other.fields))) {
                    throw new ApiError(409, "uniqueness", "Another guest already uses this " + field)
                            .with("field", field);
                }
            }
        }
    }

    private static String uniqueValue(String field, JSONObject user, JSONObject fields) {
        return str("customerNumber".equals(field) ? fields : user, field);
    }

    private static final String[] PHONES = {"phone", "fax", "mobilePhone"};
    private static final String[] DIGITS_ONLY = {"printedCardNumber", "registrationCode", "customerNumber"};
    private static final String[] NAMES = {"firstName", "lastName", "city"};
    private static final String[] DATES = {"dateOfBirth", "anniversaryDate"};

    /** Validates the present fields of the user and account fields; throws invalid_inputs if any fail. */
    private static void checkInputs(JSONObject user, JSONObject fields) throws ApiError {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (user != null) {
            String v = str(user, "email");
            if (v != null && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                error(errors, "email", "invalid_email");
            }
            for (String f : PHONES) {
                v = str(user, f);
                if (v == null) {
                    continue;
                }
                if (!v.matches("\\d+")) {
                    error(errors, f, "invalid_non_numeric");
                } else if (v.length() < 10) {
                    error(errors, f, "too_short");
                } else if (v.length() > 15) {
                    error(errors, f, "too_long");
                }
            }
            v = str(user, "postalCode");
            if (v != null && !v.matches("\\d{5}(-\\d{4})?")) {
                error(errors, "postalCode", "invalid_format");
            }
            for (String f : DIGITS_ONLY) {
                v = str(user, f);
                if (v != null && !v.matches("\\d+")) {
                    error(errors, f, "invalid_non_numeric");
                }
            }
            for (String f : NAMES) {
                v = str(user, f);
                if (v != null && v.matches("\\d+")) {
                    error(errors, f, "invalid_numeric");
                }
                if (v != null && v.length() > 40) {
                    error(errors, f, "too_long");
                }
            }
            v = str(user, "username");
            if (v != null && v.length() < 4) {
                error(errors, "username", "too_short");
            } else if (v != null && v.length() > 32) {
                error(errors, "username", "too_long");
            }
            v = str(user, "password");
            if (v != null) {
                if (v.length() < 6) {
                    error(errors, "password", "too_short");
                }
                if (v.chars().noneMatch(Character::isLetter)) {
                    error(errors, "password", "password_no_alpha");
                }
                if (v.chars().allMatch(Character::isLetter)) {
                    error(errors, "password", "password_no_nonalpha");
                }
            }
            for (String f : DATES) {
                v = str(user, f);
                if (v != null && !isDate(v)) {
                    error(errors, f, "invalid_format");
                }
            }
        }
        String customerNumber = str(fields, "customerNumber");
        if (customerNumber != null && !customerNumber.matches("\\d+")) {
            error(errors, "customerNumber", "invalid_non_numeric");
        }
        if (!errors.isEmpty()) {
            JSONObject e = new JSONObject();
            for (Map.Entry<String, List<String>> entry : errors.entrySet()) {
                try {
                    e.put(entry.getKey(), new JSONArray(entry.getValue()));
                } catch (JSONException x) {
                    throw new IllegalStateException(x);
                }
            }
            throw new ApiError(400, "invalid_inputs", "Some fields are not valid").with("errors", e);
        }
    }

    private static void error(Map<String, List<String>> errors, String field, String code) {
        errors.computeIfAbsent(field, k -> new ArrayList<>()).add(code);
    }

    private static boolean isDate(String v) {
        if (!v.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return false;
        }
        try {
            LocalDate.parse(v);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static ApiError noMatchingGuests() {
        return new ApiError(404, "no_matching_guests", "No guest matches the given information");
    }

    private static ApiError insufficientAuthInfo(boolean withNameAndEmail) {
        JSONArray methods = new JSONArray();
        methods.put(method("cardAndCode", "printedCardNumber", "registrationCode"));
        methods.put(method("cardAndName", "printedCardNumber", "lastName", "postalCode"));
        if (withNameAndEmail) {
            methods.put(method("nameAndEmail", "lastName", "email"));
        }
        return new ApiError(400, "insufficient_auth_info", "Not enough information to identify the guest")
                .with("authenticationMethods", methods);
    }

    private static JSONObject method(String type, String... required) {
        JSONObject m = new JSONObject();
        try {
            m.put("type", type);
            m.put("confirmationRequired", false);
            m.put("requiredFields", new JSONArray(List.of(required)));
            m.put("optionalFields", new JSONArray());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    // ---------------------------------------------------------------- answers and helpers

    private JSONObject tokenAnswer(Account a, Set<String> scope) throws JSONException {
        Token t = new Token();
        t.card = a.card;
        t.scope = scope;
        t.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        String accessToken = hex(16);
        tokens.put(accessToken, t);

        JSONObject answer = new JSONObject();
        answer.put("access_token", accessToken);
        answer.put("refresh_token", hex(16));
        answer.put("token_type", "bearer");
        answer.put("expires_in", TOKEN_SECONDS);
        answer.put("scope", String.join(" ", scope));
        answer.put("printedCardNumber", a.card);
        answer.put("isRegistered", a.registered);
        if (a.registered) {
            answer.putOpt("username", str(a.user, "username"));
        }
        return answer;
    }

    private JSONObject accountInfo(Account a) throws JSONException {
        JSONObject template = templates.get(a.templateCode);
        JSONObject info = new JSONObject();
        if (a.registered) {
            info.putOpt("username", str(a.user, "username"));
        }
        info.put("isRegistered", a.registered);
        info.put("cardTemplateCode", template.getInt("code"));
        info.put("cardTemplateLabel", template.getString("label"));
        info.put("tierCode", template.getInt("tierCode"));
        info.put("tierLabel", template.getString("tierLabel"));

        JSONObject fields = new JSONObject();
        fields.put("style", "typed");
        fields.putOpt("customerNumber", str(a.fields, "customerNumber"));
        fields.put("perks", copy(a.fields.optJSONArray("perks")));
        fields.put("externalAccounts", copy(a.fields.optJSONArray("externalAccounts")));
        info.put("fields", fields);

        JSONObject primary = new JSONObject();
        primary.put("printedCardNumber", a.card);
        primary.put("cardTemplateCode", template.getInt("code"));
        info.put("primaryCard", primary);

        JSONObject balances = copy(a.balances);
        for (String key : new String[] {"storedValueBalance", "chargeBalance", "rewardBalances", "pointBalances"}) {
            info.putOpt(key, balances.opt(key));
        }
        return info;
    }

    private static void setAccountFields(Account a, JSONObject given) throws JSONException {
        JSONObject f = new JSONObject();
        if (given != null) {
            f.putOpt("customerNumber", str(given, "customerNumber"));
            f.put("perks", copy(given.optJSONArray("perks")));
            f.put("externalAccounts", copy(given.optJSONArray("externalAccounts")));
        } else {
            f.put("perks", new JSONArray());
            f.put("externalAccounts", new JSONArray());
        }
        a.fields = f;
    }

    /** A new, unused, Luhn-valid 16-digit card number starting with the prefix. */
    private String newCardNumber(String prefix) {
        String card;
        do {
            String base = prefix + digits(15 - prefix.length());
            card = base + luhnDigit(base);
        } while (accounts.containsKey(card));
        return card;
    }

    private static int luhnDigit(String base) {
        int sum = 0;
        for (int i = 0; i < base.length(); i++) {
            int d = base.charAt(base.length() - 1 - i) - '0';
            if (i % 2 == 0) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return (10 - sum % 10) % 10;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Great-circle (haversine) distance in miles. */
    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(h));
    }

    private static double number(Map<String, String> query, String name, Double fallback) throws ApiError {
        String v = blankToNull(query.get(name));
        if (v == null && fallback != null) {
            return fallback;
        }
        try {
            return Double.parseDouble(v);
        } catch (NullPointerException | NumberFormatException e) {
            throw new ApiError(400, "invalid_request", "Missing or bad number for " + name);
        }
    }

    /** A field's value as text; absent, JSON null and empty text all count as not present. */
    private static String str(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        return blankToNull(String.valueOf(v));
    }

    private static String blankToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static Set<String> words(String s) {
        Set<String> set = new LinkedHashSet<>();
        if (s != null) {
            for (String w : s.trim().split("\\s+")) {
                if (!w.isEmpty()) {
                    set.add(w);
                }
            }
        }
        return set;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONArray copy(JSONArray a) throws JSONException {
        return a == null ? new JSONArray() : new JSONArray(a.toString());
    }

    private static final String PRIVACY_HTML = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
            + "<title>Share2Ovens Privacy Policy</title></head>\n<body><h1>Privacy Policy</h1>\n"
            + "<p>Share2Ovens Rewards keeps your name, contact details, card balances and visits only to run "
            + "the rewards program. We do not sell your information.</p>\n</body></html>\n";
}
