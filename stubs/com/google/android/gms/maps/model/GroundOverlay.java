// Stand-in for Google Play services' com.google.android.gms.maps.model.GroundOverlay: an image laid
// over given bounds, held by a GoogleMap stand-in until remove().
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {
    private final GoogleMap map;
    private final BitmapDescriptor image;
    private final float zIndex;
    private LatLngBounds bounds;
    private float transparency;
    private boolean visible = true;

    public GroundOverlay(GoogleMap map, GroundOverlayOptions options) {
        this.map = map;
        // Nothing checks that the image and bounds were set. The real map rejects options that
        // lack either one with an exception.
        image = options.image;
        bounds = options.bounds;
        transparency = options.transparency;
        zIndex = options.zIndex;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    /** Moves the overlay's centre there, keeping its size. */
    public void setPosition(LatLng position) {
        LatLng center = bounds.getCenter();
        double north = bounds.northeast.latitude + position.latitude - center.latitude;
        double south = bounds.southwest.latitude + position.latitude - center.latitude;
        double shift = position.longitude - center.longitude;
        bounds = new LatLngBounds(new LatLng(south, bounds.southwest.longitude + shift),
                new LatLng(north, bounds.northeast.longitude + shift));
    }

    public void remove() {
        map.removeShape(this);
    }
}
