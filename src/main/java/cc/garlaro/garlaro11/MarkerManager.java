/*
 * Tracks map objects by integer id: ground overlays, KML track layers, marker groups and single
 * markers. It hides or removes those whose ids no longer appear in a JSON list. setLayerVisible
 * switches a KML track and its two marker groups for one key together. removeStaleOverlays builds
 * the set of ids to keep, then walks overlayIds, layerIds and markersByKey from the end and drops
 * every entry outside that set.
 */
package cc.garlaro.garlaro11;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.data.kml.KmlLayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerManager {
    List overlayIds=new ArrayList();
    List layerIds=new ArrayList();
    /**
     * Keyed by Marker.getId(), so every marker removed from the map must also be taken out here.
     */
    HashMap<String, Integer> mapIdByMarkerId = new HashMap<>();
    SparseArray markersByKey = new SparseArray();
    SparseArray overlaysByKey = new SparseArray();
    SparseArray tracksByKey = new SparseArray();
    SparseArray groupsByKey = new SparseArray();
    SparseArray hiddenGroupsByKey = new SparseArray();

    /**
     * A key may have any mix of a track and the two marker lists. Missing ones are skipped, so an
     * unknown key does nothing.
     */
    public void setLayerVisible(int key, boolean visible) {
        KmlLayer track = (KmlLayer)this.tracksByKey.get(key);
        int index;
        if (track != null) {
            if (visible) {
                try {
                    // A failure in addLayerToMap is logged and not passed to the caller.
                    track.addLayerToMap();
                } catch (Exception e) {
                    String msg = e.getMessage();
                    // If the exception has no message, requireNonNull throws NullPointerException
                    // from inside the catch.
                    Objects.requireNonNull(msg);
                    Log.d("Hello",msg);
                }
            } else {
                track.removeLayerFromMap();
            }
        }

        List group = (List)this.groupsByKey.get(key);
        if (group != null) {
            for(index = 0; index < group.size(); ++index) {
                ((Marker)group.get(index)).setVisible(visible);
            }
        }

        group = (List)this.hiddenGroupsByKey.get(key);
        if (group != null) {
            for(index = 0; index < group.size(); ++index) {
                ((Marker)group.get(index)).setVisible(visible);
            }
        }

    }

    public void removeStaleOverlays(JSONArray items, int excludedId) {
        int index = this.overlayIds.size();
        ArrayList keepIds = new ArrayList();

        int length = items.length();

        // An item without an id is logged and skipped; the ids of the others are still kept.
        for(int i = 0; i < length; ++i) {
            try {
                JSONObject item = items.getJSONObject(i);
                // The id is stored as a string. A non-numeric value throws NumberFormatException,
                // which this catch does not handle. excludedId is left out even when listed, so it
                // is always treated as stale. Example: ids "3" and "5" with excludedId 5 keep only
                // 3, so overlays with id 5 or 7 are hidden and dropped.
                int id = Integer.parseInt(item.getString("id"));
                if (id != excludedId) {
                    keepIds.add(id);
                }
            } catch (JSONException e) {
                String msg = e.getMessage();
                Objects.requireNonNull(msg);
                Log.d("Hello",msg);
            }
        }

        // Walking from the end means remove(last) never shifts an entry not yet visited. Because
        // last is an int, remove deletes by position, not by value.
        while(index > 0) {
            int last = index - 1;
            int id = (Integer)this.overlayIds.get(last);
            if (!keepIds.contains(id)) {
                GroundOverlay overlay = (GroundOverlay)this.overlaysByKey.get(id);
                if (overlay != null) {
                    overlay.setVisible(false);
                }

                this.overlayIds.remove(last);
            }

            index = last;
        }

        int layerCount = this.layerIds.size();

        while(layerCount > 0) {
            int last = layerCount - 1;
            int id = (Integer)this.layerIds.get(last);
            if (!keepIds.contains(id)) {
                // The track is hidden and its id leaves layerIds, but tracksByKey still holds the
                // layer.
                this.setLayerVisible(id, false);
                this.layerIds.remove(last);
            }

            layerCount = last;
        }

        int markerCount = this.markersByKey.size();

        while(markerCount > 0) {
            int last = markerCount - 1;

            try {
                JSONObject entry = (JSONObject)this.markersByKey.valueAt(last);
                int key = this.markersByKey.keyAt(last);
                if (!keepIds.contains(key)) {
                    // Each entry is a JSONObject that holds its Marker under "marker". The
                    // marker leaves mapIdByMarkerId and the map before its entry is dropped.
                    Marker marker = (Marker)entry.get("marker");
                    this.mapIdByMarkerId.remove(marker.getId());
                    marker.remove();
                    this.markersByKey.remove(key);
                }
            } catch (JSONException e) {
                String msg = e.getMessage();
                Objects.requireNonNull(msg);
                Log.d("Hello",msg);
                // A JSONException ends the sweep, leaving markers at lower positions in place.
                break;
            }

            markerCount = last;
        }

    }
}
