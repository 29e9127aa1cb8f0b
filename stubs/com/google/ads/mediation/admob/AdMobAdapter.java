// Plain stand-in for the Google Mobile Ads service, which is not served here: only what the app calls.
package com.google.ads.mediation.admob;

/**
 * The AdMob adapter; the app names it as the key of its network extras (e.g. npa=1).
 */
public final class AdMobAdapter {
}
