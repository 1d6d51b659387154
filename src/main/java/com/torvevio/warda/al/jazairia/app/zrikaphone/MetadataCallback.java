package com.torvevio.warda.al.jazairia.app.zrikaphone;

  /**
   * Forwards metadata results for the item captured at creation to the activity.
   */
  final class MetadataCallback implements MetadataTask.Callback {
    final AudioItem item;
    final Audio253522 activity;
    
    MetadataCallback(Audio253522 activity, AudioItem audioItem){
      this.activity = activity;
      this.item = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(StreamMetadata result){
      this.activity.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onMetadataFailed(String uri, int retCode){
      // Only return codes -3 and -1 store the URI; other codes leave lastBadHtml as it was.
      if (retCode == -3 || retCode == -1)
        this.activity.lastBadHtml = uri;
      // The fetch is over either way; the user is told that no info came.
      this.activity.clearTrackInfo();
      this.activity.runOnUiThread(new TrackInfoFailedToast(this.activity));
    }
  }
