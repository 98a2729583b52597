/*
 * Stand-in for Google Mobile Ads (see README): ad services are not rebuilt here, so there is no
 * ad to give.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

/** Loads native ads; with no ad service, every load reports that there is no ad. */
public class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Reports a failure at once, during the call, and never requests an ad as the real loader
     * does.
     */
    public void loadAd(AdRequest request) {
        if (adListener != null)
            adListener.onAdFailedToLoad(new LoadAdError());
    }

    public static class Builder {
        private AdListener adListener;

        /**
         * Ignores the context and the ad unit id.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
