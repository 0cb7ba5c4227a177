package app.tiles;

import logging.AppLogger;
import mapstore.CombinedMapStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class CompositeOverlay extends CombinedMapStore {
    private final List<PoiOverlay> layers;

    public CompositeOverlay(CombinedMapStore.Policy callbacks) {
        super(callbacks);
        this.layers = new ArrayList();
    }

    public void addLayer(PoiOverlay poiOverlay, boolean preload, boolean cache) {
        try {
            // The overlay is recorded only if addStore succeeds; on failure it is logged and left
            // out.
            super.addStore(poiOverlay, preload, cache);
            this.layers.add(poiOverlay);
        } catch (Exception e) {
            String message = e.getMessage();
            Objects.requireNonNull(message);
            AppLogger.log("Hello", message);
        }
    }

    /**
     * Layers are queried in insertion order, and the first non-empty result wins. Later layers are
     * skipped, and if none match the result is empty.
     */
    public Collection queryAllPois(geo.GeoPoint point, int searchRadius, poi.PoiFilter filter, List tags, geo.GeoPoint center, int maxResults, boolean flag) {
        Collection result = new ArrayList();
        for (PoiOverlay layer : this.layers) {
            result = layer.findPois(point, searchRadius, filter, tags, center, maxResults, flag);
            if (!result.isEmpty()) {
                break;
            }
        }

        return result;
    }


}
