package com.torvevio.warda.al.jazairia.app.zrikaphone;

  /**
   * Forwards metadata results for the item captured at creation to the activity.
   */
  final class Audio253522$16 implements MetadataTask.PlaylistCallback {
    final AudioItem item;
    final Audio253522 this$0;
    
    Audio253522$16(Audio253522 activity, AudioItem audioItem){
      super();
      this.this$0 = activity;
      this.item = audioItem;
    }
    
    @Override
    public final void onItemResult(PlaylistResult result){
      this.this$0.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onFileResult(String html, int retCode){
      // Only return codes -3 and -1 store the HTML; other codes leave lastBadHtml as it was.
      if (retCode == -3 || retCode == -1)
        this.this$0.lastBadHtml = html;
    }
  }
