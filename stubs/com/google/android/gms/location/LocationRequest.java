// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (needs Google Play services
// on a device): priority, interval, fastest interval and smallest displacement of location updates.
package com.google.android.gms.location;

public final class LocationRequest {
    @Deprecated
    public static final int PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY;

    final int priority;
    final long minUpdateIntervalMillis;
    final float minUpdateDistanceMeters;

    private LocationRequest(int priority, long minUpdateIntervalMillis, float minUpdateDistanceMeters) {
        this.priority = priority;
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
        this.minUpdateDistanceMeters = minUpdateDistanceMeters;
    }

    public static final class Builder {
        private final int priority;
        private long minUpdateIntervalMillis;
        private float minUpdateDistanceMeters = 0;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            // This overwrites the interval given to the Builder, because this stub keeps a single
            // interval. The real request keeps the interval and the minimum update interval apart.
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float minUpdateDistanceMeters) {
            this.minUpdateDistanceMeters = minUpdateDistanceMeters;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(priority, minUpdateIntervalMillis, minUpdateDistanceMeters);
        }
    }
}
