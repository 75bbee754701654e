package app.solvotor.terindah;

/**
 * One entry of an audio cache: where the audio of a source URI is kept and how its download
 * stands.
 */
public class CacheItem {

    /**
     * READY is also what an unknown URI reports, and what a saved QUEUED or DOWNLOADING entry
     * reads back as.
     */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The cached file, or "" when there is none yet. */
    public String filePath = "";
    public CacheStatus status = CacheStatus.READY;
    /** The progress of the download. */
    public int progress;
    /** Whether the download completed, so that the file holds the whole audio. */
    public boolean completed;

    /**
     * The item of a URI that the cache does not know.
     */
    public static CacheItem empty() {
        // Each call returns a new item, so changing it touches no other entry.
        return new CacheItem();
    }
}
