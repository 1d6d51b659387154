package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored in the default preferences under "player_type", STREAM when unset.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
