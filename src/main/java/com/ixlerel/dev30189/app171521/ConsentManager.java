/*
 * Reads one boolean preference through a static context that InterstitialHelperBase.initialize
 * assigns. Until that assignment, consent is reported as absent.
 */
package com.ixlerel.dev30189.app171521;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's consent to personalized ads, as stored in the app's default preferences.
 */
final class ConsentManager {
    /**
     * The preference key; it is stored in the default shared preferences.
     */
    static final String KEY_PERSONALIZED_AD_CONSENT = "personalized_ad_consent";

    /** The application context, handed over by InterstitialHelperBase.initialize. */
    static Context context;

    private ConsentManager() {
    }

    /** True only when consent to personalized ads is stored; false when none is. */
    static boolean hasPersonalizedAdConsent() {
        // A null context short-circuits to false before the preferences are opened.
        return context != null && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_PERSONALIZED_AD_CONSENT, false);
    }
}
