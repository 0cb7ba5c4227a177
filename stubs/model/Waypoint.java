// Stand-in for the AR framework's waypoint: a named geo point with elevation, also a point of a route.
package model;

import geo.GeoPoint;

public class Waypoint extends GeoPoint {
    public Waypoint(double latitude, double longitude, double elevation) {
        this(latitude, longitude, elevation, null);
    }

    public Waypoint(double latitude, double longitude, double elevation, String name) {
        super(latitude, longitude, elevation, name);
    }

    /** A new waypoint with the same position, name and info lines. */
    public Waypoint copy() {
        Waypoint copy = new Waypoint(getLatitude(), getLongitude(), getElevation(), getName());
        if (!getInfo().getText().isEmpty()) {
            copy.getInfo().addLine(getInfo().getText());
        }
        return copy;
    }
}
