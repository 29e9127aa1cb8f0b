/*
 * Wraps a Google Mobile Ads InterstitialAd for one fixed ad unit ID and pauses app audio while the
 * ad is on screen. initializeInterstitial creates the ad, attaches a listener and starts a load.
 * showInterstitial shows the ad only once it has loaded. Before showing, it registers a receiver
 * and asks AudioService to pause playback, keeping that state in static fields of
 * InterstitialHelperBase. When the ad closes, the listener unregisters the receiver, asks the
 * service to resume any paused item, clears the shared context and reports the close.
 * Initialization must come before showing, and a closed or failed ad has to be initialized again.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends
    InterstitialHelperBase {
    /**
     * Set once in the constructor and applied to every InterstitialAd this helper creates.
     */
    private String adUnitId;
    /**
     * Null until initializeInterstitial runs, and null again after a close, a failed load, destroy
     * or clear; isLoaded and showInterstitial treat null as not ready.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitialHelper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    protected final int getAdType() {
        return AdType.ADMOB;
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Each call replaces any earlier ad object, so initializing again drops an ad that is
        // still loading or already loaded.
        this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
        this.interstitialAd.setAdUnitId(this.adUnitId);
        if (this.interstitialAd == null) {
            return false;
        }
        if (!this.interstitialAd.isLoaded()) {
            final AdRequest adRequest = buildAdRequest();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public final void onAdClosed() {
                    // Clearing the field first makes isLoaded return false, so showInterstitial
                    // does nothing until initializeInterstitial runs again.
                    interstitialAd = null;
                    Context context = InterstitialHelperBase.interstitialContext;
                    // The context is non-null here only if showInterstitial found the service,
                    // because the no-service path in showInterstitial already cleared it and the
                    // receiver.
                    if (context != null && InterstitialHelperBase.audioServiceExists) {
                        InterstitialHelperBase.unregisterPausedReceiver();
                        // Resume the audio that was paused while the interstitial was shown
                        if (InterstitialHelperBase.pausedAudioItem != null) {
                            // Sends the recorded paused item back to AudioService with
                            // PLAY_IF_PAUSED, then forgets it so the item is resumed only once.
                            Intent intent = new Intent("com.ixlerel.dev30189.app171521.audio.action.PLAY_IF_PAUSED",
                                    null, context, AudioService.class);
                            intent.putExtra("com.ixlerel.dev30189.app171521.extra.AUDIO_ITEM",
                                    InterstitialHelperBase.pausedAudioItem);
                            context.startService(intent);
                            InterstitialHelperBase.pausedAudioItem = null;
                        } else {
                            // No paused item was recorded, so this stops waiting for a pause
                            // broadcast.
                            InterstitialHelperBase.awaitingPause = false;
                        }
                    }
                    // Cleared on every close so the next show starts without a stale context.
                    InterstitialHelperBase.interstitialContext = null;
                    onInterstitialClosed();
                }

                @Override
                public final void onAdFailedToLoad(int code) {
                    if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId)) {
                    }
                    // Dropping the failed ad means the next initialize builds a fresh object.
                    interstitialAd = null;
                    onInterstitialFailed();
                }

                @Override
                public final void onAdLoaded() {
                    if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId)) {
                    }
                }

                @Override
                public final void onAdOpened() {
                    if ("${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId)) {
                    }
                }
            });
            // loadAd runs asynchronously, so returning true means only that a request started;
            // callers check isLoaded before showing.
            interstitialAd.loadAd(adRequest);
        }
        return true;
    }

    /**
     * Adds one fixed test device and then a fixed list. Next it splits a comma-separated string,
     * where the regex trims spaces, so "a , b" becomes ["a", "b"], and adds those too.
     */
    private static AdRequest buildAdRequest() {
        List<String> ids;
        AdRequest.Builder builder = addTestDevices(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB"),
                Arrays.asList(new String[]{"C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"}));
        String testDeviceIds = "09DABE92264F0536E5E31A27E3159F82";
        if (!testDeviceIds.isEmpty()) {
            if (testDeviceIds.isEmpty()) {
                ids = new ArrayList<>();
            } else {
                ids = Arrays.asList(testDeviceIds.split("\\s*,\\s*"));
            }
            builder = addTestDevices(builder, ids);
        }
        // Without consent, request non-personalized ads
        if (!ConsentManager.hasPersonalizedAdConsent()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return builder.build();
    }

    /**
     * Adds the IDs in list order and returns the same builder. A null builder or an empty list is
     * returned unchanged, and the list itself must be non-null.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> list) {
        if (!(builder == null || list.isEmpty())) {
            for (int i = 0; i < list.size(); i++) {
                builder.addTestDevice(list.get(i));
            }
        }
        return builder;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        // Returns false with no side effects when nothing is loaded, so a caller can try again
        // later.
        if (!(this.interstitialAd != null && this.interstitialAd.isLoaded())) {
            return false;
        }
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        interstitialContext = activity;
        // Registered before the pause request goes out, so it is already listening when the
        // service replies.
        registerPausedReceiver();
        awaitingPause = true;
        // Pause any playing audio while the interstitial is shown
        audioServiceExists = activity.startService(new Intent("com.ixlerel.dev30189.app171521.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
        // Without a service, this undoes the receiver and flags so onAdClosed skips the resume
        // path.
        if (!audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            interstitialContext = null;
            awaitingPause = false;
            unregisterPausedReceiver();
        }
        // The ad is shown whether or not audio could be paused.
        this.interstitialAd.show();
        return true;
    }

    @Override
    protected final boolean isLoaded() {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    @Override
    protected final void destroyInterstitial() {
        // Only the reference is dropped; nothing else is released here.
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    @Override
    protected final void clearInterstitial() {
        // Same as destroyInterstitial: drops the reference, and the next initialize creates a new
        // ad.
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }
}
