package cc.garlaro.garlaro11;

import app.elevation.LayerRegistry;
import app.elevation.LayerStore;
import app.elevation.ListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import app.obredor.DirectoryUtils;
import app.obredor.ObreDorConverter;
import app.tiles.MbTilesProvider;
import app.tiles.SelectionState;
import smoothing.LocationSmoother;
import track.TrackPoint;
import util.Countdown;
import util.ItemList;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.androidquery.AQuery;
import com.androidquery.AbstractAQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.data.Layer;
import com.google.maps.android.data.kml.KmlLayer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MapsActivity2 extends AppCompatActivity implements OnMapReadyCallback, MapStateListener {
    private static final String TAG = "Hello";
    private HashMap cachedItems;
    SparseArray customPointers;
    File demDir;
    private final Integer[] editMenuIds = {2131230839, 2131230810};
    String guid = "noset";
    private final ActivityResultLauncher<String> gpsPermissionLauncher;
    /**
     * iconById and iconCache are keyed by the ids stored as values in infoMap.
     */
    SparseArray iconCache;
    private SparseArray iconById;
    HashMap infoMap;
    private final ActivityResultLauncher<String[]> locationPermissionLauncher;
    Location lastLocation = null;
    GoogleMap googleMap = null;
    private String currentMap = "";
    private String defaultLayerName = "Google_Map";

    Marker marker = null;
    private Marker selectedMarker = null;

    float zoomLevel = 16.0f;
    Set selectedIds = null;

    SelectionState dataStore = null;

    private Set activeLayers;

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
    private Marker infoWindowMarker = null;
    Menu optionsMenu = null;
    AQuery httpClient = null;
    LinkedHashMap layerNames = null;

    private boolean mapReady = false;
    HashMap userMarkers;
    private HashMap markerKeys;
    private MarkerManager overlays;
    private HashMap markerTopicIds;
    private SparseArray topicMarkers;
    private WaypointCollector recordingSession;
    int mode;
    private final Integer[] menuItemIds2 = {2131230831, 2131230811, 2131231129, 2131230822, 2131230829, 2131230830};
    private final Handler uiHandler;
    LayerRegistry entryStore;
    XPath xPath;
    private Marker currentItem = null;
    private String currentMapId = "";
    IService recordingService = null;
    MapProvider touchOverlay = null;
    boolean showUsers = true;
    private Snackbar snackbar = null;
    private HashMap colorMap = null;
    private int selectedWeatherIndex = -1;
    // area in which adding is offered
    private final LatLngBounds cityBounds = new LatLngBounds(new LatLng(21.801358, 118.926029),
            new LatLng(25.805855, 122.447147));
    boolean shareMyLocation = true;
    boolean showMyLoc = true;
    boolean autoSwitchMap = false;

    private boolean serviceBound = false;
    private final ServiceConnection serviceConnection;
    boolean showLocalMaps = true;
    boolean showTopics = true;
    boolean showHillShading = false;
    boolean useExternalTheme = false;
    /**
     * cache maps a file path to an Integer, and cachedFiles maps the same path to its file name.
     */
    HashMap cache;
    private HashMap cachedFiles;
    private ArrayList itemList2 = null;

    boolean hasSubscription = false;

    ListAdapter listAdapter;
    LayerRegistry itemStore;
    LayerRegistry labelCache;
    List enabledLayerIds;

    /**
     * Both transparencies are shown on seekbars as tenths.
     */
    private float baseTransparency;
    private float tileTransparency;
    String externalThemePath;
    int arMountWptCount;
    int fastestIntervalSeconds;
    LayerStore layerProvider;
    LayerRegistry layerRegistry;
    int layerFlags;
    boolean initialized = false;
    DocumentBuilder documentBuilder = null;
    private String networkType = "";
    boolean isLocked = false;
    private HashMap metadataMap = null;
    private ArrayList cachedPoints = null;
    private boolean arLaunched = false;
    private String[] mapChoices;
    private String[] mapKeys;
    private boolean allLoaded = false;
    boolean isMapReady = false;
    private ArrayList itemIds;
    private String currentTitle = "";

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
                GoogleMap mapController = this.googleMap;
                if (mapController != null) {
                    mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(this.defaultLocation, 16.0f));
                }
            }
        } else {
            // Either fine or coarse permission is enough to ask for the last known location.
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, location -> moveToLocation((Location) location));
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
            GoogleMap mapController2 = this.googleMap;
            if (mapController2 != null) {
                mapController2.setMyLocationEnabled(true);
            }
            fetchLastActivity();
            LocationManager locationManager = (LocationManager) getSystemService("location");
            // An empty list of enabled providers means positioning is switched off, so the user is
            // offered the location settings.
            if (locationManager != null && locationManager.getProviders(true).isEmpty()) {
                new AlertDialog.Builder(this).setMessage(R.string.positionSetting).setPositiveButton(R.string.positionConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        MapsActivity2.this.openLocationSettings(dialogInterface, i);
                    }
                }).setNegativeButton(getString(R.string.negative), null).show();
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
        bVar.getButton(-1).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MapsActivity2.this.applySettings(checkBox, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, checkBox7, textView, checkBox8, seekBar, seekBar2, seekBar3, seekBar4, seekBar5, bVar, view);
            }
        });
    }

    private boolean onMarkerClick(Marker marker) {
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
                        jSONObject2.put("distance", SphericalUtil.computeDistanceBetween(new LatLng(location.getLatitude(), this.lastLocation.getLongitude()), new LatLng(jSONObject2.getDouble("lat"), jSONObject2.getDouble("lon"))));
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
            marker.setVisible(false);
            return true;
        }
        // Collapses the previously selected topic to style 1 before handling this click, so at
        // most one topic card is expanded.
        Marker kmlOverlay = this.selectedMarker;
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
                    jSONObject4.put("distance", SphericalUtil.computeDistanceBetween(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), new LatLng(jSONObject4.getDouble("lat"), jSONObject4.getDouble("lng"))));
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
                this.httpClient.ajax("https://" + getString(R.string.teamUrl) + File.separator + "topic/touch/" + intValue, hashMap, JSONObject.class, new TouchTopicCallback(this));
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

    private void onInfoWindowClick(Marker marker) {
        String id = marker.getId();
        Marker kmlOverlay = this.infoWindowMarker;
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
                openMap(intValue);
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
            registerOfflineMaps();
            toggleWaypointsUi(this.useCustomPointer);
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
        File mapDirectory = DirectoryUtils.getOrCreateDirectory(file, getString(R.string.strMapDirectory));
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
            new AlertDialog.Builder(contextThemeWrapper).setMessage(R.string.warmRecording).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface2, int i2) {
                    MapsActivity2.dismissDialog(dialogInterface, dialogInterface2, i2);
                }
            }).show();
        } else {
            // Set before finish() so the close goes ahead without asking again.
            this.mapReady = true;
            finish();
        }
    }

    private void onRecordingEvent(Polyline recordingEvent) {
        Object source = recordingEvent.getTag();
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
            this.httpClient.ajax("https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/addCustomPointer", hashMap, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String str7, JSONObject jSONObject, AjaxStatus loginResponse) {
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
        if (currentMapId.isEmpty()) return;
        if (mapDocument == null || mapDocument.getDocumentElement() == null) return;
        // A preview opens only when the id names an element of the loaded document.
        if (mapDocument.getElementById(currentMapId) == null) return;
        openLoginPage("https://"+getString(R.string.preview_url)+getString(R.string.component_connect)+"/connect/preview/"+currentMapId);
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
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(
                        renderLabel(name, color, R.color.blue_font, 14, 3));
                // Anchor (0.5, 0) hangs the label centred below the point.
                markers.add(googleMap.addMarker(new MarkerOptions().position(latlng).anchor(0.5f, 0).icon(icon)));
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
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(
                        bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, false) );  

        MarkerOptions markerOptions = new MarkerOptions();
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
                    && SphericalUtil.computeDistanceBetween(anchor, segmentEnd) > 90) {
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
                    double distance = SphericalUtil.computeDistanceBetween(point, currentItem.getPosition());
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
                double distance = SphericalUtil.computeDistanceBetween(point, anchor);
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
                            latOffset = LocationSmoother.blend(latOffset == 0.0 ? anchor.latitude : latOffset, point.latitude, 0.5f);
                            lngOffset = LocationSmoother.blend(lngOffset == 0.0 ? anchor.longitude : lngOffset, point.longitude, 0.5f);
                            eleOffset = LocationSmoother.blend(
                                    eleOffset == 0.0 ? Math.round( Float.parseFloat(altitude) ) : eleOffset,
                                    Math.round( Float.parseFloat(pointAltitude) ),
                                    0.5f);
                            path.add( new TrackPoint(latOffset, lngOffset, eleOffset) );
                        }

                        itemDistance += distance;
                        if (tripStart != null) totalDistance += distance;
                        // A new marker needs at least 90 m of straight distance from the previous
                        // marker, not along the track.
                        if (!(SphericalUtil.computeDistanceBetween(lastMarker, point) < minDistance)) {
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
                                float heading = (float)SphericalUtil.computeHeading(anchor, point);
                                // steeper ascents are drawn more opaque
                                markerOptions.position(point).rotation(heading).alpha((float)(1.0 - (slope + 90) * 0.5 / 180));
                                Marker marker = googleMap.addMarker(markerOptions);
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
                for (int k=0; k<i.routes.count; k++){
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

    private void bindTrackerService() {
        if (serviceBound)
            return;

        final Intent intent= new Intent(getApplicationContext(), FusedGpsTrackerService.class);
        // Restricting the intent to the app's own package keeps the bind explicit.
        intent.setPackage("cc.garlaro.garlaro11");
        // BIND_AUTO_CREATE creates the service if it is not already running.
        boolean bind= getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d("Hello", "Binding activity | FusedGpsTrackerService.class.getName() = "+ FusedGpsTrackerService.class.getName() +" binding:"+bind);
    }

    private void updateShowMyLocMenu(boolean show) {
        // Without a menu the method returns before saving, so bShowMyLoc is not persisted in that
        // case.
        if (optionsMenu == null)
            return;

        MenuItem item = optionsMenu.findItem(R.id.temp);
        item.setTitle((showMyLoc ? "✓ " : "") + getString(R.string.menu_my_loc));

        SharedPreferences prefs = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bShowMyLoc", showMyLoc);
        editor.apply();

        // The show flag controls only the toast; the title and the preference are updated either
        // way.
        if (show)
            ToastHelper.makeToast(this, (showMyLoc ? R.string.unhide_my_loc : R.string.toast_hide_my_loc),
                    Toast.LENGTH_LONG).show();
    }

    private void removeStoredItems(String elemName, Element root) {
        SparseArray array = itemStore.getLayers(elemName);
        if (array != null) {
            // Walking backwards keeps removeAt(j) from shifting entries that have not been visited
            // yet.
            for (int j = array.size() - 1; j >= 0; j--) {
                KmlLayer overlayGroup = (KmlLayer) array.valueAt(j);
                overlayGroup.removeLayerFromMap();
                array.removeAt(j);
            }
        }
        // Tracks use the bare "label" and "dir" groups, while other types are prefixed, for
        // example "referlabel". The same naming is used in removeItem and applyCheckedItems.
        String labelPrefix = elemName.equals("track") ? "" : elemName;
        clearOverlayGroup(labelPrefix + "label");
        clearOverlayGroup(labelPrefix + "dir");
        clearOverlays(elemName);
        if (root != null) {
            NodeList list = root.getElementsByTagName(elemName);
            for (int j = 0; j < list.getLength(); j++) {
                Element elem = (Element) list.item(j);
                String id = elem.getAttribute("id");
                if (id.length() >= 2) {
                    int num = Integer.parseInt(id.substring(1));
                    // Integer.valueOf makes this remove by value; remove(int) would remove by list
                    // position.
                    enabledLayerIds.remove(Integer.valueOf(num));
                }
            }
        }
    }

    private void loadMapFile(File file) {
        String path = file.getAbsolutePath(); // full path
        boolean handlemb = path.endsWith(".mbtiles");
        // mbtiles files are tracked in infoMap and all other files in cache. Opening the same
        // absolute path twice only shows a toast.
        HashMap cache_ = handlemb ? infoMap : cache;
        if (cache_.containsKey(path)) {
            Log.d("Hello", path + " has already loaded");
            ToastHelper.makeStyledToast(this, getString(R.string.map_already_open), Toast.LENGTH_LONG).show();
            return;
        }

        // Below zoom 12 the file is only registered, not drawn.
        if (handlemb)
            loadMbtiles(path);
        else if (zoomLevel >= 12)
            loadMapAndShow(path, true);
        else {
            // zoomed out too far: only register the file with its load time and name
            Date date = new Date();
            // The value is epoch seconds, so 1700000000000 ms is stored as 1700000000. The int
            // cast holds this without overflow.
            cache.put(path, (int) (date.getTime() / 1000L));
            cachedFiles.put(path, path.substring(path.lastIndexOf("/") + 1));
            ToastHelper.makeStyledToast(this, getString(2131820594), Toast.LENGTH_LONG).show();
            showMenuItem();
        }
    }

    private boolean showCurrentLocation() {
        if (lastLocation != null) {
            double lat = lastLocation.getLatitude();
            double lon = lastLocation.getLongitude();
            String text = String.format(Locale.getDefault(), "%s: %s, %s %dm",
                    getString(R.string.last_location),
                    new DecimalFormat("#.######").format(lat),
                    new DecimalFormat("#.######").format(lon),
                    (int) lastLocation.getAltitude());
            // A new indefinite snackbar is made only when none exists or snackbar.isShown() is false.
            // Otherwise the existing one just gets the new text.
            if (snackbar == null || !snackbar.isShown()) {
                snackbar = Snackbar.make(touchOverlay, text, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
            } else {
                snackbar.setText(text);
            }
            // The action captures this fix's coordinates, so tapping it adds the point shown in
            // the text.
            snackbar.setAction(getString(R.string.add_point), v -> onAddButtonClick(lat, lon, v));
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
            if (marker != null) {
                marker.setPosition(new LatLng(lat, lon));
                marker.setVisible(true);
            }
        } else {
            ToastHelper.makeStyledToast(this, getString(R.string.no_location), Toast.LENGTH_SHORT).show();
        }
        // The touch flag is cleared whether or not a location was known.
        if (touchOverlay != null)
            touchOverlay.setTouched(false);
        // The result is true only when a last location existed and the camera was moved to it.
        return lastLocation != null;
    }

    private void showNamePrompt() {
        // While retryCount is positive, the network state is refreshed first, and the dialog opens
        // only if canEdit is then true.
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit)
                return;
        }

        // get the view to inflate
        View inputForm = getLayoutInflater().inflate(R.layout.activity_edit,
                findViewById(R.id.editLayout));

        // set the custom dialog components - text, image and button
        EditText etUserName = inputForm.findViewById(R.id.et_username);
        if (!userName.isEmpty())
            etUserName.setText(userName);

        // setup custom dialog
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.user_name)).setView(inputForm)
                .setPositiveButton(getString(R.string.apply), null)
                .setNegativeButton(getString(R.string.cancel), null).create();
        // The buttons are bound once the dialog is shown, for the same reason as in the settings
        // dialog.
        dialog.setOnShowListener(di -> bindRenameButton(dialog, etUserName, di));
        dialog.show();
    }

    private void setMarkersVisible(boolean visible) {
        // A JSONException stops the loop, leaving later pointers unchanged.
        try {
            for (int i = 0; i < customPointers.size(); i++) {
                int key = customPointers.keyAt(i);
                JSONObject jsonObj = (JSONObject) customPointers.get(key);
                ((Marker) jsonObj.get("marker")).setVisible(visible);
                ((Marker) jsonObj.get("label")).setVisible(visible);
            }
        } catch (JSONException e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }
    }

    private void clearOverlayGroup(String group) {
        SparseArray map = labelCache.getLayers(group);
        if (map != null) {
            for (int i = 0; i < map.size(); i++) {
                List list = (List) map.valueAt(i);
                for (int j = 0; j < list.size(); j++) {
                    Marker polyline = (Marker) list.get(j);
                    polyline.remove();
                }
                list.clear();
            }
            map.clear();
        }
    }

    /**
     * Within the range [start, start + length), at most one item may be checked. With start 4 and
     * length 2 and item 4 already checked, checking item 5 is reverted and a toast is shown.
     * Unchecking, and any index outside the range, is always accepted.
     */
    private void onExclusiveItemChecked(int start, int length, boolean[] checkedItems,
                                        DialogInterface dialog, int which, boolean isChecked) {
        boolean exclusive = true;
        if ((start <= which && which < (start + length)) && isChecked) {
            for (int i = start; i < (start + length); i++) {
                if (i != which && checkedItems[i]) {
                    exclusive = false;
                    break;
                }
            }
        }
        Log.d("Hello", "check:" + which + "," + isChecked + "," + exclusive);
        if (exclusive) {
            checkedItems[which] = isChecked;
            ((AlertDialog) dialog).getListView().setItemChecked(which, isChecked);
        } else {
            checkedItems[which] = false;
            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
            ToastHelper.makeStyledToast(this,
                    getString(R.string.toast_refer_exclusive), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateScaleBar() {
        CameraPosition cameraPos= googleMap.getCameraPosition();
        MapScaleView scaleBar = this.findViewById(R.id.scale_bar);
        // The scale depends on latitude as well as zoom, so both come from the current camera.
        scaleBar.update(cameraPos.zoom, cameraPos.target.latitude);
    }

    private void showSettingsDialog() {
        // 1. 取出根視圖
        final View root = getLayoutInflater().inflate(
                R.layout.settings_layout, findViewById(R.id.settingLayout));

        // ── 2. 抓所有元件 ──────────────────────────────────────────────
        CheckBox cbShareLocation      = root.findViewById(R.id.share_location);
        cbShareLocation.setChecked(shareMyLocation);

        CheckBox cbAutoSwitch         = root.findViewById(R.id.auto_switch);
        cbAutoSwitch.setChecked(autoSwitchMap);

        CheckBox cbMapLocalMaps       = root.findViewById(R.id.map_local_maps);
        cbMapLocalMaps.setChecked(showLocalMaps);

        CheckBox cbMapTopics          = root.findViewById(R.id.map_topics);
        cbMapTopics.setChecked(showTopics);

        CheckBox cbMapUsers           = root.findViewById(R.id.map_users);
        cbMapUsers.setChecked(showUsers);

        CheckBox cbUseCustomPtr       = root.findViewById(R.id.use_custom_pointer);
        cbUseCustomPtr.setChecked(useCustomPointer);

        /* hill‑shading：路徑存在才可用 */
        CheckBox cbHillShading        = root.findViewById(R.id.use_hill_shading);
        // The hill-shading box is made visible and preset only when demDir exists. Otherwise it
        // keeps its layout visibility.
        if (demDir.exists()) {
            cbHillShading.setVisibility(View.VISIBLE);
            cbHillShading.setChecked(showHillShading);
        }

        TextView tvThemePath          = root.findViewById(R.id.theme_path);
        tvThemePath.setText(externalThemePath);
        CheckBox cbExtTheme           = root.findViewById(R.id.ext_theme);
        // The external theme can be enabled or checked only while a theme path is set.
        cbExtTheme.setChecked(useExternalTheme && !externalThemePath.isEmpty());
        cbExtTheme.setEnabled(!externalThemePath.isEmpty());

        root.findViewById(R.id.get_theme_path).setOnClickListener(
                v -> onStyleClicked(cbExtTheme, tvThemePath, v));

        // seekbar 數值載入
        SeekBar sbBase    = root.findViewById(R.id.seekbar_base);
        // Transparency floats map onto seekbar steps at ×10. Math.round rounds halves up, so 0.35
        // becomes 4.
        sbBase.setProgress(Math.round(baseTransparency * 10));

        SeekBar sbLocal   = root.findViewById(R.id.seekbar_local);
        sbLocal.setProgress(Math.round(tileTransparency * 10));

        SeekBar sbWaypoint= root.findViewById(R.id.seekbar_waypoint);
        sbWaypoint.setProgress(arMountWptCount);

        SeekBar sbTimer   = root.findViewById(R.id.seekbar_timer);
        sbTimer.setProgress(fastestIntervalSeconds);

        SeekBar sbMode    = root.findViewById(R.id.seekbar_mode);
        sbMode.setProgress(mode);

        // ── 3. refresh / locate ─────────────────────────────────────
        root.findViewById(R.id.diagram_refresher).setOnClickListener(this::onRefreshClick);
        root.findViewById(R.id.diagram_locator).setOnClickListener(this::onLocateClick);

        // ── 4. 建立 AlertDialog ───────────────────────────────────
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.menu_settings))
                .setView(root)
                .setPositiveButton(getString(R.string.apply), null)
                .setNeutralButton(getString(R.string.cancel), null)
                .create();

        // The dialog's buttons exist only after show(), so their handling is wired in the show
        // listener rather than on the builder.
        dialog.setOnShowListener(di -> bindPointDialog(
                dialog,
                cbAutoSwitch, cbShareLocation, cbMapLocalMaps, cbMapTopics, cbMapUsers,
                cbUseCustomPtr, cbHillShading, tvThemePath, cbExtTheme, sbBase,
                sbLocal, sbWaypoint, sbMode, sbTimer, di));

        dialog.show();
    }

    private void addTrackMarker(String name, String id, long timeInMs,
                                LatLng point, float wpIconSize, float angle,
                                boolean isRightPanId, boolean isSelected,
                                String ownerName, boolean isCurrentUser) {
        Date date = new Date(timeInMs);
        Bitmap waypoint = BitmapFactory.decodeResource(this.getResources(), R.drawable.bear);
        // The width is scaled by wpIconSize / bitmap height. A 128×96 bitmap with wpIconSize 48
        // gives a scale of 0.5 and a width of 64.
        float scale = wpIconSize / waypoint.getHeight();
        int destWidth = Math.round(scale * waypoint.getWidth());

        BitmapDescriptor bmp = BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(waypoint, destWidth, waypoint.getHeight(), false));
        float alpha = isSelected ? 0.8f : 0.6f;
        MarkerOptions options = new MarkerOptions()
                .position(point)
                .title(name)
                .icon(bmp)
                .alpha(alpha)
                .rotation(angle);
        String text = "";
        if (!id.isEmpty())
            text = id + "\n";
        text += (!ownerName.isEmpty() ? ownerName : getString(R.string.unknown_user))
                + " " + new SimpleDateFormat("yyyy.M.d",
                Locale.getDefault()).format(date);
        options.snippet(text);
        if (isRightPanId)
            options.anchor(0.0f, 0.5f);
        else
            options.anchor(1.0f, 0.5f);

        Marker marker = googleMap.addMarker(options);
        if (marker == null)
            return;

        // customPointers is keyed by the marker time in whole seconds. A second call with a time
        // in the same second replaces the earlier entry in customPointers.
        int key = (int) (date.getTime() / 1000);
        marker.setTag(key);
        int labelColor = isCurrentUser ? R.color.red : R.color.orange;
        // yAnchor is 0 when exactly one of "angle > 0" and isRightPanId holds, otherwise 1.
        float yAnchor = (angle > 0) ^ isRightPanId ? 0.0f : 1.f;
        Marker label = googleMap.addMarker(new MarkerOptions()
                .position(point)
                .anchor(0.5f, yAnchor)
                .icon(BitmapDescriptorFactory.fromBitmap(renderLabel(name, labelColor, R.color.blue, 16.f, 7)))
                .alpha(alpha));
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("marker", marker);
            jObj.put("label", label);
            jObj.put("isOwner", isCurrentUser);
        }
        catch (JSONException e) { Log.d("Hello", Objects.requireNonNull(e.getMessage())); }
        customPointers.put(key, jObj);
    }

    private void removeItem(SparseArray arr, String elemName, int id) {
        // When no array is passed, it is looked up by elemName. If none exists, nothing is
        // removed, including labels and entries.
        if (arr == null && (arr= itemStore.getLayers(elemName)) == null)
            return;

        Layer layer = (KmlLayer) arr.get(id);
        if (layer != null) {
            layer.removeLayerFromMap();
            arr.remove(id);
        }
        String labelPrefix = elemName.equals("track") ? "" : elemName;
        List labels = (List) labelCache.get(labelPrefix + "label", id);
        if (labels != null) {
            for (int i = 0; i < labels.size(); i++) {
                Marker polyline = (Marker) labels.get(i);
                polyline.remove();
            }
            labels.clear();
        }
        List streets = (List) labelCache.get(labelPrefix + "dir", id);
        if (streets != null) {
            for (int i = 0; i < streets.size(); i++) {
                Marker polyline = (Marker) streets.get(i);
                polyline.remove();
            }
            streets.clear();
        }
        // An entry is torn down by releasing its waypoints, then each route, then the route list,
        // before it leaves entryStore.
        WaypointCollector item = (WaypointCollector) entryStore.get(elemName, id);
        if (item != null) {
            item.waypoints.release();
            for (int j = 0; j < item.routes.count; j++) {
                ItemList routeImpl = (ItemList) item.routes.get(j);
                routeImpl.release();
            }
            item.routes.release();
            SparseArray map = entryStore.getLayers(elemName);
            map.remove(id);
        }
    }

    /**
     * The checkedItems array is read as consecutive blocks whose sizes are pIndex, nIndex, hIndex,
     * rIndex, hnIndex and sIndex, with everything after them belonging to infoMap. With sizes 2,
     * 1, 1, 2, 3 and 2, indices 0–1 are source, 2 base, 3 custom, 4–5 refer, 6–8 track, 9–10
     * stored files, and 11 onward mbtiles.
     */
    private void applyCheckedItems(SharedPreferences prefs2, boolean[] checkedItems,
                                   int pIndex, List waypoints, int nIndex, int hIndex,
                                   int rIndex, Element root, int hnIndex, int sIndex,
                                   DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = prefs2.edit();
        // The loop walks from the end so that removing a cache or infoMap key only affects
        // positions above the current index. Positions still to be visited keep matching
        // keySet().toArray().
        for (int i = checkedItems.length - 1; i >= 0; i--) {
            boolean checked = checkedItems[i];
            // Source entries save their preference under the bare id. Every later block saves it
            // under currentMapId + "-" + id.
            if (i < pIndex) {
                Element elem = (Element) waypoints.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(name, checked);
                applyWaypointCheck(elem, checked, 0, "source");
            }
            else if (i < pIndex + nIndex) {
                Element elem = (Element) waypoints.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(currentMapId +"-"+ name, checked);
                applyWaypointCheck(elem, checked, 1, "base");
            }
            else if (i < pIndex + nIndex + hIndex) {
                Element elem = (Element) waypoints.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(currentMapId +"-"+ name, checked);
                applyWaypointCheck(elem, checked, 2, "custom");
            }
            else if (i < pIndex + nIndex + hIndex + rIndex) {
                Element elem = (Element) waypoints.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(currentMapId +"-"+ name, checked);
                String type = elem.getAttribute("type");
                if (type.equals("image"))
                    applyWaypointCheck(elem, checked, 3, "refer");
                else {
                    String elemName = elem.getAttribute("id");
                    if (elemName.length() >= 2) {
                        // The layer number is the id with its first character dropped, so "r12"
                        // gives 12. Ids shorter than two characters are skipped, and a non-numeric
                        // tail throws NumberFormatException.
                        int num2 = Integer.parseInt(elemName.substring(1));
                        boolean contains = enabledLayerIds.contains(num2);
                        boolean no_config = !contains;
                        KmlLayer item = (KmlLayer) itemStore.get("refer", num2);
                        List labels = (List) labelCache.get("referlabel", num2);
                        List streets = (List) labelCache.get("referdir", num2);
                        if (item != null) {
                            // When the layer is already built, it is toggled and enabledLayerIds
                            // is kept in step with the checkbox without adding duplicates.
                            toggleKmlLayers(item, checked, no_config, labels, streets);
                            if (checked) {
                                if (!contains)
                                    enabledLayerIds.add(num2);
                            }
                            else {
                                if (contains)
                                    enabledLayerIds.remove(Integer.valueOf(num2));
                            }
                        } else if (checked) {
                            // When the layer is not built yet, a message with what 5 goes to
                            // uiHandler instead. arg2 carries the layer number, obj the root
                            // element, and arg1 is 3 here and 4 for tracks.
                            Message msg = uiHandler.obtainMessage(5);
                            msg.arg1 = 3;
                            msg.arg2 = num2;
                            msg.obj = root;
                            uiHandler.sendMessage(msg);
                        }
                    }
                }
            }
            else if (i < pIndex + nIndex + hIndex + rIndex + hnIndex) {
                String idName = ((Element) waypoints.get(i)).getAttribute("id");
                if (idName.length() >= 2) {
                    int num2 = Integer.parseInt(idName.substring(1));
                    boolean contains = enabledLayerIds.contains(num2);
                    boolean no_config = !contains;
                    editor.putBoolean(currentMapId +"-"+ idName, checked);
                    KmlLayer layerItem =
                            (KmlLayer) itemStore.get("track", num2);
                    List trackLabels = (List) labelCache.get("label", num2);
                    List trackStreets = (List) labelCache.get("dir", num2);

                    if (layerItem != null) {
                        toggleKmlLayers(layerItem, checked, no_config, trackLabels, trackStreets);
                        if (checked) {
                            if (!contains)
                                enabledLayerIds.add(num2);
                        } else {
                            if (contains)
                                enabledLayerIds.remove(Integer.valueOf(num2));
                        }
                    }
                    else if (checked) {
                        Message msg2 = uiHandler.obtainMessage(5);
                        msg2.arg1 = 4;
                        msg2.arg2 = num2;
                        msg2.obj = root;
                        uiHandler.sendMessage(msg2);
                    }
                }
            }
            else if (!checked) {
                // remove the unchecked from the map loaded from JSON file
                if (i < pIndex + nIndex + hIndex + rIndex + hnIndex + sIndex) {
                    // The stored-file block maps by position onto cache's key order, so that order
                    // has to match the order in which the dialog listed the files. In the example
                    // above, index 10 picks the second key: 10 - 9 = 1.
                    final String mapUrl = (String) cache.keySet().toArray()[i - (pIndex + nIndex + hIndex + rIndex + hnIndex)];
                    Log.d("Hello","gps:"+ mapUrl);
                    Integer id = (Integer) cache.get(mapUrl);
                    if (id != null)
                        removeItem(null, "stored", id);
                    cache.remove(mapUrl);
                    cachedFiles.remove(mapUrl);
                }
                else {
                    // The offset skips every block before mbtiles. In the example, index 11 picks
                    // infoMap's first key.
                    String mapUrl = (String) infoMap.keySet().toArray()[i -
                            (pIndex + nIndex + hIndex + rIndex + hnIndex + sIndex)];
                    Log.d("Hello","mbtiles:"+ mapUrl);
                    Integer id = (Integer) infoMap.get(mapUrl);
                    // The database in iconById and the object in iconCache share the id stored in
                    // infoMap. Both are closed and removed together, so neither map holds an entry
                    // the other lacks.
                    if (id != null) {
                        ((SQLiteDatabase) iconById.get(id)).close();
                        iconById.remove(id);
                        ((TileOverlay) iconCache.get(id)).remove();
                        iconCache.remove(id);
                    }
                    infoMap.remove(mapUrl);
                }
                // The overlay menu item is hidden only when there is no map key prefix and both
                // file maps are empty. Unchecked entries are removed; checked stored or mbtiles
                // entries are left untouched.
                if (currentMapId.isEmpty() && cache.isEmpty() && infoMap.isEmpty())
                    optionsMenu.findItem(R.id.action_overlay).setVisible(false);
            }
        }
        editor.apply();
    }

    private void removeWaypoint(JSONObject object, Marker overlay, int timestamp, DialogInterface dialog, int which) {
        // A label that cannot be read is logged, and removal continues.
        try {
            ((Marker) object.get("label")).remove();
        } catch (JSONException e) {
            String message = e.getMessage();
            Objects.requireNonNull(message);
            Log.d("Hello", message);
        }
        // Latitude, longitude and time are rebuilt as text with up to six decimals and as UTC
        // "yyyy-MM-dd'T'HH:mm:ss'Z'". The XPath below matches on these exact strings, so they must
        // match how the wpt was written. For example, 25.0330001 becomes "25.033".
        NumberFormat format = new DecimalFormat("#.######");
        String lat = format.format(overlay.getPosition().latitude);
        String lon = format.format(overlay.getPosition().longitude);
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
                this.httpClient.ajax("https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/removeCustomPointer", map, JSONObject.class,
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
        overridePendingTransition(R.anim.from_slight_1, R.anim.to_right_down);
    }

    private void clearSelectedMap() {
        SharedPreferences.Editor editor = getSharedPreferences("cc.garlaro.garlaro11.prefs", 0).edit();
        // An empty string clears the selection; apply() writes it asynchronously.
        editor.putString("selectedMap", "");
        editor.apply();
    }

    private void onTrackChosen(AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        dialog.dismiss();
        // position indexes cachedPoints, so that list must be in the same order as the dialog
        // items.
        openMap((Integer) cachedPoints.get(position));
    }

    /**
     * mapId and submapId must be numeric text, or parseInt throws NumberFormatException. Type,
     * label and bounds are put only when present.
     */
    private void downloadMapLayer(String name, String mapId, String submapId, int mapGroup, String type, String label,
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
        ((AjaxCallback) ((AjaxCallback) ((AjaxCallback) callback.url(name)).type(Bitmap.class)).fileCache(false)).memCache(true);
        this.httpClient.ajax(callback);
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
                                if (object.has("anchorStart") && !object.getBoolean("anchorStart")) {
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
        SparseArray array = layerRegistry.getLayers(key);
        if (array != null) {
            // Iterates from the end so removeAt does not shift entries that are still to be
            // visited.
            for (int i = array.size() - 1; i >= 0; i--) {
                ((GroundOverlay) array.valueAt(i)).remove();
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
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        new Thread() {
            // Runs on the UI thread. On a first open a new id comes from currentTimeSeconds(), and
            // the path is recorded in cache and cachedFiles. On a reload the cached id is reused,
            // and the old "stored" item under it is removed before the new one is put.
            private void addLayerToMap(KmlLayer toggle, boolean restored, String filePath, Document document, LatLng position) {
                String displayName = filePath;
                try {
                    toggle.addLayerToMap();
                } catch (Exception e) {
                    Log.d("Hello", "addLayerToMap error:" + e.getMessage());
                    ToastHelper.makeStyledToast(MapsActivity2.this, MapsActivity2.this.getString(2131820576), 1).show();
                    MapsActivity2.this.finishPendingRequest();
                    return;
                }
                MapsActivity2.this.googleMap.setInfoWindowAdapter(MapsActivity2.this.layerProvider);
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
                        SparseArray array = MapsActivity2.this.itemStore.getLayers("stored");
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
                KmlLayer toggle;
                try {
                    toggle = new KmlLayer(MapsActivity2.this.googleMap, stream, MapsActivity2.this.getApplicationContext());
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
        activity.onArCameraPermissionResult(granted);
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

    private void showMenuItem() {
        Menu menu = optionsMenu;
        // The options menu is null until it has been created, and the call is skipped in that
        // case.
        if (menu != null) {
            menu.findItem(R.id.action_poi).setVisible(true);
        }
    }

    /**
     * Fetches service.json and refreshes only the sections present in it: OnlineMaps,
     * OfflineMapLinks and Weather. The dialog or layer action picked by initialLayer runs after
     * parsing, even if parsing stopped partway.
     */
    private void loadServiceJson(final int initialLayer) {
        httpClient.ajax("https://" + getString(R.string.google_site) + getString(R.string.website)
                        + File.separator + "js" + File.separator + "service.json",
                null, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject result, AjaxStatus response) {
                        JSONObject jsonObject = (JSONObject) result;
                        if (jsonObject != null) {
                            try {
                                String packageName = getPackageName();
                                if (jsonObject.has("OnlineMaps")) {
                                    // Only ids that have a "prefix_<id>" string resource are kept.
                                    // Others are skipped, so metadataMap only holds layers that
                                    // have a display name.
                                    metadataMap.clear();
                                    JSONObject mapsObject = jsonObject.getJSONObject("OnlineMaps");
                                    if (mapsObject.length() > 0) {
                                        Iterator<String> keys = mapsObject.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            JSONObject mapJson = mapsObject.getJSONObject(key);
                                            String mapId = mapJson.getString("id");
                                            String mapPrefix = "prefix_" + mapId;
                                            int idRes = getResources().getIdentifier(mapPrefix, "string", packageName);
                                            if (idRes != 0) {
                                                // Entries in layerNames are keyed by id, so a
                                                // repeated id replaces its earlier name.
                                                layerNames.put(mapId, getString(idRes));
                                                metadataMap.put(mapId, mapJson);
                                            }
                                        }
                                    }
                                }

                                if (jsonObject.has("OfflineMapLinks")) {
                                    itemList2.clear();
                                    JSONArray linksArray = jsonObject.getJSONArray("OfflineMapLinks");
                                    for (int i = 0; i < linksArray.length(); i++) {
                                        JSONObject linkJson = (JSONObject) linksArray.get(i);
                                        String itemName = linkJson.optString("ItemName", "");
                                        // "{key}" names are replaced by the localized string "prefix_key"
                                        if (itemName.startsWith("{") && itemName.endsWith("}") && itemName.length() > 2) {
                                            // The length check keeps "{}" out, so the key is never
                                            // empty.
                                            String key = itemName.substring(1, itemName.length() - 1);
                                            String prefixKey = "prefix_" + key;
                                            int idRes = getResources().getIdentifier(prefixKey, "string", packageName);
                                            // Without a matching resource, the item keeps its
                                            // braced name.
                                            if (idRes != 0) {
                                                linkJson.put("ItemName", getString(idRes));
                                            }
                                        }
                                        itemList2.add(linkJson);
                                    }
                                    listAdapter.notifyDataSetChanged();
                                }

                                if (jsonObject.has("Weather")) {
                                    colorMap.clear();
                                    JSONObject weatherObject = jsonObject.getJSONObject("Weather");
                                    if (weatherObject.length() > 0) {
                                        Iterator<String> keys = weatherObject.keys();
                                        // One extra slot holds the trailing "none" choice. Keys
                                        // without a resource are skipped, so later slots can stay
                                        // null. For example, with 3 keys and 2 resources, slot 2
                                        // is "none" and slot 3 is null.
                                        mapChoices = new String[weatherObject.length() + 1];
                                        mapKeys = new String[weatherObject.length() + 1];
                                        int index = 0;
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String prefixKey = "prefix_weather_" + key;
                                            int idRes = getResources().getIdentifier(prefixKey, "string", packageName);
                                            if (idRes != 0) {
                                                mapChoices[index] = getString(idRes);
                                                mapKeys[index] = key;
                                                colorMap.put(key, weatherObject.getJSONObject(key));
                                                index++;
                                            }
                                        }
                                        // If no key had a resource, no "none" entry is added and
                                        // selectedWeatherIndex keeps its previous value.
                                        if (index > 0) {
                                            mapChoices[index] = getString(R.string.none);
                                            mapKeys[index] = "none";
                                            colorMap.put("none", new JSONObject());
                                            // The default selection is the "none" entry at the
                                            // end.
                                            selectedWeatherIndex = index;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A parse error ends the remaining sections, but whatever was
                                // already stored is kept and the dialog below still runs.
                                Log.d("Hello", e.getMessage());
                            }
                            // Dialogs and map changes must run on the UI thread.
                            runOnUiThread(() -> {
                                // Values other than 0 to 3 do nothing.
                                switch (initialLayer) {
                                    case 0:
                                        showMapTypeDialog();
                                        break;
                                    case 1:
                                        showMapListDialog();
                                        break;
                                    case 2:
                                        showMapChoiceDialog();
                                        break;
                                    case 3:
                                        // The saved default layer is applied only if the service
                                        // lists it. If switching fails, the default falls back to
                                        // "Google_Map".
                                        if (metadataMap.containsKey(defaultLayerName)
                                                && !changeMapType(defaultLayerName)) {
                                            defaultLayerName = "Google_Map";
                                        }
                                        break;
                                }
                            });
                        } else {
                            // A null result shows no dialog. It only counts the failed attempt.
                            retryCount++;
                        }
                    }
                });
    }

    /**
     * Shows duration, distance, ascent and descent of the last recorded track. This needs
     * appDirectory, documentBuilder and an existing or creatable gpx directory.
     */
    private void updateGpxSnackbar() {
        if (appDirectory != null && documentBuilder != null) {
            if (DirectoryUtils.getOrCreateDirectory(appDirectory, getString(R.string.dir_gpx)) == null) {
                Log.d("Hello", "Can't make gpx directory");
                return;
            }

            String lastRecord = findLastRecord();
            // An empty path means there is no recorded track, so no snackbar is shown.
            if (!lastRecord.isEmpty()) {
                Document doc = null;
                try {
                    FileReader reader = new FileReader(lastRecord);
                    InputSource inputSource = new InputSource(reader);
                    doc = documentBuilder.parse(inputSource);
                } catch (Exception e) {
                    // If parsing fails, doc stays null and no snackbar appears.
                    Log.d("Hello", e.getMessage());
                }


                if (doc != null && doc.getDocumentElement() != null) {
                    NodeList metadataNodes = doc.getDocumentElement().getElementsByTagName("metadata");
                    long totalTime = 0;
                    int totalDistance = 0;
                    int totalAscent = 0;
                    int totalDescent = 0;
                    if (metadataNodes.getLength() > 0) {
                        Element metadata = (Element) metadataNodes.item(0);
                        NodeList descNodes = metadata.getElementsByTagName("desc");
                        if (descNodes.getLength() > 0) {
                            Node descNode = descNodes.item(0);
                            String desc = descNode.getTextContent().trim();
                            if (!desc.isEmpty()) {
                                // space-separated: time at 5, distance at 6, ascent at 10, descent at 11
                                String[] parts = desc.split(" ");
                                // Only descriptions starting with "GARLARO" are read. Otherwise
                                // all totals stay 0.
                                if (parts[0].equals("GARLARO")) {
                                    try {
                                        // The length checks keep each index in bounds. A short
                                        // description fills only time and distance.
                                        if (parts.length > 6) {
                                            totalTime = Integer.parseInt(parts[5]);
                                            totalDistance = Integer.parseInt(parts[6]);
                                        }
                                        if (parts.length > 11) {
                                            totalAscent = Integer.parseInt(parts[10]);
                                            totalDescent = Integer.parseInt(parts[11]);
                                        }
                                    } catch (NumberFormatException e) {
                                        Log.d("Hello", e.getMessage());
                                    }
                                }
                            }
                        }
                    }

                    String distanceStr = formatDistance(totalDistance, getString(R.string.meter),
                            getString(R.string.kilometer));
                    String timeStr = formatDuration(totalTime);
                    // An empty duration string is shown as "0".
                    String message = "" + getString(R.string.duration) + ":"
                            + (timeStr.isEmpty() ? "0" : timeStr)
                            + " " + getString(R.string.distance) + ":" + distanceStr + " "
                            + getString(R.string.ascent)
                            + ":" + totalAscent + getString(R.string.meter) + " " + getString(R.string.descent)
                            + ":"
                            + totalDescent + getString(R.string.meter);
                    // An already visible snackbar is updated in place, so repeated calls don't
                    // stack new ones.
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.setText(message);
                    } else {
                        // -2 is Snackbar.LENGTH_INDEFINITE, so the snackbar stays until it is
                        // replaced or dismissed.
                        snackbar = Snackbar.make(touchOverlay, message, -2);
                        snackbar.show();
                    }
                    // Empty text with a null listener hides any action left from an earlier use of
                    // this snackbar.
                    snackbar.setAction("", null);
                }
            }
        }
    }

    /**
     * readLine drops line terminators, so the lines are joined with no separators. An empty
     * resource writes no file and returns false, as does any I/O error.
     */
    private boolean copyRawResourceToFile(File destFile) {
        InputStream in = getResources().openRawResource(R.raw.maps);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder content = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            if (content.length() > 0) {
                FileWriter writer = new FileWriter(destFile);
                writer.write(content.toString());
                writer.close();
                return true;
            }
        } catch (Exception e) {
            Log.d("Hello", e.getMessage());
        }
        return false;
    }

    /**
     * Converts decimal degrees to "deg/1,min/1,sec/1" rational form. For example, 48.5 becomes
     * "48:30:0" and then "48/1,30/1,0/1". Fractional seconds stay inside the seconds part, and a
     * negative input keeps its sign on the degrees.
     */
    private String toDms(double coordinate) {
        String dms = Location.convert(coordinate, 2);
        String[] parts = dms.split(":");
        return parts[0] + "/1," + parts[1] + "/1," + parts[2] + "/1";
    }

    /**
     * dialogView is not used, and only the dialog is dismissed.
     */
    private static void dismissDialog(AlertDialog dialog, View dialogView) {
        dialog.dismiss();
    }

    private void onSaveDialogClick(View dialogRoot, EditText firstField, AlertDialog dialog, boolean defaultSave,
                                   View coordsView) {
        EditText secondField = dialogRoot.findViewById(R.id.editText2);
        String text1 = firstField.getText().toString();
        String text2 = secondField.getText().toString();
        // Both fields are required. The dialog stays open on an empty field so the user can
        // correct it.
        if (!text1.isEmpty() && !text2.isEmpty()) {
            dialog.dismiss();
            login(text1, text2, defaultSave);
        } else {
            // 0 is Toast.LENGTH_SHORT.
            ToastHelper.makeStyledToast(this, getString(R.string.error_empty_text), 0).show();
        }
    }

    private void updateElementById(String elementId, String layer, String mapImagePath) {
        if (mapDocument != null && mapDocument.getDocumentElement() != null) {
            // getElementById only finds elements whose attribute is declared as an ID type.
            // Otherwise it returns null and nothing is loaded.
            Element element = mapDocument.getElementById(elementId);
            if (element != null) {
                loadMapOverlay(element, layer, mapImagePath);
            }
        }
    }

    /**
     * Holds the activity only weakly, so a response arriving after the activity is gone is
     * dropped.
     */
    private class ByteStreamCallback extends AjaxCallback<byte[]> {

        private final WeakReference activityRef;
        Map params;
        boolean applyOverlay;

        ByteStreamCallback(MapsActivity2 activity, Map params, boolean applyOverlay) {
            this.activityRef = new WeakReference<>(activity);
            this.params = params;
            this.applyOverlay = applyOverlay;
        }

        // The stream is a byte array because requests are built with type(byte[].class).
        @Override
        public void callback(String url, byte[] data, AjaxStatus response) {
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
                ToastHelper.makeStyledToast(MapsActivity2.this,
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
        Element selectedMap = (!currentMapId.isEmpty()) ? mapDocument.getElementById(currentMapId) : null;

        //基準圖
        if (layerType.isEmpty()) removeLoadedLayer("base");
        TextView logo = findViewById(R.id.copyright);
        logo.setText("");
        NodeList list1 = map.getElementsByTagName("base");
        if (list1.getLength() > 0 && baseBounds == null) {
            ToastHelper.makeStyledToast(MapsActivity2.this, "specified base map url, but map bound not set",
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
            ToastHelper.makeStyledToast(MapsActivity2.this, "specified map url, but map bound not set",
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
                            ToastHelper.makeStyledToast(MapsActivity2.this, "specified map url, but map bound not set",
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
                                        destName = readOverlayFile(file, imgGroup, thisBounds, "refer");
                                        if (!destName.isEmpty()) {
                                            Log.d("Hello", "refer map 航跡快取自:" + httpUrl);
                                        } else {
                                            editor.putBoolean(id + "-r" + imgGroup, false);
                                            ToastHelper.makeStyledToast(MapsActivity2.this, getString(2131820576), Toast.LENGTH_SHORT).show();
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
                            destName = readOverlayFile(file, imgId, bounds, "track");
                            if (!destName.isEmpty()) {
                                Log.d("Hello", "航跡快取自:" + httpUrl);
                                // A gpx file is recorded with the map name only when it belongs to
                                // the selected track.
                                if ("gpx".equals(destName) && currentMapId.equals(imgId)) {
                                    cachedFiles.put(file.getPath(), userFolder);
                                }

                            } else {
                                editor.putBoolean(id + "-g" + imgId, false);
                                ToastHelper.makeStyledToast(MapsActivity2.this, getString(2131820576),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (!cached) {
                            editor.putBoolean(id + "-g" + imgId, false);
                            allLoaded = false;
                        } else {
                            ToastHelper.makeStyledToast(MapsActivity2.this, getString(2131820842), Toast.LENGTH_SHORT).show();

                            Map<String, Object> params = new HashMap<>();
                            // Integer.parseInt throws NumberFormatException if either id is not
                            // numeric.
                            params.put("mapId", Integer.parseInt(id));
                            params.put("submapId", Integer.parseInt(imgId));
                            params.put("mapGroup", 0);
                            params.put("type", "track");
                            params.put("mapName", userFolder);
                            ByteStreamCallback callback = new ByteStreamCallback(this, params, true);
                            ((AjaxCallback) ((AjaxCallback) ((AjaxCallback) callback.url(httpUrl)).type(byte[].class)).memCache(false)).fileCache(true);
                            this.httpClient.ajax(callback);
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
                        Layer lt = (KmlLayer) itemStore.get("track", Integer.parseInt(layerId));
                        showName = lt != null && lt.getMap() != null;
                    } else {
                        showName = allLoaded;
                    }
                    if (showName)
                        ToastHelper.makeStyledToast(MapsActivity2.this, thisOne.getAttribute("name"), Toast.LENGTH_SHORT).show();
                } catch (XPathExpressionException ex) {
                    Objects.requireNonNull(ex.getMessage());
                    Log.d("Hello", ex.getMessage());
                }
            } else {
                ToastHelper.makeStyledToast(MapsActivity2.this, map.getAttribute("name"), Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastHelper.makeStyledToast(MapsActivity2.this, getString(2131820942), Toast.LENGTH_SHORT).show();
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
            ToastHelper.makeStyledToast(MapsActivity2.this,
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
                    ToastHelper.makeStyledToast(MapsActivity2.this,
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
                ToastHelper.makeStyledToast(MapsActivity2.this,
                        getString(2131820951), Toast.LENGTH_SHORT).show();
            } else {
                if (id.isEmpty()) {
                    // Layers are removed from the map before their sets are cleared, so none stay
                    // drawn after losing their handle.
                    for (Marker k : (Set<Marker>) activeLayers) k.remove();
                    for (Polyline t : (Set<Polyline>) pendingLoaders) t.remove();
                    activeLayers.clear();
                    pendingLoaders.clear();
                    recordingSession.waypoints.clear();
                    recordingSession.routes.clear();
                    // A new recording always starts with exactly one empty route.
                    recordingSession.routes.add(new ItemList());
                }
                recording = true;
                ToastHelper.makeStyledToast(MapsActivity2.this,
                        getString(id.isEmpty() ? 2131820950 : 2131820730),
                        Toast.LENGTH_SHORT).show();
                updateFavoriteIcon(recording);
                File subdir = DirectoryUtils.getOrCreateDirectory(appDirectory, getString(2131820785));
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
            ToastHelper.makeStyledToast(MapsActivity2.this, getString(2131820580), Toast.LENGTH_LONG).show();
            return;
        }
        if (file.isEmpty()) {
            ToastHelper.makeStyledToast(MapsActivity2.this, "file path is empty", Toast.LENGTH_LONG).show();
            return;
        } else {
            Log.d("Hello", "start to loadMbtiles");
        }

        new Thread() {

            private void openTiles(MbTilesProvider mbtiles, String name, String path) {
                if (mbtiles == null) {
                    Log.d("Hello", "can't copy mbtiles file to app dir:" + name);
                    ToastHelper.makeStyledToast(MapsActivity2.this, "can't load mbtiles file:" + name, Toast.LENGTH_LONG).show();
                    return;
                }
                int key = MapsActivity2.this.currentTimeSeconds();
                iconCache.put(key, googleMap.addTileOverlay(
                        new TileOverlayOptions().tileProvider(mbtiles).zIndex(-1f).transparency(nextProgress())));
                // infoMap is keyed by the string as given, whether URI or path, not by the copied
                // file's path.
                infoMap.put(path, key);
                iconById.put(key, mbtiles.getDatabase());
                ToastHelper.makeStyledToast(MapsActivity2.this, name + " " + getString(2131820766), Toast.LENGTH_LONG).show();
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
                        File subdir = DirectoryUtils.getOrCreateDirectory(appDirectory, getString(2131820836));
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
                ToastHelper.makeStyledToast(MapsActivity2.this, getString(2131820947), Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (!colorMap.isEmpty()) showMapChoiceDialog();
        else loadServiceJson(2);
    }

    /** Subscribe to a map via the remote API and update UI accordingly. */
    private void subscribeMap(int mapId) {
        if (snackbar != null) snackbar.dismiss();

        if (userId.isEmpty() || userId.equals("-1")) {
            openLoginPage("https://" + getString(R.string.webpage) +
                    getString(R.string.page_dir) + "/connect/preview/" + mapId);
            return;
        }

        ProgressBar progressBar = findViewById(R.id.progressBar);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(ProgressBar.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        params.put("user", userId);
        Calendar calendar = new GregorianCalendar();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        params.put("code", md5Hex(userId + String.format(Locale.getDefault(), "%02d", day))
                .substring(5, 15));

        httpClient.ajax("https://" + getString(R.string.webpage) +
                        getString(R.string.page_dir) + "/connect/subscribe/" + mapId,
                params, JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject response,
                                         AjaxStatus resp) {
                        progressBar.setVisibility(ProgressBar.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        if (response == null) {
                            Log.d("Hello", "subscribe map error,timeout or network error");
                            ToastHelper.makeToast(MapsActivity2.this,
                                    R.string.error_subscribe, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Element element;
                        InputSource is;
                        try {
                            if (!response.getBoolean("succ")) {
                                String errDetail = response.has("msg") ?
                                        response.getString("msg") : "unknown error";
                                ToastHelper.makeStyledToast(MapsActivity2.this,
                                        getString(R.string.error_subscribe) + ":" + errDetail,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }

                            Log.d("Hello", "subscribe map successfully:" + mapId);

                            // Remove online flag from local XML
                            element = mapDocument.getElementById("" + mapId);
                            if (appDirectory == null || element == null || documentBuilder == null) {
                                return;
                            }
                            element.removeAttribute("online");
                            is = new InputSource(
                                    new StringReader(currentTitle));
                        } catch (JSONException e) {
                            String errMsg = e.getMessage();
                            Objects.requireNonNull(errMsg);
                            Log.d("Hello", errMsg);
                            return;
                        }
                        try {
                            // Append the map to a new document and save it as the local data file
                            Document doc = documentBuilder.parse(is);
                            Node node = doc.importNode(element, true);
                            doc.getDocumentElement().appendChild(node);
                            Transformer transformer = TransformerFactory.newInstance()
                                    .newTransformer();
                            StreamResult result = new StreamResult(
                                    new File(appDirectory.getPath() + File.separator +
                                            getString(R.string.dataxml)));
                            transformer.transform(new DOMSource(doc), result);
                            ToastHelper.makeStyledToast(MapsActivity2.this,
                                    getString(R.string.can_offline), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            String errMsg = e.getMessage();
                            Objects.requireNonNull(errMsg);
                            Log.d("Hello", errMsg);
                        }
                    }
                });
    }

    /**
     * Decode a cached tile image and add it as a map layer.
     *
     * @return the map layer, or {@code null} if the image is too large for the
     *         available memory or could not be decoded.
     */
    private GroundOverlay decodeTile(LatLngBounds latLngBounds, File file,
                                float opacity, float zIndex, boolean sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap image = null;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Determine original image size
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            int scale = 1;
            int pixelCount = dm.widthPixels;
            float maxSize = Runtime.getRuntime().maxMemory();
            float totalSize = Runtime.getRuntime().totalMemory();
            float freeSize = Runtime.getRuntime().freeMemory();
            Log.d("Hello", "maxMemory:" + maxSize +
                    " totalMemory:" + totalSize + " freeMemory:" + freeSize);
            float availableSize = (maxSize - (totalSize - freeSize)) / 4.0f;

            if (options.outWidth > pixelCount) {
                scale = Math.round((float) options.outWidth / (float) pixelCount);
            }
            float imageSize = (float) options.outWidth * (float) options.outHeight * 4.0f;
            if (sample) imageSize /= (float) (scale * scale);
            Log.d("Hello", "imagesize:" + imageSize + " available " + availableSize);

            if (imageSize > availableSize) {
                Log.d("Hello", "image too large:" + imageSize + " > " + availableSize);
                return null;
            }

            if (sample && scale > 1) {
                options.inSampleSize = scale;
            }
            options.inJustDecodeBounds = false;
            Log.d("Hello", "resample scale:" + options.outWidth + "," + pixelCount +
                    "," + ((float) options.outWidth / (float) pixelCount) +
                    "," + options.inSampleSize);
            fis = new FileInputStream(file);
            image = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Objects.requireNonNull(errMsg);
            Log.d("Hello", errMsg);
        }

        if (image != null) {
            GroundOverlayOptions builder = new GroundOverlayOptions()
                    .image(BitmapDescriptorFactory.fromBitmap(image))
                    .positionFromBounds(latLngBounds)
                    .transparency(opacity)
                    .zIndex(zIndex);
            GroundOverlay layer = googleMap.addGroundOverlay(builder);
            image.recycle();
            System.gc();
            return layer;
        }
        return null;
    }

    /** Callback from the map picker when an item is selected. */
    private void onMapPicked(AlertDialog dialog, AdapterView<?> parent,
                             View view, int position, long id) {
        dialog.dismiss();
        goToMap((String) itemIds.get(position));
        fetchOverlays(currentMapId.isEmpty() ? 0 :
                Integer.parseInt(currentMapId), 7);
    }

    /**
     * Try to load a map image from the cache, or from the network when allowed.
     *
     * @return true if nothing is cached and loading from the network is not allowed.
     */
    private boolean tryLoadCachedMap(Element chosen, String mapId, String prevId,
                                     String key, String url, LatLngBounds bounds,
                                     String cachedKey, float opacity,
                                     int zIndex, boolean useShared, boolean allowOffline,
                                     SharedPreferences.Editor editor) {
        boolean loadingNetwork = false;
        Log.d("Hello", String.format("try to loading %s:%s", key, url));

        File file = httpClient.getCachedFile(url);
        if (file != null) {
            GroundOverlay layer = decodeTile(bounds, file, opacity, zIndex, useShared);
            if (layer != null) {
                Log.d("Hello", String.format("%s map cached from %s", key, url));
                layerRegistry.put(key,
                        Integer.parseInt(prevId),
                        layer);
                if (key.equals("base")) {
                    String title = getString(R.string.webname) + ":" +
                            chosen.getAttribute("name");
                    ((TextView) findViewById(R.id.curveTitle)).setText(title);
                }
            } else {
                editor.putBoolean(cachedKey, false);

                ToastHelper.makeStyledToast(this,
                        getString(R.string.error_cache_img), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!allowOffline) {
                editor.putBoolean(cachedKey, false);
                loadingNetwork = true;
            } else if (!key.equals("refer")) {
                ToastHelper.makeStyledToast(this, getString(R.string.wait_cache), Toast.LENGTH_SHORT).show();
                downloadMapLayer(url, mapId, prevId, 0, key, chosen.getAttribute("name"),
                        bounds, true, opacity, zIndex);
            }
        }
        return loadingNetwork;
    }

    public static void onPermissionResult(MapsActivity2 activity, Boolean result) {
        activity.setupGarlaroDir(result);
    }

    private void startCountdownAndRefresh() {
        Countdown.start(this, 10000L, 500L);
        ToastHelper.makeStyledToast(this, getString(2131820680), Toast.LENGTH_SHORT).show();
        refreshState();
    }

    /**
     * Show the map with the given id. A map missing from the local document is
     * fetched from the server and added to it first.
     */
    private void openMap(int mapId) {
        Document document = this.mapDocument;
        if (document != null && document.getDocumentElement() != null) {
            String loadingText = getString(2131820847);
            int keepSourceId = 0;
            ToastHelper.makeStyledToast(this, loadingText, Toast.LENGTH_SHORT).show();
            int sourceId;
            if (this.currentMapId.isEmpty()) {
                sourceId = 0;
            } else {
                sourceId = Integer.parseInt(this.currentMapId);
            }
            // Keep the selected layer only while it is still shown
            boolean sourceVisible;
            if (sourceId > 0) {
                GroundOverlay layer = (GroundOverlay) layerRegistry.get("source", sourceId);
                if (layer != null) {
                    sourceVisible = layer.isVisible();
                } else {
                    Layer track = (KmlLayer) itemStore.get("track", sourceId);
                    if (track != null && track.getMap() != null) {
                        sourceVisible = enabledLayerIds.contains(sourceId);
                    } else {
                        sourceVisible = false;
                    }
                }
            } else {
                sourceVisible = false;
            }
            if (sourceVisible) {
                keepSourceId = sourceId;
            }
            Element element = this.mapDocument.getElementById(String.valueOf(mapId));
            if (element != null) {
                if (appDirectory != null && element.getAttribute("online").equals("1")) {
                    String subscribeText = getString(2131820875);
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.setText(subscribeText);
                    } else {
                        (snackbar = Snackbar.make(touchOverlay, subscribeText, Snackbar.LENGTH_INDEFINITE)).show();
                    }
                    snackbar.setAction(2131821057, view -> onSubscribeAction(mapId, view));
                }
                goToMap(String.valueOf(mapId));
                fetchOverlays(keepSourceId, 7);
                return;
            }
            AbstractAQuery<AQuery> client = this.httpClient;
            String host = getString(R.string.webpage);
            String separator = File.separator;
            int sourceToKeep = keepSourceId;
            client.ajax("https://" + host + separator + getString(2131820836) + separator
                            + "connect/getMapData/" + mapId, null,
                    JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject response, AjaxStatus resp) {
                            if (response == null) {
                                ToastHelper.makeStyledToast(MapsActivity2.this,
                                        "Can't load map data througn network, please try later",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                if (!response.getBoolean("succ")) {
                                    Log.d("Hello", "get map data error");
                                    return;
                                }
                                Log.d("Hello", "get Local Map data:" + response);
                                JSONObject data = response.getJSONObject("data");
                                String bound = data.getString("bound");
                                if (data.isNull("bound") || bound.isEmpty()) {
                                    return;
                                }
                                String[] corners = bound.split(",");
                                if (corners.length != 4) {
                                    return;
                                }
                                int id = data.getInt("id");
                                String name;
                                if (data.isNull("name")) {
                                    name = "";
                                } else {
                                    name = data.getString("name");
                                }

                                // Add the online map to the local map document
                                Node root = MapsActivity2.this.mapDocument.getDocumentElement();
                                Document doc = MapsActivity2.this.mapDocument;
                                Element map = (Element) root.appendChild(doc.createElement("map"));
                                map.setAttribute("online", "1");
                                map.setAttribute("id", "" + id);
                                map.setAttribute("tlx", corners[1]);
                                map.setAttribute("tly", corners[0]);
                                map.setAttribute("brx", corners[3]);
                                map.setAttribute("bry", corners[2]);
                                map.setAttribute("bound", bound);
                                if (!data.isNull("base_bound")) {
                                    map.setAttribute("base_bound", data.getString("base_bound"));
                                }
                                map.setAttribute("name", name);
                                map.setAttribute("maptype",
                                        data.isNull("maptype") ? "1" : data.getString("maptype"));
                                if (!data.isNull("author_name")) {
                                    map.setAttribute("author_name", data.getString("author_name"));
                                }
                                if (!data.isNull("sp")) {
                                    map.setAttribute("sp", data.getString("sp"));
                                }
                                if (!data.isNull("ep")) {
                                    map.setAttribute("ep", data.getString("ep"));
                                }
                                if (!data.isNull("postlink")) {
                                    map.setAttribute("postlink", data.getString("postlink"));
                                }
                                if (!data.isNull("url")) {
                                    Element source = (Element) map.appendChild(
                                            MapsActivity2.this.mapDocument.createElement("source"));
                                    source.setAttribute("name", name);
                                    source.setAttribute("id", "m" + id);
                                    String ctrls;
                                    if (data.isNull("ctrls")) {
                                        ctrls = "";
                                    } else {
                                        ctrls = data.getString("ctrls");
                                    }
                                    if (!ctrls.isEmpty() && !data.getString("width").equals("0")
                                            && !data.getString("height").equals("0")) {
                                        Element ctrlsElement = (Element) source.appendChild(
                                                MapsActivity2.this.mapDocument.createElement("ctrls"));
                                        ctrlsElement.setAttribute("width", data.getString("width"));
                                        ctrlsElement.setAttribute("height", data.getString("height"));
                                        JSONArray points = new JSONArray(ctrls);
                                        for (int i = 0; i < points.length(); i++) {
                                            JSONObject point = points.getJSONObject(i);
                                            Element pt = (Element) ctrlsElement.appendChild(
                                                    MapsActivity2.this.mapDocument.createElement("pt"));
                                            pt.setAttribute("x", point.getString("x"));
                                            pt.setAttribute("y", point.getString("y"));
                                            pt.setAttribute("lat", point.getString("lat"));
                                            pt.setAttribute("lon", point.getString("lon"));
                                        }
                                        MapsActivity2.this.addCornerPoints(ctrlsElement, bound,
                                                data.getInt("width"), data.getInt("height"));
                                    }
                                }
                                // An empty source list arrives as a JSON array instead of an object
                                Object wmts = data.get("source_wmts");
                                JSONObject wmtsSources;
                                if (wmts instanceof JSONArray) {
                                    wmtsSources = new JSONObject();
                                } else {
                                    wmtsSources = (JSONObject) wmts;
                                }
                                Iterator<String> wmtsKeys = wmtsSources.keys();
                                while (wmtsKeys.hasNext()) {
                                    JSONObject wmtsSource = wmtsSources.getJSONObject(wmtsKeys.next());
                                    Element base = (Element) map.appendChild(
                                            MapsActivity2.this.mapDocument.createElement("base"));
                                    base.setAttribute("name", wmtsSource.getString("name"));
                                    base.setAttribute("id", "b" + wmtsSource.getString("id"));
                                    base.setAttribute("zoom", wmtsSource.getString("zoom"));
                                }
                                Object custom = data.get("source_custom");
                                JSONObject customSources;
                                if (custom instanceof JSONArray) {
                                    customSources = new JSONObject();
                                } else {
                                    customSources = (JSONObject) custom;
                                }
                                Iterator<String> customKeys = customSources.keys();
                                while (customKeys.hasNext()) {
                                    JSONObject customSource = customSources.getJSONObject(customKeys.next());
                                    Element customElement = (Element) map.appendChild(
                                            MapsActivity2.this.mapDocument.createElement("custom"));
                                    customElement.setAttribute("name", customSource.getString("name"));
                                    customElement.setAttribute("id", "c" + customSource.getString("id"));
                                    customElement.setAttribute("bound", customSource.getString("bound"));
                                    String ctrls;
                                    if (customSource.isNull("ctrls")) {
                                        ctrls = "";
                                    } else {
                                        ctrls = customSource.getString("ctrls");
                                    }
                                    if (!ctrls.isEmpty() && (!customSource.getString("width").equals("0")
                                            && !customSource.getString("height").equals("0"))) {
                                        Element ctrlsElement = (Element) customElement.appendChild(
                                                MapsActivity2.this.mapDocument.createElement("ctrls"));
                                        ctrlsElement.setAttribute("width", customSource.getString("width"));
                                        ctrlsElement.setAttribute("height", customSource.getString("height"));
                                        JSONArray points = new JSONArray(ctrls);
                                        for (int i = 0; i < points.length(); i++) {
                                            JSONObject point = points.getJSONObject(i);
                                            Element pt = (Element) ctrlsElement.appendChild(
                                                    MapsActivity2.this.mapDocument.createElement("pt"));
                                            pt.setAttribute("x", point.getString("x"));
                                            pt.setAttribute("y", point.getString("y"));
                                            pt.setAttribute("lat", point.getString("lat"));
                                            pt.setAttribute("lon", point.getString("lon"));
                                        }
                                        if (!customSource.isNull("bound")) {
                                            MapsActivity2.this.addCornerPoints(ctrlsElement,
                                                    customSource.getString("bound"),
                                                    customSource.getInt("width"), customSource.getInt("height"));
                                        }
                                    }
                                }
                                if (!data.isNull("gpstrack")) {
                                    Element track = (Element) map.appendChild(
                                            MapsActivity2.this.mapDocument.createElement("track"));
                                    track.setAttribute("name", "track");
                                    track.setAttribute("id", "g" + id);
                                }
                                if (MapsActivity2.this.appDirectory != null) {
                                    String subscribeText = MapsActivity2.this.getString(2131820875);
                                    if (MapsActivity2.this.snackbar != null && MapsActivity2.this.snackbar.isShown()) {
                                        MapsActivity2.this.snackbar.setText(subscribeText);
                                    } else {
                                        MapsActivity2.this.snackbar = Snackbar.make(MapsActivity2.this.touchOverlay,
                                                subscribeText, Snackbar.LENGTH_INDEFINITE);
                                        MapsActivity2.this.snackbar.show();
                                    }
                                    MapsActivity2.this.snackbar.setAction(2131821057, view -> onSubscribeAction(mapId, view));
                                }
                                MapsActivity2.this.goToMap("" + id);
                                MapsActivity2.this.fetchOverlays(sourceToKeep, 7);
                            } catch (Exception e) {
                                String errMsg = e.getMessage();
                                Objects.requireNonNull(errMsg);
                                Log.d("Hello", errMsg);
                            }
                        }
                    });
        }
    }

    private void onSubscribeAction(int id, View view) {
        subscribeMap(id);
    }

    /** Apply a map choice from the picker. */
    private void onMapTypeChosen(List<String> types, DialogInterface dialog, int item) {
        String type = types.get(item);
        Log.d("Hello", "change map to:" + type);

        if (touchOverlay != null) touchOverlay.setTouched(true);

        dialog.dismiss();

        if (snackbar != null && snackbar.isShown()) snackbar.dismiss();

        currentMap = type;
        goToMap(type);
    }
}
