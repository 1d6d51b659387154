package com.torvevio.warda.al.jazairia.app.zrikaphone;

  final class Audio253522$17 implements InfoCallback {
    final AudioItem item;
    final Audio253522 this$0;
    
    Audio253522$17(Audio253522 activity, AudioItem audioItem){
      super();
      this.this$0 = activity;
      this.item = audioItem;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo info){
      // Closes dialog 3 and shows dialog 2 only after trackInfoLoaded is set. Title and URL always
      // come from the item.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.infoTitle = this.item.title;
      // A null info gives empty strings instead of nulls.
      if (info != null) {
        this.this$0.infoArtist = info.artist;
        this.this$0.infoAlbum = info.album;
        this.this$0.infoYear = info.year;
      } else {
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
      }
      this.this$0.infoComment = "";
      this.this$0.infoUrl = this.item.url;
      this.this$0.refreshTrackInfoViews();
      this.this$0.trackInfoLoaded = true;
      // Here resetTrackInfo runs after the fields are filled, while the Runnable path calls it
      // before them.
      this.this$0.resetTrackInfo();
      this.this$0.showDialog(2);
    }
  }
