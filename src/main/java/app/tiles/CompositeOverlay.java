/*
 * Combines map files into one mapsforge multi-store while keeping the opened overlays in a list
 * for POI searches. addLayer opens each file and registers it both with the parent store and
 * locally. queryAllPois asks the overlays in the order they were added and stops at the first
 * non-empty answer.
 */
package app.tiles;

import android.util.Log;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.poi.storage.PoiCategoryFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class CompositeOverlay extends MultiMapDataStore {
    /**
     * Holds only overlays whose registration succeeded, in insertion order.
     */
    private final List<PoiOverlay> layers;

    public CompositeOverlay(MultiMapDataStore.DataPolicy dataPolicy) {
        super(dataPolicy);
        this.layers = new ArrayList();
    }

    public void addLayer(File mapFile, String language, boolean preload, boolean cache) {
        try {
            // The overlay is recorded only if the file opens and addMapDataStore succeeds; on
            // failure it is logged and left out.
            PoiOverlay poiOverlay = new PoiOverlay(mapFile, language);
            super.addMapDataStore(poiOverlay, preload, cache);
            this.layers.add(poiOverlay);
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" before logging.
            String message = String.valueOf(e.getMessage());
            Objects.requireNonNull(message);
            Log.d("Hello", message);
        }
    }

    /**
     * With no layers the result is an empty list; if every layer finds nothing, the last layer's
     * empty result is returned.
     */
    public Collection queryAllPois(LatLong point, int searchRadius, PoiCategoryFilter filter, List tags, LatLong center, int maxResults, boolean findCategories) {
        Collection result = new ArrayList();
        for (PoiOverlay layer : this.layers) {
            result = layer.findPois(point, searchRadius, filter, tags, center, maxResults, findCategories);
            if (!result.isEmpty()) {
                break;
            }
        }

        return result;
    }


}
