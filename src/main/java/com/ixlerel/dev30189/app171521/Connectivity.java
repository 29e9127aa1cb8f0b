/*
 * Answers whether an active network is connected. It uses a context stored once through setContext
 * and returns false whenever that context or the system service is missing.
 */
package com.ixlerel.dev30189.app171521;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a network connection, asked through the application context. */
public final class Connectivity {

    private static Context appContext;

    private Connectivity() {
    }

    /** Called once by {@link AudioApplication#onCreate()}. */
    static void setContext(Context context) {
        // The application context is stored rather than the caller's, so no activity is held by
        // this static field.
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        // Before setContext has run, the answer is always false.
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
