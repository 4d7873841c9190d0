/*
 * Stand-in for Google Mobile Ads (play-services-ads), which is not rebuilt here: there is no ad
 * network, so a request carries nothing and nothing loads.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
