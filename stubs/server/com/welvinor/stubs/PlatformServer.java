// Stand-in for the platform's social and payment server (in-process, for tests and local runs).
package com.welvinor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Social API: POST /{api} with a form body; payment API: POST /PayClient.ashx with form field api.
 * Every reply is a JSON object with err_code (0 = success) and msg. State lives in memory; games,
 * news and game servers come from seed.json beside this class. Wallet cash and credited amounts are
 * in hundredths of a coin (xu), as the client shows them divided by 100; AddCoin moves whole coins.
 */
public final class PlatformServer {
    /** err_code values; the client adds 1 to each (ErrorMap). 219: purchase already credited. */
    static final int OK = 0, CONVERTED = 1, FAILED = 2, SESSION_EXPIRED = 3, RESULT_EMPTY = 4, ALREADY_DONE = 219;

    private static PlatformServer shared;
    private final HttpServer http;
    private final JSONObject seed;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>(); // sess_id -> uid, 0 = anonymous
    private final Set<String> expired = new HashSet<>();
    private final Set<String> friends = new HashSet<>();  // "a:b", both ways
    private final Set<String> requests = new LinkedHashSet<>(); // "from:to"
    private final Set<String> invites = new HashSet<>(); // "from>to"
    private final List<Act> acts = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> cards = new HashMap<>(); // "type:serial:pincode" -> value
    private final Set<String> orders = new HashSet<>();
    /**
     * One counter serves activity, comment and photo ids, so ids of different kinds never repeat
     * each other.
     */
    private int nextId = 1;

    static final class User {
        int uid, cash;
        String username, password, displayname, avatar = "", email = "", phone = "", slogan = "",
                accountType, openId, gifts = "";
        boolean converted;
        final Set<String> played = new LinkedHashSet<>();
    }

    static final class Act {
        int id, from, to, type;
        String content;
        long ts;
        final Set<Integer> likes = new HashSet<>();
        final List<JSONObject> comments = new ArrayList<>();
    }

    /** An error reply: err_code and msg, plus any extra keys. */
    static final class Fail extends RuntimeException {
        final int code;
        final JSONObject extra;

        Fail(int code, String msg) {
            this(code, msg, new JSONObject());
        }

        Fail(int code, String msg, JSONObject extra) {
            super(msg);
            this.code = code;
            this.extra = extra;
        }
    }

    private PlatformServer() throws IOException, JSONException {
        seed = new JSONObject(readSeed());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // An exception that handle does not turn into a reply gives status 500 with no body; API
        // errors still answer 200 with err_code.
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    private static String readSeed() throws IOException {
        try (InputStream in = PlatformServer.class.getResourceAsStream("seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return Files.readString(new File("stubs/server/com/welvinor/stubs/seed.json").toPath());
    }

    /** Starts the server once per class loader on 127.0.0.1 and a free port. */
    public static synchronized PlatformServer startShared() {
        if (shared == null) {
            try {
                shared = new PlatformServer();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return shared;
    }

    public String socialUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String paymentUrl() {
        return socialUrl() + "/PayClient.ashx";
    }

    // ---- test hooks ----

    /** Makes every session issued so far answer SESSION_EXPIRED. */
    public synchronized void expireSessions() {
        // Only sessions issued so far are marked; ones created by later connect calls still work.
        expired.addAll(sessions.keySet());
    }

    /** The wallet of a user, in the units of the "cash" reply key; -1 for an unknown user. */
    public synchronized int cash(String username) {
        User u = byName(username);
        return u == null ? -1 : u.cash;
    }

    /** Whether one user has invited the other to a game. */
    public synchronized boolean invited(int fromUid, int toUid) {
        return invites.contains(fromUid + ">" + toUid);
    }

    /** Issues a top-up card that AddCardTiket accepts once; no other card is valid. */
    public synchronized void addCard(String type, String serial, String pincode, int value) {
        cards.put(type + ":" + serial + ":" + pincode, value);
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if ("GET".equals(ex.getRequestMethod())) {
            byte[] f;
            synchronized (this) {
                f = files.get(path);
            }
            if (f == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, f.length);
                ex.getResponseBody().write(f);
            }
            return;
        }
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // Body fields override same-named query fields; a photo upload body is left raw for
        // fileBytes.
        if (!path.equals("/upload/photo")) parseForm(new String(body, StandardCharsets.UTF_8), p);
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        JSONObject out;
        try {
            // Holds the same lock as the test hooks, so a test never sees state change in the
            // middle of a call.
            synchronized (this) {
                out = path.equals("/PayClient.ashx") ? pay(p.getOrDefault("api", ""), p, ip)
                        : social(path.substring(1), p, ip, type, body);
            }
            // err_code 0 is put after the handler returns, so a successful reply always carries 0;
            // msg defaults to OK.
            out.put("err_code", OK);
            if (!out.has("msg")) out.put("msg", "OK");
        } catch (Fail f) {
            out = f.extra.put("err_code", f.code).put("msg", f.getMessage());
        } catch (JSONException | NumberFormatException e) {
            out = new JSONObject().put("err_code", FAILED).put("msg", "Invalid request: " + e.getMessage());
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- social API ----

    private static final Set<String> PUBLIC = Set.of("login", "register", "login/openid", "game",
            "game/detail", "news", "news/detail");

    private JSONObject social(String api, Map<String, String> p, String ip, String type, byte[] body) throws JSONException {
        JSONObject r = new JSONObject();
        if (api.equals("connect")) {
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, 0);
            return r.put("sess_id", sid).put("IP", ip);
        }
        String sid = p.get("sess_id");
        if (sid == null || !sessions.containsKey(sid) || expired.contains(sid))
            throw new Fail(SESSION_EXPIRED, "Session expired");
        User me = users.get(sessions.get(sid));
        // Session uid 0 maps to no user, so a connected but anonymous session may call only the
        // PUBLIC APIs.
        if (me == null && !PUBLIC.contains(api)) throw new Fail(FAILED, "Not logged in");
        switch (api) {
            case "login": {
                User u = byName(p.get("u"));
                if (u == null) throw new Fail(FAILED, "User does not exist");
                if (!u.password.equals(p.get("p"))) throw new Fail(FAILED, "Wrong password");
                sessions.put(sid, u.uid);
                return r.put("uid", u.uid).put("username", u.username).put("displayname", u.displayname);
            }
            case "register": {
                String name = p.getOrDefault("username", ""), pass = p.getOrDefault("password", "");
                if (name.isEmpty() || pass.isEmpty()) throw new Fail(FAILED, "Username and password are required");
                if (byName(name) != null) throw new Fail(FAILED, "Username already exists");
                Map<String, String> dev = new HashMap<>();
                parseForm(p.get("device_user"), dev);
                // With device_user, the existing device account named by its userId becomes this
                // platform account and keeps its uid; without it a new user is made.
                User u = dev.isEmpty() ? newUser(name, "sgame") : users.get(Integer.parseInt(dev.get("userId")));
                // Conversion needs the account's openId to equal deviceid: plus the given userName
                // and the account to be unconverted, so each device account converts once.
                if (u == null || !dev.isEmpty() && (u.converted || !("deviceid:" + dev.get("userName")).equals(u.openId)))
                    throw new Fail(FAILED, "Account cannot be converted");
                u.converted = !dev.isEmpty();
                u.username = name;
                u.password = pass;
                u.accountType = "sgame";
                u.displayname = p.getOrDefault("fullname", "").isEmpty() ? name : p.get("fullname");
                u.email = p.getOrDefault("email", "");
                u.phone = p.getOrDefault("mobile", "");
                sessions.put(sid, u.uid);
                return r.put("uid", u.uid).put("username", u.username).put("displayname", u.displayname);
            }
            case "login/openid": {
                String acc = p.getOrDefault("accountType", ""), key = acc + ":" + p.getOrDefault("userName", "");
                if (acc.isEmpty()) throw new Fail(FAILED, "Account type is required");
                User u = find(x -> key.equals(x.openId));
                // A converted device account must log in with its platform name, so it gets
                // CONVERTED instead of a session.
                if (u != null && u.converted)
                    throw new Fail(CONVERTED, "This account was converted to a platform account; log in with it");
                if (u == null) {
                    String name = p.get("userName");
                    // A clashing name gets the account type and the new uid, e.g. a guest account
                    // named bob, with bob already the only user, becomes guest_2.
                    u = newUser(byName(name) == null ? name : acc + "_" + (users.size() + 1), acc);
                    u.openId = key;
                    u.password = UUID.randomUUID().toString().substring(0, 8);
                    String full = p.getOrDefault("fullName", "");
                    u.displayname = full.isEmpty() ? u.username : full;
                }
                sessions.put(sid, u.uid);
                return r.put("userId", u.uid).put("userName", u.username).put("passw", u.password)
                        .put("displayname", u.displayname);
            }
            case "user/basic_info": {
                User u = p.containsKey("uid") ? user(p.get("uid")) : me;
                return r.put("basic_info", userJson(u));
            }
            case "user/up_basic_info": {
                if (p.containsKey("uid") && user(p.get("uid")) != me) throw new Fail(FAILED, "Not your profile");
                if (p.containsKey("display_name")) me.displayname = p.get("display_name");
                if (p.containsKey("slogan")) me.slogan = p.get("slogan");
                if (p.containsKey("email")) me.email = p.get("email");
                if (p.containsKey("phone")) me.phone = p.get("phone");
                if (p.containsKey("avatar")) me.avatar = p.get("avatar");
                return r.put("basic_info", userJson(me));
            }
            case "friend": {
                String kw = p.get("key_word");
                boolean accepted = !"0".equals(p.get("status"));
                List<User> l = filter(u -> (accepted ? isFriend(me.uid, u.uid) : requests.contains(u.uid + ":" + me.uid))
                        && matches(u, kw));
                return page(r, p, "friends", l, u -> friendJson(u, me, accepted ? 1 : 0));
            }
            case "friend/suggest": {
                List<User> l = filter(u -> u != me && !isFriend(me.uid, u.uid)
                        && !requests.contains(me.uid + ":" + u.uid) && !requests.contains(u.uid + ":" + me.uid));
                // Most mutual friends first; the sort is stable, so ties keep uid order.
                l.sort(Comparator.comparingInt(u -> -mutualFriends(me, u)));
                return page(r, p, "friends", l, u -> friendJson(u, me, 0));
            }
            case "friend/request":
            case "friend/noconfirm": {
                User u = user(p.get("uid"));
                if (u == me) throw new Fail(FAILED, "Cannot befriend yourself");
                if (isFriend(me.uid, u.uid)) throw new Fail(FAILED, "Already friends");
                // noconfirm, or a pending request the other way, makes both friends at once;
                // otherwise a one-way request is stored.
                if (api.equals("friend/noconfirm") || requests.contains(u.uid + ":" + me.uid)) {
                    befriend(me, u);
                } else if (!requests.add(me.uid + ":" + u.uid)) {
                    throw new Fail(FAILED, "Request already sent");
                }
                return r;
            }
            case "friend/confirm":
            case "friend/decline": {
                User u = user(p.get("uid"));
                if (!requests.remove(u.uid + ":" + me.uid)) throw new Fail(FAILED, "No friend request");
                if (api.equals("friend/confirm")) befriend(me, u);
                return r;
            }
            case "friend/cancel":
                if (!requests.remove(me.uid + ":" + user(p.get("uid")).uid)) throw new Fail(FAILED, "No friend request");
                return r;
            case "friend/unfriend": {
                User u = user(p.get("uid"));
                // The non-short-circuit | runs all four removals, clearing both friend links and
                // any pending request.
                boolean any = friends.remove(me.uid + ":" + u.uid) | friends.remove(u.uid + ":" + me.uid)
                        | requests.remove(me.uid + ":" + u.uid) | requests.remove(u.uid + ":" + me.uid);
                if (!any) throw new Fail(FAILED, "Not friends");
                return r;
            }
            case "user/search": {
                String kw = p.getOrDefault("key_word", ""), field = "all";
                int i = kw.indexOf(':');
                if (i > 0 && Set.of("username", "email", "phone").contains(kw.substring(0, i))) {
                    field = kw.substring(0, i);
                    kw = kw.substring(i + 1);
                }
                String f = field, k = kw.toLowerCase();
                List<User> l = filter(u -> u != me && (f.equals("all") ? matches(u, k) || has(u.email, k) || has(u.phone, k)
                        : has(f.equals("email") ? u.email : f.equals("phone") ? u.phone : u.username, k)));
                return page(r, p, "users", l, this::userJson);
            }
            case "user/samegame": {
                String g = game(p.get("game_play")).getString("id");
                return page(r, p, "users", filter(u -> u != me && u.played.contains(g) && matches(u, p.get("key_word"))),
                        this::userJson);
            }
            case "user/friendnotplayedgame": {
                String g = game(p.get("game_played")).getString("id");
                return page(r, p, "users", filter(u -> isFriend(me.uid, u.uid) && !u.played.contains(g)
                        && matches(u, p.get("key_word"))), this::userJson);
            }
            case "push_contact": {
                // Splits the contacts on anything but word characters and @ . +, then matches
                // users by exact phone or lowercased email.
                Set<String> tokens = Set.of(p.getOrDefault("data", "").toLowerCase().split("[^\\w@.+]+"));
                return page(r, p, "users", filter(u -> u != me && (tokens.contains(u.phone) || tokens.contains(u.email.toLowerCase()))
                        && !(u.phone + u.email).isEmpty()), this::userJson);
            }
            case "activity/post": {
                if (p.getOrDefault("content", "").isEmpty()) throw new Fail(FAILED, "Content is empty");
                Act a = post(me, p.containsKey("to") ? user(p.get("to")).uid : 0,
                        Integer.parseInt(p.getOrDefault("type", "1")), p.get("content"));
                return r.put("activities", new JSONArray().put(actJson(a, me)));
            }
            case "activity": {
                int uid = p.containsKey("uid") ? user(p.get("uid")).uid : 0;
                List<Act> l = new ArrayList<>();
                // With uid, lists activities from or to that user; without it, mine, those to me
                // and those from my friends.
                for (Act a : acts)
                    if (uid != 0 ? a.from == uid || a.to == uid
                            : a.from == me.uid || a.to == me.uid || isFriend(me.uid, a.from)) l.add(a);
                // Paging past the end fails here with RESULT_EMPTY, while the other lists return
                // an empty page.
                if (offset(p) >= l.size()) throw new Fail(RESULT_EMPTY, "No more activities");
                return withRefs(page(r, p, "activities", l, a -> actJson(a, me)), "activities", "userFrom");
            }
            case "activity/detail": {
                Act a = act(p.get("id"));
                r.put("activities", new JSONArray().put(actJson(a, me)));
                return withRefs(page(r, p, "comments", a.comments, c -> c), "comments", "userFrom");
            }
            case "activity/like": {
                Act a = act(p.get("target"));
                if (!a.likes.add(me.uid)) throw new Fail(FAILED, "Already liked");
                return r.put("nlike", a.likes.size()).put("activities", new JSONArray().put(actJson(a, me)));
            }
            case "comment":
                return withRefs(page(r, p, "comments", act(p.get("target")).comments, c -> c), "comments", "userFrom");
            case "comment/add": {
                Act a = act(p.get("target"));
                String text = p.getOrDefault("content", "");
                if (text.isEmpty()) throw new Fail(FAILED, "Content is empty");
                JSONObject c = new JSONObject().put("id", String.valueOf(nextId++)).put("userFrom", String.valueOf(me.uid))
                        .put("content", text).put("ts", System.currentTimeMillis() / 1000).put("nlike", 0);
                a.comments.add(0, c);
                return r.put("comments", c).put("ncomment", a.comments.size());
            }
            case "game":
            case "game/played": {
                List<JSONObject> l = new ArrayList<>();
                String kw = p.getOrDefault("keyword", "").toLowerCase();
                for (JSONObject g : games())
                    if (has(g.getString("name"), kw) && (api.equals("game") || me.played.contains(g.getString("id")))) l.add(g);
                String by = p.get("orderby");
                // Sorts on the string value of that seed key, so numbers order as text, e.g. 10
                // before 9; orderdir 1 reverses the order.
                if (by != null && !by.equals("played") && !l.isEmpty() && l.get(0).has(by)) {
                    l.sort(Comparator.comparing(g -> String.valueOf(g.opt(by))));
                    if ("1".equals(p.get("orderdir"))) java.util.Collections.reverse(l);
                }
                return page(r, p, "games", l, this::gameJson);
            }
            case "game/detail":
                return r.put("games", new JSONArray().put(gameJson(game(p.containsKey("id") ? p.get("id") : p.get("gameid")))));
            case "game/play": {
                if (p.containsKey("uid") && user(p.get("uid")) != me) throw new Fail(FAILED, "Not your account");
                String id = game(p.get("id")).getString("id");
                if (me.played.add(id)) post(me, 0, 6, id); // type 6: played the game named by content
                return r;
            }
            case "invite_game/invite": {
                User u = user(p.get("uid"));
                game(p.get("game_id"));
                if (!isFriend(me.uid, u.uid)) throw new Fail(FAILED, "Only friends can be invited");
                invites.add(me.uid + ">" + u.uid);
                return r;
            }
            case "news": {
                List<JSONObject> l = new ArrayList<>();
                String kw = p.getOrDefault("keyword", "").toLowerCase();
                JSONArray all = seed.getJSONArray("news");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject n = all.getJSONObject(i);
                    if (has(n.getString("title"), kw) || has(n.getString("summary"), kw)) l.add(n);
                }
                l.sort(Comparator.comparingLong(n -> -n.optLong("ctime")));
                return page(r, p, "news", l, n -> copy(n, "content"));
            }
            case "news/detail": {
                JSONArray all = seed.getJSONArray("news");
                for (int i = 0; i < all.length(); i++)
                    if (all.getJSONObject(i).getString("id").equals(p.get("id")))
                        return r.put("news", copy(all.getJSONObject(i), null));
                throw new Fail(FAILED, "News not found");
            }
            case "upload/photo": {
                byte[] img = fileBytes(type, body);
                if (img.length == 0) throw new Fail(FAILED, "No file uploaded");
                String path = "/photo/" + me.uid + "-" + nextId++ + ".jpg";
                files.put(path, img);
                return r.put("url", socialUrl() + path);
            }
            default:
                throw new Fail(FAILED, "Unknown API " + api);
        }
    }

    /** The file part of a multipart/form-data body, or the raw body. */
    private static byte[] fileBytes(String type, byte[] body) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/") || !m.find()) return body;
        String s = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + m.group(1);
        for (String part : s.split(Pattern.quote(sep))) {
            int i = part.indexOf("\r\n\r\n");
            if (i > 0 && part.substring(0, i).contains("filename=")) {
                String data = part.substring(i + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                return data.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return new byte[0];
    }

    // ---- payment API ----

    private JSONObject pay(String api, Map<String, String> p, String ip) throws JSONException {
        JSONObject r = new JSONObject();
        if (api.equals("myip")) return r.put("IP", ip);
        if (api.equals("GetServerList")) {
            JSONArray s = game(p.get("gameId")).getJSONArray("servers");
            for (int i = 0; i < s.length(); i++) r.put("name" + i, s.getString(i)).put("id" + i, String.valueOf(i + 1));
            return r;
        }
        if (api.equals("ChangePassword")) {
            User u = byName(p.get("username"));
            if (u == null) throw new Fail(FAILED, "User does not exist");
            if (!u.password.equals(p.get("oldpass"))) throw new Fail(FAILED, "Wrong password");
            if (p.getOrDefault("newpass", "").isEmpty()) throw new Fail(FAILED, "New password is empty");
            u.password = p.get("newpass");
            return r;
        }
        String sid = p.get("sess_id");
        if (sid == null || !sessions.containsKey(sid) || expired.contains(sid))
            throw new Fail(SESSION_EXPIRED, "Session expired");
        User me = users.get(sessions.get(sid));
        if (me == null) throw new Fail(FAILED, "Not logged in");
        switch (api) {
            case "GetWallet":
                return r.put("cash", me.cash).put("IP", ip);
            case "AddCoin": {
                int coin = Integer.parseInt(p.getOrDefault("amount", "0"));
                if (coin <= 0) throw new Fail(FAILED, "Invalid amount");
                // Cash is in hundredths, e.g. amount 3 needs at least 300 and takes 300.
                if (me.cash < coin * 100) throw new Fail(FAILED, "Not enough cash", new JSONObject().put("cash", me.cash));
                me.cash -= coin * 100;
                return r.put("cash", me.cash);
            }
            case "AddCardTiket": {
                Integer value = cards.remove(p.get("typeCard") + ":" + p.get("serial") + ":" + p.get("pincode"));
                if (value == null) throw new Fail(FAILED, "Invalid or used card");
                me.cash += value;
                return r.put("amount", value).put("cash", me.cash);
            }
            case "Purchase": {
                JSONObject pu = new JSONObject(new String(Base64.getMimeDecoder().decode(p.getOrDefault("purchase", "")),
                        StandardCharsets.UTF_8));
                Matcher m = Pattern.compile("sgame_(\\d+)gold").matcher(pu.optString("productId"));
                if (!m.matches() || pu.optInt("purchaseState", -1) != 0) throw new Fail(FAILED, "Invalid purchase");
                // The orderId is checked before crediting, so a repeated purchase gets
                // ALREADY_DONE and no cash.
                if (!orders.add(pu.optString("orderId"))) throw new Fail(ALREADY_DONE, "Purchase already processed");
                // E.g. sgame_5gold: 5 × 200 × 100 = 100000 added to cash.
                int amount = Integer.parseInt(m.group(1)) * 200 * 100; // 200 xu a dollar, in cash units
                me.cash += amount;
                return r.put("amount", amount).put("cash", me.cash);
            }
            case "AddGift": {
                String gifts = p.getOrDefault("gifts", "");
                if (gifts.isEmpty()) throw new Fail(FAILED, "No gifts");
                me.gifts += (me.gifts.isEmpty() ? "" : ",") + gifts;
                return r.put("gifts", me.gifts);
            }
            case "Logout":
                sessions.put(sid, 0);
                return r;
            default:
                throw new Fail(FAILED, "Unknown API " + api);
        }
    }

    // ---- state helpers ----

    private User newUser(String name, String accountType) {
        User u = new User();
        u.uid = users.size() + 1;
        u.username = name;
        u.accountType = accountType;
        users.put(u.uid, u);
        return u;
    }

    private Act post(User from, int to, int type, String content) {
        Act a = new Act();
        a.id = nextId++;
        a.from = from.uid;
        a.to = to;
        a.type = type;
        a.content = content;
        a.ts = System.currentTimeMillis() / 1000;
        acts.add(0, a);
        return a;
    }

    private User byName(String name) {
        return find(u -> u.username.equalsIgnoreCase(String.valueOf(name)));
    }

    private User find(Predicate<User> f) {
        for (User u : users.values()) if (f.test(u)) return u;
        return null;
    }

    private List<User> filter(Predicate<User> f) {
        List<User> l = new ArrayList<>();
        for (User u : users.values()) if (f.test(u)) l.add(u);
        return l;
    }

    private User user(String uid) {
        // A null uid becomes "null" and fails to parse, which handle answers with FAILED.
        User u = users.get(Integer.parseInt(String.valueOf(uid)));
        if (u == null) throw new Fail(FAILED, "User does not exist");
        return u;
    }

    private Act act(String id) {
        for (Act a : acts) if (String.valueOf(a.id).equals(id)) return a;
        throw new Fail(FAILED, "Activity not found");
    }

    private List<JSONObject> games() throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = seed.getJSONArray("games");
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    /** A game by its id or its numeric gameid. */
    private JSONObject game(String id) throws JSONException {
        for (JSONObject g : games())
            if (g.getString("id").equals(id) || String.valueOf(g.getInt("gameid")).equals(id)) return g;
        throw new Fail(FAILED, "Game not found");
    }

    private boolean isFriend(int a, int b) {
        return friends.contains(a + ":" + b);
    }

    private void befriend(User a, User b) {
        requests.remove(a.uid + ":" + b.uid);
        requests.remove(b.uid + ":" + a.uid);
        friends.add(a.uid + ":" + b.uid);
        friends.add(b.uid + ":" + a.uid);
    }

    private int mutualFriends(User a, User b) {
        int n = 0;
        for (User u : users.values()) if (isFriend(a.uid, u.uid) && isFriend(b.uid, u.uid)) n++;
        return n;
    }

    private static boolean has(String s, String kw) {
        return kw == null || kw.isEmpty() || s != null && s.toLowerCase().contains(kw.toLowerCase());
    }

    private static boolean matches(User u, String kw) {
        return has(u.username, kw) || has(u.displayname, kw);
    }

    private static int offset(Map<String, String> p) {
        return Integer.parseInt(p.getOrDefault("offset", "0"));
    }

    interface ToJson<T> {
        JSONObject of(T t) throws JSONException;
    }

    /** Puts the offset/count slice of l under key, and the whole size under "total". */
    private static <T> JSONObject page(JSONObject r, Map<String, String> p, String key, List<T> l, ToJson<T> f) throws JSONException {
        // Offset is clamped to 0..size and a negative count gives an empty page, e.g. offset 15
        // and count 10 over 20 items gives items 15 to 19.
        int from = Math.min(Math.max(offset(p), 0), l.size());
        int count = Integer.parseInt(p.getOrDefault("count", "20"));
        JSONArray a = new JSONArray();
        for (int i = from; i < Math.min(l.size(), from + Math.max(count, 0)); i++) a.put(f.of(l.get(i)));
        return r.put("total", l.size()).put(key, a);
    }

    /** Adds "users" (and "games" for game activities) named by the items under key. */
    private JSONObject withRefs(JSONObject r, String key, String userKey) throws JSONException {
        JSONArray items = r.getJSONArray(key), us = new JSONArray(), gs = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            if (seen.add("u" + it.getString(userKey))) us.put(userJson(user(it.getString(userKey))));
            // A type-6 activity names a game in content, so that game is added too; each user or
            // game is listed once.
            if (it.optInt("type") == 6 && seen.add("g" + it.getString("content"))) gs.put(gameJson(game(it.getString("content"))));
        }
        return r.put("users", us).put("games", gs);
    }

    /** Profile fields; the wallet (cash) comes only from GetWallet, which marks it loaded on the client. */
    private JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("uid", u.uid).put("username", u.username).put("displayname", u.displayname)
                .put("avatar", u.avatar).put("email", u.email).put("phone", u.phone).put("slogan", u.slogan)
                .put("accountType", u.accountType);
    }

    private JSONObject friendJson(User u, User me, int status) throws JSONException {
        int games = 0;
        for (String g : u.played) if (me.played.contains(g)) games++;
        return new JSONObject().put("uid", u.uid).put("username", u.username).put("displayname", u.displayname)
                .put("avatar", u.avatar).put("status", status).put("friend_mutual", mutualFriends(u, me))
                .put("game_mutual", games).put("ngame_played", u.played.size());
    }

    private JSONObject actJson(Act a, User me) throws JSONException {
        return new JSONObject().put("id", String.valueOf(a.id)).put("userFrom", String.valueOf(a.from))
                .put("type", a.type).put("content", a.content).put("ts", a.ts).put("nlike", a.likes.size())
                .put("ncomment", a.comments.size()).put("liked", a.likes.contains(me.uid));
    }

    private JSONObject gameJson(JSONObject g) throws JSONException {
        return copy(g, "servers");
    }

    /** A copy without one key, with seed paths ("/...") made into this server's URLs. */
    private JSONObject copy(JSONObject o, String without) throws JSONException {
        JSONObject c = new JSONObject(o.toString());
        c.remove(String.valueOf(without));
        for (java.util.Iterator<String> it = c.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = c.get(k);
            if (v instanceof JSONObject) c.put(k, copy((JSONObject) v, null));
            else if (v instanceof String && ((String) v).startsWith("/")) c.put(k, socialUrl() + v);
        }
        return c;
    }
}
