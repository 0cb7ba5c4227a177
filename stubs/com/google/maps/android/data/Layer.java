// Stand-in for android-maps-utils' com.google.maps.android.data.Layer: features that a layer puts on
// its GoogleMap and takes off again.
package com.google.maps.android.data;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public abstract class Layer {
    private final GoogleMap map;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();

    protected Layer(GoogleMap map) {
        this.map = map;
    }

    public abstract void addLayerToMap();

    /** Puts the features on the map, unless they are on it already. */
    protected void addToMap(List<MarkerOptions> points, List<PolylineOptions> lines) {
        if (!markers.isEmpty() || !polylines.isEmpty()) return;
        for (MarkerOptions point : points) markers.add(map.addMarker(point));
        for (PolylineOptions line : lines) polylines.add(map.addPolyline(line));
    }

    public void removeLayerFromMap() {
        for (Marker marker : markers) marker.remove();
        for (Polyline polyline : polylines) polyline.remove();
        markers.clear();
        polylines.clear();
    }

    public GoogleMap getMap() {
        return map;
    }
}
