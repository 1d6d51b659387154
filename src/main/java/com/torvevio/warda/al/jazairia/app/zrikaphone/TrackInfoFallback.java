/*
 * Replaces the activity's track info with what the item alone gives (its title, and its address in
 * the shoutcast field, every other field empty), refreshes the views and swaps dialog 3 for dialog
 * 2.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

  final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio253522 activity;
    
    TrackInfoFallback(Audio253522 activity, AudioItem audioItem){
      this.activity = activity;
      this.item = audioItem;
    }
    
    @Override
    public final void run(){
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.resetTrackInfo();
      // Set only after clearTrackInfo and resetTrackInfo, so those calls can't overwrite these
      // values.
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoDescription = "";
      this.activity.trackInfoShoutcast = this.item.uri;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
  }
