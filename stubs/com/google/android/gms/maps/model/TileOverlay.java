// Stand-in for Google Play services' com.google.android.gms.maps.model.TileOverlay: a tile layer
// held by a GoogleMap stand-in until remove(); no tiles are drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider tileProvider;
    private final float zIndex;
    private float transparency;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
        transparency = options.transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public void remove() {
        map.removeShape(this);
    }
}
