/*
 * A template for interstitial ads. The public final methods check isEnabled before calling the
 * subclass hooks, and a closed interstitial is cleared and another one is loaded for the stored
 * activity. Static fields hold the state used around AudioService's PAUSED broadcast: a receiver
 * registered at most once stores the broadcast's audio item in pausedAudioItem, but only while
 * awaitingPause is true. It then clears the flag, so only the first broadcast after each arming is
 * kept.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Base of the interstitial helpers. The public calls go through isEnabled; while an interstitial
 * shows, the helper pauses AudioService and keeps the item it reports PAUSED, to resume it on close.
 */
public abstract class InterstitialHelperBase {
    private static final String TAG = "InterstitialHelperBase";
    static final String ACTION_PAUSED = "com.ixlerel.dev30189.app171521.audio.broadcast.PAUSED";
    static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev30189.app171521.extra.AUDIO_ITEM";

    /**
     * Must be set before registerPausedReceiver is called; while it is null, that method does
     * nothing.
     */
    static LocalBroadcastManager broadcastManager;
    /** The activity that shows the interstitial, while audio is being paused for it. */
    static Context interstitialContext;
    static boolean audioServiceExists;
    static AudioItem pausedAudioItem;
    /**
     * Arms the receiver. Only a PAUSED broadcast that arrives while this is true is recorded.
     */
    static boolean awaitingPause;
    private static BroadcastReceiver pausedReceiver;

    /** The activity the helper was initialized with; the next ad is loaded for it. */
    private Activity activity;

    protected abstract int getAdType();

    protected abstract boolean isEnabled();

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void destroyInterstitial();

    /** Drops an interstitial that cannot be shown again; helpers holding one override it. */
    protected void clearInterstitial() {
    }

    /** Starts loading an interstitial; false when disabled or nothing could be started. */
    public final boolean initialize(Activity activity) {
        // A disabled helper or a null activity stops here, before any state is stored.
        if (!isEnabled() || activity == null) {
            return false;
        }
        this.activity = activity;
        // This is the only place that hands ConsentManager its context, so consent reads return
        // false until some helper has been initialized.
        ConsentManager.context = activity.getApplicationContext();
        return initializeInterstitial(activity);
    }

    /** Shows the interstitial if one has loaded; false when nothing was shown. */
    public final boolean show(Activity activity) {
        // The checks short-circuit in order, so isLoaded and showInterstitial are never asked when
        // the helper is disabled.
        return isEnabled() && isLoaded() && showInterstitial(activity);
    }

    public final void destroy() {
        if (isEnabled()) {
            // The activity reference is dropped, so a later close no longer reloads an ad.
            destroyInterstitial();
            activity = null;
        }
    }

    /** An interstitial is used once: drop the closed one and load the next. */
    protected void onInterstitialClosed() {
        // Clearing comes first, so initializeInterstitial starts from an empty slot. The reload
        // happens only if initialize stored an activity and destroy has not run since.
        clearInterstitial();
        if (activity != null) {
            initializeInterstitial(activity);
        }
    }

    protected void onInterstitialFailed() {
        Log.w(TAG, "Interstitial failed to load");
        // Unlike a close, a failure does not start another load.
        clearInterstitial();
    }

    /** Listens (once) for AudioService's PAUSED broadcast through broadcastManager. */
    static void registerPausedReceiver() {
        // Guards against double registration and against a missing broadcast manager.
        if (pausedReceiver != null || broadcastManager == null) {
            return;
        }
        pausedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (awaitingPause) {
                    pausedAudioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                    awaitingPause = false;
                }
            }
        };
        broadcastManager.registerReceiver(pausedReceiver, new IntentFilter(ACTION_PAUSED));
    }

    static void unregisterPausedReceiver() {
        if (pausedReceiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(pausedReceiver);
        }
        // Reset even when nothing could be unregistered, so that a later registerPausedReceiver
        // starts a new receiver.
        pausedReceiver = null;
    }
}
