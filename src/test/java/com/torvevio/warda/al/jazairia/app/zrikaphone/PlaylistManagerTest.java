/*
 * Checks the playlist manager's load, expand and save cycle by recording its STATUS value whenever
 * its preferences change. The @Before step registers a listener on the preferences file named by
 * MANAGER, and tests compare slices of statuses taken with statusesSince. Some tests edit the
 * saved JSON file's timestamp or contents between launches to steer the manager into its fresh,
 * stale and error branches. Others call onHandleIntent directly on the running service, and the
 * last three exercise Playlist serialisation, M3U parsing and nested list expansion without the
 * service.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The saved playlist file in app private storage, found through getFileStreamPath.
     */
    private static final String FILE = "Audio253522_playlist.json";
    private static final String MANAGER = "com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.";
    private final List<String> statuses = new ArrayList<>();
    private SharedPreferences.OnSharedPreferenceChangeListener recorder;
    private AppHost host;

    @Before
    public void recordStatuses() throws Exception {
        host = new AppHost();
        // The listener fires on any key change in the file and records the current STATUS, using
        // an empty string when STATUS is absent.
        recorder = (prefs, key) -> statuses.add(prefs.getString("STATUS", ""));
        // substring drops MANAGER's trailing dot, so the preference file name is the prefix
        // itself.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).registerOnSharedPreferenceChangeListener(recorder);
    }

    private List<String> statusesSince(int from) {
        return statuses.subList(from, statuses.size());
    }

    private File savedFile() {
        return host.app.getFileStreamPath(FILE);
    }

    /**
     * Rewrites only the timestamp field of the saved JSON and keeps the rest, so the next load
     * judges the same content as older or newer.
     */
    private void setSavedTimestamp(long timestamp) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", timestamp);
        Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Audio253522_PlaylistManager manager() {
        return host.service(Audio253522_PlaylistManager.class);
    }

    @Test
    public void firstStartExpandsAndSavesWithTheStoredModes() throws Exception {
        // REPEAT_MODE is stored in the activity's preferences before launch, and the first save
        // must carry it into the file's repeatMode field.
        host.app.getSharedPreferences(AppHost.PREFIX + "AudioActivity", Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio253522 activity = host.launch();
        // With no file yet, loading reports NOT_FOUND, which leads to an expansion and then a
        // save.
        assertEquals(Arrays.asList("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals(6, AppHost.playlistOf(activity).size());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        assertEquals("ALL_TRACKS", saved.getString("repeatMode"));
        assertEquals(6, saved.getJSONArray("items").length());
    }

    @Test
    public void nextStartLoadsAFreshFileAndExpandsAStaleOrUnreadableOne() throws Exception {
        host.launch();
        host.finish();
        int from = statuses.size();
        Audio253522 second = host.launch();
        // The file from the first run is fresh, so the second run skips expansion and goes
        // straight to saving.
        assertEquals(Arrays.asList("LOADING", "FRESH", "SAVING", "SAVED"), statusesSince(from));
        assertEquals(6, AppHost.playlistOf(second).size());

        host.finish();
        // Moving the timestamp 25 hours back (90,000,000 ms) makes the next launch report STALE
        // and expand again.
        setSavedTimestamp(System.currentTimeMillis() - 25 * 3600 * 1000L);
        from = statuses.size();
        host.launch();
        assertEquals(Arrays.asList("LOADING", "STALE", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statusesSince(from));

        host.finish();
        // Malformed JSON gives ERROR_LOADING, after which the manager expands and saves, as it
        // does for a missing file.
        Files.write(savedFile().toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        from = statuses.size();
        host.launch();
        assertEquals(Arrays.asList("LOADING", "ERROR_LOADING", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statusesSince(from));
    }

    @Test
    public void maxAgeZeroDisablesTheCheckAndAFutureFileIsStale() throws Exception {
        host.launch();
        setSavedTimestamp(System.currentTimeMillis() - 48 * 3600 * 1000L);
        // A load intent with no max-age extra reports FRESH even for a file 48 hours old, so no
        // age check is made by default.
        manager().onHandleIntent(Audio253522_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals("FRESH", statuses.get(statuses.size() - 1));
        setSavedTimestamp(System.currentTimeMillis() + 3600 * 1000L);
        // With an explicit limit of 86400000 ms (24 hours), a timestamp one hour in the future
        // still counts as STALE.
        Intent load = Audio253522_PlaylistManager.createLoadIntent(host.app, FILE).putExtra(
                "com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        manager().onHandleIntent(load);
        assertEquals("STALE", statuses.get(statuses.size() - 1));
    }

    @Test
    public void refreshShowsProgressUntilTheExpansionArrives() {
        Audio253522 activity = host.launch();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Selecting refresh expands the item's action view as a progress sign. Settling lets the
        // expansion and its save finish, which collapses the view again. The slice starts at
        // EXPANDING, so refresh does not reload the file first.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        int from = statuses.size();
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statusesSince(from));
    }

    @Test
    public void stopSavesAndRestartReloads() {
        host.launch();
        int from = statuses.size();
        // Stopping the activity only saves. The restart then reloads the file just written, finds
        // it fresh and saves again.
        host.controller.pause().stop();
        host.settle();
        assertEquals(Arrays.asList("SAVING", "SAVED"), statusesSince(from));
        from = statuses.size();
        host.controller.restart().start().resume();
        host.settle();
        assertEquals(Arrays.asList("LOADING", "FRESH", "SAVING", "SAVED"), statusesSince(from));
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() {
        host.launch();
        Audio253522_PlaylistManager manager = manager();
        // CANCEL goes through onStartCommand, while the next two intents are handed straight to
        // onHandleIntent on the test thread. Each of them then reports its own cancelled status.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio253522_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(Audio253522_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals("CANCELLED_LOADING", statuses.get(statuses.size() - 1));
        manager.onHandleIntent(new Intent(MANAGER + "action.EXPAND"));
        assertEquals("CANCELLED_EXPANDING", statuses.get(statuses.size() - 1));
    }

    @Test
    public void aSavedPlaylistReadsBackWhole() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("id", "Name");
        // The four arrays run in parallel, one entry per track: location, title, a third value
        // that may be null, and a type name.
        builder.setTracks(new String[]{"a.wav", "http://x/b.wav"}, new String[]{"A", "B"}, new String[]{"first", null}, new String[]{"asset", "file"});
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.playMode = Playlist.PlayMode.SHUFFLE;
        Playlist playlist = builder.build();
        // The year is set on the built item, so the round trip also covers it.
        playlist.items.get(1).year = "1975";
        playlist.setCurrentIndex(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Playlist.Serializer writer = new Playlist.Serializer(playlist);
        writer.write(new DataOutputStream(bytes));
        Files.write(host.app.getFileStreamPath("round.json").toPath(), bytes.toByteArray());

        // Reading back uses a separate Serializer and then a Playlist built from it. The
        // timestamp, items, shuffle order, repeat mode and current index must all survive.
        Playlist.Serializer reader = new Playlist.Serializer();
        reader.read(host.app, "round.json");
        Playlist back = new Playlist(reader, host.app, (byte) 0);
        assertEquals(writer.timestamp, reader.timestamp);
        assertEquals(playlist.items, back.items);
        assertEquals(playlist.shuffleOrder, back.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertEquals(1, back.getCurrentIndex());
        assertTrue(back.isSamePlaylist(playlist));
    }

    @Test
    public void m3uListsSkipCommentsAndBlankLinesAndTakeExtinfTitles() throws Exception {
        String list = "#EXTM3U\n\n#EXTINF:123,First Title\nhttp://h/a.mp3\n# comment\n  \nb.mp3\n#EXTINF:5,\nhttp://h/c.mp3\n";
        List<AudioItem> items = Playlist.parseM3u(new BufferedReader(new StringReader(list)), new URL("http://h/dir/list.m3u"));
        assertEquals(3, items.size());
        assertEquals("First Title", items.get(0).title);
        assertEquals("http://h/dir/b.mp3", items.get(1).uri);
        assertEquals("b.mp3", items.get(1).title);
        assertEquals("c.mp3", items.get(2).title);
    }

    @Test
    public void anEntryWhoseListIsMissingAddsNothing() throws Exception {
        // Constructed but not kept; the test relies only on what its construction sets up.
        new AppHost();
        Playlist.Builder builder = new Playlist.Builder("id", "Name");
        Playlist playlist = builder.addTracks(new String[]{"a.wav", "http://localhost:8931/files/missing.m3u", "http://localhost:8931/files/station.m3u"},
                new String[]{"A", "Missing", "Station"}, new String[3], new String[]{"asset", "playlist", "playlist"}).build();
        // The missing list adds nothing, and the station list adds its entries at that point.
        // Index 1 is therefore Station Hour One, and a size of 3 means the station list added two
        // entries (1 + 0 + 2).
        assertEquals(3, playlist.size());
        assertEquals("A", playlist.get(0).title);
        assertEquals("Station Hour One", playlist.get(1).title);
    }
}
