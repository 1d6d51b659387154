package com.torvevio.warda.al.jazairia.app.zrikaphone;

/**
 * What clients of the audio cache see of it: AudioCacheService implements it, and its map tells
 * a StatusListener of each status change.
 */
interface CacheServiceHandle {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
