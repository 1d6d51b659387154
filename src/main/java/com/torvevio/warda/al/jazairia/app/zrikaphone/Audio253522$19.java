package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.widget.Toast;

  final class Audio253522$19 implements Runnable {
    final Audio253522 this$0;
    
    Audio253522$19(Audio253522 activity){
      super();
      this.this$0 = activity;
    }
    
    @Override
    public final void run(){
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
  }
