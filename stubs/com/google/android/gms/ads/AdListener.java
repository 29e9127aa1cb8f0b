// Plain stand-in for the Google Mobile Ads service, which is not served here: only what the app calls.
package com.google.android.gms.ads;

/**
 * Told what happens to an ad; each call does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
