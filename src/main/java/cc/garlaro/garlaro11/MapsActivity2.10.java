package cc.garlaro.garlaro11;

import mapcore.MapCallback;
import mapcore.MapController;
import mapmodel.BitmapDescriptors;
import mapmodel.BitmapIcon;
import mapmodel.MapMarker;
import mapmodel.MarkerBuilder;
import mapui.LayerRegistry;
import mapui.MapOverlay;
import app.elevation.MapStateListener;
import mapui.TouchOverlay;
import storage.DataStore;
import results.ActivityLauncher;
import geometry.SphericalUtils;
import smoothing.LocationSmoother;
import collection.ItemList;
import track.TrackPoint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapsActivity2 
    extends AppCompatActivity
    implements MapCallback, MapStateListener
{
    private ArrayList markerList;
    private ArrayList overlayList;
    MapOverlay primaryOverlay;
    MapOverlay secondaryOverlay;
    LayerRegistry entryStore;
    int displayMode;
    XPath xPath;
    MapController googleMap = null;
    private MapMarker currentItem = null;
    private String previewId = "";
    IRecordingService recordingService = null;
    DataStore dataStore = null;
    Document mapDocument = null;
    private boolean canEdit = false;
    TouchOverlay touchOverlay = null;
    int retryCount = 1;
    boolean showUsers = true;
    private ArrayList resultList = null;
    Menu optionsMenu = null;
    private Snackbar snackbar = null;
    private boolean loading = false;
    private HashMap colorMap = null;
    private int selectedWeatherIndex = -1;
    // area in which adding is offered
    private final LatLngBounds cityBounds = new LatLngBounds(new LatLng(21.801358, 118.926029),
            new LatLng(25.805855, 122.447147));
    private final ActivityLauncher importLauncher;
    private final ActivityLauncher exportLauncher;
    private final ActivityLauncher loginLauncher;
    private final ActivityLauncher settingsLauncher;

    static abstract class ToastHelper{
        static Toast makeToast(Context context, int textKey, int timeout){
            return makeStyledToast(context, context.getString(textKey), timeout);
        }

        static Toast makeStyledToast(Context context, String text, int timeout){
            Toast toast = Toast.makeText(context, text, timeout);

            View view = toast.getView();
            // getView returns null for plain text toasts when targeting newer Android versions,
            // and the toast then shows unstyled.
            if (view != null) {
                // dark background with white text
                view.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                TextView message = (TextView)view.findViewById(android.R.id.message);
                message.setTextColor(Color.WHITE);
            }
            return toast;
        }
    }


    // the add item is always shown on the other layers; on the last one only inside the editable area
    private void updateMenuVisibility(CameraPosition position){
        if (optionsMenu != null){
            // Every layer except the last one in colorMap always offers adding. colorMap must be
            // set before the menu exists.
            if (selectedWeatherIndex != colorMap.size()-1) {
                optionsMenu.findItem(R.id.add).setVisible(true);
                return;
            }
            // Without a passed position the current camera is used. If neither is available, the
            // item keeps its visibility.
            if (position == null && googleMap != null) {
                position = googleMap.getCameraPosition();
            }
            if (position != null) {
                optionsMenu.findItem(R.id.add).setVisible(
                        canEdit && cityBounds.contains(new LatLng(position.target.latitude, position.target.longitude)));
            }
        }
    }


    private void onSearchSubmit( EditText editText,
            AlertDialog dialog,
            View view ){
        String searchText =  editText.getText().toString();
        // Blank input keeps the dialog open. Every other path dismisses it, even when the text is
        // reported as unsupported.
        if (searchText.trim().isEmpty()){
            ToastHelper.makeStyledToast(this, getString(R.string.no_search_text), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // ask the service whether the entered text is supported
        if (recordingService != null) try {
            if (!recordingService.isSupported(searchText)){
                ToastHelper.makeStyledToast(this
                        , this.getString(R.string.not_support_url), Toast.LENGTH_LONG).show();
                    }
        }catch( RemoteException e ){
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }

        dialog.dismiss();
    }

    // open the web preview of the current map
    private void openPreview(View view){
        if (previewId.isEmpty()) return;
        if (mapDocument == null || mapDocument.getDocumentElement() == null) return;
        // A preview opens only when the id names an element of the loaded document.
        if (mapDocument.getElementById(previewId) == null) return;
        openLoginPage("https://"+getString(R.string.preview_url)+getString(R.string.component_connect)+"/connect/preview/"+previewId);
    }



    // draws the waypoint labels and the track direction markers of a gpx or kml document,
    // and collects waypoints and smoothed routes into the collector if one is given
    private void parseDocument( List markers, List avgKmlOverlays, 
            WaypointCollector list, Document document, 
            LatLngBounds bounds, int color, boolean flag )
    {
        if ( document == null || document.getDocumentElement() == null ) return;
        String doc = document.getDocumentElement().getTagName();

        NodeList nodeList;
        // add trailhead markers
        try{
            String xpath = doc.equals("gpx") ? "//wpt" : "//Placemark/Point/coordinates";
            nodeList = (NodeList)xPath.evaluate(xpath, document, XPathConstants.NODESET);
        }catch(Exception e){
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
            nodeList = null;
        }
        if (nodeList == null) return;
        for ( int i = 0; i < nodeList.getLength(); i++ ){
            Element point = (Element)nodeList.item(i);
            String name;
            LatLng latlng;
            String altitude = "0";
            if (doc.equals("gpx")){
                NodeList endpoints = point.getElementsByTagName("name");
                name = endpoints.getLength() > 0 ? endpoints.item(0).getTextContent() : "noname";
                latlng = new LatLng( Double.parseDouble(point.getAttribute("lat"))
                        , Double.parseDouble(point.getAttribute("lon")) );

                endpoints = point.getElementsByTagName("ele");
                if (endpoints.getLength() > 0) altitude = endpoints.item(0).getTextContent();
            }else {
                // KML coordinates are lon,lat[,alt], so index 1 is the latitude.
                String[] coordinates = point.getTextContent().trim().split(",");
                if (coordinates.length < 2) continue;
                // The name comes from the Placemark, two levels above the coordinates element.
                NodeList endpoints = ((Element)point.getParentNode().getParentNode()).getElementsByTagName("name");
                name = endpoints.getLength() > 0 ? endpoints.item(0).getTextContent() : "noname";
                latlng = new LatLng(Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[0]));
                // the third coordinate is the elevation
                if (coordinates.length > 2) altitude = coordinates[2];
            }
            if (!name.trim().isEmpty()) {
                // Names longer than 9 characters are cut to 9 plus "...", so "Riverbank Trail"
                // becomes "Riverbank...".
                if (name.length() > 9) {
                        name = name.substring(0, 9) + "...";
                }
                BitmapIcon icon = BitmapDescriptors.fromBitmap(
                        renderLabel(name, color, R.color.blue_font, 14, 3));
                // Anchor (0.5, 0) hangs the label centred below the point.
                markers.add(googleMap.addMarker(new MarkerBuilder().position(latlng).anchor(0.5f, 0).icon(icon)));
            }

            // Without a collector only the labels are drawn.
            if ( list == null ) continue;
            int value = 0;
            try{
                // An unparsable elevation leaves the waypoint at 0.
                value = Math.round(Float.parseFloat(altitude));
            }catch(NumberFormatException e){
                Log.d( "Hello", Objects.requireNonNull(e.getMessage()) );
            }
            TrackPoint trackPoint = new TrackPoint(
                    latlng.latitude, latlng.longitude, value, name
                    );
            list.waypoints.add(trackPoint);
        }

        try{
            nodeList = doc.equals("gpx") ? (NodeList)xPath.evaluate("//trk/trkseg|//rte", document, XPathConstants.NODESET)
                : (NodeList)xPath.evaluate("//LineString/coordinates", document, XPathConstants.NODESET);
        }catch(Exception e){
            Log.d("Hello", "xpath error: " + e.getMessage());
            nodeList = null;
        }

        if (nodeList == null) return;

        // direction markers along the route segments
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_small);
        // The arrow is drawn at half the resource size in both directions.
        BitmapIcon icon = BitmapDescriptors.fromBitmap(
                Bitmap.createScaledBitmap(
                        bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, false) );  

        MarkerBuilder markerOptions = new MarkerBuilder();
        markerOptions.icon(icon).anchor(0.5f, 0.5f);

        // Track times are read as UTC in the form 2020-01-01T10:00:00Z. Fractional seconds do not
        // match this pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault() );
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar trackTime = new GregorianCalendar();

        long cardioDuration = 0;
        double totalDistance = 0;
        StringBuilder markerTitle;

        // a description "GARLARO ..." in the metadata carries the stored duration and distance
        if (doc.equals("gpx")){
            NodeList metadata = document.getDocumentElement().getElementsByTagName("metadata");
            // metadata is reassigned to the desc nodes inside the condition, and markerTitle is
            // set there too. Later steps are reached only if each earlier one succeeded.
            if (metadata.getLength() > 0
                    && (metadata = ((Element)metadata.item(0)).getElementsByTagName("desc")).getLength() > 0
                    && !( markerTitle = new StringBuilder(metadata.item(0).getTextContent().trim()) ) .toString().isEmpty() ){
                String[] title = markerTitle.toString().split(" ");
                // At least five space-separated tokens are needed. Token 3 is the duration and
                // token 4 the distance, both parsed as int. If only the distance fails, the
                // duration is kept and the distance stays 0.
                if (title[0].equals("GARLARO") && title.length > 4){
                    try{
                        cardioDuration = Integer.parseInt(title[3]);
                        totalDistance = Integer.parseInt(title[4]);
                    }catch(NumberFormatException e){
                        Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                    }
                }
            }
        }
        String currentDate = "";
        String lastDate = "";
        LatLng segmentEnd = null;
        // start of the counted trip; null while totals are not counted
        LatLng tripStart = null;
        ItemList path = null;
        long previousDate = 0;
        long recentDate = 0;
        double itemDistance = 0;
        for ( int i = 0; i < nodeList.getLength(); i++ ){
            int count;
            NodeList trackPoints;
            String[] tokens;
            if (doc.equals("gpx")){
                String tagName = (((Element)nodeList.item(i)).getTagName());
                if ( tagName.equals("trkseg") ) trackPoints = ((Element)nodeList.item(i)).getElementsByTagName("trkpt");
                else if ( tagName.equals("rte") ) trackPoints = ((Element)nodeList.item(i)).getElementsByTagName("rtept");
                else trackPoints = null;
                if ( trackPoints == null ) continue;
                count = trackPoints.getLength();
                tokens = null;
            }else{
                tokens = nodeList.item(i).getTextContent().trim().split("\\s+");
                count = tokens.length;
                trackPoints = null;
            }

            // Segments with fewer than two points draw nothing and add no route.
            if (count < 2) continue;
            // Each remaining segment gets its own route in the collector, even if bounds later
            // filter out all its points.
            if (list != null){
                path = new ItemList();
                list.routes.add(path);
            }

            String altitude;
            LatLng anchor;
            if (doc.equals("gpx")){
                Element trackPoint = (Element)trackPoints.item(0);
                anchor = new LatLng( Double.parseDouble(trackPoint.getAttribute("lat"))
                        , Double.parseDouble(trackPoint.getAttribute("lon")) );

                NodeList eles = trackPoint.getElementsByTagName("ele");
                altitude = eles.getLength() > 0 ? eles.item(0).getTextContent() : "0";
                NodeList times = trackPoint.getElementsByTagName("time");
                lastDate = times.getLength() > 0 ? times.item(0).getTextContent() : "";
                // a pause of more than a day ends the trip
                if ((!flag || currentItem == null)
                        && tripStart != null
                        && parseTimestamp(lastDate, dateFormat) - previousDate > 86400000L ) {
                    tripStart = null;
                }

            }else{
                String[] coordinates = tokens[0].split( "," );
                if ( coordinates.length < 2 ) continue;
                anchor = new LatLng( Double.parseDouble(coordinates[1])
                        , Double.parseDouble(coordinates[0]) );
                altitude = coordinates.length < 3 ? "0" : coordinates[2];
            }
            // a gap to the end of the previous segment also ends the trip
            if ((!flag || currentItem == null) && tripStart != null && segmentEnd != null
                    && SphericalUtils.computeDistance(anchor, segmentEnd) > 90) {
                tripStart = null;
            }
            double minDistance = 90;
            if ( doc.equals("gpx") ) {
                // The segment end is taken from the raw last point before any bounds filtering.
                // The next segment is compared against it even if that point lies outside bounds.
                Element trackPoint = (Element)trackPoints.item(count-1);
                segmentEnd = new LatLng( Double.parseDouble(trackPoint.getAttribute("lat"))
                        , Double.parseDouble(trackPoint.getAttribute("lon")) );
                NodeList times = trackPoint.getElementsByTagName("time");
                if (times.getLength() > 0) {
                    // previousDate keeps its older value when the last point has no time.
                    previousDate = parseTimestamp(times.item(0).getTextContent(), dateFormat);
                }
            }else{
                String[] coordinates = tokens[count-1].split(",");
                if (coordinates.length > 1) segmentEnd = new LatLng( Double.parseDouble(coordinates[1])
                        , Double.parseDouble(coordinates[0]) );
            }
            double latOffset = 0, lngOffset = 0;
            double eleOffset = 0;
            LatLng lastMarker = anchor;
            double recentDistance = minDistance;
            int markerPlaced = 0;
            int skipped = 0;
            for ( int j = 1; j < count; j++ ){
                String pointAltitude;
                LatLng point;
                if (doc.equals("gpx")){
                   Element trackPoint = (Element)trackPoints.item(j);
                   point = new LatLng( Double.parseDouble(trackPoint.getAttribute("lat"))
                           , Double.parseDouble(trackPoint.getAttribute("lon")) );
                   // Points outside the given bounds are skipped without moving the anchor.
                   if ( bounds != null && !bounds.contains(point) ) continue;

                   NodeList eles = trackPoint.getElementsByTagName("ele");
                   pointAltitude = eles.getLength() > 0 ? eles.item(0).getTextContent() : "0";
                   NodeList times = trackPoint.getElementsByTagName("time");
                   currentDate = times.getLength() > 0 ? times.item(0).getTextContent() : "";
                }else{
                    String[] coordinates = tokens[j].split(",");
                    if ( coordinates.length < 2 ) continue;
                    point = new LatLng( Double.parseDouble(coordinates[1])
                            , Double.parseDouble(coordinates[0]) );
                    if ( bounds != null && !bounds.contains(point) ) continue;
                    pointAltitude = coordinates.length < 3 ? "0" : coordinates[2];
                }
                // when following the current marker, the trip starts where the track
                // stops getting closer to it
                if (flag && currentItem != null && tripStart == null)
                {
                    double distance = SphericalUtils.computeDistance(point, currentItem.getPosition());
                    if (distance < minDistance){
                        if (!(distance < recentDistance)) {
                            lastDate = currentDate;
                            lastMarker = point;
                            tripStart = lastMarker;
                            altitude = pointAltitude;
                            itemDistance = 0;
                            skipped = 0;
                            anchor = tripStart;
                            continue;
                        }
                        recentDistance = distance;
                    }
                }
                double distance = SphericalUtils.computeDistance(point, anchor);
                // ignore jitter below 3 m and jumps too long for the points skipped so far
                if ( !(distance < 3.0) && !(distance > (skipped+1)*27) ) {
                    // This reads as (flag && currentItem != null) || tripStart != null. Distances
                    // are summed either while following or during a trip.
                    if (flag && currentItem != null || tripStart != null) {
                        // smooth coordinates 
                        if ( path != null ) {
                            // An offset of 0.0 means smoothing has not started yet, so it is
                            // seeded from the anchor. A coordinate or elevation that is exactly
                            // 0.0 is seeded again the same way.
                            latOffset = LocationSmoother.interpolate(latOffset == 0.0 ? anchor.latitude : latOffset, point.latitude, 0.5f);
                            lngOffset = LocationSmoother.interpolate(lngOffset == 0.0 ? anchor.longitude : lngOffset, point.longitude, 0.5f);
                            eleOffset = LocationSmoother.interpolate(
                                    eleOffset == 0.0 ? Math.round( Float.parseFloat(altitude) ) : eleOffset,
                                    Math.round( Float.parseFloat(pointAltitude) ),
                                    0.5f);
                            path.add( new TrackPoint(latOffset, lngOffset, eleOffset) );
                        }

                        itemDistance += distance;
                        if (tripStart != null) totalDistance += distance;
                        // A new marker needs at least 90 m of straight distance from the previous
                        // marker, not along the track.
                        if (!(SphericalUtils.computeDistance(lastMarker, point) < minDistance)) {
                            // Markers go only on indexes 15..29 of each block of 30 points. In the
                            // first half the anchor just moves on and markerPlaced is re-armed, so
                            // each block gets at most one direction marker.
                            if (j % 30 < 15) {
                                anchor = point;
                                markerPlaced = 0;
                                skipped = 0;
                                continue;
                            }
                            if (markerPlaced == 0){
                                // This is the raw altitude difference in metres since the last
                                // marker, not a ratio.
                                double slope = Float.parseFloat(pointAltitude) - Float.parseFloat(altitude);
                                long timeOffset;
                                if (doc.equals("gpx") && !currentDate.isEmpty() && !lastDate.isEmpty()) {
                                    recentDate = parseTimestamp(currentDate, dateFormat);
                                    timeOffset = recentDate - parseTimestamp(lastDate, dateFormat);
                                    // Durations are summed in milliseconds, only while a trip is
                                    // counted.
                                    if ( tripStart != null ) cardioDuration += timeOffset;
                                    lastDate = currentDate;
                                } else {
                                    timeOffset = 0;
                                }
                                float heading = (float)SphericalUtils.computeHeading(anchor, point);
                                // steeper ascents are drawn more opaque
                                markerOptions.position(point).rotation(heading).alpha((float)(1.0 - (slope + 90) * 0.5 / 180));
                                MapMarker marker = googleMap.addMarker(markerOptions);
                                if (marker != null) {
                                    String time;
                                    if (doc.equals("gpx") && recentDate > 0) {
                                        trackTime.setTimeInMillis(recentDate);
                                        // %tR formats the time as 24-hour HH:MM in the calendar's
                                        // default time zone.
                                        time = String.format("%tR", trackTime);
                                    } else {
                                        time = "";
                                    }
                                    marker.setTitle(time + (time.isEmpty() ? "" : " ")
                                            + getString(R.string.altitude) + (int)Float.parseFloat(pointAltitude)
                                            + getString(R.string.meter) + "("
                                            + (slope > 0 ? "+" : "") + getString(R.string.ascent)
                                            + (int)slope + ")");
                                    String distanceText = formatDistance(itemDistance, getString(R.string.meter), getString(R.string.kilometer));
                                    // Rounded to whole minutes, so 90000 ms shows as 2 minutes and
                                    // anything under 30000 ms shows nothing.
                                    int minutes = Math.round(timeOffset / 60000.0f);
                                    String snippet = getString(R.string.trail) + distanceText
                                            + (minutes > 0 ? "(" + minutes + getString(R.string.minute) + ")" : "");
                                    if (tripStart != null){ 
                                        String totalText = formatDistance(totalDistance, getString(R.string.meter), getString(R.string.kilometer));
                                        String duration = formatDuration(cardioDuration);
                                        snippet = snippet + " " + getString(R.string.trail_total) + totalText
                                                + (duration.isEmpty() ? "" : "(" + duration + ")");
                                    }
                                    marker.setSnippet(snippet);
                                    avgKmlOverlays.add(marker);
                                }
                                altitude = pointAltitude;
                                anchor = point;
                                lastMarker = anchor;
                                skipped = 0;
                                itemDistance = 0;
                                markerPlaced = 1;
                                continue;
                            }
                        }
                        anchor = point;
                        skipped = 0;
                        continue;
                    }
                    // start a new trip here
                    lastDate = currentDate;
                    altitude = pointAltitude;
                    tripStart = anchor;
                    cardioDuration = 0;
                    itemDistance = 0;
                    totalDistance = 0;
                    skipped = 0;
                    anchor = point;
                    lastMarker = anchor;
                    continue;
                }
                // Only points rejected by the distance filter count here. Points outside bounds or
                // with short coordinates do not.
                skipped++;
            }
        }
    }


    private void searchLocation( String searchText ){
        // Input that parses as coordinates is placed directly, without any lookup.
        LatLng latlng = parseLatLng( searchText );
        if ( latlng != null ){
            if ( touchOverlay != null ) touchOverlay.setTouched(true);
            addTopicMarker( latlng, searchText, null);
            return;
        }
        // A nonzero retryCount refreshes the network state first. Without editing and without a
        // data store, the search stops there.
        if ( retryCount > 0 ){
            updateNetworkState(false);
            if ( !canEdit && dataStore == null ) {
                ToastHelper.makeStyledToast(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // the device geocoder is tried first
        if (retryCount == 0) {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            try {
                List<Address> addressList = geocoder.getFromLocationName( searchText, 5);
                if (addressList != null) {
                    Log.d("Hello", addressList.toString());
                    if (!addressList.isEmpty()) {
                        showAddresses( addressList );
                        return;
                    }
                }
            } catch (IOException e) {
                Log.d("Hello", "Geocoder search exception:"+e.getMessage());
                // After an I/O failure retryCount stays above 0, so later searches skip the
                // geocoder.
                ++retryCount;
            }
            // An empty geocoder result with users shown turns into a nearby-users lookup instead.
            if (retryCount == 0 && showUsers) {
                fetchUsersNearby(searchText);
                return;
            }
        }
        // Without a data store the user is offered to name the point by hand.
        if (dataStore == null){
            ToastHelper.makeToast(this, R.string.no_point_found, Toast.LENGTH_LONG).show();
            showNameDialog(searchText);
            return;
        }

        searchPlace( searchText );
    }


    private void clearOverlays(String kmlid){
        SparseArray kmlMap = entryStore.getLayers(kmlid);
        if (kmlMap != null){
            for (int j=0; j<kmlMap.size(); j++){
                // Each collector's waypoints and routes are emptied in place before the map
                // entries are dropped.
                WaypointCollector i=(WaypointCollector)kmlMap.valueAt(j);
                i.waypoints.clear();
                for (int k=0; k<i.routes.size; k++){
                    ((ItemList)i.routes.get(k)).clear();
                }
                i.routes.clear();
            }
            kmlMap.clear();
        }
    }

    private void bindSubmitListener( AlertDialog dialog,
            EditText editText, DialogInterface dialogInterface )
    {
        // The click listener replaces the default button handling, so the dialog closes only when
        // onSearchSubmit dismisses it. getButton returns a button only after the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> onSearchSubmit(editText, dialog, view));
    }


    private void onAddButtonClick( double latitude, double longitude, View view ){
        LatLng latLng = new LatLng(latitude, longitude);
        addPlaceMarker( latLng, getString(R.string.no_name) );
    }
}
