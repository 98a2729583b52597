/*
 * Stand-in for Google Mobile Ads (see README): ad services are not rebuilt here, so there is no
 * ad to give.
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
