/*
 * Builds one chart page from a track file. onCreateView parses the file or content uri in
 * "GpsFile" as XML and collects GPX trkpt and KML LineString points. It turns them into running
 * spherical distances paired with the elevations of the points that have one.
 * ProfileView.setProfile stores these arrays and derives the total distance and the elevation
 * range; onCreateView reads those fields for the totals text, and onDraw scales the arrays into a
 * line. The totals sit above the chart in a vertical LinearLayout.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import cc.garlaro.garlaro11.R;

/**
 * One page of the elevation chart: reads the track points (GPX trkpt lat/lon/ele, or KML LineString
 * coordinates) of the file or content uri in the argument "GpsFile" and draws their elevation
 * against the distance along the track, with the name from "GpsName" and the totals above it.
 */
public class ElevationFragment extends Fragment {

    /**
     * Returns a fragment without arguments; onCreateView reads "GpsFile" and "GpsName" through
     * requireArguments, which throws unless a caller sets them before the view is created.
     */
    public static ElevationFragment newInstance() {
        return new ElevationFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        String gpsFile = requireArguments().getString("GpsFile");
        String gpsName = requireArguments().getString("GpsName");

        ProfileView profile = new ProfileView(context);
        TextView txtTotals = new TextView(context);
        txtTotals.setPadding(16, 8, 16, 8);

        // distances (m) and elevations (m) of the points that have an elevation; points without
        // one still count for the distance
        float[] distances = new float[0], elevations = new float[0];
        // Any failure to open, parse or read a number ends in the catch below, where it is only
        // logged; if that happens before the arrays are resized, both stay empty and the page
        // shows the no-data text.
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // a file opened through the system picker is registered under its content: uri
            Document document = gpsFile.startsWith("content:")
                    ? builder.parse(context.getContentResolver().openInputStream(Uri.parse(gpsFile)))
                    : builder.parse(new File(gpsFile));
            // lat, lon and elevation (null without one) of each point: a GPX's trkpt, or a KML's
            // LineString coordinates, tuples "lon,lat[,alt]" separated by whitespace
            List<String[]> points = new ArrayList<>();
            // GPX points enter the list first, then KML ones, so a document with both yields one
            // joined track; a trkpt without an ele child gets a null elevation.
            NodeList trkpt = document.getElementsByTagName("trkpt");
            for (int i = 0; i < trkpt.getLength(); i++) {
                Element point = (Element) trkpt.item(i);
                NodeList ele = point.getElementsByTagName("ele");
                points.add(new String[] {point.getAttribute("lat"), point.getAttribute("lon"),
                        ele.getLength() == 0 ? null : ele.item(0).getTextContent()});
            }
            NodeList coordinates = document.getElementsByTagName("coordinates");
            for (int i = 0; i < coordinates.getLength(); i++) {
                // Only coordinates directly under a LineString count, so a Point's coordinates are
                // not taken as track points.
                if (!"LineString".equals(coordinates.item(i).getParentNode().getNodeName())) continue;
                for (String tuple : coordinates.item(i).getTextContent().trim().split("\\s+")) {
                    String[] value = tuple.split(",");
                    // KML tuples are lon,lat[,alt]; swapping the first two gives every entry the
                    // GPX order lat, lon, elevation, e.g. "10.5,47.2,830" becomes {"47.2", "10.5",
                    // "830"}.
                    points.add(new String[] {value[1], value[0], value.length > 2 ? value[2] : null});
                }
            }
            distances = new float[points.size()];
            elevations = new float[points.size()];
            int count = 0;
            double distance = 0;
            LatLng last = null;
            // Example: A (ele 100), B (no ele) and C (ele 120), with A–B 50 m and B–C 30 m, give
            // distances {0, 80} and elevations {100, 120}; B still adds its 50 m before it is
            // skipped.
            for (String[] point : points) {
                LatLng p = new LatLng(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
                if (last != null) distance += SphericalUtil.computeDistanceBetween(last, p);
                last = p;
                if (point[2] == null) continue;
                distances[count] = (float) distance;
                elevations[count++] = Float.parseFloat(point[2].trim());
            }
            distances = Arrays.copyOf(distances, count);
            elevations = Arrays.copyOf(elevations, count);
        } catch (Exception e) {
            Log.d("Hello", "elevation chart: " + gpsFile + ": " + e);
        }
        profile.setProfile(distances, elevations);

        // A line needs two points, as in onDraw's guard; with fewer, the totals show only the name
        // and the no-data text.
        if (profile.distances.length < 2) {
            txtTotals.setText(gpsName + "\n" + getString(R.string.no_elevation_data));
        } else {
            // maxDistance is in metres and is shown in km, so 12345 m prints as 12.35 with the
            // default locale's decimal mark; elevations are rounded to whole metres.
            txtTotals.setText(String.format(Locale.getDefault(), "%s\n%s%.2f %s\n%s%.0f - %.0f m",
                    gpsName, getString(R.string.distance_label), profile.maxDistance / 1000, getString(R.string.unit_km),
                    getString(R.string.elevation_label), profile.minElevation, profile.maxElevation));
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(txtTotals, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the chart take all the height left under the totals text.
        layout.addView(profile, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    /**
     * Draws the elevations as a line: distance along x, elevation along y, scaled to the view.
     */
    static class ProfileView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        float[] distances = new float[0], elevations = new float[0];
        float maxDistance, minElevation, maxElevation;

        ProfileView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.BLUE);
        }

        void setProfile(float[] distances, float[] elevations) {
            this.distances = distances;
            this.elevations = elevations;
            // Distances are running totals along the track, so the last one is the largest and
            // equals the track length.
            maxDistance = distances.length > 0 ? distances[distances.length - 1] : 0;
            // These start values are replaced by any elevation; with an empty array they stay at
            // the extremes, which are never shown because the totals and onDraw both require two
            // points.
            minElevation = Float.MAX_VALUE;
            maxElevation = -Float.MAX_VALUE;
            for (float elevation : elevations) {
                minElevation = Math.min(minElevation, elevation);
                maxElevation = Math.max(maxElevation, elevation);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A maxDistance of 0, with all points at one spot, would divide by zero in the x
            // scaling below.
            if (distances.length < 2 || maxDistance <= 0) return;
            float margin = 16, width = getWidth() - 2 * margin, height = getHeight() - 2 * margin;
            // at least 1 m, so that a flat track is drawn along the bottom
            float range = Math.max(maxElevation - minElevation, 1);
            path.reset();
            for (int i = 0; i < distances.length; i++) {
                float x = margin + distances[i] / maxDistance * width;
                // Example: with margin 16, height 200 and elevations 100 to 120 (range 20), an
                // elevation of 110 maps to y = 16 + 200 − 0.5 × 200 = 116; screen y grows
                // downward, so higher ground is drawn higher up.
                float y = margin + height - (elevations[i] - minElevation) / range * height;
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
    }
}
