// A stand-in for the pilot camera (a device: the dash camera that io.live4.camera.pilot drives) on loopback, used by tests.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers what PilotCamera and ApiPilot ask of the camera on port 80: {@code /?custom=1&cmd=NNNN[&par=N|&str=S]}
 * with the camera's XML reply (Cmd, Status and Value, or String), the listing {@code /CARDV/MOVIE}, the movie
 * files (Range GETs) and, per movie, {@code <path>?custom=1&cmd=4001|4002|4005} (thumbnail, preview, movie info).
 * Mode, settings, clock, recording and files live in memory. Every movie is a copy of {@code pilot-clip.MOV}
 * (solid colour and a quiet tone: H.264 and 32 kHz mono PCM, laid out as the parser expects); a recording grows
 * at the clip's byte rate until it is stopped. Plain HTTP/1.1 on a socket, since the delete command sends its
 * path with raw backslashes. Address: system property live4.pilot.host (default 127.0.0.10).
 */
public final class PilotStandIn {
    public static final String MOVIE_DIR = "/CARDV/MOVIE/";
    public static final long CARD_BYTES = 32L << 30;

    /** The settings the camera keeps (code, default, largest value), in the order its full status lists them. */
    private static final int[][] SETTINGS = {{1002, 0, 7}, {2002, 2, 3}, {2003, 0, 3}, {2004, 0, 1}, {2005, 6, 12},
            {2006, 0, 1}, {2007, 1, 1}, {2008, 1, 1}, {2011, 0, 3}, {2012, 0, 1}, {3001, 1, 2}, {3007, 0, 3},
            {3008, 0, 9}, {3009, 0, 1}, {3033, 0, 1}, {3101, 0, 1}};
    /** Video sizes by the index that 2002 sets: name, size, frame rate, bytes per second on the card. */
    private static final String[][] VIDEO_SIZES = {{"1080P", "1920x1080", "30", "2000000"},
            {"720P", "1280x720", "30", "1250000"}, {"WVGA", "848x480", "30", "750000"}, {"VGA", "640x480", "30", "600000"}};
    private static final DateTimeFormatter FILE_NAME = DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss", Locale.ROOT);

    private final byte[] clip = resource("/standin/pilot-clip.MOV");
    private final Map<Integer, Integer> settings = new HashMap<>();
    private final Map<Integer, String> strings = new HashMap<>();
    private final TreeMap<String, Movie> movies = new TreeMap<>();
    private LocalDateTime clock = LocalDateTime.of(2018, 2, 16, 12, 40);
    private long clockSetAt = System.nanoTime();
    private Movie recording;
    private int nextFileNumber = 103;
    private int battery;
    private ServerSocket server;

    private final class Movie {
        final String name;
        final long startedAt = System.nanoTime();
        long stoppedAt = -1;

        Movie(String name) { this.name = name; }

        /** The bytes written so far: all of the clip once stopped, else as much as the clip's rate allows. */
        int size() {
            long nanos = (stoppedAt < 0 ? System.nanoTime() : stoppedAt) - startedAt;
            return (int) Math.min(clip.length, 4096 + nanos / 1000 * clipBytesPerSecond() / 1_000_000);
        }
    }

    public static PilotStandIn start() {
        PilotStandIn camera = new PilotStandIn();
        try {
            camera.server = new ServerSocket();
            camera.server.setReuseAddress(true);
            camera.server.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("live4.pilot.host", "127.0.0.10")), 80));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread accept = new Thread(camera::acceptLoop, "pilot-standin");
        accept.setDaemon(true);
        accept.start();
        return camera;
    }

    private PilotStandIn() {
        for (int[] s : SETTINGS) settings.put(s[0], s[1]);
        strings.put(3003, "CARDV-STANDIN");
        strings.put(3004, "12345678");
        for (String name : List.of("2018_0216_124614_100.MOV", "2018_0216_124914_101.MOV", "2018_0216_125214_102.MOV")) {
            Movie m = new Movie(name);
            m.stoppedAt = m.startedAt + 3_600_000_000_000L;
            movies.put(name, m);
        }
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    public synchronized int setting(int code) { return settings.get(code); }

    public synchronized boolean isRecording() { return recording != null; }

    public synchronized List<String> movies() { return new ArrayList<>(movies.keySet()); }

    /** The bytes every movie holds. */
    public byte[] clip() { return clip.clone(); }

    /** The duration of the clip in seconds, from its movie header ('mvhd': time scale and duration). */
    public int clipSeconds() {
        ByteBuffer b = ByteBuffer.wrap(clip);
        int at = new String(clip, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        int v1 = clip[at + 4] == 1 ? 8 : 0;
        long scale = b.getInt(at + 16 + v1) & 0xffffffffL;
        long duration = v1 > 0 ? b.getLong(at + 28) : b.getInt(at + 20) & 0xffffffffL;
        return (int) Math.max(1, Math.round((double) duration / scale));
    }

    private long clipBytesPerSecond() { return clip.length / clipSeconds(); }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "pilot-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private record Reply(int code, String type, byte[] body, String range) {}

    /** One request per connection: the request line and headers, then the reply, then close. */
    private void serve(Socket s) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String[] line = r.readLine().split(" ");
            String range = null;
            for (String h = r.readLine(); h != null && !h.isEmpty(); h = r.readLine())
                if (h.toLowerCase(Locale.ROOT).startsWith("range:")) range = h.substring(6).trim();
            int q = line[1].indexOf('?');
            String path = q < 0 ? line[1] : line[1].substring(0, q);
            Map<String, String> query = new LinkedHashMap<>();
            if (q >= 0) for (String kv : line[1].substring(q + 1).split("&")) {
                int eq = kv.indexOf('=');
                query.put(eq < 0 ? kv : kv.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            Reply reply;
            synchronized (this) {
                reply = answer(path, query, range);
            }
            String head = "HTTP/1.1 " + reply.code + (reply.code < 300 ? " OK" : " Error") + "\r\nContent-Type: " + reply.type
                    + "\r\nContent-Length: " + reply.body.length + (reply.range == null ? "" : "\r\nContent-Range: " + reply.range)
                    + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(line[0])) out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private Reply answer(String path, Map<String, String> query, String range) {
        if ("1".equals(query.get("custom")) && query.containsKey("cmd")) {
            int cmd = Integer.parseInt(query.get("cmd"));
            if (path.startsWith(MOVIE_DIR)) return movieCommand(cmd, movies.get(path.substring(MOVIE_DIR.length())));
            return command(cmd, query.get("par"), query.get("str"));
        }
        if (path.equals("/CARDV/MOVIE") || path.equals(MOVIE_DIR)) {
            StringBuilder html = new StringBuilder("<html><body><table>\n");
            for (Movie m : movies.values())
                html.append("<tr><td><a href=\"").append(MOVIE_DIR).append(m.name).append("\">").append(m.name)
                        .append("</a></td><td>").append(m.size()).append("</td></tr>\n");
            return new Reply(200, "text/html", ascii(html.append("</table></body></html>\n").toString()), null);
        }
        Movie m = path.startsWith(MOVIE_DIR) ? movies.get(path.substring(MOVIE_DIR.length())) : null;
        if (m == null) return new Reply(404, "text/plain", ascii("not found"), null);
        int size = m.size();
        Matcher rm = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "bytes=0-" : range);
        long from = rm.matches() && !rm.group(1).isEmpty() ? Long.parseLong(rm.group(1)) : 0;
        long to = rm.matches() && !rm.group(2).isEmpty() ? Math.min(size - 1, Long.parseLong(rm.group(2))) : size - 1;
        if (from >= size || from > to) return new Reply(416, "text/plain", new byte[0], "bytes */" + size);
        byte[] part = java.util.Arrays.copyOfRange(clip, (int) from, (int) to + 1);
        return new Reply(range == null ? 200 : 206, "video/quicktime", part, "bytes " + from + "-" + to + "/" + size);
    }

    private Reply movieCommand(int cmd, Movie m) {
        if (m == null) return status(cmd, "-1");
        switch (cmd) {
            case 4001:
            case 4002:
                return new Reply(200, "image/jpeg", jpeg(cmd == 4001 ? 160 : 640, cmd == 4001 ? 120 : 480), null);
            case 4005:
                int seconds = m == recording ? (int) ((System.nanoTime() - m.startedAt) / 1_000_000_000L) : clipSeconds();
                return xml("<Cmd>4005</Cmd>\n<Status>0</Status>\n<String>Length:" + seconds + " sec</String>\n");
            default:
                return status(cmd, "-256");
        }
    }

    private Reply command(int cmd, String par, String str) {
        for (int[] s : SETTINGS)
            if (s[0] == cmd) {
                int v = par == null ? -1 : Integer.parseInt(par);
                if (v < 0 || v > s[2]) return status(cmd, "-21");
                settings.put(cmd, v);
                return status(cmd, "0");
            }
        switch (cmd) {
            case 2001:
                if ("1".equals(par) && recording == null) {
                    if (freeSpace() < clip.length) return status(cmd, "-11");
                    recording = new Movie(FILE_NAME.format(now()) + String.format(Locale.ROOT, "_%03d.MOV", nextFileNumber++));
                    movies.put(recording.name, recording);
                } else if ("0".equals(par) && recording != null) {
                    recording.stoppedAt = System.nanoTime();
                    recording = null;
                }
                return status(cmd, "0");
            case 2013: case 3003: case 3004:
                if (str == null || str.isEmpty()) return status(cmd, "-21");
                strings.put(cmd, str);
                return status(cmd, "0");
            case 3005:
                setClock(LocalDate.parse(str).atTime(now().toLocalTime()));
                return status(cmd, "0");
            case 3006:
                setClock(now().toLocalDate().atTime(LocalTime.parse(str)));
                return status(cmd, "0");
            case 1003: return value(cmd, freeSpace() / (4L << 20));
            case 2009: return value(cmd, freeSpace() / Long.parseLong(VIDEO_SIZES[settings.get(2002)][3]));
            case 2016: return value(cmd, recording == null ? 0 : (System.nanoTime() - recording.startedAt) / 1_000_000_000L);
            case 3017: return value(cmd, freeSpace());
            case 3019: return value(cmd, battery);
            case 3024: return value(cmd, 1);
            case 3010:
                if (recording != null) return status(cmd, "-13");
                movies.clear();
                return status(cmd, "0");
            case 3011:
                for (int[] s : SETTINGS) settings.put(s[0], s[1]);
                return status(cmd, "0");
            case 3018: case 3021: case 3023: return status(cmd, "0");
            case 3012: return xml("<Cmd>3012</Cmd>\n<Status>0</Status>\n<String>CARDV-STANDIN-1.0</String>\n");
            case 3029: return xml("<Cmd>3029</Cmd>\n<Status>0</Status>\n<SSID>" + strings.get(3003) + "</SSID>\n<PASSPHRASE>"
                    + strings.get(3004) + "</PASSPHRASE>\n");
            case 3014: return fullStatus();
            case 3030: return videoModes();
            case 4003: {
                String name = str == null ? "" : str.substring(str.lastIndexOf('\\') + 1);
                Movie m = movies.get(name);
                if (m == null) return status(cmd, "-1");
                if (m == recording) return status(cmd, "-4");
                movies.remove(name);
                return status(cmd, "0");
            }
            default: return status(cmd, "-256");
        }
    }

    /** Every setting with its value as the status, then the record time, whose status says whether it records. */
    private Reply fullStatus() {
        StringBuilder x = new StringBuilder();
        for (int[] s : SETTINGS)
            x.append("<Cmd>").append(s[0]).append("</Cmd>\n<Status>").append(settings.get(s[0])).append("</Status>\n<Value>0</Value>\n");
        long seconds = recording == null ? 0 : (System.nanoTime() - recording.startedAt) / 1_000_000_000L;
        x.append("<Cmd>2016</Cmd>\n<Status>").append(recording == null ? 0 : 1).append("</Status>\n<Value>").append(seconds).append("</Value>\n");
        return xml(x.toString());
    }

    private Reply videoModes() {
        StringBuilder x = new StringBuilder("<Cmd>3030</Cmd>\n<Status>0</Status>\n");
        for (int i = 0; i < VIDEO_SIZES.length; i++)
            x.append("<Item>\n<Name>").append(VIDEO_SIZES[i][0]).append("</Name>\n<Index>").append(i).append("</Index>\n<Size>")
                    .append(VIDEO_SIZES[i][1]).append("</Size>\n<FrameRate>").append(VIDEO_SIZES[i][2]).append("</FrameRate>\n</Item>\n");
        return xml(x.toString());
    }

    private long freeSpace() {
        long used = 0;
        for (Movie m : movies.values()) used += m.size();
        return CARD_BYTES - used;
    }

    private LocalDateTime now() { return clock.plusNanos(System.nanoTime() - clockSetAt); }

    private void setClock(LocalDateTime t) {
        clock = t;
        clockSetAt = System.nanoTime();
    }

    private static Reply status(int cmd, String status) { return xml("<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n"); }

    private static Reply value(int cmd, long v) { return xml("<Cmd>" + cmd + "</Cmd>\n<Status>0</Status>\n<Value>" + v + "</Value>\n"); }

    private static Reply xml(String body) {
        return new Reply(200, "text/xml", ascii("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n" + body + "</Function>\n"), null);
    }

    /** A solid-colour JPEG of the given size. */
    private static byte[] jpeg(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x20, 0x40, 0xa0));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    private static byte[] resource(String name) {
        try (InputStream in = Objects.requireNonNull(PilotStandIn.class.getResourceAsStream(name), name)) {
            return in.readAllBytes();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
