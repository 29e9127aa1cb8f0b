/*
 * Checks the launcher's interstitial flow under Robolectric. Opening a section shows a loaded ad,
 * and the helper asks AudioService to pause. The service's reply records the paused item, and
 * closing the ad asks for a resume and loads the next ad. The helper's Intents are read from the
 * application's started-service queue, and the test hands them to the service itself with rising
 * start ids. Other tests cover a failed load, disabled helpers, stored consent, nothing playing, a
 * missing audio service and a failed reload.
 */
package com.ixlerel.dev30189.app171521;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's interstitial through the stand-in of the ad service: a person closes the ad through
 * its listener; AudioService runs from the Intents the helper sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String PAUSE = AudioService.ACTION_PAUSE_IF_PLAYING;
    private static final String RESUME = AudioService.ACTION_PLAY_IF_PAUSED;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The create listener fills this list in creation order, so players.get(0) is the first player
     * the service made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** Answers as Android does when the service it is asked to start cannot be found. */
    public static class NoAudioServiceActivity extends Activity {
        @Override
        public ComponentName startService(Intent service) {
            return null;
        }
    }

    @Before
    public void setUp() {
        // the helpers' statics outlive a test (another test may have left an ad showing)
        InterstitialHelperBase.unregisterPausedReceiver();
        InterstitialHelperBase.awaitingPause = false;
        InterstitialHelperBase.pausedAudioItem = null;
        InterstitialHelperBase.interstitialContext = null;
        // Every MediaPlayer is recorded so the assertions can reach the one the service plays
        // through.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void adShownAsSectionOpensPausesAudioAndResumesItOnClose() throws Exception {
        AudioItem song = new AudioItem("Song", "", "http://example.com/song.mp3", "audio/mpeg");
        // Registers the song's data source with a 1000 ms duration and a 0 ms preparation delay,
        // so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(toDataSource(song.location), new MediaInfo(1000, 0));
        // Starts the service with ACTION_PLAY as start id 1. The later PAUSE and RESUME commands
        // use ids 2 and 3.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class,
                new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_AUDIO_ITEM, song)).create().startCommand(0, 1);
        // Runs the posted preparation so the song is playing before the ad appears.
        shadowOf(getMainLooper()).idle();
        assertTrue(players.get(0).isPlaying());

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        InterstitialAd ad = adOf(launcher);
        assertTrue(ad.isLoaded());
        AdRequest request = ad.getRequest();
        // Only the size of the test device list and one of its members are checked.
        assertEquals(11, request.getTestDevices().size());
        assertTrue(request.getTestDevices().contains("09DABE92264F0536E5E31A27E3159F82"));
        // With no consent stored, the request carries npa "1" in its network extras. The consent
        // test checks the opposite case.
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // Clicking the first section shows the loaded ad, after which isLoaded turns false.
        shadowOf((ListView) launcher.findViewById(R.id.sections)).performItemClick(0);
        assertFalse(ad.isLoaded()); // shown
        // started returns the helper's pause Intent, and the test delivers it to the service
        // itself.
        audio.withIntent(started(PAUSE)).startCommand(0, 2);
        shadowOf(getMainLooper()).idle(); // PAUSED delivered
        assertFalse(players.get(0).isPlaying());
        // The service's reply told the helper which item was paused.
        assertEquals(song, InterstitialHelperBase.pausedAudioItem);

        // Closes the ad the way a person would, through the listener the helper set.
        ad.getAdListener().onAdClosed();
        // Closing made the helper ask for RESUME. Delivering that Intent restarts playback and
        // clears the paused item.
        audio.withIntent(started(RESUME)).startCommand(0, 3);
        assertTrue(players.get(0).isPlaying());
        assertNull(InterstitialHelperBase.pausedAudioItem);
        // Closing also replaced the ad object and loaded a new one.
        assertNotSame(ad, adOf(launcher));
        assertTrue(adOf(launcher).isLoaded()); // the next ad
    }

    @Test
    public void failedLoadLeavesNothingShown() throws Exception {
        // With no active network the helper holds no ad, so clicking a section shows nothing and
        // asks for no pause.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(adOf(launcher));
        shadowOf((ListView) launcher.findViewById(R.id.sections)).performItemClick(0);
        assertNull(started(PAUSE));
    }

    @Test
    public void disabledHelpersShowAndAddNothing() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewGroup slot = launcher.findViewById(R.id.banner_slot);
        assertEquals(0, slot.getChildCount());
        // A disabled banner helper adds nothing, and the slot stays empty.
        assertFalse(new DisabledBannerAdHelper().addAdToContainer(launcher, slot, 0));

        InterstitialHelperBase disabled = new DisabledInterstitialHelper();
        // A disabled interstitial helper neither initializes nor shows, destroy runs without
        // effect, and no pause is requested.
        assertFalse(disabled.initialize(launcher));
        assertFalse(disabled.show(launcher));
        disabled.destroy();
        assertNull(started(PAUSE));
    }

    @Test
    public void consentNothingPlayingNoAudioServiceAndFailedNextLoad() throws Exception {
        // stored consent: a personalized request, without npa
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(ConsentManager.KEY_PERSONALIZED_AD_CONSENT, true).commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        InterstitialAd ad = adOf(launcher);
        // Personalized consent leaves the request without an extras bundle.
        assertNull(ad.getRequest().getNetworkExtrasBundle(AdMobAdapter.class));

        // nothing playing: no PAUSED comes, so closing resumes nothing and stops awaiting
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        shadowOf((ListView) launcher.findViewById(R.id.sections)).performItemClick(1);
        audio.withIntent(started(PAUSE)).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // No PAUSED reply came back, so the helper stays in the awaiting state until the ad
        // closes.
        assertTrue(InterstitialHelperBase.awaitingPause);
        ad.getAdListener().onAdClosed();
        assertFalse(InterstitialHelperBase.awaitingPause);
        // With nothing paused, closing the ad asks for no RESUME.
        assertNull(started(RESUME));

        // no audio service: the ad still shows, with nothing awaited; closing loads the next one
        Activity activity = Robolectric.buildActivity(NoAudioServiceActivity.class).setup().get();
        // A null from startService is how the helper learns that no audio service exists. show
        // then awaits no pause and keeps no context.
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper(activity.getString(R.string.interstitial_ad_unit_id));
        assertTrue(helper.initialize(activity));
        assertTrue(helper.show(activity));
        assertFalse(InterstitialHelperBase.audioServiceExists);
        assertFalse(InterstitialHelperBase.awaitingPause);
        assertNull(InterstitialHelperBase.interstitialContext);
        InterstitialAd shown = helper.interstitialAd;
        shown.getAdListener().onAdClosed();
        // Closing still loads the next ad.
        assertTrue(helper.isLoaded());

        // failed next load: the network is gone when the ad closes, so there is nothing to show
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        helper.show(activity);
        helper.interstitialAd.getAdListener().onAdClosed();
        // The reload fails with no network, so the helper has nothing left to show.
        assertFalse(helper.isLoaded());
        assertFalse(helper.show(activity));
    }

    /** The ad the launcher's interstitial helper holds. */
    private static InterstitialAd adOf(LauncherActivity launcher) throws Exception {
        for (Field field : LauncherActivity.class.getDeclaredFields()) {
            if (InterstitialHelperBase.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return ((AdMobInterstitialHelper) field.get(launcher)).interstitialAd;
            }
        }
        throw new AssertionError("the launcher holds no interstitial helper");
    }

    /** The last service started with the action since the last call, or null. */
    private Intent started(String action) {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
