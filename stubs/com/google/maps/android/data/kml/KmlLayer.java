// Stand-in for android-maps-utils' com.google.maps.android.data.kml.KmlLayer: reads a KML stream;
// its Point placemarks become markers (name, description) and its LineStrings polylines.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.data.Layer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's KmlLayer also renders polygons, multi-geometries, styles and ground overlays. This
 * stub reads only Point and LineString coordinates, skips other geometry and styles, and never
 * uses the context argument.
 */
public class KmlLayer extends Layer {
    private final List<MarkerOptions> points = new ArrayList<>();
    private final List<PolylineOptions> lines = new ArrayList<>();

    /** Reads the whole stream here; the map is not touched until addLayerToMap. */
    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        super(map);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        int firstPoint = 0;
        String name = null;
        String description = null;
        String geometry = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (tag.equals("Placemark")) {
                    firstPoint = points.size();
                    name = null;
                    description = null;
                } else if (tag.equals("name") && name == null) {
                    name = parser.nextText().trim();
                } else if (tag.equals("description")) {
                    description = parser.nextText().trim();
                } else if (tag.equals("Point") || tag.equals("LineString")) {
                    geometry = tag;
                } else if (tag.equals("coordinates") && geometry != null) {
                    List<LatLng> coordinates = parseCoordinates(parser.nextText());
                    if (geometry.equals("LineString")) {
                        PolylineOptions line = new PolylineOptions();
                        for (LatLng point : coordinates) line.add(point);
                        lines.add(line);
                    } else if (!coordinates.isEmpty()) {
                        // Markers get no icon from the file here, whereas the library applies a
                        // placemark's KML icon style.
                        points.add(new MarkerOptions().position(coordinates.get(0)));
                    }
                    geometry = null;
                }
            } else if (event == XmlPullParser.END_TAG && tag.equals("Placemark")) {
                // the name and description may come after the geometry
                for (MarkerOptions point : points.subList(firstPoint, points.size())) {
                    point.title(name).snippet(description);
                }
                name = null;
            }
        }
    }

    /** KML coordinates: "lon,lat[,alt]" tuples separated by white space. */
    private static List<LatLng> parseCoordinates(String text) {
        List<LatLng> coordinates = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            String[] parts = tuple.split(",");
            if (parts.length >= 2) {
                coordinates.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
            }
        }
        return coordinates;
    }

    @Override
    public void addLayerToMap() {
        addToMap(points, lines);
    }
}
