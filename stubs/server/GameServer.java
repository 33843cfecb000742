/*
 * Stand-in for the game's servers, which can't be reached here: the REST backend (ws/v1/...), the VGN id
 * service (vgn/social/...), the Facebook Graph API (graph/..., uploaded photos served at photos/<id>.jpg)
 * and the payments validation (payments/validate). One JDK HttpServer on localhost, state in memory,
 * seeded from seed.json next to this class. Rules:
 * - ws and vgn requests carry a valid checksum (HMAC-MD5, key "YOUR_CHECKSUM_KEY", over the param values
 *   sorted by name; a param sent without value signs as "null"); ";sk=..." in a path is ignored.
 * - connect: auth.token must be "token-" + auth.socialId (an unknown user is created); other ws calls need
 *   the vat that connect issued, else HTTP 401.
 * - submit/share store a riddle for its receivers (vgn ids); a creator's repeated customId gives back the
 *   stored riddle; share copies word and hint. Receivers, and anyone but the creator for a public riddle, play.
 * - resolve: won when misses < 3 + retries; a retry costs its power-up cost, a bomb one bomb; a player's
 *   first result counts. A sent riddle is claimable when all receivers played or it expired; claim pays
 *   once payout.base + perWon per win + perLost per loss. A like counts once per user. A won invitation
 *   pays a coin per try left, as the game shows.
 * - the week's likes (received) and score (wins) rank a user with their friends who have the app; endWeek()
 *   closes the week and each user's next connect gets its highest positions.
 * - a reward pays once per user, then is refused; buyPack takes the cost and adds the items (an item of power-up 3
 *   moves on the suggested words instead). Daily riddles: newest public, not hidden, unexpired riddles of
 *   others; favourites: public riddles with likes, most liked first.
 * - Graph: access_token must be "token-" + a known Facebook id; errors answer 200 with an "error" object.
 * - payments: signature must be "stub-signature"; a purchased order credits developerPayload.c coins to the
 *   user with vgn id v and user id uid, once per orderId, and makes the user ads-free.
 * Error replies: {"status":"<n>","error":..}: 1 bad request, 2 bad checksum, 3 not allowed, 4 too few coins.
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
import java.util.*;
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
    private final JsonObject seed;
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

    /** A Graph photo, or a comment when parent is set. */
    private static class GraphObject {
        String id, owner, message, url, parent;
        byte[] bytes;
        List<String> comments = new ArrayList<>();
        Set<String> likes = new HashSet<>();
    }

    private record Req(String method, String path, Map<String, String> params, Map<String, byte[]> files) {
    }

    private record Answer(int code, String type, byte[] body) {
    }

    /** Ends a request with this HTTP status and body. */
    private static class Refused extends RuntimeException {
        final int http;
        final JsonElement body;

        Refused(int http, JsonElement body) {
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
        System.out.println("Stand-in server on http://localhost:" + start(defaultPort()).port() + "/");
    }

    private GameServer(int port) throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("server/seed.json is not on the class path");
            }
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
        http.createContext("/", this::handle);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The next request whose path contains pathPart gets this HTTP status and body (for tests of errors). */
    public synchronized void failNext(String pathPart, int httpStatus, String body) {
        failures.add(new Object[] { pathPart, httpStatus, body == null ? "{}" : body });
    }

    /** Closes the week: its likes and scores become last week's, shown on each user's next connect. */
    public synchronized void endWeek() {
        for (User u : usersByFb.values()) {
            u.lastWeekLikes = u.weekLikes;
            u.lastWeekScore = u.weekScore;
            u.weekLikes = u.weekScore = 0;
            u.winnersPending = true;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Req req = read(ex);
            synchronized (this) {
                a = injected(req.path());
                a = a != null ? a : route(req);
            }
        } catch (Refused r) {
            a = new Answer(r.http, JSON, bytes(r.body));
        } catch (RuntimeException e) {
            a = new Answer(400, JSON, bytes(err("1", String.valueOf(e))));
        }
        ex.getResponseHeaders().set("Content-Type", a.type());
        ex.sendResponseHeaders(a.code(), a.body().length == 0 ? -1 : a.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.body());
        }
    }

    private Answer injected(String path) {
        for (Iterator<Object[]> it = failures.iterator(); it.hasNext();) {
            Object[] f = it.next();
            if (path.contains((String) f[0])) {
                it.remove();
                return new Answer((Integer) f[1], JSON, ((String) f[2]).getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    /** Params from the query and a form or multipart body; a name without "=" gets null. */
    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getPath(), new HashMap<>(),
                new HashMap<>());
        String type = ex.getRequestHeaders().getFirst("Content-Type"), query = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        boolean multipart = type != null && type.toLowerCase().startsWith("multipart/form-data");
        for (String form : new String[] { query, multipart ? null : new String(body, StandardCharsets.UTF_8) }) {
            for (String pair : form == null ? new String[0] : form.split("&")) {
                int i = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    r.params().put(decode(i < 0 ? pair : pair.substring(0, i)),
                            i < 0 ? null : decode(pair.substring(i + 1)));
                }
            }
        }
        if (multipart) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String delim = "--" + type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            Pattern name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
            int pos = all.indexOf(delim);
            while (pos >= 0 && !all.startsWith("--", pos + delim.length())) {
                int headEnd = all.indexOf("\r\n\r\n", pos);
                int next = all.indexOf("\r\n" + delim, Math.max(headEnd, pos));
                if (headEnd < 0 || next < 0) {
                    break;
                }
                Matcher m = name.matcher(all.substring(pos, headEnd));
                if (m.find()) {
                    byte[] part = Arrays.copyOfRange(body, headEnd + 4, next);
                    r.files().put(m.group(1), part);
                    r.params().put(m.group(1), new String(part, StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        }
        return r;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private Answer route(Req r) {
        String p = r.path();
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

    private static String[] csv(String s) {
        return s == null || s.isEmpty() ? new String[0] : s.split(",");
    }

    private String pictureUrl(String fbId) {
        return "http://localhost:" + port() + "/graph/" + fbId + "/picture";
    }

    private static void checkChecksum(Req r) {
        TreeMap<String, String> sorted = new TreeMap<>(r.params());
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
        u.language = seed.getAsJsonObject("words").has(locale.split("_")[0]) ? locale.split("_")[0] : "en";
        u.userId = userId;
        u.vgnId = vgnId;
        JsonObject fresh = seed.getAsJsonObject("newUser"), start = fresh.getAsJsonObject("powerUps");
        u.coins = fresh.get("coins").getAsInt();
        for (JsonElement def : seed.getAsJsonObject("config").getAsJsonArray("powerUps")) {
            String id = def.getAsJsonObject().get("id").getAsString();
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
        return vgnIds.computeIfAbsent(fbId, k -> nextVgn++);
    }

    /** The user and their friends who have the app. */
    private List<User> circle(User u) {
        List<User> list = new ArrayList<>(List.of(u));
        for (String fb : friends.getOrDefault(u.fbId, Collections.emptySet())) {
            if (usersByFb.get(fb).installed) {
                list.add(usersByFb.get(fb));
            }
        }
        return list;
    }

    private JsonObject stats(User u) {
        int likes = 0;
        for (Riddle c : riddles.values()) {
            likes += c.creator == u.vgnId ? c.likedBy.size() : 0;
        }
        return obj("coins", u.coins, "likes", likes);
    }

    private JsonArray powerUps(User u) {
        JsonArray a = new JsonArray();
        u.powerUps.forEach((id, quantity) -> a.add(obj("id", id, "quantity", quantity)));
        return a;
    }

    private JsonArray words(User u) {
        JsonArray all = seed.getAsJsonObject("words").getAsJsonArray(u.language), a = new JsonArray();
        for (int i = 0; i < seed.get("suggestedCount").getAsInt() && all.size() > 0; i++) {
            a.add(all.get((u.wordOffset + i) % all.size()));
        }
        return a;
    }

    private JsonObject configItem(String list, Object id) {
        for (JsonElement e : seed.getAsJsonObject("config").getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(String.valueOf(id))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- game backend (ws/v1)

    private JsonObject game(Req r, String path) {
        checkChecksum(r);
        String[] s = path.split("/");
        Map<String, String> p = r.params();
        if (s[0].equals("connect")) {
            return connect(p);
        }
        User u = sessions.get(p.get("vat"));
        if (u == null) {
            throw new Refused(401, err("1", "invalid session"));
        }
        JsonObject out = new JsonObject();
        switch (path) {
        case "challenge" -> out = submit(u, p, null);
        case "claim" -> out = claim(u, p.get("ids"));
        case "challenges" -> out = lists(u);
        case "challenges/favorite" -> out.add("favourites", favourites(u));
        case "challenges/public" -> {
            JsonArray list = new JsonArray();
            daily(u).forEach(c -> list.add(obj("id", c.id, "word", c.word, "thumbnailUrl", c.thumbnailUrl)));
            out = obj("publicChallenges", list, "resolvedDailyChallenges", dailySolved(u));
        }
        case "mobile/registration/android" -> u.pushToken = r.method().equals("DELETE") ? null : p.get("token");
        case "settings" -> {
            if (p.get("language") == null || !seed.getAsJsonObject("words").has(p.get("language"))) {
                throw refuse("1", "unknown language: " + p.get("language"));
            }
            u.language = p.get("language");
            out.add("suggestedChallenges", words(u));
        }
        case "ranking" -> {
            out.add("likesWeekRanking", ranking(u, x -> x.weekLikes));
            out.add("scoreWeekRanking", ranking(u, x -> x.weekScore));
        }
        default -> {
            if (s.length == 2 && s[0].equals("reward")) {
                out = reward(u, s[1]);
            } else if (s.length == 2 && s[0].equals("buyPack")) {
                out = buyPack(u, configItem("packs", s[1]));
            } else if (s.length >= 2 && s[0].equals("challenge")) {
                out = challenge(u, p, s);
            } else {
                throw new Refused(404, err("1", "no such path: " + path));
            }
        }
        }
        out.addProperty("status", "0");
        return out;
    }

    private JsonObject connect(Map<String, String> p) {
        JsonObject auth = parse(p.get("auth"));
        String fb = str(auth, "socialId");
        if (fb == null || !("token-" + fb).equals(str(auth, "token"))) {
            throw refuse("1", "invalid facebook token");
        }
        User u = usersByFb.containsKey(fb) ? usersByFb.get(fb)
                : newUser(fb, "User " + fb, "en_US", nextUserId, vgnOf(fb));
        u.installed = true;
        String vat = UUID.randomUUID().toString().replace("-", "");
        sessions.put(vat, u);
        JsonObject out = obj("session", obj("token", vat, "userId", u.userId, "vgnId", u.vgnId), "status", "0");
        if (p.get("actions") != null) {
            u.previousConnect = u.lastConnect;
            u.lastConnect = System.currentTimeMillis();
            JsonArray results = new JsonArray();
            for (JsonElement e : JsonParser.parseString(p.get("actions")).getAsJsonArray()) {
                String name = e.getAsJsonObject().get("name").getAsString();
                JsonElement result = name.equals("config") ? seed.getAsJsonObject("config").deepCopy()
                        : name.equals("init") ? init(u) : name.equals("start") ? start(u) : null;
                results.add(obj("name", name, result != null ? "result" : "error", result != null ? result : "unknown"));
            }
            out.add("actions", obj("results", results));
        }
        return out;
    }

    private JsonObject init(User u) {
        JsonObject o = obj("userInfo", obj("language", u.language, "lastActivity", u.previousConnect),
                "suggestedChallenges", words(u), "powerUps", powerUps(u), "stats", stats(u), "pushToken", u.pushToken,
                "sk", Long.toHexString(new Random().nextLong()), "adsFree", u.adsFree, "lastLoggedOn", u.lastConnect,
                "previousLoggedOn", u.previousConnect, "featuresSwitch", seed.get("featuresSwitch"));
        lists(u).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private JsonObject start(User u) {
        JsonObject o = new JsonObject();
        if (u.winnersPending) {
            u.winnersPending = false;
            JsonObject likes = ranking(u, x -> x.lastWeekLikes).get(0).getAsJsonObject();
            JsonObject score = ranking(u, x -> x.lastWeekScore).get(0).getAsJsonObject();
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
        list.forEach(x -> a.add(obj("userVgnId", x.vgnId, "value", value.applyAsInt(x))));
        return a;
    }

    private JsonObject challenge(User u, Map<String, String> p, String[] s) {
        Riddle c = riddles.get(s[1]);
        if (c == null || !(c.creator == u.vgnId || c.status.containsKey(u.vgnId) || c.isPublic)) {
            throw refuse("3", "unknown riddle: " + s[1]);
        }
        long now = System.currentTimeMillis();
        switch (s.length > 2 ? s[2] : "") {
        case "":
            return obj("challenge", dto(c, u));
        case "share":
            return submit(u, p, c);
        case "like":
            if (c.likedBy.add(u.vgnId)) {
                usersByVgn.get(c.creator).weekLikes++;
                c.lastUpdate = now;
            }
            return obj("likes", c.likedBy.size());
        case "comment":
            c.lastUpdate = now;
            return obj("comments", ++c.comments);
        case "resolve":
            resolve(u, c, p.get("misses"), p.get("powerups"));
            return obj("stats", stats(u), "resolvedDailyChallenges", dailySolved(u));
        case "wakeUp":
            if (c.creator != u.vgnId) {
                throw refuse("3", "not the creator");
            }
            return obj("woken", c.status.values().stream().filter(x -> x.invited && !x.finished).count());
        case "check":
            return obj("challengeId", c.id, "expired", now > c.expiresAt);
        default:
            throw new Refused(404, err("1", "no such path: " + String.join("/", s)));
        }
    }

    private JsonObject submit(User u, Map<String, String> p, Riddle shared) {
        String customId = p.get("customId");
        for (Riddle c : riddles.values()) {
            if (c.creator == u.vgnId && customId != null && customId.equals(c.customId)) {
                return obj("challenge", dto(c, u));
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
        for (String id : csv(p.get("receivers") + "," + p.get("receiversWithoutApp"))) {
            long vgn = id.trim().matches("\\d+") ? Long.parseLong(id.trim()) : -1;
            if (vgn != u.vgnId && vgnIds.containsValue(vgn) && !c.status.containsKey(vgn)) {
                Play play = new Play();
                play.invitationId = nextId++;
                play.invited = true;
                c.status.put(vgn, play);
            }
        }
        riddles.put(c.id, c);
        return obj("challenge", dto(c, u));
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
        } else if (p.finished) {
            return;
        }
        int tries = TRIES;
        for (String id : csv(powerups)) {
            if (id.trim().equals(String.valueOf(RETRY))) {
                tries++;
                u.coins = Math.max(0, u.coins - configItem("powerUps", RETRY).get("cost").getAsInt());
            } else if (id.trim().equals(String.valueOf(BOMB))) {
                u.powerUps.put(BOMB, Math.max(0, u.powerUps.getOrDefault(BOMB, 0) - 1));
            }
        }
        p.misses = Integer.parseInt(misses);
        p.finished = true;
        p.won = p.misses < tries;
        u.coins += p.won && p.invited ? tries - p.misses : 0;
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
        for (String id : csv(ids)) {
            Riddle c = riddles.get(id.trim());
            if (c == null || c.creator != u.vgnId || !claimable(c)) {
                throw refuse("3", "not claimable: " + id);
            }
            list.add(c);
        }
        JsonObject payout = seed.getAsJsonObject("payout");
        for (Riddle c : list) {
            u.coins += payout.get("base").getAsInt();
            for (Play p : c.status.values()) {
                u.coins += !p.finished ? 0 : payout.get(p.won ? "perWon" : "perLost").getAsInt();
            }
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
        if (!u.rewards.add(id)) {
            throw refuse("3", "reward already given: " + id);
        }
        u.coins += rewards.get(id).getAsInt();
        return obj("stats", stats(u));
    }

    private JsonObject buyPack(User u, JsonObject pack) {
        if (pack == null) {
            throw refuse("3", "unknown pack");
        }
        int cost = pack.get("cost").getAsInt();
        if (u.coins < cost) {
            throw refuse("4", "not enough coins");
        }
        u.coins -= cost;
        JsonObject out = new JsonObject();
        for (JsonElement e : pack.getAsJsonArray("items")) {
            int item = e.getAsJsonObject().get("idItem").getAsInt();
            int amount = e.getAsJsonObject().get("amount").getAsInt();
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
                (p.finished ? played : received).add(obj("invitationId", p.invitationId, "challengeId", c.id,
                        "creatorId", c.creator, "toUserId", u.vgnId, "hint", c.hint, "word", c.word, "misses", p.misses,
                        "finished", p.finished, "thumbnailUrl", c.thumbnailUrl, "expiresOn", expiresIn(c), "createdOn",
                        c.createdOn, "lastUpdate", c.lastUpdate, "liked", c.likedBy.contains(u.vgnId), "won", p.won));
            }
        }
        return obj("sent", sent, "received", received, "played", played);
    }

    private JsonArray favourites(User u) {
        JsonArray a = new JsonArray();
        riddles.values().stream().filter(c -> c.isPublic && !c.hidden && !c.likedBy.isEmpty())
                .sorted(Comparator.comparingInt((Riddle c) -> c.likedBy.size()).reversed())
                .limit(seed.get("favouritesCount").getAsInt()).forEach(c -> a.add(dto(c, u)));
        return a;
    }

    private List<Riddle> daily(User u) {
        List<Riddle> list = new ArrayList<>(riddles.values());
        Collections.reverse(list);
        return list.stream().filter(c -> c.isPublic && !c.hidden && c.creator != u.vgnId
                && System.currentTimeMillis() <= c.expiresAt).limit(seed.get("dailyCount").getAsInt()).toList();
    }

    private JsonObject dailySolved(User u) {
        JsonObject o = new JsonObject();
        for (Riddle c : daily(u)) {
            Play p = c.status.get(u.vgnId);
            if (p != null && p.finished) {
                o.addProperty(c.id, p.won);
            }
        }
        return o;
    }

    /** A riddle as ChallengeDTO reads it; status holds m (misses) and w (1 = won) of those who played. */
    private JsonObject dto(Riddle c, User viewer) {
        JsonObject status = new JsonObject();
        c.status.forEach((vgn, p) -> status.add(String.valueOf(vgn),
                p.finished ? obj("m", p.misses, "w", p.won ? 1 : 0) : obj()));
        return obj("challengeId", c.id, "creatorId", c.creator, "hint", c.hint, "word", c.word, "createdOn",
                c.createdOn, "expiresOn", expiresIn(c), "lastUpdate", c.lastUpdate, "imageId", c.imageId, "imageUrl",
                c.imageUrl, "thumbnailUrl", c.thumbnailUrl, "comments", c.comments, "likes", c.likedBy.size(), "type",
                c.isPublic ? "p" : "c", "claimable", claimable(c), "claimed", c.claimed, "liked",
                c.likedBy.contains(viewer.vgnId), "status", status);
    }

    /** Seconds from now, as the app reads expiresOn. */
    private static int expiresIn(Riddle c) {
        return (int) Math.max(0, (c.expiresAt - System.currentTimeMillis()) / 1000);
    }

    // ---------------------------------------------------------------- VGN id service (vgn/social)

    private JsonObject vgn(Req r, String path) {
        checkChecksum(r);
        Map<String, String> p = r.params();
        JsonArray found = new JsonArray();
        switch (path) {
        case "convert/toVgnIds.do" -> {
            for (JsonElement e : parse(p.get("ids")).getAsJsonArray("ids")) {
                found.add(e.getAsString().isEmpty() ? "" : String.valueOf(vgnOf(e.getAsString())));
            }
            return obj("ids", found, "status", "0");
        }
        case "neighbor/updateCache.do" -> {
            JsonObject n = parse(p.get("neighbor"));
            cache(n.get("vgnid").getAsLong(), str(n, "name"), str(n, "photo"));
            return obj("status", "0");
        }
        case "neighbor/getFromCache.do" -> {
            for (JsonElement e : parse(p.get("vgnids")).getAsJsonArray("vgnIds")) {
                if (vgnCache.containsKey(e.getAsLong())) {
                    found.add(vgnCache.get(e.getAsLong()));
                }
            }
            return obj("neighbors", found, "status", "0");
        }
        default -> throw new Refused(404, err("1", "no such path: " + path));
        }
    }

    private void cache(long vgnId, String name, String photo) {
        vgnCache.put(vgnId, obj("vgnId", vgnId, "screenName", name == null ? "" : name, "photoLink",
                photo == null ? "" : photo));
    }

    // ---------------------------------------------------------------- Graph (graph/...)

    private Answer graph(Req r, String path) {
        Map<String, String> p = r.params();
        String[] s = path.split("/");
        if (path.equals("logout") || "auth.expireSession".equals(p.get("method"))) {
            return new Answer(200, JSON, "true".getBytes(StandardCharsets.UTF_8));
        } else if (s.length == 2 && s[1].equals("picture")) {
            GraphObject photo = graph.get(s[0]);
            // The Graph API answers a picture request with a redirect to the image, but here the
            // bytes come straight back with status 200. An id with no uploaded photo gets a
            // generated plain PNG instead of an error.
            return photo != null && photo.bytes != null ? photo(photo.bytes) : image(s[0]);
        }
        String token = p.get("access_token");
        User me = token != null && token.startsWith("token-") ? usersByFb.get(token.substring(6)) : null;
        if (me == null) {
            // The Graph API sends this OAuthException (code 190) with HTTP 400. Here json() gives
            // it status 200, so only the "error" object in the body shows the failure.
            return json(graphError("Invalid OAuth access token.", "OAuthException", 190));
        } else if ("fql.multiquery".equals(p.get("method"))) {
            return json(fql(me, parse(p.get("queries"))));
        }
        String id = s[0].equals("me") ? me.fbId : s[0], edge = s.length > 1 ? s[1] : "";
        GraphObject target = graph.get(id);
        User user = usersByFb.get(id);
        boolean post = r.method().equals("POST");
        if (edge.equals("photos") && post) {
            byte[] bytes = r.files().containsKey("picture") ? r.files().get("picture") : r.files().get("source");
            if (bytes == null && p.get("url") == null) {
                return json(graphError("(#324) Requires upload file", "OAuthException", 324));
            }
            GraphObject g = newObject(me, null, p.get("message"));
            g.bytes = bytes;
            g.url = p.get("url");
            return json(obj("id", g.id, "post_id", me.fbId + "_" + g.id));
        } else if (edge.isEmpty() && !post && (target != null || user != null)) {
            return json(target != null ? object(target) : user(user));
        } else if (edge.equals("friends") && !post && user != null) {
            JsonArray data = new JsonArray();
            for (String fb : friends.getOrDefault(user.fbId, Collections.emptySet())) {
                data.add(user(usersByFb.get(fb)));
            }
            return json(obj("data", data));
        } else if (edge.equals("comments") && post && target != null) {
            GraphObject comment = newObject(me, target.id, p.get("message"));
            target.comments.add(comment.id);
            return json(obj("id", comment.id));
        } else if (edge.equals("likes") && post && target != null) {
            target.likes.add(me.fbId);
            return new Answer(200, JSON, "true".getBytes(StandardCharsets.UTF_8));
        }
        // As with the token error, the Graph API would send this with HTTP 400, not the 200 that
        // json() sets.
        return json(graphError("Unsupported request: " + r.method() + " " + path, "GraphMethodException", 100));
    }

    private GraphObject newObject(User owner, String parent, String message) {
        GraphObject g = new GraphObject();
        g.id = String.valueOf(nextGraphId++);
        g.owner = owner.fbId;
        g.parent = parent;
        g.message = message;
        graph.put(g.id, g);
        return g;
    }

    private static JsonObject graphError(String message, String type, int code) {
        return obj("error", obj("message", message, "type", type, "code", code));
    }

    /** A user as me and me/friends give it; installed only when true, as the Graph does. */
    private JsonObject user(User u) {
        JsonObject o = obj("id", u.fbId, "name", u.name, "picture", obj("data", obj("url", pictureUrl(u.fbId))),
                "locale", u.locale);
        if (u.installed) {
            o.addProperty("installed", true);
        }
        return o;
    }

    /** A photo with its source and picture URLs (its bytes, or the url it was posted with), or a comment. */
    private JsonObject object(GraphObject g) {
        JsonObject o = obj("id", g.id, "from", obj("id", g.owner, "name", usersByFb.get(g.owner).name), "message",
                g.message);
        if (g.parent == null) {
            String source = g.bytes != null ? "http://localhost:" + port() + "/photos/" + g.id + ".jpg" : g.url;
            o.addProperty("picture", source);
            o.addProperty("source", source);
        }
        return o;
    }

    /** The app's two queries: a photo's comments (newest first, LIMIT n), then their authors. */
    private JsonArray fql(User me, JsonObject queries) {
        // A real fql.multiquery runs every query it is given. Here only query1 is read, for its
        // object_id and LIMIT, and query2's result is built from the authors of the comments
        // found, whatever query2's text says.
        String q = str(queries, "query1");
        Matcher object = Pattern.compile("object_id\\s*=\\s*'?(\\w+)").matcher(q);
        Matcher limit = Pattern.compile("(?i)LIMIT\\s+(\\d+)").matcher(q);
        GraphObject photo = object.find() ? graph.get(object.group(1)) : null;
        List<String> ids = new ArrayList<>(photo == null ? List.of() : photo.comments);
        Collections.reverse(ids);
        JsonArray comments = new JsonArray(), authors = new JsonArray(), out = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (String id : ids.subList(0, Math.min(ids.size(), limit.find() ? Integer.parseInt(limit.group(1)) : 1000))) {
            GraphObject c = graph.get(id);
            comments.add(obj("id", c.id, "user_likes", c.likes.contains(me.fbId), "can_like", true, "fromid", c.owner,
                    "text", c.message));
            if (seen.add(c.owner)) {
                authors.add(obj("uid", c.owner, "name", usersByFb.get(c.owner).name));
            }
        }
        out.add(obj("name", "query1", "fql_result_set", comments));
        out.add(obj("name", "query2", "fql_result_set", authors));
        return out;
    }

    private static Answer photo(byte[] bytes) {
        boolean png = bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
        return new Answer(200, png ? "image/png" : "image/jpeg", bytes);
    }

    /** A plain 64x64 PNG whose colour follows key: profile pictures and the images/ path. */
    private static Answer image(String key) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) {
            img.setRGB(i % 64, i / 64, key.hashCode() & 0xffffff);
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
        JsonArray transactions = new JsonArray();
        if (!SIGNATURE.equals(r.params().get("sig"))) {
            return obj("s", 1, "o", transactions);
        }
        for (JsonElement e : parse(r.params().get("dat")).getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject();
            String orderId = order.get("orderId").getAsString(), productId = str(order, "productId");
            Long tx = orders.get(orderId);
            if (tx == null && order.get("purchaseState").getAsInt() == 0) {
                JsonObject payload = parse(order.get("developerPayload").getAsString());
                User u = usersByVgn.get(payload.get("v").getAsLong());
                if (u != null && u.userId == payload.get("uid").getAsLong() && configItem("products", productId) != null) {
                    u.coins += payload.get("c").getAsInt();
                    u.adsFree = true;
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
        return obj("s", 0, "o", transactions);
    }
}
