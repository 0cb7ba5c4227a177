/*
 * Receives each new Location, returning a boolean from the handler.
 */
package app.sensor;

import android.location.Location;

public interface LocationCallback {
    boolean onLocationChanged(Location location);
}
