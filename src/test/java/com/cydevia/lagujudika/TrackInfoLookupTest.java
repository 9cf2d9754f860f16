package com.cydevia.lagujudika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import host.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private final StandInHost web = new StandInHost(StandInHost.PORT, new File("stubs/www"));
    private final Host host = new Host();
    private final List<String> results = new ArrayList<>();

    /**
     * Declares Exception because the StandInHost field initializer can throw a checked exception,
     * which every constructor must then declare.
     */
    public TrackInfoLookupTest() throws Exception {
    }

    @After
    public void stopWeb() {
        // Frees the port after each test so the next one can bind it again.
        web.stop();
    }

    private void lookUpStation(String streamUrl) {
        new ShoutcastInfoTask(new StreamMetadataRetriever.Listener() {
            @Override
            public void onMetadataReceived(StreamMetadata m) {
                results.add(m.currentListeners + "," + m.status + "," + m.peakListeners + "," + m.maxListeners + ","
                        + m.uniqueListeners + "," + m.bitrate + "," + m.getSongTitle());
            }

            @Override
            public void onMetadataError(String url, int errorCode) {
                results.add(url + " " + errorCode);
            }
        }).execute(streamUrl);
        host.run();
    }

    @Test
    public void theStationStatusBecomesStreamMetadataAndFailuresReachTheListener() throws Exception {
        // Keeps one listener connected during the lookup, so the status reports one current
        // listener.
        try (InputStream listening = new URL("http://localhost:8642/stream").openStream()) {
            listening.read(new byte[100]);
            lookUpStation("http://localhost:8642/stream");
        }
        // Fields in order: current, status, peak, max and unique listeners, bitrate, song title.
        assertEquals("1,1,1,32,1,64,remote_tone", results.get(0));

        // Nothing listens on port 1, so the connection fails and the listener gets -1.
        lookUpStation("http://localhost:1/stream");
        assertEquals("http://localhost:1/stream -1", results.get(1));

        // Port 0 lets the system pick a free port.
        HttpServer garbled = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The status page is fetched from the stream's host and port whatever the stream path is;
        // a page with no status gives -3.
        garbled.createContext("/7.html", exchange -> {
            // A length of 0 sends the body chunked, of any length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html><body>not a status</body></html>".getBytes());
            }
        });
        garbled.start();
        String url = "http://localhost:" + garbled.getAddress().getPort() + "/live";
        lookUpStation(url);
        garbled.stop(0);
        assertEquals(url + " -3", results.get(2));
    }

    @Test
    public void aFileWhoseTagsCannotBeReadGivesNoDetails() {
        final List<TrackDetails> found = new ArrayList<>();
        String unreadable = "http://localhost:8642/files/unreadable.wav";
        // The shadow throws for this data source, as a file whose tags cannot be read would.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        new RemoteTrackInfoTask(found::add).execute(unreadable);
        host.run();
        // The listener is still called once, with null.
        assertNull(found.get(0));
    }
}
