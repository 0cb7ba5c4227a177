package cc.garlaro.garlaro11;
import layers.MbtilesDatabase;
import layers.MapLayer;

import callbacks.LoginCallback;
import callbacks.LoginResponse;
import http.RequestClient;
import maps.MapController;
import maps.MapCallback;
import results.ActivityLauncher;
import dialogs.LoadingDialog;
import imaging.ViewBitmaps;
import tileformats.TileFormats;
import tiles.TileLayer;
import tiles.TileFile;
import tiles.TileProvider;
import tiles.TileCodec;

import app.obredor.ObreDorConverter;
import app.elevation.MapStateListener;
import mapdata.LayerRegistry;
import app.elevation.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MapsActivity2 extends AppCompatActivity
        implements MapCallback,MapStateListener {
    private HashMap cachedFiles;
    private View loadingView;

    MapController googleMap = null;

    Location lastLocation = null;
    private LoadingDialog loadingDialog = null;
    SparseArray iconCache;
    LayerRegistry layerRegistry;
    ListAdapter listAdapter;
    HashMap cache;
    HashMap dataMap;
    int arMountWptCount;

    File demDir;
    Set selectedIds = null;
    MbtilesDatabase tileOverlay = null;

    DocumentBuilder documentBuilder = null;
    Document kmlDocument = null;
    XPath xPath;

    File appDirectory = null;

    String userId = "";
    String userName = "";
    MySupportMapFragment mapFragment = null;
    boolean recording = false;
    /**
     * 0 means the next waypoint load syncs with the server; any value above 0 means it loads
     * offline.
     */
    int retryCount = 1; //default is 1
    boolean showHillShading = false;
    int mode;

    private boolean autoCenter = true;

    RequestClient httpClient = null;

    LinkedHashMap layerNames = null;

    private boolean arLaunched = false;
    Uri photoUri = null;
    String guid = "noset";

    private final Handler uiHandler;
    private final ActivityLauncher gpsPermissionLauncher;
    private final ActivityLauncher resultLauncher;
    private final ActivityLauncher dirPicker;
    private final ActivityLauncher permissionLauncher2;
    private final ActivityLauncher backgroundLocationLauncher;

    private void loadWaypoints() {
        if(documentBuilder == null )
            return;

        //check the user custom file first
        InputSource is = null;
        // The user's own KML in the app folder wins; the bundled raw waypoint file is used only if
        // it is missing or cannot be opened.
        if(appDirectory != null ){
            File userFile = new File(appDirectory.getPath() + File.separator + getString(R.string.folder_kml)
                    +File.separator+getString(R.string.user_kml));
            if(userFile.exists()){
                try {
                    is = new InputSource(new FileReader(userFile));
                } catch (Exception e) {
                    Log.d ( "Hello", Objects.requireNonNull ( e.getMessage() ) );
                }
            }
        }

        if ( is==null ){
            InputStream raw = getResources ().openRawResource ( R.raw.user_waypoints );
            is = new InputSource (new InputStreamReader ( raw ));
        }
        try{
            kmlDocument =  documentBuilder.parse(is);
        }catch(Exception e){
            Log.d("Hello",Objects.requireNonNull(e.getMessage()));
        }
        // Nothing below runs unless a document with a root element was parsed.
        if(kmlDocument == null || kmlDocument.getDocumentElement() == null)
            return;

        // retryCount starts at 1, so the server sync below runs only after something has set it to
        // 0.
        if ( retryCount >0 ){
            updateNetworkState ( false );
        }

        // The custom pointer fetch and the removal upload below are sent one after the other
        // without waiting for each other, and both work on the same kmlDocument.
        if(retryCount == 0 ){
            Map param = new HashMap ();
            param.put ("guid",guid);
            httpClient.request ( "https://server.example/garlaro/locationsrv/getMyCustomPointers",
                    param,
                    JSONObject.class,
                    new LoginCallback () {
                        @Override
                        public void onResponse(String url, Object data, LoginResponse error) {
                            handleResponse ( url, (JSONObject) data,error );
                        }

                        public void handleResponse( String url, JSONObject data, LoginResponse error ){
                            if ( data != null ){
                                try {
                                    if ( data.getBoolean ( "succ" )) {
                                        //update records in memory replacing public entity with local owner
                                        JSONArray records = data.getJSONArray ( "data" );
                                        List<Integer> publicTimes = new ArrayList<> ();
                                        try {
                                            //collect the timestamp which is set as server record public
                                            for (int i = 0; i < records.length (); i++) {
                                                JSONObject temp = records.getJSONObject ( i );

                                                int timestamp = temp.getInt ( "timestamp" );
                                                int isOwnerPublic = temp.getInt ( "isPublic" );
                                                if ( isOwnerPublic == 1 )
                                                    publicTimes.add ( timestamp );

                                            }
                                        } catch (JSONException e) {
                                            Log.d ( "Hello", Objects.requireNonNull ( e.getMessage ()));
                                        }

                                        NodeList userPointers = null;
                                        try{
                                            userPointers = (NodeList) xPath.evaluate("//wpt[./type = 'user']", kmlDocument, XPathConstants.NODESET);
                                        }catch(Exception e){
                                            Log.d ("Hello",Objects.requireNonNull(e.getMessage ()));
                                        }
                                        if (  userPointers != null && userPointers.getLength() > 0 ){
                                            int updatePublicArray = 0;
                                            for (int j = 0; j < userPointers.getLength(); j++) {
                                                Element userPointer = (Element) userPointers.item(j);
                                                //get this waypoint timestamp to compare


                                                NodeList times = userPointer.getElementsByTagName ( "time" );

                                                // A waypoint with no time element gets a
                                                // Date.toString() value, which does not match the
                                                // pattern below, so parsing fails and that waypoint
                                                // is skipped.
                                                String dateUTCStr = times.getLength()>0?times.item ( 0 ).getTextContent ():new Date().toString ();
                                                SimpleDateFormat pointerDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                                                        Locale.getDefault());
                                                pointerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                                Date pointerDate = null;
                                                try {
                                                    pointerDate = pointerDateFormat.parse ( dateUTCStr);
                                                } catch (ParseException e) {
                                                    Log.d ( "Hello", Objects.requireNonNull ( e.getMessage ()));
                                                }

                                                if ( pointerDate != null ){
                                                    // Server timestamps are whole seconds, so the parsed
                                                    // time is cut to seconds before matching against
                                                    // publicTimes.
                                                    int ts = ( int ) ( pointerDate.getTime ()/1000);
                                                    if ( !publicTimes.contains ( ts ) ){
                                                        NodeList descList = userPointer.getElementsByTagName("desc");
                                                        // A missing desc element is created empty, and a
                                                        // desc text that is not JSON throws JSONException,
                                                        // which ends the loop for all remaining waypoints
                                                        // and goes straight to the finally block.
                                                        Element descElement = (Element) (descList.getLength() > 0 ? descList.item(0) : userPointer.appendChild(kmlDocument.createElement("desc")));
                                                        String descJson = descElement.getTextContent ();
                                                        JSONObject pointerDesc = new JSONObject ( descJson );
                                                        // A desc with no isPublic key counts as public, so
                                                        // it is flipped to private unless the server listed
                                                        // its timestamp as public.
                                                        boolean isPublic = pointerDesc.has ( "isPublic" )?
                                                                pointerDesc.getBoolean ( "isPublic" )
                                                                : true;
                                                        if ( isPublic ) {
                                                            pointerDesc.put ( "isPublic", false );
                                                            descElement.setTextContent ( pointerDesc.toString () );
                                                            // Used only as a changed-or-not flag; any flip sets
                                                            // it to 1, and the file is rewritten below only when
                                                            // it is non-zero.
                                                            updatePublicArray = +1;
                                                        }
                                                    }
                                                }

                                            }
                                            if ( updatePublicArray != 0 ){
                                                if(appDirectory != null)
                                                    ObreDorConverter.writeXmlToFile ( appDirectory.getPath() + File.separator
                                                            + getString(R.string.folder_kml)
                                                            + File.separator+getString(R.string.user_kml), kmlDocument );
                                            }
                                        }

                                    }else{
                                        Log.d ( "Hello","getMyCustomPointers but server error occurred" );

                                    }
                                } catch (JSONException e) {
                                    Log.d ( "Hello",Objects.requireNonNull ( e.getMessage () ) );
                                }finally {
                                    // Runs on both success and JSON failure, so the document is
                                    // always parsed on the UI thread once the server has answered.
                                    runOnUiThread ( () -> notifyDone () );
                                }
                            }else {
                                Log.d ( "Hello","getMyCustomPointer error,timeout or network error" );
                                // Any failure raises retryCount above zero, so later loads skip
                                // the server sync and parse the local document directly.
                                retryCount +=1;
                                runOnUiThread ( () -> notifyRetry () );
                            }
                        }

                        private void notifyDone() {
                            parseWaypointsFromDocument();
                        }

                        private void notifyRetry(){
                            parseWaypointsFromDocument();
                        }
                    }
            );



            NodeList regPointers = null;
            try {
                regPointers = (NodeList) xPath.evaluate ( "//wpt[./type = 'removed']", kmlDocument, XPathConstants.NODESET );
            }catch(Exception e){
                Log.d ( "Hello",Objects.requireNonNull ( e.getMessage () ) );
            }

            if ( regPointers!=null && regPointers.getLength ()>0 ){
                int removed = regPointers.getLength ();
                String removedResults [] = new String [removed];
                Node documentNode = kmlDocument.getDocumentElement();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                        Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                for ( int k =0 ;k<removed;k++ ){
                    Element waypoint = (Element) regPointers.item (k);

                    NodeList times = waypoint.getElementsByTagName ( "time" );
                    String dateUTCStr = times.getLength()>0?times.item ( 0 ).getTextContent ():new Date().toString ();

                    try {
                        Date date = dateFormat.parse ( dateUTCStr);
                        if ( date != null ){
                            // Each entry is "lat,lon,seconds"; entries are joined with single
                            // spaces into the spacetime parameter.
                            removedResults[k] = TextUtils.join ( ",", new String []{
                                    waypoint.getAttribute ( "lat" ),
                                    waypoint.getAttribute ( "lon" ),
                                    String.valueOf(date.getTime ()/1000)
                            } );
                        }
                    } catch (ParseException e) {
                        Log.d ( "Hello",Objects.requireNonNull ( e.getMessage () ) );
                    }

                    // Every waypoint typed 'removed' is detached, even when its time could not be
                    // parsed. It must be a direct child of the document element, or removeChild
                    // throws.
                    documentNode.removeChild ( waypoint );
                }

                // The guid put in earlier is dropped, so this request carries only spacetime.
                param.clear ();
                param.put ( "spacetime", TextUtils.join ( " ", removedResults ) );

                httpClient.request ( "https://server.example/garlaro/locationsrv/removeRemainCustomPointer",
                        param,
                        JSONObject.class,
                        new LoginCallback () {
                            @Override
                            public void onResponse(String url, Object data, LoginResponse error) {
                                handleResponse ( url, (JSONObject) data,error );
                            }

                            public void handleResponse( String url, JSONObject data, LoginResponse error ){
                                if ( data != null ){
                                    try {
                                        if ( !data.getBoolean ( "succ" ) ) {
                                            Log.d ( "Hello","removeRemainCustomPointer error:"+data.getString ( "msg" ) );
                                        }
                                    } catch (JSONException e) {
                                        Log.d ( "Hello",Objects.requireNonNull ( e.getMessage () ) );
                                    }
                                }else {
                                    Log.d ( "Hello","removeRemainCustomPointer network error" );
                                    // A failed upload also pushes later loads onto the offline
                                    // path.
                                    retryCount += 1;
                                }
                            }
                        }
                );
            }
        }else{
            parseWaypointsFromDocument();
        }

    }

    private String findLastRecord(){
        if ( appDirectory == null )
            return "";
        String dirPath = appDirectory.getPath() + File.separator
                + getString(R.string.folder_kml) + File.separator;
        String filePath = "";
        // While recording, the live export file is preferred; otherwise the path saved under
        // lastRecord is used if that file still exists. Returns "" when neither exists or there is
        // no app directory.
        if ( recording ){
            String currentRecordExportName = getString(R.string.current_record_export);
            File currentRecord = new File ( dirPath + currentRecordExportName );
            if ( currentRecord.exists () ){

                filePath = dirPath + currentRecordExportName;

            }
        }

        if ( filePath.isEmpty () ){

            SharedPreferences prefs = getSharedPreferences("cc.garlaro.garlaro11.prefs", MODE_PRIVATE);
            String lastRecordFile = prefs.getString("lastRecord","");
            if ( !lastRecordFile.isEmpty() && new File ( lastRecordFile ).exists () ){
                filePath = lastRecordFile;
            }
        }

        return filePath;
    }

    private void saveCustomPointer( View v, SharedPreferences.Editor editor
            , EditText et, String defaultName, Date dt ,
                                    AlertDialog dialog, View setButton) {
        List<PointF> points = mapFragment.getOverlayItems();

        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Log.d("Hello", "points size:" + points.size()
        ); //should be 2

        // The first two overlay points are start and end; fewer than two throws.
        float x1 = points.get(0).x;
        float y1 = points.get(0).y;

        float x2 = points.get(1).x;
        float y2 = points.get(1).y;

        float distx = x2 - x1;
        float disty = y2 - y1;

        float degree = 0;
        boolean isAnchorStart = R.id.type_anchor_start == ((RadioGroup) v.findViewById(R.id.pin_type)).getCheckedRadioButtonId();
        editor.putBoolean("IsAnchorStart", isAnchorStart);
        // Screen to map by linear interpolation across the visible bounds, using full display
        // size. Example: height 2000, y 500, NE lat 10, SW lat 8 gives 10 - 2 * 500 / 2000 = 9.5.
        // The start point anchors the pin when type_anchor_start is checked, otherwise the end
        // point.
        double lat = isAnchorStart ? (bounds.northeast.latitude - (bounds.northeast.latitude - bounds.southwest.latitude) * y1 / height)
                : (bounds.northeast.latitude - (bounds.northeast.latitude - bounds.southwest.latitude) * y2 / height);
        double lng = isAnchorStart ? (bounds.southwest.longitude + (bounds.northeast.longitude - bounds.southwest.longitude) * x1 / width)
                : (bounds.southwest.longitude + (bounds.northeast.longitude - bounds.southwest.longitude) * x2 / width);

        // A vertical line has no atan value; screen y grows downward, so positive disty gives 90.
        // disty of 0 with distx 0 gives -90.
        if (distx == 0) {
            degree = disty > 0 ? 90 : -90;
        } else {
            degree = (float) Math.round(Math.toDegrees(Math.atan(disty / distx)));
        }

        // atan only covers -90 to 90, so leftward lines are shifted by 180. Example: distx -10,
        // disty 10 gives atan(-1) = -45, plus 180 = 135.
        if (distx < 0)
            degree = degree + (disty > 0 ? 1 : -1) * 180;

        // Length in screen pixels, rounded. Example: 3 by 4 gives 5.
        float distance = (float) Math.round(Math.sqrt(distx * distx + disty * disty));

        // An empty name field falls back to defaultName.
        String label = et.length() == 0 ? defaultName : et.getText().toString();
        boolean isPublic = ((RadioGroup) v.findViewById(R.id.display_config)).getCheckedRadioButtonId()
                == R.id.go_public;
        // Anchor type and public choice are stored so the dialog can reuse them.
        editor.putBoolean("IsCustomPointerPublic", isPublic);
        editor.apply();

        addTrackMarker(label,
                ((EditText) v.findViewById(R.id.descriptionPointer)).getText().toString(),
                dt.getTime(), new LatLng(lat, lng)
                , distance, degree, isAnchorStart, isPublic, userName, true);

        addCustomPointer(label, ((EditText) v.findViewById(R.id.descriptionPointer)).getText().toString()
                , dt.getTime(), new LatLng(lat, lng), distance, degree, isAnchorStart, isPublic, userId, userName, null);

        // The overlay is reloaded after the marker and pointer exist, then the dialog closes.
        mapFragment.reloadOverlay();
        dialog.dismiss();
    }

    private void checkCameraPermission() {
        // Runtime permissions exist from API 23; below that the camera permission is granted at
        // install, so the AR view starts directly.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(android.Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            backgroundLocationLauncher.launch(android.Manifest.permission.CAMERA);
        } else {
            launchArView();
        }
    }

    /**
     * Created once; later calls keep the first dialog and view.
     */
    private void ensureLoadingDialog(){
        if ( loadingDialog != null )
            return;

        loadingDialog = new LoadingDialog ( this );
        loadingView = getLayoutInflater ().inflate ( R.layout.loading_view, findViewById ( R.id.base_layout  ) );
        loadingDialog.setView ( loadingView );

        loadingDialog.setBackgroundResource ( android.R.color.transparent );

    }

    private Bitmap renderLabel(String label, int labelColor, int theColor, float textsize, int attributes) {

        TextView tv = new TextView(this);

        tv.setText(label);

        tv.setTextColor(labelColor);

        tv.setTextSize ( textsize );

        // attributes is a bit mask: 1 background color, 2 bold, 4 shadow. Example: 5 gives
        // background and shadow. theColor is a color resource id, and textsize is in sp.
        if ((attributes & 1) == 1)
            tv.setBackgroundColor(ContextCompat.getColor(getBaseContext(), theColor));
        if ((attributes & 2) == 2)
            tv.setTypeface(null, Typeface.BOLD);
        if ((attributes & 4) == 4)
            tv.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);

        return ViewBitmaps.toBitmap(tv);
    }

    private void setConfirmListener(AlertDialog dialog, View view, SharedPreferences.Editor editor, EditText et, String defaultName, Date dt, DialogInterface _dialog) {
        // AlertDialog.getButton returns null until the dialog is shown, so this must be called
        // after show(). Replacing the click listener stops the automatic dismiss;
        // saveCustomPointer closes the dialog itself.
        Button btncancel = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCustomPointer(view, editor, et, defaultName, dt, dialog, v);
            }
        });
    }

    private void takePhoto() {

        // Same API 23 rule as the camera check; the photo starts only once the permission is held.
        if(Build.VERSION.SDK_INT >= 23 && checkSelfPermission( Manifest.permission.CAMERA )
                != PackageManager.PERMISSION_GRANTED){
            permissionLauncher2.launch(Manifest.permission.CAMERA);
        }else {
            photoUri = createPhotoUri();
            if(photoUri != null){
                // Set before launching, and only when a photo Uri could be created.
                arLaunched = true;
                dirPicker.launch(photoUri);
            }
        }
    }

    private void initMapTypes(){
        // Built only once.
        if ( layerNames != null )
            return;


        // Insertion order is kept, so the map types list in this order. Keys are fixed
        // identifiers, values are localized labels.
        layerNames = new LinkedHashMap ();


        layerNames.put("NoMap", getString ( R.string.map_type_no_map ));

        layerNames.put ( "Google_Map",getString ( R.string.map_type_roadmap ));
        layerNames.put ( "Google_Terrain",getString ( R.string.map_type_terrain ));
        layerNames.put ( "Google_SatelliteMap",getString ( R.string.map_type_satellite ));
        layerNames.put ( "Google_Traffic",getString ( R.string.map_type_traffic ));

    }

    private  TileLayer loadTileSource(){
        TileLayer TileLayer = null;
        // Returns null unless demDir exists and hill shading is on; a built layer starts disabled.
        // demDir must be non-null.
        if(demDir.exists() && this.showHillShading) {
            TileFile tileProers = new TileFile ( demDir );
            TileProvider provider = new TileProvider(tileProers,new TileCodec(),TileFormats.DEFAULT);
            provider.setCacheEnabled(true);
            TileLayer = new TileLayer(provider);
            TileLayer.disable();
        }
        return TileLayer;
    }

    private void putFileMapping( String url, String cacheFilePath ){
        File file = httpClient.getCachedFile ( url );
        // Nothing is recorded when the client has no cached file for the url.
        if(file != null){
            cachedFiles.put(file.getPath(), cacheFilePath);
        }
    }

    private void applyWaypointCheck(Element waypoint, boolean isChecked, int resourceId, String displayName) {
        final String waypointId = waypoint.getAttribute("id");

        // Ids need a prefix character and at least one more character; a non-numeric remainder
        // throws NumberFormatException.
        if (waypointId.length() < 2) {
            return;
        }

        //remove the prefix
        int fileId = Integer.parseInt(waypointId.substring(1));

        MapLayer layer = (MapLayer) layerRegistry.findLayer(displayName,fileId);

        // Only checking a layer that is not loaded yet posts message 5 with the resource and file
        // ids; unchecking a missing layer does nothing.
        if (layer != null) {
            layer.setChecked(isChecked);

            if (isChecked) {
                TextView show_poi = (TextView) findViewById(R.id.filePlaying);
                show_poi.setText(String.format("%s:%s", getString(R.string.play_track), waypoint.getAttribute("name")));
            }
        } else if(isChecked){
            Message msg = uiHandler.obtainMessage ( 5 );
            msg.arg1 = resourceId;
            msg.arg2 = fileId;
            uiHandler.sendMessage ( msg );
        }



    }

    private void ensureMap(){
        // Created lazily once and kept afterwards.
        if ( cache != null )
            return;

        cache = new HashMap ();
    }

    /**
     * _date is in seconds. Days are counted between local midnights, so yesterday at 23:10 gives
     * the yesterday text followed by "23:10"; today gives only the 24-hour time.
     */
    private String formatRelativeTime(long _date){
        GregorianCalendar date = new GregorianCalendar();
        date.setTimeInMillis(_date*1000);//seconds to milliseconds

        GregorianCalendar temp = new GregorianCalendar();
        temp.setTimeInMillis( System.currentTimeMillis() );

        GregorianCalendar today = new GregorianCalendar (temp.get(Calendar.YEAR),temp.get(Calendar.MONTH),temp.get(Calendar.DAY_OF_MONTH) );
        GregorianCalendar thatday = new GregorianCalendar (date.get(Calendar.YEAR),date.get(Calendar.MONTH),date.get(Calendar.DAY_OF_MONTH) );
        long duration = ( today.getTimeInMillis() - thatday.getTimeInMillis() )/(24 * 60 * 60 * 1000);

        String relativeday;
        if ( duration == 0 )
            relativeday = "";
        else if (duration == 1) {
            relativeday = getString(R.string.yesterday);
        }else {
            relativeday = duration + getString(R.string.days_ago);
        }
        return relativeday + String.format("%tR",date);
    }

}
