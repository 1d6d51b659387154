package com.torvevio.warda.al.jazairia.app.zrikaphone;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", with hours added in front past an hour: 65000 gives "1:05" and
     * 3725000 gives "1:02:05". Negative values count as 0.
     */
    static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
