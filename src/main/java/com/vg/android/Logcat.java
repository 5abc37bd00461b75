/*
 * Dumps the current device log once, through "logcat -d", which prints the buffer and exits, into
 * a gzip-compressed file at the given path.
 */
package com.vg.android;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class Logcat {
    public static void toFile(File dst) throws IOException {
        InputStream in = null;
        GZIPOutputStream out = null;
        try {
            out = new GZIPOutputStream(new FileOutputStream(dst));
            Process process = Runtime.getRuntime().exec("logcat -d");
            in = new BufferedInputStream(process.getInputStream());
            IOUtils.copy(in, out);
        } finally {
            // Both streams are closed quietly even when the process fails to start, and closing
            // the gzip stream writes its trailer.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
