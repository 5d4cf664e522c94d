// Stand-in for the ad service's AdListener: told when a stand-in ad loads or closes.
package com.google.android.gms.ads;

/**
 * The library's class has more callbacks, such as onAdFailedToLoad.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
