/*
 * Stand-in for the Facebook Audience Network interstitial (no ad network here): a load fills at once,
 * show uses the loaded ad up and logs one line.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private final String placementId;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Log.i("Ads", "Facebook interstitial shown (" + placementId + ")");
        }
    }
}
