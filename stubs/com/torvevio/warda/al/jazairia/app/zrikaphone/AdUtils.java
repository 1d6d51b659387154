package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not rebuilt here: it loads no ads and leaves the ad
 * layout empty, so the screens run without an ad service.
 */
final class AdUtils {
    private AdUtils() {
    }

    static void loadAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.removeAllViews();
    }

    static void onRestart() {
    }
}
