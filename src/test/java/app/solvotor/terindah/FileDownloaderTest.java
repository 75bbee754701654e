package app.solvotor.terindah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/**
 * FileDownloader started with intents, its worker fetching from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private TestServer server;
    private File target;

    @Before
    public void setUp() throws IOException {
        // Made first because its constructor resets LocalBroadcastManager's static instance;
        // anything registered before that would no longer receive.
        broadcasts = new Broadcasts(app, FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
        server = new TestServer();
        // A plain file path; the error and cancel tests check afterwards that nothing was written
        // here.
        target = new File(app.getCacheDir(), "song.mp3");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A null path leaves out the source URI, which the invalid-parameters test relies on.
     * "text/html" is the one unacceptable MIME type, so the reply for /page.html counts as an
     * error. The destination may be a file or a directory.
     */
    private Intent request(String path, File to) {
        Intent intent = new Intent(app, FileDownloader.class);
        if (path != null) {
            intent.putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path));
        }
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // startCommand gets start id 1; the returned controller lets a test send later commands to
        // the same service instance with withIntent.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsAndReportsEachStep() throws IOException {
        // "tag" is not a FileDownloader extra; the test checks that it comes back on the
        // DOWNLOADED broadcast with the request's other extras.
        start(request("/audio.mp3", target).putExtra("tag", "mine"));
        Intent downloaded = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        // The whole list must match, so exactly one PROGRESS broadcast falls between DOWNLOADING
        // and DOWNLOADED.
        assertEquals(java.util.Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED),
                broadcasts.actions());
        // Index 1 is the PROGRESS broadcast, by the order asserted just above.
        Intent progress = broadcasts.received.get(1);
        assertEquals(TestServer.AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("mine", downloaded.getStringExtra("tag"));
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void savesIntoADirectoryUnderAGuessedName() throws IOException {
        File directory = new File(app.getCacheDir(), "downloads");
        // The destination exists as a directory, so the downloader names the file itself; for
        // "/audio.mp3" the expected name is "audio.mp3".
        directory.mkdirs();
        start(request("/audio.mp3", directory));
        File saved = new File(broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED)
                .getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(new File(directory.getAbsoluteFile(), "audio.mp3"), saved);
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void keepsAnExistingFileWhenNotOverwriting() throws IOException {
        // The 3-byte file already exists; with overwriting off, DOWNLOADED is still sent, but the
        // server counts zero requests and the bytes are untouched.
        Files.write(target.toPath(), new byte[] {1, 2, 3});
        start(request("/audio.mp3", target).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(0, server.requests.get());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void anHtmlReplyOrAnHttpErrorIsAnErrorAndLeavesNoFile() {
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            // Cleared each round so that await and the assertions see only this path's broadcasts.
            broadcasts.received.clear();
            start(request(path, target));
            Intent error = broadcasts.await(FileDownloader.BROADCAST_ERROR);
            assertNotNull(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            assertFalse(broadcasts.actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
            assertFalse(target.exists());
        }
    }

    @Test
    public void noUriIsAnInvalidParametersError() {
        start(request(null, target));
        Intent error = broadcasts.await(FileDownloader.BROADCAST_ERROR);
        // Compared with the exact string resource, not just checked for presence.
        assertEquals(app.getString(R.string.error_invalid_parameters),
                error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancellingTheRunningDownloadLeavesNoFile() {
        ServiceController<FileDownloader> controller = start(request("/slow.mp3", target));
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADING);
        // The cancel names the same source URI as the running download and goes to the same
        // instance as start id 2.
        Intent cancel = new Intent("app.solvotor.terindah.FileDownloader.action.CANCEL")
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/slow.mp3"));
        controller.withIntent(cancel).startCommand(0, 2);
        // The server is released only after the cancel has been delivered, so the cancel arrives
        // while the /slow.mp3 download is still under way.
        server.release();
        broadcasts.await(FileDownloader.BROADCAST_CANCELLED);
        // The worker sends CANCELLED again once the download has stopped.
        broadcasts.received.clear();
        // After the clear, find can only match a new CANCELLED broadcast, not the first one again.
        broadcasts.await(FileDownloader.BROADCAST_CANCELLED);
        assertFalse(target.exists());
        // The cancel itself is no request: the only error is the one queued after it.
        controller.withIntent(request(null, target).putExtra("tag", "after")).startCommand(0, 3);
        // Waits for the broadcast that carries the "tag" extra, which only this third request has,
        // and not merely for any ERROR.
        broadcasts.until(() -> broadcasts.received.stream().anyMatch(i -> i.hasExtra("tag")), "no error");
        // The count covers every broadcast recorded since the clear before the second CANCELLED
        // wait.
        assertEquals(1, Collections.frequency(broadcasts.actions(), FileDownloader.BROADCAST_ERROR));
    }
}
