package com.ixlerel.dev30189.app171521;

final class Audioplayer_1584651910_24c7cb72e3$17 implements TrackInfoCallback {

    final Audioplayer_1584651910_24c7cb72e3 activity;
    final AudioItem item;
	
	Audioplayer_1584651910_24c7cb72e3$17(Audioplayer_1584651910_24c7cb72e3 act, AudioItem audioItem) {
		activity = act;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		Audioplayer_1584651910_24c7cb72e3.access$5300(activity);
        activity.trackTitle = item.title;

		// Without track info, artist, album and genre are cleared rather than left from an earlier
		// track.
		if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackLocation = item.location;
        
        Audioplayer_1584651910_24c7cb72e3.access$5100(activity);
        // The flag is set before access$5500 runs and dialog 2 is shown.
        activity.trackInfoLoaded = true;
        Audioplayer_1584651910_24c7cb72e3.access$5500(activity);
        activity.showDialog(2);
	}

}
