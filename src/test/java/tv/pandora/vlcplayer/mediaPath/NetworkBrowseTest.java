/*
 * Tests network discovery and browsing of the media-path plugin against a simulated Dart side.
 * Each test starts from the reset that MediaPathPluginTest does, sends method calls on channel CH
 * and reads back, in order, the events the plugin emits. A configured server comes back as a
 * medialibrary device event. A browse comes back as one contents event followed by a browse.end
 * event that carries success or a failure status. webDav runs a local HTTP server that answers
 * every request with a fixed WebDAV multistatus listing, gated by requiredAuth, so wdav browsing
 * can be checked with and without credentials.
 */
package tv.pandora.vlcplayer.mediaPath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.pandora.vlcplayer.mediaPath.MediaPathPluginTest.CH;
import static tv.pandora.vlcplayer.mediaPath.MediaPathPluginTest.map;
import static tv.pandora.vlcplayer.mediaPath.MediaPathPluginTest.next;
import static tv.pandora.vlcplayer.mediaPath.MediaPathPluginTest.root;
import static tv.pandora.vlcplayer.mediaPath.MediaPathPluginTest.started;
import static tv.pandora.vlcplayer.mediaPath.MediaPathPluginTest.write;

import com.sun.net.httpserver.HttpServer;
import com.weltabex.DartSide;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.LibVLC;

import tv.pandora.vlcplayer.mediaPath.NetworkManager.Discoverers.VLCMediaDiscoverer;
import tv.pandora.vlcplayer.mediaPath.NetworkManager.NetworkDiscovery;

@RunWith(RobolectricTestRunner.class)
public class NetworkBrowseTest {
    @Before
    public void fresh() throws Exception {
        // Reuses MediaPathPluginTest's own per-test reset, so both test classes start from the
        // same plugin and storage state.
        new MediaPathPluginTest().fresh();
    }

    @Test
    public void releaseAfterStopAndSharedEngine() throws Exception {
        // The discoverer gives back only the reference it took; its creator keeps its own.
        LibVLC vlc = new LibVLC(RuntimeEnvironment.getApplication());
        // The discoverer is built on vlc and released at once, while vlc itself is never released
        // by the test.
        new VLCMediaDiscoverer(vlc, RuntimeEnvironment.getApplication(), "k").release();
        // The wait gives a release that finishes on another thread time to complete before vlc is
        // checked.
        Thread.sleep(500);
        assertFalse(vlc.isReleased());
        // Teardown after the user stopped scanning.
        NetworkDiscovery discovery = new NetworkDiscovery(RuntimeEnvironment.getApplication());
        // Calls go in the order start, stop, release; release must still work when discovery was
        // already stopped.
        discovery.startDiscovery(null);
        discovery.stopDiscovery();
        discovery.release();
    }

    @SuppressWarnings("unchecked")
    static List<String> contents(DartSide app, String field) {
        List<String> out = new ArrayList<>();
        for (Object row : (List<Object>) next(app, "mediaPath.network.contents").get("contents"))
            out.add(String.valueOf(((Map<String, Object>) row).get(field)));
        return out;
    }

    @Test
    public void discoveryAndEngineBrowse() throws Exception {
        DartSide app = started();
        // Stop before start has nothing to stop.
        assertNull(app.result(CH, "network.discovery.stop", null));
        app.result(CH, "network.discovery.start", map("serverList", new ArrayList<>(Arrays.asList(
                map("scheme", "smb", "server", "127.0.0.1", "home", "/share", "title", "NAS")))));
        Map<?, ?> device = (Map<?, ?>) next(app, "mediaPath.medialibrary.add.device").get("mountpoint");
        assertEquals("NAS", device.get("title"));
        assertEquals("smb://127.0.0.1/share", device.get("rootpath"));
        assertEquals(1, device.get("is_network"));
        assertNull(app.result(CH, "network.discovery.stop", null));

        // A local folder is listed by the engine (after stop: browse makes its own instance).
        File dir = new File(root(), "Share");
        write(new File(dir, "a.mp4"), new byte[3]);
        write(new File(dir, "cover.jpg"), new byte[3]);
        new File(dir, "sub").mkdirs();
        // Browsing a file URL after discovery was stopped checks that browse does not depend on
        // the discovery engine still being alive.
        app.result(CH, "network.browse", map("deviceId", 1, "parentFolderId", 4, "path", "file://" + dir, "userId", null, "password", null));
        List<String> paths = contents(app, "path");
        // Three entries are on disk but two are listed: the video and the folder come back, and
        // cover.jpg is left out.
        assertEquals(2, paths.size());
        // The check uses endsWith because the listed path may carry a prefix such as the file
        // scheme; a.mp4 is expected before sub.
        assertTrue(paths.get(0).endsWith(dir + "/a.mp4") && paths.get(1).endsWith(dir + "/sub"));
        assertEquals(true, next(app, "mediaPath.network.browse.end").get("success"));

        // A scheme the engine cannot open ends as a failed connect.
        app.result(CH, "network.browse", map("deviceId", 1, "parentFolderId", 4, "path", "ftp://127.0.0.1:1/x", "userId", null, "password", null));
        Map<String, Object> end = next(app, "mediaPath.network.browse.end");
        // Nothing listens on port 1, yet the failure is reported as DEVICE_NEED_LOGIN rather than
        // as a separate connection status.
        assertEquals(false, end.get("success"));
        assertEquals("DEVICE_NEED_LOGIN", end.get("status"));
    }

    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; null
     * lets every request through.
     */
    static volatile String requiredAuth;

    static HttpServer webDav() throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // The expected header is "Basic " plus the Base64 of "user:password"; a missing or
            // different header gets a 401 challenge with no body (length -1).
            if (requiredAuth != null && !("Basic " + Base64.getEncoder().encodeToString(requiredAuth.getBytes())).equals(auth)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"dav\"");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            String base = exchange.getRequestURI().getPath();
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">");
            // The root lists itself, the folder Movies/, clip.mp4 and notes.doc; any other path
            // lists itself and song.mp3.
            String[][] entries = base.equals("/") ? new String[][]{{"/", "d"}, {"/Movies/", "d"}, {"/clip.mp4", "f"}, {"/notes.doc", "f"}}
                    : new String[][]{{base, "d"}, {base + "song.mp3", "f"}};
            for (String[] e : entries) {
                // Folders carry a collection resource type; files carry a content length of 1234
                // instead.
                xml.append("<d:response><d:href>").append(e[0]).append("</d:href><d:propstat><d:prop><d:resourcetype>")
                        .append(e[1].equals("d") ? "<d:collection/>" : "").append("</d:resourcetype>")
                        .append(e[1].equals("d") ? "" : "<d:getcontentlength>1234</d:getcontentlength>")
                        .append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
            }
            byte[] body = xml.append("</d:multistatus>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            // 207 Multi-Status is sent with the exact body length so the client knows where the
            // XML ends.
            exchange.sendResponseHeaders(207, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void webDavBrowse() throws Exception {
        HttpServer server = webDav();
        try {
            DartSide app = started();
            String root = "wdav://127.0.0.1:" + server.getAddress().getPort() + "/";
            requiredAuth = null;
            app.result(CH, "network.browse", map("deviceId", 2, "parentFolderId", 0, "path", root, "userId", null, "password", null));
            // The self entry of the root and notes.doc are dropped, which leaves the folder and
            // the video in server order.
            assertEquals(Arrays.asList(root + "Movies/", root + "clip.mp4"), contents(app, "path"));
            assertEquals(true, next(app, "mediaPath.network.browse.end").get("success"));

            requiredAuth = "user:secret";
            app.result(CH, "network.browse", map("deviceId", 2, "parentFolderId", 9, "path", root + "Movies/", "userId", "user", "password", "secret"));
            List<String> mrls = contents(app, "mrl");
            // The mrl is the playable address: the wdav path maps to plain http on the same host
            // and port.
            assertEquals(Arrays.asList("http://127.0.0.1:" + server.getAddress().getPort() + "/Movies/song.mp3"), mrls);
            // This drains the end event so the next browse reads its own end event and not this
            // one.
            next(app, "mediaPath.network.browse.end");

            // A wrong password makes the server answer 401, which must end as DEVICE_NEED_LOGIN.
            app.result(CH, "network.browse", map("deviceId", 2, "parentFolderId", 0, "path", root, "userId", "user", "password", "wrong"));
            Map<String, Object> end = next(app, "mediaPath.network.browse.end");
            assertEquals(false, end.get("success"));
            assertEquals("DEVICE_NEED_LOGIN", end.get("status"));
        } finally {
            // stop(0) closes the port at once, even when an assertion failed.
            server.stop(0);
        }
    }
}
