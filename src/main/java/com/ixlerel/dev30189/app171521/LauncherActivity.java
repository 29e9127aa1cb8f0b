/*
 * Entry screen. Its list holds the two player titles followed by the store link, so a position
 * below PLAYERS.length opens that player and the last position runs the store intent. It also sets
 * up the interstitial helper once in onCreate and destroys it with the activity.
 */
package com.ixlerel.dev30189.app171521;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the two player screens and the store link. A tap opens the screen (and
 * shows the interstitial when one is loaded) or follows the store link.
 */
public class LauncherActivity extends Activity {
    /**
     * Must stay in the same order as the first entries of the list in onCreate, because a row
     * position indexes this array.
     */
    private static final Class<?>[] PLAYERS = {
            Audioplayer_1584651910_24c7cb72e3.class, Audioplayer_1584652193_c7825a85e7.class};

    private InterstitialHelperBase interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        String[] entries = {
                getString(R.string.Audioplayer_1584651910_24c7cb72e3_title),
                getString(R.string.Audioplayer_1584652193_c7825a85e7_title),
                getString(R.string.store_link)};
        ListView sections = findViewById(R.id.sections);
        sections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        sections.setOnItemClickListener((parent, view, position, id) -> open(position));

        new DisabledBannerAdHelper().addAdToContainer(this, findViewById(R.id.banner_slot), 0);
        String adUnitId = getString(R.string.interstitial_ad_unit_id);
        // An empty ad unit id selects the disabled helper, whose calls all do nothing.
        interstitial = adUnitId.isEmpty() ? new DisabledInterstitialHelper() : new AdMobInterstitialHelper(adUnitId);
        interstitial.initialize(this);
    }

    private void open(int position) {
        if (position < PLAYERS.length) {
            startActivity(new Intent(this, PLAYERS[position]));
            // Asked for after the player screen starts; show returns false when no interstitial
            // has loaded.
            interstitial.show(this);
        } else {
            // Reached only for the row after the players, the store link.
            new Googleplay_1584937969_31f4babdd4().runIntent(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before the superclass call, which also stops any reload after a close.
        interstitial.destroy();
        super.onDestroy();
    }
}
