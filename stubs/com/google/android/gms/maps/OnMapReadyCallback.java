// Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback: told once the
// map of a SupportMapFragment is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
