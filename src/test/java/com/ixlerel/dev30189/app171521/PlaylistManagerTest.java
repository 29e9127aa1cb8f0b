/*
 * Tests the playlist managers' request handling one request at a time, calling onHandleIntent
 * directly on a service Robolectric created. One local receiver, registered for every result
 * broadcast of the three managers, records what each request sent. run turns those broadcasts into
 * a short list such as [PLAYLIST_EXPANDED, PLAYLIST_SAVED]. Each manager keeps its current
 * playlist in static state, so setUp clears all three first, and files saved in one step are read
 * in the next through Playlist.PlaylistLoader. Cancellation uses CancelledMidway, which delivers
 * CANCEL from inside the worker at a chosen point.
 */
package com.ixlerel.dev30189.app171521;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The requests of the three playlist services (LOAD, EXPAND, SAVE, CANCEL), each created as Android
 * creates an IntentService and handed real Intents; outcomes are read from their local broadcasts
 * and their static status readers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.";
    /**
     * The managers expose their prefix under different static methods; it is followed by action.
     * or broadcast. and a name.
     */
    private static final String PREFIX_1581 = Audioplayer_1581624324_935cd024cf_PlaylistManager.getPrefix();
    private static final String PREFIX_1910 = Audioplayer_1584651910_24c7cb72e3_PlaylistManager.getActionPrefix();
    private static final String PREFIX_2193 = Audioplayer_1584652193_c7825a85e7_PlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts seen during the current run call; cleared at its start.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Current playlists are static and outlive a test, so each test starts with none.
        Audioplayer_1581624324_935cd024cf_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1584651910_24c7cb72e3_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1584652193_c7825a85e7_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : new String[] {PREFIX_1581, PREFIX_1910, PREFIX_2193}) {
            // Five result broadcasts for each of the three prefixes, fifteen actions in all.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        Playlist saved = playlist("walks", "Walks", 2);
        // Saved with the same loader class the manager reads with.
        new Playlist.PlaylistLoader(saved).save(app, "walks.pls");
        Audioplayer_1584651910_24c7cb72e3_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1584651910_24c7cb72e3_PlaylistManager.class).create().get();

        // This manager's builder is named buildLoadIntent; the 2193 manager's is createLoadIntent.
        Intent load = Audioplayer_1584651910_24c7cb72e3_PlaylistManager.buildLoadIntent(app, "walks.pls");
        assertEquals("[PLAYLIST_LOADED]", run(() -> manager.onHandleIntent(load)));
        // The loaded broadcast carries the playlist id, not its name.
        assertEquals("walks", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1584651910_24c7cb72e3_PlaylistManager.getCurrentPlaylist();
        assertEquals("Walks", current.name);
        assertEquals("cover.png", current.image);
        // Compared through describe, which joins each track's four fields, so the check does not
        // depend on how AudioItem defines equals.
        assertEquals(describe(saved.tracks), describe(current.tracks));
        // A successful load records FRESH as the status.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1584651910_24c7cb72e3_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandBuildsTracksFromResourcesAndSavesThemForTheNextLoad() {
        Audioplayer_1584652193_c7825a85e7_PlaylistManager manager = create2193();
        // EXPAND fills the current playlist, so one with only an id and a name is set first.
        Audioplayer_1584652193_c7825a85e7_PlaylistManager.setCurrentPlaylist(new Playlist("podcasts", "Podcasts"));

        // Four parallel arrays give each track's file, title, description and type;
        // SAVE_AFTER_EXPANDING also writes the result to FILENAME.
        Intent expand = new Intent(PREFIX_2193 + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1584652193_c7825a85e7_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1584652193_c7825a85e7_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1584652193_c7825a85e7_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1584652193_c7825a85e7_track_types)
                .putExtra(EXTRA + "FILENAME", "podcasts.pls")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Two broadcasts in this order: expanded, then saved.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(() -> manager.onHandleIntent(expand)));

        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audioplayer_1584652193_c7825a85e7_files);
        String[] titles = res.getStringArray(R.array.Audioplayer_1584652193_c7825a85e7_titles);
        String[] descriptions = res.getStringArray(R.array.Audioplayer_1584652193_c7825a85e7_descriptions);
        String[] types = res.getStringArray(R.array.Audioplayer_1584652193_c7825a85e7_track_types);
        // Track i takes element i of each of the four arrays.
        List<AudioItem> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            expected.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
        }
        Playlist expanded = Audioplayer_1584652193_c7825a85e7_PlaylistManager.getCurrentPlaylist();
        // Expanding keeps the current playlist's id.
        assertEquals("podcasts", expanded.id);
        assertEquals(describe(expected), describe(expanded.tracks));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1584652193_c7825a85e7_PlaylistManager.readStatus(app));

        // With the current playlist cleared and LOAD run on a new service, the tracks can only
        // come from the saved file.
        Audioplayer_1584652193_c7825a85e7_PlaylistManager.setCurrentPlaylist(null);
        Intent load = Audioplayer_1584652193_c7825a85e7_PlaylistManager.createLoadIntent(app, "podcasts.pls");
        assertEquals("[PLAYLIST_LOADED]", run(() -> create2193().onHandleIntent(load)));
        assertEquals(describe(expected), describe(Audioplayer_1584652193_c7825a85e7_PlaylistManager.getCurrentPlaylist().tracks));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Audioplayer_1581624324_935cd024cf_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1581624324_935cd024cf_PlaylistManager.class).create().get();
        Playlist current = playlist("mix", "Mix", 3);
        // SAVE writes whatever playlist is current.
        Audioplayer_1581624324_935cd024cf_PlaylistManager.setCurrentPlaylist(current);

        Intent save = new Intent(PREFIX_1581 + "action.SAVE").putExtra(EXTRA + "FILENAME", "mix.pls");
        assertEquals("[PLAYLIST_SAVED]", run(() -> manager.onHandleIntent(save)));
        // The 1581 manager's status reader is getStatus; the others use readStatus.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1581624324_935cd024cf_PlaylistManager.getStatus(app));
        // A loader built with no playlist reads the file back; getPlaylist gives what it read.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "mix.pls");
        assertEquals("Mix", loader.getPlaylist(app).name);
        assertEquals(describe(current.tracks), describe(loader.getPlaylist(app).tracks));
    }

    /** CANCEL reaches the service (onStartCommand, main thread) while its load or its expand runs. */
    @Test
    public void cancelStopsARunningLoadOrExpand() throws Exception {
        new Playlist.PlaylistLoader(playlist("talks", "Talks", 2)).save(app, "talks.pls");
        // This service sends CANCEL each time it opens a file, so the load is cancelled as it
        // opens talks.pls.
        CancelledMidway loading = Robolectric.buildIntentService(CancelledMidway.class).create().get();
        Intent load = Audioplayer_1584652193_c7825a85e7_PlaylistManager.createLoadIntent(app, "talks.pls");
        // A cancelled load sends one ERROR broadcast with status CANCELLED_LOADING and sets no
        // current playlist.
        assertEquals("[ERROR:CANCELLED_LOADING]", run(() -> loading.onHandleIntent(load)));
        assertNull(Audioplayer_1584652193_c7825a85e7_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1584652193_c7825a85e7_PlaylistManager.readStatus(app));

        Playlist old = new Playlist("talks", "Talks");
        Audioplayer_1584652193_c7825a85e7_PlaylistManager.setCurrentPlaylist(old);
        CancelledMidway expanding = Robolectric.buildIntentService(CancelledMidway.class).create().get();
        // No FILENAME or save flag: only the expand itself is tested.
        Intent expand = new Intent(PREFIX_2193 + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1584652193_c7825a85e7_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1584652193_c7825a85e7_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1584652193_c7825a85e7_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1584652193_c7825a85e7_track_types);
        assertEquals("[ERROR:CANCELLED_EXPANDING]", run(() -> expanding.onHandleIntent(expand)));
        // A cancelled expand leaves the previous current playlist in place.
        assertEquals(old, Audioplayer_1584652193_c7825a85e7_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1584652193_c7825a85e7_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadAndSaveBranches() throws Exception {
        Audioplayer_1584652193_c7825a85e7_PlaylistManager manager = create2193();
        Intent missing = Audioplayer_1584652193_c7825a85e7_PlaylistManager.createLoadIntent(app, "missing.pls");
        // A file never written gives PLAYLIST_NOT_LOADED with status NOT_FOUND, not an ERROR
        // broadcast.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", run(() -> manager.onHandleIntent(missing)));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1584652193_c7825a85e7_PlaylistManager.readStatus(app));

        new Playlist.PlaylistLoader(playlist("old", "Old", 1)).save(app, "old.pls");
        // The file is at least 20 ms old when loaded, past the 10 ms MAX_AGE_MILLISECS, so it
        // counts as STALE.
        Thread.sleep(20);
        Intent stale = Audioplayer_1584652193_c7825a85e7_PlaylistManager.createLoadIntent(app, "old.pls")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", run(() -> manager.onHandleIntent(stale)));
        assertEquals(PlaylistStatus.STALE, Audioplayer_1584652193_c7825a85e7_PlaylistManager.readStatus(app));

        // Text that is not a playlist makes the load answer PLAYLIST_NOT_LOADED with
        // ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("broken.pls", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent broken = Audioplayer_1584652193_c7825a85e7_PlaylistManager.createLoadIntent(app, "broken.pls");
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", run(() -> manager.onHandleIntent(broken)));

        // An empty name is answered by an ERROR broadcast instead, with status ERROR_LOADING.
        Intent unnamed = Audioplayer_1584652193_c7825a85e7_PlaylistManager.createLoadIntent(app, "");
        assertEquals("[ERROR:ERROR_LOADING]", run(() -> manager.onHandleIntent(unnamed)));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1584652193_c7825a85e7_PlaylistManager.readStatus(app));
        assertNull(Audioplayer_1584652193_c7825a85e7_PlaylistManager.getCurrentPlaylist());

        // SAVE with no current playlist, as setUp left it, fails with ERROR_SAVING.
        Intent save = new Intent(PREFIX_2193 + "action.SAVE").putExtra(EXTRA + "FILENAME", "none.pls");
        assertEquals("[ERROR:ERROR_SAVING]", run(() -> manager.onHandleIntent(save)));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1584652193_c7825a85e7_PlaylistManager.readStatus(app));
    }

    /**
     * A 2193 service to which CANCEL is delivered, as from the main thread, while its worker is
     * inside a load (opening the file) or an expand (reading the track types).
     */
    public static class CancelledMidway extends Audioplayer_1584652193_c7825a85e7_PlaylistManager {
        /**
         * Sends CANCEL through onStartCommand, as the main thread would, while the worker is still
         * handling its request.
         */
        private void cancelNow() {
            onStartCommand(new Intent(ACTION_CANCEL, null, this, Audioplayer_1584652193_c7825a85e7_PlaylistManager.class), 0, 2);
        }

        /**
         * CANCEL is sent first; the file is still opened normally afterwards.
         */
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            cancelNow();
            return super.openFileInput(name);
        }

        @Override
        public Resources getResources() {
            // Only a lookup of the track types array sends CANCEL; every array still comes from
            // the real resources.
            final Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (id == R.array.Audioplayer_1584652193_c7825a85e7_track_types) {
                        cancelNow();
                    }
                    return real.getStringArray(id);
                }
            };
        }
    }

    /**
     * A fresh 2193 manager, created but never started.
     */
    private Audioplayer_1584652193_c7825a85e7_PlaylistManager create2193() {
        return Robolectric.buildIntentService(Audioplayer_1584652193_c7825a85e7_PlaylistManager.class).create().get();
    }

    /** Runs one request, delivers its broadcasts and names them (action, and the status when there is one). */
    private String run(Runnable request) {
        // Only this request's broadcasts are named.
        received.clear();
        request.run();
        // Local broadcasts are delivered on the main looper, so it is idled before received is
        // read.
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the text after the action's last dot and appends the STATUS extra; an action
            // ending broadcast.ERROR with status ERROR_SAVING gives ERROR:ERROR_SAVING.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
        }
        return names.toString();
    }

    /**
     * playlist("mix", "Mix", 3) gives tracks Mix 1 to Mix 3, described part 1 to part 3, at
     * /sdcard/mix1.mp3 to /sdcard/mix3.mp3, with cover.png as image.
     */
    private static Playlist playlist(String id, String name, int trackCount) {
        Playlist p = new Playlist(id, name);
        p.image = "cover.png";
        for (int i = 1; i <= trackCount; i++) {
            p.tracks.add(new AudioItem(name + " " + i, "part " + i, "/sdcard/" + id + i + ".mp3", "local"));
        }
        return p;
    }

    /**
     * One line per track with its four fields joined by |, so two lists match only when every
     * track and their order match.
     */
    private static String describe(List<AudioItem> tracks) {
        StringBuilder sb = new StringBuilder();
        for (AudioItem t : tracks) {
            sb.append(t.title).append('|').append(t.description).append('|').append(t.location).append('|').append(t.type).append('\n');
        }
        return sb.toString();
    }
}
