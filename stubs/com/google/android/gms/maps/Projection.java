// Stand-in for Google Play services' com.google.android.gms.maps.Projection: the visible region
// worked out in Web Mercator from the camera target, the zoom and the map view's size in dp.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final double widthDp;
    private final double heightDp;

    Projection(CameraPosition camera, double widthDp, double heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        // the world is 256 dp wide at zoom 0 and doubles with each zoom level
        double worldSize = 256.0 * Math.pow(2.0, camera.zoom);
        double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
        double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
        double north = latitudeAt(centerY - heightDp / 2, worldSize);
        double south = latitudeAt(centerY + heightDp / 2, worldSize);
        double west = -180.0;
        double east = Math.nextDown(180.0);
        if (widthDp < worldSize) {
            west = camera.target.longitude - widthDp / 2 / worldSize * 360.0;
            east = camera.target.longitude + widthDp / 2 / worldSize * 360.0;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private static double latitudeAt(double y, double worldSize) {
        double clamped = Math.max(0.0, Math.min(worldSize, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped / worldSize))));
    }
}
