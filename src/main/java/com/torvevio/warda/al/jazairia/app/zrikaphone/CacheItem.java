package com.torvevio.warda.al.jazairia.app.zrikaphone;

/**
 * The cache's entry for one remote track.
 */
class CacheItem {
    /**
     * Download states (READY to ERROR) and, for the list, playback states (PLAYING to STOPPED).
     */
    enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    Status status = Status.READY;
    boolean downloaded;
    String savePath = "";
    int fileId;
    /**
     * Playback position in milliseconds.
     */
    int position;

    static CacheItem empty() {
        return new CacheItem();
    }
}
