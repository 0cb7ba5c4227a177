// Stand-in for the AR framework's camera (the AR view's map): where the device stands, which is
// also the selected waypoint that places are measured from, and the style of routes.
package map;

import android.graphics.Color;
import android.location.Location;

import model.Waypoint;

public class MapController {
    private final Location location;
    private final Waypoint position;

    public MapController(Location location) {
        this.location = location;
        position = new Waypoint(location.getLatitude(), location.getLongitude(), location.getAltitude(), null);
    }

    public Location getLocation() {
        return location;
    }

    public Waypoint getPosition() {
        return position;
    }

    public Waypoint getSelectedWaypoint() {
        return position;
    }

    /** The colour routes are drawn in. */
    public int getRouteStyle() {
        return Color.RED;
    }
}
