// Plain stand-in for the Google Mobile Ads service, which is not served here: only what the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A full-screen ad, shown once. loadAd loads it when the device has a connected network (and
 * tells the listener onAdLoaded), else it fails with ERROR_CODE_NETWORK_ERROR; show opens a loaded
 * ad (onAdOpened). The person closing it is whoever calls getAdListener().onAdClosed().
 */
public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private AdRequest request;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** The request last given to loadAd. */
    public AdRequest getRequest() {
        return request;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        this.request = request;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // Loading only checks for a connected network and reports at once, while the Google Mobile
        // Ads SDK fetches an ad from its servers and calls back later.
        loaded = network != null && network.isConnected();
        if (adListener == null) {
            return;
        }
        if (loaded) {
            adListener.onAdLoaded();
        } else {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        }
    }

    /** Opens a loaded ad; a shown ad is no longer loaded. */
    public void show() {
        // Nothing appears on screen here, unlike the SDK, which opens a full-screen ad.
        if (loaded) {
            loaded = false;
            if (adListener != null) {
                adListener.onAdOpened();
            }
        }
    }
}
