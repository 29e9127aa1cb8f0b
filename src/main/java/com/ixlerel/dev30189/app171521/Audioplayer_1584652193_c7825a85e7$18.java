package com.ixlerel.dev30189.app171521;

final class Audioplayer_1584652193_c7825a85e7$18
  implements Runnable
{
  final Audioplayer_1584652193_c7825a85e7 this$0;
  final AudioItem item;

  Audioplayer_1584652193_c7825a85e7$18(Audioplayer_1584652193_c7825a85e7 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  /**
   * Fallback for when no track info is loaded: the info dialog shows only the item's title and
   * description.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1584652193_c7825a85e7.access$5300(this.this$0);
    Audioplayer_1584652193_c7825a85e7.access$5500(this.this$0);
    this.this$0.infoTitle = this.item.title;
    // Every other field is blanked so values from an earlier item do not show through.
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.item.description;
    Audioplayer_1584652193_c7825a85e7.access$5100(this.this$0);
    this.this$0.infoDialogShown = true;
    this.this$0.showDialog(2);
  }
}
