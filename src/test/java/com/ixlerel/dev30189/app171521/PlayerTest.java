/*
 * Drives the launcher, two player screens and AudioService end to end under Robolectric, checking
 * what each one starts, shows or plays. A test builds its activity, then acts as Android: it takes
 * the next started service Intent from the shadow application and runs the named service on it.
 * The playlist manager run this way writes the tracks that the screen then lists. Playback is
 * faked by registering MediaInfo with ShadowMediaPlayer before a player is prepared, and every
 * player created is collected so its state can be checked. Background work is waited for with
 * await, which idles the main looper between tries.
 */
package com.ixlerel.dev30189.app171521;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The launcher, the two player screens and AudioService, used as a person uses the app: activities
 * built as Android builds them, the services they start run from the Intents they sent, media
 * and tags given to Robolectric's media shadows for files the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Prefix shared by every extra key the playlist managers read and write; appending a name such
     * as FILENAME or FILES_RES_ID gives the full key found on the Intents.
     */
    private static final String EXTRA = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of every MediaPlayer created during the test, in creation order, so index 0 is the
     * first player the service made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Set before each test so the players AudioService creates are captured; JUnit makes a new
        // test instance each time, so the list starts empty.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void launcherListsPlayersAndStoreLink() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView sections = launcher.findViewById(R.id.sections);
        // Three sections, with Music at position 0 and the store entry at position 2.
        assertEquals(3, sections.getAdapter().getCount());
        assertEquals("Music", sections.getAdapter().getItem(0));
        assertEquals("Rate this app", sections.getAdapter().getItem(2));

        // Position 1 opens a player screen; the started activity is checked by class name.
        shadowOf(sections).performItemClick(1);
        assertEquals(Audioplayer_1584652193_c7825a85e7.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the interstitial loaded on create is shown as the section opens: it pauses the audio first
        assertEquals(AudioService.ACTION_PAUSE_IF_PLAYING, shadowOf(app).getNextStartedService().getAction());

        // Position 2 opens the app's store page; only the Intent's data string is compared.
        shadowOf(sections).performItemClick(2);
        assertEquals("market://details?id=com.ixlerel.dev30189.app171521",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeLinkOnAmazonOrWithNoStoreToOpenIt() {
        // Set before the launcher is built, so the store link it opens takes the amzn form.
        ShadowBuild.setManufacturer("Amazon");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView sections = launcher.findViewById(R.id.sections);
        shadowOf(sections).performItemClick(2);
        assertEquals("amzn://apps/com.ixlerel.dev30189.app171521", shadowOf(app).getNextStartedActivity().getDataString());

        // With checkActivities on, startActivity fails when nothing resolves the Intent, as on a
        // device with no store; the launcher must answer with a toast.
        shadowOf(app).checkActivities(true);
        shadowOf(sections).performItemClick(2);
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
        // A market path that carries no id parameter yields no app id.
        assertEquals("", MarketLinks.getAppId("developer?name=Someone"));
    }

    @Test
    public void glideStartsWithTheManifestsGlideConfiguration() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection with access forced;
        // Glide.get builds the instance from the app's configuration.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide's own default is PREFER_RGB_565
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
    }

    @Test
    public void screenExpandsItsPlaylistTheFirstTimeAndShowsItsTracks() {
        Audioplayer_1584651910_24c7cb72e3 screen = Robolectric.buildActivity(Audioplayer_1584651910_24c7cb72e3.class).setup().get();
        runManager(Audioplayer_1584651910_24c7cb72e3_PlaylistManager.class); // LOAD: nothing saved yet
        // With nothing saved, the LOAD answer makes the screen send EXPAND, built from its own
        // files array and asking to save the result.
        Intent expand = runManager(Audioplayer_1584651910_24c7cb72e3_PlaylistManager.class);
        assertEquals(R.array.Audioplayer_1584651910_24c7cb72e3_files, expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        assertTrue(expand.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));

        RecyclerView list = screen.findViewById(R.id.track_list);
        // The screen uses the app's own RecyclerView and grid manager, with one column at the
        // default screen size.
        assertTrue(list instanceof DetachingRecyclerView);
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Three rows once the expand has run and its broadcasts reached the screen.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Morning Walk", ((TextView) row(screen, 0).findViewById(R.id.track_title)).getText().toString());
    }

    /**
     * The xlarge qualifier gives a large screen, on which the grid starts with two columns.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void largeScreenShowsMoreColumns() {
        Audioplayer_1584652193_c7825a85e7 screen = Robolectric.buildActivity(Audioplayer_1584652193_c7825a85e7.class).setup().get();
        // Runs posted layout and adapter work before the span count is read.
        shadowOf(getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.track_list);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // twice the screen's width fits more columns, the same number each time it is attached
        list.layout(0, 0, 2 * DeviceUtils.getScreenWidth(screen), list.getHeight());
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detached and reattached twice: the count must follow the wider layout and stay at 4, not
        // grow on each attach.
        for (int n = 0; n < 2; n++) {
            parent.removeView(list);
            parent.addView(list);
            assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        }
    }

    @Test
    public void tapPlaysTrackThroughAudioService() throws Exception {
        // Both files are created empty in the app's files directory, so they exist on disk.
        File song = newFile("song.mp3");
        File notes = newFile("notes.txt");
        // Three tracks: a playable file, a local path that was never created, and a file URI
        // pointing at the text file.
        Audioplayer_1584652193_c7825a85e7 screen = openWithSaved(Audioplayer_1584652193_c7825a85e7.class,
                Audioplayer_1584652193_c7825a85e7_PlaylistManager.class,
                new AudioItem("Song", "A song", song.getPath(), "local"),
                new AudioItem("Gone", "Deleted", "/nowhere/gone.mp3", "local"),
                new AudioItem("Notes", "Text", "file://" + notes.getPath(), "local"));
        row(screen, 0).performClick();
        // The play request follows work off the main thread, so the test polls until the service
        // Intent appears.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        // The shadow player prepares only a data source that has MediaInfo, here 1000 ms long with
        // no preparation delay; it must be registered before the service runs.
        ShadowMediaPlayer.addMediaInfo(toDataSource(song.getPath()), new MediaInfo(1000, 0));
        // AudioService runs on the very Intent the screen sent.
        Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(toDataSource(song.getPath()), players.get(0).getDataSource());
        assertEquals(State.STARTED, players.get(0).getState());

        // a missing local file, a file that is not audio: the toast of the loader's message instead
        row(screen, 1).performClick();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("File not found: /nowhere/gone.mp3", ShadowToast.getTextOfLatestToast());
        row(screen, 2).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not an audio file: file://"));
        // Neither failing row started a service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void completionGoesOnToTheNextTrack() {
        AudioItem first = new AudioItem("First", "", "/music/first.mp3", "local");
        AudioItem second = new AudioItem("Second", "", "http://example.com/second.mp3", "stream");
        Playlist playlist = new Playlist("completion", "Completion");
        playlist.tracks.add(first);
        playlist.tracks.add(second);
        // The playlist is handed to AudioService directly, so completion has a next track to move
        // to.
        AudioService.playlistLoaded(playlist);
        // Only the second track needs MediaInfo here; play registers it for the first.
        ShadowMediaPlayer.addMediaInfo(toDataSource(second.location), new MediaInfo(1000, 0));
        play(first);
        ShadowMediaPlayer player = players.get(0);

        // Each track lasts 1000 ms, so advancing the looper by 1000 ms ends the first, and the
        // same player must be moved on to the second and started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(toDataSource(second.location), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000)); // the end of the playlist
        // After the last track the player ends in IDLE rather than being restarted.
        assertEquals(State.IDLE, player.getState());
    }

    @Test
    public void pauseIfPlayingBroadcastsPausedAndPlayIfPausedResumesThatItem() {
        List<AudioItem> paused = new ArrayList<>();
        // Records the item carried by each paused broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                paused.add(intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM));
            }
        }, new IntentFilter(AudioService.BROADCAST_PAUSED));
        AudioItem item = new AudioItem("Playing", "", "/music/playing.mp3", "local");
        ServiceController<AudioService> service = play(item);
        ShadowMediaPlayer player = players.get(0);

        // withIntent reuses the same service instance, so the player from the first play is the
        // one paused; start ids rise as Android's would.
        service.withIntent(new Intent(AudioService.ACTION_PAUSE_IF_PLAYING)).startCommand(0, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals(State.PAUSED, player.getState());
        // Exactly one broadcast, carrying the item that was playing.
        assertEquals(List.of(item), paused);

        AudioItem other = new AudioItem("Other", "", "/music/other.mp3", "local");
        // A different item leaves playback paused; only the paused item resumes it.
        service.withIntent(new Intent(AudioService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.EXTRA_AUDIO_ITEM, other)).startCommand(0, 3);
        assertEquals(State.PAUSED, player.getState());
        service.withIntent(new Intent(AudioService.ACTION_PLAY_IF_PAUSED).putExtra(AudioService.EXTRA_AUDIO_ITEM, item)).startCommand(0, 4);
        assertEquals(State.STARTED, player.getState());
    }

    @Test
    public void longPressShowsTrackInfoReadFromTheFile() throws Exception {
        File song = newFile("tagged.mp3");
        // Tags are registered under the file's path before the screen reads them.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        Audioplayer_1584651910_24c7cb72e3 screen = openWithSaved(Audioplayer_1584651910_24c7cb72e3.class,
                Audioplayer_1584651910_24c7cb72e3_PlaylistManager.class, new AudioItem("Tagged", "", song.getPath(), "local"));
        row(screen, 0).performLongClick();
        // A progress dialog stays up while the tags are read in the background.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // trackInfoLoaded and trackArtist are screen fields, set once reading finishes.
        await(() -> screen.trackInfoLoaded);
        assertEquals("The Band", screen.trackArtist);
        // The message gives title, each tag and location, one per line.
        assertEquals("Title: Tagged\nArtist: The Band\nAlbum: First Album\nGenre: Jazz\nLocation: " + song.getPath(),
                shownInfo());
    }

    @Test
    public void longPressOnStreamShowsItsOwnFieldsAndOnUnreadableTrackAToast() throws Exception {
        File broken = newFile("broken.mp3");
        // Reading this file's metadata throws, which the screen must turn into a toast.
        ShadowMediaMetadataRetriever.addException(toDataSource(broken.getPath()), new IllegalArgumentException("unreadable"));
        Audioplayer_1584652193_c7825a85e7 screen = openWithSaved(Audioplayer_1584652193_c7825a85e7.class,
                Audioplayer_1584652193_c7825a85e7_PlaylistManager.class,
                new AudioItem("Live", "Live talk", "http://example.com/live.mp3", "stream"),
                new AudioItem("Broken", "", broken.getPath(), "local"));
        // A stream row is answered from its own fields, with no file to read, after one looper
        // idle.
        row(screen, 0).performLongClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.infoDialogShown);
        assertEquals("Title: Live\nDescription: Live talk", shownInfo());

        row(screen, 1).performLongClick();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it, as Android would
        assertNull(shadowOf(screen).getDialogById(PlayerActivity.DIALOG_READING_TRACK_INFO));
    }

    /** Runs the playlist manager on the Intent the screen sent it; returns that Intent. */
    private Intent runManager(Class<? extends IntentService> manager) {
        // Takes, and so removes, the next started service Intent; it must be aimed at the expected
        // manager.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(manager.getName(), intent.getComponent().getClassName());
        // The IntentService is built on that Intent and given one start; idling then lets its
        // broadcasts reach the screen.
        Robolectric.buildIntentService(manager, intent).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // Returned so callers can check the extras the screen put on it.
        return intent;
    }

    /** Opens a screen whose playlist was saved with the given tracks: its manager loads it. */
    private <T extends PlayerActivity> T openWithSaved(Class<T> screenClass, Class<? extends IntentService> manager,
            AudioItem... tracks) throws IOException {
        // Building the screen sends its LOAD request, whose FILENAME tells where to save.
        T screen = Robolectric.buildActivity(screenClass).setup().get();
        Playlist saved = new Playlist(screenClass.getSimpleName(), "Saved");
        saved.tracks.addAll(List.of(tracks));
        // Peeked, not taken, because runManager takes the same Intent next.
        Intent load = shadowOf(app).peekNextStartedService();
        // Saved under the name the LOAD request carries, so the manager finds it.
        new Playlist.PlaylistLoader(saved).save(app, load.getStringExtra(EXTRA + "FILENAME"));
        runManager(manager);
        return screen;
    }

    /**
     * Registers a 1000 ms MediaInfo for the item, then starts a new AudioService with PLAY and
     * idles so the player is prepared and started; the controller is returned for later requests.
     */
    private ServiceController<AudioService> play(AudioItem item) {
        ShadowMediaPlayer.addMediaInfo(toDataSource(item.location), new MediaInfo(1000, 0));
        Intent intent = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_AUDIO_ITEM, item);
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        return service;
    }

    private static View row(PlayerActivity screen, int position) {
        // Idled first so the adapter has bound its rows; a position with no bound holder makes
        // this throw.
        shadowOf(getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.track_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String shownInfo() {
        // The latest dialog must be an AlertDialog that is still showing; its message text is
        // returned.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private File newFile(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // Fails the test if the file already exists.
        assertTrue(file.createNewFile());
        return file;
    }

    /** Lets the app's background work finish and the main looper run what it posted. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about 5 seconds, idling the main looper after each sleep so
        // results posted by background work run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Fails if the condition still does not hold after the last try.
        assertTrue(done.getAsBoolean());
    }
}
