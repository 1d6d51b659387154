package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info for the track-info dialog; the activity keeps the
 * running one so that it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
