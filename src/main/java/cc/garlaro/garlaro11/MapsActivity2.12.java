package cc.garlaro.garlaro11;

import overlay.KmlOverlay;
import app.elevation.LayerRegistry;
import app.elevation.LayerStore;
import app.elevation.ListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import app.obredor.ObreDorConverter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MapsActivity2 extends AppCompatActivity implements mapcore.MapCallback, MapStateListener {
    SparseArray customPointers;
    LayerStore layerProvider;
    private float baseTransparency;
    private HashMap cachedFiles;
    private float tileTransparency;
    String externalThemePath;
    ListAdapter itemAdapter;
    ListAdapter listAdapter;
    LayerRegistry layerRegistry;
    LayerRegistry itemStore;
    LayerRegistry labelCache;
    LayerRegistry entryStore;
    HashMap cache;
    int arMountWptCount;
    int fastestIntervalSeconds;
    int mode;
    int layerFlags;
    XPath xPath;
    boolean initialized = false;
    boolean shareMyLocation = true;
    boolean showMyLoc = true;
    boolean autoSwitchMap = false;
    mapcore.MapController googleMap = null;
    private String currentMap = "";
    private String defaultLayerName = "Google_Map";
    Location lastLocation = null;
    float zoomLevel = 16.0F;
    DocumentBuilder documentBuilder = null;
    Document kmlDocument = null;
    File appDirectory = null;
    private boolean canEdit = false;
    private String networkType = "";
    String userId = "";
    String userName = "";
    MapProvider touchOverlay = null;
    int retryCount = 1;
    boolean showLocalMaps = true;
    boolean showTopics = true;
    boolean useCustomPointer = true;
    boolean showUsers = true;
    boolean isLocked = false;
    boolean showHillShading = false;
    boolean useExternalTheme = false;
    private HashMap metadataMap = null;
    private ArrayList itemList2 = null;
    private ArrayList cachedPoints = null;
    private String selectedMapKey = "";
    network.RequestClient httpClient = null;
    private boolean mapReady = false;
    private boolean arLaunched = false;
    String guid = "noset";
    private final Handler uiHandler;
    private final launch.ActivityLauncher filePickerLauncher;
    private final launch.ActivityLauncher filePicker;
    private final launch.ActivityLauncher documentPickerLauncher;
    private final launch.ActivityLauncher dirPicker;
    private final launch.ActivityLauncher backgroundLocationLauncher;

    // Toasts with a black background and white text.
    abstract static class ToastHelper {
        static Toast makeStyledToastFromRes(Context context, int resId, int duration) {
            return makeStyledToast(context, context.getString(resId), duration);
        }

        static Toast makeStyledToast(Context context, String text, int duration) {
            Toast toast = Toast.makeText(context, text, duration);
            View view = toast.getView();
            if (view != null) {
                view.getBackground().setColorFilter(-16777216, PorterDuff.Mode.SRC_IN);
                ((TextView) view.findViewById(android.R.id.message)).setTextColor(-1);
            }
            return toast;
        }
    }

    /**
     * Holds the activity only weakly, and drops the result once it has been collected.
     */
    private class BitmapLoadCallback extends request.LoginCallback {
        private final WeakReference activityRef;
        boolean showOnLoad;
        Map layerParams;

        BitmapLoadCallback(MapsActivity2 activity, Map map, boolean showOnLoad) {
            super();
            this.activityRef = new WeakReference(activity);
            this.layerParams = map;
            this.showOnLoad = showOnLoad;
        }

        @Override
        public void onResponse(String key, Object value, request.LoginResponse response) {
            onBitmapLoaded(key, (Bitmap) value, response);
        }

        /**
         * A null bitmap shows the response message as a toast. A loaded bitmap always marks the
         * layer for refresh, but it is drawn only when showOnLoad is set.
         */
        public void onBitmapLoaded(String key, Bitmap bitmap, request.LoginResponse response) {
            if (activityRef.get() == null) {
                return;
            }
            if (bitmap != null) {
                Log.d("Hello", "連網地圖:" + key);
                MapsActivity2.this.markNeedRefresh(this.layerParams);
                if (this.showOnLoad) {
                    MapsActivity2.this.addBitmapOverlay(bitmap, this.layerParams);
                }
            } else {
                Log.e("Hello", "Error load bitmap:" + key);
                ToastHelper.makeStyledToast(MapsActivity2.this, response.getMessage(), 1).show();
            }
        }
    }

    private void removeWaypoint(JSONObject object, KmlOverlay overlay, int timestamp, DialogInterface dialog, int which) {
        // A label that cannot be read is logged, and removal continues.
        try {
            ((KmlOverlay) object.get("label")).remove();
        } catch (JSONException e) {
            String message = e.getMessage();
            Objects.requireNonNull(message);
            Log.d("Hello", message);
        }
        // Latitude, longitude and time are rebuilt as text with up to six decimals and as UTC
        // "yyyy-MM-dd'T'HH:mm:ss'Z'". The XPath below matches on these exact strings, so they must
        // match how the wpt was written. For example, 25.0330001 becomes "25.033".
        NumberFormat format = new DecimalFormat("#.######");
        String lat = format.format(overlay.getPosition().lat);
        String lon = format.format(overlay.getPosition().lng);
        DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        format1.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The seconds are widened to long before multiplying, so large timestamps don't overflow
        // int. For example, 1700000000 * 1000L stays exact, but the same product in int arithmetic
        // would wrap.
        String time = format1.format(new Date(timestamp * 1000L));
        XPath path = XPathFactory.newInstance().newXPath();
        try {
            Node node = (Node) path.evaluate("//wpt[@lat = '" + lat + "' and @lon = '" + lon + "' and ./time ='" + time
                    + "']", kmlDocument, XPathConstants.NODE);
            // With retryCount 0 the removal is sent to the server, and the found node goes to the
            // callback. Otherwise the local wpt is not deleted; its type is set to "removed". Only
            // type 'user' waypoints are reloaded, so it stays hidden.
            if (retryCount == 0) {
                Map map = new HashMap();
                map.put("guid", guid);
                map.put("uid", userId);
                map.put("lat", lat);
                map.put("lon", lon);
                map.put("timestamp", timestamp);
                this.httpClient.request("https://maps-service.example/garlaro/locationsrv/removeCustomPointer", map, JSONObject.class,
                        new RemoveNodeCallback(this, node));
            } else if (node != null) {
                // An existing <type> element is reused; one is appended only when none exists.
                NodeList elementsByTagName = ((Element) node).getElementsByTagName("type");
                (elementsByTagName.getLength() > 0 ? (Element) elementsByTagName.item(0)
                        : (Element) node.appendChild(kmlDocument.createElement("type"))).setTextContent("removed");
                // Without an app directory the change stays in the in-memory document and is not
                // written to disk.
                if (appDirectory != null) {
                    String path1 = appDirectory.getPath();
                    String separator = File.separator;
                    ObreDorConverter.writeXmlToFile(path1 + separator + getString(2131820785) + separator + getString(2131821042), kmlDocument);
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            Objects.requireNonNull(message);
            Log.d("Hello", message);
        }
        // The overlay and its customPointers entry are removed even when the lookup or request
        // failed.
        overlay.remove();
        customPointers.remove(timestamp);
    }

    /**
     * With retryCount above 0 the network state is refreshed first, and loading needs edit rights
     * on WIFI. A cached list opens the dialog at once; otherwise it is fetched with 1.
     */
    private void loadTracksOrPrompt() {
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit || !networkType.equals("WIFI")) {
                ToastHelper.makeStyledToast(this, getString(2131820573), 1).show();
                return;
            }
        }
        ArrayList items = this.itemList2;
        if (items != null && !items.isEmpty()) {
            showMapListDialog();
        } else {
            loadServiceJson(1);
        }
    }

    private void openElevationChart() {
        if (cachedFiles.isEmpty()) {
            ToastHelper.makeStyledToast(this, getString(2131820956), 1).show();
            return;
        }
        // arLaunched is set before the chart activity starts.
        arLaunched = true;
        Intent intent = new Intent(this, ElevationChart.class);
        // Tracks are passed as the path-to-short-name map built when files are opened.
        intent.putExtra("tracks", cachedFiles);
        startActivity(intent);
        overridePendingTransition(2130772011, 2130772010);
    }

    private void clearSelectedMap() {
        SharedPreferences.Editor editor = getSharedPreferences("cc.garlaro.garlaro11.prefs", 0).edit();
        // An empty string clears the selection; apply() writes it asynchronously.
        editor.putString("selectedMap", "");
        editor.apply();
    }

    private void onTrackChosen(androidx.appcompat.app.b_2 dialog, AdapterView parent, View view, int position, long id) {
        dialog.dismiss();
        // position indexes cachedPoints, so that list must be in the same order as the dialog
        // items.
        loadMapData((Integer) cachedPoints.get(position));
    }

    /**
     * mapId and submapId must be numeric text, or parseInt throws NumberFormatException. Type,
     * label and bounds are put only when present.
     */
    private void loadMapLayer(String name, String mapId, String submapId, int mapGroup, String type, String label,
            LatLngBounds bounds, boolean showOnLoad, float transparency, int zIndex) {
        Map map = new HashMap();
        map.put("mapId", Integer.parseInt(mapId));
        map.put("submapId", Integer.parseInt(submapId));
        map.put("mapGroup", mapGroup);
        if (!type.isEmpty()) {
            map.put("type", type);
        }
        if (!label.isEmpty()) {
            map.put("name", label);
        }
        if (bounds != null) {
            map.put("bound", bounds);
        }
        map.put("transpancy", transparency);
        map.put("zIndex", zIndex);
        BitmapLoadCallback callback = new BitmapLoadCallback(this, map, showOnLoad);
        ((request.LoginCallback) ((request.LoginCallback) ((request.LoginCallback) callback.url(name)).type(Bitmap.class)).fileCache(false)).memCache(true);
        this.httpClient.execute(callback);
    }

    /**
     * Same as loading tracks but without the WIFI rule, and it uses metadataMap and kind 0.
     */
    private void loadWaypointsOrPrompt() {
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit) {
                ToastHelper.makeStyledToast(this, getString(2131820947), 1).show();
                return;
            }
        }
        if (!metadataMap.isEmpty()) {
            showMapTypeDialog();
        } else {
            loadServiceJson(0);
        }
    }

    /**
     * Only wpt elements whose type is 'user' become markers. A missing name gives "", and a
     * missing desc gives "{}". A missing time falls back to Date.toString(), which does not fit
     * the parse pattern, so such waypoints are skipped.
     */
    private void parseWaypointsFromDocument() {
        Document document = kmlDocument;
        if (document != null && document.getDocumentElement() != null) {
            NodeList points;
            try {
                points = (NodeList) xPath.evaluate("//wpt[./type = 'user']", kmlDocument, XPathConstants.NODESET);
            } catch (Exception e) {
                String message = e.getMessage();
                Objects.requireNonNull(message);
                Log.d("Hello", message);
                points = null;
            }
            if (points != null && points.getLength() > 0) {
                Locale locale = Locale.getDefault();
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                for (int i = 0; i < points.getLength(); i++) {
                    Element element = (Element) points.item(i);
                    NodeList names = element.getElementsByTagName("name");
                    String name = names.getLength() > 0 ? names.item(0).getTextContent() : "";
                    NodeList descs = element.getElementsByTagName("desc");
                    String desc = descs.getLength() > 0 ? descs.item(0).getTextContent() : "{}";
                    NodeList times = element.getElementsByTagName("time");
                    String timeText = times.getLength() > 0 ? times.item(0).getTextContent()
                            : new Date().toString();
                    Date date;
                    try {
                        date = format.parse(timeText);
                    } catch (ParseException e) {
                        String message = e.getMessage();
                        Objects.requireNonNull(message);
                        Log.d("Hello", message);
                        date = null;
                    }
                    if (date != null) {
                        Throwable failure;
                        parse: {
                            String description;
                            long time;
                            String attribute;
                            float length;
                            float angle;
                            boolean anchorAtStart;
                            boolean isPublic;
                            String uname;
                            try {
                                // The waypoint's extra attributes are stored as JSON in its <desc>.
                                JSONObject object = new JSONObject(desc);
                                uname = object.has("uname") ? object.getString("uname") : "";
                                description = object.has("desc") ? object.getString("desc") : "";
                                boolean has = object.has("length");
                                // Length and angle default to 0 when absent.
                                angle = 0.0F;
                                if (has) {
                                    length = (float) object.getDouble("length");
                                } else {
                                    length = 0.0F;
                                }
                                if (object.has("angle")) {
                                    angle = (float) object.getDouble("angle");
                                }
                                // anchorAtStart and isPublic default to true; only an explicit
                                // false clears them.
                                if (object.has("anchorAtStart") && !object.getBoolean("anchorAtStart")) {
                                    anchorAtStart = false;
                                } else {
                                    anchorAtStart = true;
                                }
                                if (object.has("isPublic") && !object.getBoolean("isPublic")) {
                                    isPublic = false;
                                } else {
                                    isPublic = true;
                                }
                                time = date.getTime();
                                attribute = element.getAttribute("lat");
                            } catch (JSONException e2) {
                                failure = e2;
                                break parse;
                            }
                            try {
                                if (false) {
                                    throw (JSONException) null;
                                }
                                double parseDouble = Double.parseDouble(attribute);
                                double parseDouble1 = Double.parseDouble(element.getAttribute("lon"));
                                addTrackMarker(name, description, time, new LatLng(parseDouble, parseDouble1), length, angle, anchorAtStart, isPublic, uname, true);
                                continue;
                            } catch (JSONException e2) {
                                failure = e2;
                            }
                        }
                        // A waypoint whose JSON fails is logged and skipped; the loop goes on with
                        // the next one.
                        String message = failure.getMessage();
                        Objects.requireNonNull(message);
                        Log.d("Hello", message);
                    }
                }
            }
        }
    }

    private void removeLoadedLayer(String key) {
        SparseArray array = layerRegistry.get(key);
        if (array != null) {
            // Iterates from the end so removeAt does not shift entries that are still to be
            // visited.
            for (int i = array.size() - 1; i >= 0; i--) {
                ((overlay.MapLayer) array.valueAt(i)).remove();
                array.removeAt(i);
            }
        }
    }

    private void onAddressPicked(List addresses, DialogInterface dialog, int which) {
        dialog.dismiss();
        MapProvider provider = touchOverlay;
        if (provider != null) {
            provider.setTouched(true);
        }
        // which indexes the address list shown in the dialog. The overlay is marked touched before
        // the marker is added.
        addTopicMarker(new LatLng(((Address) addresses.get(which)).getLatitude(), ((Address) addresses.get(which)).getLongitude()),
                ((Address) addresses.get(which)).getFeatureName(), ((Address) addresses.get(which)).getAddressLine(0));
    }

    private void loadGpsFile(String path, boolean clipToBounds) {
        if (appDirectory == null) {
            ToastHelper.makeStyledToast(this, getString(2131820580), 1).show();
            return;
        }
        if (path.isEmpty()) {
            ToastHelper.makeStyledToast(this, "loadGPSFile file is empty", 1).show();
            return;
        }
        // The visible bounds are read once, before the thread starts. Clipping uses this snapshot
        // rather than the viewport at parse time.
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().bounds;
        new Thread() {
            // Runs on the UI thread. On a first open a new id comes from currentTimeSeconds(), and
            // the path is recorded in cache and cachedFiles. On a reload the cached id is reused,
            // and the old "stored" item under it is removed before the new one is put.
            private void addLayerToMap(kml.KmlLayerToggle toggle, boolean restored, String filePath, Document document, LatLng position) {
                String displayName = filePath;
                try {
                    toggle.addLayerToMap();
                } catch (Exception e) {
                    Log.d("Hello", "addLayerToMap error:" + e.getMessage());
                    ToastHelper.makeStyledToast(MapsActivity2.this, MapsActivity2.this.getString(2131820576), 1).show();
                    MapsActivity2.this.finishPendingRequest();
                    return;
                }
                MapsActivity2.this.googleMap.setLayerStore(MapsActivity2.this.layerProvider);
                String shortName;
                if (restored) {
                    if (filePath.startsWith("content:")) {
                        displayName = MapsActivity2.this.getDisplayName(Uri.parse(filePath));
                    }
                    // Only the part after the last separator is shown. For example,
                    // "/sdcard/a/b.gpx" becomes "b.gpx".
                    shortName = displayName.substring(displayName.lastIndexOf(File.separator) + 1);
                } else {
                    shortName = "";
                }
                Integer integer;
                if (restored) {
                    integer = MapsActivity2.this.currentTimeSeconds();
                    MapsActivity2.this.cache.put(filePath, integer);
                    MapsActivity2.this.cachedFiles.put(filePath, shortName);
                } else {
                    integer = (Integer) MapsActivity2.this.cache.get(filePath);
                }
                if (integer != null) {
                    if (!restored) {
                        SparseArray array = MapsActivity2.this.itemStore.get("stored");
                        if (array != null) {
                            MapsActivity2.this.removeItem(array, "stored", integer);
                        }
                    }
                    MapsActivity2.this.itemStore.put("stored", integer, toggle);
                    List labels = new ArrayList();
                    List directions = new ArrayList();
                    WaypointCollector collector = new WaypointCollector();
                    MapsActivity2.this.parseDocument(labels, directions, collector, document, null, Color.argb(255, 42, 165, 42), false);
                    MapsActivity2.this.entryStore.put("stored", integer, collector);
                    MapsActivity2.this.updateTrackMenu();
                    // Labels and directions are stored only when non-empty, so readers may find no
                    // entry for an id.
                    if (!labels.isEmpty()) {
                        MapsActivity2.this.labelCache.put("storedlabel", integer, labels);
                    }
                    if (!directions.isEmpty()) {
                        MapsActivity2.this.labelCache.put("storeddir", integer, directions);
                    }
                }
                if (restored) {
                    Log.d("Hello", "opened gps:" + MapsActivity2.this.cache.size() + "," + filePath);
                    ToastHelper.makeStyledToast(MapsActivity2.this, shortName + " " + MapsActivity2.this.getString(2131820766), 1).show();
                    MapsActivity2.this.moveCameraTo(filePath, position);
                }
                // finishPendingRequest is called on this path and on every failure path of run().
                MapsActivity2.this.finishPendingRequest();
                MapsActivity2.this.showMenuItem();
            }

            @Override
            public void run() {
                if (MapsActivity2.this.documentBuilder == null) {
                    return;
                }
                Log.d("Hello", "start to restore previous record track to kml");
                LatLng position = null;
                Document document;
                try {
                    if (path.startsWith("content:")) {
                        MapsActivity2 activity = MapsActivity2.this;
                        document = activity.documentBuilder.parse(activity.getContentResolver().openInputStream(Uri.parse(path)));
                    } else {
                        document = MapsActivity2.this.documentBuilder.parse(new InputSource(new FileReader(path)));
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                    Objects.requireNonNull(message);
                    Log.d("Hello", message);
                    document = null;
                }
                // Every failure is posted as message 7 with the path in obj. arg1 gives the stage:
                // 1 means the layer could not be built, 2 means parsing failed, 3 means the root
                // is neither gpx nor kml, and 4 means conversion returned null.
                if (document == null) {
                    Message message = MapsActivity2.this.uiHandler.obtainMessage(7);
                    message.arg1 = 2;
                    message.obj = path;
                    MapsActivity2.this.uiHandler.sendMessage(message);
                    MapsActivity2.this.finishPendingRequest();
                    return;
                }
                String tagName = document.getDocumentElement().getTagName();
                if (!tagName.equals("gpx") && !tagName.equals("kml")) {
                    Message message = MapsActivity2.this.uiHandler.obtainMessage(7);
                    message.arg1 = 3;
                    message.obj = path;
                    MapsActivity2.this.uiHandler.sendMessage(message);
                    MapsActivity2.this.finishPendingRequest();
                    return;
                }
                Document document1;
                Document document2;
                // GPX is optionally clipped to the bounds and then converted to styled KML.
                // document2 keeps the GPX form for parseDocument. For KML, both names refer to the
                // same document.
                if (tagName.equals("gpx")) {
                    if (!clipToBounds) {
                        document2 = document;
                    } else {
                        document2 = ObreDorConverter.filterGpx(document, bounds);
                    }
                    document1 = ObreDorConverter.gpxToKmlWithStyle(document2, 1);
                } else {
                    document1 = !clipToBounds ? document : ObreDorConverter.gpxToKml(document, bounds);
                    document2 = document1;
                }
                if (document1 == null) {
                    Message message = MapsActivity2.this.uiHandler.obtainMessage(7);
                    message.arg1 = 4;
                    message.obj = path;
                    MapsActivity2.this.uiHandler.sendMessage(message);
                    MapsActivity2.this.finishPendingRequest();
                    return;
                }
                // "restored" is true when the path is not cached yet, meaning it is opened for the
                // first time. Only then is a camera target taken from the last GPX track point or
                // the last KML line coordinate. Otherwise it stays null.
                boolean containsKey = MapsActivity2.this.cache.containsKey(path);
                boolean restored = !containsKey;
                LatLng restoredPosition = !containsKey
                        ? tagName.equals("gpx") ? MapsActivity2.this.lastTrackPoint(document) : MapsActivity2.this.lastLineCoordinate(document)
                        : position;
                InputStream stream = ObreDorConverter.toInputStream(document1);
                kml.KmlLayerToggle toggle;
                try {
                    toggle = new kml.KmlLayerToggle(MapsActivity2.this.googleMap, stream, MapsActivity2.this.getApplicationContext());
                } catch (Exception e) {
                    Message message = MapsActivity2.this.uiHandler.obtainMessage(7);
                    message.arg1 = 1;
                    message.obj = path;
                    MapsActivity2.this.uiHandler.sendMessage(message);
                    MapsActivity2.this.finishPendingRequest();
                    return;
                }
                Document document3 = document2;
                // Layer creation happens on this worker thread; adding it to the map and updating
                // the stores happens on the UI thread.
                MapsActivity2.this.runOnUiThread(() -> addLayerToMap(toggle, restored, path, document3, restoredPosition));
            }
        }.start();
    }

    public static void forwardStoragePermission(MapsActivity2 activity, Boolean granted) {
        activity.onStoragePermissionResult(granted);
    }

    private void loadPreferences() {
        // Preferences are applied once per activity instance; later calls return at once.
        if (initialized) {
            return;
        }
        initialized = true;
        SharedPreferences sharedPreferences = getSharedPreferences("cc.garlaro.garlaro11.prefs", 0);
        // -1 marks a zoom that was never stored, which keeps the default of 16.
        float preferredZoom = sharedPreferences.getFloat("preferredZoom", -1.0F);
        if (preferredZoom != -1.0F) {
            zoomLevel = preferredZoom;
        }
        if (userName.isEmpty()) {
            String nickname = sharedPreferences.getString("nickname", "");
            if (!nickname.isEmpty()) {
                userName = nickname;
            }
        }
        defaultLayerName = sharedPreferences.getString("presetMapType", "Google_Map");
        shareMyLocation = sharedPreferences.getBoolean("bShareMyLocation", true);
        showMyLoc = sharedPreferences.getBoolean("bShowMyLoc", true);
        int autoSwitch = sharedPreferences.getInt("AutoSwitchMap", 0);
        // AutoSwitchMap 0 turns switching on when no map is current or it is already on. A value
        // of 1 turns it on, and any other value turns it off.
        autoSwitchMap = autoSwitch == 0 ? currentMap.isEmpty() || autoSwitchMap : autoSwitch == 1;
        showLocalMaps = sharedPreferences.getBoolean("bShowLocalMaps", true);
        showTopics = sharedPreferences.getBoolean("bShowTopics", true);
        showUsers = sharedPreferences.getBoolean("bShowUsers", true);
        // The stored value sets the field and feeds the mask below.
        boolean customPointer = useCustomPointer = sharedPreferences.getBoolean("bUseCustomPointer", true);
        // Bit mask of the enabled overlay kinds.
        layerFlags = (showLocalMaps ? 1 : 0) + (showTopics ? 2 : 0) + (customPointer ? 4 : 0) + (showUsers ? 8 : 0);
        View view = findViewById(2131231224);
        // With no overlay kinds the button is hidden (8 is View.GONE). Below zoom 12 it stays
        // visible but is greyed, unclickable, tagged "off", and the overlays are locked.
        if (layerFlags == 0) {
            view.setVisibility(8);
            view.setTag("off");
        } else if (zoomLevel < 12.0F) {
            Drawable drawable = ContextCompat.getDrawable(this, android.R.drawable.btn_star_big_off);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                ((Button) view).setCompoundDrawables(drawable, null, null, null);
            }
            view.setTag("off");
            view.setClickable(false);
            view.setBackgroundColor(Color.argb(222, 204, 204, 204));
            if (layerFlags > 0) {
                isLocked = true;
            }
        }
        showHillShading = sharedPreferences.getBoolean("bShowHillShading", false);
        useExternalTheme = sharedPreferences.getBoolean("bUseExternalTheme", false);
        externalThemePath = sharedPreferences.getString("ExternalThemePath", "");
        // Both transparencies default to 0.3.
        baseTransparency = sharedPreferences.getFloat("BaseTransparency", 0.3F);
        arMountWptCount = sharedPreferences.getInt("ARWptMount", 8);
        fastestIntervalSeconds = sharedPreferences.getInt("FastestTimeInterval", 3);
        mode = sharedPreferences.getInt("SmallestDisplacement", 5);
        tileTransparency = sharedPreferences.getFloat("TileTransparency", 0.3F);
    }
}
