package app.elevation;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The frame that MySupportMapFragment wraps around the map view and its DrawPanel. It remembers
 * whether the user has touched the map, so that the screen stops following the position and keeps
 * the user's zoom; while a marker is being snapped (drawn), touches do not count.
 */
public class MapProvider extends FrameLayout {
    private boolean touched;
    private boolean snapMarker;

    public MapProvider(Context context) {
        super(context);
    }

    public void setSnapMarker(boolean snapMarker) {
        this.snapMarker = snapMarker;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public boolean isTouched() {
        return touched;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!snapMarker && event.getAction() == MotionEvent.ACTION_DOWN) touched = true;
        return super.dispatchTouchEvent(event);
    }
}
