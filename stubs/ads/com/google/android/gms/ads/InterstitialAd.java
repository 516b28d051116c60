// Stand-in for the ads SDK's InterstitialAd (stubs/, see README): no ad is ever loaded unless a
// test's own call to setLoadedForTest says so; show() reports the ad closed at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private static boolean loadedForTest = false;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /** Only tests call this, to act as if the ad network had delivered an ad. */
    public static void setLoadedForTest(boolean loaded) {
        loadedForTest = loaded;
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Does nothing here, unlike the real InterstitialAd, which fetches an ad and reports to its
     * listener.
     */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public boolean isLoaded() {
        return loadedForTest;
    }

    public void show() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
