/*
 * Stand-in for Instagram, which these machines can't reach: a small HTTP server on this machine's
 * loopback that answers the requests the app's GetDataRequest makes, worked out from a JSON data
 * file (users, who follows whom, who blocks whom, story reels, sessions). The app is pointed at it
 * with the system properties IG_IURL (base + "api/v1/") and IG_WWURL (base).
 */
package instagramstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstagramStub {
    static final String FOLLOWERS_HASH = "5aefa9893005572d237da5068082d8d5";
    static final String FOLLOWINGS_HASH = "d04b0a864b4b54837c0d870b0e77e076";
    static final String REEL_HASH = "eb1918431e946dd39bf8cf8fb870e426";
    /**
     * Apart from /media/ files, only these paths and the graphql query with the three hashes above
     * get data. Any other request that passes the session checks gets a fail body with status 404,
     * whereas Instagram answers many more paths. Sessions exist only as loaded from the data file;
     * nothing here signs in or creates one, unlike Instagram, where logging in does.
     */
    private static final Pattern API = Pattern.compile("/api/v1/(users/(\\w+)/info|feed/reels_tray|friendships/show/(\\w+)|web/friendships/(\\w+)/(follow|unfollow))/");

    private final HttpServer server;
    private final File mediaDir;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Set<List<String>> follows = new LinkedHashSet<>();
    private final Set<List<String>> blocks = new LinkedHashSet<>();
    private final List<JSONObject> reels = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();

    /**
     * Serves on the loopback port given (0: a free one); files under mediaDir are served at
     * base + "media/".
     */
    public InstagramStub(int port, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Replaces all data: {"users": [{id, username, full_name, profile_pic_url, media_count}],
     * "follows": [[follower, followed]], "blocks": [[blocker, blocked]],
     * "reels": [{id, user, items: [{type: image|video, url, duration}]}],
     * "sessions": [{sessionid, user_id, challenge, limit}]}. A picture URL without a scheme is
     * taken as relative to base().
     */
    public synchronized void load(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        users.clear();
        follows.clear();
        blocks.clear();
        reels.clear();
        sessions.clear();
        requestCounts.clear();
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++)
            users.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        pairs(data.optJSONArray("follows"), follows);
        pairs(data.optJSONArray("blocks"), blocks);
        list = data.optJSONArray("reels");
        for (int i = 0; list != null && i < list.length(); i++)
            reels.add(list.getJSONObject(i));
        list = data.getJSONArray("sessions");
        for (int i = 0; i < list.length(); i++)
            sessions.put(list.getJSONObject(i).getString("sessionid"), list.getJSONObject(i));
    }

    private static void pairs(JSONArray array, Set<List<String>> into) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++)
            into.add(List.of(array.getJSONArray(i).getString(0), array.getJSONArray(i).getString(1)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/media/")) {
                File file = new File(mediaDir, path.substring("/media/".length()));
                if (file.isFile())
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                else
                    send(exchange, 404, new byte[0]);
                return;
            }
            JSONObject answer;
            int status = 200;
            synchronized (this) {
                String sessionId = cookie(exchange, "sessionid");
                JSONObject session = sessionId == null ? null : sessions.get(sessionId);
                if (session == null) {
                    status = 403;
                    answer = fail("login_required");
                } else if (session.optBoolean("challenge")) {
                    status = 400;
                    answer = fail("challenge_required");
                } else if (requestCounts.merge(sessionId, 1, Integer::sum) > session.optInt("limit", Integer.MAX_VALUE)) {
                    status = 429;
                    answer = fail("rate limited");
                } else {
                    answer = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()), session.getString("user_id"));
                    if (answer.has("message")) {
                        status = 404;
                    }
                }
            }
            send(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, String me) throws JSONException {
        Matcher api = API.matcher(path);
        if (api.matches()) {
            if (api.group(2) != null)
                return users.containsKey(api.group(2)) ? new JSONObject().put("user", info(api.group(2))).put("status", "ok") : fail("User not found");
            if (api.group(3) != null)
                return new JSONObject().put("blocking", blocks.contains(List.of(api.group(3), me)))
                        .put("following", follows.contains(List.of(me, api.group(3))))
                        .put("followed_by", follows.contains(List.of(api.group(3), me))).put("status", "ok");
            if (api.group(4) != null && method.equals("POST")) {
                if (api.group(5).equals("follow"))
                    follows.add(List.of(me, api.group(4)));
                else
                    follows.remove(List.of(me, api.group(4)));
                return new JSONObject().put("result", api.group(5).equals("follow") ? "following" : "").put("status", "ok");
            }
            if (api.group(1).equals("feed/reels_tray"))
                return new JSONObject().put("tray", tray(me)).put("status", "ok");
        }
        if (path.equals("/graphql/query/")) {
            JSONObject variables = new JSONObject(query.getOrDefault("variables", "{}"));
            String hash = query.getOrDefault("query_hash", "");
            if (hash.equals(FOLLOWERS_HASH) || hash.equals(FOLLOWINGS_HASH)) {
                boolean followers = hash.equals(FOLLOWERS_HASH);
                return new JSONObject().put("data", new JSONObject().put("user", new JSONObject()
                        .put(followers ? "edge_followed_by" : "edge_follow", page(variables, followers))))
                        .put("status", "ok");
            }
            if (hash.equals(REEL_HASH))
                return new JSONObject().put("data", new JSONObject().put("reels_media", reel(variables.getString("reel_ids"))))
                        .put("status", "ok");
        }
        return fail("Sorry, this page isn't available.");
    }

    private JSONObject info(String id) throws JSONException {
        int followers = 0, following = 0;
        for (List<String> pair : follows) {
            if (pair.get(1).equals(id)) followers++;
            if (pair.get(0).equals(id)) following++;
        }
        JSONObject user = users.get(id);
        return new JSONObject().put("pk", id).put("username", user.getString("username"))
                .put("full_name", user.optString("full_name")).put("profile_pic_url", picture(user))
                .put("media_count", user.optInt("media_count")).put("follower_count", followers)
                .put("following_count", following);
    }

    /**
     * One page of the followers (or followings) of variables.id: "first" users after the index
     * that the cursor "after" holds; end_cursor is null on the last page.
     */
    private JSONObject page(JSONObject variables, boolean followers) throws JSONException {
        String id = variables.getString("id");
        List<String> ids = new ArrayList<>();
        for (List<String> pair : follows)
            if (pair.get(followers ? 1 : 0).equals(id))
                ids.add(pair.get(followers ? 0 : 1));
        String after = variables.optString("after");
        int from = after.isEmpty() ? 0 : Integer.parseInt(after);
        int to = Math.min(ids.size(), from + variables.optInt("first", 50));
        JSONArray edges = new JSONArray();
        for (String userId : ids.subList(from, to))
            edges.put(new JSONObject().put("node", node(userId)));
        return new JSONObject().put("count", ids.size()).put("edges", edges).put("page_info", new JSONObject()
                .put("has_next_page", to < ids.size()).put("end_cursor", to < ids.size() ? String.valueOf(to) : JSONObject.NULL));
    }

    private JSONObject node(String id) throws JSONException {
        JSONObject user = users.get(id);
        return new JSONObject().put("id", id).put("pk", id).put("username", user.getString("username"))
                .put("full_name", user.optString("full_name")).put("profile_pic_url", picture(user));
    }

    /**
     * The reels of the users the signed-in user follows.
     */
    private JSONArray tray(String me) throws JSONException {
        JSONArray tray = new JSONArray();
        for (JSONObject reel : reels)
            if (follows.contains(List.of(me, reel.getString("user"))))
                tray.put(new JSONObject().put("id", reel.getString("id")).put("user", node(reel.getString("user"))));
        return tray;
    }

    private JSONArray reel(String reelId) throws JSONException {
        JSONArray media = new JSONArray();
        for (JSONObject reel : reels) {
            if (!reel.getString("id").equals(reelId))
                continue;
            JSONArray items = new JSONArray();
            JSONArray given = reel.getJSONArray("items");
            for (int i = 0; i < given.length(); i++) {
                JSONObject item = given.getJSONObject(i);
                String url = item.getString("url").contains("://") ? item.getString("url") : base() + item.getString("url");
                if (item.getString("type").equals("video"))
                    items.put(new JSONObject().put("__typename", "GraphStoryVideo").put("video_duration", item.optInt("duration"))
                            .put("video_resources", new JSONArray().put(new JSONObject().put("src", url))));
                else
                    items.put(new JSONObject().put("__typename", "GraphStoryImage").put("display_url", url));
            }
            media.put(new JSONObject().put("id", reelId).put("user", node(reel.getString("user"))).put("items", items));
        }
        return media;
    }

    private String picture(JSONObject user) {
        String url = user.optString("profile_pic_url");
        return url.isEmpty() || url.contains("://") ? url : base() + url;
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("message", message).put("status", "fail");
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name))
                    return pair[1];
            }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String part : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = part.split("=", 2);
            query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", body.length > 0 && body[0] == '{' ? "application/json" : "image/png");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the stand-in on its own: arguments are the data file and the port.
     */
    public static void main(String[] args) throws Exception {
        InstagramStub stub = new InstagramStub(Integer.parseInt(args.length > 1 ? args[1] : "8080"), new File(new File(args[0]).getParentFile(), "media"));
        stub.load(new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8));
        System.out.println("Instagram stand-in at " + stub.base() + " (IG_WWURL=" + stub.base() + ", IG_IURL=" + stub.base() + "api/v1/)");
    }
}
