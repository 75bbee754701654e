package app.solvotor.terindah;

/**
 * What AudioCacheService offers those who follow its cache.
 */
public interface AudioCacheApi {

    /**
     * Told each status that an entry of the cache is given.
     */
    interface StatusListener {
        /**
         * Called on the thread that set the status, after the map's lock is released, so it may
         * call back into the map.
         */
        void onStatusChanged(String sourceUri, CacheItem.CacheStatus status);
    }
}
