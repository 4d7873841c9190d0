/*
 * Stand-in for Google Mobile Ads' full-screen ad (see AdRequest.java): with no ad network nothing
 * loads, isLoaded is false and nothing shows.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Unlike the SDK, no check that an ad unit ID was set.
     */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
