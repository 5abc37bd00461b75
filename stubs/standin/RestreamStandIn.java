// A stand-in for the Restream web API (REST /v2, chat websocket, OAuth log-in page) and the functions host's token refresh/revoke (web services) on loopback, used by tests and the start command.
package standin;

import static standin.GraphStandIn.json;
import static standin.GraphStandIn.obj;
import static standin.GraphStandIn.params;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers what io.live4.restream.RxRestreamApi and io.live4.RestreamLoginActivity ask of api.restream.io and of the
 * functions host. Point the app's settings at it:
 * <ul>
 * <li>live4.restream.apiUrl = {@link #baseUrl()}: REST under /v2/... and the log-in page GET /login</li>
 * <li>live4.restream.functionsUrl = {@link #functionsUrl()}: GET (or POST) /restream/refresh-token?token=&lt;refresh&gt;
 * answers a RestreamAccessToken JSON, /restream/revoke-token?token=&lt;refresh&gt; answers the JSON string "OK";
 * an unknown or expired refresh token gets 400 with error name invalid_grant</li>
 * <li>live4.restream.wsUrl = {@link #wsUrl()}: ws://127.0.0.1:&lt;other port&gt;/v2/ws (a minimal RFC 6455 server)</li>
 * <li>live4.restream.rtmpUrl = the local nginx application, e.g. rtmp://127.0.0.1:1935/live (it takes any key)</li>
 * </ul>
 * GET /login answers 302 to {@link #loginCallbackUrl()}: "rsbf8b9dd1851a://login-restream-callback?" + the
 * URL-encoded (java.net.URLEncoder, UTF-8) JSON of a freshly issued token. Errors are
 * {"error":{"code":N,"status":N,"statusCode":N,"name":..,"message":..}} (HTTP N); a missing, unknown or expired bearer
 * token gets 401. One user ({@link #USER_ID}); three channels at start: Twitch and YouTube enabled, Facebook
 * disabled. A channel of platform {@link #CUSTOM_RTMP} refuses titles (400 UnableToUpdateChannelError, which the app
 * ignores). /v2/user/stream says live while nginx-rtmp's stat page (live4.nginx.statUrl, default
 * http://127.0.0.1:8088/stat) shows the stream key publishing, unless a test {@link #setLive}s it. On subscribe the
 * chat socket gets a user/stream status frame and then every chat message posted so far (the app drops repeats by
 * timestamp, userId and channelId), then each {@link #postChat} as it comes. State lives in memory.
 */
public final class RestreamStandIn {

    public static final int USER_ID = 4200001;
    public static final String USERNAME = "standin_user", EMAIL = "standin.user@example.com";
    public static final int TWITCH = 1, YOUTUBE = 2, FACEBOOK = 3, CUSTOM_RTMP = 4;
    public static final String CALLBACK = "rsbf8b9dd1851a://login-restream-callback";

    /** A channel as a test sees it; title is the last one PATCHed (null if none), viewers null when unknown. */
    public record Channel(int id, int platformId, String displayName, boolean enabled, String title, Integer viewers) {}

    private record Platform(int id, String name, String url, boolean titles) {}

    private record Reply(int code, String type, byte[] body, String location) {
        Reply(int code, String type, byte[] body) { this(code, type, body, null); }
    }

    private static final class Token {                                   // one grant = a log-in and its refreshes
        final String access = newSecret("at_"), refresh = newSecret("rt_");
        final int grant;
        long accessExp, refreshExp;                                       // epoch ms
        Token(int grant) { this.grant = grant; }
    }

    private static final class Ch {
        final int id, platformId;
        final String displayName;
        boolean enabled;
        String title;
        Integer viewers;

        Ch(int id, int platformId, String displayName, boolean enabled) {
            this.id = id; this.platformId = platformId; this.displayName = displayName; this.enabled = enabled;
        }
    }

    private static final class Ws {
        final Socket socket;
        final OutputStream out;
        boolean chat, stream;                                             // subscribed to user/chat, user/stream

        Ws(Socket socket, OutputStream out) { this.socket = socket; this.out = out; }
    }

    private static final Map<Integer, Platform> PLATFORMS = new LinkedHashMap<>();

    static {
        for (Platform p : List.of(new Platform(TWITCH, "Twitch", "https://twitch.tv", true),
                new Platform(YOUTUBE, "YouTube", "https://youtube.com", true),
                new Platform(FACEBOOK, "Facebook", "https://facebook.com", true),
                new Platform(CUSTOM_RTMP, "Custom RTMP", "https://example.com/rtmp", false))) PLATFORMS.put(p.id(), p);
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter CHAT_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private HttpServer server;
    private ServerSocket wsServer;
    private ExecutorService pool;

    // State, guarded by this.
    private final Map<String, Token> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    private final Map<Integer, Ch> channels = new LinkedHashMap<>();
    private final Map<String, Integer> authors = new HashMap<>();
    private final Map<String, Reply> refusals = new HashMap<>();
    private final List<String> chatFrames = new ArrayList<>();
    private final List<Ws> sockets = new ArrayList<>();
    private final String streamKey = newSecret("re_");
    private long accessLifetime = 3600, refreshLifetime = 365L * 24 * 3600, lastChatMs;
    private int nextChannelId = 1001, nextGrant = 1, nextAuthorId = 7000001;
    private volatile boolean brandingOn = true;
    private volatile Boolean live;

    /** Serves HTTP and the websocket on 127.0.0.1 at two free ports. */
    public static RestreamStandIn start() {
        RestreamStandIn r = new RestreamStandIn();
        try {
            r.pool = Executors.newCachedThreadPool(t -> {
                Thread th = new Thread(t, "restream-standin");
                th.setDaemon(true);
                return th;
            });
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            r.server = HttpServer.create(new InetSocketAddress(lo, 0), 50);
            r.server.createContext("/", r::serve);
            r.server.setExecutor(r.pool);
            r.server.start();
            r.wsServer = new ServerSocket(0, 50, lo);
            r.pool.execute(r::acceptLoop);
            return r;
        } catch (IOException e) {
            r.stop();
            throw new UncheckedIOException(e);
        }
    }

    private RestreamStandIn() {
        addChannel(TWITCH, "Test Twitch", true);
        addChannel(YOUTUBE, "Test YouTube", true);
        addChannel(FACEBOOK, "Test Facebook", false);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The same server as {@link #baseUrl()}: the app appends /restream/refresh-token and /restream/revoke-token. */
    public String functionsUrl() {
        return baseUrl();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + wsServer.getLocalPort() + "/v2/ws";
    }

    /** Closes every chat socket (close 1001) and both servers. */
    public void stop() {
        List<Ws> open;
        synchronized (this) {
            open = new ArrayList<>(sockets);
        }
        for (Ws w : open) {
            send(w, 0x8, new byte[]{0x03, (byte) 0xE9});
            closeQuietly(w.socket);
        }
        if (server != null) server.stop(0);
        if (wsServer != null) closeQuietly(wsServer);
        if (pool != null) pool.shutdownNow();
    }

    // ---- tokens ----

    /** The URL the log-in page redirects to, with a newly issued token. */
    public String loginCallbackUrl() {
        return CALLBACK + "?" + URLEncoder.encode(newTokenJson(), StandardCharsets.UTF_8);
    }

    /** Issues a token (a new grant) and returns its RestreamAccessToken JSON. */
    public synchronized String newTokenJson() {
        return json(tokenJson(issue(nextGrant++)));
    }

    /** Lifetimes in seconds of tokens issued from now on (default 3600 and 365 days); the app refreshes below 300. */
    public synchronized void setTokenLifetimes(long accessSeconds, long refreshSeconds) {
        accessLifetime = accessSeconds;
        refreshLifetime = refreshSeconds;
    }

    /** Every access token issued so far gets 401 from now on (refresh tokens still work). */
    public synchronized void expireAccessTokens() {
        long now = System.currentTimeMillis() - 1;
        byAccess.values().forEach(t -> t.accessExp = Math.min(t.accessExp, now));
    }

    /** Every refresh token issued so far is refused from now on (400 invalid_grant). */
    public synchronized void expireRefreshTokens() {
        long now = System.currentTimeMillis() - 1;
        byRefresh.values().forEach(t -> t.refreshExp = Math.min(t.refreshExp, now));
    }

    private Token issue(int grant) {
        Token t = new Token(grant);
        long now = System.currentTimeMillis();
        t.accessExp = now + accessLifetime * 1000;
        t.refreshExp = now + refreshLifetime * 1000;
        byAccess.put(t.access, t);
        byRefresh.put(t.refresh, t);
        return t;
    }

    private static Map<String, Object> tokenJson(Token t) {
        long now = System.currentTimeMillis();
        long aIn = Math.max(0, (t.accessExp - now) / 1000), rIn = Math.max(0, (t.refreshExp - now) / 1000);
        String scope = "profile.read stream.read channel.read channel.write chat.read";
        return obj("accessToken", t.access, "access_token", t.access, "refreshToken", t.refresh,
                "refresh_token", t.refresh, "accessTokenExpiresIn", aIn, "expires_in", aIn,
                "accessTokenExpiresEpoch", t.accessExp / 1000, "expires", t.accessExp / 1000,
                "accessTokenExpiresAt", Instant.ofEpochMilli(t.accessExp).toString(),
                "refreshTokenExpiresIn", rIn, "refreshTokenExpiresEpoch", t.refreshExp / 1000,
                "refreshTokenExpiresAt", Instant.ofEpochMilli(t.refreshExp).toString(),
                "tokenType", "Bearer", "token_type", "Bearer", "scope", scope, "scopeJson", List.of(scope.split(" ")));
    }

    private synchronized Token validAccess(String access) {
        Token t = access == null ? null : byAccess.get(access);
        return t != null && t.accessExp > System.currentTimeMillis() ? t : null;
    }

    private synchronized Reply refresh(String refresh) {
        Token old = refresh == null ? null : byRefresh.get(refresh);
        if (old == null || old.refreshExp <= System.currentTimeMillis()) {
            return error(400, "invalid_grant", "Invalid refresh token");
        }
        byRefresh.remove(refresh);                                        // refresh tokens rotate
        return reply(200, tokenJson(issue(old.grant)));
    }

    private synchronized Reply revoke(String refresh) {
        Token t = refresh == null ? null : byRefresh.get(refresh);
        if (t == null) return error(400, "invalid_grant", "Invalid refresh token");
        byAccess.values().removeIf(x -> x.grant == t.grant);
        byRefresh.values().removeIf(x -> x.grant == t.grant);
        return reply(200, "OK");
    }

    // ---- account state ----

    public String streamKey() {
        return streamKey;
    }

    /** Adds a channel of one of the platform ids (TWITCH, YOUTUBE, FACEBOOK, CUSTOM_RTMP); returns its id. */
    public synchronized int addChannel(int platformId, String displayName, boolean enabled) {
        if (!PLATFORMS.containsKey(platformId)) throw new IllegalArgumentException("no platform " + platformId);
        int id = nextChannelId++;
        channels.put(id, new Ch(id, platformId, displayName, enabled));
        return id;
    }

    public synchronized void setChannelEnabled(int channelId, boolean enabled) {
        existing(channelId).enabled = enabled;
    }

    /** The channel's viewer count in /v2/user/stream; null leaves it out of the app's total. */
    public synchronized void setViewers(int channelId, Integer viewers) {
        existing(channelId).viewers = viewers;
    }

    public synchronized List<Channel> channels() {
        return channels.values().stream().map(c -> new Channel(c.id, c.platformId, c.displayName, c.enabled,
                c.title, c.viewers)).toList();
    }

    /** Forces /v2/user/stream's live flag; null goes back to asking nginx. */
    public void setLive(Boolean live) {
        this.live = live;
    }

    /** brandingChannelDescription (and brandingSocialAlerts) in /v2/user/brandingSettings. */
    public void setBrandingOn(boolean on) {
        brandingOn = on;
    }

    /** Answers every further request to path (e.g. "v2/user/streamKey", "restream/refresh-token") with this error. */
    public synchronized void refuse(String path, int status, String name, String message) {
        refusals.put(normalize(path), error(status, name, message));
    }

    public synchronized void clearRefusals() {
        refusals.clear();
    }

    private Ch existing(int id) {
        Ch c = channels.get(id);
        if (c == null) throw new IllegalArgumentException("no channel " + id);
        return c;
    }

    // ---- chat ----

    /** A viewer writes in the first enabled channel's chat; returns the app's messageId for it. */
    public String postChat(String author, String text) {
        int id;
        synchronized (this) {
            id = channels.values().stream().filter(c -> c.enabled).findFirst()
                    .orElseGet(() -> channels.values().iterator().next()).id;
        }
        return postChat(id, author, text);
    }

    /** A viewer writes in that channel's chat: kept, and sent to every socket subscribed to user/chat. */
    public synchronized String postChat(int channelId, String author, String text) {
        Ch c = existing(channelId);
        int userId = authors.computeIfAbsent(author, a -> nextAuthorId++);
        lastChatMs = Math.max(System.currentTimeMillis(), lastChatMs + 1);  // distinct timestamps
        String ts = CHAT_TIME.format(Instant.ofEpochMilli(lastChatMs));
        String frame = json(obj("subscription", "user/chat", "payload", obj("timestamp", ts, "userId", userId,
                "channelId", c.id, "platformId", c.platformId, "author", author, "contents",
                List.of(obj("type", "text", "subtype", "normalText", "content", text)), "own", false)));
        chatFrames.add(frame);
        for (Ws w : sockets) if (w.chat) send(w, 0x1, frame.getBytes(StandardCharsets.UTF_8));
        return ts + "-" + userId + "-" + c.id;
    }

    /** Open sockets that subscribed to user/chat. */
    public synchronized int chatSubscribers() {
        return (int) sockets.stream().filter(w -> w.chat).count();
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod(), path = normalize(ex.getRequestURI().getPath());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            Reply r;
            synchronized (this) {
                r = refusals.get(path);
            }
            if (r == null) {
                try {
                    r = route(method, path, p, body, ex.getRequestHeaders().getFirst("Authorization"));
                } catch (RuntimeException e) {
                    r = error(500, "InternalServerError", "stand-in failure: " + e);
                }
            }
            if (r.location() != null) ex.getResponseHeaders().set("Location", r.location());
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) ex.getResponseBody().write(r.body());
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> p, String body, String auth) {
        boolean get = method.equals("GET"), patch = method.equals("PATCH");
        if (!get && !method.equals("POST") && !patch) return error(405, "MethodNotAllowed", method);
        if (get && path.equals("login")) {
            String url = loginCallbackUrl();
            String html = "<html><body><a href=\"" + url + "\">Continue to the app</a></body></html>";
            return new Reply(302, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), url);
        }
        if (!patch && path.startsWith("restream/")) {
            if (!get && body.trim().startsWith("{")) p.put("token", field(body, "token"));
            else if (!get) p.putAll(params(body));
            if (path.equals("restream/refresh-token")) return refresh(p.get("token"));
            if (path.equals("restream/revoke-token")) return revoke(p.get("token"));
        }
        Matcher png = Pattern.compile("static/platform/(\\d+)\\.png").matcher(path);
        if (get && png.matches() && PLATFORMS.containsKey(Integer.parseInt(png.group(1)))) {
            return new Reply(200, "image/png", Base64.getDecoder().decode(PNG));
        }
        if (get && path.equals("v2/platform/all")) return reply(200, platforms());
        if (!path.startsWith("v2/")) return error(404, "NotFoundError", "Not found: " + path);
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        if (validAccess(token) == null) return error(401, "invalid_token", "Invalid or expired access token");
        String api = path.substring(3);
        if (get) {
            switch (api) {
                case "user/streamKey": return reply(200, obj("streamKey", streamKey));
                case "user/profile": return reply(200, obj("id", USER_ID, "username", USERNAME, "email", EMAIL));
                case "user/channel/all": return reply(200, channelsJson(false));
                case "user/stream": return reply(200, obj("live", live != null ? live : Boolean.TRUE.equals(GraphStandIn.nginxPublishing(null, streamKey)),
                        "channels", channelsJson(true)));
                case "user/brandingSettings":
                    return reply(200, obj("brandingChannelDescription", brandingOn, "brandingSocialAlerts", brandingOn));
                default: break;
            }
        }
        Matcher meta = Pattern.compile("user/channel-meta/(\\d+)").matcher(api);
        if (patch && meta.matches()) return updateMeta(Integer.parseInt(meta.group(1)), field(body, "title"));
        return error(404, "NotFoundError", "Not found: " + method + " " + path);
    }

    private synchronized Reply updateMeta(int id, String title) {
        Ch c = channels.get(id);
        if (c == null) return error(404, "NotFoundError", "Channel " + id + " not found");
        if (title == null) return error(400, "ValidationError", "title is required");
        if (!PLATFORMS.get(c.platformId).titles()) {
            return error(400, "UnableToUpdateChannelError", "titles_not_supported_for_this_platform");
        }
        c.title = title;
        return new Reply(204, "application/json", new byte[0]);
    }

    private List<Object> platforms() {
        String base = baseUrl();
        List<Object> l = new ArrayList<>();
        for (Platform p : PLATFORMS.values()) {
            String img = base + "/static/platform/" + p.id();
            l.add(obj("id", p.id(), "name", p.name(), "url", p.url(), "image", obj("png", img + ".png", "svg", img + ".svg")));
        }
        return l;
    }

    private synchronized List<Object> channelsJson(boolean enabledOnly) {
        List<Object> l = new ArrayList<>();
        for (Ch c : channels.values()) {
            if (enabledOnly && !c.enabled) continue;
            String ident = c.displayName.toLowerCase().replaceAll("[^a-z0-9]+", "_");
            String url = PLATFORMS.get(c.platformId).url() + "/" + ident;
            l.add(obj("id", c.id, "streamingPlatformId", c.platformId, "embedUrl", url + "/embed", "url", url,
                    "identifier", ident, "displayName", c.displayName, "enabled", c.enabled,
                    "channelIdentifier", ident, "viewers", c.viewers, "followers", 0, "title", c.title));
        }
        return l;
    }

    // ---- websocket (RFC 6455, text frames only) ----

    private void acceptLoop() {
        while (!wsServer.isClosed()) {
            try {
                Socket s = wsServer.accept();
                pool.execute(() -> wsSession(s));
            } catch (IOException | RuntimeException e) {                 // closed, or the pool is shut down
                return;
            }
        }
    }

    private void wsSession(Socket s) {
        Ws w = null;
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int c = in.read();
                if (c < 0) return;
                head.append((char) c);
            }
            Matcher key = Pattern.compile("(?im)^Sec-WebSocket-Key:\\s*(\\S+)").matcher(head);
            Matcher req = Pattern.compile("^GET\\s+/+v2/ws/?(\\?\\S*)?\\s").matcher(head);
            if (!key.find() || !req.find()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key.group(1) + WS_GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            w = new Ws(s, out);
            synchronized (this) {
                sockets.add(w);
            }
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b1 < 0) return;
                long len = b1 & 0x7f;
                if (len == 126) len = ByteBuffer.wrap(in.readNBytes(2)).getShort() & 0xffff;
                else if (len == 127) len = ByteBuffer.wrap(in.readNBytes(8)).getLong();
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                if (len > 1 << 20) return;
                byte[] data = in.readNBytes((int) len);
                if (data.length < len) return;
                if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                switch (b0 & 0x0f) {
                    case 0x8 -> {                                        // close: answer with its code, then hang up
                        send(w, 0x8, data.length >= 2 ? new byte[]{data[0], data[1]} : new byte[0]);
                        return;
                    }
                    case 0x9 -> send(w, 0xA, data);                      // ping -> pong
                    case 0x0, 0x1 -> {
                        message.write(data);
                        if ((b0 & 0x80) != 0) {
                            if (!onText(w, message.toString(StandardCharsets.UTF_8))) return;
                            message.reset();
                        }
                    }
                    default -> { }
                }
            }
        } catch (IOException | NoSuchAlgorithmException | RuntimeException ignored) {
            // the client went away or sent garbage
        } finally {
            synchronized (this) {
                sockets.remove(w);
            }
        }
    }

    /** Handles subscribe/unsubscribe; false when the socket is to be closed (bad token). */
    private synchronized boolean onText(Ws w, String text) {
        String action = field(text, "action");
        List<String> subs = new ArrayList<>();
        Matcher arr = Pattern.compile("\"subscriptions\"\\s*:\\s*\\[([^\\]]*)]").matcher(text);
        if (arr.find()) {
            Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(arr.group(1));
            while (m.find()) subs.add(unescape(m.group(1)));
        }
        if ("subscribe".equals(action)) {
            if (validAccess(field(text, "token")) == null) {
                send(w, 0x8, new byte[]{0x03, (byte) 0xF0});           // 1008 policy violation
                return false;
            }
            if (subs.contains("user/stream") && !w.stream) {
                w.stream = true;
                send(w, 0x1, json(obj("subscription", "user/stream", "payload", obj("channels", channelsJson(true),
                        "live", live != null && live, "userId", USER_ID))).getBytes(StandardCharsets.UTF_8));
            }
            if (subs.contains("user/chat") && !w.chat) {
                w.chat = true;
                for (String f : chatFrames) send(w, 0x1, f.getBytes(StandardCharsets.UTF_8));
            }
        } else if ("unsubscribe".equals(action)) {
            if (subs.contains("user/stream")) w.stream = false;
            if (subs.contains("user/chat")) w.chat = false;
        }
        return true;
    }

    /** One unmasked, final frame; a write failure closes the socket. */
    private static void send(Ws w, int opcode, byte[] data) {
        int n = data.length;
        byte[] head = n < 126 ? new byte[]{(byte) (0x80 | opcode), (byte) n}
                : n < 65536 ? new byte[]{(byte) (0x80 | opcode), 126, (byte) (n >> 8), (byte) n}
                : ByteBuffer.allocate(10).put((byte) (0x80 | opcode)).put((byte) 127).putLong(n).array();
        synchronized (w) {
            try {
                w.out.write(head);
                w.out.write(data);
                w.out.flush();
            } catch (IOException e) {
                closeQuietly(w.socket);
            }
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- helpers ----

    private static String newSecret(String prefix) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return prefix + HexFormat.of().formatHex(b);
    }

    private static String normalize(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    private static Reply error(int status, String name, String message) {
        return reply(status, obj("error", obj("code", status, "status", status, "statusCode", status,
                "name", name, "message", message)));
    }

    private static Reply reply(int code, Object json) {
        return new Reply(code, "application/json; charset=utf-8", json(json).getBytes(StandardCharsets.UTF_8));
    }


    /** A top-level string field of a small JSON object (first match), or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) b.append(c);
            else if ((c = s.charAt(++i)) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            }
            else b.append(switch (c) { case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; });
        }
        return b.toString();
    }
}
