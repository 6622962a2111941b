// Stand-in for the mobile ads SDK's AdListener: an ad service is not rebuilt. The stand-in
// InterstitialAd never calls it.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
