// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment: a Fragment
// whose view is a plain layout with the map's buttons, and whose one GoogleMap is handed out.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = new RelativeLayout(inflater.getContext());
        map.attach(view);
        return view;
    }

    /** The callback gets the map on the main looper, as on a device. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
