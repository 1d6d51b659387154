/*
 * Describes one playlist track and carries it between components as a Parcelable. Its type decides
 * how AudioService opens it: from the assets, or from an address or cached copy. Equality compares
 * every field, while the hash uses only the uri.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (under the playlist's folder) or an http
 * address; the type comes from the Audio253522_track_types array.
 */
class AudioItem implements Parcelable {
    enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            // Only STREAM counts as live; FILE, ASSET and PLAYLIST don't.
            return this == STREAM;
        }

        /**
         * The type named in the track types array ("asset", "file", "stream", "playlist"); an
         * unknown name is a plain file.
         */
        static Type fromName(String name) {
            // The match ignores case, so "Stream" gives STREAM; null matches no name and falls
            // through to FILE.
            for (Type type : values())
                if (type.name().equalsIgnoreCase(name))
                    return type;
            return FILE;
        }
    }

    /**
     * A single shared item with an empty uri and title, returned by none().
     */
    private static final AudioItem NONE = new AudioItem("", "", Type.FILE);

    String title;
    String uri;
    String artist;
    String album;
    String year;
    String description;
    Type type;

    AudioItem(String uri, String title, Type type) {
        this.uri = uri;
        this.title = title;
        this.type = type;
    }

    static AudioItem none() {
        return NONE;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean hasShareableUri() {
        return isRemote();
    }

    /**
     * Trimmed, without a trailing slash; null gives "".
     */
    static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        String trimmed = uri.trim();
        // Only one trailing slash is removed: " a// " becomes "a/".
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof AudioItem))
            return false;
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title) && type == item.type
                && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(year, item.year) && ObjectUtils.equal(description, item.description);
    }

    @Override
    public int hashCode() {
        // Hashing on uri alone keeps the equals and hashCode rule, because equal items always have
        // equal uris.
        return (uri != null ? uri.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel: uri, title, type name, then artist, album,
        // year and description.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor's arguments run in parcel order: uri, then title, then the type
            // rebuilt from its name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
