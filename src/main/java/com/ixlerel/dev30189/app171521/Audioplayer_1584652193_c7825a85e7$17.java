package com.ixlerel.dev30189.app171521;

final class Audioplayer_1584652193_c7825a85e7$17
  implements TrackInfoCallback
{
  final Audioplayer_1584652193_c7825a85e7 this$0;
  final AudioItem item;

  Audioplayer_1584652193_c7825a85e7$17(Audioplayer_1584652193_c7825a85e7 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  /**
   * Fills the info fields for one item, then shows dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first so it does not stay on screen under the info dialog.
    this.this$0.removeDialog(3);
    Audioplayer_1584652193_c7825a85e7.access$5300(this.this$0);
    this.this$0.infoTitle = this.item.title;
    // When there is no track info, artist, album and genre are cleared so stale values from an
    // earlier item are not shown.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // The comment is always cleared, and title and description always come from the item.
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.item.description;
    Audioplayer_1584652193_c7825a85e7.access$5100(this.this$0);
    // The flag is set before showDialog(2) is called.
    this.this$0.infoDialogShown = true;
    Audioplayer_1584652193_c7825a85e7.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
