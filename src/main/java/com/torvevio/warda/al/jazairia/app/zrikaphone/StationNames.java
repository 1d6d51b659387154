package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.content.Context;

final class StationNames {
    private StationNames() {
    }

    /**
     * The name of the station at the given position of activity_000_classes; the app has one
     * station, so any index, -1 included, gives the app's station name.
     */
    static String nameOf(Context context, int index) {
        return context.getString(R.string.station_name);
    }
}
