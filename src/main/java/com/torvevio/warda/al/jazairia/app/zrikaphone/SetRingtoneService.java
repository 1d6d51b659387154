/*
 * Runs once per start request on the IntentService's worker thread. onHandleIntent reads the item,
 * asset folder and sound type from the intent and picks the public directory for that type. It
 * then fills MediaStore columns and takes one of two paths: from Android Q on, MediaStore creates
 * the entry and the bytes go through its output stream; before Q, the file is written first and
 * then registered by its absolute path. open chooses where the bytes come from, copy streams them,
 * and mimeTypeOf supplies the MIME type. Each outcome, success or failure, ends in exactly one
 * local broadcast.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore as that kind of sound and makes it the default for the type. Reports RINGTONE_SET
 * or ERROR (with ERROR_MESSAGE) as local broadcasts.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.torvevio.warda.al.jazairia.app.zrikaphone.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Only TYPE_ALARM and TYPE_NOTIFICATION get their own folders; every other value,
            // unknown ones included, goes to Ringtones.
            String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // The same name serves as the file or display name and as the input to mimeTypeOf.
            String name = AudioCacheService.fileNameOf(item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The extension check ignores case, so a name ending ".OGG" gets audio/ogg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
            // For each of the three known types, exactly one of the IS_RINGTONE, IS_NOTIFICATION
            // and IS_ALARM flags is true, matching the folder chosen above.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore places the file, and the track is written through it.
                // The track opens first, so that one that can't be read leaves no entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                try (InputStream track = open(item, folder)) {
                    // The insert runs only after open has succeeded, because open is the
                    // try-with-resources resource.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null)
                        throw new IOException(getString(R.string.unable_to_copy_track));
                    // copy closes the output stream when it finishes.
                    copy(track, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Work continues if the folder already exists or mkdirs creates it; it fails only
                // when neither holds.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException(getString(R.string.unable_to_copy_track));
                File file = new File(dir, name);
                // FileOutputStream truncates any file of the same name, so a second set of the
                // same track replaces its bytes.
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The content URI is chosen from the file's path; the DATA column tells MediaStore
                // where the file already lies.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null)
                    throw new IOException(getString(R.string.unable_to_copy_track));
            }
            // Reached only with a non-null uri from either branch; any earlier failure jumps to
            // the catch and leaves the default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
                    (e.getMessage() != null ? e.getMessage() : getString(R.string.unable_to_copy_track)));
        }
        // IntentFilter matching requires each of the intent's categories to appear in the filter,
        // so receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track's bytes come from the playlist's assets, the cache's downloaded copy or the
     * track's address.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // With folder "tracks" and uri "a.mp3", the asset path is "tracks/a.mp3"; a null or empty
        // folder uses the uri alone.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        // The map can be null, in which case the cache check is skipped.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The file must still exist on disk, so a map entry whose file has gone falls through to
        // the network.
        if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getSavePath(item.uri)).exists())
            return new FileInputStream(cache.getSavePath(item.uri));
        // The last resort opens the address itself as a URL stream.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams close even when read or write throws.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int n;
            // The loop ends when read returns -1 at the end of the stream.
            while ((n = source.read(buffer)) > 0)
                target.write(buffer, 0, n);
        }
    }

    private static String mimeTypeOf(String name) {
        String lower = name.toLowerCase();
        // Any other name, including one with no extension, is labelled audio/mpeg.
        return (lower.endsWith(".wav") ? "audio/x-wav" : lower.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
    }
}
