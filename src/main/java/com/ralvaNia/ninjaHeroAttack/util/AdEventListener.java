/*
 * The listener for the AdMob interstitials that AdsManager builds. Apart from onAdClosed, each
 * override only calls its parent.
 */
package com.ralvaNia.ninjaHeroAttack.util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

final class AdEventListener extends AdListener {
    AdEventListener() {
    }

    @Override
    public final void b() {
        super.b();
    }

    /**
     * Reloads through AdsManager's shared static field, so initAds must have run first.
     */
    @Override
    public final void onAdClosed() {
        super.onAdClosed();
        // load the next interstitial
        AdsManager.interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public final void onAdFailedToLoad(int errno) {
        super.onAdFailedToLoad(errno);
    }

    @Override
    public final void d() {
        super.d();
    }

    @Override
    public final void a() {
        super.a();
    }
}
