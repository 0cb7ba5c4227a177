// Stand-in for the AR framework's object factory: its labels are drawn by the renderer, so the
// stand-in attaches nothing.
package render;

import android.content.Context;
import android.graphics.Point;

import geo.GeoPoint;
import map.MapController;

public class ObjectFactory {
    public void attachLabel(GeoPoint point, Context context, MapController camera, String kind, double distance, float scale, Point anchor, int zoom) {
    }
}
