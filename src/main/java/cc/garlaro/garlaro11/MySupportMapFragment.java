/*
 * Wraps the map view of a Google Maps SupportMapFragment in a MapProvider layout and stacks a
 * DrawPanel over it. The accessors read or change the overlay's points and draw flag, so they work
 * only after onCreateView has built the overlay.
 */
package cc.garlaro.garlaro11;

import app.elevation.MapProvider;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.List;

public class MySupportMapFragment extends SupportMapFragment
{
    public MapProvider container;
    private DrawPanel overlay;
    public View mapView; // that is the original frame containing the map

    public List getOverlayItems() {
        return overlay.getPoints();
    }

    public MapProvider getContainer() {
        return container;
    }

    public boolean isSnapMarker() {
        return overlay.drawEnabled;
    }

    public void clearOverlay() {
        overlay.clearPoints();
    }


    /**
     * Keeps the overlay's draw flag and the container's snap setting in step.
     */
    public void setSnapMarker(boolean val) {
        overlay.drawEnabled = val;
        container.setSnapMarker(val);
    }

    @Override
    public View getView() {
        // Returns the bare map view, not the container that onCreateView hands back to the
        // framework.
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, parent, savedInstanceState);
        container = new MapProvider(getActivity());

        container.addView(mapView); // put the original map in there
        overlay = new DrawPanel(getActivity());

        // Added after the map, so it is drawn above it.
        container.addView(overlay); // put the overlay on top of the map

        return container;
    }
}
