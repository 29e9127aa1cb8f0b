/*
 * Ad helpers implement these hooks. AdsTest expects a disabled banner helper's addAdToContainer to
 * return false and leave the slot without children.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the helpers that put an ad view (a banner or a native ad) into a slot of the screen.
 */
public abstract class ViewAdHelperBase {
    protected abstract int getAdType();

    protected abstract boolean isEnabled();

    protected abstract boolean initializeAdView(Activity activity, View view);

    /** Adds the helper's ad view to the container at the index given; false when nothing was added. */
    public abstract boolean addAdToContainer(Activity activity, ViewGroup viewGroup, int index);
}
