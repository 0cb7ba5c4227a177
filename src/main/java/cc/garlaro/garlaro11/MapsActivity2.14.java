package cc.garlaro.garlaro11;

import mapview.MapCallback;
import mapview.MapController;
import overlay.KmlOverlay;
import overlay.TileLayer;
import overlay.TileLayerBuilder;
import layer.LayerRegistry;
import app.elevation.ListAdapter;
import app.elevation.MapStateListener;
import http.RequestClient;
import callback.LoginCallback;
import callback.LoginResponse;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.model.LatLngBounds;
import launcher.ActivityLauncher;
import common.Releasable;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import kml.KmlLayerToggle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import model.ItemList;
import app.tiles.MbTilesProvider;
import app.obredor.DirectoryUtils;

public class MapsActivity2 extends AppCompatActivity implements MapCallback, MapStateListener {

    MapController googleMap = null;
    private String selectedId = "";
    private boolean allLoaded = false;
    IService recordingService = null;
    Location lastLocation = null;
    XPath xPath;
    Document mapDocument = null;
    File appDirectory = null;
    private boolean canEdit = false;
    String userId = "";
    boolean recording = false;
    private WaypointCollector recordingSession;
    boolean isMapReady = false;
    int retryCount = 1;
    boolean hasSubscription = false;

    private String selectedMapKey = "";

    private float baseTransparency;

    RequestClient httpClient = null;
    LinkedHashMap layerNames = null;
    private boolean mapReady = false;
    private HashMap cachedFiles;
    private HashMap layerKeys = null;
    int mode;
    private Set pendingLoaders;
    private Set activeLayers;
    HashMap infoMap;
    SparseArray iconCache;
    private SparseArray iconById;

    LayerRegistry itemStore;
    ListAdapter overlayManager;
    private final ActivityLauncher dirPicker;

    // Toast with a black background and white text
    abstract static class DarkToast {
        static Toast make(Context context, int resId, int duration) {
            return make(context, context.getString(resId), duration);
        }

        static Toast make(Context context, String text, int duration) {
            Toast toast = Toast.makeText(context, text, duration);
            View view = toast.getView();
            // getView can return null, and then the toast keeps its default look.
            if (view != null) {
                view.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                ((TextView) view.findViewById(android.R.id.message)).setTextColor(Color.WHITE);
            }
            return toast;
        }
    }

    /**
     * Holds the activity only weakly, so a response arriving after the activity is gone is
     * dropped.
     */
    private class ByteStreamCallback extends LoginCallback {

        private final WeakReference activityRef;
        Map params;
        boolean applyOverlay;

        ByteStreamCallback(MapsActivity2 activity, Map params, boolean applyOverlay) {
            this.activityRef = new WeakReference<>(activity);
            this.params = params;
            this.applyOverlay = applyOverlay;
        }

        @Override
        public void onResponse(String url, Object stream, LoginResponse response) {
            // The stream is a byte array because requests are built with type(byte[].class).
            onBytesLoaded(url, (byte[]) stream, response);
        }

        public void onBytesLoaded(String url, byte[] data, LoginResponse response) {
            MapsActivity2 activity = (MapsActivity2) activityRef.get();
            if (activity == null) {
                return;
            }

            if (data != null) {
                Log.d("Hello", "連網航跡檔:" + url);
                // The entry is marked for refresh whenever data arrives, even when applyOverlay is
                // false.
                markNeedRefresh(params);
                if (applyOverlay) activity.handleLoadedStream(data, params);
            } else {
                Log.e("Hello", "Error load bytestream:" + url);
                DarkToast.make(MapsActivity2.this,
                        response.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Builds the overlays of one map element. With an empty layerType, every kind is cleared and
     * reloaded. "0" to "4" load only the source, base, custom, refer or track entry whose id,
     * after its one-letter prefix, equals layerId. allLoaded ends false if any layer could not
     * come from the local cache.
     */
    private void loadMapOverlay(Element map, String layerType, String layerId) {

        File file;
        allLoaded = true;
        String id = map.getAttribute("id");
        if (id.isEmpty()) {
            Log.d("Hello", "no map_id");
            return;
        }
        Log.d("Hello", "load map image from cache and make overlay");
        System.gc();
        // When online is "1", a track missing from the cache is fetched over the network and the
        // closing toast is skipped. Otherwise a missing track just has its switch turned off.
        boolean cached = map.getAttribute("online").equals("1");
        String userFolder = map.getAttribute("name");
        // This is empty without a user. Otherwise the user id is appended as a final path segment,
        // for example "/42".
        String userSuffix = (userId.isEmpty()) ? "" : File.separator + userId;
        String keyIdAndTag, imgId, httpUrl;

        LatLngBounds bounds = parseBounds(map.getAttribute("bound"));
        LatLngBounds baseBounds = parseBounds(map.getAttribute("base_bound"));
        if (baseBounds == null) baseBounds = bounds;
        String destName, layerName;
        SharedPreferences settings = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Element selectedMap = (!selectedId.isEmpty()) ? mapDocument.getElementById(selectedId) : null;

        //基準圖
        if (layerType.isEmpty()) removeLoadedLayer("base");
        TextView logo = findViewById(R.id.copyright);
        logo.setText("");
        NodeList list1 = map.getElementsByTagName("base");
        if (list1.getLength() > 0 && baseBounds == null) {
            DarkToast.make(MapsActivity2.this, "specified base map url, but map bound not set",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // only the first enabled base map is loaded, the others are switched off
        boolean first = false;
        for (int i = 0; i < list1.getLength(); i++) {
            Element node = (Element) list1.item(i);
            imgId = node.getAttribute("id");
            // Ids carry a one-letter prefix that is dropped here. For example, a base id "b12" in
            // map "5" gives imgId "12" and the preference key "5-b12". Ids of one character or
            // fewer are ignored.
            if (imgId.length() > 1) {
                imgId = imgId.substring(1);
                if (layerType.isEmpty() || (layerType.equals("1") && layerId.equals(imgId))) {
                    keyIdAndTag = id + "-b" + imgId;
                    if (!first) {
                        // Only the first base entry whose switch is on gets loaded. Every matching
                        // entry after it has its switch written as off below, so at most one base
                        // image stays enabled.
                        first = settings.getBoolean(keyIdAndTag, false);
                        if (first) {
                            httpUrl = String.format("https://%s/%s/%s/%s/%s/%s%s", getString(2131821033), getString(2131820836), getString(2131820671), getString(2131820729), id, imgId, userSuffix);
                            if (tryLoadCachedMap(node, id, imgId, "base", httpUrl, baseBounds, keyIdAndTag, baseTransparency, 0, true, cached, editor)) {
                                allLoaded = false;
                            }
                        }
                    } else {
                        editor.putBoolean(keyIdAndTag, false);
                    }
                }
            }
        }

        //來源圖
        if (layerType.isEmpty()) removeLoadedLayer("source");
        NodeList list2 = map.getElementsByTagName("source");
        boolean hasSource = (list2.getLength() > 0);
        // Returning here also skips editor.apply, so any base switches turned off above are not
        // saved.
        if (hasSource && bounds == null) {
            DarkToast.make(MapsActivity2.this, "specified map url, but map bound not set",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < list2.getLength(); i++) {
            Element node = (Element) list2.item(i);
            imgId = node.getAttribute("id");
            if (imgId.length() > 1) {
                imgId = imgId.substring(1);
                if (layerType.isEmpty() || (layerType.equals("0") && layerId.equals(imgId))) {
                    keyIdAndTag = "m" + id;
                    // The source switch is keyed by map id alone, so all source images of one map
                    // share it, and it defaults to on.
                    if (settings.getBoolean(keyIdAndTag, true)) {
                        httpUrl = String.format("https://%s/%s/%s/%s/%s%s", getString(2131821033), getString(2131820836), getString(2131820758), getString(2131820729), imgId, userSuffix);
                        if (tryLoadCachedMap(node, id, imgId, "source", httpUrl, bounds, keyIdAndTag, 0.2f, 200, false, cached, editor)) {
                            allLoaded = false;
                        }
                    }
                }
            }
        }

        //加註圖
        if (layerType.isEmpty()) removeLoadedLayer("custom");
        NodeList list3 = map.getElementsByTagName("custom");
        for (int i = 0; i < list3.getLength(); i++) {
            Element node = (Element) list3.item(i);
            imgId = node.getAttribute("id");
            if (imgId.length() > 1) {
                imgId = imgId.substring(1);
                if (layerType.isEmpty() || (layerType.equals("2") && layerId.equals(imgId))) {
                    keyIdAndTag = id + "-c" + imgId;
                    if (settings.getBoolean(keyIdAndTag, false)) {
                        LatLngBounds thisBounds = parseBounds(node.getAttribute("bound"));
                        // A custom image without its own bound falls back to the map bound. With
                        // neither, the whole pass stops.
                        if (thisBounds == null) thisBounds = bounds;
                        if (thisBounds == null) {
                            DarkToast.make(MapsActivity2.this, "specified map url, but map bound not set",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        httpUrl = String.format("https://%s/%s/%s/%s/%s%s", getString(2131821033), getString(2131820836), getString(2131820734), getString(2131820729), imgId, userSuffix);
                        if (tryLoadCachedMap(node, id, imgId, "custom", httpUrl, thisBounds, keyIdAndTag, 0.1f, i + 400, false, cached, editor)) {
                            allLoaded = false;
                        }
                    }
                }
            }
        }

        //參考圖
        if (layerType.isEmpty()) {
            removeLoadedLayer("refer");
            removeStoredItems("refer", selectedMap);
        }
        NodeList list4 = map.getElementsByTagName("refer");
        for (int i = 0; i < list4.getLength(); i++) {
            Element node = (Element) list4.item(i);
            LatLngBounds thisBounds = parseBounds(node.getAttribute("bound"));
            // A refer entry without its own bound is skipped and gets no fallback to the map
            // bound.
            if (thisBounds == null) continue;
            String imgGroup = node.getAttribute("id");
            if (imgGroup.length() > 1) {
                imgGroup = imgGroup.substring(1);
                // A refer entry points at another map element. It uses that map's first source
                // image, or else its first track, and records which one in the type attribute.
                if (mapDocument.getElementById(imgGroup) != null) {
                    Element referGroup = mapDocument.getElementById(imgGroup);
                    NodeList mapList = referGroup.getElementsByTagName("source");
                    hasSource = (mapList.getLength() > 0);
                    Element refer = null;
                    if (hasSource) {
                        refer = (Element) mapList.item(0);
                        node.setAttribute("type", "image");
                    } else {
                        NodeList trackList = referGroup.getElementsByTagName("track");
                        if (trackList.getLength() > 0) {
                            refer = (Element) trackList.item(0);
                            node.setAttribute("type", "track");
                        }
                    }

                    if (refer != null) {
                        // needRefresh is copied from the referenced entry every time, even when
                        // this refer layer is switched off.
                        boolean topDate = refer.getAttribute("needRefresh").equals("1");
                        if (topDate) node.setAttribute("needRefresh", "1");
                        else node.removeAttribute("needRefresh");
                        if (layerType.isEmpty() || (layerType.equals("3") && layerId.equals(imgGroup))) {
                            keyIdAndTag = id + "-r" + imgGroup;
                            if (settings.getBoolean(keyIdAndTag, false)) {
                                if (hasSource) {
                                    // This copies the referenced image's control points (x, y,
                                    // lat, lon) and the ctrls size under the refer node, so the
                                    // loader sees them on this node.
                                    NodeList expandList = refer.getElementsByTagName("ctrls");
                                    if (expandList.getLength() > 0) {
                                        Element controlList = (Element) expandList.item(0);
                                        Element copyCtrlElem = mapDocument.createElement("ctrls");
                                        copyCtrlElem.setAttribute("width", controlList.getAttribute("width"));
                                        copyCtrlElem.setAttribute("height", controlList.getAttribute("height"));
                                        node.appendChild(copyCtrlElem);
                                        NodeList controls = controlList.getElementsByTagName("pt");
                                        for (int n = 0; n < controls.getLength(); n++) {
                                            Element control = (Element) controls.item(n);
                                            Element copyPt = mapDocument.createElement("pt");
                                            copyCtrlElem.appendChild(copyPt);
                                            copyPt.setAttribute("x", control.getAttribute("x"));
                                            copyPt.setAttribute("y", control.getAttribute("y"));
                                            copyPt.setAttribute("lat", control.getAttribute("lat"));
                                            copyPt.setAttribute("lon", control.getAttribute("lon"));
                                        }
                                    }
                                    httpUrl = String.format("https://%s/%s/%s/%s/%s%s", getString(2131821033), getString(2131820836), getString(2131820758), getString(2131820729), imgGroup, userSuffix);
                                    if (tryLoadCachedMap(node, id, imgGroup, "refer", httpUrl, thisBounds, keyIdAndTag, 0.3f, i + 300, false, cached, editor)) {
                                        allLoaded = false;
                                    }
                                } else {
                                    httpUrl = String.format("https://%s/%s/%s/%s/%s/%s/0/1", getString(2131821033), getString(2131820836), getString(2131820788), getString(2131820728), imgGroup, (!userId.isEmpty()) ? userId : "-1");
                                    // A refer track is never downloaded. If it is not cached, its
                                    // switch is turned off and the map counts as not fully loaded.
                                    file = this.httpClient.getCachedFile(httpUrl);
                                    if (file != null) {
                                        destName = parseFile(file, imgGroup, thisBounds, "refer");
                                        if (!destName.isEmpty()) {
                                            Log.d("Hello", "refer map 航跡快取自:" + httpUrl);
                                        } else {
                                            editor.putBoolean(id + "-r" + imgGroup, false);
                                            DarkToast.make(MapsActivity2.this, getString(2131820576), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        editor.putBoolean(id + "-r" + imgGroup, false);
                                        allLoaded = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //航跡
        if (layerType.isEmpty()) removeStoredItems("track", selectedMap);
        NodeList list5 = map.getElementsByTagName("track");
        for (int i = 0; i < list5.getLength(); i++) {
            Element node = (Element) list5.item(i);
            imgId = node.getAttribute("id");
            if (imgId.length() > 1) {
                imgId = imgId.substring(1);
                if (layerType.isEmpty() || (layerType.equals("4") && layerId.equals(imgId))) {
                    keyIdAndTag = id + "-g" + imgId;
                    // The default for a track switch is on only when hasSource is false. At this
                    // point hasSource holds the last value set in the refer loop, which checks
                    // whether the referenced group has a source, and holds the map's own source
                    // list only if no refer group was found.
                    if (settings.getBoolean(keyIdAndTag, !hasSource)) {
                        httpUrl = String.format("https://%s/%s/%s/%s/%s/%s/0/1", getString(2131821033), getString(2131820836), getString(2131820788), getString(2131820728), imgId, (!userId.isEmpty()) ? userId : "-1");
                        file = this.httpClient.getCachedFile(httpUrl);
                        if (file != null) {
                            destName = parseFile(file, imgId, bounds, "track");
                            if (!destName.isEmpty()) {
                                Log.d("Hello", "航跡快取自:" + httpUrl);
                                // A gpx file is recorded with the map name only when it belongs to
                                // the selected track.
                                if ("gpx".equals(destName) && selectedId.equals(imgId)) {
                                    cachedFiles.put(file.getPath(), userFolder);
                                }

                            } else {
                                editor.putBoolean(id + "-g" + imgId, false);
                                DarkToast.make(MapsActivity2.this, getString(2131820576),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (!cached) {
                            editor.putBoolean(id + "-g" + imgId, false);
                            allLoaded = false;
                        } else {
                            DarkToast.make(MapsActivity2.this, getString(2131820842), Toast.LENGTH_SHORT).show();

                            Map<String, Object> params = new HashMap<>();
                            // Integer.parseInt throws NumberFormatException if either id is not
                            // numeric.
                            params.put("mapId", Integer.parseInt(id));
                            params.put("submapId", Integer.parseInt(imgId));
                            params.put("mapGroup", 0);
                            params.put("type", "track");
                            params.put("mapName", userFolder);
                            ByteStreamCallback callback = new ByteStreamCallback(this, params, true);
                            ((LoginCallback) ((LoginCallback) ((LoginCallback) callback.url(httpUrl)).type(byte[].class)).memCache(false)).fileCache(true);
                            this.httpClient.request(callback);
                        }
                    }
                }
            }
        }

        // All preference edits from this pass are written in one apply, and only when no early
        // return was taken.
        editor.apply();
        // When online, downloads may still be pending, so no loaded or not-cached message is shown
        // yet.
        if (cached) return;
        if (allLoaded) {
            if (!layerType.isEmpty()) {
                // Turns the layer type back into its id prefix. For example, layerType "4" and
                // layerId "7" give the XPath "*[@id='g7']", which is matched among the direct
                // children of map.
                switch (layerType) {
                    case "0":
                        layerName = "m";
                        break;
                    case "1":
                        layerName = "b";
                        break;
                    case "2":
                        layerName = "c";
                        break;
                    case "3":
                        layerName = "r";
                        break;
                    case "4":
                        layerName = "g";
                        break;
                    default:
                        layerName = "";
                }
                try {
                    Element thisOne = (Element) xPath.evaluate("*[@id='" + layerName + layerId + "']", map, XPathConstants.NODE);
                    boolean showName;
                    // For a track, the name is shown only when the registry holds a live layer for
                    // it. Other kinds always show it here, because allLoaded is true on this
                    // branch.
                    if (thisOne.getTagName().equals("track")) {
                        Releasable lt = (KmlLayerToggle) itemStore.findLayer("track", Integer.parseInt(layerId));
                        showName = lt != null && lt.getLayer() != null;
                    } else {
                        showName = allLoaded;
                    }
                    if (showName)
                        DarkToast.make(MapsActivity2.this, thisOne.getAttribute("name"), Toast.LENGTH_SHORT).show();
                } catch (XPathExpressionException ex) {
                    Objects.requireNonNull(ex.getMessage());
                    Log.d("Hello", ex.getMessage());
                }
            } else {
                DarkToast.make(MapsActivity2.this, map.getAttribute("name"), Toast.LENGTH_SHORT).show();
            }
        } else {
            DarkToast.make(MapsActivity2.this, getString(2131820942), Toast.LENGTH_SHORT).show();
            Log.d("Hello", "map data not cached");
        }
    }

    /**
     * While retries remain, the network state is refreshed first, and the check stops if editing
     * is still not allowed. A "-1" user without a subscription gets the edit dialog instead of a
     * login.
     */
    private void checkSubscription(boolean forceUpdate) {
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit) return;
        }

        if (userId.equals("-1") && !hasSubscription) {
            showEditDialog(forceUpdate);
        } else {
            Log.d("Hello", "check subscription:" + userId);
            login(userId, "", forceUpdate);
        }
    }

    /**
     * An empty id starts a new recording, and a non-empty id resumes one. Any result above zero
     * counts as recorded, so result 2 clears lastRecord and carries on as a fresh recording.
     */
    private void openRecord(String id) {
        if (appDirectory == null) return;
        if (isMapOrLocationMissing()) {
            DarkToast.make(MapsActivity2.this,
                    getString(2131820598), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            boolean isRecorded;
            if (id.isEmpty()) {
                isRecorded = recordingService.isReady();
            } else {
                int result = recordingService.indexOfKey(id);
                // Result 1 restores the stored recording only while isMapReady is false.
                if (result == 1 && !isMapReady) {
                    restoreRecording(id);
                } else if (result == 2) {
                    DarkToast.make(MapsActivity2.this,
                            getString(2131821002), Toast.LENGTH_SHORT).show();
                    SharedPreferences settings = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("lastRecord", "");
                    editor.apply();
                    id = "";
                }
                isRecorded = result > 0;
            }
            if (!isRecorded) {
                DarkToast.make(MapsActivity2.this,
                        getString(2131820951), Toast.LENGTH_SHORT).show();
            } else {
                if (id.isEmpty()) {
                    // Layers are removed from the map before their sets are cleared, so none stay
                    // drawn after losing their handle.
                    for (KmlOverlay k : (Set<KmlOverlay>) activeLayers) k.remove();
                    for (TileLayer t : (Set<TileLayer>) pendingLoaders) t.remove();
                    activeLayers.clear();
                    pendingLoaders.clear();
                    recordingSession.waypoints.clear();
                    recordingSession.routes.clear();
                    // A new recording always starts with exactly one empty route.
                    recordingSession.routes.add(new ItemList());
                }
                recording = true;
                DarkToast.make(MapsActivity2.this,
                        getString(id.isEmpty() ? 2131820950 : 2131820730),
                        Toast.LENGTH_SHORT).show();
                updateFavoriteIcon(recording);
                File subdir = DirectoryUtils.subdir(appDirectory, getString(2131820785));
                // The recording file is registered only when the subdirectory is available.
                if (subdir != null) {
                    String qwe = subdir.getPath() + File.separator + getString(2131821001);
                    cachedFiles.put(qwe, getString(2131821000) + getString(2131821072));
                }
            }
        } catch (RemoteException ex) {
            Objects.requireNonNull(ex.getMessage());
            Log.d("Hello", ex.getMessage());
        }

    }

    /**
     * AlertDialog creates its buttons only when shown, so this must run after show. Listeners set
     * directly on the buttons do not dismiss the dialog, so each handler decides that itself.
     */
    private void setupDialogButtons(AlertDialog dialog, View view, EditText edit,
                                    boolean onlyHint, DialogInterface di) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onSaveDialogClick(view, edit, dialog, onlyHint, v));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> dismissDialog(dialog, v));
    }

    /**
     * File work runs on a background thread, and the map is changed only on the UI thread. A
     * content: URI is first copied into an app subdirectory, while a plain path is used where it
     * is.
     */
    private void loadMbtiles(String file) {
        if (appDirectory == null) {
            DarkToast.make(MapsActivity2.this, getString(2131820580), Toast.LENGTH_LONG).show();
            return;
        }
        if (file.isEmpty()) {
            DarkToast.make(MapsActivity2.this, "file path is empty", Toast.LENGTH_LONG).show();
            return;
        } else {
            Log.d("Hello", "start to loadMbtiles");
        }

        new Thread() {

            private void openTiles(MbTilesProvider mbtiles, String name, String path) {
                if (mbtiles == null) {
                    Log.d("Hello", "can't copy mbtiles file to app dir:" + name);
                    DarkToast.make(MapsActivity2.this, "can't load mbtiles file:" + name, Toast.LENGTH_LONG).show();
                    return;
                }
                int key = MapsActivity2.this.currentTimeSeconds();
                iconCache.put(key, googleMap.addTileLayer(
                        new TileLayerBuilder().tileProvider(mbtiles).zIndex(-1f).transparency(nextProgress())));
                // infoMap is keyed by the string as given, whether URI or path, not by the copied
                // file's path.
                infoMap.put(path, key);
                iconById.put(key, mbtiles.getName());
                DarkToast.make(MapsActivity2.this, name + " " + getString(2131820766), Toast.LENGTH_LONG).show();
                Log.d("Hello", "opened mbtiles:" + infoMap.size() + "," + path);
                showMenuItem();
            }

            @Override
            public void run() {
                String fileName = (file.startsWith("content:")) ? MapsActivity2.this.getDisplayName(Uri.parse(file)) : file;
                // For a content URI, the name comes from the display name rather than from the URI
                // text.
                String destName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                String targetName = "";
                if (file.startsWith("content:")) {
                    try {
                        File subdir = DirectoryUtils.subdir(appDirectory, getString(2131820836));
                        File modname = new File(subdir, destName);
                        // An existing copy is replaced. If it cannot be deleted, targetName stays
                        // empty and openTiles reports the failure.
                        if (modname.exists() && !modname.delete())
                            throw new Exception("can't remove existed file while coping");
                        if (DirectoryUtils.copy((FileInputStream) MapsActivity2.this.getContentResolver().openInputStream(Uri.parse(file)), modname)) {
                            targetName = modname.getPath();
                        }
                    } catch (Exception ex) {
                        Log.d("Hello", "can't copy mbtiles file to app dir:" + ex.getMessage());
                    }
                } else {
                    targetName = file;
                }
                MbTilesProvider mbtiles = (!targetName.isEmpty()) ? new MbTilesProvider(targetName) : null;
                // openTiles adds a map layer and shows toasts, so it has to run on the UI thread.
                MapsActivity2.this.runOnUiThread(() -> openTiles(mbtiles, destName, file));
            }
        }.start();
    }

    /**
     * Uses the same network gate as checkSubscription but reports the refusal. Known layer keys
     * open the style chooser, and none loads the service list.
     */
    private void refreshMaps() {
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit) {
                DarkToast.make(MapsActivity2.this, getString(2131820947), Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (!layerKeys.isEmpty()) showStyleChooser();
        else loadServiceJson(2);
    }

}
