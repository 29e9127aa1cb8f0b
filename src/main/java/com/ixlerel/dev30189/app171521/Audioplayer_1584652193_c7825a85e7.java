/*
 * Player screen for one playlist. It supplies its title, its resources, its playlist manager and
 * the callbacks that PlayerActivity asks for. A tap creates a PlayWhenLoaded, whose result goes
 * through playLoadedItem to PlayerActivity.playLoaded. A long press ends in ShowTrackInfo (tagged
 * tracks), ShowStreamInfo (untagged tracks) or ShowTrackInfoError. The first two share one order
 * of steps: remove dialog 3 and any old dialog 2, fill the info fields, build the text, set
 * infoDialogShown, then show dialog 2.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the playlist Audioplayer_1584652193_c7825a85e7: its info dialog shows the track's description.
 */
public class Audioplayer_1584652193_c7825a85e7 extends PlayerActivity {
    /**
     * The info fields are shared state: ShowTrackInfo and ShowStreamInfo write them, and
     * buildTrackInfoText reads them. All of them must be assigned before the text is built, or
     * values from an earlier track appear in the dialog.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** Set once the fields above were filled for dialog 2. */
    boolean infoDialogShown;

    /** A load ended: play the item, or show loadErrorMessage when there is no result. */
    static void playLoadedItem(Audioplayer_1584652193_c7825a85e7 activity, AudioItem item, LoadResult result) {
        // PlayerActivity.playLoaded handles both outcomes: a null result shows loadErrorMessage in
        // a toast, and any other result starts AudioService playing from result.location.
        activity.playLoaded(item, result);
    }

    /** Builds the text of dialog 2 from the info fields. */
    static void buildTrackInfoText(Audioplayer_1584652193_c7825a85e7 activity) {
        // The last line uses the info_description label, so the description is printed after the
        // five tag lines. Fields that are null or empty produce no line at all.
        activity.buildInfoText(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, R.string.info_description, activity.infoDescription);
    }

    /**
     * Removing the managed dialog 2 forces onCreateDialog to build it again, so the dialog picks
     * up the new infoText instead of the cached message of the last track.
     */
    static void removeTrackInfoDialog(Audioplayer_1584652193_c7825a85e7 activity) {
        activity.discardInfoDialog();
    }

    /**
     * Nulls infoRequest so that onDestroy does not try to cancel a read that has already finished.
     */
    static void endTrackInfoRequest(Audioplayer_1584652193_c7825a85e7 activity) {
        activity.endInfoRequest();
    }

    @Override
    int titleRes() {
        // Also becomes the playlist's title when expandPlaylist builds a new Playlist.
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
        // The order of the array ids matters: expandPlaylist reads index 0 as files, 1 as titles,
        // 2 as descriptions and 3 as track types.
        return new int[] {R.array.Audioplayer_1584652193_c7825a85e7_files, R.array.Audioplayer_1584652193_c7825a85e7_titles,
                R.array.Audioplayer_1584652193_c7825a85e7_descriptions, R.array.Audioplayer_1584652193_c7825a85e7_track_types};
    }

    @Override
    AudioItemLoader.LoadCallback loadCallback(AudioItem item) {
        // Each load gets its own callback bound to its item, so a result always plays the item it
        // was started for.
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
        // onSaveInstanceState keeps infoText only while this is true.
        return infoDialogShown;
    }

    /**
     * Receives load results for one item and hands them to the activity.
     */
    static final class PlayWhenLoaded implements AudioItemLoader.LoadCallback {
        final Audioplayer_1584652193_c7825a85e7 activity;
        final AudioItem item;

        PlayWhenLoaded(Audioplayer_1584652193_c7825a85e7 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(LoadResult result) {
            Audioplayer_1584652193_c7825a85e7.playLoadedItem(this.activity, this.item, result);
        }

        /**
         * A status with one of the two codes replaces any earlier message. That message is what
         * playLoaded shows when the result is null.
         */
        @Override
        public final void onStatus(String message, int code) {
            // Only codes STATUS_NOT_AUDIO and STATUS_NOT_FOUND keep their message; all other status
            // codes are ignored.
            if ((code == AudioItemLoader.STATUS_NOT_AUDIO) || (code == AudioItemLoader.STATUS_NOT_FOUND))
                this.activity.loadErrorMessage = message;
        }
    }

    /**
     * The TrackInfo callback passed to readAsync. It is used only for tracks whose type carries
     * tags.
     */
    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audioplayer_1584652193_c7825a85e7 activity;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1584652193_c7825a85e7 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Fills the info fields for one item, then shows dialog 2.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed first so it does not stay on screen under the info dialog.
            this.activity.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1584652193_c7825a85e7.removeTrackInfoDialog(this.activity);
            this.activity.infoTitle = this.item.title;
            // When there is no track info, artist, album and genre are cleared so stale values from an
            // earlier item are not shown.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            // The comment is always cleared, and title and description always come from the item.
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            // The text must be built before showDialog, because onCreateDialog reads infoText when
            // it creates dialog 2.
            Audioplayer_1584652193_c7825a85e7.buildTrackInfoText(this.activity);
            // The flag is set before showDialog(2) is called.
            this.activity.infoDialogShown = true;
            // The read is marked over before the dialog is shown, so a later onDestroy finds
            // nothing to cancel.
            Audioplayer_1584652193_c7825a85e7.endTrackInfoRequest(this.activity);
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted on the main-thread handler for tracks whose type carries no tags, so it runs after
     * showTrackInfo has returned and dialog 3 is up.
     */
    static final class ShowStreamInfo implements Runnable {
        final Audioplayer_1584652193_c7825a85e7 activity;
        final AudioItem item;

        ShowStreamInfo(Audioplayer_1584652193_c7825a85e7 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Fallback for when no track info is loaded: the info dialog shows only the item's title and
         * description.
         */
        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_READING_TRACK_INFO);
            Audioplayer_1584652193_c7825a85e7.removeTrackInfoDialog(this.activity);
            // No read was started on this path; the call only nulls infoRequest.
            Audioplayer_1584652193_c7825a85e7.endTrackInfoRequest(this.activity);
            this.activity.infoTitle = this.item.title;
            // Every other field is blanked so values from an earlier item do not show through.
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            Audioplayer_1584652193_c7825a85e7.buildTrackInfoText(this.activity);
            this.activity.infoDialogShown = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * The failure Runnable that trackInfoFailed hands to TrackInfo.readAsync.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1584652193_c7825a85e7 activity;

        ShowTrackInfoError(Audioplayer_1584652193_c7825a85e7 activity) {
            this.activity = activity;
        }

        /**
         * Called when track info cannot be fetched: it dismisses dialog 3 and shows the error instead of
         * the info dialog.
         */
        @Override
        public final void run() {
            // The info fields, infoDialogShown and infoRequest are left as they were; only dialog
            // 3 goes and the toast appears.
            this.activity.removeDialog(DIALOG_READING_TRACK_INFO);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
