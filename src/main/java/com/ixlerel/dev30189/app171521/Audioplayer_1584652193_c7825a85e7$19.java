package com.ixlerel.dev30189.app171521;

import android.widget.Toast;

final class Audioplayer_1584652193_c7825a85e7$19
  implements Runnable
{
  final Audioplayer_1584652193_c7825a85e7 this$0;

  Audioplayer_1584652193_c7825a85e7$19(Audioplayer_1584652193_c7825a85e7 activity)
  {
    this.this$0 = activity;
  }

  /**
   * Called when track info cannot be fetched: it dismisses dialog 3 and shows the error instead of
   * the info dialog.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
