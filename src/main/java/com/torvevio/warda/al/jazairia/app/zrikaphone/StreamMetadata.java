package com.torvevio.warda.al.jazairia.app.zrikaphone;

/**
 * A Shoutcast status line (the body of /7.html):
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int onlineStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one empty result; callers compare with it by identity.
     */
    static StreamMetadata emptyMetadata() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a status page, HTML tags around the line allowed; the song title keeps its commas.
     * Returns null when the body isn't such a line.
     */
    static StreamMetadata parse(String body) {
        if (body == null)
            return null;
        String line = body.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 6)
            return null;
        StreamMetadata result = new StreamMetadata();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.onlineStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = (fields.length > 6 ? fields[6].trim() : "");
        return result;
    }
}
