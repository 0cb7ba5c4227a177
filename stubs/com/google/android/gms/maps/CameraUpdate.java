// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a camera change,
// a new target and/or zoom, that GoogleMap applies to its camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private final LatLng target; // null keeps the target
    private final float zoom;    // NaN keeps the zoom

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition position) {
        return new CameraPosition(target != null ? target : position.target,
                Float.isNaN(zoom) ? position.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }
}
