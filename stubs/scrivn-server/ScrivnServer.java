/*
 * A stand-in for Scrivn, the claims server the app sends to, which cannot be had here. It answers
 * the device routes the app calls (ScrivnApi) from state kept in memory: accounts made by sign-up,
 * tokens from sign-in and pairing, claims per organization (the email's domain), scans with their
 * capture JSON and photos, the monthly free-scan count, and problem reports.
 *
 *     java stubs/scrivn-server/ScrivnServer.java 8787
 *
 * listens on 127.0.0.1; typing "pair EMAIL" on its console prints a pairing code for that account.
 * Tests start it in-process with start(0), make accounts with signUp(), drive the console's work
 * through pairingCode() and setScanLimit(), and read what reached it through scans(), reports() and
 * traces().
 */
package scrivn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class ScrivnServer {

    /** The monthly free scans an account has until a test's own call says otherwise. */
    public static final int FREE_SCANS = 3;

    /** The characters of a pairing code, as the app reads them: no I, L, O, 0 or 1. */
    static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    static class Account {
        String email, password, fullName, organization;
        int limit = FREE_SCANS;
        /** "yyyy-MM captureId" for each counted use. */
        final Set<String> counted = new HashSet<>();
    }

    static class Claim {
        String id, jobNumber, organization;
        Instant updatedAt;
        final List<Scan> scans = new ArrayList<>();
    }

    static class Scan {
        String id, captureId;
        int level;
        Map<String, Object> capture;
        Claim claim;
        final Map<Integer, byte[]> photos = new TreeMap<>();
    }

    /** A refused call: its status and sentence, with an allowance for a 402. */
    static class Refused extends RuntimeException {
        final int status;
        final Map<String, Object> allowance;

        Refused(int status, String sentence) { this(status, sentence, null); }

        Refused(int status, String sentence, Map<String, Object> allowance) {
            super(sentence);
            this.status = status;
            this.allowance = allowance;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Claim> claims = new LinkedHashMap<>();
    private final Map<String, Scan> scans = new HashMap<>();
    private final Map<String, Map<String, Object>> reports = new LinkedHashMap<>();
    private final List<Map<String, Object>> traces = new ArrayList<>();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        ScrivnServer server = new ScrivnServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Scrivn stand-in at http://127.0.0.1:" + port + " (type: pair EMAIL)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("pair")) {
                try {
                    String code = server.pairingCode(words[1]);
                    System.out.println(code + "  http://127.0.0.1:" + port + "/pair?code=" + code);
                } catch (IllegalArgumentException e) {
                    System.out.println(e.getMessage());
                }
            } else if (!line.isBlank()) {
                System.out.println("pair EMAIL: prints a pairing code for that account");
            }
        }
    }

    /** Listens on 127.0.0.1 at [port], or any free port for 0, and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A new pairing code for the account, good once, as the app types it: ABCD-EFGH. */
    public synchronized String pairingCode(String email) {
        Account account = accounts.get(key(email));
        if (account == null) throw new IllegalArgumentException("No account " + email + ".");
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                if (i == 4) sb.append('-');
                sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
            code = sb.toString();
        } while (codes.containsKey(code));
        codes.put(code, account.email);
        return code;
    }

    /** Sets the account's monthly free scans. */
    public synchronized void setScanLimit(String email, int limit) {
        account(email).limit = limit;
    }

    /** The scans received, for a test to read: each one's claim, capture id, capture and photo count. */
    public synchronized List<Map<String, Object>> scans() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Scan s : scans.values()) {
            out.add(map("claim", s.claim.id, "captureId", s.captureId, "capture", s.capture, "photos", s.photos.size()));
        }
        return out;
    }

    /** The problem reports received, oldest first, as their JSON bodies. */
    public synchronized List<Map<String, Object>> reports() {
        return new ArrayList<>(reports.values());
    }

    /** The exterior trace requests answered, oldest first, as their JSON bodies. */
    public synchronized List<Map<String, Object>> traces() {
        return new ArrayList<>(traces);
    }

    /** Makes an account, as the sign-up route does. */
    public synchronized void signUp(String email, String password, String fullName) {
        String k = key(email);
        int at = k.indexOf('@');
        if (at < 1 || at == k.length() - 1) throw new Refused(400, "Enter a valid email address.");
        if (password.length() < 8) throw new Refused(400, "The password needs at least 8 characters.");
        if (accounts.containsKey(k)) throw new Refused(409, "An account with that email already exists.");
        Account a = new Account();
        a.email = k;
        a.password = password;
        a.fullName = fullName.isBlank() ? k : fullName.trim();
        a.organization = k.substring(at + 1);
        accounts.put(k, a);
    }

    private Account account(String email) {
        Account account = accounts.get(key(email));
        if (account == null) throw new IllegalArgumentException("No account " + email + ".");
        return account;
    }

    private static String key(String email) {
        return email.trim().toLowerCase();
    }

    // --- HTTP ------------------------------------------------------------------------------------

    private void handle(HttpExchange x) throws IOException {
        int status;
        Object reply;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(x, x.getRequestMethod(), x.getRequestURI().getPath(), body);
            }
            status = 200;
        } catch (Refused e) {
            status = e.status;
            Map<String, Object> error = map("error", e.getMessage());
            if (e.allowance != null) error.put("allowance", e.allowance);
            reply = error;
        } catch (RuntimeException e) {
            status = 400;
            reply = map("error", "Scrivn could not read that request.");
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + status);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private Object route(HttpExchange x, String method, String path, byte[] body) {
        String origin = "http://" + x.getRequestHeaders().getFirst("Host");
        String bearer = x.getRequestHeaders().getFirst("Authorization");
        boolean post = method.equals("POST");
        if (!path.startsWith("/api/device/")) throw new Refused(404, "No such page.");
        String route = path.substring("/api/device/".length());
        if (route.equals("signup") && !post) return map("open", true);
        if (route.equals("me") && !post) return accountInfo(signedIn(bearer));
        if (route.equals("claims") && !post) return claimList(signedIn(bearer));
        if (!post) throw new Refused(404, "No such route.");
        if (route.startsWith("scans/") && route.endsWith("/photos")) {
            return photo(signedIn(bearer), route.substring(6, route.length() - 7), x.getRequestURI().getQuery(), body);
        }
        Map<String, Object> in = object(body);
        switch (route) {
            case "pair": return pair(in);
            case "signin": return signIn(in);
            case "signup":
                signUp(text(in, "email"), text(in, "password"), text(in, "fullName"));
                return map();
            case "signout":
                signedIn(bearer);
                tokens.remove(bearer.substring(7));
                return map();
            case "account/delete": return delete(signedIn(bearer), in);
            case "scans": return scan(signedIn(bearer), in, origin);
            case "scans/use": return use(signedIn(bearer), text(in, "captureId"));
            case "reports": return report(bearer == null ? null : signedIn(bearer), in);
            case "exterior/trace": return trace(signedIn(bearer), in);
            default: throw new Refused(404, "No such route.");
        }
    }

    /** The account behind a live bearer token, or a 401. */
    private Account signedIn(String bearer) {
        String email = bearer != null && bearer.startsWith("Bearer ") ? tokens.get(bearer.substring(7)) : null;
        Account account = email == null ? null : accounts.get(email);
        if (account == null) throw new Refused(401, "This phone is signed out of Scrivn. Sign in or pair again.");
        return account;
    }

    private String token(Account account) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        tokens.put(sb.toString(), account.email);
        return sb.toString();
    }

    private Object pair(Map<String, Object> in) {
        String typed = text(in, "code").toUpperCase().replaceAll("[\\s-]", "");
        String code = typed.length() == 8 ? typed.substring(0, 4) + "-" + typed.substring(4) : typed;
        String email = codes.remove(code);
        Account account = email == null ? null : accounts.get(email);
        if (account == null) throw new Refused(400, "That pairing code is not valid, or was already used.");
        return map("token", token(account), "organization", map("name", account.organization),
            "user", map("name", account.fullName));
    }

    private Object signIn(Map<String, Object> in) {
        Account account = accounts.get(key(text(in, "email")));
        if (account == null || !account.password.equals(text(in, "password"))) {
            // 400, as a wrong password is on account/delete: 401 stays the answer to a dead token.
            throw new Refused(400, "The email or password is not right.");
        }
        Map<String, Object> reply = accountInfo(account);
        reply.put("token", token(account));
        return reply;
    }

    private Map<String, Object> accountInfo(Account account) {
        return map("organization", map("name", account.organization), "user", map("name", account.fullName),
            "email", account.email, "allowance", allowance(account));
    }

    private Object delete(Account account, Map<String, Object> in) {
        if (!account.password.equals(text(in, "password"))) throw new Refused(400, "That password is not right.");
        accounts.remove(account.email);
        tokens.values().removeIf(account.email::equals);
        codes.values().removeIf(account.email::equals);
        return map();
    }

    // --- Free scans --------------------------------------------------------------------------------

    private static String month() {
        return YearMonth.now(ZoneOffset.UTC).toString();
    }

    private Map<String, Object> allowance(Account account) {
        String month = month();
        int used = (int) account.counted.stream().filter(c -> c.startsWith(month + " ")).count();
        String resets = YearMonth.parse(month).plusMonths(1).atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString();
        return map("used", used, "limit", account.limit, "resetsAt", resets,
            "summary", used + " of " + account.limit + " free scans used this month.");
    }

    /** Counts a share of [captureId] once per month; refuses past the limit. */
    private Object use(Account account, String captureId) {
        if (captureId.isBlank()) throw new Refused(400, "The capture has no id.");
        String use = month() + " " + captureId;
        if (!account.counted.contains(use)) {
            Map<String, Object> before = allowance(account);
            if ((int) before.get("used") >= account.limit) {
                throw new Refused(402, "You've used your " + account.limit + " free scans this month.", before);
            }
            account.counted.add(use);
        }
        return map("allowance", allowance(account));
    }

    /**
     * Reads one side of an exterior plainly from what the phone measured and sent (its length,
     * eaves, peak, openings and photos): the walls as tapped, the pitch from a measured gable. A
     * read counts the capture as a use, as a share does, so it is refused with 402 past the limit.
     */
    @SuppressWarnings("unchecked")
    private Object trace(Account account, Map<String, Object> in) {
        Object allowance = ((Map<String, Object>) use(account, text(in, "captureId"))).get("allowance");
        traces.add(in);
        Map<String, Object> side = in.get("side") instanceof Map ? (Map<String, Object>) in.get("side") : map();
        List<Object> openings = side.get("openings") instanceof List ? (List<Object>) side.get("openings") : new ArrayList<>();
        List<Object> photos = side.get("photos") instanceof List ? (List<Object>) side.get("photos") : new ArrayList<>();
        Object length = side.get("length_m");
        String words = (length instanceof Number ? String.format("%.2f m long", ((Number) length).doubleValue()) : "no length")
            + ", " + openings.size() + " opening(s), read off " + photos.size() + " photo(s)";
        Object pitch = side.get("pitch_12") instanceof Number ? side.get("pitch_12") : null;
        return map("pitch", pitch, "allowance", allowance,
            "walls", map("read", true, "words", words,
                "fromPhoto", map("openings", openings.size(), "wallTop", side.get("eave_left_m") instanceof Number)));
    }

    // --- Claims and scans -------------------------------------------------------------------------

    private Object claimList(Account account) {
        List<Object> list = new ArrayList<>();
        claims.values().stream()
            .filter(c -> c.organization.equals(account.organization))
            .sorted((a, b) -> b.updatedAt.compareTo(a.updatedAt))
            .forEach(c -> {
                Set<String> rooms = new LinkedHashSet<>();
                for (Scan s : c.scans) rooms.addAll(roomNames(s.capture));
                // Only what the phone uses: with no customer or address, it shows the job number.
                list.add(map("id", c.id, "jobNumber", c.jobNumber, "roomNames", new ArrayList<>(rooms)));
            });
        return map("claims", list);
    }

    /** The room names of a capture: a capture file's rooms, or a room file's one room. */
    @SuppressWarnings("unchecked")
    private static List<String> roomNames(Map<String, Object> capture) {
        List<String> names = new ArrayList<>();
        Object rooms = capture.get("rooms");
        if (rooms instanceof List) {
            for (Object room : (List<Object>) rooms) {
                Object name = room instanceof Map ? ((Map<String, Object>) room).get("name") : null;
                names.add(name instanceof String ? (String) name : "Room " + (names.size() + 1));
            }
        } else if ("arcapture-room/1".equals(capture.get("format"))) {
            names.add(capture.get("name") instanceof String ? (String) capture.get("name") : "Room");
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private Object scan(Account account, Map<String, Object> in, String origin) {
        if (!(in.get("capture") instanceof Map)) throw new Refused(400, "The capture is missing.");
        String captureId = text(in, "captureId");
        int level = ((Number) in.get("level")).intValue();
        Object claimId = in.get("claimId");
        // A part sent again (the same capture and level) replaces the copy kept before.
        Scan prior = scans.values().stream()
            .filter(s -> s.claim.organization.equals(account.organization) && s.captureId.equals(captureId) && s.level == level)
            .findFirst().orElse(null);
        Claim claim;
        boolean created = false;
        if (claimId == null) {
            if (prior != null) {
                claim = prior.claim;
            } else {
                claim = new Claim();
                claim.id = UUID.randomUUID().toString();
                claim.organization = account.organization;
                claim.jobNumber = String.format("J-%04d",
                    claims.values().stream().filter(c -> c.organization.equals(account.organization)).count() + 1);
                claims.put(claim.id, claim);
                created = true;
            }
        } else {
            claim = claims.get(claimId.toString());
            if (claim == null || !claim.organization.equals(account.organization)) {
                throw new Refused(404, "That claim is not in your organization.");
            }
        }
        List<Object> notes = new ArrayList<>();
        Scan scan;
        if (prior != null && prior.claim == claim) {
            scan = prior;
            notes.add("This capture was sent before; the new copy replaces it.");
        } else {
            scan = new Scan();
            scan.id = UUID.randomUUID().toString();
            scan.claim = claim;
            claim.scans.add(scan);
            scans.put(scan.id, scan);
        }
        scan.captureId = captureId;
        scan.level = level;
        scan.capture = (Map<String, Object>) in.get("capture");
        claim.updatedAt = Instant.now();
        return map("id", claim.id, "url", origin + "/claim?id=" + claim.id, "created", created, "scanId", scan.id,
            "roomCount", roomNames(scan.capture).size(), "notes", notes, "allowance", allowance(account));
    }

    private Object photo(Account account, String scanId, String query, byte[] jpeg) {
        Scan scan = scans.get(scanId);
        if (scan == null || !scan.claim.organization.equals(account.organization)) {
            throw new Refused(404, "No such scan.");
        }
        if (query == null || !query.startsWith("n=")) throw new Refused(400, "The photo has no number.");
        if (jpeg.length == 0) throw new Refused(400, "The photo is empty.");
        int n = Integer.parseInt(query.substring(2));
        scan.photos.put(n, jpeg);
        return map();
    }

    private Object report(Account account, Map<String, Object> in) {
        String id = UUID.randomUUID().toString();
        if (account != null) in.put("account", account.email);
        reports.put(id, in);
        System.out.println("report " + id + ": " + in.get("note"));
        return map("id", id);
    }

    // --- JSON --------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(byte[] body) {
        Object o = Json.read(new String(body, StandardCharsets.UTF_8));
        if (!(o instanceof Map)) throw new Refused(400, "The request body is not a JSON object.");
        return (Map<String, Object>) o;
    }

    /** A string field, "" when it is missing or null. */
    private static String text(Map<String, Object> in, String key) {
        Object v = in.get(key);
        return v == null ? "" : v.toString();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** Reads JSON into maps, lists, strings, numbers, booleans and null, and writes them back. */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object read(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) throw new Refused(400, "The request body is not JSON.");
            return value;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean skip(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!skip(c)) throw new Refused(400, "The request body is not JSON.");
        }

        private Object value() {
            space();
            if (i >= s.length()) throw new Refused(400, "The request body is not JSON.");
            char c = s.charAt(i);
            if (skip('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (skip('}')) return m;
                do {
                    space();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (skip(','));
                expect('}');
                return m;
            }
            if (skip('[')) {
                List<Object> l = new ArrayList<>();
                if (skip(']')) return l;
                do l.add(value()); while (skip(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            try {
                return Double.valueOf(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw new Refused(400, "The request body is not JSON.");
            }
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { sb.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        static String write(Object o) {
            if (o == null || o instanceof Boolean || o instanceof Integer || o instanceof Long) return String.valueOf(o);
            if (o instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object v : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(write(v));
                return sb.append(']').toString();
            }
            StringBuilder sb = new StringBuilder("\"");
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
    }
}
