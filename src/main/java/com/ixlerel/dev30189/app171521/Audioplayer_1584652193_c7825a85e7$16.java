package com.ixlerel.dev30189.app171521;

/**
 * Receives load results for one item and hands them to the activity.
 */
final class Audioplayer_1584652193_c7825a85e7$16
  implements AudioItemLoader.LoadCallback
{
  final Audioplayer_1584652193_c7825a85e7 this$0;
  final AudioItem item;

  Audioplayer_1584652193_c7825a85e7$16(Audioplayer_1584652193_c7825a85e7 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    Audioplayer_1584652193_c7825a85e7.access$3300(this.this$0, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 keep their message; all other status codes are ignored.
    if ((code == -3) || (code == -1))
      this.this$0.loadErrorMessage = message;
  }
}
