// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: the map's zoom
// controls setting, which shows or hides the stand-in map view's zoom buttons.
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    boolean zoomControlsEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        map.showControls();
    }
}
