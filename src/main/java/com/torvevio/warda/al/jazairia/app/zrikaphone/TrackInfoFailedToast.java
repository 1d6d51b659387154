/*
 * When run, removes dialog 3 from the activity and shows a long toast saying the track's info
 * could not be fetched.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.widget.Toast;

  final class TrackInfoFailedToast implements Runnable {
    final Audio253522 activity;
    
    TrackInfoFailedToast(Audio253522 activity){
      this.activity = activity;
    }
    
    @Override
    public final void run(){
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
