package com.ixlerel.dev30189.app171521;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen of the playlist Audioplayer_1584651910_24c7cb72e3: its info dialog shows the track's location.
 */
public class Audioplayer_1584651910_24c7cb72e3 extends PlayerActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /** Set once the fields above were filled for dialog 2. */
    boolean trackInfoLoaded;

    /** A load ended: play the item, or show loadErrorMessage when there is no result. */
    static void access$3300(Audioplayer_1584651910_24c7cb72e3 activity, AudioItem item, LoadResult result) {
        activity.playLoaded(item, result);
    }

    /** Builds the text of dialog 2 from the info fields. */
    static void access$5100(Audioplayer_1584651910_24c7cb72e3 activity) {
        activity.buildInfoText(activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, R.string.info_location, activity.trackLocation);
    }

    static void access$5300(Audioplayer_1584651910_24c7cb72e3 activity) {
        activity.discardInfoDialog();
    }

    static void access$5500(Audioplayer_1584651910_24c7cb72e3 activity) {
        activity.endInfoRequest();
    }

    @Override
    int titleRes() {
        return R.string.Audioplayer_1584651910_24c7cb72e3_title;
    }

    @Override
    Intent playlistLoadIntent(String fileName) {
        return Audioplayer_1584651910_24c7cb72e3_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1584651910_24c7cb72e3_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends Service> playlistManager() {
        return Audioplayer_1584651910_24c7cb72e3_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1584651910_24c7cb72e3_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584651910_24c7cb72e3_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        return new int[] {R.array.Audioplayer_1584651910_24c7cb72e3_files, R.array.Audioplayer_1584651910_24c7cb72e3_titles,
                R.array.Audioplayer_1584651910_24c7cb72e3_descriptions, R.array.Audioplayer_1584651910_24c7cb72e3_track_types};
    }

    @Override
    AudioItemLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1584651910_24c7cb72e3$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1584651910_24c7cb72e3$17(this, item);
    }

    @Override
    Runnable streamInfo(AudioItem item) {
        return new Audioplayer_1584651910_24c7cb72e3$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1584651910_24c7cb72e3$19(this);
    }

    @Override
    boolean isInfoShown() {
        return trackInfoLoaded;
    }
}
