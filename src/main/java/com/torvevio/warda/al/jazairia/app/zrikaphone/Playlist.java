/*
 * Holds a station's tracks, the index of the current one, and its play, advance and repeat modes;
 * next and previous move through the tracks, following a shuffled index order in SHUFFLE mode.
 * Builder makes a playlist from the shipped string arrays, optionally fetching remote M3U lists in
 * place of their entries. Serializer writes a playlist as JSON and reads the file back. The JSON
 * constructor rebuilds a playlist from that read. Restoring therefore needs Serializer.read to
 * succeed first, and then that serializer is passed to the constructor.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one station screen with the current track and the play, repeat and advance
 * modes. The activity and AudioService may share one instance; both use it on the main thread.
 */
class Playlist {
    enum PlayMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * AUTOMATIC goes on to the next track when one ends; MANUAL stops after each track.
     */
    enum AdvanceMode {AUTOMATIC, MANUAL}

    /**
     * The argument to next: MANUAL always wraps at the end of the list, while AUTOMATIC follows
     * repeatMode.
     */
    enum AdvanceReason {MANUAL, AUTOMATIC}

    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices giving the SHUFFLE play order. It is ignored when its size no
     * longer matches items.
     */
    List<Integer> shuffleOrder;
    String name;
    String id;
    String path;
    String folder;
    String description;
    String album;
    String artist;
    String genre;
    String activityClassName;
    PlayMode playMode = PlayMode.SEQUENTIAL;
    AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; getCurrent then returns null.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that the serializer has read.
     */
    Playlist(Serializer serializer, Context context, byte flags) throws IOException {
        // Requires a serializer whose read finished, so that json is set.
        try {
            JSONObject json = serializer.json;
            // Write drops null fields from the JSON, so a missing key reads back as null here.
            id = json.optString("id", null);
            name = json.optString("name", null);
            path = json.optString("path", null);
            folder = json.optString("folder", null);
            description = json.optString("description", null);
            album = json.optString("album", null);
            artist = json.optString("artist", null);
            genre = json.optString("genre", null);
            activityClassName = json.optString("activityClassName", null);
            // These keys are required. A missing one throws JSONException and an unknown enum name
            // throws IllegalArgumentException; both become the IOException below.
            playMode = PlayMode.valueOf(json.getString("playMode"));
            advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Every item needs uri and type; title and the other fields may be absent.
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.description = o.optString("description", null);
                items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++)
                    shuffleOrder.add(order.getInt(i));
            }
            // A file without currentIndex starts with no current track.
            currentIndex = json.optInt("currentIndex", -1);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist", e);
        }
    }

    /**
     * Playlists are shared between the activity and the service, so they are used on the main
     * thread only.
     */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Playlist used off the main thread");
    }

    /**
     * True when the shipped track list holds a remote playlist, which expanding replaces with its
     * tracks.
     */
    static boolean isExpandable(Context context) {
        // Checks each entry of the shipped type array; one PLAYLIST entry is enough.
        for (String type : context.getResources().getStringArray(R.array.Audio253522_track_types))
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST)
                return true;
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrent() {
        return get(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrent(int index) {
        // False while the current index is -1, so no row is marked current.
        return isValidIndex(index) && index == currentIndex;
    }

    String uriAt(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same, not even one instance compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random order of all indices, which SHUFFLE play follows.
     */
    void shuffle() {
        // Covers every index from 0 to size-1, each once; Collections.shuffle uses its own default
        // random source.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private boolean isShuffled() {
        // A stale order falls back to sequential play. Example: shuffled with 5 items, then grown
        // to 6, indices play in list order until shuffle runs again.
        return playMode == PlayMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size();
    }

    private int positionOf(int index) {
        // indexOf gives -1 for an index not in the order, such as the -1 of no current track, so
        // next starts at position 0.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order and returns false when there is none. At the end of
     * the list a manual move wraps around; an automatic one wraps only with ALL_TRACKS, and with
     * ONE_TRACK it stays on the current track.
     */
    boolean next(AdvanceReason reason) {
        // Example with 3 tracks in sequential order and current index 2: AUTOMATIC with OFF
        // returns false and keeps index 2, while MANUAL moves to 0.
        int size = items.size();
        if (size == 0)
            return false;
        // Returning true with the index unchanged makes the same track play again.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            if (reason == AdvanceReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        // Maps the play-order position back to an item index.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    boolean previous() {
        int size = items.size();
        if (size == 0)
            return false;
        // With no current track (-1) this gives -2, which wraps to the last track.
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
            position = size - 1;
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Reads an M3U list: one address a line, with the title from a #EXTINF line before it; blank
     * lines and other comments are skipped, and relative addresses resolve against base.
     */
    static List<AudioItem> parseM3u(BufferedReader reader, URL base) throws IOException {
        List<AudioItem> tracks = new ArrayList<>();
        String title = null;
        String line;
        // A pending title is cleared only by an address line, so other comment lines between
        // #EXTINF and its address keep it.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // "#EXTINF:123,Song" gives "Song". A line without a comma gives null, and the
                // address's file name is used instead.
                title = (comma >= 0 ? line.substring(comma + 1).trim() : null);
            } else if (line.length() > 0 && !line.startsWith("#")) {
                String uri = new URL(base, line).toString();
                if (title == null || title.length() == 0)
                    title = AudioCacheService.fileNameOf(uri);
                tracks.add(new AudioItem(uri, title, AudioItem.Type.FILE));
                title = null;
            }
        }
        return tracks;
    }

    /**
     * Makes playlists from the shipped arrays. addTracks marks remote playlist entries to be
     * expanded into the tracks they list; build fetches them, and cancel stops it between
     * entries.
     */
    static class Builder {
        enum Source {RESOURCES}

        enum State {PENDING, RUNNING, FINISHED, CANCELLED}

        String id;
        String name;
        String path;
        String description;
        String album;
        String artist;
        String genre;
        String activityClassName;
        Source source = Source.RESOURCES;
        AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        PlayMode playMode = PlayMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that a cancel from another thread is seen by the build loop.
         */
        volatile State state = State.PENDING;
        /**
         * Each entry holds file, title, description and type, in that order.
         */
        private final List<String[]> entries = new ArrayList<>();
        private boolean expand;

        Builder(Context context) {
            name = context.getString(R.string.Audio253522_activity_title);
        }

        Builder(String id, String name) {
            this.id = id;
            this.name = name;
            // The path defaults to the id, which build also uses as the folder.
            this.path = id;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            entries.clear();
            addEntries(files, titles, descriptions, types);
            // Replaces all entries and turns expansion off. addTracks appends and turns it on for
            // every entry, including earlier ones, so the last of the two calls decides.
            expand = false;
        }

        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addEntries(files, titles, descriptions, types);
            expand = true;
            return this;
        }

        private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++)
                entries.add(new String[]{files[i], at(titles, i), at(descriptions, i), at(types, i)});
        }

        private static String at(String[] values, int i) {
            // Arrays shorter than files, or null, give null for the missing positions; files alone
            // sets the entry count.
            return (values != null && i < values.length ? values[i] : null);
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * The playlist, or null when cancelled. Its id is the path, which is also the folder of
         * its assets.
         */
        Playlist build() {
            // Only PENDING moves to RUNNING, so a cancel made before build still returns null.
            if (state == State.PENDING)
                state = State.RUNNING;
            Playlist playlist = new Playlist();
            // Fallbacks: path falls back to id, id to path, and name to id.
            playlist.path = (path != null ? path : id);
            playlist.id = (id != null ? id : playlist.path);
            playlist.name = (name != null ? name : playlist.id);
            playlist.folder = playlist.path;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.activityClassName = activityClassName;
            playlist.advanceMode = advanceMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            for (String[] entry : entries) {
                // Cancellation is checked between entries only, so a fetch already running
                // finishes first; the check after the loop catches a cancel made during the last
                // fetch.
                if (isCancelled())
                    return null;
                AudioItem.Type type = AudioItem.Type.fromName(entry[3]);
                if (expand && type == AudioItem.Type.PLAYLIST) {
                    // The fetched tracks take the list entry's place. A list that can't be fetched
                    // drops the entry altogether.
                    playlist.items.addAll(fetch(entry[0]));
                } else {
                    AudioItem item = new AudioItem(entry[0], entry[1], type);
                    item.description = entry[2];
                    playlist.items.add(item);
                }
            }
            if (isCancelled())
                return null;
            // Shuffled after all items are in, so the order covers every track.
            if (playMode == PlayMode.SHUFFLE)
                playlist.shuffle();
            state = State.FINISHED;
            return playlist;
        }

        /**
         * The tracks of the remote list; a list that can't be fetched gives none.
         */
        private List<AudioItem> fetch(String address) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(address);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Any status other than 200 gives no tracks.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return Collections.emptyList();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // The list's own address is the base for the relative addresses in it.
                    return parseM3u(reader, url);
                }
            } catch (IOException e) {
                return Collections.emptyList();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * Writes a playlist as JSON, with the write time as timestamp, and reads it back.
     */
    static class Serializer {
        enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Volatile so that a cancel from another thread stops read between chunks.
         */
        volatile State state = State.PENDING;
        long timestamp;
        /**
         * Filled by read and consumed by the Playlist constructor.
         */
        JSONObject json;
        private final Playlist playlist;

        Serializer() {
            this(null);
        }

        Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it can't be
         * read as a playlist.
         */
        void read(Context context, String filename) throws IOException {
            if (state == State.PENDING)
                state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // A cancel stops copying after the current chunk. The method then returns with
                // json unset and the state left as CANCELLED.
                while ((n = in.read(buffer)) > 0 && !isCancelled())
                    bytes.write(buffer, 0, n);
            }
            if (isCancelled())
                return;
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp is treated as unreadable, like broken JSON.
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        void write(DataOutputStream out) throws IOException {
            // Set before the JSON is built, so the serializer's timestamp equals the one written.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // A null value removes the key in org.json, which is why the constructor falls
                // back to null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("path", playlist.path);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("album", playlist.album);
                json.put("artist", playlist.artist);
                json.put("genre", playlist.genre);
                json.put("activityClassName", playlist.activityClassName);
                json.put("playMode", playlist.playMode.name());
                json.put("advanceMode", playlist.advanceMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("type", item.type.name());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("description", item.description);
                    items.put(o);
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null)
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                // Only the JSON bytes are written, with no length or terminator, so read takes the
                // whole file as one object; the caller keeps and closes the stream.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
