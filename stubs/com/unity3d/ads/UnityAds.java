/*
 * Stand-in for the Unity Ads SDK (no ad network here): initialize loads an ad at once, isReady tells
 * whether one is loaded, show uses it up and logs one line.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public final class UnityAds {

    private static String gameId;
    private static boolean ready;

    public static void initialize(Activity activity, String gameId, Object listener) {
        UnityAds.gameId = gameId;
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
        if (ready) {
            ready = false;
            Log.i("Ads", "Unity ad shown (" + gameId + ")");
        }
    }
}
