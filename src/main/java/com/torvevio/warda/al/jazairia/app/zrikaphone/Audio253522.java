/*
 * Runs a screen that lists a playlist of audio tracks in a RecyclerView and forwards play, pause,
 * seek, skip, shuffle and repeat actions to a bound AudioService, mirroring that service's local
 * broadcasts in a seek bar, a title and time labels. A second bound AudioCacheService tracks
 * downloads of remote tracks, and PlaylistStateTask reconciles its entries with files on storage
 * and with the track being played. Playlists are loaded, expanded and saved through
 * Audio253522_PlaylistManager intents, and the outcome comes back as broadcasts. Services are
 * bound and receivers registered in onStart and released in onStop, so code that needs a service
 * checks it for null first.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own listener in three roles: onClick handles the control buttons, onItemClick plays
 * a tapped row through playTrackAt, and onCreateItemContextMenu builds the per-row menu whose
 * choices arrive in onContextItemSelected.
 */
public class Audio253522 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every Audio253522 instance shares one object; isParentReachable queries it with
     * the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Position of this class's name in the activity_000_classes array, found once in onCreate, or
     * -1 when the name is absent. Share actions pass it to StationNames.nameOf to build fallback
     * text.
     */
    int stationIndex = -1;
    /**
     * pendingGroup and pendingId carry a ringtone-type context menu choice (its group and row
     * index) across the permission dialog, the system settings screen and the permission callback.
     * Each of those paths ends by setting both back to -1, and onActivityResult continues only
     * when both are still set.
     */
    private int pendingGroup = -1;
    private int pendingId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    // Settings:
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shuffleMenuEnabled = true;
    // Toolbar items:
    private MenuItem refreshItem;
    private int lastRotation = -1;
    /**
     * Records a request to show refresh progress that came before the options menu existed.
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean progressPending;
    // Track Info objects:
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. onSaveInstanceState writes them and onCreate
     * reads them back, so a recreated activity can refill the dialog. trackInfoScrollY is the
     * scroll offset of the description, and it is captured only while the dialog is showing.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; non-null means a fetch is pending. It is parcelled
     * in onSaveInstanceState, so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The fetch that is running for dialog 3. Cancelling that dialog or destroying the activity
     * cancels it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackInfo treats a URI equal to this value as not new, and for that live stream
     * onPrepareDialog then shows empty metadata without fetching. It is volatile, so a write from
     * another thread is seen here, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open. showTrackInfo sets it, the dialog's OK button and its cancel
     * clear it, and onPrepareDialog fills the fields only while it is true.
     */
    boolean showingTrackInfo;
    // Player:
    private Playlist playlist;
    private int autoPlayTrack = -1;          // Zero-based index of track to play automatically upon starting activity.
    private boolean autoPlayPending;         // Is there a queued autoplay action waiting to be called?
    private boolean playlistExpandable;      // Set true if the playlist can be expanded.
    private boolean refreshNeeded;           // Set true if a "Refresh" action item should be in the App Bar.
    // Playlist data:
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Services:
    private CacheServiceHandle cacheServiceHandle;
    // Receivers:
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    // Cache state task:
    private PlaylistStateTask cacheTask;
    // Music controls:
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether the service's now-playing text may replace it,
     * and it is saved across recreation.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Colors:
    private int toolbarColor;
    /**
     * primaryColor tints the main controls and accentColor tints the shuffle and repeat
     * indicators. applyThemeColors overwrites both, first at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceStarting stops onStart and playTrackAt from binding a second time while a bind is in
     * flight; onStop clears both flags after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Set from the return value of bindService in onStart, so it means a bind was accepted, not
     * that the service is connected; cacheService stays null until onServiceConnected runs.
     */
    private boolean cacheBound = false;
    private AudioCacheService cacheService;
    /**
     * Flipped on each run of the progress ticker, so the current-time label blinks while playback
     * is paused.
     */
    private boolean blinkVisible = false;
    private boolean paused;
    /**
     * Runs on the main thread when AudioService connects. It reconciles the service's playlist
     * with this activity's playlist before it acts on any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            AudioServiceBinder serviceBinder = (AudioServiceBinder) binder;
            // The service comes out of the binder's serviceRef; the checks that follow allow for
            // it being null.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Updated before the playlists are reconciled, so isPlayingPlaylist compares against
            // whatever the service held when it connected.
            updateSeekBar();

            // Restart seek bar progress if needed.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startProgressTicker();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist outright. If the service already holds the
                // same playlist, this activity adopts the service's object instead, so both share
                // one current index and one shuffle order, and the adapter is pointed at that
                // object. A different playlist in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumeMode = 0;
                    audioService.setAutoAdvance(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumeMode = 0;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay is used up exactly once. An explicit track index wins;
                // otherwise autoPlayPending starts track 0. Both are reset so a later reconnect
                // doesn't restart playback. As in refreshList, it starts only when the service is
                // stopped, or paused on a different playlist.
                boolean doAutoplay = (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())));
                if (autoPlayTrack >= 0) {
                    if (doAutoplay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (doAutoplay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the saved preferences, not the service's own modes.
            updateShuffleIndicator(savedShuffleMode());
            updateRepeatIndicator(savedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    }, cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            AudioServiceBinder serviceBinder = (AudioServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            AudioCacheService service = cacheService;
            String cacheName = "audio_cache.dat";
            String instanceCacheName = "Audio253522_cache.dat";
            if (cacheName.length() > 0) {
                // If a map is loaded from another named file, that file is saved and its map set
                // to null before the switch, which passes false. If a map is loaded with no
                // current file name, the switch passes true. With no map at all it passes false.
                // If audio_cache.dat is already current, nothing changes. For example, a service
                // on "other.dat" has that file saved and released, then moves to audio_cache.dat.
                if (service.cacheMap != null) {
                    if (!cacheName.equals(service.currentFile)) {
                        if (service.currentFile != null && service.currentFile.length() > 0) {
                            service.saveFile(service.currentFile);
                            AudioCacheService.setCacheMap(service.currentFile, null);
                            service.setCurrentFile(cacheName, false);
                        } else {
                            service.setCurrentFile(cacheName, true);
                        }
                    }
                } else {
                    service.setCurrentFile(cacheName, false);
                }
            }

            // Load the AudioCacheService with cached data for this Activity.
            service = cacheService;
            // The per-activity cache file is merged in the background through AudioCacheLoader,
            // with MERGE_AND_DELETE set. This happens only if that file isn't loaded yet, isn't
            // known to be missing and isn't the service's current file.
            if (instanceCacheName.length() > 0) {
                if (AudioCacheService.getCacheMap(instanceCacheName) == null && !AudioCacheService.isNotFound(service, instanceCacheName)) {
                    if (!instanceCacheName.equals(service.currentFile)) {
                        Intent loader = new Intent(service, AudioCacheLoader.class);
                        loader.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FILENAME", instanceCacheName);
                        loader.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.MERGE_AND_DELETE", true);
                        service.startService(loader);
                    }
                }
            }
            // cacheService is set now, so the state task can start as soon as a playlist is
            // present.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };
    /**
     * Each run of the ticker flips the current-time label between visible and invisible.
     * startProgressTicker and stopProgressTicker drive the ticker's handler, task and running flag
     * directly.
     */
    private ProgressTicker progressTicker = new ProgressTicker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the last
     * one instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the main thread; dialog work that follows a fetch
     * result is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays, moving the bar and the time label, and stops
     * rescheduling itself as soon as the service is not playing. updateSeekBar starts it. A
     * position of -1 means no position is known: the bar gets -1, which the widget clamps to its
     * minimum, and the label reads 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds share text for one item. With a title, the text is the title, then artist, year and
     * album joined by commas in parentheses with empty parts skipped, then the URI when it is
     * shareable. Without a title, it is just the URI. For example, title "Song", artist "A", no
     * year and album "B" give "Song (A, B)". The result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String noTitle = item.uri;
                if (noTitle != null && noTitle.length() > 0) description = item.uri;
            } else {
                description = title;
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                if (hasArtist || hasYear || hasAlbum) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasYear)
                            description += ", " + year;
                        if (hasAlbum)
                            description += ", " + album;
                    } else {
                        if (hasYear) {
                            description += year;
                            if (hasAlbum)
                                description += ", " + album;
                        } else {
                            if (hasAlbum)
                                description += album;
                        }
                    }
                    description += ")";
                }
                if (item.hasShareableUri()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Runs a ringtone-type action once storage write permission is held. Group and row are stored
     * first, because the request, or the rationale dialog before it, completes later in
     * onRequestPermissionsResult, which takes the group as its request code and pendingId as the
     * row. If permission is already granted, the action runs at once.
     */
    private void requestWriteStorage(int group, int id) {
        pendingGroup = group;
        pendingId = id;
        if (ContextCompat.checkSelfPermission(Audio253522.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform reports an earlier refusal. Its
            // positive button makes the actual request; any other choice forgets the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio253522.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio253522.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
            return;
        }
        // Group 0 and unknown groups do nothing, but the pending values are still cleared after
        // the switch.
        switch (group) {
            case 0:
            default:
                break;
            case ContextMenuGroups.SET_RINGTONE:
                setRingtoneFor(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case ContextMenuGroups.SET_NOTIFICATION:
                setRingtoneFor(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ContextMenuGroups.SET_ALARM:
                setRingtoneFor(id, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingGroup = -1;
        pendingId = -1;
    }

    /**
     * Asks the playlist manager to load the JSON playlist file, passing maxAge in milliseconds.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
     * one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.action.LOAD", null, this, Audio253522_PlaylistManager.class);
        load.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILENAME", "Audio253522_playlist.json");
        load.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Receives a fetch result for item. The task references are cleared at once, and the dialog
     * work is posted to the main thread, where dialog 3 is removed and dialog 2 is shown. Real
     * live-stream metadata, compared by identity with the shared empty instance, adds the song
     * title after two line separators, for example "Radio", a blank line, then "Song". It also
     * builds a status block with online state, listeners, peaks and bitrate. Artist, album and
     * year are blanked in every case.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String status = "";
                    if (result != null && result != StreamMetadata.emptyMetadata()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title);
                        status = getString(result.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator;
                        status += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
                        status += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;
                        status += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Applies a play mode to this activity's playlist and to the service's playlist, which may be
     * the same object. It then updates the indicator, stores the mode name under PLAYLIST_MODE,
     * and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            // For example, a 10-entry shuffle order here against 12 service items makes the
            // service shuffle itself, while a null or empty service item list takes a copy of this
            // order.
            if (mode == Playlist.PlayMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the service's playlist.
                if (playlist == null || playlist.shuffleOrder == null ||
                        (servicePlaylist.items != null && servicePlaylist.items.size() != 0 &&
                                playlist.shuffleOrder.size() != servicePlaylist.items.size()))
                    servicePlaylist.shuffle();
                else
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = preferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE tints the current icon with primaryColor; SEQUENTIAL and any other mode set the
     * plain shuffle icon, tinted with accentColor.
     */
    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this activity's playlist, updates the indicator,
     * stores the mode under REPEAT_MODE, and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences settings = preferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ALL_TRACKS and ONE_TRACK use primaryColor with the repeat or repeat-one icon, while OFF and
     * any other mode use the repeat icon in accentColor. In the ALL_TRACKS case, the theme-colour
     * filter is replaced by the SRC_IN filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share buttonListener, which tells them apart by the which argument; pressing
     * back or touching outside the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener);
        // Negative button with the platform "Cancel" text and the same listener.
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Keeps exactly one of the two buttons visible: pause only while playing with the service
     * holding this playlist, play otherwise. Each view is looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean show = (isPlaying && isPlayingPlaylist());
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only while the cache service is bound and the path names a file that exists; a null or
     * empty path counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * False for a null URI or for one equal to lastBadHtml, true for every other URI.
     */
    private boolean isNewTrackInfo(String uri) {
        if (uri != null) {
            if (!uri.equals(lastBadHtml))
                return true;
        }
        return false;
    }

    /**
     * Used on API 23 and later when this app may not change system settings. The positive button
     * opens the system write-settings page for this package with request code 50. onActivityResult
     * then checks the permission again and, if it is granted, moves on to requestWriteStorage with
     * the saved group and row.
     */
    private void requestWriteSettings(final int group, final int id) {
        pendingGroup = group;
        pendingId = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torvevio.warda.al.jazairia.app.zrikaphone"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingId = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the track the service is on. If the service's
     * playlist differs from this activity's one in any field or in its current index, the current
     * index is rebuilt inside newPlaylist. If the service holds a different playlist altogether,
     * the service is left untouched and nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean isEqual = true;
                // The two count as equal when both references point to the same object. Otherwise
                // every listed field and the current index must match, and a missing local
                // playlist counts as different.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.path, current.path)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playMode, current.playMode)
                                || !ObjectUtils.equal(servicePlaylist.advanceMode, current.advanceMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                || servicePlaylist.getCurrentIndex() != current.getCurrentIndex()) {
                            isEqual = false;
                        }
                    } else {
                        isEqual = false;
                    }
                }
                if (!isEqual) {
                    // If the service plays some other playlist, it keeps that one and newPlaylist
                    // is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept while it still points at the item the service is
                    // playing; otherwise that item is searched for. For example, if the service is
                    // on item X at old index 3 and newPlaylist has one extra track in front, X is
                    // found at 4, first by equality, then by URI ignoring case.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist, first by item, then by URI.
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        index = -1;
                        if (nowPlaying != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (nowPlaying.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = nowPlaying.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found stays -1 and fails this check, so newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // newPlaylist takes on the service's player state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            // With no playlist in the service, this step is reached directly and newPlaylist is
            // handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.resumeMode = 0;
        }
    }

    /**
     * Null or empty messages are ignored, and the toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets primaryColor and accentColor and tints the controls: play, pause, previous, next, the
     * title and both time texts in primary, and the shuffle and repeat indicators in accent. A
     * color of -1 means take it from the toolbar theme attribute; if that attribute is missing,
     * primaryColor stays as it was. accentColor starts equal to primaryColor and is adjusted from
     * the theme value when the attribute exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int value = ThemeUtils.getThemeValue(this, attr);
                color = ThemeUtils.toColor(value);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int attr = ThemeUtils.getThemeAttrResource(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int value = ThemeUtils.getThemeValue(this, attr);
            accentColor = ThemeUtils.adjustColor(value, primaryColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentText = findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones only, that the device has a
     * phone radio. Each failure shows a long toast and stops. On success, the item, the playlist
     * folder and the type go to SetRingtoneService.
     */
    private void setRingtoneFor(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(index) ? playlist.get(index) : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String text = getString(R.string.unable_to_set_live_stream, soundTypeLabel(type));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent work = new Intent(this, SetRingtoneService.class);
                work.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.SetRingtoneService.AUDIO_ITEM", item);
                work.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                work.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.SetRingtoneService.RINGTONE_TYPE", type);
                startService(work);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Plays one row. The current index is set on this activity's playlist, but the item is read
     * from the adapter's playlist, which onServiceConnected may have pointed at the service's
     * object. With an item and a connected service, the playlist is handed over with resume mode 0
     * and auto-advance off. The play intent with TRACK_INDEX then goes through startService, so
     * playback continues after unbinding.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.get(index) : null) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumeMode = 0;
            audioService.setAutoAdvance(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TRACK_INDEX", index);
            startService(play);
            // Cleared so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // If the connection was lost, binding again lets onServiceConnected refresh the seek
            // bar; otherwise the bar is refreshed now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String trackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
     * and setRingtoneFor only passes the three types handled here.
     */
    private String soundTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the title view is not found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Starts a rebuild of the playlist from four resource arrays. A playlist carrying only the
     * path, the saved modes and this class name is staged through the manager's static setter, and
     * the manager is asked to expand it and save the result to the JSON file. The application
     * context keeps the intent independent of this activity. The refresh progress shows until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253522_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio253522/playlist_734375_408968_253522";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.playMode = savedShuffleMode();
        builder.repeatMode = savedRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio253522_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253522_track_files);
        expand.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253522_track_titles);
        expand.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253522_track_descriptions);
        expand.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253522_track_types);
        expand.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILENAME", "Audio253522_playlist.json");
        expand.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then starts the
     * cache state task and scrolls to the row stored under listIndex. That key lives in the
     * activity's own preferences from getPreferences, a different file from preferences(). A
     * pending autoplay is then used up exactly as in onServiceConnected, but only once the service
     * is connected.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        startCacheTask();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                AudioService service = audioService;
                Playlist servicePlaylist = service.getPlaylist();
                boolean isPlaylistMatch = playlist.isSamePlaylist(servicePlaylist);
                boolean doAutoplay = (service.isStopped() || (service.isPaused() && !isPlaylistMatch));
                if (doAutoplay)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                AudioService service = audioService;
                Playlist servicePlaylist = service.getPlaylist();
                boolean isPlaylistMatch = playlist.isSamePlaylist(servicePlaylist);
                boolean doAutoplay = (service.isStopped() || (service.isPaused() && !isPlaylistMatch));
                if (doAutoplay)
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the scroll row is stored in
     * the activity's own preferences instead.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when the key is missing. The stored string goes
     * through Enum.valueOf, which throws for a name that is not a RepeatMode constant. The
     * playlist, service and OFF fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences settings = preferences();
        Playlist.RepeatMode mode = null;
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlayMode savedShuffleMode() {
        SharedPreferences settings = preferences();
        Playlist.PlayMode mode = null;
        if (settings != null) {
            mode = Playlist.PlayMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else if (audioService != null) {
                mode = audioService.getPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex, or 0 when no row is fully visible. When
     * a playlist exists, it also stores the playlist's player state and current track.
     */
    private void saveListIndex() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is connected and holds the same playlist as this activity; most
     * controls, seeks and broadcast handlers depend on it.
     */
    private boolean isPlayingPlaylist() {
        AudioService service = audioService;
        return (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()));
    }

    /**
     * From API 23 (M) onward, changing system settings needs a separate grant, checked with
     * Settings.System.canWrite; earlier versions need no such grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A device without a TelephonyManager counts as phone-capable. Otherwise PHONE_TYPE_NONE means
     * no voice radio, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view, or remembers the request in progressPending when the
     * options menu does not exist yet.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Moves the bar to 0 and the label to 0:00 without touching the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Finds the bar again on each call, since onStop clears it. When the service holds this
     * playlist, the bar is enabled; once the player is prepared, the maximum, position and total
     * time are filled, the now-playing text replaces a missing or no_track title, and position
     * polling starts while playing. A fresh change listener seeks only on user drags, and only
     * while this playlist plays. Otherwise the bar is disabled and reset, the title reads
     * no_track, the blink stops and the rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            AudioService service = audioService;
            if (service != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    int totalTime = service.getDuration();
                    seekBar.setMax(totalTime);
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(service.getNowPlayingText());
                    int msec = service.getPosition();
                    String msecStr;
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        msecStr = TimeFormat.format(msec);
                    } else {
                        seekBar.setProgress(0);
                        msecStr = "0:00";
                    }
                    setCurrentTimeText(msecStr);
                    int totalTimeMsec = service.getDuration();
                    String totalTimeStr;
                    if (totalTimeMsec != -1) {
                        totalTimeStr = TimeFormat.format(totalTimeMsec);
                    } else {
                        totalTimeStr = "0:00";
                    }
                    setTotalTimeText(totalTimeStr);
                    if (service.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
                        if (isUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressTicker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stages this playlist through the manager's static setter, then asks the manager to write it
     * to the JSON file.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.action.SAVE", null, this, Audio253522_PlaylistManager.class);
        save.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILENAME", "Audio253522_playlist.json");
        Audio253522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * The running flag prevents a second post of the same task, and the first blink comes after
     * intervalMillis.
     */
    private void startProgressTicker() {
        if (progressTicker != null) {
            ProgressTicker ticker = progressTicker;
            if (!ticker.running) {
                ticker.handler.postDelayed(ticker.task, ticker.intervalMillis);
                ticker.running = true;
            }
        }
    }

    /**
     * Removes pending ticks and makes the label visible again, so stopping never leaves it hidden
     * in the middle of a blink.
     */
    private void stopProgressTicker() {
        if (progressTicker != null && timeCurrentView != null) {
            ProgressTicker ticker = progressTicker;
            ticker.handler.removeCallbacks(ticker.task);
            ticker.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        trackEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group, which is how
     * onContextItemSelected recovers both. For example, a remote track that is not yet downloaded
     * and is QUEUED shows Download, Download and play, and Cancel, but not Delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.get(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ContextMenuGroups.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneCapable())
            menu.add(ContextMenuGroups.SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(ContextMenuGroups.SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(ContextMenuGroups.SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(ContextMenuGroups.SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
        // Cache entries are for remote files only; download, cancel and delete follow the cache
        // state.
        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            boolean downloaded = (cacheService != null && cacheService.isDownloaded(item.uri));
            if (!downloaded) {
                menu.add(ContextMenuGroups.CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(ContextMenuGroups.CACHE_PLAY, position, 0, R.string.audio_context_menu_download_play);
            }
            CacheItem.Status status = (cacheService != null ? cacheService.getItem(item.uri).status : null);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                menu.add(ContextMenuGroups.CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
            if (downloaded)
                menu.add(ContextMenuGroups.CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
        }
        // Pause, stop and reset act on this playlist's current track only.
        if (isPlayingPlaylist() && playlist.isCurrent(position)) {
            menu.add(ContextMenuGroups.LIST_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(ContextMenuGroups.LIST_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(ContextMenuGroups.LIST_RESET, position, 0, R.string.audio_context_menu_reset);
        }
    }

    /**
     * Runs the cache state task once both the cache service and the playlist are there.
     */
    private void startCacheTask() {
        if (cacheService != null && playlist != null && cacheTask == null) {
            cacheTask = new PlaylistStateTask();
            // The task reaches the playlist, the services and the list through this field.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Track-info members used by LocalCallback and TrackInfoFallback: the finished fetch and the
     * fields it filled are forgotten, the dialog scrolls back to the top, and an open dialog 2
     * shows the new title.
     */
    void clearTrackInfo() {
        // Every field dialog 2 reads is nulled, so a later onPrepareDialog would show the no-title
        // text and hide every section.
        trackInfoTask = null;
        gettingTrackItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = null;
        trackInfoShoutcast = trackInfoDescription = null;
    }

    void resetTrackInfo() {
        // onPrepareDialog scrolls the description to this offset, so 0 starts it at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Only the title text is refreshed, and only once dialog 2's view has been created.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView != null)
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio253522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches for this class name when setting stationIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. The result code is not used; the permission
     * itself is checked instead. If it is granted, the saved action moves on to the storage
     * permission step; if not, the action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingId != -1)
                        requestWriteStorage(pendingGroup, pendingId);
                } else {
                    pendingGroup = -1;
                    pendingId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current row, or row 0 when there is
     * no playlist. Previous and next move the service when it holds this playlist; otherwise they
     * only move the local current index and redraw the rows. The shuffle indicator toggles between
     * SEQUENTIAL and SHUFFLE. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumeMode = 0;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TRACK_INDEX", index);
                play.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.PLAYER_TYPE", 0);
                startService(play);
                trackEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(action);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(action);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent action = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(action);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent action = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(action);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.PlayMode shuffleMode = savedShuffleMode();
            if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                shuffleMode = Playlist.PlayMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = savedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu, and the group picks the action.
     * Ringtone-type actions need the write-settings grant first, then storage permission, and
     * finally run in setRingtoneFor.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case ContextMenuGroups.SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestWriteStorage(ContextMenuGroups.SET_RINGTONE, index);
                    else
                        requestWriteSettings(ContextMenuGroups.SET_RINGTONE, index);
                    return true;
                }
                break;
            case ContextMenuGroups.SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestWriteStorage(ContextMenuGroups.SET_NOTIFICATION, index);
                    else
                        requestWriteSettings(ContextMenuGroups.SET_NOTIFICATION, index);
                    return true;
                }
                break;
            case ContextMenuGroups.SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestWriteStorage(ContextMenuGroups.SET_ALARM, index);
                    else
                        requestWriteSettings(ContextMenuGroups.SET_ALARM, index);
                    return true;
                }
                break;
            case ContextMenuGroups.SHARE_ITEM:
                if (shareEnabled) {
                    // Share text comes from describeItem, and the station name fallback is used
                    // only if that text is empty.
                    String description = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem share = playlist.get(index);
                        if (share != null) {
                            description = describeItem(share);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, StationNames.nameOf(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                    return true;
                }
                break;
            // Only remembers the item and opens progress dialog 3; onPrepareDialog starts the
            // actual fetch.
            case ContextMenuGroups.TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.get(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        gettingTrackItem = track;
                        showDialog(3);
                    }
                }
                return true;
            case ContextMenuGroups.CACHE_PLAY:
                // For remote files only: download, then play when ready.
                if (playlist != null) {
                    AudioItem streamItem = playlist.get(index);
                    if (streamItem != null && (streamItem.isRemote() && !streamItem.type.isLiveStream())) {
                        // Fresh request codes keep this PendingIntent and the nested load one from
                        // matching earlier ones, because with flags 0 the platform returns an
                        // existing matching PendingIntent along with its old extras.
                        int requestCode = RequestCodes.next();
                        String title = streamItem.title;
                        Intent play = new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TRACK_INDEX", index);
                        play.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.PLAYER_TYPE", 0);
                        play.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.PLAYLIST_ID", playlist.id);
                        play.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.PLAYLIST_MANAGER_PREFIX", Audio253522_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            play.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TITLE", title);
                        // The play intent also carries a PendingIntent that loads the playlist
                        // JSON through the manager, next to the playlist id and manager prefix.
                        Intent loadIntent = Audio253522_PlaylistManager.createLoadIntent(this, "Audio253522_playlist.json");
                        play.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, play, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly with
                        // the autoplay intent; otherwise the cache service is started with the
                        // same data as extras.
                        if (cacheService != null) {
                            cacheService.download(streamItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent download = new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI", streamItem.uri);
                            download.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUTOPLAY", true);
                            download.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(download);
                        }
                        trackEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // A plain download without autoplay, made through the bound service or through a
            // DOWNLOAD intent when the service is not bound.
            case ContextMenuGroups.CACHE_DOWNLOAD:
                Intent downloadIntent;
                // For remote files only.
                if (playlist != null) {
                    AudioItem streamItem = playlist.get(index);
                    if (streamItem != null && (streamItem.isRemote() && !streamItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(streamItem.uri);
                        } else {
                            downloadIntent = new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI", streamItem.uri);
                            downloadIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // A cancel goes to FileDownloader only for a QUEUED or DOWNLOADING entry, with the
            // URI, the current time and the service's cache file name. Once the map and URI exist,
            // the item counts as handled even if nothing was running.
            case ContextMenuGroups.CACHE_CANCEL:
                String streamUrl;
                if (playlist != null && cacheService != null) {
                    AudioItem streamItem = playlist.get(index);
                    if (streamItem != null) {
                        AudioCacheService service = cacheService;
                        streamUrl = streamItem.uri;
                        if (service.cacheMap != null && streamUrl != null && streamUrl.length() > 0) {
                            CacheItem.Status cacheState = service.cacheMap.getItem(streamUrl).status;
                            boolean isBusy = (cacheState == CacheItem.Status.QUEUED || cacheState == CacheItem.Status.DOWNLOADING);
                            if (isBusy) {
                                Intent cancel = new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancel.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI", streamUrl);
                                cancel.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.TIMESTAMP", System.currentTimeMillis());
                                cancel.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(cancel);
                            }
                            return true;
                        }
                    }
                }
                break;
            case ContextMenuGroups.PLAYLIST_PLAY:
            case ContextMenuGroups.LIST_PLAY:
                // List item clicked.
                playTrackAt(index);
                trackEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current item of the playlist the service
            // holds; resume mode 0 and auto-advance off go to the service first.
            case ContextMenuGroups.LIST_PAUSE:
                boolean isPlayingTrack = false;
                if (audioService != null && playlist != null) {
                    isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                }
                if (isPlayingTrack) {
                    audioService.resumeMode = 0;
                    audioService.setAutoAdvance(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                    return true;
                }
                break;
            case ContextMenuGroups.LIST_STOP:
                isPlayingTrack = false;
                if (audioService != null && playlist != null) {
                    isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                }
                if (isPlayingTrack) {
                    audioService.resumeMode = 0;
                    audioService.setAutoAdvance(false);
                    Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(action);
                    return true;
                }
                break;
            // For the playing row, the service seeks to 0. For any row, the cache service's stored
            // position for its URI is set to 0 when that service is bound. The rows are then
            // redrawn so the reset shows.
            case ContextMenuGroups.LIST_RESET:
                boolean needUpdate = false;
                if (audioService != null && playlist != null) {
                    isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (isPlayingTrack) {
                        audioService.resumeMode = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPosition(playlist.uriAt(index), 0);
                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.uriAt(index), 0);
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or sends a DELETE intent when the
            // service is not bound.
            case ContextMenuGroups.CACHE_DELETE:
                // For remote files only.
                if (playlist != null) {
                    AudioItem streamItem = playlist.get(index);
                    if (streamItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(streamItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.FROM_URI", streamItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group ends here, so a choice that did nothing is still reported as
        // consumed.
        return true;
    }

    /**
     * Sets up views and listeners, restores saved state, then gets a playlist: loaded from JSON
     * when it is expandable, built from resource arrays otherwise, or left to a load that is
     * already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);

        setToolbarTitle(R.string.Audio253522_activity_title);

        // Music Controls:
        ViewStub musicControls = findViewById(R.id.music_controls);
        if(musicControls != null){
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(View.NO_ID);
            View musicInflated = musicControls.inflate();
            if(musicInflated == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets the list skip measuring itself again when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches this class's full name against the package name plus each array entry. For
        // entries {"Home", "Audio253522"} the index is 1; no match leaves -1.
        if (stationIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisName = getClass().getName();
            String prefix = getPackageName() + ".";
            int i = 0, n = classNames.length;
            for (; i < n; i++) {
                if (thisName.equals(prefix + classNames[i])) {
                    stationIndex = i;
                    break;
                }
            }
            if (i == n) {
                stationIndex = -1;
            }
        }

        boolean hasPlaylist = false;

        // A restored dialog 2 or a pending fetch sets hasPlaylist, which selects a max age of 0
        // for the load that follows.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                hasPlaylist = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A caller may name a zero-based track to start automatically through the
            // AutoPlayTrack extra, with -1 meaning none. It is used up in onServiceConnected or in
            // refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded in the background and arrives
        // through PlaylistManagerReceiver, while a fixed playlist is built from resources at once.
        if (!Audio253522_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A day's max age, or 0 when track-info state was restored.
                long threshold = (showingTrackInfo || hasPlaylist ? 0L : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(threshold);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio253522/playlist_734375_408968_253522";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio253522_track_files),
                        res.getStringArray(R.array.Audio253522_track_titles),
                        res.getStringArray(R.array.Audio253522_track_descriptions),
                        res.getStringArray(R.array.Audio253522_track_types));
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.playMode = savedShuffleMode();
                builder.repeatMode = savedRepeatMode();
                builder.activityClassName = this.getClass().getName();
                this.playlist = builder.build();
                // The service is not bound yet, so any autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist. On a fresh start
            // the flags are computed here; a restored state already carries them.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this);
                playlistExpandable = refreshNeeded;
            }
            if (Audio253522_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdUtils.loadAds(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, and 3 is an indeterminate progress dialog shown while
     * that info is fetched. The activity shows managed dialogs again after recreation, which is
     * why their state is saved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                final View layout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = layout;
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled; removeDialog discards the dialog, so
                        // the next showDialog(3) builds and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * When shuffleMenuEnabled is set, the share item is pinned to the toolbar with its icon;
     * otherwise it is removed. The refresh item is kept only when refreshNeeded is true, and a
     * deferred progress request is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shuffleMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdUtils.loadAds(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled and the service reference dropped before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text and its current item's shareable URI when the
     * player is prepared. Otherwise it uses describeItem on this playlist's current row, and in
     * the end falls back to the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, title);
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += streamItem.uri;
                    }
                } else if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        AudioItem share = playlist.getCurrent();  // current item
                        description = describeItem(share);
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, StationNames.nameOf(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the list is rebuilt, so refreshList can restore
            // it.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                trackEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        paused = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Artist, album, year, status and description
     * each show their heading, divider and text only when non-empty, and an empty title shows
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        title.setText(titleText);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll happens after the new text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
                break;

            // Dialog 3 starts the fetch for gettingTrackItem. A live stream with a new URI gets a
            // MetadataTask, and one whose URI equals lastBadHtml shows empty metadata at once.
            // Other items use a LocalCallback, with AssetInfoTask on the asset's descriptor or
            // StreamInfoTask on the URI.
            case 3:
                if (gettingTrackItem != null) {
                    // Load track info for the saved item.
                    final AudioItem item = gettingTrackItem;
                    if (item.type.isLiveStream()) {
                        // Live stream.
                        if (isNewTrackInfo(item.uri)) {
                            gettingTrackItem = item;
                            MetadataCallback callback = new MetadataCallback(this, item);
                            MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.emptyMetadata());
                        }
                    } else {
                        gettingTrackItem = item;
                        LocalCallback callback = new LocalCallback(this, item);
                        if (item.isAsset()) {
                            // Asset track.
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder: folder "music"
                                // and URI "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, StreamMetadata.emptyMetadata());
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, for example after a recreation that followed a
                    // finished fetch, the progress dialog is removed on the next pass of the main
                    // loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entry that matches each saved mode, so the menus reflect the preferences
     * rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                Playlist.PlayMode shuffleMode = savedShuffleMode();
                int id = -1;
                if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context menu groups used by requestWriteStorage, and pendingId
     * names the row. The pending action is cleared after any result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ContextMenuGroups.SET_RINGTONE:
            case ContextMenuGroups.SET_NOTIFICATION:
            case ContextMenuGroups.SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        default:
                            break;
                        case ContextMenuGroups.SET_RINGTONE:
                            setRingtoneFor(pendingId, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case ContextMenuGroups.SET_NOTIFICATION:
                            setRingtoneFor(pendingId, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case ContextMenuGroups.SET_ALARM:
                            setRingtoneFor(pendingId, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingId = -1;
    }

    /**
     * For an expandable playlist, the manager's last status decides what happens on return:
     * EXPANDED expands again, SAVED reloads with a day's max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdUtils.onRestart();
            PlaylistStatus status = Audio253522_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog's live view only while dialog 2 is showing;
     * otherwise TrackInfoScrollY is not written, and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START action unless a bind is already made or pending, starts and
     * binds AudioCacheService, and registers four receivers with the in-process
     * LocalBroadcastManager.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intentToStart = new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.audio.action.START", null, this, AudioService.class);
            intentToStart.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.PLAYER_TYPE", 0);
            bindService(intentToStart, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so that downloads outlive this screen.
            startService(new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.action.START", null, this, AudioCacheService.class));
            // bindService reports whether the bind was accepted, and that value becomes
            // cacheBound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null, and onStop unregisters and nulls it, so each
        // start registers exactly one of each kind.
        if (serviceReceiver == null) {
            // These are the messages coming from the service.
            IntentFilter filter = new IntentFilter("com.torvevio.warda.al.jazairia.app.zrikaphone.broadcast.STATE_CHANGED");
            filter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.broadcast.TRACK_CHANGED");
            filter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.warda.al.jazairia.app.zrikaphone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.warda.al.jazairia.app.zrikaphone.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Until the service connects this shows the idle state, and onServiceConnected refreshes
        // it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters all receivers. The cached seek bar and
     * title views are dropped so they are looked up again, and the refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio253522_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls' background alone. bodyColor goes to applyThemeColors,
     * where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies this screen's layout to the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Group ids for context menu entries. SET_RINGTONE, SET_NOTIFICATION and SET_ALARM also serve
     * as permission request codes, so onRequestPermissionsResult can tell them apart; they must
     * stay distinct from each other.
     */
    private @interface ContextMenuGroups {
        int SET_RINGTONE = 1;
        int SET_NOTIFICATION = 2;
        int SET_ALARM = 3;
        int SHARE_ITEM = 4;
        int TRACK_INFO = 6;
        int CACHE_PLAY = 11;
        int CACHE_DOWNLOAD = 12;
        int CACHE_CANCEL = 13;
        int PLAYLIST_PLAY = 14;
        int LIST_PLAY = 15;
        int LIST_PAUSE = 16;
        int LIST_STOP = 17;
        int LIST_RESET = 18;
        int CACHE_DELETE = 19;
    }

    /**
     * A cache file has loaded: the state task runs again over the entries it brought.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The running task is cancelled and forgotten, so startCacheTask's guard lets a new
            // one start over the freshly loaded entries.
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = null;
            startCacheTask();
        }
    }

    /**
     * Runs off the main thread and returns whether any cache entry changed; onPostExecute, back on
     * the main thread, then redraws the rows. When the audio service is present, it also starts
     * queued downloads on Wi-Fi and sets playing, streaming, paused or stopped states. Without the
     * service, only files are checked.
     */
    final class PlaylistStateTask extends AsyncTask {
        Audio253522 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media counts as available, since cached files only need to be found.
                boolean mediaAvailable = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean onWifi = NetworkUtils.isOnWifi();
                boolean playlistIsPlaying = true;
                AudioItem nowPlaying = null;
                if (activity.audioService != null) {
                    // When the service holds another playlist, playlistIsPlaying is false and
                    // nowPlaying is AudioItem.none(), so no row is treated as current.
                    playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playlistIsPlaying)
                        nowPlaying = activity.audioService.getCurrentItem();
                    else
                        nowPlaying = AudioItem.none();
                    boolean isCurrentPlaying;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem ai = activity.playlist.get(i);
                        if (ai == null)
                            continue;
                        String uri = ai.uri;
                        if (nowPlaying != null && ai.uri != null && nowPlaying.uri != null) {
                            // Rows match the playing item by normalized URI, ignoring case.
                            isCurrentPlaying = (AudioItem.normalizeUri(ai.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri)));
                        } else {
                            isCurrentPlaying = false;
                        }
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // An entry flagged cached whose file is gone gets unflagged. A
                            // DOWNLOADED entry not yet flagged is flagged if its file exists, and
                            // reset to READY if it doesn't.
                            if (cacheItem.downloaded) {
                                // For example, an entry flagged downloaded while storage is
                                // unmounted fails this check, so it is unflagged and the list
                                // redraws.
                                boolean fileExists = (mediaAvailable && activity.cachedFileExists(cacheItem.savePath));
                                if (!fileExists) {
                                    changed = true;
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                            } else {
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = (mediaAvailable && activity.cachedFileExists(cacheItem.savePath));
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.READY);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.Status cacheStatus = cacheItem.status;
                            if (onWifi && (cacheStatus == CacheItem.Status.QUEUED)) {
                                // On Wi-Fi, start queued downloads.
                                if (ai.isRemote() && !ai.type.isLiveStream())
                                    activity.cacheService.download(ai.uri);
                            } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)) {
                                // A row still marked PLAYING or STREAMING that is not the current
                                // item of the service's playlist becomes STOPPED.
                                if (!playlistIsPlaying || !isCurrentPlaying) {
                                    // No longer playing.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row takes the player's state; a stopped player leaves the
                        // row's status unchanged.
                        if (playlistIsPlaying && isCurrentPlaying) {
                            CacheItem.Status newState;
                            if (activity.audioService.isPlaying()) {
                                newState = (activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.Status.PAUSED;
                            } else {
                                // Stopped.
                                continue;
                            }
                            activity.cacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the service, only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem ai = activity.playlist.get(i);
                        if (ai == null)
                            continue;
                        String uri = ai.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = (mediaAvailable && activity.cachedFileExists(cacheItem.savePath));
                                if (!fileExists) {
                                    changed = true;
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                            } else {
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = (mediaAvailable && activity.cachedFileExists(cacheItem.savePath));
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.READY);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws the rows, even if it changed entries before it
            // stopped.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Mirrors service broadcasts in the controls, and ignores all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.torvevio.warda.al.jazairia.app.zrikaphone.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.STATE");
                AudioService.State state = AudioService.State.valueOf(stateStr);
                // Stopped resets the bar and the play button, stops the blink and blanks the title
                // unless it already reads no_track. Playing refreshes everything, which restarts
                // position polling. Paused starts the blink. Preparing shows the new title and the
                // pause button at 0:00.
                switch (state) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressTicker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopProgressTicker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressTicker();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressTicker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }
                // The rows are redrawn after each state change, so the list shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions arrive in milliseconds, the same unit as the bar's maximum, and
                    // default to 0 when missing.
                    int progress = intent.getIntExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, any other text is
                // blanked unless no_track is already showing, which matches the Stopped handling
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text.
                String errorMessage = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes: a loaded or expanded playlist replaces this one, a
     * failed load starts an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old playlist; a
                // service with no playlist counts as a match and is given the new one.
                boolean isPlayingPlaylist = (audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Audio253522.this.savedRepeatMode();
                Playlist.PlayMode shuffleMode = Audio253522.this.savedShuffleMode();
                Playlist loadedPlaylist = Audio253522_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved preference modes override whatever modes the file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(savedShuffleMode());
                    updateRepeatIndicator(savedRepeatMode());
                    // Saving writes the playlist back with the modes just applied.
                    savePlaylist();
                    // The service receives the new object only if it held nothing or the same
                    // playlist.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeMode = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startProgressTicker();
                    }
                }
            } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except there is no save, because the expansion request
                // already asked the manager to save; the refresh progress is hidden afterwards.
                boolean isPlayingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Audio253522.this.savedRepeatMode();
                Playlist.PlayMode shuffleMode = Audio253522.this.savedShuffleMode();
                Playlist loadedPlaylist = Audio253522_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(savedShuffleMode());
                    updateRepeatIndicator(savedRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeMode = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatusStr = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.STATUS");
                if (errorStatusStr != null) {
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(errorStatusStr);
                    // Only an expansion error changes the UI, by stopping the refresh progress.
                    switch (errorCode) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.warda.al.jazairia.app.zrikaphone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }
}
