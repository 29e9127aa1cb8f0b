package com.ixlerel.dev30189.app171521;

/**
 * Load callback that carries the activity and the item it was started for.
 */
final class Audioplayer_1584651910_24c7cb72e3$16 implements AudioItemLoader.LoadCallback {

    final Audioplayer_1584651910_24c7cb72e3 activity;
    final AudioItem item;
	
	Audioplayer_1584651910_24c7cb72e3$16(Audioplayer_1584651910_24c7cb72e3 act, AudioItem audioItem) {
		activity = act;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {
        Audioplayer_1584651910_24c7cb72e3.access$3300(activity, item, result);
	}

	@Override
	public final void onStatus(String result, int resultCode) {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        if (resultCode == -3
        		|| resultCode == -1)
        {
            activity.loadErrorMessage = result;
        }	
	}

}
