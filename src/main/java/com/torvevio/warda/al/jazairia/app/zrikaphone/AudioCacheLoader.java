package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map under that name
 * (AudioCacheService.setCacheMap); reports LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * MERGE_AND_DELETE flag it was given, which tells AudioCacheService to merge the map into its
 * current one and delete the file.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.torvevio.warda.al.jazairia.app.zrikaphone.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            AudioCacheService.setCacheMap(filename, AudioCacheMap.read(in));
            result = "AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "AudioCacheLoader.broadcast.ERROR";
        }
        AudioCacheSaver.broadcast(this, result, intent);
    }
}
