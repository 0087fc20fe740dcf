/*
 * Stand-in for Google Play services' LocationServices. Its fused location API hands on to
 * Android's LocationManager, as no Play services app is here to fuse locations.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
