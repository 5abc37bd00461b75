// A stand-in for a GoPro camera (a device) on loopback, used by tests and the start command.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Answers what the drivers in io.live4.camera.gopro ask of a camera, for the model whose firmware string is given
 * to {@link #start}. Firmware "HD3.*" plays the HERO3 family (bacpac and camera API on :80, HLS preview on :8080),
 * except "HD3.21"/"HD3.22", HERO+ (gpControl plus the HERO3 camera API with password "password"); any other
 * firmware plays the gpControl family (HERO4 and later, UDP preview). Every model has the media server on :8080.
 * State (mode, settings, recording, files) lives in memory and changes when commanded.
 * Address: system property live4.gopro.host (default 127.0.0.9), UDP port live4.gopro.udpPort (default 8554).
 */
public final class GoproStandIn {

    /** Setting ids in the gpControl JSON and in {@link #setting(int)} (this stand-in's own numbering). */
    public static final int RESOLUTION = 1, FPS = 2, PROTUNE = 3, EIS = 4, ASPECT_RATIO = 5, VIDEO_FORMAT = 9,
            STREAM_BIT_RATE = 10, STREAM_WINDOW_SIZE = 11, BROADCAST_WINDOW_SIZE = 12;

    private static final int PHONE_UDP_PORT = 8554;          // H4Camera receives the preview on local port 8554
    private static final long KEEP_ALIVE_TIMEOUT_NS = 6_000_000_000L;
    private static final String STREAM_START = "/gp/gpControl/stream/start", STREAM_STOP = "/gp/gpControl/stream/stop";

    private enum Family { HERO3, HERO_PLUS, GP_CONTROL }

    // Mode values are GoproMode ordinals: H4Camera.setMode sends the ordinal and waits for app/mode to equal it.
    private record Mode(int value, String path, String name) {}
    private static final List<Mode> MODES = List.of(new Mode(0, "video", "Video"), new Mode(1, "photo", "Photo"),
            new Mode(2, "multi_shot", "MultiShot"), new Mode(3, "playback", "Playback"), new Mode(4, "setup", "Setup"),
            new Mode(8, "broadcast", "Broadcast"));

    private record Setting(int id, String mode, String path, int initial, List<String> names, List<Integer> values) {
        String nameOf(int value) { int i = values.indexOf(value); return i < 0 ? null : names.get(i); }
    }
    // "id mode path initial | option=value,..."; option names are the ones VideoResolution / FPS parse.
    private static final List<Setting> SETTINGS = Arrays.stream(new String[]{
            "1 video resolution 11 | 4K=1,4K SuperView=2,4K 4:3=3,4K 17:9=4,2.7K=5,2.7K 17:9=6,2.7K SuperView=7,"
                    + "2.7K 4:3=8,1440=9,1080 SuperView=10,1080=11,960=12,720 SuperView=13,720=14,WVGA=15",
            "2 video fps 10 | 240=1,200=2,120=3,100=4,90=5,80=6,60=7,50=8,48=9,30=10,25=11,24=12,15=13,12.5=14,12=15",
            "3 video protune 0 | OFF=0,ON=1",
            "4 video eis 0 | OFF=0,ON=1",
            "5 video aspect_ratio 1 | 4:3=0,16:9=1",                      // VideoAspectRatio ordinals
            "6 video default_sub_mode 0 | Video=0,TimeLapse Video=1,Video + Photo=2,Looping=3",
            "7 photo default_sub_mode 0 | Single=0,Continuous=1,Night=2",
            "8 multi_shot default_sub_mode 0 | Burst=0,TimeLapse=1,NightLapse=2",
            "9 setup video_format 0 | NTSC=0,PAL=1",                      // VideoStandard ordinals
            "10 setup stream_bit_rate 2000000 | 2 Mbps=2000000,4 Mbps=4000000",
            "11 setup stream_window_size 1 | 480=1,720=2",
            "12 broadcast window_size 1 | 480=1,720=2",
    }).map(GoproStandIn::parseSetting).toList();

    // gpControl status fields "group name"; the id of STATUS.get(i) is STATUS_ID0 + i.
    private static final List<String> STATUS = List.of("system internal_battery_level", "system encoding_active",
            "system system_hot", "system system_busy", "system next_poll_msec", "storage sd_status",
            "storage num_total_videos", "storage remaining_video_time", "video video_progress_counter",
            "stream supported", "stream enable", "app mode", "app sub_mode");
    private static final int STATUS_ID0 = 31;

    // HERO3 status struct indexes (Hero3Status resValues / fpsValues) as gpControl option names.
    private static final List<String> RES3 = List.of("WVGA", "720", "960", "1080", "1440", "2.7K", "4K", "2.7K 17:9",
            "4K 17:9", "1080 SuperView", "720 SuperView", "2.7K 4:3");
    private static final List<String> FPS3 = List.of("12", "15", "24", "25", "30", "48", "50", "60", "100", "120",
            "240", "12.5", "80", "90");

    private static final Pattern SETTING_PATH = Pattern.compile("/gp/gpControl/setting/(\\d+)/(\\d+)");
    private static final Pattern FILE_PATH = Pattern.compile("/videos/DCIM/100GOPRO/GOPR(\\d{4})\\.(MP4|LRV)");
    private static final Pattern SEGMENT_PATH = Pattern.compile("/live/amba_hi(\\d+)\\.ts");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private record Reply(int code, String type, byte[] body, String contentRange) {}
    private static final Reply NOT_FOUND = text(404, "not found"), FORBIDDEN = text(403, "wrong password");

    private final String firmware;
    private final Family family;
    private final String password;
    private final byte[] lrv;
    private final int mdatStart, mdatEnd;                            // the placeholder LRV's mdat payload
    private final long lrvBytesPerSecond;
    private final Clip clip;
    private final long startMillis = System.currentTimeMillis();
    private ExecutorService pool;
    private HttpServer http80, http8080;
    private DatagramSocket udp;
    private volatile boolean stopped;

    // Camera state, guarded by this.
    private final Map<Integer, Integer> settings = new LinkedHashMap<>();
    private final List<Integer> recordings = new ArrayList<>(List.of(1));   // GOPRnnnn numbers, oldest first
    private int mode, subMode;
    private boolean power = true, streamEnabled, recording;
    private long recordStartMillis;
    private final Map<Integer, Long> recorded = new HashMap<>();      // sizes of the recordings made here, once stopped

    // UDP preview: where to send and when the last keep-alive came.
    private volatile InetSocketAddress previewTarget;
    private volatile long lastKeepAliveNanos;
    private Thread receiver;
    private volatile Thread sender;

    /** Starts HTTP on host:80 and host:8080 and the UDP preview on host:udpPort, playing the given firmware. */
    public static GoproStandIn start(String firmware) {
        GoproStandIn camera = new GoproStandIn(firmware);
        try {
            InetAddress host = InetAddress.getByName(System.getProperty("live4.gopro.host", "127.0.0.9"));
            camera.pool = Executors.newCachedThreadPool(r -> daemon("gopro-standin-http", r));
            int udpPort = Integer.getInteger("live4.gopro.udpPort", 8554);
            camera.udp = new DatagramSocket(new InetSocketAddress(host, udpPort));
            camera.udp.setSoTimeout(500);
            camera.http80 = camera.server(host, 80);
            camera.http8080 = camera.server(host, 8080);
            (camera.receiver = daemon("gopro-standin-udp", camera::receiveKeepAlives)).start();
            return camera;
        } catch (IOException e) {
            camera.stop();
            throw new UncheckedIOException(e);
        }
    }

    private GoproStandIn(String firmware) {
        if (!firmware.matches("[A-Za-z0-9.]{6,}")) throw new IllegalArgumentException("firmware " + firmware);
        this.firmware = firmware;
        family = firmware.startsWith("HD3.21") || firmware.startsWith("HD3.22") ? Family.HERO_PLUS
                : firmware.startsWith("HD3.") ? Family.HERO3 : Family.GP_CONTROL;
        password = family == Family.HERO3 ? "standin" : "password";      // HPlusCamera hard-codes "password"
        SETTINGS.forEach(s -> settings.put(s.id(), s.initial()));
        lrv = resource("/io/live4/camera/gopro/GOPR9152.LRV");
        ByteBuffer boxes = ByteBuffer.wrap(lrv);
        int box = 0;
        while (!new String(lrv, box + 4, 4, StandardCharsets.US_ASCII).equals("mdat")) box += boxes.getInt(box);
        mdatStart = box + 8;
        mdatEnd = box + boxes.getInt(box);
        lrvBytesPerSecond = byteRate(lrv, mdatEnd - mdatStart);
        clip = new Clip(resource("/standin/gopro-preview.ts"));
    }

    public void stop() {
        stopped = true;
        if (http80 != null) http80.stop(0);
        if (http8080 != null) http8080.stop(0);
        if (udp != null) udp.close();
        if (pool != null) pool.shutdownNow();
        for (Thread t : new Thread[]{receiver, sender}) {                 // the UDP port is free once both are out
            if (t == null) continue;
            t.interrupt();
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized boolean isRecording() { return recording; }

    /** Display name of the setting's current option, e.g. "1080" for RESOLUTION; null for an unknown id. */
    public synchronized String settingName(int id) {
        Setting s = settingById(id);
        return s == null ? null : s.nameOf(settings.get(id));
    }

    /** Names in 100GOPRO, oldest first: GOPRnnnn.MP4 and GOPRnnnn.LRV per recording (GOPR0001 is there at start). */
    public synchronized List<String> files() {
        return recordings.stream().flatMap(n -> List.of(name(n, "MP4"), name(n, "LRV")).stream()).toList();
    }

    // ---------------------------------------------------------------- HTTP

    private HttpServer server(InetAddress host, int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 50);
        s.createContext("/", ex -> serve(ex, port));
        s.setExecutor(pool);
        s.start();
        return s;
    }

    private void serve(HttpExchange ex, int port) throws IOException {
        try {
            Reply r;
            try {
                r = route(ex, port);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {   // bad number, byte, index
                r = text(400, e.toString());
            } catch (RuntimeException e) {
                r = text(500, e.toString());
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            if (r.contentRange() != null) ex.getResponseHeaders().set("Content-Range", r.contentRange());
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(r.body().length));
                ex.sendResponseHeaders(r.code(), -1);
            } else {
                ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
                if (r.body().length > 0) ex.getResponseBody().write(r.body());
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, int port) {
        // Drivers build some URLs with doubled slashes (":8080//gp/gpMediaList", ":8080///videos/...").
        // URI.getRawPath would read "//gp/..." as an authority, so the request target is split by hand.
        String target = ex.getRequestURI().toString();
        int qm = target.indexOf('?');
        String path = (qm < 0 ? target : target.substring(0, qm)).replaceAll("/{2,}", "/");
        Map<String, String> q = query(qm < 0 ? null : target.substring(qm + 1));
        if (port == 80 && family == Family.HERO3 && path.startsWith("/bacpac/")) return bacpac(path, q);
        if (port == 80 && family != Family.GP_CONTROL && path.startsWith("/camera/")) return camera(path, q);
        if (family != Family.HERO3 && path.startsWith("/gp/gpControl")) return gpControl(path, q);
        if (port == 8080 && path.equals("/gp/gpMediaList")) return json(mediaList());
        if (port == 8080 && path.startsWith("/videos/DCIM/"))
            return media(path, ex.getRequestHeaders().getFirst("Range"));
        if (port == 8080 && family == Family.HERO3 && path.startsWith("/live/")) return hls(path);
        return NOT_FOUND;
    }

    /** HERO3 Wi-Fi BacPac: password, power, readiness. */
    private synchronized Reply bacpac(String path, Map<String, String> q) {
        if (path.equals("/bacpac/cv")) return bytes(versionBytes());
        if (path.equals("/bacpac/sd")) {                                  // 2-byte big-endian length + password
            byte[] p = password.getBytes(StandardCharsets.US_ASCII);
            return bytes(ByteBuffer.allocate(2 + p.length).putShort((short) p.length).put(p).array());
        }
        if (!password.equals(q.get("t"))) return FORBIDDEN;
        switch (path) {
            case "/bacpac/se" -> {    // [8] web server ready, [9] power, [11] initialized, [14] connected, [15] ready
                byte[] s = new byte[16];
                s[8] = 0x52;
                s[9] = (byte) (power ? 1 : 0);
                s[11] = s[14] = s[15] = 1;
                return bytes(s);
            }
            case "/bacpac/PW" -> power = pByte(q) != 0;
            default -> { return NOT_FOUND; }
        }
        return bytes(new byte[1]);
    }

    /** HERO3 camera API (also HERO+ start/stop and status). Values are single URL-escaped bytes, "p=%01". */
    private synchronized Reply camera(String path, Map<String, String> q) {
        if (path.equals("/camera/cv")) return bytes(versionBytes());
        if (!password.equals(q.get("t"))) return FORBIDDEN;
        switch (path) {
            case "/camera/sx" -> { return bytes(hero3Status()); }
            case "/camera/SH" -> shutter(pByte(q) != 0);
            case "/camera/CM" -> mode = checkRange(pByte(q), 3);          // 0 video, 1 photo, 2 burst, 3 timelapse
            case "/camera/PT" -> settings.put(PROTUNE, pByte(q) == 0 ? 0 : 1);
            case "/camera/VM" -> settings.put(VIDEO_FORMAT, checkRange(pByte(q), 1));
            case "/camera/VV" -> settings.put(RESOLUTION, optionValue(RESOLUTION, RES3.get(pByte(q))));
            case "/camera/FS" -> settings.put(FPS, optionValue(FPS, FPS3.get(pByte(q))));
            case "/camera/PV" -> streamEnabled = pByte(q) != 0;
            case "/camera/TM" -> checkRange(pBytes(q).length - 6, 0);    // %YY%MM%DD%hh%mm%ss
            default -> { return NOT_FOUND; }
        }
        return bytes(new byte[1]);
    }

    /** The 52-byte big-endian status struct read by Hero3Status.readStruct. */
    private byte[] hero3Status() {
        int sec = recordingSeconds();
        ByteBuffer b = ByteBuffer.allocate(52);
        b.put(1, (byte) mode);
        b.put(12, (byte) (sec / 3600)).put(13, (byte) (sec / 60 % 60)).put(14, (byte) (sec % 60));
        b.put(18, (byte) ((streamEnabled ? 0x01 : 0) | (settings.get(VIDEO_FORMAT) == 1 ? 0x20 : 0)));
        b.put(19, (byte) 3);                                              // battery: three bars
        b.putShort(21, (short) 1000);                                     // mem; -1 would mean no SD card
        b.putShort(25, (short) remainingSeconds());
        b.putShort(27, (short) recordings.size());
        b.put(29, (byte) (recording ? 1 : 0));
        b.put(30, (byte) (0x04 | (settings.get(PROTUNE) != 0 ? 0x02 : 0))); // preview available, protune
        b.put(45, (byte) 3);
        b.put(50, (byte) RES3.indexOf(settingName(RESOLUTION)));          // -1 (0xff) when HERO3 has no index
        b.put(51, (byte) FPS3.indexOf(settingName(FPS)));
        return b.array();
    }

    /** gpControl: description JSON, status, settings and commands (served on :80 and :8080 alike). */
    private synchronized Reply gpControl(String path, Map<String, String> q) {
        Matcher m = SETTING_PATH.matcher(path);
        if (m.matches()) {
            Setting s = settingById(Integer.parseInt(m.group(1)));
            int value = Integer.parseInt(m.group(2));
            if (s == null || s.nameOf(value) == null) return text(400, "no such setting/option " + path);
            settings.put(s.id(), value);
            return json("{}");
        }
        switch (path) {
            case "/gp/gpControl" -> { return json(gpControlJson()); }
            case "/gp/gpControl/status" -> { return json(statusJson()); }
            case "/gp/gpControl/command/shutter" -> shutter(Integer.parseInt(q.get("p")) != 0);
            case "/gp/gpControl/command/sub_mode" -> {                    // mode=%02x&sub_mode=%02x
                int md = Integer.parseInt(q.get("mode"), 16);
                if (MODES.stream().noneMatch(x -> x.value() == md)) return text(400, "no such mode " + md);
                mode = md;
                subMode = Integer.parseInt(q.get("sub_mode"), 16);
            }
            case "/gp/gpControl/command/setup/date_time" -> checkRange(pBytes(q).length - 6, 0);
            case STREAM_START -> streamEnabled = true;
            case STREAM_STOP -> streamEnabled = false;
            default -> { return NOT_FOUND; }
        }
        return json("{}");
    }

    private String gpControlJson() {
        String info = "{\"model_name\":\"GoPro stand-in\",\"model_number\":0,\"firmware_version\":" + str(firmware)
                + ",\"serial_number\":\"STANDIN00001\",\"ap_mac\":\"020000000009\",\"ap_ssid\":\"GoProStandIn\","
                + "\"ap_has_default_credentials\":\"0\",\"board_type\":\"0x00\",\"git_sha1\":\"0\"}";
        String services = "{\"live_stream_start_v2\":" + service("start live stream", STREAM_START)
                + ",\"live_stream_stop_v2\":" + service("stop live stream", STREAM_STOP) + "}";
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (int i = 0; i < STATUS.size(); i++) {
            String[] gn = STATUS.get(i).split(" ");
            groups.computeIfAbsent(gn[0], g -> new ArrayList<>())
                    .add("{\"id\":" + (STATUS_ID0 + i) + ",\"name\":" + str(gn[1]) + "}");
        }
        String status = groups.entrySet().stream()
                .map(g -> "{\"group\":" + str(g.getKey()) + ",\"fields\":[" + String.join(",", g.getValue()) + "]}")
                .collect(Collectors.joining(",", "{\"groups\":[", "]}"));
        String modes = MODES.stream().map(md -> "{\"path_segment\":" + str(md.path()) + ",\"display_name\":"
                + str(md.name()) + ",\"value\":" + md.value() + ",\"settings\":" + SETTINGS.stream()
                .filter(s -> s.mode().equals(md.path())).map(GoproStandIn::settingJson)
                .collect(Collectors.joining(",", "[", "]")) + "}").collect(Collectors.joining(",", "[", "]"));
        return "{\"version\":2.0,\"info\":" + info + ",\"services\":" + services + ",\"status\":" + status
                + ",\"commands\":[],\"modes\":" + modes + "}";
    }

    private static String settingJson(Setting s) {
        return "{\"path_segment\":" + str(s.path()) + ",\"display_name\":" + str(s.path()) + ",\"id\":" + s.id()
                + ",\"options\":" + IntStream.range(0, s.names().size())
                .mapToObj(i -> "{\"display_name\":" + str(s.names().get(i)) + ",\"value\":" + s.values().get(i) + "}")
                .collect(Collectors.joining(",", "[", "]")) + "}";
    }

    private static String service(String description, String url) {
        return "{\"version\":2,\"description\":" + str(description) + ",\"url\":" + str(url) + "}";
    }

    /** {"status":{id:number,...},"settings":{id:number,...}} */
    private String statusJson() {
        String status = IntStream.range(0, STATUS.size())
                .mapToObj(i -> "\"" + (STATUS_ID0 + i) + "\":" + statusValue(STATUS.get(i).split(" ")[1]))
                .collect(Collectors.joining(","));
        String values = settings.entrySet().stream().map(e -> "\"" + e.getKey() + "\":" + e.getValue())
                .collect(Collectors.joining(","));
        return "{\"status\":{" + status + "},\"settings\":{" + values + "}}";
    }

    private int statusValue(String name) {
        return switch (name) {
            case "internal_battery_level" -> 3;                           // three bars (4 would be charging)
            case "encoding_active" -> recording ? 1 : 0;
            case "next_poll_msec" -> 500;
            case "num_total_videos" -> recordings.size();
            case "remaining_video_time" -> remainingSeconds();
            case "video_progress_counter" -> recordingSeconds();
            case "supported" -> 1;
            case "enable" -> streamEnabled ? 1 : 0;
            case "mode" -> mode;
            case "sub_mode" -> subMode;
            default -> 0;                                                 // system_hot, system_busy, sd_status OK
        };
    }

    private void shutter(boolean on) {
        if (!on && recording) recorded.put(newest(), available(newest()));
        if (on && !recording) {
            recordings.add(recordings.isEmpty() ? 1 : recordings.get(recordings.size() - 1) + 1);
            recordStartMillis = System.currentTimeMillis();
        }
        recording = on;
    }

    private int recordingSeconds() {
        return recording ? (int) ((System.currentTimeMillis() - recordStartMillis) / 1000) : 0;
    }

    private int remainingSeconds() { return 7200 - recordingSeconds(); }

    // ---------------------------------------------------------------- media server (:8080)

    private synchronized Reply media(String path, String range) {
        if (path.equals("/videos/DCIM/")) return html(List.of("100GOPRO/"));
        if (path.equals("/videos/DCIM/100GOPRO/")) {                      // newest first
            List<String> names = new ArrayList<>(files());
            Collections.reverse(names);
            return html(names);
        }
        if (path.equals("/videos/DCIM/leinfo.sav")) return bytes(leinfo());
        Matcher m = FILE_PATH.matcher(path);
        if (!m.matches() || !recordings.contains(Integer.parseInt(m.group(1)))) return NOT_FOUND;
        int n = Integer.parseInt(m.group(1));
        long size = available(n);
        if (range == null) return new Reply(200, "video/mp4", content(n, 0, size), null);
        Matcher r = RANGE.matcher(range.trim());
        if (!r.matches()) return text(400, "bad range " + range);
        long from = Long.parseLong(r.group(1));
        long to = r.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(r.group(2)), size - 1);
        if (from >= size || to < from) return new Reply(416, "text/plain", new byte[0], "bytes */" + size);
        String total = growing(n) ? "*" : String.valueOf(size);   // "*" while the file still grows
        return new Reply(206, "video/mp4", content(n, from, to + 1),
                "bytes " + from + "-" + to + "/" + total);
    }

    /**
     * Bytes of recording n on the card. GOPR0001 is the placeholder LRV; a recording made here grows at the clip's
     * byte rate for as long as it records, as a camera's LRV does (its mdat, with the moov only written at the end).
     */
    private long available(int n) {
        if (!growing(n)) return recorded.getOrDefault(n, (long) lrv.length);
        return mdatStart + (System.currentTimeMillis() - recordStartMillis) * lrvBytesPerSecond / 1000;
    }

    /** Bytes from..to-1 of recording n: a recording made here is the placeholder's header, then its mdat payload looped. */
    private byte[] content(int n, long from, long to) {
        if (!recorded.containsKey(n) && !growing(n)) return Arrays.copyOfRange(lrv, (int) from, (int) to);
        byte[] b = new byte[(int) (to - from)];
        for (int i = 0; i < b.length; i++) {
            long at = from + i;
            b[i] = lrv[at < mdatStart ? (int) at : mdatStart + (int) ((at - mdatStart) % (mdatEnd - mdatStart))];
        }
        return b;
    }

    private int newest() { return recordings.isEmpty() ? 0 : recordings.get(recordings.size() - 1); }

    /** Whether recording n is the one being recorded. */
    private boolean growing(int n) { return recording && n == newest(); }

    /**
     * leinfo.sav as H4CameraKt.parseLastFileInfo reads it: byte 2 bit 0x20 looping (off), folder (byte2&3)<<8|byte3,
     * 10 bits at the top of bytes 5-6 the count of files, low 14 bits of bytes 6-7 the newest GOPR number (which
     * Cherokee.buildFileUrl turns into the file name).
     */
    private byte[] leinfo() {
        int v = (recordings.size() & 0x3ff) << 14 | newest() & 0x3fff;
        return new byte[]{0, 0, (byte) (100 >> 8 & 3), (byte) 100, 0, (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** {"id":..,"media":[{"d":"100GOPRO","fs":[{"n":"GOPR0001.MP4","s":"..","ls":".."}]}]}, newest last. */
    private synchronized String mediaList() {
        String fs = recordings.stream().map(n -> "{\"n\":" + str(name(n, "MP4")) + ",\"s\":\"" + available(n)
                + "\",\"ls\":\"" + available(n) + "\"}").collect(Collectors.joining(","));
        String media = recordings.isEmpty() ? "[]" : "[{\"d\":\"100GOPRO\",\"fs\":[" + fs + "]}]";
        return "{\"id\":\"1\",\"media\":" + media + "}";
    }

    /** HERO3 preview: a master playlist with one variant, a live media playlist, segments cut from the clip. */
    private Reply hls(String path) {
        if (path.equals("/live/amba.m3u8"))
            return new Reply(200, "application/vnd.apple.mpegurl", ascii("#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=1000000,RESOLUTION=848x480\namba_hi.m3u8\n"), null);
        if (path.equals("/live/amba_hi.m3u8"))
            return new Reply(200, "application/vnd.apple.mpegurl",
                    ascii(clip.playlist(System.currentTimeMillis() - startMillis)), null);
        Matcher m = SEGMENT_PATH.matcher(path);
        return m.matches() ? new Reply(200, "video/mp2t", clip.segment(Long.parseLong(m.group(1))), null) : NOT_FOUND;
    }

    // ---------------------------------------------------------------- UDP preview

    private void receiveKeepAlives() {
        byte[] buf = new byte[1500];
        while (!stopped) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                if (stopped) return;
                continue;
            }
            if (!new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1).startsWith("_GPHD_:")) continue;
            // The phone receives on its port 8554 whatever port its keep-alive socket has.
            previewTarget = new InetSocketAddress(p.getAddress(), PHONE_UDP_PORT);
            lastKeepAliveNanos = System.nanoTime();
            if (sender == null || !sender.isAlive())
                (sender = daemon("gopro-standin-preview", this::sendPreview)).start();
        }
    }

    /** Sends the clip's records in real time (paced on video timestamps), looping, until keep-alives stop. */
    private void sendPreview() {
        long t0 = System.nanoTime();
        Map<Integer, Integer> counters = new HashMap<>();
        try {
            for (long loop = 0; ; loop++) {
                for (int i = clip.first; i < clip.units.size(); i++) {
                    Clip.Unit u = clip.units.get(i);
                    long offset = loop * clip.duration;
                    if (u.video()) sleepUntil(t0 + (u.ts() - clip.t0 + offset) * 100_000 / 9);   // 90 kHz -> ns
                    if (stopped || System.nanoTime() - lastKeepAliveNanos > KEEP_ALIVE_TIMEOUT_NS) return;
                    for (byte[] d : clip.records(u, offset, counters))
                        udp.send(new DatagramPacket(d, d.length, previewTarget));
                }
            }
        } catch (IOException | InterruptedException e) {
            // socket closed by stop()
        }
    }

    private static void sleepUntil(long nanos) throws InterruptedException {
        long d = nanos - System.nanoTime();
        if (d > 0) Thread.sleep(d / 1_000_000, (int) (d % 1_000_000));
    }

    /**
     * The preview clip (an MPEG-TS with H.264 and AAC) as PES units, sent as G4Packet records, and as HLS segments.
     * Record: 12-byte big-endian header (int: top byte 0x40 | type; int 0; short index within the frame; short
     * payload length) + at most 7 whole TS packets (the phone's datagrams are 1328 bytes). Types: I part 0x4,
     * I end 0x6, P part 0xc, P end 0xe, audio 0x2; each frame is one record list holding exactly one PES start.
     */
    static final class Clip {
        record Unit(boolean video, boolean key, long ts, byte[] pes, int firstPacket) {}

        private static final int TS = 188, MAX_PACKETS = 7, VIDEO_PID = 0x1011, AUDIO_PID = 0x1100;
        private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
                12000, 11025, 8000, 7350, 0, 0, 0};

        final List<Unit> units = new ArrayList<>();   // in mux order
        final int first;                              // index of the first key frame; sending starts (and loops) there
        final long t0, duration;                      // 90 kHz: first key frame's DTS, clip length from it
        private final byte[] ts, psi;                 // the clip, its PAT/PMT/SDT packets before the first PES
        private final List<Integer> cutPackets = new ArrayList<>();   // HLS segment starts (packet index)
        private final List<Long> cutTimes = new ArrayList<>();
        private final long targetDuration;

        Clip(byte[] ts) {
            this.ts = ts;
            List<int[]> heads = new ArrayList<>();                       // {first packet, random access}
            List<ByteArrayOutputStream> bodies = new ArrayList<>();
            Map<Integer, ByteArrayOutputStream> open = new HashMap<>();
            int psiEnd = -1;
            for (int i = 0; (i + 1) * TS <= ts.length; i++) {
                int o = i * TS, pid = (ts[o + 1] & 0x1f) << 8 | ts[o + 2] & 0xff, afc = ts[o + 3] >> 4 & 3;
                if (ts[o] != 0x47) throw new IllegalArgumentException("TS sync lost at packet " + i);
                int p = o + 4 + ((afc & 2) != 0 ? 1 + (ts[o + 4] & 0xff) : 0);
                if ((afc & 1) == 0 || p >= o + TS) continue;
                int sid = p + 3 < o + TS ? ts[p + 3] & 0xff : 0;
                boolean pesStart = (ts[o + 1] & 0x40) != 0 && ts[p] == 0 && ts[p + 1] == 0 && ts[p + 2] == 1;
                if (pesStart && sid >= 0xc0 && sid <= 0xef) {                // audio or video stream id
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    open.put(pid, b);
                    bodies.add(b);
                    heads.add(new int[]{i, (afc & 2) != 0 && ts[o + 4] != 0 && (ts[o + 5] & 0x40) != 0 ? 1 : 0});
                    if (psiEnd < 0) psiEnd = i;
                }
                ByteArrayOutputStream b = open.get(pid);
                if (b != null) b.write(ts, p, o + TS - p);
            }
            psi = Arrays.copyOf(ts, Math.max(0, psiEnd) * TS);
            for (int k = 0; k < bodies.size(); k++) {
                byte[] pes = bodies.get(k).toByteArray();
                if (pes.length < 14 || (pes[7] & 0x80) == 0) continue;        // no PTS
                if ((pes[3] & 0xf0) == 0xe0) {
                    boolean key = heads.get(k)[1] == 1 || hasIdr(pes);
                    long dts = (pes[7] & 0x40) != 0 ? readTs(pes, 14) : readTs(pes, 9);
                    units.add(new Unit(true, key, dts, pes, heads.get(k)[0]));
                } else {
                    for (byte[] part : splitAudio(pes))
                        if (part.length <= MAX_PACKETS * 184)                // else it cannot be sent as one record
                            units.add(new Unit(false, false, readTs(part, 9), part, heads.get(k)[0]));
                }
            }
            first = IntStream.range(0, units.size()).filter(i -> units.get(i).key()).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("preview clip has no H.264 key frame"));
            t0 = units.get(first).ts();
            List<Long> videoTs = units.subList(first, units.size()).stream().filter(Unit::video).map(Unit::ts).toList();
            long last = videoTs.get(videoTs.size() - 1);
            duration = last - t0 + (videoTs.size() > 1 ? (last - t0) / (videoTs.size() - 1) : 3003);
            for (Unit u : units.subList(first, units.size()))              // HLS cuts: key frames >= 1 s apart
                if (u.key() && (cutTimes.isEmpty() || u.ts() - cutTimes.get(cutTimes.size() - 1) >= 90_000)) {
                    cutPackets.add(u.firstPacket());
                    cutTimes.add(u.ts());
                }
            targetDuration = IntStream.range(0, cutTimes.size())
                    .mapToLong(k -> (segmentEnd(k) - segmentStart(k) + 89_999) / 90_000).max().orElse(1);
        }

        /** The unit as records: PTS/DTS moved by offset (continuous across loops), fresh TS packets on fixed PIDs. */
        List<byte[]> records(Unit u, long offset, Map<Integer, Integer> counters) {
            byte[] pes = u.pes().clone();
            if ((pes[7] & 0x80) != 0) writeTs(pes, 9, readTs(pes, 9) + offset);
            if ((pes[7] & 0x40) != 0) writeTs(pes, 14, readTs(pes, 14) + offset);
            int pid = u.video() ? VIDEO_PID : AUDIO_PID, packets = (pes.length + 183) / 184;
            byte[] tsb = new byte[packets * TS];
            for (int k = 0, o = 0; k < packets; k++) {
                int q = k * TS, n = Math.min(184, pes.length - o), stuffing = 184 - n;
                tsb[q] = 0x47;
                tsb[q + 1] = (byte) ((k == 0 ? 0x40 : 0) | pid >> 8);
                tsb[q + 2] = (byte) pid;
                tsb[q + 3] = (byte) ((stuffing > 0 ? 0x30 : 0x10) | counters.merge(pid, 1, Integer::sum) & 0xf);
                if (stuffing > 0) tsb[q + 4] = (byte) (stuffing - 1);  // adaptation field: length, flags 0, 0xff...
                if (stuffing > 1) Arrays.fill(tsb, q + 6, q + 4 + stuffing, (byte) 0xff);
                System.arraycopy(pes, o, tsb, q + 4 + stuffing, n);
                o += n;
            }
            List<byte[]> out = new ArrayList<>();
            int count = (packets + MAX_PACKETS - 1) / MAX_PACKETS;
            for (int r = 0; r < count; r++) {
                int n = Math.min(MAX_PACKETS, packets - r * MAX_PACKETS);
                boolean end = r == count - 1;
                int type = !u.video() ? 0x2 : u.key() ? (end ? 0x6 : 0x4) : (end ? 0xe : 0xc);
                out.add(ByteBuffer.allocate(12 + n * TS).putInt((0x40 | type) << 24).putInt(0).putShort((short) r)
                        .putShort((short) (n * TS)).put(tsb, r * MAX_PACKETS * TS, n * TS).array());
            }
            return out;
        }

        /** A live playlist of the last 10 segments, as if the preview had been running 12 s before start. */
        String playlist(long elapsedMillis) {
            long v = (elapsedMillis + 12_000) * 90, rem = v % duration;
            int n = cutTimes.size();
            long count = v / duration * n;
            for (int k = 0; k < n && segmentEnd(k) <= rem; k++) count++;
            long firstSeq = Math.max(0, count - 10);
            StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + targetDuration
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + firstSeq + "\n");
            for (long q = firstSeq; q < count; q++) {
                int k = (int) (q % n);
                double seconds = (segmentEnd(k) - segmentStart(k)) / 90_000.0;
                s.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\namba_hi%d.ts\n", seconds, q));
            }
            return s.toString();
        }

        /** Segment seq: the clip's PSI packets + the raw packets from one cut to the next. */
        byte[] segment(long seq) {
            int k = (int) (seq % cutPackets.size());
            int from = cutPackets.get(k) * TS;
            int to = k + 1 < cutPackets.size() ? cutPackets.get(k + 1) * TS : ts.length / TS * TS;
            byte[] out = Arrays.copyOf(psi, psi.length + to - from);
            System.arraycopy(ts, from, out, psi.length, to - from);
            return out;
        }

        private long segmentStart(int k) { return cutTimes.get(k) - t0; }

        private long segmentEnd(int k) { return k + 1 < cutTimes.size() ? cutTimes.get(k + 1) - t0 : duration; }

        /** Splits an audio PES into PES of whole ADTS frames that fit in one record (7 TS packets). */
        private static List<byte[]> splitAudio(byte[] pes) {
            int budget = MAX_PACKETS * 184 - 14, start = 9 + (pes[8] & 0xff);
            if (pes.length <= MAX_PACKETS * 184) return List.of(pes);
            List<byte[]> out = new ArrayList<>();
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            long pts = readTs(pes, 9), partPts = pts;
            for (int o = start; o + 7 <= pes.length; ) {
                int len = (pes[o + 3] & 3) << 11 | (pes[o + 4] & 0xff) << 3 | (pes[o + 5] & 0xff) >> 5;
                int rate = ADTS_RATES[pes[o + 2] >> 2 & 0xf];
                if ((pes[o] & 0xff) != 0xff || (pes[o + 1] & 0xf0) != 0xf0 || rate == 0 || len < 7 || len > budget
                        || o + len > pes.length) break;                       // not ADTS: keep what was split so far
                if (part.size() + len > budget) {
                    out.add(audioPes(pes[3], partPts, part.toByteArray()));
                    part.reset();
                    partPts = pts;
                }
                part.write(pes, o, len);
                o += len;
                pts += 1024 * 90_000L / rate;
            }
            if (part.size() > 0) out.add(audioPes(pes[3], partPts, part.toByteArray()));
            return out;
        }

        private static byte[] audioPes(byte streamId, long pts, byte[] data) {
            byte[] p = new byte[14 + data.length];
            int len = 8 + data.length;
            p[2] = 1;
            p[3] = streamId;
            p[4] = (byte) (len >> 8);
            p[5] = (byte) len;
            p[6] = (byte) 0x80;
            p[7] = (byte) 0x80;                                               // PTS only
            p[8] = 5;
            p[9] = 0x20;
            writeTs(p, 9, pts);
            System.arraycopy(data, 0, p, 14, data.length);
            return p;
        }

        private static boolean hasIdr(byte[] p) {
            for (int i = 9 + (p[8] & 0xff); i + 3 < p.length; i++)
                if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1 && (p[i + 3] & 0x1f) == 5) return true;
            return false;
        }

        private static long readTs(byte[] b, int o) {
            return (long) (b[o] >> 1 & 7) << 30 | (b[o + 1] & 0xff) << 22 | (b[o + 2] >> 1 & 0x7f) << 15
                    | (b[o + 3] & 0xff) << 7 | (b[o + 4] & 0xff) >> 1;
        }

        private static void writeTs(byte[] b, int o, long t) {
            t &= (1L << 33) - 1;
            b[o] = (byte) (b[o] & 0xf0 | t >> 29 & 0xe | 1);
            b[o + 1] = (byte) (t >> 22);
            b[o + 2] = (byte) (t >> 14 & 0xfe | 1);
            b[o + 3] = (byte) (t >> 7);
            b[o + 4] = (byte) (t << 1 & 0xfe | 1);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Setting parseSetting(String line) {
        String[] head = line.substring(0, line.indexOf('|')).trim().split(" ");
        List<String> names = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        for (String option : line.substring(line.indexOf('|') + 1).trim().split(",")) {
            names.add(option.substring(0, option.lastIndexOf('=')));
            values.add(Integer.parseInt(option.substring(option.lastIndexOf('=') + 1)));
        }
        return new Setting(Integer.parseInt(head[0]), head[1], head[2], Integer.parseInt(head[3]), names, values);
    }

    private static Setting settingById(int id) {
        return SETTINGS.stream().filter(s -> s.id() == id).findFirst().orElse(null);
    }

    private static int optionValue(int id, String name) {
        Setting s = settingById(id);
        int i = s.names().indexOf(name);
        if (i < 0) throw new IllegalArgumentException("no option " + name);
        return s.values().get(i);
    }

    private static int checkRange(int value, int max) {
        if (value < 0 || value > max) throw new IllegalArgumentException("out of range: " + value);
        return value;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int e = kv.indexOf('=');
                q.put(e < 0 ? kv : kv.substring(0, e), e < 0 ? "" : kv.substring(e + 1));
            }
        return q;
    }

    /** "p=%01%02" as bytes (values are sent as URL-escaped bytes, not decoded text). */
    private static byte[] pBytes(Map<String, String> q) {
        String p = q.get("p");
        if (p == null || !p.matches("(%[0-9a-fA-F]{2})+")) throw new IllegalArgumentException("p=" + p);
        byte[] b = new byte[p.length() / 3];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(p.substring(3 * i + 1, 3 * i + 3), 16);
        return b;
    }

    private static int pByte(Map<String, String> q) {
        byte[] b = pBytes(q);
        checkRange(b.length, 1);
        return b[0] & 0xff;
    }

    /** Version text as /camera/cv answers: it must not start with 'H' (H3Camera strips the first run of non-'H'). */
    private byte[] versionBytes() {
        byte[] f = firmware.getBytes(StandardCharsets.US_ASCII);
        byte[] b = new byte[2 + f.length];
        b[1] = (byte) f.length;
        System.arraycopy(f, 0, b, 2, f.length);
        return b;
    }

    /** The mdat payload's bytes per second of the clip's mvhd duration, else GoproBitrates.lrvExpectedBitrate (850 kbit/s). */
    private static long byteRate(byte[] f, long payload) {
        ByteBuffer b = ByteBuffer.wrap(f);
        for (int i = 4; i + 36 <= f.length; i++)
            if (f[i] == 'm' && f[i + 1] == 'v' && f[i + 2] == 'h' && f[i + 3] == 'd') {
                boolean v1 = f[i + 4] == 1;
                long scale = b.getInt(i + (v1 ? 24 : 16)) & 0xffffffffL;
                long duration = v1 ? b.getLong(i + 28) : b.getInt(i + 20) & 0xffffffffL;
                if (scale > 0 && duration > 0) return Math.max(1, payload * scale / duration);
            }
        return 850_000 / 8;
    }

    private static byte[] resource(String name) {
        try (InputStream in = GoproStandIn.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("missing classpath resource " + name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String name(int n, String ext) { return String.format(Locale.ROOT, "GOPR%04d.%s", n, ext); }

    private static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    private static Reply text(int code, String s) { return new Reply(code, "text/plain", ascii(s), null); }

    private static Reply bytes(byte[] b) { return new Reply(200, "application/octet-stream", b, null); }

    private static Reply json(String s) { return new Reply(200, "application/json", ascii(s), null); }

    /** Directory listing: one anchor per entry whose text is its href (Cherokee.parseHtml keeps those). */
    private static Reply html(List<String> entries) {
        String links = entries.stream().map(e -> "<a href=\"" + e + "\">" + e.replace("/", "") + "</a><br>")
                .collect(Collectors.joining("\n"));
        return new Reply(200, "text/html", ascii("<html><body>\n" + links + "\n</body></html>\n"), null);
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
