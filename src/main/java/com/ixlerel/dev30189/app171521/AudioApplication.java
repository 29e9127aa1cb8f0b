/*
 * Sets up process-wide state before any component runs: the connectivity context and the folder
 * every cache map stores audio in.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Application;

import java.io.File;

public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Connectivity.setContext(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());
    }
}
