/*
 * Keeps an in-memory map of audio entries keyed by source address, downloads their files through a
 * separate downloader service, and persists the map through saver, loader and updater services.
 * Requests arrive as onStartCommand actions or as direct calls through the binder. Results come
 * back as local broadcasts to four inner receivers registered in onCreate, which update entry
 * status and re-broadcast them under the AudioCache action names. A counter of active downloads
 * keeps the service in the foreground with a progress notification; when it drops to zero, the map
 * is saved if it changed since the last completed save. Maps for each cache filename sit in a
 * static table that the helper services read by name.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceHandle {

    // ===== Private fields ==========
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty when none. The saver receiver acts
     * only on replies whose FILENAME equals it, and startSave refuses to start a second save under
     * the same name.
     */
    private String savingFile;

    // @todo private
    String currentFile = "";
    /**
     * Filename the saver receiver loads once the running save ends, whether it succeeded, was
     * cancelled or failed. It is cleared after that load starts, and also by loadFile or the
     * loader receiver when that name loads another way.
     */
    private String queuedFile = "";

    /**
     * Name of the cache file whose load is in flight, or empty when none. loadFile skips a request
     * for this same name, and each loader reply for it resets the field to empty.
     */
    private String loadingFile;
    /**
     * Receives loader replies, including the MERGE_AND_DELETE ones handled by mergeCache.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Milliseconds of the start of the last completed save and of the last change. hasChanges
     * compares the two.
     */
    private long lastSaveMillis;
    /**
     * Set by startSave when the saver is launched. markSaved copies this start time, not the
     * finish time, into lastSaveMillis.
     */
    private long saveStartMillis;
    /**
     * Stamped by markChanged on every status callback, position update and successful load, and
     * read only by hasChanges.
     */
    private long lastChangeMillis;
    /**
     * Assigned in onCreate. Every broadcast and receiver registration goes through it, so none of
     * them work before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Receives downloader progress and results; the reply's AUDIO_CACHE_FILENAME decides which
     * cache map a result belongs to.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads currently holding the service in the foreground. download increments it,
     * and each finish, cancel, error or early exit decrements it through decrementDownloads, which
     * clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Used to post progress updates under the same id that startForeground uses.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Receives replies from the updater, which records finished downloads into a cache file that
     * is not the active one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Addresses handed to the downloader and not yet finished. It is created on first add and set
     * back to null when the last entry is removed.
     */
    private Set<String> pendingDownloads;

    // cacheMaps
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Extra listener called after each STATUS_CHANGE broadcast when it is non-null.
     */
    private CacheServiceHandle.StatusListener listener;

    /**
     * Turns deletions reported by the map into DELETED or ERROR broadcasts. It is attached to
     * every map the service adopts and detached in onDestroy.
     */
    private final AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteFinished(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field initialiser gives a map even before onCreate. onCreate replaces it only when it is
     * null or the shared EMPTY instance, and onDestroy nulls it, which is why the public methods
     * check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached to the active map as its status listener. Each change marks the map dirty and then
     * broadcasts STATUS_CHANGE with the status name and the address.
     */
    private CacheServiceHandle.StatusListener statusCallback = new CacheServiceHandle.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Stamping first means the next change-gated save, such as the one run when downloads
            // reach zero, writes this status.
            markChanged();

            Intent intent = new Intent();

            intent.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.STATUS", status.name());
            intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILE", fromUri);

            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };


    // ===== Public methods ==========

    public final void setFileId(String fromUri, int fileId) {
        // The map is null after onDestroy, so these pass-through setters then do nothing.
        if (cacheMap != null) {
            cacheMap.setFileId(fromUri, fileId);
        }
    }

    /**
     * The active map carries statusCallback as its status listener, so status changes reach the
     * broadcast path from there.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Records whether the file is on disk. It does not touch the entry's status.
     */
    public final void setDownloaded(String fromUri, boolean isSaved) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, isSaved);
        }
    }

    /**
     * Returns true when the address is already pending, already cached with its file present, or
     * handed to the downloader. It returns false when the map is gone, the address is null or
     * empty, or no network is available. Every path past the first check increments
     * activeDownloads once, and every path except the hand-off releases that increment before
     * returning.
     */
    public final boolean download(String fromUri, boolean deleteIfExists, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for an address still pending returns before the counter is touched, so
        // each pending address holds at most one increment from here.
        if (isDownloading(fromUri)) {
            return true;
        }

        // Show a notification as a foreground service
        final Notification notification = getNotificationBuilder().setContentText("").build();
        // Each increment is released by one decrementDownloads call when a download finishes, is
        // cancelled or fails, or when the cache and network checks below end it.
        activeDownloads++;
        // The service goes foreground before any check. PROGRESS updates later post to this same
        // notification id.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // The disk check is skipped when deleteIfExists is true. If the map says downloaded
            // but the file is gone, execution falls through and downloads the file again.
            if (!deleteIfExists && cacheMap.isDownloaded(fromUri)) {
                String savePath = cacheMap.getSavePath(fromUri);
                File saveFile = new File(savePath);

                if (saveFile.exists()) {
                    // A cache hit ends with status READY and an ALREADY_IN_CACHE broadcast
                    // carrying the path; decrementDownloads then releases the increment taken
                    // above.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();

                    intent.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI", fromUri);
                    intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TO_PATH", savePath);
                    broadcastManager.sendBroadcast(intent);
                    decrementDownloads();
                    return true;
                }
            }

            // Without a network the entry's status is left unchanged, and the method falls through
            // to the decrement at the end and returns false.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                String localDir = cacheMap.getDirectory();
                File dir = new File(localDir);
                // Creates the cache directory so the downloader can write into it; the result of
                // mkdirs is not checked.
                dir.mkdirs();
                // The new path is stored on the entry first, and the extra below reads it back
                // from the map.
                String savePath = cacheMap.createSavePath(fromUri);

                cacheMap.setSavePath(fromUri, savePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI", fromUri);
                intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TO_PATH", cacheMap.getSavePath(fromUri));
                intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that is active now. Replies compare this
                // tag with currentFile at reply time; if the active file has changed, the result
                // goes to startUpdater for the tagged file.
                intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUDIO_CACHE_FILENAME", currentFile);

                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TIMESTAMP", timestamp);

                if (autoplayIntent != null) {
                    intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always receives OVERWRITE false. deleteIfExists only decides
                // whether the cache check above runs.
                intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.OVERWRITE", false);

                // The downloader is told to reject text/html responses, such as an HTML page
                // served in place of audio.
                ArrayList<String> badMimes = new ArrayList<String>();
                badMimes.add("text/html");
                intent.putStringArrayListExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.UNACCEPTABLE_MIME_TYPES", badMimes);


                startService(intent);
                // Membership in pendingDownloads is what the receivers check before calling
                // decrementDownloads for this address.
                addPending(fromUri);

                return true;
            }
        }

        decrementDownloads();
        return false;
    }

    public final boolean download(String fromUri) {
        // Plain download: keep an existing file, no autoplay.
        return download(fromUri, false, false, null);
    }

    public final boolean delete(final String fromUri) {
        // Returns false unless the map exists, the address is non-empty, the network reports
        // available and the entry is marked downloaded. Once those hold it returns true, even when
        // the stored path is empty and nothing is done.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && cacheMap.isDownloaded(fromUri))
        {
            final String path = cacheMap.getSavePath(fromUri);

            if (path != null && path.length() > 0) {

                File file = new File(path);

                if (file.exists()) {

                    // Runs when the StorageTask finishes. Success clears the downloaded flag,
                    // resets the status to READY and broadcasts DELETED; failure broadcasts ERROR
                    // with the path in the message.
                    StorageTask.Callback callback = new StorageTask.Callback()
                    {
                        @Override
                        public final void onComplete(boolean success)
                        {
                            if (success) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };

                    StorageTask task = new StorageTask(callback);
                    // The deletion runs as a separate task, so the flags change only in the
                    // callback, after this method has already returned true.
                    task.execute(path);
                }
                else
                {
                    // The file is already gone, so only the flags are reset and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Keeps a playback position (milliseconds) on the address's entry.
     */
    public final void setPosition(String fromUri, int millis) {
        // Stamps the change directly, so the position is written by the next change-gated save.
        if (cacheMap != null && fromUri != null) {
            cacheMap.setPosition(fromUri, millis);
            markChanged();
        }
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            // When the map is gone the fallback is CacheItem.empty() rather than null.
            return cacheMap.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    public final boolean contains(String fromUri) {
        // With no map, contains, isDownloaded and getSavePath fall back to false, false and an
        // empty string.
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }

        return false;

    }

    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }

        return false;
    }

    public final String getSavePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getSavePath(fromUri);
        }

        return "";
    }

    // ===== Event overrides ==========

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the receiver registrations below and before any callback that
        // broadcasts.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
        // Initialised here because download and delete call NetworkUtils.isAvailable.
        NetworkUtils.init(this);

        // Initialize the notifications for the foreground service
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. The id "audio_cache" matches the
        // one getNotificationBuilder uses, and the channel is low importance, without lights,
        // vibration or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name,
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map that was assigned before onCreate unless it is the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        // The field-initialiser map is created without a status listener, so it is attached here.
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered only while its field is null, which prevents a second
        // registration of the same kind.
        if (downloaderReceiver == null)
        {
            // Register the download receiver.
            IntentFilter downloaderFilter = new IntentFilter("com.torvevio.warda.al.jazairia.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            // Register the saver receiver.
            IntentFilter saverFilter = new IntentFilter("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {

                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Empty means no save in flight; the equality checks against this field rely on it
                // being non-null.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Register the loader receiver.
            IntentFilter loaderFilter = new IntentFilter("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Empty means no load in flight.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Register the updater receiver.
            IntentFilter updaterFilter = new IntentFilter("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // All four receivers are unregistered before the final save, so the reply to that save is
        // never handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSave puts the map into the static table under currentFile before launching the
        // saver, so the saver can still reach it by name after the field is nulled below.
        saveIfChanged();

        if (cacheMap != null)
        {
            // Detaching the listeners stops callbacks from a map that may still live in the static
            // table reaching this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. SET_ITEM and unknown actions do nothing, and
        // START_NOT_STICKY asks the system not to recreate the service after it is killed.
        final String action = intent.getAction();

        if (action.equals("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.action.START")) {
            // Only brings the service up; no work is done.
            return START_NOT_STICKY;
        } else if (action.equals("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME");

            // A missing or empty FILENAME falls back to the active cache file. If both are empty,
            // startSave ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // When ONLY_IF_CHANGED is true, the save happens only if hasChanges reports an unsaved
            // change. When it is false or absent, the save always starts.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME");

            // Same fallback as for saving; loadFile ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadFile(filename);
        } else if (action.equals("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI");

            final boolean overwrite = intent.getBooleanExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUTOPLAY", false);
            // These extras pass straight into download; a missing OVERWRITE or AUTOPLAY counts as
            // false.
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI");

            // The boolean result is dropped; results reach clients only through broadcasts.
            delete(fromUri);
        }

        return START_NOT_STICKY;
    }

    // ===== Private/Protected methods ==========

    private boolean mergeCache(String filename) {
        // Handles a LOADED reply flagged MERGE_AND_DELETE. It takes the map the loader left in the
        // static table under filename, has it absorb the active map, and adopts it as the active
        // map under currentFile. It then deletes the stored file, marks the name as not found and
        // drops it from the table. It returns false for an empty name, the active name, or a name
        // with no map in the table.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap map = getCacheMap(filename);

            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteCallback;
                    map.statusListener = statusCallback;

                    // merge is called on the loaded map with the active map as its argument; which
                    // side's values win is decided by AudioCacheMap.merge.
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }

                    cacheMap = map;
                    // Registered under currentFile rather than filename, so the loaded entries now
                    // belong to the active cache name. setCacheMap ignores this when currentFile
                    // is empty.
                    setCacheMap(currentFile, cacheMap);
                }

                // Delete current saved cache file.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();

                if (file.exists()) {
                    StorageTask.Callback callback = new StorageTask.Callback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    };

                    StorageTask task = new StorageTask(callback);
                    task.execute(path);
                }

                // Records the name in preferences so that isNotFound returns true for it
                // afterwards.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    // Removes the loaded map from the table under its old name; it stays
                    // registered under currentFile.
                    cacheMaps.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    private void markChanged() {
        lastChangeMillis = System.currentTimeMillis();
    }

    /**
     * Writes the key "notfound_" plus the name, for example "notfound_old.cache", as true in the
     * "AudioCacheService" preferences. apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Uses the save's start time, so a change stamped while the saver ran still compares as newer
     * than lastSaveMillis.
     */
    private void markSaved() {
        this.lastSaveMillis = saveStartMillis;
    }

    /**
     * The table is static and shared with the helper services, which find maps by filename. A null
     * map removes the entry instead of storing it, since ConcurrentHashMap rejects null values.
     * Null or empty names are ignored.
     */
    public static void setCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was stored, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * The caller must pass a non-null name. An empty name, or one never marked, gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (settings != null) {
                return settings.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * ArraySet ignores a duplicate add, so an address counts as pending once however often it is
     * added.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Dropping the empty set lets isDownloading stop at its null check.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads started make the counter 2. The first finish makes it 1 and the
     * notification stays. The second makes it 0, which saves if needed and removes the
     * notification. A call made at 0 goes to -1, is reset to 0, and repeats the save check and
     * stopForeground.
     */
    private void decrementDownloads() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // Save the cache if it changed
            saveIfChanged();
            // Remove the status bar notification
            stopForeground(true);
        }
    }

    /**
     * Compares millisecond timestamps. A change at 5,300 after a save at 5,200 counts as unsaved.
     * A change and a save in the same millisecond count as saved. lastSaveMillis moves only when
     * the saver reports SAVED, to the time that save started, so a change made while it ran
     * counts as unsaved.
     */
    private boolean hasChanges()
    {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Saves the active map under currentFile; when currentFile is empty, startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasChanges())
        {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Saves the active map under the given name whether or not anything changed.
     */
    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    private void startSave(String filename, AudioCacheMap cacheMap) {
        // Skipped for a null or empty name, a missing map, or a save already running under this
        // name. A save under a different name replaces savingFile, so replies for the earlier name
        // are then ignored.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

            // The saver receives only the filename, so the map must be in the static table under
            // that name before it starts.
            setCacheMap(filename, cacheMap);
            serviceIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME", filename);

            savingFile = filename;
            saveStartMillis = System.currentTimeMillis();

            // ContextCompat uses startForegroundService on API 26 and later and startService
            // before that.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    final void setCurrentFile(String filename, boolean reloadCurrentMap) {
        // With no map in the table for the name, a fresh map is registered and the loader is asked
        // to fill it. Otherwise the table's map is adopted; when reloadCurrentMap is true, the
        // previous active map is merged into it. currentFile changes last in both branches.
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;

            // Registered before loadFile so the loader can find it by name.
            setCacheMap(filename, cacheMap);

            loadFile(filename);
        } else {
            map.deleteListener = deleteCallback;
            map.statusListener = statusCallback;

            // The LOADED reply for the active name calls this with reloadCurrentMap true, which
            // folds the previous active map into the one just loaded.
            if (reloadCurrentMap && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFile = filename;
    }

    final void loadFile(String filename) {
        // A repeat request for the name already loading is dropped until a loader reply resets
        // loadingFile.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME", filename);

            loadingFile = filename;

            startService(serviceIntent);

            // The queued load for this name is now running, so it is cleared to keep the saver
            // receiver from starting it again.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    private void startUpdater(final String cacheFilename, final String fromUri, final String path, final Intent intent) {
        // Writes a finished download into a cache file that is not the active one. All three
        // strings must be non-empty, or nothing happens.
        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty())
        {
            // Explicit component with the SET_DOWNLOADED action, addressed through the application
            // context.
            Intent serviceIntent = new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null) {
                // Carries over the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, so
                // the updater can echo them back; the three puts below then set the cache name,
                // key and path.
                serviceIntent.putExtras(intent.getExtras());
            }

            serviceIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            serviceIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.KEY", fromUri);
            serviceIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.PATH", path);

            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }


    /**
     * The broadcast helpers below send local broadcasts with the DEFAULT category, which the
     * AudioCache receivers' filters need to match.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass either a cache filename or an entry's address as the first argument; it travels
     * in the FILE extra.
     */
    final void broadcastError(String filename, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with an empty FILE and no ERROR_MESSAGE, used when the failing name or message is not
     * passed on.
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();

        intent.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for fresh downloads and for those recorded through the updater; a cache hit uses
     * ALREADY_IN_CACHE instead.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the text after the last '/', or, when there is no '/', after the last '\\'. For
     * example, "/sdcard/a/b.mp3" gives "b.mp3", "C:\\x\\y.mp3" gives "y.mp3", "song.mp3" is
     * returned unchanged, "dir/" gives "", and null gives "".
     */
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }

        int index = path.lastIndexOf('/');

        if (index < 0) {
            index = path.lastIndexOf('\\');
        }

        if (index >= 0) {
            path = path.substring(index + 1);
        }

        return path;
    }

    final boolean isDownloading(String fromUri) {
        // True only for an address added by download or a DOWNLOADING reply and not yet removed.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Later setContentText and setProgress calls change this shared
        // builder, so each build starts from the values set last.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Acts only on replies whose FILENAME equals savingFile. Each of the three outcomes clears
     * savingFile and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    // The save is recorded before the broadcast, so hasChanges already reflects it
                    // when receivers of SAVED react.
                    markSaved();

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    // The failure is reported without a filename.
                    broadcastEmptyError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE replies go through mergeCache or markNotFound without touching loadingFile.
     * Other replies are matched against currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    // The merge path checks neither currentFile nor loadingFile; mergeCache itself
                    // refuses the active name.
                    if (intent.getBooleanExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeCache(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // The reply is for the active name: adopt the loaded map and fold the
                        // previous one into it.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        markChanged();

                        broadcastLoaded(filename);

                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME");

                // With the merge flag, a missing file is only recorded in preferences and no
                // broadcast is sent.
                if (intent.getBooleanExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastEmptyError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME");

                // Errors on the merge path are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.MERGE_AND_DELETE", false))
                {

                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastEmptyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * A reply is handled when its tagged cache file is the active one, or when the active map
     * already holds the address. Otherwise it is ignored, except that DOWNLOADED still goes to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String cacheFilename = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFile);

            if ("com.torvevio.warda.al.jazairia.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    final String path = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the address pending, so a later download call for it returns early.
                    addPending(fromUri);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.torvevio.warda.al.jazairia.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADED is checked with a separate if rather than else-if; an action
                    // matches at most one of these strings, so at most one branch runs.
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        final String path = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUTOPLAY", false);

                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Read before removePending, because removal changes isDownloading's
                        // answer.
                        final boolean isDownloading = isCurrentFile || isDownloading(fromUri);

                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);

                        // The counter is released only when this reply belongs to a download this
                        // service counted.
                        if (isDownloading) {
                            decrementDownloads();
                        }
                    }

                    // For a download tagged with another cache file, the updater records it there.
                    // If the active map also held the address, pending was already cleared above,
                    // so the updater's reply does not decrement again.
                    if (!isCurrentFile) {
                        final String path = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TO_PATH");
                        startUpdater(cacheFilename, fromUri, path, intent);
                    }
                }
            } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TO_PATH");
                    // The notification text is the last path segment, for example "a.mp3" for a
                    // TO_PATH ending in "/a.mp3".
                    final String filename = path != null ? fileNameOf(path) : "";

                    final Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Posting under the foreground notification's id replaces that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    // Cancellation sets the status but sends no broadcast of its own here.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isCurrentFile || isDownloading(fromUri)) {
                        removePending(fromUri);
                        decrementDownloads();
                    }
                }
            } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    final String errorMessage = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.ERROR_MESSAGE");

                    // A non-empty message goes out with the address; otherwise the empty error is
                    // sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILE", fromUri);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastEmptyError();
                    }

                    if (isCurrentFile || isDownloading(fromUri)) {
                        removePending(fromUri);
                        decrementDownloads();
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads recorded into a non-active cache file. SAVED runs autoplay and
     * broadcasts DOWNLOADED; every outcome releases the counter only while the key is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUTOPLAY", false);

                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Pending means this service still holds a counter increment for the key, so
                    // it is released here.
                    final boolean isDownloading = isDownloading(key);

                    if (isDownloading)
                    {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        decrementDownloads();
                    }
                    else
                    {
                        // DOWNLOADED is broadcast either way; only the counter handling differs.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    // Cancellation sends no broadcast; it only releases the counter and the
                    // pending mark.
                    if (isDownloading(key))
                    {
                        removePending(key);
                        decrementDownloads();
                    }
                }
            }
            else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    // Errors likewise only release the counter; clients get no ERROR broadcast
                    // from this path.
                    if (isDownloading(key))
                    {
                        removePending(key);
                        decrementDownloads();
                    }
                }
            }
        }
    }
}
