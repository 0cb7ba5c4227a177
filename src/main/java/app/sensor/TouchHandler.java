/*
 * Receives pan distances on both axes with the triggering MotionEvent.
 */
package app.sensor;

import android.view.MotionEvent;

public interface TouchHandler {
    public boolean onPan(float distanceX, float distanceY, MotionEvent e);
}
