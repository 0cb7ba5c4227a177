package cc.garlaro.garlaro11;

import mapoverlay.KmlOverlay;
import mapoverlay.MapLayer;
import mapcore.MapCallback;
import mapcore.MapController;
import launcher.ActivityLauncher;
import ajax.LoginCallback;
import ajax.LoginResponse;
import app.obredor.ObreDorConverter;
import mapui.ArLayerTask;
import mapui.LayerRegistry;
import app.elevation.LayerStore;
import app.elevation.ListAdapter;
import app.elevation.MapStateListener;
import http.RequestClient;
import kml.KmlLayerToggle;
import items.ItemList;
import geo.GeoGroup;
import geo.GeoPoint;
import info.InfoBox;
import render.ObjectFactory;
import render.Renderer;
import world.World;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.xml.parsers.DocumentBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import system.ArActivity;

public class MapsActivity2 extends AppCompatActivity
        implements MapCallback, MapStateListener {


    /**
     * Toasts with a black background and white text.
     */
    abstract static class ToastHelper {

	  static Toast makeToast(Context context, int resId, int duration) {
        return makeStyledToast(context, context.getString(resId), duration);
      }

	  static Toast makeStyledToast(Context context, String message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        View view = toast.getView();

        // getView can return null for plain text toasts on newer Android versions. The toast is
        // then shown unstyled.
        if (view != null) {
            view.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

            TextView text = view.findViewById(android.R.id.message);
            text.setTextColor(Color.WHITE);
        }
        return toast;
      }
    }



    /**
     * Holds the activity weakly, so a response that arrives after the activity is gone is dropped.
     */
    private class ByteStreamCallback extends LoginCallback {
        private final WeakReference activityRef;
        Map params;
        boolean applyOverlay;

        ByteStreamCallback(MapsActivity2 parent, Map params, boolean  o) {
            activityRef = new WeakReference(parent);
            this.params = params;
            this.applyOverlay = o;
        }

        @Override
        public void onResult(
                String url, Object result, LoginResponse response) {
            byte[] bytes = (byte[]) result;
            onBytesLoaded(url, bytes, response);
        }
        /**
         * markNeedRefresh runs for every non-null body, and the overlay is built only when
         * applyOverlay is set. A null body shows the response message instead.
         */
        public void onBytesLoaded(String url, byte[] bytes, LoginResponse response) {
            MapsActivity2 activity = (MapsActivity2) activityRef.get();
            if (activity == null) {
                return;
            }
            if (bytes != null) {
                Log.d("Hello", "連網航跡檔:"+url);
                markNeedRefresh(params);
                if (applyOverlay) {
                    activity.handleLoadedStream(bytes, params);
                }
            } else {
                Log.e("Hello", "Error load bytestream:"+url);
                ToastHelper.makeStyledToast(MapsActivity2.this, response.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    boolean shareMyLocation=true, showMyLoc=true;;
    MapController googleMap = null;
    private MarkerManager overlays;
    private SparseArray topicMarkers;
    HashMap userMarkers;

    private Set activeLayers;

    private ArrayList listItems;

    /**
     * Empty means no map, and is sent to the server as 0.
     */
    private String mapId="";
    Location lastLocation=null;
    KmlOverlay marker = null;

    Set selectedIds=null;
    private WaypointCollector recordingSession;
    int arMountWptCount;

    DocumentBuilder documentBuilder = null;
    private boolean canEdit=false;
    String userId="", userName="";
    boolean recording=false;

    /**
     * Starts at 1 so the first Bullhorn call checks the network. Each failed fetchLastActivity
     * adds one.
     */
    int retryCount=1;


    int mode;
    LayerRegistry layerRegistry;

    boolean showTopics =true, showUsers=true;

    private String selectedMapKey = "";

    List enabledLayerIds;


    private boolean autoCenter=true;
    LayerStore layerProvider;
    

    HashMap cache;
    
   

    RequestClient httpClient = null;
    
    private Snackbar snackbar = null;
    private final ActivityLauncher exportLauncher, filePickerLauncher, dirPicker;

    private boolean busy=false;
    private boolean mapReady = false;
    private boolean arLaunched = false;
    ListAdapter overlayManager;

    /**
     * Key of this device's own marker in userMarkers.
     */
    String guid = "noset";

    // Opens the AR view with the visible tracks, other users and topics placed around the camera
    private void launchArView() {
        // Stops with a message before any task is built.
        if (isArUnavailable()) {
            ToastHelper.makeStyledToast(this, getString(2131820598), Toast.LENGTH_LONG).show();
            return;
        }
        ArLayerTask task = new ArLayerTask(lastLocation) {
            @Override
            public void addWorldObjects(Renderer renderer, World world, ObjectFactory factory) {
                Location location = camera.getLocation();
                Log.d("Hello", "camera gpspos:" + location.toString() + "," + location.getAccuracy());
                LatLngBounds bounds = MapsActivity2.this.googleMap.getProjection().getVisibleRegion().latLngBounds;
                WaypointCollector collected = new WaypointCollector();
                // Track layers join only when their id is enabled, while stored layers below
                // always join.
                SparseArray trackLayers = MapsActivity2.this.layerRegistry.getLayers("track");
                if (trackLayers != null) {
                    for (int i = 0; i < trackLayers.size(); i++) {
                        if (MapsActivity2.this.enabledLayerIds.contains(trackLayers.keyAt(i))) {
                            collected.waypoints.addAll(((WaypointCollector) trackLayers.valueAt(i)).waypoints);
                            collected.tracks.addAll(((WaypointCollector) trackLayers.valueAt(i)).tracks);
                        }
                    }
                }
                SparseArray storedLayers = MapsActivity2.this.layerRegistry.getLayers("stored");
                if (storedLayers != null) {
                    for (int i = 0; i < storedLayers.size(); i++) {
                        collected.waypoints.addAll(((WaypointCollector) storedLayers.valueAt(i)).waypoints);
                        collected.tracks.addAll(((WaypointCollector) storedLayers.valueAt(i)).tracks);
                    }
                }
                ArActivity activity = (ArActivity) getActivity();
                // Waypoint objects are added only when there is something to show.
                if (collected.waypoints.count > 0 || collected.tracks.count > 0) {
                    world.add(WaypointCollector.buildWaypointObjects(collected, activity, camera, bounds, 16, MapsActivity2.this.arMountWptCount));
                }
                // The session needs a first track with at least one item. It shows while
                // recording, and otherwise only if cache holds no entry under its session key.
                if (MapsActivity2.this.recordingSession.tracks.count > 0
                        && ((ItemList) MapsActivity2.this.recordingSession.tracks.get(0)).count > 0) {
                    boolean showSession = MapsActivity2.this.recording;
                    if (!showSession) {
                        String key = MapsActivity2.this.buildSessionKey();
                        if (!MapsActivity2.this.cache.containsKey(key)) {
                            showSession = true;
                        }
                    }
                    if (showSession) {
                        world.add(WaypointCollector.buildTrackObject(MapsActivity2.this.recordingSession, activity, camera, null));
                    }
                }
                GeoPoint position = camera.getPosition();
                if (MapsActivity2.this.showUsers) {
                    GeoGroup userGroup = new GeoGroup();
                    try {
                        // A missing or malformed field throws and ends the loop for the remaining
                        // users. The users collected so far are still added to the world. Users
                        // without activity, lat or lon, or outside the visible region, are
                        // skipped.
                        for (Object value : MapsActivity2.this.userMarkers.values()) {
                            JSONObject user = (JSONObject) value;
                            if (!user.has("activity")) {
                                continue;
                            }
                            JSONObject userActivity = user.getJSONObject("activity");
                            if (userActivity.isNull("lat") || userActivity.isNull("lon")) {
                                continue;
                            }
                            double lat = userActivity.getDouble("lat");
                            double lon = userActivity.getDouble("lon");
                            if (!bounds.contains(new LatLng(lat, lon))) {
                                continue;
                            }
                            // Elevation defaults to 0 and is cut to a whole number, e.g. 812.9
                            // becomes 812.
                            int ele = userActivity.isNull("ele") ? 0 : (int) userActivity.getDouble("ele");
                            int uid = userActivity.isNull("user_id") ? 0 : userActivity.getInt("user_id");
                            String username = userActivity.isNull("username") ? "" : userActivity.getString("username");
                            String label;
                            if (username.isEmpty()) {
                                label = MapsActivity2.this.getString(2131821076);
                            } else {
                                // users without an id are marked as unconfirmed
                                label = username + (uid > 0 ? "" : "?");
                            }
                            // last_activity is required, and getLong throws when it is absent.
                            String lastSeen = MapsActivity2.this.formatTime(userActivity.getLong("last_activity"))
                                    + "(" + MapsActivity2.this.getString(2131820805) + ")";
                            GeoPoint userPoint = new GeoPoint(lat, lon, ele, label);
                            InfoBox info = userPoint.getInfo();
                            info.addLine(lastSeen);
                            // Users pass 3600 here and topics pass 2592000 (30 × 86400), so topic
                            // messages reach back 720 times as far.
                            String messages = MapsActivity2.this.recentMessages((SparseArray) user.get("msgs"), 3600L);
                            if (!messages.isEmpty()) {
                                info.addLine(messages);
                            }
                            double distance = position.distanceTo(userPoint);
                            float scale = activity.a(distance, 16);
                            Point anchor = activity.e(userPoint.getCoordinates(), label.length(), scale, distance, label, false);
                            factory.attachLabel(userPoint, activity, camera, "user", distance, scale, anchor, 16);
                            userGroup.add(userPoint);
                        }
                    } catch (JSONException ex) {
                        Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
                    }
                    world.add(userGroup);
                }
                if (MapsActivity2.this.showTopics) {
                    GeoGroup topicGroup = new GeoGroup();
                    try {
                        for (int i = 0; i < MapsActivity2.this.topicMarkers.size(); i++) {
                            JSONObject topic = (JSONObject) MapsActivity2.this.topicMarkers.valueAt(i);
                            double lat = topic.getDouble("lat");
                            double lng = topic.getDouble("lng");
                            // Topics use "lng", not the "lon" of user activities. A topic without
                            // lat or lng ends the loop for all later topics.
                            if (bounds.contains(new LatLng(lat, lng))) {
                                int ele = topic.has("ele") && !topic.isNull("ele") ? topic.getInt("ele") : 0;
                                String name = topic.isNull("name") ? "" : topic.getString("name");
                                String description = topic.isNull("ds") ? "" : topic.getString("ds");
                                GeoPoint topicPoint = new GeoPoint(lat, lng, ele, name);
                                InfoBox info = topicPoint.getInfo();
                                if (!description.isEmpty()) {
                                    info.addLine(description);
                                }
                                String messages = MapsActivity2.this.recentMessages((SparseArray) topic.get("msgs"), 2592000L);
                                if (!messages.isEmpty()) {
                                    info.addLine(messages);
                                }
                                double distance = position.distanceTo(topicPoint);
                                float scale = activity.a(distance, 16);
                                Point anchor = activity.e(topicPoint.getCoordinates(), name.length(), scale, distance, name, false);
                                factory.attachLabel(topicPoint, activity, camera, "topic", distance, scale, anchor, 16);
                                topicGroup.add(topicPoint);
                            }
                        }
                    } catch (JSONException ex) {
                        Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
                    }
                    world.add(topicGroup);
                }
            }
        };
        // Set just before the AR activity starts.
        arLaunched = true;
        ArActivity.h(this, task);
    }

    /**
     * Posts a message from a dialog. While retryCount is above zero the network state is refreshed
     * first, and the dialog opens only if editing is allowed.
     */
    public void Bullhorn(View view) {

        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit) return;
        }

        LayoutInflater inflater = getLayoutInflater();
        View postview = inflater.inflate(R.layout.bullhorn_dialog_layout, findViewById(R.id.bullhorn_dialog));
        EditText postText= postview.findViewById(R.id.postText);

        AlertDialog postDialog = new AlertDialog.Builder(MapsActivity2.this)
                .t(getString(R.string.bullhorndialog))
                .u(postview)
                .p(getString(R.string.postText), null)
                .k(getString(R.string.cancel), null)
                .a();
        // The send button is bound once the dialog is showing, through bindSendButton.
        postDialog.setOnShowListener(di -> bindSendButton(postDialog, postText, di));
        postDialog.show();
    }

    public void fetchLastActivity(){
        String url = "https://locationserver.example/garlaro/locationsrv/getLastActivity";

        Map params = new HashMap();
        // An empty map id is sent as the number 0.
        params.put("map_id", !mapId.isEmpty() ? mapId : 0);
        params.put("guid", guid);
        params.put("user_id", userId);
        params.put("username", userName);
        params.put("show_myloc", showMyLoc ? 1 : 0);
        // Coordinates go out only when sharing is on and a fix exists.
        if (shareMyLocation && lastLocation != null) {
            params.put("lat", lastLocation.getLatitude());
            params.put("lon", lastLocation.getLongitude());
            params.put("ele", lastLocation.getAltitude());
        }
        httpClient.postRequest(url, params, JSONObject.class
                , new LoginCallback() {
                @Override
                public void onResult(String url, Object response, LoginResponse loginResponse) {
                    JSONObject jsonObject = null;
                    if (response != null) {
                        jsonObject = (JSONObject) response;
                    }
                    handleJson(url, jsonObject, loginResponse);
                }
                
                public void handleJson(String tag, JSONObject jsonObject, LoginResponse loginResponse) {
                    // A null body counts as a network error and raises retryCount, which makes the
                    // next Bullhorn call recheck the network.
                    if (jsonObject != null) {
                        setLoading(true);
                        try {
                            if (jsonObject.getBoolean("succ")) {
                                Log.d("Hello", "getLA:"+jsonObject);
                                // The server's value overrides the local setting.
                                showMyLoc = (jsonObject.getInt("show_myloc")==1);
                                updateShowMyLocMenu(false);

                                String lastMessage = jsonObject.isNull("last_message") ? "" : jsonObject.getString("last_message");
                                int lastMessageTime = jsonObject.getInt("last_message_time");
                                Log.d("Hello", "last message:"+lastMessage);
                                if (!lastMessage.isEmpty()) {

                                    // The own marker is found by guid. Without it the message is
                                    // dropped.
                                    JSONObject marker = (JSONObject) userMarkers.get(guid);
                                    if (marker!=null) {
                                        try {
                                            SparseArray<String> messages = (SparseArray<String>) marker.get("msgs");
                                            // The message is stored only when the marker has no
                                            // messages yet. The info window is refreshed only if
                                            // it is open.
                                            if (messages.size() == 0 && messages.get(lastMessageTime) == null) {
                                                messages.put(lastMessageTime, lastMessage);
                                                if (MapsActivity2.this.marker != null) {
                                                    if (MapsActivity2.this.marker.isInfoWindowShown()) {
                                                        updateUserMarkerIcon(MapsActivity2.this.marker);
                                                    }
                                                }
                                            }
                                        } catch (JSONException ex) {

                                            Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
                                        }
                                    }
                                }

                            } else {
                                Log.d("Hello", "getMyLastActivity server error or empty");
                            }
                        } catch (JSONException ex) {
                            Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
                        }

                    } else {
                        Log.d("Hello", "getMyLastActivity network error");
                        retryCount++;
                    }
                }
            });
    }

    public void onListItemClicked(ArrayList list, int position) {
        Log.d("Hello", "listview item clicked:" + position);
        JSONObject item = (JSONObject) list.get(position);
        // optInt falls back to the alert icon, so a missing or non-number value also picks the
        // first message.
        if (item.has("ItemButton")) {
            ToastHelper.makeStyledToast(this,
                    getString(item.optInt("ItemButton", android.R.drawable.ic_dialog_alert)
                            == android.R.drawable.ic_dialog_alert ? 2131820566 : 2131820567), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Returns true when the layer is shown, rebuilt from cache, or a download was started, so true
     * does not mean anything is visible yet. The mapId parameter shadows the field: a non-empty
     * value takes the ground-overlay branch and an empty one the track branch.
     */
    public boolean loadMapLayer( int lid, String mapId, String maptitle, LatLngBounds llb) {
        SparseArray markers = overlays.groundOverlays;
        SparseArray tracks = overlays.kmlLayers;
        String mapUrl;
        InputStream is;
        KmlLayerToggle kmlLayer = null;
        boolean st=false;
        String path = "";
        // The user id becomes an extra path part only when set, e.g. /42 for user 42.
        if (!userId.isEmpty())
            path = File.separator + userId;


        if (!mapId.isEmpty()) {
            if (markers.indexOfKey(lid)>=0) {

                // Guarded so a layer shown again is listed only once.
                if (!overlays.shownOverlayIds.contains(lid))
                    overlays.shownOverlayIds.add(lid);
                ((MapLayer) markers.get(lid)).setVisible(true);
                st=true;
            } else {
                mapUrl = "https://" + getString(2131821033) + File.separator + getString(2131820836) + File.separator + getString(2131820758) + File.separator + getString(2131820729) + File.separator + lid + path;
                File file = httpClient.getCachedFile(mapUrl);
                if (file == null) {

                    // A started download counts as success. It uses the same 0.2 and 200 as the
                    // cached decode below.
                    downloadMapLayer(mapUrl, String.valueOf(lid), String.valueOf(lid), 1, "", "", llb, true, 0.2f, 200);
                    st=true;

                } else {

                    MapLayer mapLayer = decodeTile(llb, file, 0.2f, 200f, false);
                    if (mapLayer != null) {
                        Log.d("Hello", "連網地圖快取自:"+mapUrl);
                        markers.put(lid, mapLayer);

                        overlays.shownOverlayIds.add(lid);
                        st=true;
                    } else Log.d("Hello", "快取連網地圖，但產生oval失敗:"+mapUrl);
                }
            }
        } else {
            if (tracks.indexOfKey(lid)>=0) {

                // A failure here leaves st false, so the track is reloaded from cache or
                // downloaded below.
                try {

                    ((KmlLayerToggle) tracks.get(lid)).addLayerToMap();
                    googleMap.setLayerProvider(layerProvider);

                    List poi = (List) overlays.layerMarkers.get(lid);
                    if (poi != null) {
                        for (int i = 0; i < poi.size(); i++) {
                            ((KmlOverlay) poi.get(i)).setVisible(true);
                        }
                    }
                    poi = (List) overlays.layerPoiMarkers.get(lid);
                    if (poi != null) {
                        for (int i = 0; i < poi.size(); i++) {
                            ((KmlOverlay) poi.get(i)).setVisible(true);
                        }
                    }
                    if (!overlays.shownTrackIds.contains(lid))
                        overlays.shownTrackIds.add(lid);
                    st=true;
                } catch (Exception ex) {
                    Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
                }

            }
            // a track that could not be shown again is loaded from cache or downloaded
            if (!st && !maptitle.isEmpty()) {
                // Without a document builder a track that is not already loaded is not fetched,
                // and the method returns false.
                if (documentBuilder!=null) {
                    // The last path part is the user id, or -1 when userId is empty. For example,
                    // layer 7 with no user ends in /7/-1.
                    mapUrl = String.format("https://%s/%s/%s/%s/%s/%s", getString(2131821033), getString(2131820836), getString(2131820788), getString(2131820728), lid, !userId.isEmpty() ? userId : "-1");
                    File file = httpClient.getCachedFile(mapUrl);
                    if (file == null) {
                        // The fallback address adds /0/1 and is only looked up in the cache. A
                        // download always goes to mapUrl.
                        String fallbackUrl = String.format("https://%s/%s/%s/%s/%s/%s/0/1", getString(2131821033), getString(2131820836), getString(2131820788), getString(2131820728), lid, !userId.isEmpty() ? userId : "-1");
                        file = httpClient.getCachedFile(fallbackUrl);
                    }
                    if (file == null) {

                        Map params = new HashMap();
                        // These params go to markNeedRefresh and, since applyOverlay is true, to
                        // handleLoadedStream once bytes arrive. Both ids are the layer id.
                        params.put("mapId", lid);
                        params.put("submapId", lid);
                        params.put("mapGroup", 1);
                        params.put("llbounds", llb);

                        ByteStreamCallback sculls= new ByteStreamCallback (MapsActivity2.this, params, true);


                        // Requested as raw bytes, with file caching on and memory caching off.
                        sculls
                            .url(mapUrl)
                            .type(byte[].class )
                            .memCache(false)
                            .fileCache(true)

                        ;
                        httpClient.execute(sculls);
                        st=true;

                    } else {
                        try {
                            final int VT = 1, GPX = 2;
                            byte val = 0;
                            String s = detectFileType(file);
                            Log.d("Hello", "dynamic map from cache with gps type:" + s);
                            // Only a detected "gpx" type is converted to KML, with style 0. Every
                            // other result is read as KML as it is.
                            if (s.equals("gpx")) {
                                val = GPX;
                            } else val = VT;
                            switch (val) {

                                case GPX:
                                    InputSource inputSource = new InputSource(new InputStreamReader(new FileInputStream(file)));

                                    Document gpxDoc = documentBuilder.parse(inputSource);
                                    Document kmlDoc = ObreDorConverter.gpxToKmlWithStyle(gpxDoc, 0);
                                    is = ObreDorConverter.toInputStream(kmlDoc);


                                    kmlLayer = new KmlLayerToggle(googleMap, is, getApplicationContext());

                                    // The stream is closed right after the constructor, so
                                    // KmlLayerToggle must already have read what it needs while
                                    // being built. The plain KML case below relies on the same.
                                    is.close();
                                    kmlLayer.addLayerToMap();
                                    googleMap.setLayerProvider(layerProvider);
                                    break;

                                case VT:
                                    is = new FileInputStream(file);
                                    kmlLayer = new KmlLayerToggle(googleMap, is, getApplicationContext());
                                    is.close();
                                    kmlLayer.addLayerToMap();
                                    googleMap.setLayerProvider(layerProvider);
                                    break;


                            }
                        } catch (Exception ex) {
                            Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
                        }


                        if (kmlLayer != null) {
                            Log.d("Hello", "連網航跡快取自:"+mapUrl);
                            tracks.put(lid, kmlLayer);
                            overlays.shownTrackIds.add(lid);
                            st=true;
                        } else Log.d("Hello", "快取連網航跡，但產生kmllayer失敗:"+mapUrl);
                    }
                }
            }
        }
        return st;
    }



}
