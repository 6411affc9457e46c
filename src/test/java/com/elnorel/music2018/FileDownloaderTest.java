/*
 * Robolectric tests for downloads through AudioCacheService and FileDownloader, run against a
 * com.sun HttpServer on a free local port. The server picks its reply by path suffix: .mp3 gets
 * audio bytes, .html gets the same bytes with an HTML content type, .stream writes forever, and
 * anything else gets a 404. Every request is counted, so tests can prove whether the network was
 * touched. Tests start work with host commands or direct service calls, flush it with run, then
 * check broadcast action suffixes, extras, cache status and the file on disk.
 */
package com.elnorel.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Download, cancel and delete, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Served for both .mp3 and .html, so the only difference the client sees is the Content-Type
     * header.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    private final AudioCacheHost host = new AudioCacheHost();
    private final AudioCacheService service = this.host.start();
    /**
     * Atomic because the handler runs on server threads while the test thread reads the count.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;
    private final String base;

    public FileDownloaderTest() throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A fixed length matching AUDIO, so the client receives a complete body.
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            } else if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            } else if (path.endsWith(".stream")) {
                // Streams until the client goes away.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    while (true) {
                        out.write(AUDIO);
                        out.flush();
                        Thread.sleep(10);
                    }
                } catch (IOException | InterruptedException e) {
                    // Returns before exchange.close; the try-with-resources has already closed the
                    // body.
                    return;
                }
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        this.server.start();
        // Built from the port actually bound, since it was chosen at start.
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges.
        this.server.stop(0);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : this.host.broadcasts()) {
            // Keeps only the text after the last dot; for example "...broadcast.DOWNLOADED"
            // becomes "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private Intent last() {
        List<Intent> broadcasts = this.host.broadcasts();
        // Throws if nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String download(String name) {
        this.host.send("DOWNLOAD", "FROM_URI", this.base + name);
        return this.base + name;
    }

    @Test
    public void downloadsTheServedFile() throws IOException {
        String uri = this.download("x.mp3");
        assertTrue(this.actions().indexOf("DOWNLOADING") < this.actions().indexOf("DOWNLOADED"));
        assertEquals(uri, this.last().getStringExtra(AudioCacheHost.PREFIX + "extra.FROM_URI"));
        // The file at the recorded path holds exactly the served bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(this.service.getFilePath(uri)).toPath()));
        assertEquals(CacheStatus.DOWNLOADED, this.service.getStatus(uri));
        assertTrue(this.service.isCached(uri));
    }

    @Test
    public void offlineDownloadChangesNothing() {
        ConnectivityManager manager = (ConnectivityManager) this.host.app
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network; downloadFile must refuse, create no entry and send no request.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(this.service.downloadFile(this.base + "x.mp3", false, false));
        this.host.run();
        assertFalse(this.service.containsItem(this.base + "x.mp3"));
        assertEquals(0, this.requests.get());
    }

    @Test
    public void cachedFileIsNotFetchedAgainUnlessOverwriting() {
        String uri = this.download("x.mp3");
        String path = this.service.getFilePath(uri);
        this.download("x.mp3");
        // The second request for a cached URI is answered from the cache: no new fetch, the same
        // TO_PATH, and status READY.
        assertEquals("ALREADY_IN_CACHE", this.actions().get(this.actions().size() - 1));
        assertEquals(path, this.last().getStringExtra(AudioCacheHost.PREFIX + "extra.TO_PATH"));
        assertEquals(CacheStatus.READY, this.service.getStatus(uri));
        assertEquals(1, this.requests.get());

        // true as the second argument forces a re-fetch; the request count goes from 1 to 2 and
        // the status returns to DOWNLOADED.
        assertTrue(this.service.downloadFile(uri, true, false));
        this.host.run();
        assertEquals(2, this.requests.get());
        assertEquals(CacheStatus.DOWNLOADED, this.service.getStatus(uri));
    }

    @Test
    public void notFoundAndHtmlAnswersAreErrors() {
        // "missing.mp3.gone" ends in .gone, so the server answers 404 even though .mp3 appears in
        // the name.
        for (String name : new String[] { "missing.mp3.gone", "page.html" }) {
            String uri = this.download(name);
            assertEquals(CacheStatus.ERROR, this.service.getStatus(uri));
            assertEquals("ERROR", this.actions().get(this.actions().size() - 1));
            // Error broadcasts carry the URI under FILE, not FROM_URI.
            assertEquals(uri, this.last().getStringExtra(AudioCacheHost.PREFIX + "extra.FILE"));
            assertFalse(this.service.isCached(uri));
        }
    }

    @Test
    public void downloaderKeepsAnExistingFileWithoutOverwrite() throws IOException {
        File existing = new File(this.host.app.getFilesDir(), "kept.mp3");
        Files.write(existing.toPath(), new byte[] { 1 });
        // FileDownloader is started directly, with TO_PATH naming a file that already exists and
        // no overwrite extra given.
        Intent intent = new Intent(this.host.app, FileDownloader.class);
        intent.putExtra(AudioCacheHost.PREFIX + "extra.FROM_URI", this.base + "x.mp3");
        intent.putExtra(AudioCacheHost.PREFIX + "extra.TO_PATH", existing.getPath());
        this.host.app.startService(intent);
        this.host.run();
        assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(existing.toPath()));
        // Read from the shadow's broadcast list and filtered by FileDownloader's own ERROR action.
        Intent error = shadowOf(this.host.app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("FileDownloader.broadcast.ERROR")).findFirst().get();
        assertEquals(this.base + "x.mp3", error.getStringExtra(AudioCacheHost.PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = this.base + "live.stream";
        assertTrue(this.service.downloadFile(uri, false, false));
        // Waits until the transfer is actually running; the stream never ends on its own, so only
        // the cancel can stop it.
        this.host.runUntil(() -> this.service.getStatus(uri) == CacheStatus.DOWNLOADING);
        this.service.cancelDownload(uri);
        this.host.run();
        assertEquals(CacheStatus.CANCELLED, this.service.getStatus(uri));
        // The partly written file is removed as well.
        assertFalse(new File(this.service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesACachedFile() {
        String uri = this.download("x.mp3");
        String path = this.service.getFilePath(uri);
        // DELETE removes the file and broadcasts DELETED, carrying both the URI and the old path.
        this.host.send("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertEquals("DELETED", this.actions().get(this.actions().size() - 1));
        assertEquals(uri, this.last().getStringExtra(AudioCacheHost.PREFIX + "extra.FROM_URI"));
        assertEquals(path, this.last().getStringExtra(AudioCacheHost.PREFIX + "extra.TO_PATH"));
        assertFalse(this.service.isCached(uri));
        // A URI the cache does not know makes deleteFile return false.
        assertFalse(this.service.deleteFile(this.base + "unknown.mp3"));
    }
}
