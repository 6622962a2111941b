// Stand-in for the mobile ads SDK's InterstitialAd: an ad service is not rebuilt. It never has an
// ad: isLoaded() is false, show() shows nothing and no listener callback fires.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void setAdListener(AdListener listener) {
    }
}
