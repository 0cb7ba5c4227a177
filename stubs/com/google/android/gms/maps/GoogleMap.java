// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (needs Google Play services on a
// device): keeps the shapes, camera, settings and listeners it is given and draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final List<Object> shapes = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings(this);
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), CameraUpdate.MIN_ZOOM);
    private boolean cameraEventPending;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private int markerCount;
    private RelativeLayout view;
    private View zoomControls;
    private View myLocationButton;
    private Marker infoWindowMarker;
    private View infoWindow;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnPolylineClickListener onPolylineClickListener;

    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + markerCount++, options);
        shapes.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        shapes.add(polyline);
        return polyline;
    }

    public final GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(this, options);
        shapes.add(overlay);
        return overlay;
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        shapes.add(overlay);
        return overlay;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Applies the update at once; the move and idle listeners hear of it on the main looper. */
    public final void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        if (!cameraEventPending) {
            cameraEventPending = true;
            new Handler(Looper.getMainLooper()).post(this::cameraMoved);
        }
    }

    public final void animateCamera(CameraUpdate update) {
        // This jumps straight to the new camera, as moveCamera does. The real map animates the
        // change over a span of time and reports camera moves along the way.
        moveCamera(update);
    }

    private void cameraMoved() {
        cameraEventPending = false;
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    public final Projection getProjection() {
        float density = view == null ? 1.0f : view.getResources().getDisplayMetrics().density;
        return new Projection(cameraPosition, view == null ? 0 : view.getWidth() / density,
                view == null ? 0 : view.getHeight() / density);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        // This only shows or hides the my-location button, with no permission check. The real map
        // requires a location permission and also draws the device's position.
        showControls();
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public final void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    // Stand-in only: what the map holds, and the user's taps on it, for a host without a screen.

    /** Markers, polylines, ground and tile overlays on the map, in the order they were added. */
    public List<Object> getShapes() {
        return Collections.unmodifiableList(shapes);
    }

    /** A tap on a marker: the listener, else the default of opening its info window and centring it. */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    public void clickMap(LatLng point) {
        closeInfoWindow(infoWindowMarker);
        if (onMapClickListener != null) onMapClickListener.onMapClick(point);
    }

    public void longClickMap(LatLng point) {
        if (onMapLongClickListener != null) onMapLongClickListener.onMapLongClick(point);
    }

    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public void longClickInfoWindow(Marker marker) {
        if (onInfoWindowLongClickListener != null) onInfoWindowLongClickListener.onInfoWindowLongClick(marker);
    }

    public void clickPolyline(Polyline polyline) {
        if (polyline.isClickable() && onPolylineClickListener != null) onPolylineClickListener.onPolylineClick(polyline);
    }

    // Called by the shapes of com.google.android.gms.maps.model (public for that package only).

    public void removeShape(Object shape) {
        if (shape instanceof Marker) closeInfoWindow((Marker) shape);
        shapes.remove(shape);
    }

    /** The info window is asked of the adapter at once, as the app sets the adapter's image just around it. */
    public void openInfoWindow(Marker marker) {
        closeInfoWindow(infoWindowMarker);
        infoWindowMarker = marker;
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            // When no adapter is set, or both adapter methods give null, no window opens here. The
            // real map shows its default window with the marker's title and snippet in that case.
            // Contents from getInfoContents are shown bare here, not inside the default frame.
            if (infoWindow == null) infoWindow = infoWindowAdapter.getInfoContents(marker);
        }
        if (infoWindow != null && view != null && infoWindow.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The live view is added centred in the map view. The real map draws a rendered image
            // of it above the marker instead.
            view.addView(infoWindow, params);
        }
    }

    public void closeInfoWindow(Marker marker) {
        if (marker == null || marker != infoWindowMarker) return;
        if (infoWindow != null && infoWindow.getParent() == view && view != null) view.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }

    public boolean isInfoWindowOpen(Marker marker) {
        return marker == infoWindowMarker;
    }

    /** Called by SupportMapFragment with its view: the map's zoom buttons and my-location button. */
    void attach(RelativeLayout mapView) {
        view = mapView;
        Context context = mapView.getContext();
        LinearLayout zoom = new LinearLayout(context);
        zoom.setOrientation(LinearLayout.VERTICAL);
        zoom.addView(button(context, "+", "GoogleMapZoomInButton",
                v -> animateCamera(CameraUpdateFactory.zoomTo(cameraPosition.zoom + 1))));
        zoom.addView(button(context, "-", "GoogleMapZoomOutButton",
                v -> animateCamera(CameraUpdateFactory.zoomTo(cameraPosition.zoom - 1))));
        RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        mapView.addView(zoom, zoomParams);
        zoomControls = zoom;

        // without a listener, or when it returns false, a real map would centre on the device's fix,
        // which this stand-in does not know
        myLocationButton = button(context, "o", "GoogleMapMyLocationButton", v -> {
            if (onMyLocationButtonClickListener != null) onMyLocationButtonClickListener.onMyLocationButtonClick();
        });
        RelativeLayout.LayoutParams locationParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        locationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        locationParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        mapView.addView(myLocationButton, locationParams);
        showControls();
    }

    private static View button(Context context, String text, String tag, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(listener);
        return button;
    }

    void showControls() {
        if (view == null) return;
        zoomControls.setVisibility(uiSettings.zoomControlsEnabled ? View.VISIBLE : View.GONE);
        myLocationButton.setVisibility(myLocationEnabled ? View.VISIBLE : View.GONE);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }
}
