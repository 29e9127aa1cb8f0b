package com.ixlerel.dev30189.app171521;

final class Audioplayer_1584651910_24c7cb72e3$18 implements Runnable {

    final Audioplayer_1584651910_24c7cb72e3 activity;
    final AudioItem item;
	
	/**
	 * Keeps the activity and item for use when run on a later call.
	 */
	Audioplayer_1584651910_24c7cb72e3$18(Audioplayer_1584651910_24c7cb72e3 act, AudioItem audioItem) {
		activity = act;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1584651910_24c7cb72e3.access$5300(activity);
		// Unlike the callback version, access$5500 runs here before any track fields are set.
		Audioplayer_1584651910_24c7cb72e3.access$5500(activity);
        activity.trackTitle = item.title;
        // Only the title and location come from the item. All other metadata is left empty.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackLocation = item.location;
        
        Audioplayer_1584651910_24c7cb72e3.access$5100(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
	}

}
