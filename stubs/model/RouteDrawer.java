// Stand-in for the AR framework's route drawer: routes are drawn by the renderer on the AR view's
// map, so the stand-in draws nothing.
package model;

import map.MapController;

public class RouteDrawer {
    public RouteDrawer(MapController map) {
    }
}
