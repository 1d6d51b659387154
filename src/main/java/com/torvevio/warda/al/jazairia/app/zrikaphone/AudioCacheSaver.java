/*
 * Saves the cache map registered under a file name to an app-private file and reports SAVED or
 * ERROR by local broadcast. Its two static helpers, broadcast and showForeground, are also used by
 * the loader and the updater services. The map has to be registered through
 * AudioCacheService.setCacheMap before the save request is handled; if none is registered, the
 * result is ERROR.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.setCacheMap) to that app
 * file; reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.torvevio.warda.al.jazairia.app.zrikaphone.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService show the cache's notification while they run.
     */
    static void showForeground(Service service) {
        // Runs only from Android O on, where a service started with startForegroundService has to
        // call startForeground; on earlier versions nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build());
        }
    }

    static void broadcast(Service service, String action, Intent extras) {
        // The action is PREFIX plus the given name, for example PREFIX +
        // "AudioCacheSaver.broadcast.SAVED". Every extra of the request is copied, so receivers
        // can match the reply to FILENAME.
        Intent intent = new Intent(PREFIX + action);
        intent.putExtras(extras);
        // An intent's categories must all appear in a receiver's filter, so receivers have to
        // register their filters with CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, so the service is in the foreground before the first intent is
        // handled.
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a missing map and a failed write both report ERROR.
        String result = "AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the whole file. The stream is closed by try-with-resources
            // before the result is broadcast.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
                result = "AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, result, intent);
    }
}
