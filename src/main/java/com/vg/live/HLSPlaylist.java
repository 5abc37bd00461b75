/*
 * Parses M3U8 text one trimmed line at a time into a single HLSPlaylist. Each #EXT-X-STREAM-INF
 * line opens a pending Variant, and the next URI line completes it. A URI line with no pending
 * variant becomes a Media entry instead. Tag values come from the value helper, and any malformed
 * number makes the whole parse return null rather than a partial playlist.
 */
package com.vg.live;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed M3U8: a master playlist fills variantList, a media playlist fills mediaList,
 * targetDuration (seconds) and mediaSequence.
 */
public class HLSPlaylist {
    /**
     * Captures only the height of a WIDTHxHEIGHT attribute; for RESOLUTION=1280x720, group 1 is
     * 720.
     */
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=\\d+x(\\d+)");

    public final List<Variant> variantList = new ArrayList<>();
    public final List<Media> mediaList = new ArrayList<>();
    public long targetDuration;
    public int mediaSequence;

    public static class Variant {
        public int height;
        public String uri;
    }

    public static class Media {
        public String url;
    }

    /**
     * Returns null when text is not an M3U8 playlist.
     */
    public static HLSPlaylist parseM3U8(String text) {
        if (text == null || !text.trim().startsWith("#EXTM3U")) {
            return null;
        }
        HLSPlaylist playlist = new HLSPlaylist();
        // Holds a stream-info tag until its URI line arrives; a second tag before any URI replaces
        // it, and the first is lost.
        Variant pendingVariant = null;
        try {
            for (String raw : text.split("\\r?\\n")) {
                String line = raw.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    // Rounded up, so a fractional duration is never shortened: 9.2 becomes 10.
                    playlist.targetDuration = (long) Math.ceil(Double.parseDouble(value(line)));
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    playlist.mediaSequence = Integer.parseInt(value(line));
                } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    pendingVariant = new Variant();
                    Matcher m = RESOLUTION.matcher(line);
                    if (m.find()) {
                        pendingVariant.height = Integer.parseInt(m.group(1));
                    }
                } else if (!line.startsWith("#")) {
                    if (pendingVariant != null) {
                        pendingVariant.uri = line;
                        playlist.variantList.add(pendingVariant);
                        pendingVariant = null;
                    } else {
                        Media media = new Media();
                        media.url = line;
                        playlist.mediaList.add(media);
                    }
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return playlist;
    }

    /**
     * Everything after the first colon, trimmed: "#EXT-X-MEDIA-SEQUENCE: 42" gives "42".
     */
    private static String value(String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }
}
