/*
 * A player screen tied to one playlist. It hands PlayerActivity its title, playlist arrays and
 * playlist manager. It also supplies the callbacks that play a loaded item or fill the track info
 * fields shown in DIALOG_TRACK_INFO. Each callback keeps the activity and item it was made for and
 * works through the static helpers, which forward to PlayerActivity's methods. Info comes from
 * metadata (ShowTrackInfo) or from the item alone (ShowStreamInfo), and it ends with
 * trackInfoLoaded set and the dialog shown. A failed read only closes the reading dialog and shows
 * a toast.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the playlist Audioplayer_1584651910_24c7cb72e3: its info dialog shows the track's location.
 */
public class Audioplayer_1584651910_24c7cb72e3 extends PlayerActivity {
    /**
     * Filled only by ShowTrackInfo and ShowStreamInfo, then turned into the dialog text by
     * buildTrackInfoText.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /** Set once the fields above were filled for dialog 2. */
    boolean trackInfoLoaded;

    /** A load ended: play the item, or show loadErrorMessage when there is no result. */
    static void playLoadedItem(Audioplayer_1584651910_24c7cb72e3 activity, AudioItem item, LoadResult result) {
        // When result is null the message was stored first, because AudioItemLoader calls onStatus
        // before onResult(null) in one task.
        activity.playLoaded(item, result);
    }

    /** Builds the text of dialog 2 from the info fields. */
    static void buildTrackInfoText(Audioplayer_1584651910_24c7cb72e3 activity) {
        activity.buildInfoText(activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, R.string.info_location, activity.trackLocation);
    }

    static void removeTrackInfoDialog(Audioplayer_1584651910_24c7cb72e3 activity) {
        activity.discardInfoDialog();
    }

    static void endTrackInfoRequest(Audioplayer_1584651910_24c7cb72e3 activity) {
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
        // Four parallel resource arrays in the order files, titles, descriptions, track types,
        // presumably indexed together to build each AudioItem.
        return new int[] {R.array.Audioplayer_1584651910_24c7cb72e3_files, R.array.Audioplayer_1584651910_24c7cb72e3_titles,
                R.array.Audioplayer_1584651910_24c7cb72e3_descriptions, R.array.Audioplayer_1584651910_24c7cb72e3_track_types};
    }

    @Override
    AudioItemLoader.LoadCallback loadCallback(AudioItem item) {
        // A new callback for each load keeps the item that load was started for, even when another
        // load starts later.
        return new PlayWhenLoaded(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new ShowTrackInfo(this, item);
    }

    @Override
    Runnable streamInfo(AudioItem item) {
        return new ShowStreamInfo(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new ShowTrackInfoError(this);
    }

    @Override
    boolean isInfoShown() {
        // Reports trackInfoLoaded, which only the two info callbacks set.
        return trackInfoLoaded;
    }

    /**
     * Load callback that carries the activity and the item it was started for.
     */
    static final class PlayWhenLoaded implements AudioItemLoader.LoadCallback {

        final Audioplayer_1584651910_24c7cb72e3 activity;
        final AudioItem item;

        PlayWhenLoaded(Audioplayer_1584651910_24c7cb72e3 act, AudioItem audioItem) {
            activity = act;
            item = audioItem;
        }

        @Override
        public final void onResult(LoadResult result) {
            Audioplayer_1584651910_24c7cb72e3.playLoadedItem(activity, item, result);
        }

        @Override
        public final void onStatus(String message, int resultCode) {
            // Only codes STATUS_NOT_AUDIO and STATUS_NOT_FOUND store the message. All other codes
            // are ignored.
            if (resultCode == AudioItemLoader.STATUS_NOT_AUDIO
                    || resultCode == AudioItemLoader.STATUS_NOT_FOUND)
            {
                // An earlier message is not cleared when another code arrives, so loadErrorMessage
                // holds the last failure reported.
                activity.loadErrorMessage = message;
            }
        }

    }

    static final class ShowTrackInfo implements TrackInfoCallback {

        final Audioplayer_1584651910_24c7cb72e3 activity;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1584651910_24c7cb72e3 act, AudioItem audioItem) {
            activity = act;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            // Any earlier info dialog is discarded, so showDialog builds a new one with the new
            // text.
            Audioplayer_1584651910_24c7cb72e3.removeTrackInfoDialog(activity);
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
            // The comment is always left empty, even when metadata was read.
            activity.trackComment = "";
            activity.trackLocation = item.location;

            // The text is built before the dialog is shown, so the dialog never shows the previous
            // track's fields.
            Audioplayer_1584651910_24c7cb72e3.buildTrackInfoText(activity);
            // The flag is set before endTrackInfoRequest runs and dialog 2 is shown.
            activity.trackInfoLoaded = true;
            Audioplayer_1584651910_24c7cb72e3.endTrackInfoRequest(activity);
            activity.showDialog(DIALOG_TRACK_INFO);
        }

    }

    static final class ShowStreamInfo implements Runnable {

        final Audioplayer_1584651910_24c7cb72e3 activity;
        final AudioItem item;

        /**
         * Keeps the activity and item for use when run on a later call.
         */
        ShowStreamInfo(Audioplayer_1584651910_24c7cb72e3 act, AudioItem audioItem) {
            activity = act;
            item = audioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1584651910_24c7cb72e3.removeTrackInfoDialog(activity);
            // Unlike the callback version, endTrackInfoRequest runs here before any track fields are set.
            Audioplayer_1584651910_24c7cb72e3.endTrackInfoRequest(activity);
            activity.trackTitle = item.title;
            // Only the title and location come from the item. All other metadata is left empty.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackLocation = item.location;

            Audioplayer_1584651910_24c7cb72e3.buildTrackInfoText(activity);
            // Setting the flag here marks the info as shown for isInfoShown, just as ShowTrackInfo
            // does.
            activity.trackInfoLoaded = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }

    }

    static final class ShowTrackInfoError implements Runnable {

        final Audioplayer_1584651910_24c7cb72e3 activity;

        ShowTrackInfoError(Audioplayer_1584651910_24c7cb72e3 act) {
            activity = act;
        }

        @Override
        public final void run() {
            // The dialog is closed and a long toast is shown, and no track fields are changed.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
