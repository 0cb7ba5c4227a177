// Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion: the bounds
// of what the camera shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
