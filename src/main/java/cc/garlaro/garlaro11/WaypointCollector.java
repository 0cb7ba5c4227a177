/*
 * Builds a PlaceList for display. Waypoints inside an optional region are measured against the
 * map's selected waypoint and sorted nearest first. Only those for which the activity builds a
 * marker view are kept, and the list is optionally trimmed by displayTenths. Each remaining
 * waypoint is rendered as a copy, and every stored route is then appended. The Context must be an
 * ArActivity, since marker scale, view and position all come from it.
 */
package cc.garlaro.garlaro11;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import android.util.Log;

import map.MapController;
import map.PlaceRenderer;

import model.PlaceList;
import model.RouteDrawer;
import model.Waypoint;

import system.ArActivity;

import util.ItemList;

public class WaypointCollector {
    ItemList waypoints;
    ItemList routes;

    /**
     * Uses zoom 16 and, through collectPlacesAtZoom, a limit of 10 tenths, so no qualifying
     * waypoint is trimmed.
     */
    public static PlaceList collectPlaces(WaypointCollector wpc, Context context, MapController mapView, LatLngBounds currRegion){
        return collectPlacesAtZoom(wpc, context, mapView,currRegion,16);

    }


    public static PlaceList collectPlacesAtZoom(WaypointCollector wpc, Context context, MapController mapView, LatLngBounds currRegion, int zoom){
        return collectPlacesLimited(wpc,context,mapView,currRegion,zoom,10);
    }

    /**
     * displayTenths is counted in tenths of the list. A value of 10 or more renders every shown
     * waypoint. A lower value keeps that share, but never fewer than 10 waypoints.
     */
    public static PlaceList collectPlacesLimited(
            WaypointCollector wpc,
            Context context,
            MapController mapView,
            LatLngBounds currRegion,
            int zoom,
            int displayTenths
    ){
        PlaceList placeList = new PlaceList();

        // With no waypoints the distance map and sorting are skipped, but routes are still added
        // below.
        if( wpc.waypoints.count >0) {
            Map<Waypoint, Double> map = new HashMap();
            double dstToCenter;
            LatLng latlng=null;
            Waypoint wpt,selectedWaypoint=mapView.getSelectedWaypoint();//當前選擇的座標點

            for (int i = 0; i < wpc.waypoints.count; i++) {
                wpt = ((Waypoint) wpc.waypoints.get(i));
                if(currRegion!=null) { // 有指定區域時
                    latlng = new LatLng(wpt.getLatitude(), wpt.getLongitude());
                    if (currRegion.contains(latlng)) {//在這個區域裡面
                        // Distances are measured from selectedWaypoint, which must be non-null
                        // while any waypoint is stored.
                        dstToCenter = selectedWaypoint.distanceTo(wpt);
                        map.put(wpt, dstToCenter);
                    }
                }else{//沒有指定區域
                    dstToCenter = selectedWaypoint.distanceTo(wpt);
                    map.put(wpt,dstToCenter);// 沒有區域時全部放入
                }
            }

            Map<Waypoint, Double> sortedMap = sortByDistance(map);
            ItemList sortedWaypoints=new ItemList();

            Double distance;
            for (Map.Entry<Waypoint, Double> entry : sortedMap.entrySet()) {
                wpt = entry.getKey();
                distance = entry.getValue();
                float scale=((ArActivity)context).getMarkerScale(distance,zoom);

                // A null marker view drops the waypoint before trimming, so hidden waypoints do
                // not count toward the minimum of 10.
                if(((ArActivity)context).createMarkerView(wpt.getName(),scale,distance)!=null){
                    sortedWaypoints.add(wpt);
                }else{
                    Log.d("Hello", "skip hidden wpt:" + wpt);
                }
            }

            // keep only the last part of the sorted list when the display limit is below 10
            int start=0;
            if(displayTenths<10&&sortedWaypoints.count>10) {
                // Example: 30 waypoints at displayTenths 5 give round(15) = 15, so start is 15 and
                // indices 15 to 29 are rendered. With 12 waypoints at 5 the result is 6, raised to
                // 10, so start is 2. The list is ascending by distance, so the skipped leading
                // entries are the nearest ones.
                int keepCount = Math.round((float) sortedWaypoints.count * displayTenths / 10);
                if(keepCount<10)
                    keepCount=10;
                start=sortedWaypoints.count - keepCount;
            }
            for (int i=start;i<sortedWaypoints.count;i++) {
                wpt=(Waypoint) sortedWaypoints.get(i);
                // The distance is fetched again from map, keyed by the same Waypoint object.
                if((distance=map.get(wpt))!=null){
                    float scale=((ArActivity)context).getMarkerScale(distance,zoom);
                    Point point = ((ArActivity)context).getMarkerPosition(wpt.getName(), wpt.getInfo().getText().length(), scale, distance,wpt.getInfo().getText(),false);
                    // render and the PlaceList receive the object returned by copy(), not the
                    // waypoint stored in wpc.waypoints.
                    Waypoint place=wpt.copy();
                    PlaceRenderer.getInstance().render(place,context,mapView,"place",distance,scale,point,zoom);
                    placeList.add(place);
                }
            }
        }

        // Routes are added even when no waypoint is shown, each with a new RouteDrawer and the
        // map's current route style.
        for (int i = 0; i < wpc.routes.count; i++) {
            PlaceList.addRoute((ItemList) wpc.routes.get(i), false, new RouteDrawer(mapView), placeList,mapView.getRouteStyle());
        }
        return placeList;

    }

    /**
     * Entries are sorted by ascending distance and placed in a LinkedHashMap so that iteration
     * keeps that order. Collections.sort is stable, so equal distances keep their HashMap
     * iteration order.
     */
    private static Map<Waypoint, Double> sortByDistance(Map<Waypoint, Double> map)
    {
        // Create a list from elements of HashMap
        List<Map.Entry<Waypoint, Double> > list = new LinkedList<Map.Entry<Waypoint, Double> >(map.entrySet());

        // Sort the list
        Collections.sort(list, (o1, o2) -> compareByValue(o1, o2));

        // put data from sorted list to an insertion-ordered map
        Map<Waypoint, Double> sorted = new LinkedHashMap<Waypoint, Double>();
        for (Map.Entry<Waypoint, Double> entry : list) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    private static int compareByValue(
            Map.Entry<Waypoint, Double> o1,
            Map.Entry<Waypoint, Double> o2) {
        return o1.getValue().compareTo(o2.getValue());
    }

    public WaypointCollector(){
        waypoints=new ItemList();
        routes=new ItemList();
    }
}
