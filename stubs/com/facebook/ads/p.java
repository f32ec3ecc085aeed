/*
 * Stand-in for the Facebook Audience Network interstitial (no ad network here): a() loads and fills at
 * once, b() tells whether an ad is loaded, c() shows it, using it up, and logs one line.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class p {

    private final String placementId;
    private boolean loaded;

    public p(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void a() {
        loaded = true;
    }

    public boolean b() {
        return loaded;
    }

    public void c() {
        if (loaded) {
            loaded = false;
            Log.i("Ads", "Facebook interstitial shown (" + placementId + ")");
        }
    }
}
