package cc.garlaro.garlaro11;
import mbtiles.LayerConfig;
import mbtiles.MbtilesDatabase;

import gpxdata.ItemList;
import app.obredor.ObreDorConverter;
import mapping.LayerRegistry;
import app.elevation.LayerStore;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import mapping.MapWidget;
import session.SessionManager;
import sync.SyncScheduler;
import app.tiles.SelectionState;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MapsActivity2 extends AppCompatActivity implements G0.e_2, MapStateListener {

    LayerStore layerProvider;
    private float lastScale;
    private MarkerManager overlays;
    HashMap userMarkers;
    private HashMap markerKeys;
    MapWidget mapWidget;
    private SparseArray topicMarkers;
    private HashMap markerTopicIds;
    LayerRegistry layerRegistry;
    LayerRegistry itemStore;
    LayerRegistry labelCache;
    LayerRegistry entryStore;
    List enabledLayerIds;
    SparseArray iconCache;
    private SparseArray iconById;
    private WaypointCollector recordingSession;
    private final LatLng defaultLatLng = new LatLng(25.051269, 121.512386);
    private double nearbyUserDistance = 30000.0;
    boolean showMyLoc = true;
    G0.c_2 googleMap = null;
    private String topicId = "";
    private String defaultLayerName = "Google_Map";
    IService recordingService = null;
    private boolean serviceBound = false;
    Location lastLocation = null;
    float zoomLevel = 16.0F;
    SelectionState dataStore = null;
    MbtilesDatabase tileOverlay = null;
    DocumentBuilder documentBuilder = null;
    String userId = "";
    MapProvider touchOverlay = null;
    MySupportMapFragment mapFragment = null;
    boolean recording = false;
    LatLng lastTrackPoint = null;
    private String lastMapKey = "";
    Menu optionsMenu = null;
    X.a_2 httpClient = null;
    LinkedHashMap mapsByName = null;
    private boolean busy = false;
    private boolean mapReady = false;
    private boolean arLaunched = false;
    private boolean inBackground = false;
    private HashMap cachedEntries = null;
    private LayerConfig layerConfig = null;
    private final Integer[] menuItems;
    private final ServiceConnection serviceConnection;
    private final IGLocation trackListener;
    private final Handler uiHandler;
    private final e.c_2 pickFileLauncher;
    private final e.c_2 resultLauncher;
    private final e.c_2 requestLauncher;
    private final e.c_2 importLauncher;
    private final e.c_2 exportLauncher;
    private final e.c_2 permissionLauncher;

    /**
     * Scans every child element named by item and returns true only when none of them needs a
     * refresh, so an empty node list also returns true. Stale entries get the attribute
     * needRefresh="1" and may be refetched.
     */
    public boolean checkMapFiles(Element result, String mapId, String item, String check_url, boolean downloadIfNecessary){
        NodeList mapNodes = result.getElementsByTagName(item);
        boolean mapIsLocked = true;
        for (int i = 0; i < mapNodes.getLength(); i++) {
            Element mapNode = (Element) mapNodes.item(i);
            String tmpMapId = mapNode.getAttribute("id");
            // Ids of one character or less are skipped. Otherwise the first character is dropped,
            // so "s42" gives submapId "42", which fills the single %s in check_url.
            if (tmpMapId.length() > 1) {
                final String submapId = tmpMapId.substring(1);
                String url = String.format(check_url, submapId);
                File cachedFile = httpClient.i(url); // cached file, or null
                String downloadTime = mapNode.getAttribute("download_time");
                String updateTime = mapNode.getAttribute("update_time");
                boolean needRefresh = false;
                // For userId "-1" the timestamps are ignored, and only a missing cached file
                // forces a refresh.
                if (userId.equals("-1")){
                    if (cachedFile == null)
                        needRefresh = true;
                }else if (!downloadTime.isEmpty()) {
                    // Both timestamps must be integer strings, or parseInt throws
                    // NumberFormatException. For example, update_time 1700 against download_time
                    // 1600 means the server copy is newer.
                    if (!updateTime.isEmpty() && Integer.parseInt(updateTime) > Integer.parseInt(downloadTime)){
                        needRefresh = true;
                    }

                    // Even when the timestamps agree, a missing cached file still forces a
                    // refresh.
                    if (!needRefresh && cachedFile == null)
                        needRefresh = true;
                }else {
                    // No download_time at all is treated as never downloaded.
                    needRefresh = true;
                }

                if (needRefresh) {  // not downloaded yet or updated on the server
                    mapNode.setAttribute("needRefresh", "1");
                    // One stale entry makes the whole result false, and nothing sets it back to
                    // true.
                    mapIsLocked = false;
                    if (downloadIfNecessary) {
                        // The old cached file is removed before refetching. Whether the delete
                        // succeeded is only logged.
                        if (cachedFile != null){
                            if (cachedFile.delete()) Log.d("Hello", "remove " + item + " map " + submapId + " cached before refetch:" + true);
                            else Log.d("Hello", "remove " + item + " map " + submapId + " cached before refetch:" + false);
                        }
                        // mapId and submapId must be numeric, or parseInt throws. With replace set
                        // to false, a successful callback only calls markNeedRefresh and does not
                        // pass the bytes to handleLoadedStream.
                        if (item.equals("track")){
                            Map options = new HashMap();
                            options.put("mapId", Integer.parseInt(mapId));
                            options.put("submapId", Integer.parseInt(submapId));
                            options.put("mapGroup", 0);
                            options.put("type", item);
                            ByteStreamCallback callback = new ByteStreamCallback(this, options, false);
                            callback.j0(url).i0(byte[].class).R(false).s(true);
                            httpClient.a(callback);
                        }else {
                            loadMapLayer(url, mapId, submapId, 0, item, "", null, false, 0.0f, 0);
                        }
                    }
                }

            }
        }
        return mapIsLocked;
    }
    /**
     * The file is parsed on a worker thread and the layers are built on the UI thread. The camera
     * move and goToMap below run straight away, without waiting for the restore.
     */
    public void restoreRecording(String file)
    {   // restore the previous recording track in the background
        new Thread() {
            public void run() {
                // Without a builder nothing is restored, and no failure message is sent either.
                if (documentBuilder == null) return;
                Log.d("Hello", "start to restore previous record track to kml");

                Document doc = null;
                try {
                    InputSource source = new InputSource(new FileReader(file));
                    doc = documentBuilder.parse(source);
                } catch (Exception e) {
                    String error = e.getMessage();
                    Objects.requireNonNull(error);
                    Log.d("Hello", error);
                }
                // A parse error or a document without a root element posts message 7 with arg1 2
                // and the file path to uiHandler.
                if (doc != null && doc.getDocumentElement() != null) {
                    LatLng lastTrkpt = findLastTrackPoint(doc);
                    // This is written from the worker thread before the UI work is queued.
                    lastTrackPoint = lastTrkpt;

                    Document tmpgpx = doc;
                    // The KML conversion runs off the UI thread. The GPX document is kept for
                    // parseDocument.
                    Document tmpkml = ObreDorConverter.gpxToKmlWithStyle(doc, 2);

                    MapsActivity2.this.runOnUiThread(() -> {
                        k1.f_2 layerToggle = parseDocumentToLayer(tmpkml);
                        if (layerToggle != null) {
                            List mapLabels = new ArrayList();
                            List items = new ArrayList();
                            // The "recovered" key is the one onDestroy clears with
                            // removeStoredItems.
                            itemStore.put("recovered", 1, layerToggle);
                            // While recording, routes are cleared so the recovered track refills
                            // the session instead of adding to it.
                            if (recording)
                                recordingSession.routes.clear();
                            // The session is passed only while recording. The colour is opaque
                            // green (255, 42, 165, 42).
                            parseDocument(mapLabels, items, (recording) ? recordingSession : null, tmpgpx, null, Color.argb(255, 42, 165, 42), false);
                            if (recording && recordingSession.routes.count == 0)
                                recordingSession.routes.add(new ItemList());   // make sure a default route exists
                            if (!mapLabels.isEmpty())
                                labelCache.put("recoveredlabel", 1, mapLabels);
                            if (!items.isEmpty())
                                labelCache.put("recovereddir", 1, items);
                            // Draws a line from the last recovered point to the current location,
                            // so the track has no gap.
                            if (lastLocation != null && lastTrkpt != null) {
                                Log.d("Hello", "FromPreviousRecording lastTrkpt:" + lastTrkpt);
                                addRecordingLine(lastTrkpt, new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                            }
                        }
                    });
                }else{
                    Message message3 = uiHandler.obtainMessage(7);
                    message3.arg1 = 2;
                    message3.obj = file;
                    uiHandler.sendMessage(message3);
                }
            }
        }.start();
        // This runs as soon as the thread starts, not after the restore finishes.
        if (lastLocation != null) {
            moveCameraZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), zoomLevel);
        }
        String tmpPath = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE).getString("selectedMap", "");
        Log.d("Hello", "loading preferred map while recording:" + tmpPath);
        if (!tmpPath.isEmpty()){
            goToMap(tmpPath);
        }
    }

    /**
     * Returns false for an element without an id. Otherwise it returns true only when all four
     * categories are up to date.
     */
    public boolean loadMapElement(Element tmpEnt, boolean downloadIfNecessary){
        boolean mapIsLocked = false;
        String tmpMapId = tmpEnt.getAttribute("id");
        if (tmpMapId.isEmpty()){
            return mapIsLocked;
        }

        String file_url2;
        String passaccess = "";
        // With userId "7", passaccess is "/7". The "%%s%s" tail then becomes "%s/7", so submap 42
        // ends in ".../42/7". An empty userId adds nothing.
        if (!userId.isEmpty()){
            passaccess = File.separator + userId;
        }
        file_url2 = String.format("https://%s/%s/%s/%s/%%s%s", getString(R.string.server_ip), getString(R.string.aws_bucket), getString(R.string.mapsource_path), getString(R.string.customer_id), passaccess);
        String base_url = String.format("https://%s/%s/%s/%s/%s/%%s%s", getString(R.string.server_ip), getString(R.string.aws_bucket), getString(R.string.mapbase_path), getString(R.string.customer_id), tmpMapId, passaccess);
        String file_url3 = String.format("https://%s/%s/%s/%s/%%s%s", getString(R.string.server_ip), getString(R.string.aws_bucket), getString(R.string.maplayer_path), getString(R.string.customer_id), passaccess);
        // Track URLs put the user in a path segment, and an empty userId becomes "-1".
        String waypoints_url = String.format("https://%s/%s/%s/%s/%%s/%s/0/1", getString(R.string.server_ip), getString(R.string.aws_bucket), getString(R.string.mapoverlay_path), getString(2131820728), (!userId.isEmpty()) ? userId : "-1");
        mapIsLocked = checkMapFiles(tmpEnt, tmpMapId, "source", file_url2, downloadIfNecessary);
        // checkMapFiles sits on the left of &&, so all four categories are always checked and
        // marked, even after an earlier one returned false.
        mapIsLocked = (checkMapFiles(tmpEnt, tmpMapId, "base", base_url, downloadIfNecessary)) && mapIsLocked;
        mapIsLocked = (checkMapFiles(tmpEnt, tmpMapId, "custom", file_url3, downloadIfNecessary)) && mapIsLocked;
        mapIsLocked = (checkMapFiles(tmpEnt, tmpMapId, "track", waypoints_url, downloadIfNecessary)) && mapIsLocked;

        return mapIsLocked;
    }

    /**
     * Runs once the map is ready. It builds the collections and then registers the listeners.
     */
    @Override
    public void k(G0.c_2 map){
        Log.d("Hello", "onMapReady");

        /* reposition camera zoom buttons */
        View googleMapZoomInButton = touchOverlay.findViewWithTag("GoogleMapZoomInButton");
        View zoomControls = (View)googleMapZoomInButton.getParent();

        if (zoomControls != null)
        {
            RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Both END and RIGHT are set so the controls stay bottom-right with either layout
            // direction. The margins are in pixels.
            zoomParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            zoomParams.setMargins(0, 0, 16, 128);
            zoomControls.setLayoutParams(zoomParams);
        }

        googleMap = map;
        // Preferences are loaded before zoomLevel is used below.
        loadPreferences();
        // Halves for each zoom step above 11. At zoom 16 it is 30000 / 32 = 937.5, and at zoom 11
        // it is 30000.
        nearbyUserDistance = Math.pow(2.0D, 11 - zoomLevel) * 30000.0D;
        googleMap.k(G0.b_2.c(zoomLevel));
        // Falls back to defaultLatLng when no location is known yet.
        googleMap.k(G0.b_2.a(lastLocation == null ? defaultLatLng : new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
        googleMap.j().a(true);
        if (httpClient == null) {
            httpClient = new X.a_2(this);
        }

        ensureMap();

        // These are recreated on every map-ready call, which drops earlier contents. They must
        // exist before the listeners below can fire.
        initUserMarkers();
        overlays = new MarkerManager();
        layerRegistry = new LayerRegistry();
        itemStore = new LayerRegistry();
        labelCache = new LayerRegistry();
        entryStore = new LayerRegistry();
        userMarkers = new HashMap();
        markerKeys = new HashMap();
        topicMarkers = new SparseArray();
        markerTopicIds = new HashMap();
        enabledLayerIds = new ArrayList();

        googleMap.v(() -> showCurrentLocation());
        googleMap.p(() -> updateScaleBar());
        googleMap.o(() -> handleCameraIdle());
        googleMap.s(point -> onMapClick(point));
        googleMap.t(point -> onMapLongClick(point));

        layerProvider = new LayerStore(this, null);
        googleMap.l(layerProvider);

        googleMap.u(marker -> onMarkerClick(marker));
        googleMap.q(marker -> onInfoWindowClick(marker));
        googleMap.r(marker -> showItemOptions(marker));

        googleMap.w(event -> onRecordingEvent(event));


        View activityEdit = findViewById(R.id.report);
        activityEdit.setOnClickListener(view -> openPreview(view));

        // This call is made only when fine location is granted.
        if (androidx.core.content.a_2.a(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.n(true);
        }
        initMapTypes();

        // initMapTypes must have filled mapsByName first. The map type is switched only for a
        // known, non-default saved layer.
        if (mapsByName.containsKey(defaultLayerName) && !defaultLayerName.equals("Google_Map")) this.changeMapType(defaultLayerName);
    }

    /**
     * A missing or null option keeps its default of -1, or "" for mapName. The present values must
     * be Integer, or the cast throws ClassCastException.
     */
    public void handleLoadedStream(byte[] result, Map options) {
        int mapId = -1, submapId = -1, mGroup = -1;
        String mapName = "";
        Object object = null;
        if (options.containsKey("mapId")) {
            object = options.get("mapId");
            if (object != null)
                mapId = (int) object;
        }
        if (options.containsKey("submapId")) {
            object = options.get("submapId");
            if (object != null)
                submapId = (int) object;
        }
        if (options.containsKey("mapGroup")) {
            object = options.get("mapGroup");
            if (object != null)
                mGroup = (int) object;
        }
        if (options.containsKey("mapName")) {
            object = options.get("mapName");
            if (object != null)
                mapName = (String) object;
        }

        ByteArrayInputStream specialMapStream = null;
        // A null result makes the constructor throw, which ends the method here.
        try {
            specialMapStream = new ByteArrayInputStream(result);
        }catch (Exception e){
            String errmsg = e.getMessage(); Objects.requireNonNull(errmsg);
            Log.d("Hello", errmsg);
        }
        if (specialMapStream == null) return;

        // Group 0 is parsed as a track and group 1 is kept in overlays under mapId. Any other
        // group, including the default -1, is ignored.
        if (mGroup == 0) {
            LatLngBounds bounds = (LatLngBounds) options.get("llbounds");
            if ("gpx".equals(parseStream(specialMapStream, "" + submapId, bounds, "track"))) {
                // Only the submap of the current topic gets a file mapping. The URL has the same
                // shape as waypoints_url in loadMapElement.
                if (topicId.equals("" + submapId)) {
                    final String url = String.format("https://%s/%s/%s/%s/%s/%s/0/1", getString(R.string.server_ip), getString(R.string.aws_bucket), getString(R.string.mapoverlay_path),
                            getString(2131820728), submapId, (!userId.isEmpty()) ? userId : "-1");
                    final String finalName = mapName;
                    // The mapping is deferred by 1000 ms.
                    uiHandler.postDelayed(() -> {
                        putFileMapping(url, finalName);
                    }, 1000);
                }
            }
        } else if (mGroup == 1) {
            try {
                k1.f_2 toggle = new k1.f_2(googleMap, specialMapStream, getApplicationContext());
                toggle.e();
                googleMap.l(layerProvider);

                overlays.tracksByKey.put(mapId, toggle);
                overlays.layerIds.add(mapId);
            }catch (Exception e){
                String errmsg = e.getMessage(); Objects.requireNonNull(errmsg);
                Log.d("Hello", errmsg);
            }
        }
    }


    /**
     * The activity is held weakly. Once that reference is cleared, the callback does nothing.
     */
    private class ByteStreamCallback extends Y.b_2 {
        Map options;
        boolean bForReplace;
        private final WeakReference activityRef;

        ByteStreamCallback(MapsActivity2 activity, Map _options, boolean _replace) {
            activityRef = new WeakReference(activity);
            options = _options;
            bForReplace = _replace;
        }

        @Override
        public void h(String s, Object p, Y.c_2 response) {
            // p must be a byte[], or the cast throws.
            byte[] result = (byte[]) p;
            onBytesLoaded(s, result, response);
        }

        public void onBytesLoaded(String s, byte[] response, Y.c_2 aHttpResponse) {
            final MapsActivity2 activity = (MapsActivity2) activityRef.get();
            if (activity == null) return;

            if (response != null) {
                Log.d("Hello", "連網航跡檔:" + s);
                MapsActivity2.this.markNeedRefresh(options);
                if (bForReplace) activity.handleLoadedStream(response, options);
            } else {
                Log.e("Hello", "Error load bytestream:" + s);
                ToastHelper.makeStyledToast(MapsActivity2.this, aHttpResponse.m(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_maps);

        mapFragment = (MySupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // Without the fragment, touchOverlay stays null.
        if (mapFragment != null) {
            mapFragment.G1(this);
            touchOverlay = mapFragment.getContainer();
        }

        SharedPreferences sharedPref = getSharedPreferences("cc.garlaro.garlaro11.prefs", MODE_PRIVATE);
        // The disclosure is shown until it is accepted, and it has only an OK button. Otherwise
        // message 16 is posted right away.
        boolean isFirst = sharedPref.getBoolean("bShowDisclosure", true);
        if (isFirst) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.g(R.string.disclosure_message)
                    .d(false)
                    .o(android.R.string.ok, (dialog, id) -> {
                        acceptDisclosure(sharedPref, dialog, id);
                    }).v();
        }else{
            uiHandler.sendMessage(uiHandler.obtainMessage(16));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;

        getMenuInflater().inflate(R.menu.menu_google_maps, menu);

        // Before M, permissions are granted at install, and from R on write access is not checked,
        // so the items are shown in both cases. Between those levels, write permission is
        // required.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ||
                (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            for (int menuItem : menuItems) {
                // This one id is left out of the loop and stays hidden here.
                if (menuItem == 2131230822) continue;

                optionsMenu.findItem(menuItem).setVisible(true);
            }
            // The record item also needs fine location on M and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                optionsMenu.findItem(R.id.action_rec_on).setVisible(true);
            }
        }

        updateOptionsMenu();

        optionsMenu.findItem(R.id.action_my_loc).setTitle(
                (showMyLoc ? "✓ " : "") + getString(R.string.action_my_loc));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Log.d("Hello", "OnDestroy");
        // busy is set before teardown begins.
        busy = true;
        // The callback is unregistered before unbinding, while the binder is still usable. The
        // unbind must go through the same context that bound the service.
        if (serviceBound) {
            Log.d("Hello", "try to unregister callback");
            if (recordingService != null) {
                try {
                    recordingService.unregisterCallback2(trackListener);
                } catch (RemoteException e) {
                    String msg = e.getMessage(); Objects.requireNonNull(msg);
                    Log.d("Hello", msg);    // could not unregister callback
                }
            }
            Log.d("Hello", "try to unbind service");
            getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
        }

        // A running recording keeps its service alive after the activity is destroyed.
        if(!recording) {
            Log.d("Hello", "try to stop service after unbind service if not in recording");
            Context applicationContext = getApplicationContext();
            applicationContext.stopService(new Intent(applicationContext, FusedGpsTrackerService.class));
        }

        removeLoadedLayer("base");
        removeLoadedLayer("source");
        removeLoadedLayer("custom");
        removeLoadedLayer("refer");
        removeStoredItems("track", null);
        removeStoredItems("refer", null);
        removeStoredItems("stored", null);
        removeStoredItems("recovered", null);

        if (tileOverlay != null) {
            tileOverlay.close();
        }
        if (dataStore != null) {
            dataStore.release();
        }
        // The loop walks backwards because removeAt shifts later indices.
        for (int i = iconById.size() - 1; i >= 0; i--) {
            ((SQLiteDatabase) iconById.valueAt(i)).close();
            iconById.removeAt(i);
        }
        for (int i = iconCache.size() - 1; i >= 0; i--) {
            ((MbtilesDatabase) iconCache.valueAt(i)).close();
            iconCache.removeAt(i);
        }
        if (layerConfig != null) {
            layerConfig.release();
        }
        if (SessionManager.instance != null) {
            SessionManager.shutdown();
        }
        // Sync is scheduled only when this activity is the root of its task.
        if (isTaskRoot()) {
            SyncScheduler.schedule(this, 36000000L, 30000000L);
        }
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_wpt:  // add waypoint
                if (!addGpxWaypoint()) {
                    Log.d("Hello", "GPXAddWpt error");
                }
                break;
            case R.id.action_save2cloud:
                checkCameraPermission();
                break;
            case R.id.action_me_in_topic:
                moveCameraToTopic(topicId, false);
                if (this.touchOverlay!=null) {
                    this.touchOverlay.setTouched(true);
                }
                break;
            case R.id.action_map_list:
                showMapChooser();
                break;
            case 2131230810:
                showNamePrompt();
                break;
            case R.id.action_pay_upgrade:
                checkSubscription(true);
                break;
            case 2131230817:
                showConfirmDialog();
                break;
            case R.id.action_refer_maps:
                showNameDialog("");
                break;
            case R.id.action_close_Layer:
                showLayerDialog();
                break;
            case R.id.action_query_map:
                showSearchResults();
                break;
            case 2131230822:
                showEditDialog(true);
                break;
            case R.id.action_load_waypoints:
                loadWaypointsOrPrompt();
                break;
            case R.id.action_new_3Dmap:
                // Marks the picker launch so that onStop does not treat it as going to the
                // background.
                arLaunched = true;
                pickFileLauncher.a("*/*");
                break;
            case 2131230830:
                showFileChooser();
                break;
            case R.id.action_login:
                openLoginPage(getString(R.string.google_maps));
                break;
            case R.id.action_rec_on:
                toggleRecording();
                break;
            case R.id.action_help:
                showSettingsDialog();
                break;
            case R.id.action_elevation:
                openElevationChart();
                break;
            case R.id.action_record_activity:
                takePhoto();
                break;
            case R.id.action_my_loc:
                toggleShowMyLoc(item);
                break;
            case R.id.action_sync_maps:
                refreshMaps();
                break;
            case R.id.action_load_tracks:
                loadTracksOrPrompt();
                break;
            default:
                break;
        }

        // super is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d("Hello", "MapsActivity onRestart");
        updateNetworkState(false);

        if (recordingService != null && serviceBound) {
            try {
                recordingService.setAutoUpdate(true);
            } catch (RemoteException e) {
                String msg = e.getMessage(); Objects.requireNonNull(msg);
                Log.d("Hello", msg);
            }
        }
        inBackground = false;

        Intent retIntent = getIntent();
        // This needs both a ready map and the extra. A null parcel returns early and skips
        // fetchNearbyUsers.
        if (googleMap != null && retIntent.hasExtra("MessageLocation")) {
            LocationData data = (LocationData) retIntent.getParcelableExtra("MessageLocation");
            if (data == null) return;
            Log.d("Hello", "Back to Garlaro has location:" + data.location.getLatitude() + "," + data.location.getLongitude());
            if (this.touchOverlay!=null) this.touchOverlay.setTouched(true);
            moveCamera(new LatLng(data.location.getLatitude(), data.location.getLongitude()));
        }
        fetchNearbyUsers(false);
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.d("Hello", "MapsActivity:Stop ");
        // Background handling is skipped when the stop comes from the picker launch or mapReady.
        // Both flags are reset on every stop, so each one applies only once.
        if(!arLaunched && !mapReady){
            if (recordingService != null && serviceBound) {
                try {
                    recordingService.setAutoUpdate(false);
                } catch (RemoteException e) {
                    String msg = e.getMessage(); Objects.requireNonNull(msg);
                    Log.d("Hello", msg);
                }
            }

            inBackground = true;
        }
        arLaunched = false;
        mapReady = false;
    }
}
