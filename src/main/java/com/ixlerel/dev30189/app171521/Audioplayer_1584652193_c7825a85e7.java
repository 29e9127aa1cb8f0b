package com.ixlerel.dev30189.app171521;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen of the playlist Audioplayer_1584652193_c7825a85e7: its info dialog shows the track's description.
 */
public class Audioplayer_1584652193_c7825a85e7 extends PlayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** Set once the fields above were filled for dialog 2. */
    boolean infoDialogShown;

    /** A load ended: play the item, or show loadErrorMessage when there is no result. */
    static void access$3300(Audioplayer_1584652193_c7825a85e7 activity, AudioItem item, LoadResult result) {
        activity.playLoaded(item, result);
    }

    /** Builds the text of dialog 2 from the info fields. */
    static void access$5100(Audioplayer_1584652193_c7825a85e7 activity) {
        activity.buildInfoText(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, R.string.info_description, activity.infoDescription);
    }

    static void access$5300(Audioplayer_1584652193_c7825a85e7 activity) {
        activity.discardInfoDialog();
    }

    static void access$5500(Audioplayer_1584652193_c7825a85e7 activity) {
        activity.endInfoRequest();
    }

    @Override
    int titleRes() {
        return R.string.Audioplayer_1584652193_c7825a85e7_title;
    }

    @Override
    Intent playlistLoadIntent(String fileName) {
        return Audioplayer_1584652193_c7825a85e7_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1584652193_c7825a85e7_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends Service> playlistManager() {
        return Audioplayer_1584652193_c7825a85e7_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1584652193_c7825a85e7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584652193_c7825a85e7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] playlistArrays() {
        return new int[] {R.array.Audioplayer_1584652193_c7825a85e7_files, R.array.Audioplayer_1584652193_c7825a85e7_titles,
                R.array.Audioplayer_1584652193_c7825a85e7_descriptions, R.array.Audioplayer_1584652193_c7825a85e7_track_types};
    }

    @Override
    AudioItemLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1584652193_c7825a85e7$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1584652193_c7825a85e7$17(this, item);
    }

    @Override
    Runnable streamInfo(AudioItem item) {
        return new Audioplayer_1584652193_c7825a85e7$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1584652193_c7825a85e7$19(this);
    }

    @Override
    boolean isInfoShown() {
        return infoDialogShown;
    }
}
