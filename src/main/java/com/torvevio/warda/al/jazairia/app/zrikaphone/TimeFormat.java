package com.torvevio.warda.al.jazairia.app.zrikaphone;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss": 65000 gives "1:05". Negative values count as 0.
     */
    static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
