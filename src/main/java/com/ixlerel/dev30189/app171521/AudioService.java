/*
 * A started service with no binding, driven by intent actions. One MediaPlayer is created on the
 * first PLAY and reused; it is reset for each track and released on destroy. The current item, its
 * playlist id and the prepared and paused flags describe what is playing. Playlists are handed in
 * through a static map shared with the playlist managers. When a track completes, the service
 * looks up the next track in its playlist and plays it, or stops.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays one AudioItem at a time with MediaPlayer. PLAY plays the item in the extra;
 * PAUSE_IF_PLAYING pauses what plays and broadcasts PAUSED with it; PLAY_IF_PAUSED resumes when
 * the paused item is the one in the extra. It keeps the playlists it is handed, and when a track
 * ends it goes on to the next track of the playlist the track was played from.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String ACTION_PLAY = "com.ixlerel.dev30189.app171521.audio.action.PLAY";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.ixlerel.dev30189.app171521.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.ixlerel.dev30189.app171521.audio.action.PLAY_IF_PAUSED";
    public static final String BROADCAST_PAUSED = "com.ixlerel.dev30189.app171521.audio.broadcast.PAUSED";
    public static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev30189.app171521.extra.AUDIO_ITEM";
    /** The location to play the item from, as AudioItemLoader prepared it; the item's own when absent. */
    public static final String EXTRA_LOCATION = "com.ixlerel.dev30189.app171521.audio.extra.LOCATION";

    /** Playlists by id; the playlist managers hand them over from their worker threads. */
    private static final Map<String, Playlist> playlists = new LinkedHashMap<>();

    private MediaPlayer player;
    private AudioItem current;
    private String playlistId;
    /**
     * False until onPrepared fires. Pausing requires it, because pause is valid only once the
     * player is prepared.
     */
    private boolean prepared;
    /**
     * True only after a pause this service made. PLAY_IF_PAUSED needs it, and every new track or
     * stop clears it.
     */
    private boolean paused;

    static void playlistLoaded(Playlist playlist) {
        if (playlist != null) {
            synchronized (playlists) {
                // An existing id keeps its place in insertion order, and its playlist is replaced.
                playlists.put(playlist.id, playlist);
            }
        }
    }

    /** The playlist held under old's id was expanded into a new one: it is out of date. */
    static void playlistExpanded(Playlist old) {
        if (old != null) {
            synchronized (playlists) {
                // Once removed, a track still playing from this playlist finds no next track, and
                // playback stops when it ends.
                playlists.remove(old.id);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action, and the service then stops if nothing is current.
        String action = intent == null ? null : intent.getAction();
        AudioItem item = intent == null ? null : (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        if (ACTION_PLAY.equals(action) && item != null) {
            String location = intent.getStringExtra(EXTRA_LOCATION);
            // The first registered playlist that contains an equal item is taken. A track in no
            // playlist gets null and will not advance.
            playlistId = findPlaylistId(item);
            play(item, location != null ? location : AudioItemLoader.playableLocation(item.location));
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // A pause sent while the track is still preparing is ignored, so the track starts
            // playing once it is ready.
            if (prepared && !paused && player.isPlaying()) {
                player.pause();
                paused = true;
                Intent broadcast = new Intent(BROADCAST_PAUSED);
                broadcast.putExtra(EXTRA_AUDIO_ITEM, current);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            // Resumes only for the same track, by title and location. A different item leaves the
            // pause as it is.
            if (paused && current != null && current.equals(item)) {
                paused = false;
                player.start();
            }
        }
        // Stops only for this start id, so a later command that arrived meanwhile keeps the
        // service alive.
        if (current == null) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void play(AudioItem item, String location) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // Reset returns a reused player to the idle state, where setDataSource is allowed
            // again.
            player.reset();
        }
        // The item is current before preparing, so commands that arrive while it prepares see it,
        // and PAUSE stays off until prepared.
        current = item;
        prepared = false;
        paused = false;
        try {
            player.setDataSource(location);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
        }
    }

    private void stop() {
        current = null;
        prepared = false;
        paused = false;
        if (player != null) {
            player.reset();
        }
        // stopSelf without an id stops the service whatever commands are pending.
        stopSelf();
    }

    private String findPlaylistId(AudioItem item) {
        synchronized (playlists) {
            for (Playlist playlist : playlists.values()) {
                if (playlist.tracks.contains(item)) {
                    return playlist.id;
                }
            }
        }
        return null;
    }

    /** The track after the current one in the playlist it was played from; null at its end. */
    private AudioItem nextTrack() {
        synchronized (playlists) {
            Playlist playlist = playlistId == null ? null : playlists.get(playlistId);
            if (playlist == null) {
                return null;
            }
            List<AudioItem> tracks = playlist.tracks;
            // indexOf finds the first equal track, so with duplicate tracks playback continues
            // after the first copy.
            int index = tracks.indexOf(current);
            return index >= 0 && index + 1 < tracks.size() ? tracks.get(index + 1) : null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Runs on track end. A missing playlist, a track not in it, or the last track all end
        // playback.
        AudioItem next = nextTrack();
        if (next != null) {
            // The next track goes straight to the player without AudioItemLoader's checks, using
            // only the file: to path conversion.
            play(next, AudioItemLoader.playableLocation(next.location));
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        stop();
        return true;
    }

    @Override
    public void onDestroy() {
        // Release frees the native player, and nulling it makes a later play create a fresh one.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
