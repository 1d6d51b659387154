/*
 * Holds one MediaPlayer for the current track of the playlist. Its state goes from Stopped to
 * Preparing when play starts, to Playing in onPrepared, switches between Playing and Paused, and
 * returns to Stopped on stop, on an error or at the end of the list. Commands arrive in
 * onStartCommand, and bound clients call the getters and seekTo directly. A PLAY for another
 * playlist waits until the manager offers that playlist, and the static weak reference lets
 * offerPlaylist find the live service. Each state, track and error change goes out as a local
 * broadcast.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with android.media.MediaPlayer. Activities bind to it and send it the
 * actions below with startService; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    enum State {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.torvevio.warda.al.jazairia.app.zrikaphone.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * The shared cache file that Audio253522 keeps loaded; downloaded tracks play from it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * A weak reference, so the static field doesn't keep a destroyed service alive; onCreate sets
     * it, and get() may return null.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * 0 plays each track from its start.
     */
    int resumeMode;
    private boolean autoAdvance;
    private Playlist playlist;
    private String pendingPlaylistId;
    /**
     * The track to play once the pending playlist arrives; -1 lets play pick the current or first
     * track.
     */
    private int pendingTrack = -1;
    private MediaPlayer player;
    /**
     * The index of the track that the player holds.
     */
    private int playerIndex = -1;
    private State state = State.Stopped;
    /**
     * True only when the player reads a remote address rather than a downloaded copy or an asset.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcaster;

    /**
     * The playlist manager has loaded a playlist; a PLAY that waits for it (see onStartCommand)
     * plays it now.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    /**
     * The playlist manager is about to replace this playlist with its expansion.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    private static void offerPlaylist(final Playlist offered) {
        // Posted to the main looper, so the service's fields are changed on the same thread as
        // onStartCommand, whichever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                // Only a playlist whose id matches the pending one is taken. Clearing
                // pendingPlaylistId turns a second offer of the same id into a no-op.
                if (service != null && offered != null && offered.id != null && offered.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = offered;
                    service.play(service.pendingTrack);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * PLAY with TRACK_INDEX plays that track from its start; it resumes the paused player when
     * the player holds that track, or when PLAY names none. A
     * PLAY for another playlist (PLAYLIST_ID) first has the manager load it through
     * PLAYLIST_LOAD_INTENT.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Example: playlist "a" is loaded and PLAY arrives with PLAYLIST_ID "b" and a load
            // intent, so the service loads "b" and waits. PLAY with "a", or without a load intent,
            // falls through to resume or play.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent has been cancelled, the pending id is cleared so no later
                    // offer starts playback, and this PLAY does nothing.
                    pendingPlaylistId = null;
                }
            } else if (state == State.Paused && playlist != null && (index < 0 || index == playerIndex)) {
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next return false when there is nowhere to move, and then nothing new
            // plays. The MANUAL reason keeps button presses apart from the AUTOMATIC reason used
            // in onCompletion.
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the process is killed, the system doesn't restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the current one (the first when there is none) for an
     * invalid index. Assets open from the playlist's folder; a remote file that the cache holds
     * plays from its downloaded copy; anything else streams from its address.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = (playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
        playlist.setCurrentIndex(index);
        playerIndex = index;
        AudioItem item = playlist.get(index);
        // The old player is released before a new one is made, so only one native player exists at
        // a time.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or null
                // folder uses the uri as it is.
                String name = (playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri);
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns, so try-with-resources closes it here.
                try (AssetFileDescriptor afd = getAssets().openFd(name)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                String downloaded = downloadedPath(item.uri);
                streaming = (downloaded == null);
                player.setDataSource(downloaded != null ? downloaded : item.uri);
            }
            // The state and track broadcasts go out before prepareAsync, so receivers learn of the
            // new track first; onPrepared then moves to Playing.
            setState(State.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure before preparing, such as a missing asset or a bad address, ends in
            // Stopped with an error broadcast.
            fail();
        }
    }

    private static String downloadedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache != null && cache.isDownloaded(uri)) {
            String path = cache.getSavePath(uri);
            // The downloaded flag alone isn't enough: the file must still exist, or the track
            // streams from its address.
            if (path != null && new File(path).exists())
                return path;
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        // The item is read before the player is released; the message uses its title, else its
        // uri, else "".
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(State.Stopped);
        String title = (item != null && item.title != null && item.title.length() > 0 ? item.title : (item != null ? item.uri : ""));
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private void setState(State newState) {
        state = newState;
        // Mirrored into the playlist, so it carries the player's state as well.
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    /**
     * At the end of a track the playlist's advance mode, or setAutoAdvance(true), decides whether
     * to go on; the repeat and play modes pick the track (see Playlist.next).
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example: with autoAdvance false and an advance mode other than AUTOMATIC, playback stops
        // after each track.
        boolean advance = (autoAdvance || playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC);
        if (advance && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Position and duration come from the player only in these two states; otherwise the getters
     * below return -1.
     */
    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    int getPosition() {
        return (isPrepared() ? player.getCurrentPosition() : -1);
    }

    int getDuration() {
        return (isPrepared() ? player.getDuration() : -1);
    }

    void seekTo(int millis) {
        if (isPrepared()) {
            // The broadcast carries the requested position, not one the player has confirmed.
            player.seekTo(millis);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    /**
     * The current track's title (its address when untitled) while a track is on; "" when
     * stopped.
     */
    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null || state == State.Stopped)
            return "";
        return (item.title != null && item.title.length() > 0 ? item.title : item.uri);
    }

    AudioItem getCurrentItem() {
        return (playlist != null ? playlist.getCurrent() : null);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Doesn't touch the player: the current track keeps playing until the next call to play.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist, the requested repeat mode is dropped.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    Playlist.PlayMode getPlayMode() {
        return (playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL);
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
