package com.ixlerel.dev30189.app171521;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * View ad helper that is never enabled: type NONE, and initializing or adding to a container always
 * returns false.
 */
public final class DisabledViewAdHelper extends ViewAdHelperBase {
    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean initializeAdView(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean addAdToContainer(Activity activity, ViewGroup viewGroup, int index) {
        return false;
    }
}
