/*
 * Stand-in for the AdMob SDK's ad listener (no ad network here): the calls an ad makes on its listener.
 */
package com.google.android.gms.ads;

public class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void onAdClosed() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errno) {
    }
}
