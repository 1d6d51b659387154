/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * intent at a time. The playlist in use lives in a static field, so it outlives any one service
 * instance and other code reaches it through the static getter and setter. Each step writes a
 * status to SharedPreferences, which the static readStatus helpers query. Results go out as local
 * broadcasts. A CANCEL intent is seen in onStartCommand on the main thread, where it sets volatile
 * flags and cancels the running serializer or builder; the worker checks these after loading or
 * expanding.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio253522_PlaylistManager extends IntentService {
  /**
   * This flag is set from the main thread by onStartCommand and read on the worker thread, which
   * is why it is volatile. Nothing resets it, so it holds for the rest of this instance.
   */
  private volatile boolean cancelled;
  /**
   * This is the in-memory copy of the last status set. Broadcast extras carry its name, and
   * onDestroy checks it to avoid cancelling a save.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The same field holds the serializer for both loading and saving; each operation replaces it.
   */
  private volatile Playlist.Serializer loader;
  private volatile Playlist.Builder expander;
  private LocalBroadcastManager broadcaster;
  private static Playlist currentPlaylist;

  public Audio253522_PlaylistManager() {
    super("Audio253522_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check, because loadPlaylist only checks age when the
   * limit is positive. When the extra is missing, onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context ctx, String file) {
    Intent intent = new Intent("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.action.LOAD", null, ctx, Audio253522_PlaylistManager.class);
    intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILENAME", file);
    intent.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The status comes from SharedPreferences rather than the field, so any component can ask about
   * it without a service instance.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return PlaylistStatus.EXPANDING == Audio253522_PlaylistManager.readStatus(ctx);
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = Audio253522_PlaylistManager.readStatus(ctx);
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = Audio253522_PlaylistManager.readStatus(ctx);
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }

  static PlaylistStatus readStatus(ContextWrapper ctx) {
    SharedPreferences prefs;
    // A missing STATUS key yields UNKNOWN. Enum valueOf throws IllegalArgumentException if the
    // stored string is not a constant name.
    return (prefs = ctx.getSharedPreferences("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager", Context.MODE_PRIVATE)) != null && prefs.contains("STATUS")? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
  }

  /**
   * This prefix matches the action names and the preferences file name, but not the extra keys,
   * which lack "Audio253522.".
   */
  public static String getPrefix() {
    return "com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast sent by this class goes through this instance, so it must be set before any
    // intent is handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stop a running load, but let a save finish
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.state == Playlist.Serializer.State.PENDING || loader.state == Playlist.Serializer.State.RUNNING)) {
      loader.state = Playlist.Serializer.State.CANCELLED;
    }
    if (expander != null && (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING)) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.action.LOAD".equals(action)) {
        Playlist playlist;
        Intent resp;
        // LOADING is recorded before the filename is validated, so isLoadingOrExpanding reports it
        // straight away.
        this.setStatus(PlaylistStatus.LOADING);
        String file = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (file == null || "".equals(file)) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(file, null);
          return;
        }
        playlist = this.loadPlaylist(file, maxAge);
        // Cancellation is checked after the load. A playlist that did load is then dropped, and
        // currentPlaylist stays as it was.
        if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(file, null);
          return;
        }
        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
        // still LOADING if the serializer failed without throwing.
        if (playlist == null) {
          resp = new Intent();
          resp.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          resp.addCategory("android.intent.category.DEFAULT");
          resp.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.STATUS", this.status.name());
          resp.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILENAME", file);
          this.broadcaster.sendBroadcast(resp);
        } else {
          resp = new Intent();
          resp.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_LOADED");
          resp.addCategory("android.intent.category.DEFAULT");
          // The static field is replaced before the broadcast, so receivers that call
          // getCurrentPlaylist see the new playlist.
          currentPlaylist = playlist;
          resp.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILENAME", file);
          resp.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcaster.sendBroadcast(resp);
        }
      } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.action.EXPAND".equals(action)) {
        Intent resp;
        this.setStatus(PlaylistStatus.EXPANDING);
        // Taking a local copy keeps the whole expansion on one playlist even if setCurrentPlaylist
        // is called meanwhile.
        Playlist curPlayList = currentPlaylist;
        if (curPlayList == null) {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }
        String playlistId = curPlayList.id;
        // A missing extra yields 0. The caller must supply all four array ids, because
        // getStringArray throws Resources.NotFoundException for an unknown id.
        int filesResId = intent.getIntExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILENAME");
        // A null filename passes this check, but savePlaylist then reports ERROR_SAVING.
        boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expandedPlaylist = null;
        // This catches a cancel that arrived before the build. A cancel during the build is caught
        // through expander.isCancelled below.
        if (this.cancelled) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, curPlayList.id);
          return;
        } else if (curPlayList != null) {
          Resources res = this.getResources();
          if (res != null) {
            this.expander = new Playlist.Builder(curPlayList.id, curPlayList.name);
            if (this.expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              this.expander.description = curPlayList.description;
              this.expander.album = curPlayList.album;
              this.expander.artist = curPlayList.artist;
              this.expander.genre = curPlayList.genre;
              this.expander.advanceMode = curPlayList.advanceMode;
              this.expander.playMode = curPlayList.playMode;
              this.expander.repeatMode = curPlayList.repeatMode;
              this.expander.activityClassName = curPlayList.activityClassName;
              // Metadata is copied from the current playlist, and the track list is built from the
              // four parallel resource arrays.
              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        if (this.expander != null && this.expander.isCancelled()) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          this.setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, ahead of the swap below.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            resp = new Intent();
            resp.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            resp.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            resp.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcaster.sendBroadcast(resp);
          }
          if (shouldSave) {
            this.savePlaylist(expandedPlaylist, filename);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, playlistId);
        }
      } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE writes the static playlist. If it is null, savePlaylist reports ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String file = intent.getStringExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILENAME");
        this.savePlaylist(playlist, file);
      } else if ("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before an intent is queued, so a CANCEL takes effect
    // while another intent is still being handled. The CANCEL intent itself is then queued, and
    // onHandleIntent ignores it.
    if (intent != null && "com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.Serializer.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf without a start id stops the service even if other intents are still queued.
      this.stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so a readStatus call made from elsewhere right afterwards sees
    // the new value.
    SharedPreferences prefs = this.getSharedPreferences("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers tell failure kinds apart by the STATUS extra. FILENAME and PLAYLIST_ID are added
   * only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent resp = new Intent();
    resp.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.ERROR");
    resp.addCategory("android.intent.category.DEFAULT");
    resp.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      resp.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      resp.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(resp);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist ret = null;
    PlaylistStatus status;
    this.loader = new Playlist.Serializer();
    if (this.loader != null) {
      long checkTime;
      long age;
      try {
        // The time is taken before the read, so time spent reading does not count toward the
        // playlist's age.
        checkTime = System.currentTimeMillis();
        this.loader.read(this, filename);
        if (!this.loader.isCancelled() && this.loader.state != Playlist.Serializer.State.FAILED) {
          // A positive maxAgeMillis rejects playlists that are too old
          age = checkTime - this.loader.timestamp;
          // Example: with a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms old is
          // STALE. A timestamp in the future also counts as stale.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            this.setStatus(PlaylistStatus.STALE);
            return null;
          }
          ret = new Playlist(this.loader, this, (byte) 0);
          this.setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before the LOADED broadcast and before
          // onHandleIntent stores it as current.
          AudioService.onPlaylistLoaded(ret);
        }
        // This return sits inside the try, so the setStatus call after the catch blocks runs only
        // after an exception.
        return ret;
      } catch (FileNotFoundException fnfex) {
        // FileNotFoundException is a subclass of IOException, so its catch must come first.
        status = PlaylistStatus.NOT_FOUND;
      } catch (IOException ioex) {
        ioex.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      this.setStatus(status);
    }
    return ret;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
      return;
    }
    this.setStatus(PlaylistStatus.SAVING);
    // Using the loader field for the save, while status is SAVING, is what stops onDestroy from
    // cancelling the write.
    this.loader = new Playlist.Serializer(playlist);
    if (this.loader == null) {
      return;
    }
    try {
      DataOutputStream dos = null;
      try {
        this.loader.state = Playlist.Serializer.State.RUNNING;
        // MODE_PRIVATE replaces any existing file.
        dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
        this.loader.write(dos);
        this.loader.state = Playlist.Serializer.State.FINISHED;
      } catch (IOException ioex) {
        this.loader.state = Playlist.Serializer.State.FAILED;
        // The exception is rethrown so the outer catch reports ERROR_SAVING once the finally block
        // has closed the stream.
        throw ioex;
      } finally {
        if (dos != null) {
          try {
            // close runs even if flush throws. An exception from either one reaches the outer
            // catch and replaces any earlier exception.
            dos.flush();
          } finally {
            dos.close();
          }
        }
      }
      // This is reached only if the write, flush and close all succeeded.
      this.setStatus(PlaylistStatus.SAVED);
      Intent resp = new Intent();
      resp.setAction("com.torvevio.warda.al.jazairia.app.zrikaphone.Audio253522.PlaylistManager.broadcast.PLAYLIST_SAVED");
      resp.addCategory("android.intent.category.DEFAULT");
      resp.putExtra("com.torvevio.warda.al.jazairia.app.zrikaphone.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(resp);
    } catch (IOException ioex) {
      ioex.printStackTrace();
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    }
  }
}
