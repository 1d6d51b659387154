package com.torvevio.warda.al.jazairia.app.zrikaphone;

  final class LocalCallback implements InfoCallback {
    final AudioItem item;
    final Audio253522 this$0;
    
    LocalCallback(Audio253522 activity, AudioItem audioItem){
      super();
      this.this$0 = activity;
      this.item = audioItem;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo info){
      // Closes dialog 3 and shows dialog 2 only after showingTrackInfo is set. Title and URL always
      // come from the item.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.item.title;
      // A null info gives empty strings instead of nulls.
      if (info != null) {
        this.this$0.trackInfoArtist = info.artist;
        this.this$0.trackInfoAlbum = info.album;
        this.this$0.trackInfoYear = info.year;
      } else {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoDescription = "";
      this.this$0.trackInfoShoutcast = this.item.uri;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      // Here resetTrackInfo runs after the fields are filled, while the Runnable path calls it
      // before them.
      this.this$0.resetTrackInfo();
      this.this$0.showDialog(2);
    }
  }
