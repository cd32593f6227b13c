/*
 * Runs the track-info readers against controlled sources. AssetInfoTask and LocalTrackInfoTask get
 * their tags from ShadowMediaMetadataRetriever, which answers only for a data source registered
 * beforehand, and RemoteTrackInfoTask reads a status page from an HttpServer on loopback. Each
 * task is executed for real, and finish() waits for its background work and then runs the main
 * looper so the listener is called before the asserts. The remote listener logs each callback into
 * calls, so tests check both the order and the values.
 */
package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info readers: tags through MediaMetadataRetriever (shadowed: the tags are given to the
 * shadow for the data source the reader opens) and a Shoutcast status page served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String streamUrl;
    /**
     * Read on the server's thread when a request arrives, hence volatile; each test sets it before
     * reading.
     */
    private volatile String page;
    /**
     * A log of callbacks in order: "loaded", or the url and the error code.
     */
    private final List<String> calls = new ArrayList<>();
    private ShoutcastInfo info;

    @Before
    public void serveStatusPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the background work, then runs the delivery on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Throws if the background part fails or takes longer than 10 seconds.
        task.get(10, TimeUnit.SECONDS);
        // onPostExecute is posted to the paused main looper, so it runs only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addTags(DataSource source, String title, String artist, String album, String year) {
        // Each value is keyed by the exact DataSource, so a reader that opens a different source
        // gets no tags.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void assetTagsComeBackThroughTheAssetReader() throws Exception {
        // An asset descriptor over a small file: the shadow reads no bytes, only the source.
        File file = folder.newFile("track.mp3");
        // Offset 0 and length 100 must match the source given to addTags for the shadow to return
        // the tags.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, 100), "Tune", "Band", "Hits", "1999");
        final String[] tags = new String[4];
        AssetInfoTask task = new AssetInfoTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(String title, String album, String artist, String year) {
                tags[0] = title;
                tags[1] = album;
                tags[2] = artist;
                tags[3] = year;
            }
        });
        task.execute(asset);
        finish(task);
        // The listener's parameters come in the order title, album, artist, year, so album comes
        // before artist here.
        assertArrayEquals(new String[] {"Tune", "Hits", "Band", "1999"}, tags);
    }

    @Test
    public void urlTagsComeBackAndATrackThatCantBeOpenedHasNone() throws Exception {
        // Nothing is fetched from this URL; the shadow answers from the source registered with an
        // empty header map.
        String url = "http://127.0.0.1/track.mp3";
        addTags(DataSource.toDataSource(url, new HashMap<String, String>()), "Tune", "Band", "Hits", "1999");
        final TrackInfo[] got = new TrackInfo[2];
        LocalTrackInfoTask task = new LocalTrackInfoTask(result -> got[0] = result);
        task.execute(url);
        finish(task);
        assertEquals(Arrays.asList("Tune", "Band", "Hits", "1999"),
                Arrays.asList(got[0].title, got[0].artist, got[0].album, got[0].year));

        String missing = folder.getRoot() + "/missing.mp3";
        // Opening this path throws, and the task must still deliver a TrackInfo, with null fields
        // rather than a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        task = new LocalTrackInfoTask(result -> got[1] = result);
        task.execute(missing);
        finish(task);
        assertNull(got[1].title);
        assertNull(got[1].year);
    }

    private void readStatus() throws Exception {
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.InfoListener() {
            @Override
            public void onInfoLoaded(ShoutcastInfo result) {
                calls.add("loaded");
                info = result;
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        });
        task.execute(streamUrl);
        finish(task);
    }

    @Test
    public void statusPageComesBackAsShoutcastInfo() throws Exception {
        // Six numbers and then the title, mapped in order to 12 current listeners, 1 online, 40
        // peak, 100 max, 9 unique and 128 bitrate; the comma inside the title stays part of it.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Band - Tune, live</body></html>";
        readStatus();
        assertEquals(Arrays.asList("loaded"), calls);
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners, info.online,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Band - Tune, live", info.getSongTitle());
    }

    @Test
    public void aFailedReadReportsTheStreamAndItsCodeThenGivesTheEmptyInfo() throws Exception {
        // With no status line, onError gets the stream URL and -1, and onInfoLoaded still runs
        // with the shared empty info.
        page = "<html><body>Not a status line</body></html>";
        readStatus();
        assertEquals(Arrays.asList(streamUrl + " -1", "loaded"), calls);
        assertSame(ShoutcastInfo.empty(), info);

        calls.clear();
        // Stopping the server makes the connection fail, which is reported as -3.
        server.stop(0);
        readStatus();
        assertEquals(Arrays.asList(streamUrl + " -3", "loaded"), calls);
        assertSame(ShoutcastInfo.empty(), info);
    }
}
