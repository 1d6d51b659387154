/*
 * Robolectric tests that drive Audio253522 through its shuffle and repeat indicator views and its
 * options and context menus. They check the toasts, the modes stored in the activity's Playlist
 * and reported by the AudioService, the menu check marks, and the text of ACTION_SEND share
 * intents. Each test starts from a fresh host launch. The click, checked and sharedText helpers do
 * the clicking, menu reading and intent reading that the tests share.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatShareTest {
    private AppHost host;
    private Audio253522 activity;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        activity = host.launch();
        // The AudioService is fetched from the host once, so each test reads its play and repeat
        // modes straight from it after acting on the activity.
        service = host.service(AudioService.class);
    }

    /**
     * The host is settled after every click, so the asserts that follow see the click's full
     * effect.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private boolean checked(Audio253522 screen, int id) {
        // The menu is prepared again before it is read, so the check mark reflects the mode now
        // set and not the state from when the menu was first built.
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so each call reads the next share. If
        // nothing was started it returns null, and the getAction call throws.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleIndicatorAndMenuSetTheStoredMode() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        Playlist playlist = AppHost.playlistOf(activity);
        assertEquals(Playlist.PlayMode.SHUFFLE, playlist.playMode);
        // Turning shuffle on builds a shuffle order with one entry per playlist item.
        assertEquals(playlist.size(), playlist.shuffleOrder.size());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        // A freshly built second activity also shows shuffle as checked, which shows the mode is
        // stored beyond the first activity instance.
        Audio253522 again = Robolectric.buildActivity(Audio253522.class).setup().get();
        assertTrue(checked(again, R.id.shuffle_mode_on));

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, playlist.playMode);
        assertTrue(checked(activity, R.id.shuffle_mode_off));
        // From SEQUENTIAL the first click turns shuffle on and the second turns it off, so the
        // latest toast is the "off" message.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatIndicatorCyclesAndTheMenuSetsIt() {
        ImageView indicator = activity.findViewById(R.id.indicator_repeat);
        // These are parallel arrays indexed by click count. Click 1 gives ONE_TRACK with the
        // repeat-one icon, click 2 gives ALL_TRACKS, and click 3 gives OFF with the same plain
        // repeat icon as ALL_TRACKS.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // The shadow's creating resource id identifies which icon the indicator now shows.
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i], service.getRepeatMode());
        }
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(checked(activity, R.id.repeat_mode_all));
    }

    @Test
    public void optionsShareDescribesWhatPlaysTheCurrentItemOrTheStation() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // With the activity's own playlist loaded, sharing names the station rather than an item.
        assertEquals("Listening to Warda Al Jazairia Radio", sharedText());

        // Once the service holds a different playlist from the one the activity shows, the share
        // text names the activity's current item, here index 1.
        service.setPlaylist(new Playlist.Builder("other", "Other").build());
        AppHost.playlistOf(activity).setCurrentIndex(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Song", sharedText());

        // Item 2 is a remote file, so its share text adds the item's URI after the title.
        activity.onItemClick(2);
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Concert Recording http://localhost:8931/files/concert_recording.wav", sharedText());
    }

    @Test
    public void trackShareDescribesTheItemsParts() {
        AudioItem item = AppHost.playlistOf(activity).get(0);
        // Columns are artist, year, album and the expected text. The non-null parts are joined
        // with ", " in the order artist, year, album, inside parentheses after the title. For
        // example, null, "1990", "B" gives "Evening Song (1990, B)", and no parts gives the bare
        // title.
        String[][] cases = {
                {null, null, null, "Evening Song"},
                {"Warda", "1990", "B", "Evening Song (Warda, 1990, B)"},
                {"Warda", null, "B", "Evening Song (Warda, B)"},
                {null, "1990", "B", "Evening Song (1990, B)"},
                {null, null, "B", "Evening Song (B)"},
                {null, "1990", null, "Evening Song (1990)"},
        };
        for (String[] c : cases) {
            item.artist = c[0];
            item.year = c[1];
            item.album = c[2];
            // Context choice 4 on item 0 is the one followed by a share intent.
            AppHost.selectContextItem(activity, 0, 4);
            assertEquals("Listening to " + c[3], sharedText());
        }
        // An empty title falls back to the item's file name.
        item.title = "";
        AppHost.selectContextItem(activity, 0, 4);
        assertEquals("Listening to evening_song.wav", sharedText());
    }

    @Test
    public void currentTrackItemShowsItsToast() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // This assert fails with a clear message if no toast appears at all, before the text is
        // compared.
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
