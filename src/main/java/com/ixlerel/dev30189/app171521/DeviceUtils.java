/*
 * Two static queries on the current resources: whether the screen layout size class is at least
 * large, and the display width in pixels.
 */
package com.ixlerel.dev30189.app171521;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What the screens need to know about the device's display.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** True when the screen layout size is large or more. */
    public static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits of screenLayout, so both large and xlarge pass the
        // comparison that follows.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The width of the screen in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
