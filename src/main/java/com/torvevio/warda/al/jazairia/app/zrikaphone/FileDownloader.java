/*
 * Runs HTTP downloads on the IntentService worker thread, one queued intent after another, and
 * reports each stage through AudioCacheSaver.broadcast with the intent that started it. Cancels
 * arrive through onStartCommand on the main thread while a download may be running. They are kept
 * in a static map from address to cancel time, which the worker checks before it starts and again
 * after each read. The progress extras are written into that same intent, so the later DOWNLOADED
 * broadcast is handed the last PROGRESS_BYTES and TOTAL_BYTES as well.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time. Reports DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE),
 * each with the extras it was started with. A CANCEL for an address stops the downloads of it
 * that started before the cancel's TIMESTAMP, and removes their partial files.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.torvevio.warda.al.jazairia.app.zrikaphone.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * Progress is reported once at least 64 KiB more has arrived; with full 8192-byte reads, that
     * is every eighth read.
     */
    private static final long PROGRESS_STEP = 64 * 1024;
    /**
     * Maps each address to its newest cancel time. The main thread writes it and the worker reads
     * it, hence the concurrent map. An entry stays after it has been used, so it also stops a
     * later download of that address whose TIMESTAMP is not newer.
     */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it reaches a download that is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without FROM_URI is dropped. One without TIMESTAMP counts from now, so it
            // stops every download of that address started up to this moment.
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri != null)
                cancels.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued to the worker, where onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancels.get(uri);
        // The comparison is inclusive: a download with TIMESTAMP 1000 is stopped by a cancel at
        // 1000 or 1500, but not by one at 900.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String path = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // A missing TIMESTAMP reads as 0, so any recorded cancel for the address stops this
        // download.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        // A download cancelled while still queued reports CANCELLED without sending DOWNLOADING
        // first.
        if (isCancelled(uri, timestamp)) {
            AudioCacheSaver.broadcast(this, "FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        AudioCacheSaver.broadcast(this, "FileDownloader.broadcast.DOWNLOADING", intent);
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 200 is accepted. Any other code, such as 206 or 404, takes the ERROR path,
            // which deletes the file.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + uri);
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". The list's entries must therefore be lower case to
            // match.
            if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
            // This is -1 when the server sends no length. In that case done never equals total,
            // and progress comes only in 64 KiB steps.
            long total = connection.getContentLengthLong();
            File parent = file.getParentFile();
            // Creates any missing folders of TO_PATH. If that fails, opening the FileOutputStream
            // throws and the ERROR path runs.
            if (parent != null)
                parent.mkdirs();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled(uri, timestamp)) {
                        // Dropping the connection first keeps the close from reading the rest.
                        connection.disconnect();
                        out.close();
                        file.delete();
                        AudioCacheSaver.broadcast(this, "FileDownloader.broadcast.CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Example with total 100000 and full reads: a report goes out at 65536, and
                    // another at 100000 because done then equals total.
                    if (done - reported >= PROGRESS_STEP || done == total) {
                        reported = done;
                        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        AudioCacheSaver.broadcast(this, "FileDownloader.broadcast.PROGRESS", intent);
                    }
                }
            }
            // Sent after the try-with-resources has closed the output, so the file is complete on
            // disk.
            AudioCacheSaver.broadcast(this, "FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // Removes any partial file. ERROR_MESSAGE is null when the exception carries no
            // message.
            file.delete();
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            AudioCacheSaver.broadcast(this, "FileDownloader.broadcast.ERROR", intent);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
