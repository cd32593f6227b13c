/*
 * Turns a stream URL into a ShoutcastInfo in two stateless steps. readStatusPage derives the
 * server's /7.html address and downloads the whole body as text. parse then strips the markup and
 * splits the remaining line into six numbers and a title. The two calls are meant to be chained,
 * and parse returns null when there is nothing to parse.
 */
package com.dalrinor.topnokiaringtone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a Shoutcast server, whose body is one line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
final class ShoutcastUtils {

    private ShoutcastUtils() {
    }

    /** The status page of the server of a stream URL such as http://host:8000/;stream.mp3. */
    static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // The server answers a client that isn't a browser with the audio stream instead.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded only after it has been fully buffered, so a multi-byte character
            // split across two reads stays intact.
            return out.toString("UTF-8");
        } finally {
            // Runs even when the read fails, and only after try-with-resources has closed the
            // stream.
            connection.disconnect();
        }
    }

    /** The status line of a status page, or null when the page holds none. */
    static ShoutcastInfo parse(String html) {
        // The song title comes last and may itself hold commas.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // An empty page or an error page yields fewer than seven fields.
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // Each number is trimmed, so spaces around commas are accepted. A single field
                // that isn't a number rejects the whole line.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
    }
}
