/*
 * Reads the tags of one packaged asset track in doInBackground and passes the result, or null when
 * the asset can't be read, to the callback from onPostExecute through StreamInfoTask.deliver.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags; a file that can't be read shows the title-and-address fallback.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final LocalCallback callback;

    AssetInfoTask(LocalCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used; try-with-resources closes it whether or not the
        // retriever accepts it, so the caller gives up ownership of it.
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamInfoTask.tagsOf(retriever);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, because setDataSource throws
            // IllegalArgumentException for data it can't read; null then means no tags.
            return null;
        } finally {
            // The retriever is released on success and failure alike, since it holds native
            // resources.
            StreamInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        StreamInfoTask.deliver(callback, info);
    }
}
