// A stand-in for the Facebook Graph API and its streaming-graph SSE feeds (a web service) on loopback, used by tests and the start command.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers what io.live4.facebook, io.live4.core.FBLiveStreamer and the Facebook SDK stand-in (com.facebook) ask of
 * graph.facebook.com, and the streaming-graph feeds {id}/live_comments and {id}/live_reactions (text/event-stream) on
 * the same server: point both live4.facebook.graphUrl and live4.facebook.streamingGraphUrl at {@link #baseUrl()}.
 * One test user ({@link #USER_ID}) with one page and one group; each log-in adds the asked permissions to that user.
 * A live video's stream_url is rtmpBase + "/" + key with key "&lt;videoId&gt;?a=&lt;secret&gt;" (Facebook's shape: the app
 * takes the video id from the key). The video turns LIVE when nginx-rtmp's stat page (live4.nginx.statUrl, default
 * http://127.0.0.1:8088/stat) shows that stream publishing or, if the page cannot be read, on the first read of the
 * video more than 2 s after its creation. State lives in memory; unknown tokens get Graph error 190.
 */
public final class GraphStandIn {

    public static final String USER_ID = "100000000000001", USER_NAME = "Test User", USER_EMAIL = "test.user@example.com",
            PAGE_ID = "200000000000001", PAGE_NAME = "Test Page", GROUP_ID = "300000000000001", GROUP_NAME = "Test Group";

    /** A live video as a test sees it: privacy is the value sent at creation (null if none), place a place id. */
    public record LiveVideo(String id, String owner, String status, String description, String privacy, String place,
                            String streamUrl, int comments, int reactions) {}

    private static final long EXPIRES_IN = 60L * 24 * 60 * 60;
    private static final String END = new String("end");                 // queue sentinel, compared by identity
    private static final Pattern PRIVACY_VALUE = Pattern.compile("\"value\"\\s*:\\s*\"([^\"]*)\"");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Map<String, Object>> PROFILES = Map.of(
            USER_ID, obj("id", USER_ID, "name", USER_NAME, "first_name", "Test", "last_name", "User",
                    "link", "https://www.facebook.com/" + USER_ID, "email", USER_EMAIL),
            PAGE_ID, obj("id", PAGE_ID, "name", PAGE_NAME, "category", "Community"),
            GROUP_ID, obj("id", GROUP_ID, "name", GROUP_NAME, "privacy", "CLOSED"));

    // id, name, checkins, category id, category name
    private static final String[][] PLACES = {
            {"110000000000001", "Golden Gate Park", "251834", "209889829023118", "Landmark & Historical Place"},
            {"110000000000002", "Blue Bottle Coffee", "10322", "128673187201735", "Coffee Shop"},
            {"110000000000003", "City Skate Park", "4210", "164049010316507", "Skate Park"},
            {"110000000000004", "Ocean Beach", "98321", "145118935550090", "Beach"},
            {"110000000000005", "Central Library", "7563", "197384240287028", "Library"}};

    private static final Map<String, Object> CATEGORIES = obj("data", List.of(
            obj("id", "2612", "name", "Community", "api_enum", "COMMUNITY", "fb_page_categories", List.of(
                    obj("id", "2612001", "name", "Community Organization", "api_enum", "COMMUNITY_ORGANIZATION",
                            "fb_page_categories", List.of()))),
            obj("id", "1500", "name", "Local Business", "api_enum", "LOCAL", "fb_page_categories", List.of(
                    obj("id", "128673187201735", "name", "Coffee Shop", "api_enum", "COFFEE_SHOP", "fb_page_categories", List.of()),
                    obj("id", "164049010316507", "name", "Skate Park", "api_enum", "SKATE_PARK", "fb_page_categories", List.of())))));

    private record Reply(int code, String type, byte[] body) {}

    private static final class Video {
        final String id, owner, key;
        final long created = System.currentTimeMillis();
        final List<Map<String, Object>> comments = new ArrayList<>();     // oldest first
        final Map<String, Integer> reactions = new LinkedHashMap<>();     // per type
        String status = "UNPUBLISHED", description, privacy, place;
        int reactionTotal;
        long viewSeq;
        Integer liveViews;                                                // set by a test, else = comment subscribers

        Video(String id, String owner, String key) { this.id = id; this.owner = owner; this.key = key; }
    }

    private record Subscriber(String videoId, boolean comments, BlockingQueue<String> queue) {}

    private final String rtmpBase;
    private HttpServer server;
    private ExecutorService pool;

    // State, guarded by this.
    private final Map<String, String> tokens = new LinkedHashMap<>();      // token -> USER_ID or PAGE_ID
    private final Set<String> granted = new TreeSet<>(), declined = new TreeSet<>(), declining = new TreeSet<>();
    private final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<String, Reply> refusals = new HashMap<>();
    private final Map<String, String> commenters = new HashMap<>();       // name -> id
    private final List<Subscriber> subscribers = new ArrayList<>();
    private final String pageToken = newTokenString();
    private long nextCommenterId = 600000000000001L, nextCommentId = 1;
    private boolean stopped;
    /** Video ids, and so stream keys, stay unique across stand-ins in one process, as Graph's ids are. */
    private static final AtomicLong nextVideoId = new AtomicLong(500000000000001L);

    /** Serves on 127.0.0.1 at a free port; stream URLs point at rtmpBase, e.g. "rtmp://127.0.0.1:1935/live". */
    public static GraphStandIn start(String rtmpBase) {
        return start(rtmpBase, 0);
    }

    /** Serves on 127.0.0.1:port (0 = a free port). */
    public static GraphStandIn start(String rtmpBase, int port) {
        GraphStandIn g = new GraphStandIn(rtmpBase);
        try {
            g.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "graph-standin-http");
                t.setDaemon(true);
                return t;
            });
            g.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
            g.server.createContext("/", g::serve);
            g.server.setExecutor(g.pool);
            g.server.start();
            return g;
        } catch (IOException e) {
            g.stop();
            throw new UncheckedIOException(e);
        }
    }

    private GraphStandIn(String rtmpBase) {
        this.rtmpBase = rtmpBase.replaceAll("/+$", "");
        tokens.put(pageToken, PAGE_ID);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Ends every SSE feed (a clean end of stream, waiting up to 1 s for them) and closes the server. */
    public void stop() {
        synchronized (this) {
            stopped = true;
            subscribers.forEach(s -> s.queue().add(END));
            long until = System.currentTimeMillis() + 1000;
            try {
                for (long left; !subscribers.isEmpty() && (left = until - System.currentTimeMillis()) > 0; ) wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    // ---- acting as Facebook ----

    /** A viewer comments on the video: kept for GET {id}/comments and sent to its live_comments feeds. Returns its id. */
    public String postComment(String liveVideoId, String fromName, String message) {
        String base = baseUrl();
        synchronized (this) {
            Video v = existing(liveVideoId);
            String fromId = commenters.computeIfAbsent(fromName, n -> String.valueOf(nextCommenterId++));
            String id = v.id + "_" + nextCommentId++;
            Map<String, Object> c = obj("id", id, "message", message, "created_time",
                    TIME.format(ZonedDateTime.now(ZoneOffset.UTC)), "from",
                    obj("name", fromName, "id", fromId, "picture", obj("url", base + "/" + fromId + "/picture")));
            v.comments.add(c);
            publish(v.id, true, json(c));
            return id;
        }
    }

    /** A viewer reacts (LIKE, LOVE, HAHA, WOW, SAD, ANGRY, ...); returns the video's reaction total. */
    public synchronized int postReaction(String liveVideoId, String type) {
        Video v = existing(liveVideoId);
        String key = type.toUpperCase(Locale.ROOT);
        int count = v.reactions.merge(key, 1, Integer::sum);
        // value = that type's running count: the app drops a value equal to the previous one per type
        publish(v.id, false, json(obj("view_id", ++v.viewSeq,
                "reaction_stream", List.of(obj("key", key, "value", count)))));
        return ++v.reactionTotal;
    }

    /** Answers every further request to path (e.g. PAGE_ID + "/live_videos") with this Graph error. */
    public synchronized void refuse(String path, int code, String message) {
        refusals.put(normalize(path), error(code, message));
    }

    /** The user declines these permissions whenever a log-in asks for them. */
    public synchronized void decline(String... permissions) {
        declining.addAll(Arrays.asList(permissions));
    }

    /** live_views of a video; null goes back to counting its live_comments subscribers. */
    public synchronized void setLiveViews(String liveVideoId, Integer views) {
        existing(liveVideoId).liveViews = views;
    }

    // ---- state for tests ----

    public synchronized List<LiveVideo> liveVideos() {
        return videos.values().stream().map(this::snapshot).toList();
    }

    public synchronized LiveVideo liveVideo(String id) {
        Video v = videos.get(id);
        return v == null ? null : snapshot(v);
    }

    /** Open live_comments (comments = true) or live_reactions feeds of a video. */
    public synchronized int subscribers(String liveVideoId, boolean comments) {
        return (int) subscribers.stream().filter(s -> s.videoId().equals(liveVideoId) && s.comments() == comments).count();
    }

    private LiveVideo snapshot(Video v) {
        return new LiveVideo(v.id, v.owner, v.status, v.description, v.privacy, v.place, rtmpBase + "/" + v.key,
                v.comments.size(), v.reactionTotal);
    }

    private Video existing(String id) {
        Video v = videos.get(id);
        if (v == null) throw new IllegalArgumentException("no live video " + id);
        return v;
    }

    private void publish(String videoId, boolean comments, String data) {
        for (Subscriber s : subscribers) {
            if (s.videoId().equals(videoId) && s.comments() == comments) s.queue().add(data);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            if (!"GET".equals(method)) {
                p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = normalize(ex.getRequestURI().getPath()).replaceFirst("^v\\d+\\.\\d+/", "");
            Reply r;
            synchronized (this) {
                r = refusals.get(path);
            }
            if (r == null) {
                try {
                    r = route(method, path, p, ex);
                } catch (RuntimeException e) {
                    r = reply(500, obj("error", obj("message", "stand-in failure: " + e, "type", "OAuthException",
                            "code", 2)));
                }
            }
            if (r != null) {
                ex.getResponseHeaders().set("Content-Type", r.type());
                ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
                ex.getResponseBody().write(r.body());
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** The reply, or null when the request was an SSE feed that has been served until its end. */
    private Reply route(String method, String path, Map<String, String> p, HttpExchange ex) throws IOException {
        boolean get = "GET".equals(method), post = "POST".equals(method);
        String[] seg = path.split("/");
        if (path.equals("oauth/access_token") && (get || post)) return get ? exchangeToken(p) : logIn(p);
        // Here any id's picture edge answers 200 with the PNG bytes directly, with no token and no
        // check that the id exists. Graph by default answers a picture request with a redirect to
        // the image.
        if (get && seg.length == 2 && seg[1].equals("picture")) return picture(p);
        String who;
        synchronized (this) {
            // The token is read only from the access_token parameter, so a token sent in an
            // Authorization header counts as missing here and gets error 190. Graph also accepts
            // the token in that header.
            who = tokens.get(p.get("access_token"));
        }
        if (who == null) return error(190, "Invalid OAuth access token.");
        String id = seg[0].equals("me") ? who : seg[0];
        Video v;
        synchronized (this) {
            v = videos.get(id);
        }
        if (seg.length == 1) {
            if (get && path.equals("search") && "place".equals(p.get("type"))) return search(p);
            if (get && path.equals("fb_page_categories")) return reply(200, CATEGORIES);
            if (v != null && get) return readVideo(v, p.get("fields"));
            if (v != null && post) return updateVideo(v, p);
            if (get && PROFILES.containsKey(id)) return reply(200, pick(PROFILES.get(id), p.get("fields")));
        } else if (seg.length == 2) {
            String edge = seg[1];
            if (post && edge.equals("live_videos") && PROFILES.containsKey(id)) return createVideo(id, p);
            if (get && edge.equals("permissions") && id.equals(who)) return permissionsReply();
            if (get && id.equals(USER_ID)) {
                switch (edge) {
                    case "groups": return reply(200, obj("data", List.of(obj("id", GROUP_ID, "name", GROUP_NAME,
                            "privacy", "CLOSED", "archived", false)), "paging", obj("cursors", obj("before", "QVFIUg", "after", "QVFIUg"))));
                    case "accounts": return reply(200, obj("data", List.of(obj("id", PAGE_ID, "access_token", pageToken,
                            "name", PAGE_NAME, "category", "Community",
                            "category_list", List.of(obj("id", "2612", "name", "Community")),
                            "tasks", List.of("ANALYZE", "ADVERTISE", "MODERATE", "CREATE_CONTENT", "MANAGE"))),
                            "paging", obj("cursors", obj("before", "QVFIUg", "after", "QVFIUg"))));
                    default: break;
                }
            }
            if (get && v != null && edge.equals("comments")) return comments(v, p);
            if (get && v != null && (edge.equals("live_comments") || edge.equals("live_reactions"))) {
                feed(ex, v.id, edge.equals("live_comments"));
                return null;
            }
        }
        return error(100, "Unsupported " + method.toLowerCase(Locale.ROOT) + " request. Object with ID '" + id
                + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation");
    }

    // L1: the SDK stand-in's log-in; permissions accumulate on the one test user.
    private synchronized Reply logIn(Map<String, String> p) {
        // Here a client_credentials grant returns a user access token carrying user_id and granted
        // and denied scopes, and no client_id or client_secret is checked. Graph's
        // client_credentials grant gives an app access token instead.
        if (!"client_credentials".equals(p.get("grant_type"))) return error(100, "Unsupported grant_type");
        for (String s : p.getOrDefault("scope", "").split(",")) {
            String perm = s.trim();
            if (perm.isEmpty()) continue;
            if (declining.contains(perm)) {
                if (!granted.contains(perm)) declined.add(perm);
            } else {
                granted.add(perm);
                declined.remove(perm);
            }
        }
        return reply(200, obj("access_token", newToken(USER_ID), "token_type", "bearer", "user_id", USER_ID,
                "expires_in", EXPIRES_IN, "granted_scopes", String.join(",", granted),
                "denied_scopes", String.join(",", declined)));
    }

    // R2: AccessToken.refreshCurrentAccessTokenAsync's exchange.
    private synchronized Reply exchangeToken(Map<String, String> p) {
        // Here client_id and client_secret are neither required nor checked. Graph's
        // fb_exchange_token grant needs both with the token to exchange.
        if (!"fb_exchange_token".equals(p.get("grant_type"))) return error(100, "Unsupported grant_type");
        String who = tokens.get(p.get("fb_exchange_token"));
        if (who == null) return error(190, "Invalid OAuth access token.");
        return reply(200, obj("access_token", newToken(who), "token_type", "bearer", "expires_in", EXPIRES_IN));
    }

    private synchronized Reply permissionsReply() {
        List<Object> data = new ArrayList<>();
        granted.forEach(s -> data.add(obj("permission", s, "status", "granted")));
        declined.forEach(s -> data.add(obj("permission", s, "status", "declined")));
        return reply(200, obj("data", data));
    }

    private synchronized Reply createVideo(String owner, Map<String, String> p) {
        String id = String.valueOf(nextVideoId.getAndIncrement());
        Video v = new Video(id, owner, id + "?a=" + newTokenString().substring(0, 24));
        v.description = p.get("description");
        Matcher m = PRIVACY_VALUE.matcher(p.getOrDefault("privacy", ""));
        v.privacy = m.find() ? m.group(1) : null;
        videos.put(id, v);
        return reply(200, obj("id", id, "stream_url", rtmpBase + "/" + v.key, "stream_secondary_urls", List.of()));
    }

    private synchronized Reply updateVideo(Video v, Map<String, String> p) {
        if ("true".equals(p.get("end_live_video"))) v.status = "VOD";
        if (p.containsKey("place")) v.place = p.get("place");
        if (p.containsKey("description")) v.description = p.get("description");
        return reply(200, obj("id", v.id));
    }

    private Reply readVideo(Video v, String fields) {
        boolean unpublished;
        synchronized (this) {
            unpublished = v.status.equals("UNPUBLISHED");
        }
        Boolean publishing = unpublished ? nginxPublishing(rtmpBase.substring(rtmpBase.lastIndexOf('/') + 1), v.key.split("\\?")[0]) : Boolean.FALSE;
        synchronized (this) {
            if (v.status.equals("UNPUBLISHED") && (Boolean.TRUE.equals(publishing)
                    || publishing == null && System.currentTimeMillis() - v.created > 2000)) {
                v.status = "LIVE";
            }
            Map<String, Object> o = obj("id", v.id);
            for (String f : fieldNames(fields, "id,status,stream_url,description")) {
                switch (f) {
                    case "status" -> o.put(f, v.status);
                    case "description", "title" -> putOpt(o, f, v.description);
                    case "stream_url" -> o.put(f, rtmpBase + "/" + v.key);
                    case "permalink_url" -> o.put(f, "/" + v.owner + "/videos/" + v.id + "/");
                    case "live_views" -> o.put(f, v.liveViews != null ? v.liveViews : (int) subscribers.stream()
                            .filter(s -> s.videoId().equals(v.id) && s.comments()).count());
                    case "privacy" -> o.put(f, obj("value", v.privacy != null ? v.privacy : "EVERYONE"));
                    // Reactions always come back as an empty data list with viewer_reaction NONE;
                    // only total_count reflects posted reactions. Graph lists the reaction entries
                    // themselves.
                    case "reactions" -> o.put(f, obj("data", List.of(), "summary",
                            obj("total_count", v.reactionTotal, "viewer_reaction", "NONE")));
                    case "place" -> { if (v.place != null) o.put(f, obj("id", v.place, "name", placeName(v.place))); }
                    case "from", "owner" -> o.put(f, pick(PROFILES.get(v.owner), null));
                    default -> { }
                }
            }
            return reply(200, o);
        }
    }

    private synchronized Reply comments(Video v, Map<String, String> p) {
        // Every comment comes back in one reply with no paging, and any limit, order, filter or
        // after parameter is ignored. Graph pages comment results and honors those parameters.
        List<Map<String, Object>> data = new ArrayList<>(v.comments);
        Collections.reverse(data);                                        // newest first, as the app asks
        Map<String, Object> o = obj("data", data);
        if (p.containsKey("summary")) o.put("summary", obj("order", "reverse_chronological", "total_count", data.size()));
        return reply(200, o);
    }

    /** An SSE feed: each posted comment / reaction as "data: <json>", a comment line every 2 s to notice a gone client. */
    private void feed(HttpExchange ex, String videoId, boolean comments) throws IOException {
        Subscriber s = new Subscriber(videoId, comments, new LinkedBlockingQueue<>());
        synchronized (this) {
            if (stopped) return;
            subscribers.add(s);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            String msg = ": open";
            while (msg != END) {
                out.write((msg == null ? ": ping\n\n" : msg.startsWith(":") ? msg + "\n\n" : "data: " + msg + "\n\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
                msg = s.queue().poll(2, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
            synchronized (this) {
                subscribers.remove(s);
                notifyAll();
            }
        }
    }

    // P: PlaceManager's search, from the fixed list filtered by q.
    private Reply search(Map<String, String> p) {
        String[] center = p.getOrDefault("center", "").split(",");
        if (center.length != 2) return error(100, "(#100) Must specify a center for a place search");
        double lat = Double.parseDouble(center[0].trim()), lng = Double.parseDouble(center[1].trim());
        String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int limit = Integer.parseInt(p.getOrDefault("limit", "25"));
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < PLACES.length && data.size() < limit; i++) {
            String[] pl = PLACES[i];
            if (!pl[1].toLowerCase(Locale.ROOT).contains(q)) continue;
            data.add(pick(obj("id", pl[0], "name", pl[1], "checkins", Integer.parseInt(pl[2]),
                    "category_list", List.of(obj("id", pl[3], "name", pl[4])),
                    "location", obj("latitude", lat + 0.001 * (i + 1), "longitude", lng - 0.001 * (i + 1),
                            "city", "Test City", "country", "Test Country")), p.get("fields")));
        }
        return reply(200, obj("data", data));
    }

    private static String placeName(String id) {
        return Arrays.stream(PLACES).filter(pl -> pl[0].equals(id)).map(pl -> pl[1]).findFirst().orElse("Place " + id);
    }

    // pic: Profile.getProfilePictureUri, a solid PNG of the asked size (at most 512).
    private static Reply picture(Map<String, String> p) throws IOException {
        int w = Math.max(1, Math.min(512, Integer.parseInt(p.getOrDefault("width", "50"))));
        int h = Math.max(1, Math.min(512, Integer.parseInt(p.getOrDefault("height", String.valueOf(w)))));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, 0x3b5998);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    /**
     * Whether nginx-rtmp publishes stream name in application app (any application when app is null);
     * null when the stat page cannot be read. The Restream stand-in asks it too.
     */
    static Boolean nginxPublishing(String app, String name) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    System.getProperty("live4.nginx.statUrl", "http://127.0.0.1:8088/stat")).openConnection();
            c.setConnectTimeout(500);
            c.setReadTimeout(1000);
            try (InputStream in = c.getInputStream()) {
                NodeList apps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("application");
                for (int i = 0; i < apps.getLength(); i++) {
                    Element a = (Element) apps.item(i);
                    if (app != null && !app.equals(childText(a, "name"))) continue;
                    NodeList streams = a.getElementsByTagName("stream");
                    for (int j = 0; j < streams.getLength(); j++) {
                        Element s = (Element) streams.item(j);
                        if (name.equals(childText(s, "name")) && s.getElementsByTagName("publishing").getLength() > 0) {
                            return true;
                        }
                    }
                }
                return false;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {                                          // unreachable or not the stat XML
            return null;
        }
    }

    private static String childText(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) return n.getTextContent().trim();
        }
        return null;
    }

    // ---- helpers ----

    private String newToken(String who) {
        String t = newTokenString();
        tokens.put(t, who);
        return t;
    }

    private static String newTokenString() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder("EAAStandIn");
        for (int i = 0; i < 40; i++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return b.toString();
    }

    private static String normalize(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    /** A Graph error: {"error":{"message","type","code","fbtrace_id"}}, HTTP 403 for permission codes, else 400. */
    private static Reply error(int code, String message) {
        int http = code == 200 || code == 10 || code == 403 ? 403 : 400;
        return reply(http, obj("error", obj("message", message, "type", "OAuthException", "code", code,
                "fbtrace_id", "StandIn" + RANDOM.nextInt(1_000_000))));
    }

    private static Reply reply(int code, Object json) {
        return new Reply(code, "application/json; charset=UTF-8", json(json).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Top-level field names of a Graph fields list: "a,b.limit(0).summary(true),c{d,e}" -> a, b, c. */
    private static List<String> fieldNames(String fields, String dflt) {
        String f = fields == null || fields.isBlank() ? dflt : fields;
        List<String> names = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i <= f.length(); i++) {
            char c = i < f.length() ? f.charAt(i) : ',';
            if (c == '(' || c == '{') depth++;
            else if (c == ')' || c == '}') depth--;
            else if (c == ',' && depth == 0) {
                String name = f.substring(start, i).trim().split("[.{(]", 2)[0];
                if (!name.isEmpty()) names.add(name);
                start = i + 1;
            }
        }
        return names;
    }

    /** The asked fields of a node that it has (default id,name); id always. */
    private static Map<String, Object> pick(Map<String, Object> node, String fields) {
        Map<String, Object> o = obj("id", node.get("id"));
        // Only top-level names survive fieldNames, so nested field lists and modifiers such as
        // .limit() or .summary() have no effect. A field the node lacks is silently left out here,
        // where Graph answers a request for a nonexistent field with error 100.
        for (String f : fieldNames(fields, "id,name")) putOpt(o, f, node.get(f));
        return o;
    }

    private static void putOpt(Map<String, Object> o, String k, Object v) {
        if (v != null) o.put(k, v);
    }

    /** An ordered JSON object from key, value pairs; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) putOpt(m, (String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else if (o instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('[');
            String sep = "";
            for (Object e : c) {
                b.append(sep);
                write(b, e);
                sep = ",";
            }
            b.append(']');
        } else {
            b.append('"');
            for (char ch : o.toString().toCharArray()) {
                switch (ch) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '\n' -> b.append("\\n");
                    case '\r' -> b.append("\\r");
                    case '\t' -> b.append("\\t");
                    default -> b.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
                }
            }
            b.append('"');
        }
    }
}
