package io.live4.camera.pilot;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import rx.functions.Func1;

/**
 * A multipart body read as it streams (an MJPEG feed never ends): each part, as a javax.mail
 * MimeBodyPart, goes to the callback as soon as its closing boundary has arrived.
 */
public class MimeMultipart {
    private final DataSource dataSource;

    public MimeMultipart(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Hands each part to the callback until it answers false or the body ends. */
    public void parse(Func1<BodyPart, Boolean> onPart) throws MessagingException {
        try (InputStream in = new BufferedInputStream(dataSource.getInputStream())) {
            String boundary = readLine(in);
            while (boundary != null && !boundary.startsWith("--")) boundary = readLine(in);
            if (boundary == null) return;
            byte[] delimiter = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            while (true) {
                InternetHeaders headers = new InternetHeaders(in);
                byte[] body = new byte[64 * 1024];
                int n = 0, b;
                while ((b = in.read()) >= 0) {
                    if (n == body.length) body = Arrays.copyOf(body, n * 2);
                    body[n++] = (byte) b;
                    if (endsWith(body, n, delimiter)) break;
                }
                if (b < 0) return;
                byte[] content = Arrays.copyOf(body, n - delimiter.length);
                if (!onPart.call(new MimeBodyPart(headers, content))) return;
                String rest = readLine(in);
                if (rest == null || rest.startsWith("--")) return;
            }
        } catch (IOException e) {
            throw new MessagingException("multipart read failed", e);
        }
    }

    private static boolean endsWith(byte[] buf, int n, byte[] tail) {
        if (n < tail.length) return false;
        for (int i = 0; i < tail.length; i++)
            if (buf[n - tail.length + i] != tail[i]) return false;
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') if (b != '\r') line.append((char) b);
        return b < 0 && line.length() == 0 ? null : line.toString();
    }
}
