/*
 * Stand-in for fused location (com.google.android.gms.location, see README): the served package
 * only talks to the Google Play services app, so this answers from Android's own LocationManager.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
