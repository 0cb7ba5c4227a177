// Stand-in for the AR framework's place renderer: places are drawn by the renderer, so the
// stand-in draws nothing.
package map;

import android.content.Context;
import android.graphics.Point;

import geo.GeoPoint;

public class PlaceRenderer {
    private static final PlaceRenderer instance = new PlaceRenderer();

    public static PlaceRenderer getInstance() {
        return instance;
    }

    public void render(GeoPoint place, Context context, MapController map, String kind, double distance, float scale, Point anchor, int zoom) {
    }
}
