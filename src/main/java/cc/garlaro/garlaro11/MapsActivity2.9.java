package cc.garlaro.garlaro11;

import mapobjects.KmlOverlay;
import mapobjects.RecordingEvent;

import maps.CameraUpdateFactory;
import maps.MapCallback;
import maps.MapController;
import app.obredor.DirectoryUtils;
import app.obredor.ObreDorConverter;
import app.elevation.ListAdapter;
import app.elevation.MapStateListener;
import app.tiles.SelectionState;
import request.RequestClient;
import callback.LoginCallback;
import callback.LoginResponse;
import results.ActivityLauncher;
import geometry.SphericalUtils;
import positioning.LocationProvider;
import items.ItemList;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapsActivity2 extends AppCompatActivity implements MapCallback, MapStateListener {
    private static final String TAG = "Hello";
    private HashMap cachedItems;
    SparseArray customPointers;
    File demDir;
    private final Integer[] editMenuIds;
    private final ActivityLauncher exportLauncher;
    private final ActivityLauncher filePicker;
    private final ActivityLauncher filePickerLauncher;
    private final ActivityLauncher fileSaveLauncher;
    private final ActivityLauncher resultLauncher;
    String guid = "noset";
    private final ActivityLauncher gpsPermissionLauncher;
    SparseArray iconCache;
    private SparseArray iconById;
    HashMap infoMap;
    ListAdapter itemAdapter;
    private final ActivityLauncher locationPermissionLauncher;
    Location lastLocation = null;
    MapController googleMap = null;
    private String currentMap = "";
    private String defaultLayerName = "Google_Map";

    KmlOverlay marker = null;
    private KmlOverlay selectedMarker = null;

    float zoomLevel = 16.0f;
    Set selectedIds = null;

    SelectionState dataStore = null;

    private Set activeLayers;
    private boolean autoCenter = true;

    private boolean canEdit = false;
    private boolean isCentered = false;
    private int loadMode = 0;
    private final LatLng defaultLocation = new LatLng(25.051269d, 121.512386d);
    Document mapDocument = null;

    Document kmlDocument = null;

    File appDirectory = null;

    String userId = "";
    String userName = "";
    boolean recording = false;

    int retryCount = 1;
    boolean useCustomPointer = true;
    private Set pendingLoaders;
    private KmlOverlay infoWindowMarker = null;
    Menu optionsMenu = null;
    RequestClient httpClient = null;
    LinkedHashMap layerNames = null;

    private boolean mapReady = false;
    HashMap userMarkers;
    private HashMap markerKeys;
    private MarkerManager overlays;
    private HashMap markerTopicIds;
    private SparseArray topicMarkers;
    private WaypointCollector recordingSession;
    int mode;
    private final Integer[] menuItemIds2;
    private final Handler uiHandler;

    abstract static class ToastHelper {
        static Toast makeToast(Context context, int i, int i2) {
            return makeStyledToast(context, context.getString(i), i2);
        }

        /**
         * getView can return null, in which case the toast keeps the default look; otherwise it
         * gets an opaque black background (-16777216 = 0xFF000000) and white text (-1).
         */
        static Toast makeStyledToast(Context context, String str, int i) {
            Toast makeText = Toast.makeText(context, str, i);
            View view = makeText.getView();
            if (view != null) {
                view.getBackground().setColorFilter(-16777216, PorterDuff.Mode.SRC_IN);
                ((TextView) view.findViewById(android.R.id.message)).setTextColor(-1);
            }
            return makeText;
        }
    }

    private void handleLocationPermission(boolean z) {
        String str;
        if (!z) {
            ToastHelper.makeToast(this, R.string.noLocationPermit, 1).show();
            // Without location permission, open the current map or the first one in the map list
            if (this.currentMap.isEmpty()) {
                str = "";
                Document document = this.mapDocument;
                if (document != null && document.getDocumentElement() != null) {
                    NodeList elementsByTagName = this.mapDocument.getDocumentElement().getElementsByTagName("map");
                    if (elementsByTagName.getLength() > 0) {
                        str = ((Element) elementsByTagName.item(0)).getAttribute("id");
                    }
                }
            } else {
                str = this.currentMap;
            }
            if (!str.isEmpty()) {
                Log.d(TAG, "no location permission but goto map:" + str);
                goToMap(str);
            } else {
                MapController mapController = this.googleMap;
                if (mapController != null) {
                    mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(this.defaultLocation, 16.0f));
                }
            }
        } else {
            // Either fine or coarse permission is enough to ask for the last known location.
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                LocationProvider.from(this).getLastLocation().addOnSuccessListener(this, location -> handleLastLocation(this, (Location) location));
            }
            Menu menu = this.optionsMenu;
            if (menu != null && this.appDirectory != null) {
                menu.findItem(R.id.garlaro_kml).setVisible(true);
            }
            // These caches are created only on the granted path, so code using them must not run
            // after a denial.
            this.iconCache = new SparseArray();
            this.infoMap = new HashMap();
            this.iconById = new SparseArray();
            HashMap hashMap = new HashMap();
            this.cachedItems = hashMap;
            // Maps each layer kind to the one-letter code used for it.
            hashMap.put("source", "m");
            this.cachedItems.put("base", "b");
            this.cachedItems.put("custom", "c");
            this.cachedItems.put("track", "g");
            this.activeLayers = new HashSet();
            this.pendingLoaders = new HashSet();
            this.recordingSession = new WaypointCollector();
            // Recording starts with one empty route so points can be appended straight away.
            this.recordingSession.routes.add(new ItemList());
            MapController mapController2 = this.googleMap;
            if (mapController2 != null) {
                mapController2.setMyLocationEnabled(true);
            }
            fetchLastActivity();
            LocationManager locationManager = (LocationManager) getSystemService("location");
            // An empty list of enabled providers means positioning is switched off, so the user is
            // offered the location settings.
            if (locationManager != null && locationManager.getProviders(true).isEmpty()) {
                new AlertDialog.Builder(this).g(R.string.positionSetting).o(R.string.positionConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        MapsActivity2.this.openLocationSettings(dialogInterface, i);
                    }
                }).k(getString(R.string.negative), null).v();
            }
            // The tracker service is started before binding so it keeps running after the activity
            // unbinds.
            Intent intent = new Intent(getApplicationContext(), FusedGpsTrackerService.class);
            startService(intent);
            bindTrackerService();
        }
    }

    private void openInMaps(LatLng latLng, String str) {
        // Builds a geo URI such as "geo:0,0?q=25.05,121.51(Name)&z=16.0"; the label goes in the
        // brackets.
        Uri parse = Uri.parse("geo:0,0?q=" + latLng.latitude + "," + latLng.longitude + "(" + str + ")&z=" + this.zoomLevel);
        Intent intent = new Intent("android.intent.action.VIEW", parse);
        // Restricts the intent to one maps app; if it is not installed, the exception text is
        // shown as a toast.
        intent.setPackage("com.google.android.apps.maps");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.makeStyledToast(this, e.getMessage(), 0).show();
        }
    }

    private void bindPointDialog(final AlertDialog bVar, final CheckBox checkBox, final CheckBox checkBox2, final CheckBox checkBox3, final CheckBox checkBox4, final CheckBox checkBox5, final CheckBox checkBox6, final CheckBox checkBox7, final TextView textView, final CheckBox checkBox8, final SeekBar seekBar, final SeekBar seekBar2, final SeekBar seekBar3, final SeekBar seekBar4, final SeekBar seekBar5, DialogInterface dialogInterface) {
        // Button -1 is the positive button. Setting its listener directly replaces the default one
        // that would close the dialog, so closing is left to applySettings, which receives the
        // dialog.
        bVar.l(-1).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MapsActivity2.this.applySettings(checkBox, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, checkBox7, textView, checkBox8, seekBar, seekBar2, seekBar3, seekBar4, seekBar5, bVar, view);
            }
        });
    }

    private boolean onMarkerClick(KmlOverlay marker) {
        String str = "";
        String str2 = (String) this.markerKeys.get(marker);
        if (str2 != null) {
            Log.d(TAG, "marker clicked with key:" + str2);
            JSONObject jSONObject = (JSONObject) this.userMarkers.get(str2);
            if (jSONObject == null) {
                Log.d(TAG, "click a invalid UserMarker");
                return true;
            }
            try {
                int i = jSONObject.getInt("style");
                // A style of 17 or 1 counts as collapsed, so a click expands it to 15; any other
                // style collapses back to 1.
                if (i == 17 || i == 1) {
                    i = 15;
                } else {
                    i = 1;
                }
                // Only the expanded style gets a fresh distance, since 15 has bit 2 set and 1 does
                // not; the distance needs a known last location.
                if ((i & 2) == 2) {
                    Location location = this.lastLocation;
                    if (location != null) {
                        JSONObject jSONObject2 = jSONObject.getJSONObject("activity");
                        jSONObject2.put("distance", SphericalUtils.computeDistance(new LatLng(location.getLatitude(), this.lastLocation.getLongitude()), new LatLng(jSONObject2.getDouble("lat"), jSONObject2.getDouble("lon"))));
                    }
                }
                jSONObject.put("style", i);
                updateUserMarkerIcon(marker);
            } catch (JSONException e) {
                String message = e.getMessage();
                Objects.requireNonNull(message);
                Log.d(TAG, message);
            }
            return true;
        }
        if (this.marker != null && marker.getId().equals(this.marker.getId())) {
            marker.setSelected(false);
            return true;
        }
        // Collapses the previously selected topic to style 1 before handling this click, so at
        // most one topic card is expanded.
        KmlOverlay kmlOverlay = this.selectedMarker;
        if (kmlOverlay != null) {
            Object obj = this.markerTopicIds.get(kmlOverlay);
            if (obj != null) {
                JSONObject jSONObject3 = (JSONObject) this.topicMarkers.get(((Integer) obj).intValue());
                if (jSONObject3 != null) {
                    try {
                        jSONObject3.put("style", 1);
                        updateTopicCard(this.selectedMarker);
                    } catch (JSONException e2) {
                        String message2 = e2.getMessage();
                        Objects.requireNonNull(message2);
                        Log.d(TAG, message2);
                    }
                }
                // Cleared only when the old selection was a topic marker; any other selection is
                // left as it is.
                this.selectedMarker = null;
            }
        }
        Object obj2 = this.markerTopicIds.get(marker);
        if (obj2 != null) {
            int intValue = ((Integer) obj2).intValue();
            Log.d(TAG, "topic marker clicked with key:" + intValue);
            JSONObject jSONObject4 = (JSONObject) this.topicMarkers.get(intValue);
            if (jSONObject4 == null) {
                Log.d(TAG, "click an invalid TopicMarker");
                return true;
            }
            try {
                if (jSONObject4.has("feedurl")) {
                    str = jSONObject4.getString("feedurl");
                }
                int i2 = jSONObject4.getInt("style");
                // Same toggle as for user markers, but topics expand to 11, which also has bit 2
                // set (11 & 2 = 2).
                if (i2 == 17 || i2 == 1) {
                    i2 = 11;
                } else {
                    i2 = 1;
                }
                jSONObject4.put("style", i2);
                if ((i2 & 2) == 2 && this.lastLocation != null) {
                    // Topic JSON keeps its longitude under "lng", unlike the "lon" key inside a
                    // user marker's "activity" object.
                    jSONObject4.put("distance", SphericalUtils.computeDistance(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), new LatLng(jSONObject4.getDouble("lat"), jSONObject4.getDouble("lng"))));
                }
                this.selectedMarker = marker;
                updateTopicCard(marker);
            } catch (JSONException e3) {
                String message3 = e3.getMessage();
                Objects.requireNonNull(message3);
                Log.d(TAG, message3);
            }
            Log.d(TAG, "topic marker clicked:" + marker.getTitle());
            if (!str.isEmpty()) {
                HashMap hashMap = new HashMap();
                hashMap.put("nocount", "true");
                this.httpClient.post("https://" + getString(R.string.teamUrl) + File.separator + "topic/touch/" + intValue, hashMap, JSONObject.class, new TouchTopicCallback(this));
            }
            return loadMarkerImage(marker);
        }
        if (this.overlays.clusterer.containsKey(marker.getId())) {
            Log.d(TAG, "local map marker clicked:" + marker.getTitle());
            return toggleMarkerLayer(marker);
        }
        String snippet = marker.getSnippet();
        if (marker.getTitle() == null && snippet == null) {
            return true;
        }
        Log.d(TAG, "kml marker or direction marker or custom pointer clicked:" + marker.getTitle() + "," + marker.getSnippet());
        Object tag = marker.getTag();
        if (tag != null) {
            // The tag is cast to Integer only after its text is all digits; a non-numeric tag
            // skips this check.
            if (tag.toString().matches("\\d+")) {
                // Returning false for a custom pointer leaves the click to the map's default
                // handling; most other paths return true to consume it.
                if (this.customPointers.get(((Integer) tag).intValue()) != null) {
                    return false;
                }
            }
            if (tag.equals("recording")) {
                updateGpxSnackbar();
            }
        }
        return loadMarkerImage(marker);
    }

    private void requestLocationAccess(boolean z) {
        // Android 10 asks for fine and background location in one request; other versions ask for
        // fine location only. Below Android 6 or when already granted, the granted path runs
        // directly.
        int i = Build.VERSION.SDK_INT;
        if (i >= 23 && checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0) {
            if (i == 29) {
                this.locationPermissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"});
            } else {
                this.gpsPermissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
            }
        } else {
            handleLocationPermission(true);
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, DialogInterface dialogInterface2, int i) {
        dialogInterface.dismiss();
    }

    private void onInfoWindowClick(KmlOverlay marker) {
        String id = marker.getId();
        KmlOverlay kmlOverlay = this.infoWindowMarker;
        // A click on the temporary pushpin's info window removes that pushpin and clears the
        // reference.
        if (kmlOverlay != null && kmlOverlay.getId().equals(id)) {
            Log.d(TAG, "pushpin infowin click");
            marker.remove();
            this.infoWindowMarker = null;
            return;
        }
        // The clusterer maps a marker id to a map key; the entry and marker are removed before the
        // map data is loaded again.
        if (this.overlays.clusterer.containsKey(id)) {
            int intValue = ((Integer) this.overlays.clusterer.getOrDefault(id, -1)).intValue();
            this.overlays.clusterer.remove(id);
            marker.remove();
            // -1 stands for a missing key, in which case nothing is reloaded.
            if (intValue != -1) {
                this.overlays.markersByKey.remove(intValue);
                loadMapData(intValue);
                return;
            }
            return;
        }
        Object obj = this.markerTopicIds.get(marker);
        if (obj != null) {
            openTopicLink(((Integer) obj).intValue());
            return;
        }
        Object tag = marker.getTag();
        if (tag != null) {
            if (tag.toString().matches("\\d+")) {
                int intValue2 = ((Integer) tag).intValue();
                JSONObject jSONObject = (JSONObject) this.customPointers.get(intValue2, null);
                if (jSONObject != null) {
                    marker.showInfoWindow();
                    try {
                        // Only the pointer's owner gets the edit dialog; others just see the info
                        // window.
                        if (jSONObject.getBoolean("isOwner")) {
                            showEditPointDialog(intValue2, marker);
                        }
                    } catch (JSONException e) {
                        String message = e.getMessage();
                        Objects.requireNonNull(message);
                        Log.d(TAG, message);
                    }
                }
            }
        }
    }

    private void setupGarlaroDir(boolean z) {
        if (z) {
            this.appDirectory = new File(Environment.getExternalStorageDirectory(), getString(R.string.AppName));
            if (Build.VERSION.SDK_INT >= 29) {
                File externalFilesDir = getExternalFilesDir(null);
                // On Android 10 and later with legacy storage still granted, files from the old
                // shared folder are copied into app-specific storage.
                if (Environment.isExternalStorageLegacy() && externalFilesDir != null) {
                    // Move the legacy directory's files into app-specific storage
                    if (this.appDirectory.exists()) {
                        for (File file : (Collection<File>) DirectoryUtils.listFiles(this.appDirectory, "*")) {
                            if (!DirectoryUtils.copyFile(file.getPath(), externalFilesDir.getPath())) {
                                Log.d(TAG, "copy file error:" + file.getPath());
                            }
                        }
                        // The old folder is renamed rather than deleted; "_copy" is appended until
                        // the name is free, e.g. "garlaro_copy", then "garlaro_copy_copy".
                        File file2 = new File(this.appDirectory.getPath() + "_copy");
                        while (file2.exists()) {
                            file2 = new File(file2.getPath() + "_copy");
                        }
                        // The app switches to the new folder only if the rename worked; otherwise
                        // it keeps using the old path.
                        if (!this.appDirectory.renameTo(file2)) {
                            Log.d(TAG, "rename original garlaro dir error");
                        } else {
                            this.appDirectory = externalFilesDir;
                        }
                    } else {
                        this.appDirectory = externalFilesDir;
                    }
                } else {
                    this.appDirectory = externalFilesDir;
                }
            } else if (!this.appDirectory.exists() && !this.appDirectory.mkdirs()) {
                this.appDirectory = null;
            }
            File file3 = this.appDirectory;
            // Whatever path was chosen, a folder that does not exist ends as null so later steps
            // skip file work.
            if (file3 == null || !file3.exists()) {
                Log.d(TAG, "Garlaro Directory not created");
                ToastHelper.makeStyledToast(this, "Garlaro Directory not created", 1).show();
                this.appDirectory = null;
            }
        } else {
            ToastHelper.makeToast(this, R.string.noStoragePermit, 1).show();
        }
        // These steps run even without storage permission; only the folder and offline map steps
        // depend on appDirectory.
        loadMapsXml();
        if (this.optionsMenu != null) {
            int length = this.menuItemIds2.length;
            for (int i = 0; i < length; i++) {
                Integer num = this.menuItemIds2[i];
                if (num.intValue() == R.id.map_edit) {
                    updateMenuItems();
                } else {
                    this.optionsMenu.findItem(num.intValue()).setVisible(true);
                }
            }
        }
        // Service layers are fetched only when the default layer name is not yet known.
        if (!this.layerNames.containsKey(this.defaultLayerName)) {
            loadServiceJson(3);
        }
        if (this.appDirectory != null) {
            this.demDir = new File(this.appDirectory, getString(R.string.strMapDirectory) + File.separator + "dem");
            loadOfflineMap();
            toggleLocationUi(this.useCustomPointer);
        }
        ensureMap();
        openTrackFromIntent();
        // Location access is requested last, after the map, menus and folders are prepared.
        requestLocationAccess(true);
    }

    private void loadOfflineMaps() {
        File file = this.appDirectory;
        if (file == null) {
            return;
        }
        File mapDirectory = DirectoryUtils.findDirectory(file, getString(R.string.strMapDirectory));
        if (mapDirectory != null) {
            if (this.selectedIds == null) {
                this.selectedIds = new HashSet();
            }
            // Ids are reloaded from the map files each time; the "offlinemap" layer is added only
            // when the set goes from empty to non-empty.
            int size = this.selectedIds.size();
            if (size > 0) {
                this.selectedIds.clear();
            }
            this.selectedIds.addAll(DirectoryUtils.listFiles(mapDirectory, "map"));
            if (size == 0 && !this.selectedIds.isEmpty()) {
                this.layerNames.put("offlinemap", getString(R.string.localMap));
            }
            SelectionState selectionState = this.dataStore;
            // The old selection state is released so it is built again from the new file list.
            if (selectionState != null) {
                selectionState.release();
                this.dataStore = null;
            }
            // Applies the map type again so an active offline layer shows the new files.
            if (this.defaultLayerName.equals("offlinemap")) {
                changeMapType("offlinemap");
            }
        }
    }

    private void updateMenuItems() {
        if (this.optionsMenu == null) {
            return;
        }
        boolean z = true;
        // Group-member and edit items show only when userId is empty or below 1; a non-empty
        // userId that is not a number makes parseInt throw.
        if (!this.userId.isEmpty() && Integer.parseInt(this.userId) >= 1) {
            z = false;
        }
        MenuItem findItem = this.optionsMenu.findItem(R.id.groupmember);
        if (!this.userName.isEmpty()) {
            findItem.setTitle(getString(R.string.groupmember) + "(" + this.userName + ")");
        }
        // If group-member is one of the edit items, it also needs a known location.
        findItem.setVisible((!Arrays.asList(this.editMenuIds).contains(Integer.valueOf(R.id.groupmember)) || this.lastLocation != null) && z);
        // If map edit is one of these menu items, it also needs a working app folder and edit
        // rights.
        this.optionsMenu.findItem(R.id.map_edit).setVisible((!Arrays.asList(this.menuItemIds2).contains(Integer.valueOf(R.id.map_edit)) || this.appDirectory != null) && this.canEdit && z);
    }

    private void confirmExit(ContextThemeWrapper contextThemeWrapper, final DialogInterface dialogInterface, int i) {
        // While recording, exiting is refused; OK on the warning closes both dialogs and the
        // activity stays open.
        if (this.recording) {
            new AlertDialog.Builder(contextThemeWrapper).g(R.string.warmRecording).o(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface2, int i2) {
                    MapsActivity2.dismissDialog(dialogInterface, dialogInterface2, i2);
                }
            }).v();
        } else {
            // Set before finish() so the close goes ahead without asking again.
            this.mapReady = true;
            finish();
        }
    }

    private void onRecordingEvent(RecordingEvent recordingEvent) {
        Object source = recordingEvent.getSource();
        // Only events from the recording source update the track bar.
        if (source != null && source.equals("recording")) {
            updateGpxSnackbar();
        }
    }

    /**
     * Counts down outstanding loads; the reload runs only once the count drops to zero or below
     * and a reload was flagged, and is posted so it runs after the current callback returns.
     */
    private void finishPendingRequest() {
        int i = this.loadMode - 1;
        this.loadMode = i;
        if (i <= 0 && this.isCentered) {
            this.isCentered = false;
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    MapsActivity2.this.reloadLoadedMaps();
                }
            });
        }
    }

    private void addCustomPointer(String str, String str2, long j, LatLng latLng, float f, float f2, boolean z, boolean z2, String str3, String str4, Element element) {
        String str5;
        String str6;
        final Element pointElement;
        // With no loaded document there is nowhere to store the pointer, so nothing is saved or
        // sent.
        if (this.kmlDocument == null) {
            return;
        }
        // Coordinates keep at most six decimals, e.g. 25.0512689 becomes "25.051269".
        NumberFormat numberFormat = new DecimalFormat("#.######");
        if (element == null) {
            Date date = new Date(j);
            Node documentElement = this.kmlDocument.getDocumentElement();
            Element createElement = this.kmlDocument.createElement("wpt");
            str5 = numberFormat.format(latLng.latitude);
            str6 = numberFormat.format(latLng.longitude);
            createElement.setAttribute("lat", str5);
            createElement.setAttribute("lon", str6);
            // <time> holds UTC in ISO form with a trailing Z; <cmt> below holds the same moment in
            // local time for display.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String format = simpleDateFormat.format(date);
            String format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
            Element createElement2 = this.kmlDocument.createElement("ele");
            createElement2.setTextContent("0");
            createElement.appendChild(createElement2);
            Element createElement3 = this.kmlDocument.createElement("time");
            createElement3.setTextContent(format);
            createElement.appendChild(createElement3);
            Element createElement4 = this.kmlDocument.createElement("name");
            createElement4.setTextContent(str);
            createElement.appendChild(createElement4);
            Element createElement5 = this.kmlDocument.createElement("cmt");
            createElement5.setTextContent(format2);
            createElement.appendChild(createElement5);
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("uid", str3);
                jSONObject.put("uname", str4);
                jSONObject.put("desc", str2);
                jSONObject.put("length", f);
                jSONObject.put("angle", f2);
                jSONObject.put("anchorStart", z);
                jSONObject.put("isPublic", z2);
            } catch (JSONException e) {
                String message = e.getMessage();
                Objects.requireNonNull(message);
                Log.d(TAG, message);
            }
            // The pointer's attributes are stored as JSON text in <desc>; this element is kept so
            // a failed publish can change isPublic later.
            Element createElement6 = this.kmlDocument.createElement("desc");
            createElement6.setTextContent(jSONObject.toString());
            createElement.appendChild(createElement6);
            pointElement = createElement6;
            Element createElement7 = this.kmlDocument.createElement("sym");
            createElement7.setTextContent("Flag, Green");
            createElement.appendChild(createElement7);
            Element createElement8 = this.kmlDocument.createElement("type");
            createElement8.setTextContent("user");
            createElement.appendChild(createElement8);
            documentElement.appendChild(createElement);
        } else {
            str5 = element.getAttribute("lat");
            str6 = element.getAttribute("lon");
            // When editing an existing element, the stored coordinates are sent as they are, not
            // formatted again.
            pointElement = setPlacemarkInfo(element, str, str2, z2);
        }
        if (z2) {
            HashMap hashMap = new HashMap();
            hashMap.put("guid", this.guid);
            hashMap.put("uid", str3);
            hashMap.put("uname", str4);
            hashMap.put("lat", str5);
            hashMap.put("lon", str6);
            // The server gets the time in seconds, e.g. 1700000000123 ms becomes 1700000000.
            hashMap.put("timestamp", Long.valueOf(j / 1000));
            hashMap.put("title", str);
            hashMap.put("desc", str2);
            hashMap.put("length", Float.valueOf(f));
            hashMap.put("angle", Float.valueOf(f2));
            hashMap.put("anchorStart", Integer.valueOf(z ? 1 : 0));
            hashMap.put("isPublic", 1);
            this.httpClient.post("https://pointers.example/garlaro/locationsrv/addCustomPointer", hashMap, JSONObject.class, new LoginCallback() {
                @Override
                public void onResponse(String str7, Object obj, LoginResponse loginResponse) {
                    handleResponse(str7, (JSONObject) obj, loginResponse);
                }

                public void handleResponse(String str7, JSONObject jSONObject, LoginResponse loginResponse) {
                    boolean succeeded = false;
                    if (jSONObject != null) {
                        try {
                            if (jSONObject.getBoolean("succ")) {
                                succeeded = true;
                            } else {
                                Log.d(MapsActivity2.TAG, "addCustomPointer server error");
                                ToastHelper.makeStyledToast(MapsActivity2.this, "addCustomPointer server error", 1).show();
                            }
                        } catch (JSONException e) {
                            String message = e.getMessage();
                            Objects.requireNonNull(message);
                            Log.d(MapsActivity2.TAG, message);
                        }
                    } else {
                        Log.d(MapsActivity2.TAG, "addCustomPointer network error");
                        // A network failure only increments retryCount here; the pointer is still
                        // saved locally as private.
                        MapsActivity2.this.retryCount++;
                    }
                    // A pointer that could not be published is kept as private
                    if (!succeeded) {
                        String textContent = pointElement.getTextContent();
                        try {
                            JSONObject jSONObject2 = new JSONObject(textContent);
                            jSONObject2.put("isPublic", false);
                            pointElement.setTextContent(jSONObject2.toString());
                        } catch (JSONException e) {
                            String message = e.getMessage();
                            Objects.requireNonNull(message);
                            Log.d(MapsActivity2.TAG, message);
                        }
                    }
                    // For public pointers the file is written only after the response, so the
                    // saved isPublic reflects the outcome.
                    if (MapsActivity2.this.appDirectory != null) {
                        ObreDorConverter.writeXmlToFile(MapsActivity2.this.appDirectory.getPath() + File.separator + MapsActivity2.this.getString(R.string.GpxDirName) + File.separator + MapsActivity2.this.getString(R.string.strKmlFileName), MapsActivity2.this.kmlDocument);
                    }
                }
            });
            return;
        }
        // Private pointers are written straight away since no response is awaited.
        if (this.appDirectory != null) {
            ObreDorConverter.writeXmlToFile(this.appDirectory.getPath() + File.separator + getString(R.string.GpxDirName) + File.separator + getString(R.string.strKmlFileName), this.kmlDocument);
        }
    }
}
