/*
 * Base for the player screens. onCreate registers for three prefixed playlist broadcasts and then
 * asks the screen's playlist manager to load its file. A NOT_LOADED reply triggers expandPlaylist,
 * which sends the four array ids, while EXPANDED and LOADED refresh the list. A tap loads the item
 * with AudioItemLoader and then plays it through AudioService in playLoaded. A long press shows
 * dialog 3 and reads tags or posts streamInfo; the subclass callbacks then call discardInfoDialog,
 * buildInfoText and endInfoRequest before showing dialog 2, whose text survives recreation through
 * the saved state.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share. A screen lists the tracks of its own playlist, which its
 * PlaylistManager loads (or, the first time, expands from the screen's string arrays and saves).
 * A tap plays a track through AudioService once AudioItemLoader has prepared it; a long press
 * shows the track's info (dialog 3 while it is read, then dialog 2).
 */
public abstract class PlayerActivity extends Activity {
    /**
     * Managed dialog ids. The subclass callbacks pass them to removeDialog and showDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_TRACK_INFO = 3;
    /**
     * Prefix of the extra keys that expandPlaylist puts into the EXPAND intent.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.";
    private static final String STATE_INFO_TEXT = "com.ixlerel.dev30189.app171521.state.INFO_TEXT";

    /** The message of the last failed load, shown when a load ends without a result. */
    String loadErrorMessage;
    /** What dialog 2 shows, built from the screen's info fields. */
    private CharSequence infoText;
    /**
     * Set only when a tag read is started. endInfoRequest clears it, and onDestroy cancels it if
     * it is still set.
     */
    private TrackInfo.Request infoRequest;
    /**
     * Runs posted streamInfo tasks on the main thread; onDestroy removes any that are still
     * pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The actions are compared with the subclass prefix, so each screen reacts only to its
            // own manager's broadcasts.
            String prefix = playlistActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // the expanded playlist is the one tracks play from now
                AudioService.playlistLoaded(currentPlaylist());
                adapter.show(currentPlaylist());
            } else {
                // The only other action in the filter is PLAYLIST_LOADED.
                adapter.show(currentPlaylist());
            }
        }
    };

    /** The title of the screen, also the name of its playlist. */
    abstract int titleRes();

    abstract Intent playlistLoadIntent(String fileName);

    abstract String playlistActionPrefix();

    abstract Class<? extends Service> playlistManager();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The string arrays of the playlist: files, titles, descriptions, track types. */
    abstract int[] playlistArrays();

    abstract AudioItemLoader.LoadCallback loadCallback(AudioItem item);

    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    /** Fills the info of a track that carries no tags. */
    abstract Runnable streamInfo(AudioItem item);

    abstract Runnable trackInfoFailed();

    /** True once the info fields were filled for dialog 2. */
    abstract boolean isInfoShown();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // a managed dialog 2 is built again from it as the screen is restored
            infoText = savedInstanceState.getCharSequence(STATE_INFO_TEXT);
        }
        setTitle(titleRes());
        setContentView(R.layout.player);
        RecyclerView trackList = findViewById(R.id.track_list);
        // Two columns on large or xlarge screens, one column otherwise.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, DeviceUtils.isLargeScreen(this) ? 2 : 1));
        trackList.setAdapter(adapter);

        String prefix = playlistActionPrefix();
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered before the load request is started, so it is in place when
        // the manager replies.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        startService(playlistLoadIntent(playlistFileName()));
    }

    private String playlistFileName() {
        // For example, "Audioplayer_1584652193_c7825a85e7.playlist" for that screen.
        return getClass().getSimpleName() + ".playlist";
    }

    private void expandPlaylist() {
        // A new Playlist named after the class and titled with the screen title becomes the
        // current one before the EXPAND request goes out.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(titleRes())));
        int[] arrays = playlistArrays();
        Intent intent = new Intent(playlistActionPrefix() + "action.EXPAND", null, this, playlistManager());
        // Indices 0 to 3 follow the order that playlistArrays returns.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName());
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void playTrack(AudioItem item) {
        // A new loader per tap. The callback decides what happens with the result, ending in
        // playLoaded.
        new AudioItemLoader(this).load(item, loadCallback(item));
    }

    /** A load ended: play the item from the result's location, or tell why it cannot be. */
    void playLoaded(AudioItem item, LoadResult result) {
        if (result == null) {
            // loadErrorMessage holds only what onStatus stored for the last matching status code.
            Toast.makeText(this, loadErrorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(AudioService.EXTRA_LOCATION, result.location);
        startService(intent);
    }

    private void showTrackInfo(AudioItem item) {
        // Dialog 3 is not cancelable, so it stays up until a callback removes it. Both branches
        // below end in such a callback.
        showDialog(DIALOG_READING_TRACK_INFO);
        if (TrackInfo.carriesTags(item.type)) {
            // The tag read starts on the playable location. Its success and failure callbacks come
            // from the subclass.
            infoRequest = TrackInfo.readAsync(AudioItemLoader.playableLocation(item.location),
                    trackInfoCallback(item), trackInfoFailed());
        } else {
            // Posting instead of running directly lets dialog 3 appear before the untagged info
            // replaces it.
            handler.post(streamInfo(item));
        }
    }

    /** Drops the info dialog of an earlier track, so that dialog 2 is built for this one. */
    void discardInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The read of the track info is over: nothing is left to cancel. */
    void endInfoRequest() {
        infoRequest = null;
    }

    /** Builds the text of dialog 2 from the info fields, leaving out empty ones. */
    void buildInfoText(String title, String artist, String album, String genre, String comment,
            int lastLabel, String last) {
        StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.info_title, title);
        appendInfo(text, R.string.info_artist, artist);
        appendInfo(text, R.string.info_album, album);
        appendInfo(text, R.string.info_genre, genre);
        appendInfo(text, R.string.info_comment, comment);
        appendInfo(text, lastLabel, last);
        // Example: title "Intro", description "Live" and every other field empty give two lines,
        // title then description. appendInfo adds a newline only before a line that is not the
        // first.
        infoText = text;
    }

    private void appendInfo(StringBuilder text, int label, String value) {
        if (value != null && !value.isEmpty()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            // info_line formats the label text and the value into one line.
            text.append(getString(R.string.info_line, getString(label), value));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            // It cannot be dismissed by the user; only removeDialog ends it.
            dialog.setCancelable(false);
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is cached after creation, so a new message needs discardInfoDialog first.
            // The OK button with a null listener just dismisses it.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Ids other than 2 and 3 go to the default handling.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an info text that was actually shown is saved, so onCreate restores it when the
        // screen comes back.
        if (isInfoShown()) {
            outState.putCharSequence(STATE_INFO_TEXT, infoText);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup order: stop broadcasts, drop pending streamInfo tasks, then cancel a tag read
        // that is still running, so no callback reaches the destroyed screen.
        broadcastManager.unregisterReceiver(playlistReceiver);
        handler.removeCallbacksAndMessages(null);
        if (infoRequest != null) {
            infoRequest.cancel();
        }
        super.onDestroy();
    }

    /** The tracks of the playlist: a tap plays one, a long press shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks = new ArrayList<>();

        void show(Playlist playlist) {
            // The list is a copy of the playlist's tracks; a null playlist leaves it empty.
            tracks.clear();
            if (playlist != null) {
                tracks.addAll(playlist.tracks);
            }
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.player_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Listeners are set again on every bind because holders are recycled; each lambda
            // captures the item of this position.
            holder.itemView.setOnClickListener(view -> playTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            // Looked up once per holder and reused for every track bound to it.
            title = itemView.findViewById(R.id.track_title);
            description = itemView.findViewById(R.id.track_description);
        }
    }
}
