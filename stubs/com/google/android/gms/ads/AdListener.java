/*
 * Stand-in for Google Mobile Ads' AdListener (see AdRequest.java): with no ad network it is never
 * told of a loaded ad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
