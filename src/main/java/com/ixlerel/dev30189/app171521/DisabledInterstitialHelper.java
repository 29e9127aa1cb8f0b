/*
 * Interstitial helper that is always off: it reports type NONE and not enabled, initializing,
 * showing and the loaded check all return false, and destroy does nothing.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void destroyInterstitial() {
    }

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }
}
