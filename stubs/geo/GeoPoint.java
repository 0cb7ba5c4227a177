// Stand-in for the geo point of the AR framework and of the map-file POI search (neither is served
// by the registry): a latitude and longitude, with an elevation, a label and info lines for AR.
package geo;

import android.location.Location;

import info.InfoBox;

public class GeoPoint {
    private final double latitude;
    private final double longitude;
    private final double elevation;
    private final String label;
    private final InfoBox info = new InfoBox();

    public GeoPoint(double latitude, double longitude) {
        this(latitude, longitude, 0, null);
    }

    public GeoPoint(double latitude, double longitude, double elevation, String label) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getElevation() {
        return elevation;
    }

    public String getName() {
        return label;
    }

    public InfoBox getInfo() {
        return info;
    }

    /** "latitude,longitude", the key of the point's marker. */
    public String getCoordinates() {
        return latitude + "," + longitude;
    }

    /** Metres along the ellipsoid. */
    public double distanceTo(GeoPoint other) {
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
        return results[0];
    }
}
