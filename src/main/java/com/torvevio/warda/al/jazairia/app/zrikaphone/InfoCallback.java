/*
 * Receives a loaded TrackInfo; the LocalCallback implementation accepts null.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

interface InfoCallback {
    void onInfoLoaded(TrackInfo info);
}
