/*
 * Stand-in for the AdMob SDK's interstitial (no ad network here): a load fills at once; show uses the
 * loaded ad up, logs one line and closes at once, calling the listener's onAdClosed().
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.i("Ads", "AdMob interstitial shown (" + adUnitId + ")");
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
