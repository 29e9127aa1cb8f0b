/*
 * Under Robolectric, looks up the app's launcher activity from the package manager's launch
 * intent, builds it through its lifecycle, then prints its title and each entry of its sections
 * list.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not a test): starts the app from its launcher intent, as Android
 * does, and prints what the launcher's screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible in turn, so the layout and the
        // list's adapter exist before findViewById.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ListView sections = activity.findViewById(R.id.sections);
        System.out.println(activity.getTitle());
        for (int i = 0; i < sections.getAdapter().getCount(); i++) {
            // Each entry prints through its own toString, indented two spaces under the title.
            System.out.println("  " + sections.getAdapter().getItem(i));
        }
    }
}
