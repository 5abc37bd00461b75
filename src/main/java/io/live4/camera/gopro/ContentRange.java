package io.live4.camera.gopro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Content-Range header: "bytes start-end/total", total "*" when unknown.
 */
public class ContentRange {
    private static final Pattern RANGE = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)");

    public final long start;
    public final long end;
    private final long totalLength;

    ContentRange(long start, long end, long totalLength) {
        this.start = start;
        this.end = end;
        this.totalLength = totalLength;
    }

    /** Throws IllegalArgumentException for anything but a byte range. */
    public static ContentRange parseContentRange(String header) {
        Matcher m = RANGE.matcher(header.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("bad Content-Range: " + header);
        }
        String total = m.group(3);
        return new ContentRange(Long.parseLong(m.group(1)), Long.parseLong(m.group(2)),
                "*".equals(total) ? -1 : Long.parseLong(total));
    }

    public long getCount() {
        return end - start + 1;
    }

    public long getStart() {
        return start;
    }

    /** The whole file's length, -1 when the server does not know it yet. */
    public long getTotalLength() {
        return totalLength;
    }
}
