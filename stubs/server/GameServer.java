/*
 * Stand-in for the game's servers, which can't be reached here: the REST backend (ws/v1/...), the VGN id
 * service (vgn/social/...), the Facebook Graph API (graph/..., photos served at photos/<id>.jpg) and the
 * payments validation (payments/validate). One JDK HttpServer on localhost; state in memory, seeded from
 * seed.json next to this class. Rules:
 * - ws and vgn requests must carry a valid checksum (HMAC-MD5 with key "YOUR_CHECKSUM_KEY" over the param
 *   values sorted by name; a param sent without a value signs as "null"). ";sk=..." in a path is ignored.
 * - connect: auth.token must be "token-" + auth.socialId; an unknown Facebook user is created with the new
 *   user's coins. Every other ws call needs the vat of a connect (else HTTP 401).
 * - submit/share store a riddle for its receivers (vgn ids, both csv params); a creator's repeated customId
 *   returns the riddle already stored. Share copies word and hint of the riddle shared.
 * - resolve: won when misses < 3 + retries used; each retry costs its power-up cost, each bomb one bomb.
 *   Only a player's first result counts; receivers and, for public riddles, anyone but the creator play.
 * - a sent riddle is claimable once all receivers have played or it has expired; claim pays once
 *   payout.base + perWon * wins + perLost * losses. like counts once per user.
 * - the week's likes (received) and score (wins) rank a user and their friends with the app; endWeek()
 *   closes the week, and each user's next connect gets its highest positions (start action).
 * - rewards pay their coins once per user; buyPack takes the cost and gives the items (power-up 3 items
 *   move on the suggested words instead).
 * - daily riddles: the newest public, not hidden, unexpired riddles of others; favourites: public riddles
 *   with likes, most liked first.
 * - Graph: access_token must be "token-" + a known Facebook id; errors answer 200 with an "error" object.
 * - payments: the signature must be "stub-signature"; each purchased order credits developerPayload.c coins
 *   to the user with vgn id v and user id uid, once per orderId.
 * Error replies: {"status":"<n>","error":..}: 1 bad request, 2 bad checksum, 3 not allowed, 4 not enough coins.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class GameServer {

    private static final String CHECKSUM_KEY = "YOUR_CHECKSUM_KEY";
    private static final String SIGNATURE = "stub-signature";
    private static final String JSON = "application/json; charset=utf-8";
    private static final int BOMB = 1, RETRY = 2, RANDOM_WORDS = 3, TRIES = 3;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject seed;
    private final Random random = new Random();
    private final Map<String, User> usersByFb = new LinkedHashMap<>();
    private final Map<Long, User> usersByVgn = new HashMap<>();
    private final Map<String, Long> vgnIds = new HashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Riddle> riddles = new LinkedHashMap<>();
    private final Map<String, GraphObject> graph = new HashMap<>();
    private final Map<Long, JsonObject> vgnCache = new HashMap<>();
    private final Map<String, Long> orders = new HashMap<>();
    private final List<Object[]> failures = new ArrayList<>();
    private long nextId = 1, nextGraphId = 900001, nextUserId = 1, nextVgn = 1;

    private static class User {
        String fbId, name, locale, language, pushToken;
        long userId, vgnId, lastConnect, previousConnect;
        boolean installed, adsFree, winnersPending;
        int coins, wordOffset, weekLikes, weekScore, lastWeekLikes, lastWeekScore;
        Map<Integer, Integer> powerUps = new TreeMap<>();
        Set<String> rewards = new HashSet<>();
    }

    private static class Riddle {
        String id, hint, word, imageId, imageUrl, thumbnailUrl, customId;
        long creator, createdOn, lastUpdate, expiresAt;
        boolean isPublic, hidden, claimed;
        int comments;
        Set<Long> likedBy = new HashSet<>();
        Map<Long, Play> status = new LinkedHashMap<>();
    }

    private static class Play {
        long invitationId;
        boolean invited, finished, won;
        int misses;
    }

    private static class GraphObject {
        String id, owner, message, url, parent;
        byte[] bytes;
        long time;
        List<String> comments = new ArrayList<>();
        Set<String> likes = new LinkedHashSet<>();
    }

    private static class Req {
        String method, path;
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
    }

    private static class Answer {
        final int code;
        final String type;
        final byte[] body;

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** Aborts a request with the given HTTP status and body. */
    private static class Refused extends RuntimeException {
        final int http;
        final JsonElement body;

        Refused(int http, JsonElement body) {
            super(String.valueOf(body));
            this.http = http;
            this.body = body;
        }
    }

    public static int defaultPort() {
        return Integer.getInteger("stub.server.port", 8089);
    }

    /** Starts a server with fresh state on a localhost port (0 = any free port). */
    public static GameServer start(int port) {
        try {
            GameServer server = new GameServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in server on port " + port, e);
        }
    }

    public static void main(String[] args) {
        GameServer server = start(defaultPort());
        System.out.println("Stand-in server on http://localhost:" + server.port() + "/");
    }

    private GameServer(int port) throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("server/seed.json is not on the class path");
            }
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(o.get("fbId").getAsString(), o.get("name").getAsString(), o.get("locale").getAsString(),
                    o.get("userId").getAsLong(), o.get("vgnId").getAsLong());
            u.installed = o.get("installed").getAsBoolean();
            u.adsFree = o.has("adsFree") && o.get("adsFree").getAsBoolean();
            if (u.installed) {
                cache(u.vgnId, u.name, pictureUrl(u.fbId));
            }
        }
        for (JsonElement e : seed.getAsJsonArray("friendships")) {
            String a = e.getAsJsonArray().get(0).getAsString(), b = e.getAsJsonArray().get(1).getAsString();
            friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
            friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The next request whose path contains pathPart gets this status and body (for tests of error replies). */
    public synchronized void failNext(String pathPart, int httpStatus, String body) {
        failures.add(new Object[] { pathPart, httpStatus, body == null ? "{}" : body });
    }

    /** Closes the week: its likes and scores become last week's, announced on each user's next connect. */
    public synchronized void endWeek() {
        for (User u : usersByFb.values()) {
            u.lastWeekLikes = u.weekLikes;
            u.lastWeekScore = u.weekScore;
            u.weekLikes = 0;
            u.weekScore = 0;
            u.winnersPending = true;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Req req = read(ex);
            a = injected(req.path);
            if (a == null) {
                synchronized (this) {
                    a = route(req);
                }
            }
        } catch (Refused r) {
            a = new Answer(r.http, JSON, bytes(r.body));
        } catch (RuntimeException e) {
            a = new Answer(400, JSON, bytes(err("1", String.valueOf(e))));
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.code, a.body.length == 0 ? -1 : a.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.body);
        }
    }

    private synchronized Answer injected(String path) {
        for (Iterator<Object[]> it = failures.iterator(); it.hasNext();) {
            Object[] f = it.next();
            if (path.contains((String) f[0])) {
                it.remove();
                return new Answer((Integer) f[1], JSON, ((String) f[2]).getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getPath();
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            multipart(body, type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    /** A name without "=" gets a null value, as the client's form encoder writes null values. */
    private static void parseForm(String form, Map<String, String> into) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? null : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
        Pattern name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
        int pos = all.indexOf(delim);
        while (pos >= 0 && !all.startsWith("--", pos + delim.length())) {
            int headEnd = all.indexOf("\r\n\r\n", pos);
            int next = headEnd < 0 ? -1 : all.indexOf("\r\n" + delim, headEnd);
            if (next < 0) {
                break;
            }
            Matcher m = name.matcher(all.substring(pos, headEnd));
            if (m.find()) {
                byte[] part = Arrays.copyOfRange(body, headEnd + 4, next);
                r.files.put(m.group(1), part);
                r.params.put(m.group(1), new String(part, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private Answer route(Req r) {
        String p = r.path;
        if (p.startsWith("/ws/v1/")) {
            return json(game(r, p.substring(7).replaceAll(";[^/]*", "")));
        } else if (p.startsWith("/vgn/social/")) {
            return json(vgn(r, p.substring(12)));
        } else if (p.startsWith("/graph/")) {
            return graph(r, p.substring(7));
        } else if (p.startsWith("/photos/")) {
            GraphObject g = graph.get(p.substring(8).replaceAll("\\.jpg$", ""));
            if (g == null || g.bytes == null) {
                throw new Refused(404, err("3", "no such photo"));
            }
            return photo(g.bytes);
        } else if (p.startsWith("/images/")) {
            return image(p);
        } else if (p.equals("/payments/validate")) {
            return json(payments(r));
        }
        throw new Refused(404, err("1", "no such path: " + p));
    }

    private static Answer json(JsonElement e) {
        return new Answer(200, JSON, bytes(e));
    }

    private static byte[] bytes(JsonElement e) {
        return e.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A JSON object from name, value pairs. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonObject err(String status, String message) {
        return obj("status", status, "error", message);
    }

    private static Refused refuse(String status, String message) {
        return new Refused(200, err(status, message));
    }

    private static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private String base() {
        return "http://localhost:" + port();
    }

    private String pictureUrl(String fbId) {
        return "http://localhost:" + port() + "/graph/" + fbId + "/picture";
    }

    // ---------------------------------------------------------------- checksum

    private static void checkChecksum(Req r) {
        TreeMap<String, String> sorted = new TreeMap<>(r.params);
        String sent = sorted.remove("checksum");
        StringBuilder plain = new StringBuilder(), asNull = new StringBuilder();
        for (String v : sorted.values()) {
            plain.append(v);
            asNull.append(v == null || v.isEmpty() ? "null" : v);
        }
        if (sent == null || !(sent.equalsIgnoreCase(hmac(plain)) || sent.equalsIgnoreCase(hmac(asNull)))) {
            throw refuse("2", "bad checksum");
        }
    }

    private static String hmac(CharSequence data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(CHECKSUM_KEY.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- users

    private User newUser(String fbId, String name, String locale, long userId, long vgnId) {
        User u = new User();
        u.fbId = fbId;
        u.name = name;
        u.locale = locale;
        String lang = locale.split("_")[0];
        u.language = seed.getAsJsonObject("words").has(lang) ? lang : "en";
        u.userId = userId;
        u.vgnId = vgnId;
        JsonObject fresh = seed.getAsJsonObject("newUser");
        u.coins = fresh.get("coins").getAsInt();
        for (JsonElement def : seed.getAsJsonObject("config").getAsJsonArray("powerUps")) {
            String id = def.getAsJsonObject().get("id").getAsString();
            JsonObject start = fresh.getAsJsonObject("powerUps");
            u.powerUps.put(Integer.valueOf(id), start.has(id) ? start.get(id).getAsInt() : 0);
        }
        usersByFb.put(fbId, u);
        usersByVgn.put(vgnId, u);
        vgnIds.put(fbId, vgnId);
        nextUserId = Math.max(nextUserId, userId + 1);
        nextVgn = Math.max(nextVgn, vgnId + 1);
        return u;
    }

    /** Every social id gets a lasting vgn id, whether its owner has the app or not. */
    private long vgnOf(String fbId) {
        Long id = vgnIds.get(fbId);
        if (id == null) {
            id = nextVgn++;
            vgnIds.put(fbId, id);
        }
        return id;
    }

    private boolean knownVgn(long vgnId) {
        return usersByVgn.containsKey(vgnId) || vgnIds.containsValue(vgnId);
    }

    /** The user and their friends who have the app. */
    private List<User> circle(User u) {
        List<User> list = new ArrayList<>();
        list.add(u);
        for (String fb : friends.getOrDefault(u.fbId, Collections.emptySet())) {
            User f = usersByFb.get(fb);
            if (f != null && f.installed) {
                list.add(f);
            }
        }
        return list;
    }

    private int likesOf(User u) {
        int likes = 0;
        for (Riddle c : riddles.values()) {
            likes += c.creator == u.vgnId ? c.likedBy.size() : 0;
        }
        return likes;
    }

    private JsonObject stats(User u) {
        return obj("coins", u.coins, "likes", likesOf(u));
    }

    private JsonArray powerUps(User u) {
        JsonArray a = new JsonArray();
        for (Map.Entry<Integer, Integer> e : u.powerUps.entrySet()) {
            a.add(obj("id", e.getKey(), "quantity", e.getValue()));
        }
        return a;
    }

    private JsonArray words(User u) {
        JsonArray all = seed.getAsJsonObject("words").getAsJsonArray(u.language), a = new JsonArray();
        for (int i = 0; i < seed.get("suggestedCount").getAsInt() && all.size() > 0; i++) {
            a.add(all.get((u.wordOffset + i) % all.size()));
        }
        return a;
    }

    private int seedInt(String object, String key) {
        return seed.getAsJsonObject(object).get(key).getAsInt();
    }

    private int powerUpCost(int id) {
        for (JsonElement def : seed.getAsJsonObject("config").getAsJsonArray("powerUps")) {
            if (def.getAsJsonObject().get("id").getAsInt() == id) {
                return def.getAsJsonObject().get("cost").getAsInt();
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- game backend (ws/v1)

    private JsonObject game(Req r, String path) {
        checkChecksum(r);
        String[] s = path.split("/");
        if (s[0].equals("connect")) {
            return connect(r);
        }
        User u = sessions.get(r.params.get("vat"));
        if (u == null) {
            throw new Refused(401, err("1", "invalid session"));
        }
        JsonObject out = new JsonObject();
        switch (s[0]) {
        case "challenge":
            out = s.length == 1 ? submit(u, r, null) : challenge(u, r, s);
            break;
        case "reward":
            out = reward(u, s[1]);
            break;
        case "claim":
            out = claim(u, r.params.get("ids"));
            break;
        case "buyPack":
            out = buyPack(u, Integer.parseInt(s[1]));
            break;
        case "challenges":
            if (s.length == 1) {
                out = lists(u);
            } else if (s[1].equals("favorite")) {
                out.add("favourites", favourites(u));
            } else if (s[1].equals("public")) {
                out.add("publicChallenges", daily(u));
                out.add("resolvedDailyChallenges", dailySolved(u));
            } else {
                throw new Refused(404, err("1", "no such path: " + path));
            }
            break;
        case "mobile":
            u.pushToken = r.method.equals("DELETE") ? null : r.params.get("token");
            break;
        case "settings":
            String lang = r.params.get("language");
            if (lang == null || !seed.getAsJsonObject("words").has(lang)) {
                throw refuse("1", "unknown language: " + lang);
            }
            u.language = lang;
            out.add("suggestedChallenges", words(u));
            break;
        case "ranking":
            out.add("likesWeekRanking", ranking(u, x -> x.weekLikes));
            out.add("scoreWeekRanking", ranking(u, x -> x.weekScore));
            break;
        default:
            throw new Refused(404, err("1", "no such path: " + path));
        }
        out.addProperty("status", "0");
        return out;
    }

    private JsonObject connect(Req r) {
        JsonObject auth = parse(r.params.get("auth"));
        String fb = str(auth, "socialId");
        if (fb == null || !("token-" + fb).equals(str(auth, "token"))) {
            throw refuse("1", "invalid facebook token");
        }
        User u = usersByFb.get(fb);
        if (u == null) {
            u = newUser(fb, "User " + fb, "en_US", nextUserId, vgnOf(fb));
        }
        u.installed = true;
        String vat = hex(16);
        sessions.put(vat, u);
        JsonObject out = obj("session", obj("token", vat, "userId", u.userId, "vgnId", u.vgnId));
        if (r.params.get("actions") != null) {
            u.previousConnect = u.lastConnect;
            u.lastConnect = System.currentTimeMillis();
            JsonArray results = new JsonArray();
            for (JsonElement e : JsonParser.parseString(r.params.get("actions")).getAsJsonArray()) {
                String name = e.getAsJsonObject().get("name").getAsString();
                JsonObject result = obj("name", name);
                if (name.equals("config")) {
                    result.add("result", seed.getAsJsonObject("config").deepCopy());
                } else if (name.equals("init")) {
                    result.add("result", init(u));
                } else if (name.equals("start")) {
                    result.add("result", start(u));
                } else {
                    result.addProperty("error", "unknown action");
                }
                results.add(result);
            }
            out.add("actions", obj("results", results));
        }
        out.addProperty("status", "0");
        return out;
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private JsonObject init(User u) {
        JsonObject o = lists(u);
        o.add("userInfo", obj("language", u.language, "lastActivity", u.previousConnect));
        for (Map.Entry<String, JsonElement> e : obj("suggestedChallenges", words(u), "powerUps", powerUps(u),
                "stats", stats(u), "pushToken", u.pushToken, "sk", hex(8), "adsFree", u.adsFree, "lastLoggedOn",
                u.lastConnect, "previousLoggedOn", u.previousConnect, "featuresSwitch", seed.get("featuresSwitch"))
                .entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    private JsonObject start(User u) {
        JsonObject o = new JsonObject();
        if (u.winnersPending) {
            u.winnersPending = false;
            JsonObject likes = highest(u, x -> x.lastWeekLikes), score = highest(u, x -> x.lastWeekScore);
            if (likes.get("value").getAsInt() > 0 || score.get("value").getAsInt() > 0) {
                o.add("weekHighestPositions", obj("highestLikes", likes, "highestScore", score));
            }
        }
        return o;
    }

    private JsonArray ranking(User u, ToIntFunction<User> value) {
        List<User> list = circle(u);
        list.sort(Comparator.comparingInt(value).reversed());
        JsonArray a = new JsonArray();
        for (User x : list) {
            a.add(obj("userVgnId", x.vgnId, "value", value.applyAsInt(x)));
        }
        return a;
    }

    private JsonObject highest(User u, ToIntFunction<User> value) {
        return ranking(u, value).get(0).getAsJsonObject();
    }

    private JsonObject challenge(User u, Req r, String[] s) {
        Riddle c = riddles.get(s[1]);
        if (c == null || !(c.creator == u.vgnId || c.status.containsKey(u.vgnId) || c.isPublic)) {
            throw refuse("3", "unknown riddle: " + s[1]);
        }
        JsonObject out = new JsonObject();
        switch (s.length > 2 ? s[2] : "") {
        case "":
            out.add("challenge", dto(c, u));
            break;
        case "share":
            out = submit(u, r, c);
            break;
        case "like":
            if (c.likedBy.add(u.vgnId) && usersByVgn.containsKey(c.creator)) {
                usersByVgn.get(c.creator).weekLikes++;
                c.lastUpdate = System.currentTimeMillis();
            }
            out.addProperty("likes", c.likedBy.size());
            break;
        case "comment":
            out.addProperty("comments", ++c.comments);
            c.lastUpdate = System.currentTimeMillis();
            break;
        case "resolve":
            resolve(u, c, r.params.get("misses"), r.params.get("powerups"));
            out.add("stats", stats(u));
            out.add("resolvedDailyChallenges", dailySolved(u));
            break;
        case "wakeUp":
            if (c.creator != u.vgnId) {
                throw refuse("3", "not the creator");
            }
            int woken = 0;
            for (Play p : c.status.values()) {
                woken += p.invited && !p.finished ? 1 : 0;
            }
            out.addProperty("woken", woken);
            break;
        case "check":
            out.addProperty("challengeId", c.id);
            out.addProperty("expired", System.currentTimeMillis() > c.expiresAt);
            break;
        default:
            throw new Refused(404, err("1", "no such path: " + String.join("/", s)));
        }
        return out;
    }

    private JsonObject submit(User u, Req r, Riddle shared) {
        Map<String, String> p = r.params;
        JsonObject out = new JsonObject();
        String customId = p.get("customId");
        for (Riddle c : riddles.values()) {
            if (c.creator == u.vgnId && customId != null && customId.equals(c.customId)) {
                out.add("challenge", dto(c, u));
                return out;
            }
        }
        Riddle c = new Riddle();
        c.hint = shared != null ? shared.hint : p.get("hint");
        c.word = shared != null ? shared.word : p.get("word");
        if (c.word == null || c.word.trim().isEmpty()) {
            throw refuse("1", "word missing");
        }
        c.id = String.valueOf(nextId++);
        c.creator = u.vgnId;
        c.customId = customId;
        c.imageId = p.get("imageId");
        c.imageUrl = p.get("imageUrl");
        c.thumbnailUrl = p.get("thumbnailUrl");
        c.isPublic = shared == null && "true".equals(p.get("public"));
        c.hidden = "true".equals(p.get("hidden"));
        c.createdOn = c.lastUpdate = System.currentTimeMillis();
        c.expiresAt = c.createdOn + seed.get("riddleDays").getAsInt() * DAY;
        for (String csv : new String[] { p.get("receivers"), p.get("receiversWithoutApp") }) {
            for (String id : csv == null ? new String[0] : csv.split(",")) {
                long vgn = id.trim().matches("\\d+") ? Long.parseLong(id.trim()) : -1;
                if (vgn != u.vgnId && knownVgn(vgn) && !c.status.containsKey(vgn)) {
                    Play play = new Play();
                    play.invitationId = nextId++;
                    play.invited = true;
                    c.status.put(vgn, play);
                }
            }
        }
        riddles.put(c.id, c);
        out.add("challenge", dto(c, u));
        return out;
    }

    private void resolve(User u, Riddle c, String misses, String powerups) {
        if (c.creator == u.vgnId) {
            throw refuse("3", "own riddle");
        }
        Play p = c.status.get(u.vgnId);
        if (p == null) {
            p = new Play();
            p.invitationId = nextId++;
            c.status.put(u.vgnId, p);
        }
        if (p.finished) {
            return;
        }
        int tries = TRIES;
        for (String id : powerups == null ? new String[0] : powerups.split(",")) {
            if (id.trim().equals(String.valueOf(RETRY))) {
                tries++;
                u.coins = Math.max(0, u.coins - powerUpCost(RETRY));
            } else if (id.trim().equals(String.valueOf(BOMB))) {
                u.powerUps.put(BOMB, Math.max(0, u.powerUps.getOrDefault(BOMB, 0) - 1));
            }
        }
        p.misses = Integer.parseInt(misses);
        p.finished = true;
        p.won = p.misses < tries;
        u.weekScore += p.won ? 1 : 0;
        c.lastUpdate = System.currentTimeMillis();
    }

    private boolean claimable(Riddle c) {
        boolean invited = false, allPlayed = true;
        for (Play p : c.status.values()) {
            invited |= p.invited;
            allPlayed &= !p.invited || p.finished;
        }
        return !c.claimed && (System.currentTimeMillis() > c.expiresAt || invited && allPlayed);
    }

    private JsonObject claim(User u, String ids) {
        List<Riddle> list = new ArrayList<>();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            Riddle c = riddles.get(id.trim());
            if (c == null || c.creator != u.vgnId || !claimable(c)) {
                throw refuse("3", "not claimable: " + id);
            }
            list.add(c);
        }
        for (Riddle c : list) {
            int coins = seedInt("payout", "base");
            for (Play p : c.status.values()) {
                coins += !p.finished ? 0 : p.won ? seedInt("payout", "perWon") : seedInt("payout", "perLost");
            }
            u.coins += coins;
            c.claimed = true;
            c.lastUpdate = System.currentTimeMillis();
        }
        return obj("stats", stats(u));
    }

    private JsonObject reward(User u, String id) {
        JsonObject rewards = seed.getAsJsonObject("rewards");
        if (!rewards.has(id)) {
            throw refuse("3", "unknown reward: " + id);
        }
        if (u.rewards.add(id)) {
            u.coins += rewards.get(id).getAsInt();
        }
        return obj("stats", stats(u));
    }

    private JsonObject buyPack(User u, int packId) {
        JsonObject pack = null;
        for (JsonElement e : seed.getAsJsonObject("config").getAsJsonArray("packs")) {
            pack = e.getAsJsonObject().get("id").getAsInt() == packId ? e.getAsJsonObject() : pack;
        }
        if (pack == null) {
            throw refuse("3", "unknown pack: " + packId);
        }
        int cost = pack.get("cost").getAsInt();
        if (u.coins < cost) {
            throw refuse("4", "not enough coins");
        }
        u.coins -= cost;
        JsonObject out = new JsonObject();
        for (JsonElement e : pack.getAsJsonArray("items")) {
            int item = e.getAsJsonObject().get("idItem").getAsInt(), amount = e.getAsJsonObject().get("amount").getAsInt();
            if (item == RANDOM_WORDS) {
                u.wordOffset += amount;
                out.add("suggestedChallenges", words(u));
            } else {
                u.powerUps.merge(item, amount, Integer::sum);
            }
        }
        out.add("stats", stats(u));
        out.add("powerUps", powerUps(u));
        return out;
    }

    private JsonObject lists(User u) {
        JsonArray sent = new JsonArray(), received = new JsonArray(), played = new JsonArray();
        List<Riddle> newestFirst = new ArrayList<>(riddles.values());
        Collections.reverse(newestFirst);
        for (Riddle c : newestFirst) {
            Play p = c.status.get(u.vgnId);
            if (c.creator == u.vgnId) {
                sent.add(dto(c, u));
            } else if (p != null && p.invited) {
                (p.finished ? played : received).add(invitation(c, p, u.vgnId));
            }
        }
        return obj("sent", sent, "received", received, "played", played);
    }

    private JsonArray favourites(User u) {
        List<Riddle> list = new ArrayList<>();
        for (Riddle c : riddles.values()) {
            if (c.isPublic && !c.hidden && !c.likedBy.isEmpty()) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingInt((Riddle c) -> c.likedBy.size()).reversed());
        JsonArray a = new JsonArray();
        for (Riddle c : list.subList(0, Math.min(list.size(), seed.get("favouritesCount").getAsInt()))) {
            a.add(dto(c, u));
        }
        return a;
    }

    private List<Riddle> dailyRiddles(User u) {
        List<Riddle> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Riddle c : riddles.values()) {
            if (c.isPublic && !c.hidden && now <= c.expiresAt && c.creator != u.vgnId) {
                list.add(0, c);
            }
        }
        return list.subList(0, Math.min(list.size(), seed.get("dailyCount").getAsInt()));
    }

    private JsonArray daily(User u) {
        JsonArray a = new JsonArray();
        for (Riddle c : dailyRiddles(u)) {
            a.add(obj("id", c.id, "word", c.word, "thumbnailUrl", c.thumbnailUrl));
        }
        return a;
    }

    private JsonObject dailySolved(User u) {
        JsonObject o = new JsonObject();
        for (Riddle c : dailyRiddles(u)) {
            Play p = c.status.get(u.vgnId);
            if (p != null && p.finished) {
                o.addProperty(c.id, p.won);
            }
        }
        return o;
    }

    /** A riddle as ChallengeDTO reads it, seen by viewer. */
    private JsonObject dto(Riddle c, User viewer) {
        JsonObject status = new JsonObject();
        for (Map.Entry<Long, Play> e : c.status.entrySet()) {
            Play p = e.getValue();
            status.add(String.valueOf(e.getKey()), p.finished ? obj("m", p.misses, "w", p.won ? 1 : 0) : obj());
        }
        return obj("challengeId", c.id, "creatorId", c.creator, "hint", c.hint, "word", c.word, "createdOn",
                c.createdOn, "expiresOn", expiresIn(c), "lastUpdate", c.lastUpdate, "imageId", c.imageId, "imageUrl",
                c.imageUrl, "thumbnailUrl", c.thumbnailUrl, "comments", c.comments, "likes", c.likedBy.size(), "type",
                c.isPublic ? "p" : "c", "claimable", claimable(c), "claimed", c.claimed, "liked",
                c.likedBy.contains(viewer.vgnId), "status", status);
    }

    /** A riddle as ChallengeInvitationDTO reads it, for receiver vgnId. */
    private JsonObject invitation(Riddle c, Play p, long vgnId) {
        return obj("invitationId", p.invitationId, "challengeId", c.id, "creatorId", c.creator, "toUserId", vgnId,
                "hint", c.hint, "word", c.word, "misses", p.misses, "finished", p.finished, "thumbnailUrl",
                c.thumbnailUrl, "expiresOn", expiresIn(c), "createdOn", c.createdOn, "lastUpdate", c.lastUpdate,
                "liked", c.likedBy.contains(vgnId), "won", p.won);
    }

    /** Seconds from now, as the app reads expiresOn. */
    private static int expiresIn(Riddle c) {
        return (int) Math.max(0, (c.expiresAt - System.currentTimeMillis()) / 1000);
    }

    // ---------------------------------------------------------------- VGN id service (vgn/social)

    private JsonObject vgn(Req r, String path) {
        checkChecksum(r);
        JsonObject out = new JsonObject();
        if (path.equals("convert/toVgnIds.do")) {
            JsonArray ids = new JsonArray();
            for (JsonElement e : parse(r.params.get("ids")).getAsJsonArray("ids")) {
                ids.add(e.getAsString().isEmpty() ? "" : String.valueOf(vgnOf(e.getAsString())));
            }
            out.add("ids", ids);
        } else if (path.equals("neighbor/updateCache.do")) {
            JsonObject n = parse(r.params.get("neighbor"));
            cache(n.get("vgnid").getAsLong(), str(n, "name"), str(n, "photo"));
        } else if (path.equals("neighbor/getFromCache.do")) {
            JsonArray neighbors = new JsonArray();
            for (JsonElement e : parse(r.params.get("vgnids")).getAsJsonArray("vgnIds")) {
                if (vgnCache.containsKey(e.getAsLong())) {
                    neighbors.add(vgnCache.get(e.getAsLong()));
                }
            }
            out.add("neighbors", neighbors);
        } else {
            throw new Refused(404, err("1", "no such path: " + path));
        }
        out.addProperty("status", "0");
        return out;
    }

    private void cache(long vgnId, String name, String photo) {
        vgnCache.put(vgnId, obj("vgnId", vgnId, "screenName", name == null ? "" : name, "photoLink",
                photo == null ? "" : photo));
    }

    // ---------------------------------------------------------------- Graph (graph/...)

    private Answer graph(Req r, String path) {
        String method = r.params.get("method");
        String[] s = path.split("/");
        if (path.equals("logout") || "auth.expireSession".equals(method)) {
            return new Answer(200, JSON, "true".getBytes(StandardCharsets.UTF_8));
        }
        if (s.length == 2 && s[1].equals("picture")) {
            GraphObject photo = graph.get(s[0]);
            return photo != null && photo.bytes != null ? photo(photo.bytes) : image(s[0]);
        }
        String token = r.params.get("access_token");
        User me = token != null && token.startsWith("token-") ? usersByFb.get(token.substring(6)) : null;
        if (me == null) {
            return json(graphError("Invalid OAuth access token.", "OAuthException", 190));
        }
        if ("fql.multiquery".equals(method)) {
            return json(fql(me, parse(r.params.get("queries"))));
        }
        String id = s[0].equals("me") ? me.fbId : s[0], edge = s.length > 1 ? s[1] : "";
        boolean post = r.method.equals("POST");
        GraphObject target = graph.get(id);
        User user = usersByFb.get(id);
        if (edge.equals("photos") && post) {
            byte[] bytes = r.files.containsKey("picture") ? r.files.get("picture") : r.files.get("source");
            if (bytes == null && r.params.get("url") == null) {
                return json(graphError("(#324) Requires upload file", "OAuthException", 324));
            }
            GraphObject g = newObject(me, null, r.params.get("message"));
            g.bytes = bytes;
            g.url = r.params.get("url");
            return json(obj("id", g.id, "post_id", me.fbId + "_" + g.id));
        } else if (edge.isEmpty() && (target != null || user != null)) {
            return json(target != null ? object(target, me) : user(user));
        } else if (edge.equals("friends") && user != null) {
            JsonArray data = new JsonArray();
            for (String fb : friends.getOrDefault(user.fbId, Collections.emptySet())) {
                JsonObject f = user(usersByFb.get(fb));
                if (usersByFb.get(fb).installed) {
                    f.addProperty("installed", true);
                }
                data.add(f);
            }
            return json(obj("data", data));
        } else if (edge.equals("comments") && target != null) {
            if (post) {
                GraphObject comment = newObject(me, target.id, r.params.get("message"));
                target.comments.add(comment.id);
                return json(obj("id", comment.id));
            }
            JsonArray data = new JsonArray();
            for (String c : target.comments) {
                data.add(object(graph.get(c), me));
            }
            return json(obj("data", data));
        } else if (edge.equals("likes") && target != null) {
            if (post || r.method.equals("DELETE")) {
                if (post) {
                    target.likes.add(me.fbId);
                } else {
                    target.likes.remove(me.fbId);
                }
                return new Answer(200, JSON, "true".getBytes(StandardCharsets.UTF_8));
            }
            JsonArray data = new JsonArray();
            for (String fb : target.likes) {
                data.add(from(usersByFb.get(fb)));
            }
            return json(obj("data", data));
        }
        return json(graphError("Unsupported request: " + r.method + " " + path, "GraphMethodException", 100));
    }

    private GraphObject newObject(User owner, String parent, String message) {
        GraphObject g = new GraphObject();
        g.id = String.valueOf(nextGraphId++);
        g.owner = owner.fbId;
        g.parent = parent;
        g.message = message;
        g.time = System.currentTimeMillis();
        graph.put(g.id, g);
        return g;
    }

    private static JsonObject graphError(String message, String type, int code) {
        return obj("error", obj("message", message, "type", type, "code", code));
    }

    private static JsonObject from(User u) {
        return obj("id", u.fbId, "name", u.name);
    }

    private JsonObject user(User u) {
        return obj("id", u.fbId, "name", u.name, "picture", obj("data", obj("url", pictureUrl(u.fbId))), "locale",
                u.locale);
    }

    /** A photo (source and picture URLs) or a comment, seen by viewer. */
    private JsonObject object(GraphObject g, User viewer) {
        String time = Instant.ofEpochMilli(g.time).toString().replaceAll("(\\.\\d+)?Z$", "+0000");
        if (g.parent != null) {
            return obj("id", g.id, "from", from(usersByFb.get(g.owner)), "created_time", time, "message", g.message,
                    "like_count", g.likes.size(), "user_likes", g.likes.contains(viewer.fbId));
        }
        String source = g.bytes != null ? base() + "/photos/" + g.id + ".jpg" : g.url;
        JsonArray images = new JsonArray();
        images.add(obj("source", source));
        return obj("id", g.id, "from", from(usersByFb.get(g.owner)), "created_time", time, "name", g.message,
                "picture", source, "source", source, "images", images);
    }

    /** The two queries the app sends: a photo's comments (newest first, LIMIT n) and their authors. */
    private JsonArray fql(User me, JsonObject queries) {
        String q = str(queries, "query1");
        Matcher object = Pattern.compile("object_id\\s*=\\s*'?(\\w+)").matcher(q);
        Matcher limit = Pattern.compile("(?i)LIMIT\\s+(\\d+)").matcher(q);
        GraphObject photo = object.find() ? graph.get(object.group(1)) : null;
        int max = limit.find() ? Integer.parseInt(limit.group(1)) : Integer.MAX_VALUE;
        JsonArray comments = new JsonArray(), authors = new JsonArray();
        Set<String> seen = new HashSet<>();
        List<String> ids = photo == null ? new ArrayList<>() : new ArrayList<>(photo.comments);
        Collections.reverse(ids);
        for (String id : ids.subList(0, Math.min(ids.size(), max))) {
            GraphObject c = graph.get(id);
            comments.add(obj("id", c.id, "user_likes", c.likes.contains(me.fbId), "can_like", true, "fromid", c.owner,
                    "text", c.message));
            if (seen.add(c.owner)) {
                authors.add(obj("uid", c.owner, "name", usersByFb.get(c.owner).name));
            }
        }
        JsonArray out = new JsonArray();
        out.add(obj("name", "query1", "fql_result_set", comments));
        out.add(obj("name", "query2", "fql_result_set", authors));
        return out;
    }

    private static Answer photo(byte[] bytes) {
        boolean png = bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
        return new Answer(200, png ? "image/png" : "image/jpeg", bytes);
    }

    /** A plain 64x64 PNG whose colour follows key: profile pictures and fixed images. */
    private static Answer image(String key) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = key.hashCode() & 0xffffff;
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Answer(200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- payments (payments/validate)

    private JsonObject payments(Req r) {
        JsonObject out = new JsonObject();
        JsonArray transactions = new JsonArray();
        out.add("o", transactions);
        if (!SIGNATURE.equals(r.params.get("sig"))) {
            out.addProperty("s", 1);
            return out;
        }
        Set<String> products = new HashSet<>();
        for (JsonElement e : seed.getAsJsonObject("config").getAsJsonArray("products")) {
            products.add(e.getAsJsonObject().get("id").getAsString());
        }
        for (JsonElement e : parse(r.params.get("dat")).getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject();
            String orderId = order.get("orderId").getAsString(), productId = str(order, "productId");
            Long tx = orders.get(orderId);
            if (tx == null && order.get("purchaseState").getAsInt() == 0 && products.contains(productId)) {
                JsonObject payload = parse(order.get("developerPayload").getAsString());
                User u = usersByVgn.get(payload.get("v").getAsLong());
                if (u != null && u.userId == payload.get("uid").getAsLong()) {
                    u.coins += payload.get("c").getAsInt();
                    tx = nextId++;
                    orders.put(orderId, tx);
                }
            }
            JsonObject t = obj("s", tx != null ? 0 : 1, "oi", orderId, "pi", productId);
            if (tx != null) {
                t.addProperty("tx", tx);
            }
            transactions.add(t);
        }
        out.addProperty("s", 0);
        return out;
    }
}
