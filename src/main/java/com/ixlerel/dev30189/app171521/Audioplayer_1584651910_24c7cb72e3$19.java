package com.ixlerel.dev30189.app171521;

import android.widget.Toast;

final class Audioplayer_1584651910_24c7cb72e3$19 implements Runnable {

    final Audioplayer_1584651910_24c7cb72e3 activity;
	
	Audioplayer_1584651910_24c7cb72e3$19(Audioplayer_1584651910_24c7cb72e3 act) {
		activity = act;
	}

	@Override
	public final void run() {
		// The dialog is closed and a long toast is shown, and no track fields are changed.
		activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
