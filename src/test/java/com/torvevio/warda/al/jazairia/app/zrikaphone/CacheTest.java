/*
 * Before each test, the app is launched through AppHost with external storage mounted. The cache
 * and downloader's local broadcasts are recorded in events without the package prefix. The tests
 * drive the track context menu via offers and select, or call AudioCacheService and FileDownloader
 * directly. Where a test must control ordering, it takes a started intent off Robolectric's queue
 * with getNextStartedService and delivers it later through host.deliver. This lets it finish the
 * screen, cancel, or change files before the work runs. The map file is read back with
 * AudioCacheMap.read to check what was saved.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * offers and select look up context-menu entries by these group ids, never by their titles.
     */
    private static final int CACHE_PLAY = 11, CACHE_DOWNLOAD = 12, CACHE_CANCEL = 13, LIST_RESET = 18, CACHE_DELETE = 19;
    /**
     * The remote file that the playlist holds at position 2.
     */
    private static final String REMOTE = "http://localhost:8931/files/concert_recording.wav";
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the latest ERROR broadcast so its extras can be checked.
     */
    private Intent lastError;
    private AppHost host;
    private Audio253522 activity;
    private AudioCacheService cache;

    @Before
    public void launch() throws Exception {
        // Set before the launch, so the app finds storage mounted from its first start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        activity = host.launch();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS"})
            filter.addAction(AppHost.PREFIX + action);
        // With this category listed, the filter also matches broadcasts that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are stored without PREFIX, e.g. "AudioCache.broadcast.DOWNLOADED".
                events.add(intent.getAction().substring(AppHost.PREFIX.length()));
                if (intent.getAction().endsWith("AudioCache.broadcast.ERROR"))
                    lastError = intent;
            }
        }, filter);
    }

    /**
     * Builds a fresh menu on each call, so the answer reflects the track's current cache state.
     */
    private boolean offers(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return true;
        return false;
    }

    private void select(int position, int group) {
        AppHost.selectContextItem(activity, position, group);
        // Settling runs the services that the selection started before the test checks anything.
        host.settle();
    }

    private static AudioCacheMap readMap(File file) throws Exception {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void downloadFetchesTheFileOnceAndNeedsANetwork() throws Exception {
        // A remote track that is not yet downloaded offers download and download-and-play but not
        // delete; row 3 offers no download at all.
        assertTrue(offers(2, CACHE_DOWNLOAD) && offers(2, CACHE_PLAY) && !offers(2, CACHE_DELETE) && !offers(3, CACHE_DOWNLOAD));
        select(2, CACHE_DOWNLOAD);
        assertTrue(events.containsAll(java.util.Arrays.asList("AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED")));
        assertTrue(cache.isDownloaded(REMOTE));
        assertEquals(32044, new File(cache.getSavePath(REMOTE)).length());
        // Downloaded, the track offers only the deletion.
        assertTrue(offers(2, CACHE_DELETE) && !offers(2, CACHE_DOWNLOAD) && !offers(2, CACHE_PLAY));
        // A download that ends at its checks releases the notification.
        cache.download(REMOTE);
        host.settle();
        assertTrue(events.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // A repeated download of a cached file stops with ALREADY_IN_CACHE and drops the
        // foreground notification.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With no active network, the download of row 5 is refused: the item never enters the
        // cache and the foreground is stopped.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The uri is read before the selection so the check afterwards does not depend on the
        // menu.
        String other = AppHost.playlistOf(activity).get(5).uri;
        select(5, CACHE_DOWNLOAD);
        assertFalse(cache.contains(other));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadOutlivesTheScreen() {
        cache.download(REMOTE);
        // Taking the intent off the queue keeps the settle inside finish from running it.
        Intent waiting = shadowOf(host.app).getNextStartedService();
        host.finish();
        // Delivered after the activity and its bound-only services have gone, so the download must
        // finish without the screen.
        host.deliver(waiting);
        host.settle();
        assertTrue(cache.isDownloaded(REMOTE));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        select(2, CACHE_PLAY);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Concert Recording", player.getCurrentItem().title);
        // Not streaming means playback comes from the downloaded file.
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadAndPlayForAServiceWithoutThePlaylistPlaysOnceItIsBuilt() {
        // No settle here: the started intents stay queued so the screen can be finished first.
        AppHost.selectContextItem(activity, 2, CACHE_PLAY);
        Intent waiting = shadowOf(host.app).getNextStartedService();
        host.finish();
        // With no saved playlist, the service's load fails and the screen builds the playlist.
        host.app.deleteFile("Audio253522_playlist.json");
        host.deliver(waiting);
        host.settle();
        // The relaunched screen builds the playlist, and the pending play then starts the track.
        host.launch();
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Concert Recording", player.getCurrentItem().title);
    }

    @Test
    public void cancelStopsAQueuedOrARunningDownload() throws Exception {
        String uri = AppHost.playlistOf(activity).get(5).uri;
        cache.download(uri);
        // The downloader is busy: its intent waits while the cancel comes.
        Intent waiting = shadowOf(host.app).getNextStartedService();
        // While the download waits in the queue, the menu offers cancel.
        assertTrue(offers(5, CACHE_CANCEL));
        select(5, CACHE_CANCEL);
        // The waiting intent runs after the cancel, so it must find the item cancelled and write
        // no file.
        host.deliver(waiting);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getSavePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));

        // A running download (the endless live stream) stops and its partial file goes.
        String stream = AppHost.playlistOf(activity).get(3).uri;
        File partial = new File(host.app.getCacheDir(), "stream.part");
        FileDownloader downloader = host.service(FileDownloader.class);
        // The live stream never ends, so onHandleIntent blocks; it runs on its own thread while
        // this one cancels it.
        Thread worker = new Thread(() -> host.deliver(new Intent(host.app, FileDownloader.class)
                .putExtra(AppHost.PREFIX + "extra.FROM_URI", stream)
                .putExtra(AppHost.PREFIX + "extra.TO_PATH", partial.getPath())
                .putExtra(AppHost.PREFIX + "extra.TIMESTAMP", System.currentTimeMillis())));
        worker.start();
        // Waits up to 100 × 50 ms = 5 s for the first bytes to reach the partial file.
        for (int i = 0; i < 100 && partial.length() == 0; i++)
            Thread.sleep(50);
        assertTrue(partial.length() > 0);
        // Called directly on the test thread, as the system would on the main thread, while the
        // worker is still inside onHandleIntent.
        downloader.onStartCommand(new Intent(AppHost.PREFIX + "FileDownloader.action.CANCEL")
                .putExtra(AppHost.PREFIX + "extra.FROM_URI", stream)
                .putExtra(AppHost.PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()), 0, 1);
        // The worker must leave within 10 s of the cancel and delete its partial file.
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertFalse(partial.exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        select(2, CACHE_DOWNLOAD);
        File file = new File(cache.getSavePath(REMOTE));
        select(2, CACHE_DELETE);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(REMOTE));
        // DELETED is the last broadcast, so nothing follows the deletion.
        assertEquals("AudioCache.broadcast.DELETED", events.get(events.size() - 1));
    }

    @Test
    public void resetRewindsTheCurrentTrackAndClearsItsPosition() {
        // Clicking row 2 makes it the current track.
        activity.onItemClick(2);
        host.settle();
        AudioService player = host.service(AudioService.class);
        player.seekTo(1500);
        // The position is set both in the player and in the cache entry, so the reset must clear
        // both.
        cache.setPosition(REMOTE, 1500);
        // Reset is offered only for the current track, row 2, not for row 1.
        assertTrue(offers(2, LIST_RESET) && !offers(1, LIST_RESET));
        select(2, LIST_RESET);
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.getItem(REMOTE).position);
    }

    @Test
    public void theMapIsSavedLoadedBackAndOlderFilesMerged() throws Exception {
        select(2, CACHE_DOWNLOAD);
        assertTrue(events.contains("AudioCache.broadcast.SAVED"));
        // The saved file decodes to a map in which REMOTE is downloaded.
        assertTrue(readMap(host.app.getFileStreamPath("audio_cache.dat")).isDownloaded(REMOTE));

        // A map with no deletion callback, written to the file name the screen used for its own
        // cache.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setStatus("http://localhost:8931/files/encore.wav", CacheItem.Status.ERROR);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(host.app.getFileStreamPath("Audio253522_cache.dat")))) {
            older.write(out);
        }
        // As on the first start after an update that left that file: it has not been looked for.
        host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();
        host.finish();
        // A new AppHost clears the singletons, so the service must reload its state from files.
        AppHost next = new AppHost();
        next.launch();
        AudioCacheService reloaded = next.service(AudioCacheService.class);
        assertTrue(reloaded.isDownloaded(REMOTE));
        assertEquals(CacheItem.Status.ERROR, reloaded.getItem("http://localhost:8931/files/encore.wav").status);
        // After the merge, the older file is deleted, so the import happens only once.
        assertFalse(next.app.getFileStreamPath("Audio253522_cache.dat").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        File target = new File(host.app.getCacheDir(), "other.wav");
        // Given AUDIO_CACHE_FILENAME, the downloader records the result in other.dat instead of
        // the service's main map.
        host.deliver(new Intent(host.app, FileDownloader.class)
                .putExtra(AppHost.PREFIX + "extra.FROM_URI", REMOTE)
                .putExtra(AppHost.PREFIX + "extra.TO_PATH", target.getPath())
                .putExtra(AppHost.PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.settle();
        AudioCacheMap other = readMap(host.app.getFileStreamPath("other.dat"));
        assertTrue(other.isDownloaded(REMOTE));
        // The recorded save path is the TO_PATH the download was given.
        assertEquals(target.getPath(), other.getSavePath(REMOTE));
    }

    @Test
    public void theStateTaskFollowsFilesThatVanishOrAppear() {
        select(2, CACHE_DOWNLOAD);
        // Flags the file as not downloaded even though it is still on disk.
        cache.setDownloaded(REMOTE, false);
        // The restart runs the state check, which sets the flag again because the file exists.
        host.controller.pause().stop().restart().start().resume();
        host.settle();
        assertTrue(cache.isDownloaded(REMOTE));

        assertTrue(new File(cache.getSavePath(REMOTE)).delete());
        host.controller.pause().stop().restart().start().resume();
        host.settle();
        assertFalse(cache.isDownloaded(REMOTE));
        // Once its file has gone, the item is marked not downloaded and returns to READY.
        assertEquals(CacheItem.Status.READY, cache.getItem(REMOTE).status);
    }

    @Test
    public void aColdStartChecksTheLoadedCacheAgainstTheFiles() throws Exception {
        select(2, CACHE_DOWNLOAD);
        // The file is removed behind the cache's back before the next cold start.
        assertTrue(new File(cache.getSavePath(REMOTE)).delete());
        host.finish();
        AppHost next = new AppHost();
        activity = next.launch();
        assertFalse(next.service(AudioCacheService.class).isDownloaded(REMOTE));
        // The reloaded service drops the entry, so download is offered again.
        assertTrue(offers(2, CACHE_DOWNLOAD));
    }

    @Test
    public void theScreensOwnCacheFileIsLookedForUntilFoundOrMissing() {
        // The first start found no Audio253522_cache.dat: a new bind doesn't look again.
        host.controller.pause().stop().restart().start().resume();
        // The looper is idled without settle, so the started intents remain queued for inspection.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // None of the intents may be the loader's, since the first start already settled that
        // search.
        while ((next = shadowOf(host.app).getNextStartedService()) != null)
            assertFalse(next.getComponent().getClassName().equals(AudioCacheLoader.class.getName()));
    }

    @Test
    public void mergeKeepsDownloadsAndDeletesDuplicates() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Each deletion that mine's callback reports is logged as path plus success flag.
        AudioCacheMap mine = new AudioCacheMap((uri, path, success) -> deleted.add(path + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        // A real temp file, so deleting the duplicate can succeed and log "true".
        File duplicate = File.createTempFile("dup", ".wav");
        // For "a", downloaded in both maps, mine's path wins and theirs' copy is deleted.
        mine.setDownloaded("a", true);
        mine.setSavePath("a", "/mine/a.wav");
        theirs.setDownloaded("a", true);
        theirs.setSavePath("a", duplicate.getPath());
        // For "b", mine is only queued while theirs is downloaded, so mine takes the download.
        mine.setStatus("b", CacheItem.Status.QUEUED);
        theirs.setDownloaded("b", true);
        theirs.setSavePath("b", "/theirs/b.wav");
        // "c", present only in theirs, is copied over with its ERROR status.
        theirs.setStatus("c", CacheItem.Status.ERROR);
        mine.merge(theirs);
        // Settle so that any deletion posted to the main looper runs before the checks.
        host.settle();
        assertEquals("/mine/a.wav", mine.getSavePath("a"));
        assertEquals(java.util.Collections.singletonList(duplicate.getPath() + "true"), deleted);
        assertTrue(mine.isDownloaded("b"));
        assertEquals(CacheItem.Status.ERROR, mine.getItem("c").status);
    }

    @Test
    public void pendingDownloadsStartOnceAndHoldTheNotificationUntilTheLast() {
        String encore = AppHost.playlistOf(activity).get(5).uri;
        assertTrue(cache.download(REMOTE));
        // A repeated download of the same uri still returns true but starts no second downloader
        // intent, hence 2 below.
        assertTrue(cache.download(REMOTE));
        assertTrue(cache.download(encore));
        List<Intent> downloads = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(host.app).getNextStartedService()) != null)
            if (next.getComponent().getClassName().equals(FileDownloader.class.getName()))
                downloads.add(next);
        assertEquals(2, downloads.size());
        host.deliver(downloads.get(0));
        host.settle();
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        // While a second download is pending, the foreground notification stays up.
        assertFalse(shadowOf(cache).isForegroundStopped());
        host.deliver(downloads.get(1));
        host.settle();
        // Once the last pending download is done, the foreground stops.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theDownloaderRejectsHtmlAndHttpErrors() {
        // A status page served as HTML and a path the server answers with 404, both of which must
        // end in ERROR.
        cache.download("http://localhost:8931/7.html");
        cache.download("http://localhost:8931/files/missing.wav");
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getItem("http://localhost:8931/7.html").status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem("http://localhost:8931/files/missing.wav").status);
        // No file is kept for the rejected HTML body.
        assertFalse(new File(cache.getSavePath("http://localhost:8931/7.html")).exists());
        // lastError comes from the 404 request, the one that failed last: it names the file and
        // its message contains the status code.
        assertEquals("http://localhost:8931/files/missing.wav", lastError.getStringExtra(AppHost.PREFIX + "extra.FILE"));
        assertTrue(lastError.getStringExtra(AppHost.PREFIX + "extra.ERROR_MESSAGE").contains("404"));
    }
}
