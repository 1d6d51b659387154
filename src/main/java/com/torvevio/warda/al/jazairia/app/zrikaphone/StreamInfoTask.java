/*
 * doInBackground reads tags with MediaMetadataRetriever on a worker thread and always releases it
 * afterwards. onPostExecute passes the result to deliver on the main thread, which either hands
 * the tags to the callback or runs TrackInfoFallback. tagsOf, release and deliver are static, so
 * they can be called without an instance.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its address; a file that can't be read shows the
 * title-and-address fallback.
 */
class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final LocalCallback callback;

    StreamInfoTask(LocalCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is the one that accepts a remote address; an empty map sends
            // no extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return tagsOf(retriever);
        } catch (RuntimeException e) {
            // A source that can't be read yields null, which deliver turns into the fallback
            // dialog.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(callback, info);
    }

    static TrackInfo tagsOf(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // When there is no year tag, the date tag is used instead; if that is also missing,
        // TrackInfo stores "".
        if (year == null)
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free.
        }
    }

    static void deliver(LocalCallback callback, TrackInfo info) {
        // Only a null result takes the fallback; a TrackInfo whose fields are all empty still goes
        // to the callback.
        if (info != null)
            callback.onInfoLoaded(info);
        else
            new TrackInfoFallback(callback.activity, callback.item).run();
    }
}
