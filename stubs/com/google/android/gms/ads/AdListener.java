package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener: the callbacks AdView reports to; each does nothing
 * unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
