// Stand-in for the ad service's InterstitialAd: no ad network is reached here.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** A load never completes here. */
    public void loadAd(AdRequest request) {
    }

    /**
     * Always false in this stub, unlike the library, where it turns true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing: no ad is ever loaded. */
    public void show() {
    }
}
