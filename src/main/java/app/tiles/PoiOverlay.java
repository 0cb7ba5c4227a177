/*
 * Pairs a mapsforge map file with an optional POI database stored beside it with a .poi extension.
 * findPois searches that database around a point inside the map's bounds. It widens the radius
 * step by step and sorts any hits nearest first. close releases the POI database and then the map
 * file.
 */
package app.tiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiCategoryFilter;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;

public class PoiOverlay extends MapFile {
    /**
     * Stays null when no .poi file exists, so findPois then always returns an empty list and close
     * skips it.
     */
    private PoiPersistenceManager poiIndex;

    public PoiOverlay(File file, String language) {
        super(file, language);
        String path = file.getPath();
        // Replaces everything after the last dot, so maps/region.map maps to maps/region.poi; a
        // path without a dot makes substring throw.
        String pathPOI = file.getPath().substring(0, path.lastIndexOf(".")) + ".poi";
        if (new File(pathPOI).exists()) {
            this.poiIndex = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(pathPOI);
        }
    }

    /**
     * Orders POIs by ascending spherical distance from point.
     */
    private static int compareByDistance(LatLong point, PointOfInterest poiA, PointOfInterest poiB) {
        return Double.compare(LatLongUtils.sphericalDistance(poiA.getLatLong(), point), LatLongUtils.sphericalDistance(poiB.getLatLong(), point));
    }

    @Override
    public void close() {
        if (this.poiIndex != null) {
            this.poiIndex.close();
        }
        super.close();
    }

    public Collection findPois(LatLong point, int searchRadius, PoiCategoryFilter filter, List tags, LatLong center, int maxResults, boolean findCategories) {
        Collection<PointOfInterest> pois = new ArrayList();
        // Points outside the map's bounding box are not searched.
        if (this.poiIndex == null || !boundingBox().contains(point)) {
            return pois;
        }
        BoundingBox bounds = boundingBox();
        LatLong cornerA = new LatLong(bounds.minLatitude, bounds.minLongitude);
        LatLong cornerB = new LatLong(bounds.maxLatitude, bounds.maxLongitude);
        // maxRadius is half the spherical distance between the box's south-west and north-east
        // corners.
        double maxRadius = LatLongUtils.sphericalDistance(cornerA, cornerB) / 2.0d;
        // Double the radius until something is found or it passes half the map's diagonal.
        while (true) {
            // With searchRadius 1000 and maxRadius 3000, the queries use 1000, 2000 and then 4000,
            // which exceeds maxRadius and ends the loop.
            pois = this.poiIndex.findNearPosition(point, searchRadius, filter, tags, center, maxResults, findCategories);
            if (!pois.isEmpty()) {
                // The cast requires the index to return an ArrayList.
                Collections.sort((ArrayList) pois, (PointOfInterest first, PointOfInterest second) -> compareByDistance(point, first, second));
                return pois;
            } else if (searchRadius > maxRadius) {
                return pois;
            } else {
                searchRadius *= 2;
                // The halved value equals the radius just searched, so this stops the loop when
                // that radius exactly reached maxRadius.
                if ((searchRadius >> 1) >= maxRadius) {
                    return pois;
                }
            }
        }
    }
}
