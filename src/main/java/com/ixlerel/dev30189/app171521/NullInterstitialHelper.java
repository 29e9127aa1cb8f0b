/*
 * Interstitial helper with no ad behind it: it reports type NONE, is never enabled, and
 * initialize, show and the loaded check all return false, while destroy does nothing.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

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
}
