/*
 * Stand-in for fused location (com.google.android.gms.location, see README): the served package
 * only talks to the Google Play services app, so this answers from Android's own LocationManager.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private long interval = 3600000;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Fixes come at the interval: none is delivered sooner, whatever this asks. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Every enabled provider is used, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
