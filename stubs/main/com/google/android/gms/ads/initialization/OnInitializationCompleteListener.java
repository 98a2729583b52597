/*
 * Stand-in for Google Mobile Ads (see README): ad services are not rebuilt here, so there is no
 * ad to give.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
