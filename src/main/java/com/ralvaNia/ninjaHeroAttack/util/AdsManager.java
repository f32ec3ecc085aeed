/*
 * Sets up AdMob, Unity and Facebook interstitials, shows one of them under minimum time gaps, and
 * decides whether ConfigFetchTask should fetch the remote config. All state is in static fields
 * shared by every caller. initAds must run before showAd, which reads the interstitials that
 * initAds creates.
 */
package com.ralvaNia.ninjaHeroAttack.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.UnityAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class AdsManager {

    /**
     * Package-visible so that AdEventListener can reload it after it closes.
     */
    static InterstitialAd interstitialAd;
    private static com.facebook.ads.InterstitialAd facebookAd;
    /**
     * The time the last ad was allowed, in milliseconds, where -1 means none yet. canShowAd and
     * every branch of showAd share it.
     */
    private static long lastShownTime = -1L;
    private static AdListener adListener = new AdEventListener();

    /**
     * check Ad Status and fetch if needed
     */
    public static void checkAndFetch(Context context) {

        initAds (context);

        // True when the clock is past a fixed instant or the stored allowed flag is set.
        boolean ok = (System.currentTimeMillis() > 1483393728512L || new AppPreferences( context ).isAllowed() );

        // Even then, a missing or empty stored url makes ok false, so the fetch still runs. For
        // example, allowed true with url "" starts a fetch.
        if (ok) {
            final String url = new AppPreferences( context ).getUrl();
            ok = (url != null && url.length() > 0);
        }

        // fetch the remote config unless a stored url is already usable
        if ( !ok ) {
            AsyncTaskExecutor.execute(
                    new ConfigFetchTask ( context )
            );
        }
    }

    /**
     * Returns the body with a newline after each line. It returns null on a status other than 200
     * or 201, a bad URL or an I/O error. timeOut, in milliseconds, applies to both connect and
     * read.
     */
    static String httpGet(final String url, final int timeOut)
    {
        String result = null;
        HttpURLConnection httpConnection = null;

        try {
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Content-length", "0");
            httpConnection.setUseCaches(false);
            httpConnection.setAllowUserInteraction(false);
            httpConnection.setConnectTimeout(timeOut);
            httpConnection.setReadTimeout(timeOut);
            httpConnection.connect();
            int responseCode = httpConnection.getResponseCode();

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    result = sb.toString();
            }
        } catch (MalformedURLException ignored) {} catch (IOException ignored)
        { } finally {
            if (httpConnection != null) {
                try {
                    httpConnection.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Every call replaces the earlier ad objects. The context is cast to Activity for Unity, so
     * any other Context type throws ClassCastException.
     */
    public static void initAds ( Context context ) {
        // Unity ads
        UnityAds.initialize ( ( Activity) context, "YOUR_UNITY_GAME_ID", null );

        // Admob
        interstitialAd = new InterstitialAd ( context );
        interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_ID");
        interstitialAd.setAdListener (adListener);
        interstitialAd.loadAd (new AdRequest.Builder ().build ());

        // Fb
        facebookAd = new com.facebook.ads.InterstitialAd (context, "");
        facebookAd.loadAd ();

    }

    /**
     * Allows an ad when none has been shown yet or when at least 8 seconds have passed, and stamps
     * the current time whenever it allows one.
     */
    private static boolean canShowAd() {
        boolean ok = true;
        if ( lastShownTime == -1L) {
            lastShownTime = System.currentTimeMillis();
        } else {
            ok = ((System.currentTimeMillis() - lastShownTime) >= 8000L);
            if ( ok ) {
                lastShownTime = System.currentTimeMillis();
            }
        }
        return ok;
    }

    /**
     * Tries AdMob under a 12-second gap, then Unity under canShowAd's 8-second gap, then Facebook
     * under a 6-second gap. A passing check stamps lastShownTime even if no ad is then shown. For
     * example, with the last ad 10 seconds ago, AdMob is skipped and Unity shows if it is ready.
     */
    public static void showAd( Context context ) {
        boolean ok;
        if (AdsManager.lastShownTime == -1L) {
            AdsManager.lastShownTime = System.currentTimeMillis();
            ok = true;
        } else {
            ok = ((System.currentTimeMillis() - AdsManager.lastShownTime) >= 12000L);
            if ( ok ) {
                AdsManager.lastShownTime = System.currentTimeMillis();
            }
        }

        if ( ok && interstitialAd != null && interstitialAd.isLoaded() ) {
            interstitialAd.show();
        } else if ( UnityAds.isReady() && canShowAd() )
        {
            UnityAds.show ( (Activity) context );
        } else {
            if (facebookAd.isAdLoaded()) {
                if (AdsManager.lastShownTime == -1L) {
                    AdsManager.lastShownTime = System.currentTimeMillis();
                } else {
                    ok = ((System.currentTimeMillis() - AdsManager.lastShownTime) >= 6000L);
                    if ( ok ) {
                        AdsManager.lastShownTime = System.currentTimeMillis();
                    }
                }

                if ( ok )
                {
                    facebookAd.show();
                }
            }
        }
    }

    /**
     * A Unity-only path that uses the same 8-second gap as showAd.
     */
    public static void showUnityAd(Context context) {
        if ( UnityAds.isReady() && canShowAd() )
        {
            UnityAds.show ( (Activity) context );
        }
    }
}
