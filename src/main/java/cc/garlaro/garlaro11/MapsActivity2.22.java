package cc.garlaro.garlaro11;

import mapmodel.BitmapDescriptors;
import mapmodel.GroundOverlayOptions;
import mapmodel.KmlOverlay;
import mapmodel.MapLayer;
import mapmodel.MarkerOptions;
import mapcore.CameraUpdateFactory;
import mapcore.MapCallback;
import mapcore.MapController;
import app.elevation.LayerRegistry;
import app.elevation.ListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import http.RequestClient;
import httpcallback.LoginCallback;
import httpcallback.LoginResponse;
import launcher.ActivityLauncher;
import geo.SphericalUtils;
import route.PointList;
import geom.TrackPoint;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class MapsActivity2 extends AppCompatActivity implements MapCallback, MapStateListener {
    private static final String SRV_LOC_RECEIVE  = "https://server.example/app/locationsrv/receive";
    private static final String SRV_REMOVE_ACTIVITY  = "https://server.example/app/locationsrv/removeUserActivity";
    private static final String SRV_SHOW_MY_LOC    = "https://server.example/app/locationsrv/showmyloc";

    // Overlay mode identifiers
    private static final int       MODE_TOPICS   = 2;

    private final Handler handler;

    LayerRegistry layerRegistry;
    ListAdapter listAdapter;

    private WaypointCollector waypointCollector;

    private SparseArray topicMarkers;
    private HashMap markerTopicIds;
    HashMap userMarkers;
    private MarkerManager markerManager;

    private final Integer[] optionMenuIds;

    int mode;
    boolean shareMyLocation = true;
    boolean showMyLoc = true;

    boolean autoSwitchMap = false;

    MapController googleMap = null;
    private boolean mServiceBound = false;

    // 記錄上次的位置
    Location lastLocation = null;
    KmlOverlay marker = null;
    private KmlOverlay selectedMarker = null;
    // 預設縮放層級
    float zoomLevel = 16;

    Set selectedIds = null;     // 狀態：已選取 ID
    Document kmlDocument = null;
    private boolean canEdit = false;
    String userId = ""; // 目前登入 user

    MapProvider touchOverlay = null;

    MySupportMapFragment mapFragment = null;
    boolean recording = false;
    LatLng lastTrackPoint = null;
    int retryCount = 1;
    private ArrayList itemIds;
    private ArrayList itemList2 = null;
    private String selectedMapCode = "";   // UI顯示的mapcode（選中的 mapcode）;
    // 是否開啟「自動置中」
    private boolean autoCenter = true;
    LatLng lastPoint = null;
    Menu optionsMenu = null;
    RequestClient httpClient = null;
    private Snackbar snackbar = null;
    private boolean mapReady = false;
    String guid = "noset";
    private String currentMap = "";
    private String currentMapId = "";

    private final ActivityLauncher settingsLauncher;
    private final ActivityLauncher permissionLauncher;

    private int selectedWeatherIndex = -1;
    private MapLayer pendingOverlay = null;

    @Override
    public void onLayerReady() {
        mapFragment.setSnapMarker(false);

        ((RequestClient) httpClient.findView(R.id.glTouchView)).setColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));

        // Posted, so the dialog opens after this callback has returned, with snapping off and the
        // touch view already transparent.
        handler.post(this::showNewTrackDialog);
    }

    private static class CoordPair {
        double coordX, coordY;

        /**
         * Both strings must be numeric; parseDouble throws otherwise.
         */
        CoordPair(String x, String y) {
            coordX = Double.parseDouble(x);
            coordY = Double.parseDouble(y);
        }
    }

    /**
     * Maps a picture of width × height pixels onto the globe from two reference points, each known
     * both as a pixel (userleft, userright) and as a coordinate (leftCoord, rightCoord, X =
     * longitude, Y = latitude). Example: pixels (100,100) and (300,300) with coordinates (120.0,
     * 24.0) and (120.2, 23.8) give 0.001 degrees per pixel in X and -0.001 in Y, so adjX = 119.9,
     * adjY = 24.1, and a 1000 × 800 picture spans longitude 119.9 to 120.9 and latitude 23.3 to
     * 24.1.
     */
    LatLngBounds computeBounds(CoordPair userleft, CoordPair userright, CoordPair leftCoord, CoordPair rightCoord, int width, int height) {
        double coordinateRatioX = userright.coordX - userleft.coordX;
        double coordinateRatioY = userright.coordY - userleft.coordY;

        // Reference points closer than 5 pixels on either axis are rejected, because the division
        // by the pixel span would blow up small picking errors. The sign of the span is ignored
        // here, so reversed points still pass.
        if (Math.abs(coordinateRatioX) < 5 || Math.abs(coordinateRatioY) < 5) return null;

        double coordinateDiffX = rightCoord.coordX - leftCoord.coordX;
        double coordinateDiffY = rightCoord.coordY - leftCoord.coordY;

        // 由兩組像素點與座標點做線性換算，求出整張圖的經緯度邊界
        double adjX = leftCoord.coordX - coordinateDiffX / coordinateRatioX * userleft.coordX;
        double adjY = leftCoord.coordY - coordinateDiffY / coordinateRatioY * userleft.coordY;
        double boundXMax = adjX + width * coordinateDiffX / coordinateRatioX;
        double boundYMax = adjY + height * coordinateDiffY / coordinateRatioY;
        LatLngBounds bounds = null;
        try {
            // The southwest corner is (boundYMax, adjX), which assumes latitude falls as the pixel
            // row grows. If the reference points make it rise instead, LatLngBounds throws, and
            // the caller gets null just as with too-close points.
            bounds = new LatLngBounds(new LatLng(boundYMax, adjX), new LatLng(adjY, boundXMax));
        } catch (Exception ex) {
            Log.d("Hello", "Bound error");
        }
        return bounds;
    }

    public void onOpenTrackFailed(int error, String path) {
       Log.d("Hello", "FailOpenTrack error type:" + error + " filename:" + path);
        ToastHelper.makeStyledToast(this, getString(R.string.fail_to_open) + ":" + error, Toast.LENGTH_SHORT).show();
    }

    public void onRecordingSaveFailed() {
        Log.d("Hello", "Fail to save recording");
        ToastHelper.makeStyledToast(this,  getString(R.string.fail_to_save), Toast.LENGTH_SHORT).show();
        // The flag and the icon are reset only if a recording was running.
        if(recording) {
            recording = false;
            updateFavoriteIcon(false);
        }
    }

    public void onLocationChanged(Location location, long time, long fullDistance, int spd, int avg, boolean fromSvr) {
        if (googleMap == null) return;

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        double ele = location.getAltitude();
        LatLng pt = new LatLng(lat, lng);
        Log.d("Hello", "onLocationChanged:" + lat + "," + lng + "," + ele + "," + location.getAccuracy());

        // The first fix creates this device's own marker, hidden, and stores it in userMarkers
        // under guid with style 9. The loop further down skips this entry.
        if(marker == null) {    // 首次取得位置
            // 第一次定位
            Log.d("Hello", "init mylocMarker");
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(pt)           // 設定位置
                    .visible(false)
                    );
            JSONObject markerobj = new JSONObject();
            try {
                markerobj.put("marker", marker);
                markerobj.put("msgs", new SparseArray());
                markerobj.put("style", 9);
                userMarkers.put(this.guid, markerobj);
            } catch (JSONException e) {
                String err = e.getMessage();
                Objects.requireNonNull(err);
                Log.d("Hello", err);
            }
            updateUserMarkerIcon(marker);
        }
        else
        {
            Log.d("Hello", "MylocMarkerIcon Location Changed:" + lat + "," + lng);
            updateUserMarkerIcon(marker);
            marker.setPosition(pt);
        }

        // 畫軌跡
        if (lastLocation == null) {
            // 第一筆定位，初始化最後位置
            if(lastTrackPoint != null) {
                Log.d("Hello", "on location changed lastTrkpt:" + lastTrackPoint);
                addRecordingLine(lastTrackPoint, pt);
            }
            lastPoint = pt;
            if(recording) {
                // While recording, routes must already hold at least one PointList; the point goes
                // into the last one.
                PointList routes = waypointCollector.routes;
                ((PointList) routes.get(routes.size - 1)).addPoint(new TrackPoint(lat, lng, ele));
            }
            // 第一次定位時把鏡頭移過去 (注意:僅最初 mLastLoc == null 時才會執行)

            if ((!currentMapId.isEmpty() && !recording) || (!selectedMapCode.isEmpty() && autoCenter)) {
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
            } else {
                moveCameraZoom(pt, zoomLevel);
            }
        } else {
            // 非第一次 (已經有上一個位置記錄)
            if(fromSvr) {
                Log.d("Hello", "mLastptPolyline is null:" + (lastPoint == null) + "," + pt);
                if (lastPoint != null)
                    addRecordingLine(lastPoint, pt);
                lastPoint = pt;
                if(recording) {
                    PointList routes = waypointCollector.routes;
                    ((PointList) routes.get(routes.size - 1)).addPoint(new TrackPoint(lat, lng, ele));
                }
            }

            if (touchOverlay != null && !touchOverlay.isAvailable())
                moveCamera(pt);
        }
        // Only style 15 entries get a distance, measured to their "activity" lat/lon. Entries of
        // any other style are left untouched.
        for (Object userEntry : userMarkers.keySet())
        {
            String usr = (String)userEntry;
            if(usr.equals(this.guid)) continue;
            JSONObject markerobj = (JSONObject) userMarkers.get(usr);
            if(markerobj == null) {
                Log.d("Hello", "try to change distance on an invalid UserMarker:" + usr);
                continue;
            }
            try {
                int style = markerobj.getInt("style");
                switch (style) {
                    case 15:
                        JSONObject searchobj = markerobj.getJSONObject("activity");
                        LatLng pos = new LatLng(searchobj.getDouble("lat"), searchobj.getDouble("lon"));
                        searchobj.put("distance", SphericalUtils.computeDistance(pt, pos));
                        updateUserMarkerIcon((KmlOverlay) markerobj.get("marker"));
                        break;
                }
            } catch (JSONException e) {
                String err = e.getMessage();
                Objects.requireNonNull(err);
                Log.d("Hello", err);
            }
        }

        if(selectedMarker != null) {
            // markerTopicIds maps a marker to an Integer topic id, which is the key in
            // topicMarkers. The icon is refreshed only for style 11 topics.
            Object topicId = markerTopicIds.get(selectedMarker);
            if(topicId != null) {
                JSONObject topicobj = (JSONObject) topicMarkers.get((int)topicId);
                if(topicobj != null) {
                    try {
                        topicobj.put("distance", SphericalUtils.computeDistance(pt, new LatLng(topicobj.getDouble("lat"), topicobj.getDouble("lng"))));
                        if(topicobj.getInt("style") == 11)
                            updateUserMarkerIcon(selectedMarker);
                    } catch (JSONException e) {
                        String err = e.getMessage();
                        Objects.requireNonNull(err);
                        Log.d("Hello", err);
                    }
                }
                else Log.d("Hello", "try to change distance on an invalid TopicMarker");
            }
        }

        // The snackbar text is rewritten only for server fixes and only while it is showing.
        if (fromSvr && snackbar != null && snackbar.isShown()) {
            if(recording) {
                String dist = formatDistance(fullDistance, getString(R.string.suffix_km) , getString(R.string.suffix_mile));
                String dur = formatDuration(time);
                String messageSpeedAltitude =
                        "" + getString(R.string.duration) + ":" + (dur.isEmpty() ? "0" : dur) + " " +
                        getString(R.string.distance) + ":" + dist + " " +
                        getString(R.string.speed) + ":" + spd + getString(R.string.suffix_km) + " " +
                        getString(R.string.speed_avg) + ":" + avg + getString(R.string.suffix_km);
                snackbar.setText(messageSpeedAltitude);
                snackbar.setAction("", null);
            }
            else {
                String providerName = location.getProvider();
                DecimalFormat df = new DecimalFormat("#.######");
                String latStr = df.format(lat);
                String lngStr = df.format(lng);
                if (LocationManager.GPS_PROVIDER.equals(providerName))
                    providerName = getString(R.string.provider_gps);
                else if (LocationManager.NETWORK_PROVIDER.equals(providerName))
                    providerName = getString(R.string.provider_network);
                else providerName = getString(R.string.no_provider);
                String messageLocProvider =
                        "" + providerName + ": " + latStr + ", " + lngStr + " " +
                        getString(R.string.elevation) + (int) location.getAltitude() + "m";
                snackbar.setText(messageLocProvider);
                snackbar.setAction("", null);
            }
        }
        // Other fixes set lastLocation only when it is still null. They never upload or trigger a
        // map switch.
        if (!fromSvr) {
            if(lastLocation == null) lastLocation = location;
            return;
        }

        lastLocation = location;
        // Upload happens only when retryCount is 0. It starts at 1 and is raised by failures in
        // the other requests, not by failures here.
        if(retryCount == 0 && shareMyLocation) {
            Map<String, Object> params = new HashMap<>();
            // map_id goes out as the id string, or as the number 0 when no map is open.
            params.put("map_id", !currentMapId.isEmpty() ? currentMapId : Integer.valueOf(0));
            params.put("lat", lat);
            params.put("lon", lng);
            params.put("ele", ele);
            params.put("guid", guid);
            params.put("user_id", userId);

            httpClient.post(SRV_LOC_RECEIVE, params, JSONObject.class, new LoginCallback() {
                @Override
                public void onResponse(String requestId, Object result, LoginResponse error) {
                    processResp(requestId, (JSONObject) result, error);
                }

                public void processResp(String method, JSONObject result, LoginResponse error) {
                    if (result != null) {
                        try {
                            if (result.getBoolean("succ")) {
                                Log.d("Hello", "after received:" + result);
                            } else {
                                Log.d("Hello", "receive my location database error");
                            }
                        } catch (JSONException e) {
                            String err = e.getMessage();
                            Objects.requireNonNull(err);
                            Log.d("Hello", err);
                        }
                    } else {
                        Log.d("Hello", "receive my location network error");
                    }
                }
            });
        }
        // Looks for a nearby map only when not recording, auto switch is on and no map is loaded.
        if (!recording && autoSwitchMap && currentMap.isEmpty())
            findNearbyMap(location);
    }

    private class ByteStreamCallback extends LoginCallback {
        /**
         * Holds the activity weakly so that a pending download does not by itself keep it alive.
         * When it has been collected, the result is dropped.
         */
        private final WeakReference activityRef;
        Map params;
        boolean applyOverlay;

        ByteStreamCallback(MapsActivity2 activity, Map params, boolean applyOverlay) {
            activityRef = new WeakReference<>(activity);
            this.params = params;
            this.applyOverlay = applyOverlay;
        }

        @Override
        public void onResponse(String method, Object result, LoginResponse error) {
            processResp(method, (byte[]) result, error);
        }

        public void processResp(String url, byte[] is, LoginResponse error) {
            // Get a reference to the activity if it is still there
            MapsActivity2 activity = (MapsActivity2) activityRef.get();
            if (activity == null) return;
            if (is != null) {
                Log.d("Hello", "連網航跡檔:" + url);
                // Runs for every successful download, even when applyOverlay is false.
                markNeedRefresh(this.params);

                // 下載圖片以後加到地圖上
                if(this.applyOverlay)
                    activity.handleLoadedStream(is, this.params);

            } else {
                Log.e("Hello", "Error load bytestream:" + url);
                // A null result is taken to come with a non-null error.
                ToastHelper.makeStyledToast(MapsActivity2.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class BitmapLoadCallback extends LoginCallback {
        private final WeakReference activityRef;
        Map params;
        boolean showOnLoad;

        BitmapLoadCallback(MapsActivity2 activity, Map params, boolean showOnLoad) {
            activityRef = new WeakReference<>(activity);
            this.params = params;
            this.showOnLoad = showOnLoad;
        }

        @Override
        public void onResponse(String method, Object result, LoginResponse error) {
            processResp(method, (Bitmap) result, error);
        }

        public void processResp(String url, Bitmap bitmap, LoginResponse error) {
            // Get a reference to the activity if it is still there
            MapsActivity2 activity = (MapsActivity2) activityRef.get();
            if (activity == null) return;
            if (bitmap != null) {
                Log.d("Hello", "連網地圖:" + url);
                // Runs on every successful load, even when showOnLoad is false.
                markNeedRefresh(this.params);

                // 下載圖片以後加到地圖上
                if (this.showOnLoad)
                    addBitmapOverlay(bitmap, this.params);
            } else {
                Log.e("Hello", "Error load bitmap:" + url);
                ToastHelper.makeStyledToast(MapsActivity2.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void addBitmapOverlay(Bitmap controlBitmap, Map params) {
        // 記憶體限制，避免 OutOfMemory
        float imageLoadrefQuota = (Runtime.getRuntime().maxMemory() - ((float) Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 3.0F;
        // Counts 4 bytes per pixel. A 2000 × 1500 bitmap counts as 12,000,000 bytes and is refused
        // when less than about 36 MB of headroom is left.
        float imagesize = 4 * controlBitmap.getHeight() * controlBitmap.getWidth();
        Log.d("Hello",  "createOverlayAfterOnlineLoading imagesize:" + imagesize + " available " + imageLoadrefQuota);
        if(imagesize > imageLoadrefQuota) {
            Log.d("Hello",  "createOverlayAfterOnlineLoading image too large:" + imagesize + " > " + imageLoadrefQuota);
            ToastHelper.makeStyledToast(this, getString(R.string.dim_too_large), Toast.LENGTH_SHORT).show();
            // On this path the bitmap is not recycled and no overlay is added.
            return;
        }

        int mapAttriType = -1, mapId=-1, seqId=-1;
        String mapid_s = "";
        // Passed as transparency, so the default 0.2 draws the image at 80% opacity.
        float opacity=0.2f;        // 調透明的fade
        int zIndex=200;
        LatLngBounds bound = null;

        // The values in params are unboxed by cast. mapId, submapId, mapGroup and zIndex must be
        // Integer and transpancy must be Float; any other boxed type throws ClassCastException.
        if(params.containsKey("mapId")) {
            Object idobj = params.get("mapId");
            if(idobj != null) mapId = (int)idobj;
        }
        if(params.containsKey("submapId")) {
            Object idobj = params.get("submapId");
            if(idobj != null) seqId = (int)idobj;
        }
        if(params.containsKey("mapGroup")) {
            Object idobj = params.get("mapGroup");
            if(idobj != null) mapAttriType = (int)idobj;
        }
        if(params.containsKey("type"))
            mapid_s = (String)params.get("type");
        if(params.containsKey("bound"))
            bound = (LatLngBounds) params.get("bound");

        if(params.containsKey("transpancy")) {
            Object transpobj = params.get("transpancy");
            if(transpobj != null) opacity = (float) transpobj;
        }
        if(params.containsKey("zIndex")) {
            Object zobj = params.get("zIndex");
            if(zobj != null) zIndex = (int)zobj;
        }
        GroundOverlayOptions options = new GroundOverlayOptions()
                .image(BitmapDescriptors.fromBitmap(controlBitmap))
                .transparency(opacity)
                .zIndex(zIndex);
        if(bound != null) options.bounds(bound);

        // Add the ground overlay to the map
        MapLayer tileMapLayer = googleMap.addGroundOverlay(options);

        if (tileMapLayer != null) {
            // mapGroup decides who keeps the overlay. 0 registers it by type and submapId, 1 files
            // it in markerManager under mapId, and 2 holds it as the single pendingOverlay. With
            // any other value the overlay stays on the map untracked.
            if(mapAttriType == 0) {
                layerRegistry.register(mapid_s, seqId, tileMapLayer);

                if(mapid_s != null && mapid_s.equals("base")) {
                    String mName = params.containsKey("name")?(String)params.get("name"):"";
                    ((TextView) findViewById(R.id.tv_mapcode)).setText(getString(R.string.menu_map) + ":" + mName);
                }
            }
            else if(mapAttriType == 1) {
                markerManager.overlays.put(mapId, tileMapLayer);
                markerManager.overlayIds.add(Integer.valueOf(mapId));
            }
            else if(mapAttriType ==2) {
                pendingOverlay = tileMapLayer;
                ToastHelper.makeStyledToast(this, getString(R.string.successfully_saved), Toast.LENGTH_SHORT).show();
            }

        }

        // Runs on every path past the size check, so the caller must not use the bitmap after this
        // call.
        controlBitmap.recycle();
        System.gc();
    }

    public void toggleUserMarkers(boolean checked) {
        for (Object userEntry : userMarkers.keySet()) {
            JSONObject markerobj = (JSONObject) userMarkers.get((String) userEntry);
            if(markerobj == null) {
                Log.d("Hello", "Toggle Map Users and meet an invalid UserMarker");
                continue;
            }
            try {
                KmlOverlay marker = (KmlOverlay) markerobj.get("marker");
                marker.setVisible(checked);
            } catch (JSONException e) {
                String err = e.getMessage();
                Objects.requireNonNull(err);
                Log.d("Hello", err);
            }
        }
        if(checked) fetchNearbyUsers(false);
    }

    public void toggleTopicMarkers(boolean checked) {
        for (int i=0;i<topicMarkers.size();i++) {
            JSONObject markerobj = (JSONObject) topicMarkers.valueAt(i);
            if(markerobj == null) {
                Log.d("Hello", "Toggle Local Topics and meet an invalid Topic Marker");
                continue;
            }
            try {
                KmlOverlay marker = (KmlOverlay) markerobj.get("marker");
                marker.setVisible(checked);
            } catch (JSONException e) {
                String err = e.getMessage();
                Objects.requireNonNull(err);
                Log.d("Hello", err);
            }
        }
        // Only fetches while retryCount is 0.
        if(checked && retryCount == 0)
            fetchOverlays(0, MODE_TOPICS);
    }

    public void toggleRecordedMarkers(boolean checked) {
        // Walks backwards from the last index. When hiding, markers whose id is a tracked overlay
        // or layer id have their layer toggled first.
        for(int i= markerManager.markers.size() -1; i>=0; i--) {
            try {
                JSONObject markerobj = (JSONObject) markerManager.markers.valueAt(i);
                KmlOverlay marker = (KmlOverlay) markerobj.get("marker");
                if (!checked) {
                    // The "id" field is stored as a string and must be numeric.
                    int unique_id = Integer.parseInt(markerobj.getString("id"));
                    if (markerManager.overlayIds.contains(unique_id) || markerManager.layerIds.contains(unique_id))
                        toggleMarkerLayer(marker);
                }
                marker.setVisible(checked);
            } catch (JSONException e) {
                String err = e.getMessage();
                Objects.requireNonNull(err);
                Log.d("Hello", err);
                // Unlike the other toggles, a bad entry stops the walk, so earlier entries keep
                // their old visibility.
                break;
            }
        }
        if(checked && retryCount == 0) {
            // Fetches mode 1 for the current map, or for map 0 when none is open, and only while
            // retryCount is 0.
            fetchOverlays(!currentMapId.isEmpty() ? Integer.parseInt(currentMapId) : 0, 1);
        }
    }

    public void toggleWaypointsUi(boolean checked) {
        ((RequestClient) httpClient.findView(R.id.glTouchView)).setVisibility(checked?View.VISIBLE:View.GONE);
        if(!checked) {
            ((RequestClient) httpClient.findView(R.id.glTouchView)).setColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));
            mapFragment.setSnapMarker(false);
        }
        else if(kmlDocument == null)
            loadWaypoints();
        setMarkersVisible(checked);
        if(checked && retryCount == 0)
            fetchOverlays(0, 4);
    }
    public void toggleShowMyLoc(MenuItem item) {
        // While offline (retryCount > 0), the network state is reported and the request goes ahead
        // only for users who can edit.
        if (retryCount > 0) {
            setNetworkState(true);
            if (!canEdit) return;
        }
        // Asks for the opposite of the current setting. showMyLoc only changes once the server
        // reports success.
        final boolean display_myloc = !showMyLoc;
        Map<String, Object> params = new HashMap<>();
        params.put("map_id", !currentMapId.isEmpty() ? currentMapId : Integer.valueOf(0));
        params.put("show_myloc", display_myloc?1:0);
        params.put("guid", guid);
        params.put("user_id", userId);
        httpClient.post(SRV_SHOW_MY_LOC, params, JSONObject.class, new LoginCallback() {
            @Override
            public void onResponse(String requestId, Object result, LoginResponse error) {
                processResp(requestId, (JSONObject) result, error);
            }

            public void processResp(String method, JSONObject result, LoginResponse error) {
                if (result != null) {
                    try {
                        if (result.getBoolean("succ")) {
                            MapsActivity2.this.showMyLoc = display_myloc;
                            updateShowMyLocMenu(true);
                        } else {
                            ToastHelper.makeStyledToast(MapsActivity2.this, result.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        String err = e.getMessage();
                        Objects.requireNonNull(err);
                        Log.d("Hello", err);
                    }
                } else {
                    Log.d("Hello", "set ShowMyLoc error,timeout or network error");
                    ToastHelper.makeToast(MapsActivity2.this, R.string.network_network_error, Toast.LENGTH_SHORT).show();
                    // A failed request counts against retryCount, which blocks location upload and
                    // overlay fetches while it is above 0.
                    retryCount++;
                }
            }
        });
    }

    public void removeUserActivity() {
        if(retryCount > 0) {
            setNetworkState(true);
            if(!canEdit) return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("guid", guid);
        params.put("user_id", userId);
        httpClient.post(SRV_REMOVE_ACTIVITY, params, JSONObject.class, new LoginCallback() {
            @Override
            public void onResponse(String requestId, Object result, LoginResponse error) {
                processResp(requestId, (JSONObject) result, error);
            }

            public void processResp(String method, JSONObject result, LoginResponse error) {
                if(result != null)
                {
                    try {
                        ToastHelper.makeToast(MapsActivity2.this, result.getBoolean("succ") ? R.string.success_remove_activity : R.string.fail_remove_activity, Toast.LENGTH_SHORT).show();
                    } catch(JSONException e) {
                        String err = e.getMessage();
                        Objects.requireNonNull(err);
                        Log.d("Hello", err);
                    }
                }
                else {
                    Log.d("Hello", "set  error,timeout or network error");
                    ToastHelper.makeToast(MapsActivity2.this, R.string.network_network_error, Toast.LENGTH_SHORT).show();
                    // As with the show-location request, a failure raises retryCount.
                    retryCount++;
                }
            }
        });
    }

    public void updateMenuVisibility(){
        boolean canrecording = true;
        // Recording items and the location button are shown only when fine location is granted
        // (checked only on API 23 and up), sharing is on and the user can edit.
        if(Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) canrecording = false;
        else if(!shareMyLocation) canrecording = false;
        else if(!canEdit) canrecording =false;
        if(optionsMenu != null) {
            for (Integer id : optionMenuIds) {
                // Every id in optionMenuIds must exist in optionsMenu, because findItem returns
                // null for a missing id.
                MenuItem item = optionsMenu.findItem(id);
                item.setVisible(canrecording);
            }
        }
        ((RequestClient) httpClient.findView(R.id.btn_location)).setVisibility(canrecording?View.VISIBLE:View.GONE);
    }

    private interface TaskListener {
        void onStarted();

        void onFinished();

        void onProgress(int value);

        void onMessage(String message);
    }

    abstract static class ToastHelper {
        static Toast makeToast(Context context, int resId, int duration) {
            return makeStyledToast(context, context.getString(resId), duration);
        }

        // 黑底白字的 Toast
        static Toast makeStyledToast(Context context, String text, int duration) {
            Toast toast = Toast.makeText(context, text, duration);
            View view = toast.getView();
            // Toast.getView can return null, as it does for text toasts on newer Android; then the
            // default look is kept.
            if (view != null) {
                // SRC_IN paints the background shape solid black, keeping its outline, while the
                // message text is set to white.
                view.getBackground().setColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);
                ((TextView) view.findViewById(android.R.id.message)).setTextColor(0xFFFFFFFF);
            }
            return toast;
        }
    }
}
