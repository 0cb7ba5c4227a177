package app.tiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mapfile.MapDataFile;

import poi.PoiEntry;
import poi.PoiStore;
import poifactory.PoiStoreFactory;

public class PoiOverlay extends MapDataFile {
    private PoiStore poiIndex;

    /**
     * The index is looked for beside the map file with its extension swapped, so maps/region.map
     * becomes maps/region.poi. The path must contain a dot, or substring throws.
     */
    public PoiOverlay(File file, String key) {
        super(file, key);
        String path = file.getPath();
        String pathPOI = file.getPath().substring(0, path.lastIndexOf(".")) + ".poi";
        if (new File(pathPOI).exists()) {
            this.poiIndex = PoiStoreFactory.open(pathPOI);
        }
    }

    /**
     * The cast to int truncates, so distances differing by less than 1 compare as equal.
     */
    private static int compareByDistance(geo.GeoPoint point, PoiEntry poiA, PoiEntry poiB) {
        return (int) (geoutil.GeoMath.distance(poiA.getLocation(), point) - geoutil.GeoMath.distance(poiB.getLocation(), point));
    }

    @Override
    public void close() {
        if (this.poiIndex != null) {
            this.poiIndex.close();
        }
        super.close();
    }

    public Collection findPois(geo.GeoPoint point, int searchRadius, poi.PoiFilter filter, List tags, geo.GeoPoint center, int maxResults, boolean flag) {
        Collection<PoiEntry> pois = new ArrayList();
        // Returns an empty list when there is no index or the point lies outside the map bounds.
        if (this.poiIndex == null || !getBounds().contains(point)) {
            return pois;
        }
        geo.GeoBounds bounds = getBounds();
        geo.GeoPoint cornerA = new geo.GeoPoint(bounds.latitudeA, bounds.longitudeA);
        geo.GeoPoint cornerB = new geo.GeoPoint(bounds.latitudeB, bounds.longitudeB);
        // Half the distance between the two bounds corners.
        double maxRadius = geoutil.GeoMath.distance(cornerA, cornerB) / 2.0d;
        // Double the radius until something is found or it passes half the map's diagonal.
        while (true) {
            pois = this.poiIndex.findNearby(point, searchRadius, filter, tags, center, maxResults);
            if (!pois.isEmpty()) {
                // Nearest first.
                Collections.sort((ArrayList) pois, (PoiEntry first, PoiEntry second) -> compareByDistance(point, first, second));
                return pois;
            } else if (((double) searchRadius) > maxRadius) {
                return pois;
            } else {
                searchRadius *= 2;
                // This only triggers when the previous radius exactly equalled maxRadius, since
                // the check above uses a strict greater-than.
                if (((double) (searchRadius >> 1)) >= maxRadius) {
                    return pois;
                }
            }
        }
    }
}
