package track;

/**
 * A point of a track or a named waypoint: latitude, longitude, elevation in metres and a name.
 */
public class TrackPoint {
    public final double latitude;
    public final double longitude;
    public final double elevation;
    public final String name;

    public TrackPoint(double latitude, double longitude, double elevation) {
        this(latitude, longitude, elevation, null);
    }

    public TrackPoint(double latitude, double longitude, double elevation, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.name = name;
    }
}
