/*
 * Handles fling gestures and reports whether handling is currently enabled.
 */
package app.sensor;

import android.view.MotionEvent;

public interface GestureHandler {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    boolean isEnabled();
}
