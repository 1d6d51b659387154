/*
 * Keeps the cache state of each remote address (status, downloaded flag, save path, file id and
 * playback position) in a concurrent map, and writes or reads it in a versioned binary layout.
 * Setters create an entry on first use through itemFor, while the readers answer defaults for null
 * or unknown addresses without adding one. The save, load and update services call write and read,
 * and merge folds a loaded map into a live one.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remote track addresses to their cache entries, saved to and read from a cache file. Status
 * changes go to statusListener; files that the map deletes itself (see merge) are reported to
 * deleteListener.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onDeleteFinished(String fromUri, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener; anything set on it through the setters is seen by
     * every holder of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Written first by write and checked first by read, so a change to the record layout needs a
     * new number, or older files will be misread.
     */
    private static final int FILE_VERSION = 1;

    /**
     * ConcurrentHashMap lets several threads read and update entries without a lock; the listener
     * fields are volatile for the same reason.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    volatile CacheServiceHandle.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates a default entry on first use, so every setter below adds the address to the map.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    void setFileId(String fromUri, int fileId) {
        itemFor(fromUri).fileId = fileId;
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = itemFor(fromUri);
        // The listener fires only on a real change: setting the same status twice reports once.
        if (item.status != status) {
            item.status = status;
            // The volatile field is read once into a local, so the null check and the call see the
            // same listener.
            CacheServiceHandle.StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    }

    void setDownloaded(String fromUri, boolean downloaded) {
        itemFor(fromUri).downloaded = downloaded;
    }

    void setPosition(String fromUri, int millis) {
        itemFor(fromUri).position = millis;
    }

    boolean isDownloaded(String fromUri) {
        // Null and unknown addresses give false without adding an entry, unlike the setters.
        CacheItem item = (fromUri != null ? items.get(fromUri) : null);
        return item != null && item.downloaded;
    }

    String getSavePath(String fromUri) {
        CacheItem item = (fromUri != null ? items.get(fromUri) : null);
        return (item != null ? item.savePath : "");
    }

    void setSavePath(String fromUri, String path) {
        itemFor(fromUri).savePath = path;
    }

    /**
     * A file in the cache folder named after the address; the address's hash keeps two
     * addresses with the same file name apart.
     */
    String createSavePath(String fromUri) {
        // Integer.toHexString prints a negative hash as unsigned, so the prefix never has a minus
        // sign: a hash of -1 gives "ffffffff".
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + AudioCacheService.fileNameOf(fromUri)).getPath();
    }

    String getDirectory() {
        // The path is built from the external storage root and a fixed package folder, so it needs
        // no Context.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torvevio.warda.al.jazairia.app.zrikaphone/files/audio_cache").getPath();
    }

    CacheItem getItem(String fromUri) {
        CacheItem item = (fromUri != null ? items.get(fromUri) : null);
        // Unknown addresses get CacheItem.empty() instead of null, so callers can read fields
        // without a null check.
        return (item != null ? item : CacheItem.empty());
    }

    boolean contains(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * Adds the other map's entries. Where both hold an address, this map's entry stays unless
     * only the other one is downloaded; when both are downloaded to different files, the other
     * file is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            // Example: mine not downloaded and theirs downloaded, so theirs replaces mine. If both
            // are downloaded to the same path, nothing changes. The other map's item object is put
            // in as it is.
            if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                items.put(uri, theirs);
            } else if (mine.downloaded && theirs.downloaded && !mine.savePath.equals(theirs.savePath)) {
                // The path is held in a final local for the callback; StorageTask deletes it, and
                // the result goes to whichever delete listener is set when the task finishes.
                final String path = theirs.savePath;
                new StorageTask(new StorageTask.Callback() {
                    @Override
                    public void onComplete(boolean success) {
                        DeleteListener listener = deleteListener;
                        if (listener != null)
                            listener.onDeleteFinished(uri, path, success);
                    }
                }).execute(path);
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        // Layout: version, entry count, then for each entry its address, status name, downloaded
        // flag, save path, file id and position, in the exact order read expects.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            // writeUTF can't take null, so a missing path is stored as "" and comes back from read
            // as "".
            out.writeUTF(item.savePath != null ? item.savePath : "");
            out.writeInt(item.fileId);
            out.writeInt(item.position);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION)
            throw new IOException("Unknown cache file version");
        // A loaded map starts with no listeners; its owner sets them if needed.
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            try {
                // Statuses are stored by enum name, so renaming a CacheItem.Status constant makes
                // older files unreadable. An unknown name becomes an IOException, so callers
                // handle it like any other read error.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            item.downloaded = in.readBoolean();
            item.savePath = in.readUTF();
            item.fileId = in.readInt();
            item.position = in.readInt();
            // If an address appears twice in the file, the later record wins.
            map.items.put(uri, item);
        }
        return map;
    }
}
