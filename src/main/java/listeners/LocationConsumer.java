package listeners;

import android.location.Location;

/**
 * Receives one location fix, or null when none is known.
 */
public interface LocationConsumer {
    void accept(Location location);
}
