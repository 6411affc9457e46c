/*
 * Robolectric tests that drive an AudioCacheService through an AudioCacheHost. Commands go in with
 * send, as an action name plus one optional extra. The host records the broadcasts that come back,
 * and run flushes pending work before anything is asserted. Each test gets a new host and service
 * from the field initializers, so every test starts from an empty cache. Cache files live in the
 * app's file stream directory, where the tests either check for them or plant them.
 */
package com.elnorel.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start, bind, status changes, and saving, loading and switching cache files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final AudioCacheHost host = new AudioCacheHost();
    /**
     * Initialized after host, since it is started from it; field order matters here.
     */
    private final AudioCacheService service = this.host.start();

    /**
     * Walks the recorded broadcasts from newest to oldest, so it returns the latest intent whose
     * action matches in full; for "SAVED" that is PREFIX + "AudioCache.broadcast.SAVED". When
     * there is no match it throws an AssertionError listing every broadcast seen, which fails the
     * test.
     */
    private Intent last(String broadcast) {
        List<Intent> found = this.host.broadcasts();
        for (int i = found.size() - 1; i >= 0; i--) {
            if (found.get(i).getAction().equals(AudioCacheHost.PREFIX + "AudioCache.broadcast." + broadcast)) {
                return found.get(i);
            }
        }
        throw new AssertionError("no " + broadcast + " in " + found);
    }

    private void load(String filename) {
        this.host.send("LOAD_CACHE", "FILENAME", filename);
        // Checked straight after send with no run call, so the loaded name must already be set
        // when send returns.
        assertEquals(filename, this.service.currentFileName);
    }

    @Test
    public void boundClientReadsTheCache() {
        // The binder's getService hands back the service, which a bound client then queries
        // directly.
        LocalBinder binder = (LocalBinder) this.service.onBind(new Intent(this.host.app, AudioCacheService.class));
        AudioCacheService bound = binder.getService();
        assertEquals(CacheStatus.NONE, bound.getStatus("http://unknown/a.mp3"));
        assertFalse(bound.isCached("http://unknown/a.mp3"));
        bound.setFilePath("http://h/a.mp3", "/music/a.mp3");
        assertEquals("/music/a.mp3", bound.getFilePath("http://h/a.mp3"));
    }

    @Test
    public void statusChangeIsBroadcastAndReachesTheListener() {
        List<String> heard = new ArrayList<>();
        this.service.setListener((file, status) -> heard.add(file + " " + status));
        this.service.setStatus("http://h/a.mp3", CacheStatus.QUEUED);
        // Listener and broadcast are checked only after run, so any work the status change posted
        // has executed.
        this.host.run();
        Intent intent = this.last("STATUS_CHANGE");
        assertEquals("QUEUED", intent.getStringExtra(AudioCacheHost.PREFIX + "extra.STATUS"));
        assertEquals("http://h/a.mp3", intent.getStringExtra(AudioCacheHost.PREFIX + "extra.FILE"));
        assertEquals(List.of("http://h/a.mp3 QUEUED"), heard);
    }

    @Test
    public void saveWritesTheNamedOrTheDefaultFile() {
        this.host.send("SAVE_CACHE", "FILENAME", "a.dat");
        assertEquals("a.dat", this.last("SAVED").getStringExtra(AudioCacheHost.PREFIX + "extra.FILENAME"));
        assertTrue(this.host.app.getFileStreamPath("a.dat").isFile());
        // Without a FILENAME extra the save falls back to the default name asserted below.
        this.host.send("SAVE_CACHE", null, null);
        assertEquals("com.elnorel.music2018_cache.dat",
                this.last("SAVED").getStringExtra(AudioCacheHost.PREFIX + "extra.FILENAME"));
        assertTrue(this.host.app.getFileStreamPath("com.elnorel.music2018_cache.dat").isFile());
    }

    @Test
    public void loadBringsBackWhatWasSaved() {
        this.service.setProgressStatus("http://h/a.mp3", 100, CacheStatus.DOWNLOADED);
        this.service.setFilePath("http://h/a.mp3", "/music/a.mp3");
        this.service.setFileExists("http://h/a.mp3", true);
        this.host.send("SAVE_CACHE", "FILENAME", "a.dat");
        // Status and file-exists are changed after saving, so the assertions below can only pass
        // if the load restores the saved values.
        this.service.setStatus("http://h/a.mp3", CacheStatus.ERROR);
        this.service.setFileExists("http://h/a.mp3", false);

        this.load("a.dat");
        this.last("LOADED");
        assertEquals(CacheStatus.DOWNLOADED, this.service.getStatus("http://h/a.mp3"));
        assertEquals(100, this.service.getItem("http://h/a.mp3").progress);
        assertEquals("/music/a.mp3", this.service.getFilePath("http://h/a.mp3"));
        // True only because the saved file-exists flag came back with the entry.
        assertTrue(this.service.isCached("http://h/a.mp3"));

        // A loaded entry still broadcasts its status changes.
        this.service.setStatus("http://h/a.mp3", CacheStatus.READY);
        this.host.run();
        assertEquals("READY", this.last("STATUS_CHANGE").getStringExtra(AudioCacheHost.PREFIX + "extra.STATUS"));
    }

    @Test
    public void requestFileSwitchesFilesEachKeepingItsEntries() {
        this.load("a.dat");
        this.service.setStatus("http://h/a.mp3", CacheStatus.READY);
        this.service.requestFile("b.dat");
        this.host.run();
        assertEquals("b.dat", this.service.currentFileName);
        // The new file starts without a.dat's entries.
        assertFalse(this.service.containsItem("http://h/a.mp3"));
        this.service.setStatus("http://h/b.mp3", CacheStatus.READY);

        this.service.requestFile("a.dat");
        this.host.run();
        assertEquals("a.dat", this.service.currentFileName);
        // a.dat's READY entry was set after it was loaded, so seeing it here shows the switch to
        // b.dat saved a.dat first.
        assertEquals(CacheStatus.READY, this.service.getStatus("http://h/a.mp3"));
        assertFalse(this.service.containsItem("http://h/b.mp3"));
    }

    @Test
    public void failedSaveStillLoadsTheRequestedFile() {
        this.load("a.dat");
        // A directory now sits at a.dat's path, so saving it during the switch fails.
        assertTrue(this.host.app.getFileStreamPath("a.dat").mkdirs());
        this.service.requestFile("b.dat");
        this.host.run();
        // The failed save is broadcast as ERROR, yet the switch to b.dat still completes.
        this.last("ERROR");
        assertEquals("b.dat", this.service.currentFileName);
    }

    @Test
    public void destroySavesTheCurrentFile() {
        this.load("a.dat");
        this.service.setStatus("http://h/a.mp3", CacheStatus.READY);
        this.host.destroy(AudioCacheService.class);
        // A fresh instance, so the READY status below can only come from the file written when the
        // service was destroyed.
        AudioCacheService again = this.host.start();
        this.host.send("LOAD_CACHE", "FILENAME", "a.dat");
        assertEquals(CacheStatus.READY, again.getStatus("http://h/a.mp3"));
    }

    @Test
    public void unreadableFileIsAnErrorAndAnotherFileStillLoads() throws Exception {
        File bad = this.host.app.getFileStreamPath("bad.dat");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        this.host.send("LOAD_CACHE", "FILENAME", "bad.dat");
        this.last("ERROR");
        // The unreadable file does not become the current file.
        assertEquals("", this.service.currentFileName);
        // The service still loads a good file after the failure.
        this.load("a.dat");
    }
}
