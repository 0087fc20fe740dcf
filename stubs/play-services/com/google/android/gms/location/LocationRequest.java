/*
 * Stand-in for Google Play services' LocationRequest: how often location updates are wanted.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private long fastestInterval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * Ignores the priority, which Play services keeps to choose its location sources.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** The shortest time between updates that the listener takes. */
    long getMinTime() {
        return fastestInterval > 0 ? fastestInterval : interval;
    }
}
