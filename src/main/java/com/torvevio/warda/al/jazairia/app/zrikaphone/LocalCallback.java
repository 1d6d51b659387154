/*
 * Fills the activity's track-info fields from a loaded TrackInfo and from the item it was created
 * with, then swaps the activity's dialogs to show the result.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

  final class LocalCallback implements InfoCallback {
    final AudioItem item;
    final Audio253522 activity;
    
    LocalCallback(Audio253522 activity, AudioItem audioItem){
      this.activity = activity;
      this.item = audioItem;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo info){
      // Closes dialog 3 and shows dialog 2 only after showingTrackInfo is set. Title and URL always
      // come from the item.
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      // A null info gives empty strings instead of nulls for artist, album and year.
      if (info != null) {
        this.activity.trackInfoArtist = info.artist;
        this.activity.trackInfoAlbum = info.album;
        this.activity.trackInfoYear = info.year;
      } else {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoDescription = "";
      this.activity.trackInfoShoutcast = this.item.uri;
      this.activity.refreshTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.resetTrackInfo();
      this.activity.showDialog(2);
    }
  }
