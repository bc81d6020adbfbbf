// Stand-in for the AdMob interstitial, which no registry here serves. With no ad network, a
// request loads at once; showing counts the show and, as there is no screen to show, closes the
// ad at once, which calls the listener's onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public int shows;
    private boolean loaded;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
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
        if (!loaded)
            return;
        loaded = false;
        shows++;
        if (listener != null)
            listener.onAdClosed();
    }
}
