/*
 * Drives playback through the launched activity and the AudioService that AppHost returns. It
 * checks how row taps, transport buttons, the stop menu item, the seek bar, track ends, activity
 * restarts and player errors change the service state and the controls. Each test starts from the
 * single launch made in launch(). Actions are followed by host.settle(), and time moves with
 * host.advance(), so the assertions read the state after that pending work. The click helper pairs
 * performClick with settle for the same reason.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio253522 activity;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        activity = host.launch();
        service = host.service(AudioService.class);
    }

    /**
     * Reads a TextView's current text from the launched activity; every title and time check goes
     * through here.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each click is settled before it returns, so callers can assert on the service and the views
     * straight away.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        activity.onItemClick(1);
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Morning Song", text(R.id.track_title));
        // The total reads 0:02 while the seek bar max is AppHost.TRACK_MILLIS, so test tracks last
        // two whole seconds plus a fraction. Labels round down to whole seconds: 1000 ms after the
        // start shows 0:01 below, and 1500 ms shows 0:01 in the seek test.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndStopResetsTheControls() {
        activity.onItemClick(0);
        host.settle();
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // Paused, the current time toggles its visibility, so two readings taken 500 ms apart must
        // differ.
        host.advance(500);
        int first = time.getVisibility();
        host.advance(500);
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Stop is an options menu item, not an on-screen button, so it is clicked through the
        // shadow activity and then settled by hand.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTapOnAnotherRowWhilePausedPlaysItFromItsStartAndOnThePausedRowResumes() {
        activity.onItemClick(0);
        host.settle();
        // Track 0 plays for 1000 ms before the pause. Tapping a different row must start Morning
        // Song near its start, under 500 ms, rather than carry the old position over.
        host.advance(1000);
        click(R.id.pause);
        activity.onItemClick(1);
        host.settle();
        assertEquals("Morning Song", service.getCurrentItem().title);
        assertTrue(service.getPosition() < 500);
        assertEquals("0:00", text(R.id.time_current));
        host.advance(500);
        click(R.id.pause);
        // A tap on the row that is already loaded and paused resumes it: the position stays at or
        // past the 500 ms it had played.
        activity.onItemClick(1);
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.getPosition() >= 500);
    }

    @Test
    public void previousAndNextGoThroughTheServiceOrMoveTheRow() {
        // Two nexts from a fresh launch end on Morning Song, row 1, so the first next does not
        // move past row 0. Prev then returns to Evening Song with playback still running.
        click(R.id.next);
        click(R.id.next);
        assertEquals("Morning Song", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Evening Song", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
        // While the service is on another playlist, only the highlighted row moves.
        service.setPlaylist(new Playlist.Builder("other", "Other").build());
        // The service keeps the other playlist, while the activity's own list moves to index 1.
        click(R.id.next);
        assertEquals(1, AppHost.playlistOf(activity).getCurrentIndex());
        assertEquals("other", service.getPlaylist().id);
    }

    @Test
    public void nextWithoutAPlaylistShowsTheError() throws Exception {
        // The saved playlist is still loading, so the new screen has none yet.
        Audio253522 fresh = Robolectric.buildActivity(Audio253522.class).setup().get();
        // The click comes straight after setup, with no settle, so the saved playlist has not
        // arrived yet and the no-playlist toast is shown.
        fresh.findViewById(R.id.next).performClick();
        assertEquals(fresh.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksAndPositionChangesMoveIt() {
        activity.onItemClick(0);
        host.settle();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would be. 1500 ms becomes the
        // service position and the bar progress, and the label rounds down to 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        assertEquals(1500, service.getPosition());
        assertEquals(1500, bar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackAdvancesByThePlaylistModes() {
        activity.onItemClick(0);
        host.settle();
        // Running 100 ms past the track length lets the end fire. Under the default modes, play
        // moves on to Morning Song and keeps playing. One tap on the repeat indicator makes the
        // next end replay Morning Song instead of reaching Concert Recording.
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Morning Song", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
        click(R.id.indicator_repeat);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Morning Song", service.getCurrentItem().title);
    }

    @Test
    public void aReloadedPlaylistKeepsTheTrackTheServiceMovedOnToMeanwhile() {
        activity.onItemClick(0);
        host.settle();
        // The activity is stopped while track 0 plays, and the track ends meanwhile, so the
        // service moves on to index 1. After the restart reloads the saved playlist, the service
        // must still be on index 1, and the next end reaches Concert Recording at index 2.
        host.controller.pause().stop();
        host.settle();
        host.advance(AppHost.TRACK_MILLIS + 100);
        host.controller.restart().start().resume();
        host.settle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Concert Recording", service.getCurrentItem().title);
    }

    @Test
    public void aPlayerErrorShowsItsMessageAsTheTitle() {
        // Robolectric's ShadowMediaPlayer throws this IOException when that data source is set,
        // which is row 2's URL. The service ends up Stopped and the title shows
        // error_playing_track filled in with the track name.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8931/files/concert_recording.wav"), new IOException("no decoder"));
        activity.onItemClick(2);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(activity.getString(R.string.error_playing_track, "Concert Recording"), text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackStartsThatTrackOnce() throws Exception {
        // A second AppHost is used so that the launch intent can carry AutoPlayTrack set to 1,
        // which starts Morning Song on the same playlist the screen shows.
        AppHost other = new AppHost();
        Intent launch = other.app.getPackageManager().getLaunchIntentForPackage(other.app.getPackageName());
        Audio253522 auto = other.launch(launch.putExtra("AutoPlayTrack", 1));
        AudioService player = other.service(AudioService.class);
        assertEquals("Morning Song", player.getCurrentItem().title);
        assertTrue(AppHost.playlistOf(auto).isSamePlaylist(player.getPlaylist()));
        // After the stop action, a full stop and restart of the activity must not start the track
        // again, so the extra takes effect only once.
        player.onStartCommand(new Intent(player.getStopAction()), 0, 1);
        other.controller.pause().stop().restart().start().resume();
        other.settle();
        assertEquals(AudioService.State.Stopped, player.getState());
    }
}
