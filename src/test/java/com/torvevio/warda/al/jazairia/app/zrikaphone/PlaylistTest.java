/*
 * Exercises Playlist's own advancing without the activity or the service. threeTracks builds three
 * asset tracks and parks the list on the last one, index 2. The tests then check what next and
 * previous return and where the index lands for each repeat mode and in shuffle mode.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder("id", "name");
        builder.setTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[3], new String[]{"asset", "asset", "asset"});
        builder.repeatMode = repeat;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void automaticAdvanceAtTheEndFollowsTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        // With repeat OFF, an automatic advance from the last track returns false and stays on
        // index 2, while a manual one wraps to 0.
        assertFalse(off.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the current track: the call returns true and the index is unchanged.
        assertTrue(one.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps back to the last index, 2.
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        // Shuffle follows shuffleOrder rather than the index. Index 2 sits at position 1 of [1, 2,
        // 0], so next goes to 0. Index 0 ends the order, so with repeat OFF the following next
        // returns false.
        playlist.shuffleOrder = Arrays.asList(1, 2, 0);
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        // shuffle() must yield a permutation of 0..2, checked by sorting because the test fixes no
        // order.
        playlist.shuffle();
        assertEquals(Arrays.asList(0, 1, 2), playlist.shuffleOrder.stream().sorted().collect(java.util.stream.Collectors.toList()));
    }
}
