/*
 * Static helpers for building lists and maps, preparing files, parsing URIs and XML, converting
 * IPv4 addresses to and from ints, coercing objects to numbers and naming MP4 fourccs; the methods
 * are independent except toInt and toLong, which all end in the two-argument toLong.
 */
package com.vg.util;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Utils {

    @SafeVarargs
    public static <T> List<T> list(T... items) {
        // Returns a new mutable ArrayList that is independent of the varargs array.
        List<T> result = new ArrayList<>(items.length);
        for (T t : items) {
            result.add(t);
        }
        return result;
    }

    /**
     * A copy of items; null gives an empty list.
     */
    public static <T> List<T> list(Iterable<T> items) {
        List<T> result = new ArrayList<>();
        if (items != null) {
            for (T t : items) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Alternating keys and values, kept in order: map("a", "1", "b", "2").
     */
    public static Map<String, String> map(String... kv) {
        if (kv.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of key/value arguments: " + kv.length);
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            result.put(kv[i], kv[i + 1]);
        }
        return result;
    }

    public static File mkdirs(File dir) {
        // The boolean result is not checked; dir is returned either way so the call can be
        // chained.
        dir.mkdirs();
        return dir;
    }

    /**
     * Makes f readable, writable and executable by everyone.
     */
    public static File rwx(File f) {
        // The false second argument is what extends each permission beyond the owner; the results
        // are not checked.
        f.setReadable(true, false);
        f.setWritable(true, false);
        f.setExecutable(true, false);
        return f;
    }

    public static URI parseURI(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            // Converts the checked URISyntaxException into an unchecked one while keeping it as
            // the cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static Document parseXml(InputStream in) {
        try {
            // A fresh default factory is made on each call; any parser or I/O failure becomes a
            // RuntimeException that names the cause.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new RuntimeException("cant parse xml: " + e, e);
        }
    }

    /**
     * The text content of node, or null for a null node.
     */
    public static String text(Node node) {
        return node == null ? null : node.getTextContent();
    }

    /**
     * Little-endian, like Android's WifiInfo and DhcpInfo: {10, 5, 5, 9} gives 0x0905050a.
     */
    public static int toIPInt(byte[] address) {
        // Masking with 0xff stops sign extension: octet 200 is -56 as a byte and would otherwise
        // set all the upper bits.
        return (address[0] & 0xff)
                | (address[1] & 0xff) << 8
                | (address[2] & 0xff) << 16
                | (address[3] & 0xff) << 24;
    }

    /**
     * Inverse of toIPInt: the low byte is the first octet.
     */
    public static InetAddress toInetAddress(int ip) {
        // Unsigned shifts followed by byte casts keep only the wanted octet; a 4-byte array is a
        // legal IPv4 length, so getByAddress does not throw here.
        byte[] address = {(byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24)};
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int toInt(Object o) {
        return toInt(o, 0);
    }

    /**
     * Numbers are truncated, strings parsed (as decimals if need be); null or anything unparsable
     * gives dflt.
     */
    public static int toInt(Object o, int dflt) {
        // Numbers use intValue directly; everything else goes through toLong and is then narrowed,
        // so "3000000000" wraps to a negative int.
        return o instanceof Number ? ((Number) o).intValue() : (int) toLong(o, dflt);
    }

    public static long toLong(Object o) {
        return toLong(o, 0L);
    }

    public static long toLong(Object o, long dflt) {
        if (o == null) {
            return dflt;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        // Other types use their trimmed toString: " 42 " gives 42, "2.7" fails parseLong and
        // becomes 2 through parseDouble truncation, and "abc" gives dflt.
        String s = o.toString().trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return dflt;
            }
        }
    }

    /**
     * Big-endian, as in MP4 box types: 0x6d6f6f76 gives "moov".
     */
    public static String intToFourcc(int fourcc) {
        // Each shift and mask takes one byte, high byte first, as a char; bytes above 0x7f become
        // Latin-1 characters.
        char[] c = {(char) (fourcc >>> 24 & 0xff), (char) (fourcc >>> 16 & 0xff), (char) (fourcc >>> 8 & 0xff), (char) (fourcc & 0xff)};
        return new String(c);
    }
}
