/*
 * Handles SET_DOWNLOADED: it takes the map registered under the given file name, or reads the
 * file, or starts a new empty map if there is no file. It then marks KEY as downloaded to PATH and
 * rewrites the whole file. The extras of the request come back in the SAVED or ERROR broadcast, so
 * the sender can tell which download the reply belongs to.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the one AudioCacheService has loaded; reports SAVED or
 * ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.torvevio.warda.al.jazairia.app.zrikaphone.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without a broadcast.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // When a map is registered, the live map itself is changed, so its status listener
            // also hears the DOWNLOADED change.
            if (map == null)
                map = read(filename);
            // The path and the flag are set before the status, so a status listener that reacts to
            // DOWNLOADED already sees both.
            map.setSavePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
            }
            // Reached only after the write has finished; a bad file or a failed write leaves
            // ERROR.
            result = "AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, result, intent);
    }

    private AudioCacheMap read(String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            // A missing file gives a new map, so the first recorded download creates the file. An
            // unknown version still throws and reports ERROR.
            return new AudioCacheMap(null);
        }
    }
}
