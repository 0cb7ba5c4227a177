package smoothing;

import android.location.Location;

/**
 * Smooths values of successive location fixes by moving a new value part of the way from the previous one.
 */
public abstract class LocationSmoother {
    // the value a fraction of the way from previous to current: 0 gives previous, 1 gives current
    public static double blend(double previous, double current, float fraction) {
        return previous + (current - previous) * fraction;
    }

    // smooths the altitude of the current fix toward the previous fix's altitude
    public static void blendInto(Location previous, Location current, float fraction) {
        current.setAltitude(blend(previous.getAltitude(), current.getAltitude(), fraction));
    }
}
