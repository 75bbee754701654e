package app.solvotor.terindah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.solvotor.terindah.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService as the host runs it: created, sent commands, and the services it starts run
 * one instance a class, downloading from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * A command is this prefix plus a verb: START, DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE.
     */
    private static final String ACTION = "app.solvotor.terindah.AudioCache.action.";

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> statuses = new ArrayList<>();
    private Broadcasts broadcasts;
    private TestServer server;
    private AudioCacheService service;
    private String tmpdir;

    @Before
    public void setUp() throws IOException {
        broadcasts = new Broadcasts(app, AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_CANCELLED);
        // Host runs while a test waits, so the services the app starts get run in the meantime.
        broadcasts.whileWaiting = new Host();
        // The cache maps live in a static field. Clearing it gives each test the state of a new
        // process.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        tmpdir = System.getProperty("java.io.tmpdir");
        // Files made under java.io.tmpdir land in the rule's folder, which goes away after each
        // test. tearDown restores the old value.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        server = new TestServer();
        service = newService();
    }

    @After
    public void tearDown() {
        server.close();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private AudioCacheService newService() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // START comes before any other command, as the host sends it.
        created.onStartCommand(new Intent(ACTION + "START"), 0, 1);
        return created;
    }

    private Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private void command(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    /** Downloads /audio.mp3 into the cache file "cache" and waits until that is saved. */
    private String downloaded() {
        // Makes "cache" the current file, so the download is recorded in its map and saved to it.
        service.switchCurrentFile("cache");
        String uri = server.url("/audio.mp3");
        command(download(uri));
        broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED);
        // SAVED follows DOWNLOADED. Waiting for both means the map file is written before a test
        // reads it.
        broadcasts.await(AudioCacheService.BROADCAST_SAVED);
        return uri;
    }

    private List<String> statusesOf(String uri) {
        List<String> list = new ArrayList<>();
        // Status broadcasts name their URI in EXTRA_FILE. The list keeps the order they came in.
        for (Intent intent : broadcasts.received) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                list.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return list;
    }

    private static AudioCacheMap readMap(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws IOException {
        String uri = downloaded();
        // A fresh download passes through exactly these three statuses, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
        assertTrue(broadcasts.actions().contains(AudioCacheService.BROADCAST_DOWNLOADING));
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(readMap(app.getFileStreamPath("cache")).isCached(uri));
    }

    @Test
    public void aCachedUriIsNotFetchedAgain() {
        String uri = downloaded();
        // The server counts requests, so a second fetch would show up as a larger count.
        int requests = server.requests.get();
        command(download(uri));
        assertEquals(uri, broadcasts.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(requests, server.requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() {
        String uri = server.url("/slow.mp3");
        // The server holds /slow.mp3 until release, so the download is still running when it is
        // cancelled.
        assertTrue(service.download(uri));
        broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADING);
        service.cancelDownload(uri);
        broadcasts.until(() -> statusesOf(uri).contains("CANCELLED"), "not cancelled");
        // Released only after the cancel is seen, so the body never completes first.
        server.release();
        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(uri).status);
    }

    @Test
    public void aFailedDownloadIsAnError() {
        String uri = server.url("/page.html");
        service.download(uri);
        Intent error = broadcasts.await(AudioCacheService.BROADCAST_ERROR);
        // The error carries the rejected MIME type in EXTRA_FILE.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getCacheItem(uri).status);
    }

    @Test
    public void deletesACachedFile() {
        String uri = downloaded();
        File file = new File(service.getFilePath(uri));
        command(new Intent(ACTION + "DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        assertEquals(file.getPath(), broadcasts.await(AudioCacheService.BROADCAST_DELETED)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        // A deleted entry goes back to READY and is no longer cached.
        assertEquals(CacheStatus.READY, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savesAndLoadsACacheFile() {
        String uri = downloaded();
        // Cleared so the await below sees only the SAVED of this command.
        broadcasts.received.clear();
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "saved"));
        broadcasts.await(AudioCacheService.BROADCAST_SAVED);
        // A new process: nothing registered, and a new service.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        service = newService();
        // An entry gathered before any file was current goes into the first file's map.
        service.setItemPath("gathered", "");
        service.switchCurrentFile("saved");
        broadcasts.await(AudioCacheService.BROADCAST_LOADED);
        assertTrue(service.isCached(uri));
        // The entry gathered before switchCurrentFile survives the load.
        assertTrue(service.hasCacheEntry("gathered"));
        broadcasts.received.clear();
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "never"));
        // Loading a file that doesn't exist broadcasts an error rather than throwing.
        broadcasts.await(AudioCacheService.BROADCAST_ERROR);
    }

    @Test
    public void mergesAnotherCacheFileOnce() {
        String uri = downloaded();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        service = newService();
        service.switchCurrentFile("current");
        broadcasts.received.clear();
        service.loadAndMerge("cache");
        assertEquals("cache", broadcasts.await(AudioCacheService.BROADCAST_LOADED)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached(uri));
        // The merged entries go into the current file's map, not into one for "cache".
        assertTrue(AudioCacheService.getCacheMap("current").isCached(uri));
        // The merged file is deleted off the main thread, so the test polls until it is gone.
        broadcasts.until(() -> !app.getFileStreamPath("cache").exists(), "merged file kept");
        service.loadAndMerge("cache");
        // A second merge of a file already merged and deleted starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws IOException {
        service.switchCurrentFile("one");
        String uri = server.url("/audio.mp3");
        service.download(uri);
        // The current file changes before the downloader runs.
        service.switchCurrentFile("two");
        assertEquals(uri, broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The download is recorded in the map that was current when it was asked for, "one", not
        // "two".
        assertTrue(readMap(app.getFileStreamPath("one")).isCached(uri));
        // Nor does it leak into the map current when it finished.
        assertFalse(service.hasCacheEntry(uri));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientGetsTheService() {
        String uri = downloaded();
        // onBind returns a ServiceBinder, and the service it hands out is this same instance.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertTrue(bound.isCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, bound.getCacheItem(uri).status);
    }

    @Test
    public void mergeKeepsOurDownloadAndDeletesTheOtherFile() throws IOException {
        File ours = tmp.newFile("ours.mp3");
        File theirs = tmp.newFile("theirs.mp3");
        List<String> deleted = new ArrayList<>();
        // The listener records each entry a merge drops, as URI, path and completed flag.
        AudioCacheMap map = new AudioCacheMap(4, (uri, path, done) -> deleted.add(uri + " " + path + " " + done));
        AudioCacheMap other = new AudioCacheMap(4, null);
        // Both maps have a completed "song"; only other has "other".
        for (Object[] entry : new Object[][] {{map, ours, "song"}, {other, theirs, "song"}, {other, theirs, "other"}}) {
            ((AudioCacheMap) entry[0]).setFilePath((String) entry[2], ((File) entry[1]).getPath());
            ((AudioCacheMap) entry[0]).setCompleted((String) entry[2], true);
        }
        map.mergeFrom(other);
        broadcasts.until(() -> !deleted.isEmpty(), "nothing deleted");
        // On a clash our entry wins, and only the other map's file for "song" is deleted.
        assertEquals(List.of("song " + theirs.getPath() + " true"), deleted);
        assertFalse(theirs.exists());
        assertEquals(ours.getPath(), map.getFilePath("song"));
        // An entry only the other map has is taken over with its path.
        assertEquals(theirs.getPath(), map.getFilePath("other"));
    }

    @Test
    public void anEntryInFlightIsReadBackReady() throws IOException {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setStatus("queued", CacheStatus.QUEUED);
        map.setStatus("running", CacheStatus.DOWNLOADING);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()));
        // Reading back resets the in-flight statuses to READY.
        assertEquals(CacheStatus.READY, read.getStatus("queued"));
        assertEquals(CacheStatus.READY, read.getStatus("running"));
        // The entry itself is kept, not dropped.
        assertTrue(read.hasCacheEntry("running"));
    }
}
