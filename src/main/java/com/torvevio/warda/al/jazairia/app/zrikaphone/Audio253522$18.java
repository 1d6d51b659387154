package com.torvevio.warda.al.jazairia.app.zrikaphone;

  /**
   * Fallback that shows dialog 2 with only the item's title and URL, leaving every other field
   * empty.
   */
  final class Audio253522$18 implements Runnable {
    final AudioItem item;
    final Audio253522 this$0;
    
    Audio253522$18(Audio253522 activity, AudioItem audioItem){
      super();
      this.this$0 = activity;
      this.item = audioItem;
    }
    
    @Override
    public final void run(){
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      // resetTrackInfo runs before the fields are set here, unlike the InfoCallback path.
      this.this$0.resetTrackInfo();
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoDescription = "";
      this.this$0.trackInfoShoutcast = this.item.uri;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
    }
  }
