/*
 * Stand-in for Google Mobile Ads' banner view (see AdRequest.java): an empty view that layouts can
 * hold; with no ad network nothing loads into it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * The listener is dropped, so no callback ever comes.
     */
    public void setAdListener(AdListener listener) {
    }
}
