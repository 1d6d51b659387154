/*
 * Robolectric tests for the track info dialog that context choice 6 opens on a playlist item. They
 * cover the station status for the live stream, tags from asset and remote files via
 * ShadowMediaMetadataRetriever, the fallbacks when a status page or file cannot be read,
 * cancelling the wait dialog, and keeping the dialog across recreation. They also cover
 * StreamMetadata.parse on its own. showInfo selects the item, settles the host so the lookup
 * finishes, and returns the latest dialog for the asserts.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int TRACK_INFO = 6;
    /**
     * This is the asset folder holding the playlist's tracks. assetSource opens a track from it
     * only to learn its offset.
     */
    private static final String FOLDER = "Audio253522/playlist_734375_408968_253522/";
    private AppHost host;
    private Audio253522 activity;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        activity = host.launch();
        // Asset tracks are told apart by their offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /**
     * The returned dialog is the most recent one, so it is the info dialog only when the lookup
     * has finished inside settle.
     */
    private Dialog showInfo(int position) {
        AppHost.selectContextItem(activity, position, TRACK_INFO);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * This builds the same key the transform gives an asset track, "asset@" plus its start offset.
     * Metadata or exceptions registered here therefore reach the app's retriever. The descriptor
     * is closed right after use.
     */
    private DataSource assetSource(String name) throws Exception {
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(FOLDER + name)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    @Test
    public void liveStreamShowsTheStationStatus() {
        Dialog dialog = showInfo(3);
        assertTrue(dialog.isShowing());
        // The title and the current song are joined by two platform line separators, so the
        // expected text is built from the same property.
        String separator = System.getProperty("line.separator");
        assertEquals("Live Radio" + separator + separator + "Station Hour One", text(dialog, R.id.title_text));
        // The listener figures depend on what other tests streamed from the stand-in.
        String[] status = text(dialog, R.id.shoutcast_text).split(separator);
        assertEquals("Online", status[0]);
        assertTrue(status[1].matches("Listeners: \\d+ \\(\\d+ unique\\)"));
        assertTrue(status[2].matches("Peak listeners: \\d+"));
        // 32 and 128 are StationServer's default maxListeners and bitrate, and "Station Hour One"
        // is its default songTitle.
        assertEquals("Max listeners: 32", status[3]);
        assertEquals("Bitrate: 128 kbps", status[4]);
        assertEquals("The station's live broadcast.", text(dialog, R.id.description_text));
        // A stream has no artist tag, so the artist heading is hidden.
        assertFalse(shown(dialog, R.id.artist_heading));
    }

    @Test
    public void aSilentStreamServerIsToldAndNotAskedAgain() {
        AudioItem stream = AppHost.playlistOf(activity).get(3);
        // The stream points at a port where the test expects no status server, so fetching the
        // status fails.
        stream.uri = "http://localhost:1/stream";
        showInfo(3);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failing URI is remembered in lastBadHtml. The second showInfo therefore shows only
        // the title and hides the status without asking again.
        assertEquals(stream.uri, activity.lastBadHtml);
        Dialog dialog = showInfo(3);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetTagsFillTheDialogAndEmptySectionsHide() throws Exception {
        // Only artist and year are registered, so every album view must stay hidden while the
        // artist and year views show.
        ShadowMediaMetadataRetriever.addMetadata(assetSource("evening_song.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Warda");
        ShadowMediaMetadataRetriever.addMetadata(assetSource("evening_song.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1972");
        Dialog dialog = showInfo(0);
        assertEquals("Evening Song", text(dialog, R.id.title_text));
        assertEquals("Warda", text(dialog, R.id.artist_text));
        assertEquals("1972", text(dialog, R.id.year_text));
        assertTrue(shown(dialog, R.id.artist_heading) && shown(dialog, R.id.artist_line) && shown(dialog, R.id.year_heading));
        assertFalse(shown(dialog, R.id.album_heading) || shown(dialog, R.id.album_line) || shown(dialog, R.id.album_text));
        // For a file track the status field shows the file name instead of station figures.
        assertEquals("evening_song.wav", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileTagsAndTheUnreadableFileFallback() throws Exception {
        String uri = "http://localhost:8931/files/concert_recording.wav";
        // The album tag is registered under the key for this URI with an empty header map, so the
        // tag reaches the app only if the app's retriever is given that same key.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live at the Hall");
        Dialog dialog = showInfo(2);
        assertEquals("Live at the Hall", text(dialog, R.id.album_text));
        assertFalse(shown(dialog, R.id.artist_text));

        // Robolectric prepares a managed dialog only when it creates it; a device prepares it at
        // each showDialog, which removing it stands for.
        activity.removeDialog(2);
        // addException makes setting this data source throw. The dialog then falls back to the
        // title and file name, with the album and description hidden.
        ShadowMediaMetadataRetriever.addException(assetSource("morning_song.wav"), new IllegalArgumentException("unreadable"));
        dialog = showInfo(1);
        assertEquals("Morning Song", text(dialog, R.id.title_text));
        assertEquals("morning_song.wav", text(dialog, R.id.shoutcast_text));
        assertFalse(shown(dialog, R.id.album_text) || shown(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheWaitCancelsTheTask() {
        // Background work is collected instead of run, so the wait dialog can be cancelled while
        // the task is still pending.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        AppHost.selectContextItem(activity, 0, TRACK_INFO);
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        wait.cancel();
        host.settle();
        // The task runs only after the cancel. The asserts then check that the activity dropped
        // the task, the item and the showing flag, and that no newer dialog replaced the wait.
        background.forEach(Runnable::run);
        host.settle();
        assertNull(activity.trackInfoTask);
        assertNull(activity.gettingTrackItem);
        assertFalse(activity.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() == wait);
    }

    @Test
    public void rotationKeepsTheDialogsFieldsAndScroll() {
        Dialog dialog = showInfo(3);
        View decor = dialog.getWindow().getDecorView();
        // Laying the dialog out at 300 by 120 makes its content taller than the scroll view, so it
        // can scroll. scrollTo may clamp, which is why the actual getScrollY is used.
        decor.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 300, 120);
        ScrollView scroll = dialog.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 30);
        int scrolled = scroll.getScrollY();
        assertTrue(scrolled > 0);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        assertEquals(scrolled, state.getInt("TrackInfoScrollY"));
        // Recreating the activity stands for a rotation. The new instance must restore the showing
        // flag, the scroll offset from "TrackInfoScrollY", and the title and status fields.
        host.controller.recreate();
        host.settle();
        Audio253522 rotated = host.controller.get();
        assertTrue(rotated.showingTrackInfo);
        assertEquals(scrolled, rotated.trackInfoScrollY);
        assertEquals(activity.trackInfoTitle, rotated.trackInfoTitle);
        assertEquals(activity.trackInfoShoutcast, rotated.trackInfoShoutcast);
    }

    @Test
    public void statusPagesParse() {
        // Fields come in the order current listeners, status, peak, max, unique, bitrate, title,
        // so "5,1,9,32,7,128,Ya Habibi" gives 5, 1, 9, 32, 7, 128 and "Ya Habibi".
        StreamMetadata full = StreamMetadata.parse("<html><body>5,1,9,32,7,128,Ya Habibi</body></html>");
        assertEquals(5, full.currentListeners);
        assertEquals(1, full.onlineStatus);
        assertEquals(9, full.peakListeners);
        assertEquals(32, full.maxListeners);
        assertEquals(7, full.uniqueListeners);
        assertEquals(128, full.bitrate);
        assertEquals("Ya Habibi", full.getSongTitle());
        // Commas after the sixth field stay part of the title.
        assertEquals("Song, with, commas", StreamMetadata.parse("1,1,1,1,1,64,Song, with, commas").getSongTitle());
        // A page without the seven fields, or with a non-numeric number field as in the next line,
        // parses to null.
        assertNull(StreamMetadata.parse("<html><body>Not a status page</body></html>"));
        assertNull(StreamMetadata.parse("1,1,x,1,1,64,Song"));
    }
}
