// Stand-in for the AR framework's list of places: a group of waypoints and routes.
package model;

import geo.GeoGroup;

import util.ItemList;

public class PlaceList extends GeoGroup {
    /** Adds the route's points, in order, to places as one group. */
    public static void addRoute(ItemList points, boolean closed, RouteDrawer drawer, PlaceList places, int style) {
        GeoGroup route = new GeoGroup();
        for (int i = 0; i < points.count; i++) {
            route.add(points.get(i));
        }
        places.add(route);
    }
}
