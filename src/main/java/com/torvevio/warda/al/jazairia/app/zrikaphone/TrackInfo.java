package com.torvevio.warda.al.jazairia.app.zrikaphone;

/**
 * Tags read from an audio file; a missing tag is "".
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = (artist != null ? artist : "");
        this.album = (album != null ? album : "");
        this.year = (year != null ? year : "");
    }
}
