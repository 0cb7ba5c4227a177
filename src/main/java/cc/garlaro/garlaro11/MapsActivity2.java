package cc.garlaro.garlaro11;

import app.elevation.LayerRegistry;
import app.elevation.LayerStore;
import app.elevation.ListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import app.elevation.PointEditListener;
import app.obredor.DirectoryUtils;
import app.obredor.ObreDorConverter;
import app.tiles.BitmapTileProvider;
import app.tiles.MbTilesProvider;
import app.tiles.SelectionState;
import app.tiles.TemplateTileSource;
import filechooser.FileChooser;
import geo.GeoGroup;
import geo.GeoPoint;
import model.Waypoint;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.rendertheme.ContentRenderTheme;
import org.mapsforge.map.layer.hills.DemFolderFS;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.layer.hills.SimpleShadingAlgorithm;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.poi.storage.PointOfInterest;
import imaging.ViewBitmaps;
import info.InfoBox;
import mapui.ArLayerTask;
import render.ObjectFactory;
import render.Renderer;
import session.SessionManager;
import smoothing.LocationSmoother;
import support.SaveClickListener;
import sync.SyncScheduler;
import system.ArActivity;
import util.Countdown;
import util.ItemList;
import world.World;
import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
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
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.data.Layer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.ui.IconGenerator;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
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

/**
 * Map screen that binds the recording service and turns service and download events into uiHandler
 * messages (1 location, 2 waypoint, 3 saved track path, 4 current map, 8 record error, 9 service
 * connected, 10 after a download ends).
 * <p>
 * Map screen that logs in, loads map XML, downloads listed items, edits waypoints of the loaded
 * GPX document and re-centres submap layers near a location.
 * <p>
 * Map screen that fetches local maps, topics, custom pointers and nearby users for the visible
 * area, and builds KML layers from GPX or KML files.
 * <p>
 * Map screen. It shows subscribed map overlays, records tracks through a bound service, searches
 * for places and finds nearby users.
 */
public class MapsActivity2 extends AppCompatActivity implements OnMapReadyCallback, MapStateListener {

    private boolean reloadPending = false;

    //存放可用主題點資料
    SparseArray topicMarkers;
    //存放可用自訂點資料
    SparseArray customPointers;
    //user markers by key, each a JSONObject holding its "marker"
    HashMap userMarkers, markerKeys;
    private HashMap markerTopicIds;
    private MarkerManager overlays;

    List enabledLayerIds;
    ListAdapter listAdapter;
    ListAdapter nearbyMapAdapter;
    ListAdapter mapListAdapter;

    private View loadingView;
    // 預設縮放層級
    float zoomLevel = 16.0F; //目前地圖比例尺量
    private boolean selectionStateInitialized = false;
    boolean showLocalMaps = true;

    boolean initialized = false;
    boolean showTopics = true;

    boolean useCustomPointer = true;
    boolean showUsers = true;

    boolean showHillShading = false;

    boolean useExternalTheme = false;
    File demDir;
    private HashMap layerTypeCodes;
    /**
     * Keyed by file path. toggleRecording drops an entry so that file is read again on the next
     * access.
     */
    private HashMap cachedFiles;

    private ArrayList nearbyMapIds;

    boolean hasSubscription = false;
    String sessionId = "";

    private String selectedMapKey = "";   // UI顯示的mapcode（選中的 mapcode）

    // 是否開啟「自動置中」
    private boolean autoCenter = true; //是否將gps位置置中

    LatLng lastPoint = null;

    Set offlineMapFiles = null;
    AQuery httpClient = null; //to load image

    private Snackbar snackbar = null; //水平通知條（底部）顯示下載百分比進度

    private Uri photoUri = null;

    /**
     * Written as the "guid" attribute on every map document that loadMapXml accepts.
     * <p>
     * Key of this device's own marker in userMarkers.
     */
    String guid = "noset";

    private HashMap weatherOptions = null;
    private int selectedWeatherIndex = -1;

    private final Integer[] menuItemIds = {
            R.id.menu_edit_option_1,
            R.id.menu_edit_option_2,
            R.id.clipkml,
            R.id.menu_edit_folder_option_1,
            R.id.menu_edit_folder_option_2,
            R.id.menu_edit_folder_option_3,
            R.id.map_edit,
    };

    DownloadListener downloadListener;

    private boolean allMapsEnabled;
    /**
     * cache maps a file path to an Integer, and cachedFiles maps the same path to its file name.
     */
    private HashMap cache;

    private MapProvider touchOverlay = null;
    MySupportMapFragment mapFragment = null;
    LatLng lastTrackPoint = null;
    boolean recording = false;
    boolean recordingStopped = false;
    /**
     * 0 means the next waypoint load syncs with the server; any value above 0 means it loads
     * offline.
     * <p>
     * Zero means the map is ready and requests are allowed. Above zero, fetchUsersNearby does
     * nothing. Failed user requests raise it further, and only setOnline(true) brings it back to
     * zero.
     * <p>
     * Starts at 1 so the first Bullhorn call checks the network. Each failed fetchLastActivity
     * adds one.
     */
    int retryCount = 1; //default is 1
    boolean sameMapUsersOnly = false;
    // 記錄上次的位置
    Location lastLocation = null;
    Marker myLocationMarker = null;
    private Marker selectedMarker = null;
    private Marker pushpin = null;
    private IconGenerator iconGenerator = null;

    private DownloadManager downloadManager;

    //Handler of incoming messages
    private final Handler uiHandler;
    private final IGLocation trackListener = new IGLocation.GLocationStub() {
        @Override
        public void updateLocation(LocationData locdata, long elapsed, long displacement, int climb, int fall, boolean fixAccepted) {
            Log.d("Hello", "receive locationChanged event: " + locdata.location.getLatitude() + "," + locdata.location.getLongitude() + "," + locdata.location.getAltitude() + "," + elapsed + "," + displacement);
            // Send result to the activity.
            Bundle bundle = new Bundle();
            // Every value goes into a Bundle and is posted as message 1, so handleUiMessage does
            // the map work on the looper uiHandler was built on, not inside this callback.
            bundle.putParcelable("locdata", locdata);
            bundle.putLong("elapsed", elapsed);
            bundle.putLong("displacement", displacement);
            bundle.putInt("climb", climb);
            bundle.putInt("fall", fall);
            // The key "accuracy_confidence" carries whether the fix passed the service's accuracy
            // check; the reading side must use this key.
            bundle.putBoolean("accuracy_confidence", fixAccepted);
            Message msg = uiHandler.obtainMessage(1);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }

        @Override
        public void startTracking() {
        }

        @Override
        public void stopTracking() {
            Log.d("Hello", "save_recording_error");
            // Message 8 is the recording-error path; stopTracking never reports a normal stop.
            Message msg = uiHandler.obtainMessage(8); //record error
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onWaypointAdded(String wptmeta) {
            Log.d("Hello", "Binding activity After add new waypoint");
            Bundle bundle = new Bundle();
            bundle.putString("wptmeta", wptmeta);
            Message msg = uiHandler.obtainMessage(2);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }
    };
    private LatLng center = null;    //目前主畫面中心點
    private final LatLng defaultLocation = new LatLng(25.05126900, 121.51238600);
    private double nearbyRadius = 30000;
    /**
     * Both transparencies are shown on seekbars as tenths.
     */
    private float baseTransparency;
    private float pendingZoom;
    private LatLng lastPosition;

    private IService recordingService = null;
    private boolean serviceBound = false;

    GoogleMap googleMap = null;
    private Marker startMarker = null;
    private Marker endMarker = null;
    private String[] weatherKeys;
    private String[] weatherChoices;

    private String currentMap = ""; //目前地圖，儲存於Preference
    /**
     * Empty means no map, and is sent to the server as 0.
     */
    private String currentMapId = "";

    private boolean allLoaded = false;
    private String defaultLayerName = "Google_Map";
    private int lastMapType = GoogleMap.MAP_TYPE_NORMAL;
    LayerRegistry layerRegistry;
    LayerRegistry itemStore;
    LayerRegistry labelCache; //label and dir lists of a map, keyed by map id
    LayerRegistry entryStore;

    int fastestIntervalSeconds;

    private float tileTransparency;

    LayerStore infoWindowAdapter;

    private SparseArray mbtilesDatabases;
    HashMap mbtilesIds;
    // Markers and polylines drawn while recording
    private Set recordingMarkers;
    private Set recordingLines;

    int arMountWptCount;

    // 目前登入 user
    String userId = "";
    String userName = "";
    /**
     * mbtilesDatabases and mbtilesOverlays are keyed by the ids stored as values in mbtilesIds.
     */
    private SparseArray mbtilesOverlays;

    boolean showMyLoc = true;
    boolean autoSwitchMap = false;
    int layerFlags;
    int smallestDisplacement;
    LinkedHashMap layerNames = null;
    private String networkType = "";
    String externalThemePath;
    DocumentBuilder documentBuilder = null;
    Document mapDocument = null;
    Document kmlDocument = null;
    File appDirectory = null;
    boolean shareMyLocation = true;
    boolean nearbyPaused = false;

    Menu optionsMenu = null;

    XPath xPath;
    LatLngBounds bounds; //bounds of the selected map
    private HashMap metadataMap = null;
    private boolean externalScreenLaunched = false;
    private boolean inBackground = false; //判別地圖是啟動或是被叫到背景
    TileOverlay tileOverlay = null;

    private ArrayList downloadItems = null;
    private ArrayList itemList = null;

    private String mapsXmlSnapshot = "";

    private boolean exitConfirmed = false;

    /**
     * Southwest and northeast corners of a fixed bounding box.
     * <p>
     * Area in which adding is offered.
     */
    private final LatLngBounds cityBounds = new LatLngBounds(new LatLng(21.801358, 118.926029), new LatLng(25.805855, 122.447147));

    private boolean destroyed = false;

    /**
     * -1 while no DownloadManager request is pending.
     */
    private long downloadId = -1;

    private final Integer[] editMenuIds = {R.id.menu_edit_list_option, R.id.groupmember};

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder obj) {
            Log.d("Hello", "onServiceConnected() - mConnection");
            recordingService = IService.ServiceStub.asInterface(obj);
            serviceBound = true;
            // Message 9 goes out before the callback is registered, so the handler learns the
            // service is bound even if registration then throws.
            uiHandler.sendMessage(uiHandler.obtainMessage(9));
            try {
                // recording is true only when the service accepts the callback and a storage
                // directory is known.
                recording = recordingService.registerCallback(trackListener);
                //ignore if failed to grab storage path
                if (appDirectory == null)
                    recording = false;
                if (recording) {
                    if (touchOverlay != null)
                        touchOverlay.setTouched(true);
                    //show saved trackpoint
                    File rootDir = DirectoryUtils.getOrCreateDirectory(appDirectory, getString(R.string.gpx_folder));
                    if (rootDir != null) {
                        // Path of the saved track, passed as msg.obj with message 3 so earlier
                        // trackpoints can be redrawn.
                        final String savedFilePath = liveRecordingPath();
                        Log.d("Hello", "previous saved file:" + savedFilePath);
                        Message msg = uiHandler.obtainMessage(3);
                        msg.obj = savedFilePath;
                        uiHandler.sendMessage(msg);
                    }

                } else {
                    //clear preference
                    if (currentMap.isEmpty()) {
                        SharedPreferences prefs = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor uiPrefsEditor = prefs.edit();
                        uiPrefsEditor.putString("selectedMap", "");
                        uiPrefsEditor.apply();
                    }
                    // Message 4 always follows when not recording, carrying currentMap even when
                    // it is empty.
                    Message msg = uiHandler.obtainMessage(4);
                    msg.obj = currentMap;
                    uiHandler.sendMessage(msg);
                }

            } catch (RemoteException e) {
                String errMsg = e.getMessage();
                Log.d("Hello", errMsg == null ? "service connect exception" : errMsg);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("Hello", "onServiceDisconnected() - mConnection");
            recordingService = null;
            // Dropping recording here keeps the UI from treating a dead service as still tracking.
            recording = false;
            ToastHelper.makeStyledToast(MapsActivity2.this, "service disconnected unexpectedly", Toast.LENGTH_SHORT).show();
        }
    };

    private final ActivityResultLauncher<Intent> locationSettingsLauncher;
    private final ActivityResultLauncher<String> permissionLauncher;
    private final ActivityResultLauncher<String> gpsPermissionLauncher;
    private final ActivityResultLauncher<String[]> locationPermissionLauncher;
    private final ActivityResultLauncher<String[]> recordPermissionsLauncher;
    private final ActivityResultLauncher<String> backgroundLocationPermissionLauncher;
    private final ActivityResultLauncher<String> filePicker;
    private final ActivityResultLauncher<Intent> viewLinkLauncher;
    private final ActivityResultLauncher<Intent> loginLauncher;
    private final ActivityResultLauncher<Uri> takePictureLauncher;
    private final ActivityResultLauncher<String> cameraPermissionLauncher;
    private final ActivityResultLauncher<String> arCameraPermissionLauncher;

    private final Integer[] storageMenuItemIds = {R.id.menu_edit_folder_option_1, R.id.menu_edit_folder_option_2, R.id.menu_edit_folder_option_3, R.id.map_edit, R.id.menu_folder_option, R.id.menu_open_file};

    SelectionState dataStore = null;
    private boolean canEdit = false;
    private ArrayList itemIds;
    private ArrayList nearbyMapRows;
    private GroundOverlay weatherOverlay = null;
    private int pendingLoadCount = 0;
    private WaypointCollector recordingSession;
    private static final String TAG = "Hello";

    private static final String SRV_LOC_RECEIVE  = "/app/locationsrv/receive";
    private static final String SRV_REMOVE_ACTIVITY  = "/app/locationsrv/removeUserActivity";
    private static final String SRV_SHOW_MY_LOC    = "/app/locationsrv/showmyloc";

    // Overlay mode identifiers
    private static final int       MODE_TOPICS   = 2;
    private final Integer[] optionMenuIds = {R.id.action_rec_on, R.id.action_add_wpt};

    public MapsActivity2() {
        // The handler is built in the constructor, so its messages run on the thread that created
        // the activity.
        uiHandler = new Handler(message -> handleUiMessage(message));
        downloadListener = new DownloadListener() {

            // -1 means no download is active; resetting it makes a second cancel a no-op.
            private void cancelDownload(View view) {
                if (downloadId != -1) {
                    downloadManager.remove(downloadId);
                    downloadId = -1;
                }
            }

            @Override
            public void onFinished() {
                //下載完成
                ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.download_finished), Toast.LENGTH_LONG).show();
                if (snackbar != null) {
                    snackbar.dismiss();
                }
                // A finished download may have added offline maps, so they are scanned again.
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(10), 1000);
            }

            @Override
            public void onStarted() {
                ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.download_started), Toast.LENGTH_SHORT).show();
                // A progress bar already showing is reused; otherwise a new indefinite one starts
                // at "0%".
                if (snackbar == null || !snackbar.isShown()) {
                    snackbar = Snackbar.make(touchOverlay, getString(R.string.download_progress) + "0%", Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();
                }
                //設置按下取消時執行的動作
                snackbar.setAction(R.string.button_cancel, this::cancelDownload);
            }

            @Override
            public void onProgress(int progress) {
                if (snackbar != null && snackbar.isShown()) {
                    // From 100 up the cancel action is cleared and the text becomes the completion
                    // string; below that it reads prefix + progress + "%", e.g. 42 gives prefix +
                    // "42%".
                    if (progress >= 100) {
                        //若完成不需取消按鈕
                        snackbar.setAction("", null);
                    }
                    snackbar.setText(progress >= 100 ? getString(R.string.unzipping) : getString(R.string.download_progress) + progress + "%");
                }
            }

            @Override
            public void onFailed(String itemInfo) {
                //下載異常中斷
                String itemType = "";
                //設置下載異常對應文字字串
                int fail_title_id;
                // The failed item's type is found by matching its ItemInfo in downloadItems; with no
                // match the generic failure text is used.
                for (Object obj : downloadItems) {
                    JSONObject subItem = (JSONObject) obj;
                    if (itemInfo.equals(subItem.optString("ItemInfo", ""))) {
                        itemType = subItem.optString("ItemType", "");
                        break;
                    }
                }
                switch (itemType) {
                    case "map":
                        fail_title_id = R.string.map_download_failed;
                        break;
                    case "track":
                        fail_title_id = R.string.track_download_failed;
                        break;
                    default:
                        fail_title_id = R.string.download_failed;
                        break;
                }

                ToastHelper.makeStyledToast(MapsActivity2.this, getString(fail_title_id), Toast.LENGTH_LONG).show();
                if (snackbar != null) {
                    snackbar.dismiss();
                }
                // Only map, dem and style failures post message 10, one second later; track and
                // other failures do not.
                if (Arrays.asList("map", "dem", "style").contains(itemType)) {
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(10), 1000);
                }
            }
        };

        // All result launchers are created here, once per instance, before any lifecycle callback
        // runs.
        locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSettingsResultCallback(result));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onPermissionResult(this, isGranted));
        gpsPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onGpsPermissionResult(this, isGranted));
        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> onLocationPermissionResult(permissions));
        recordPermissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> onRecordPermissionsResult(permissions));
        backgroundLocationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> forwardAvailabilityResult(this, isGranted));
        filePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> loadMapFromUri(this, uri));
        viewLinkLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> forwardStorageSnackbar(this, result));
        loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> forwardMapConnected(this, result));
        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), isGranted -> cleanupTempPhotoCallback(this, isGranted));
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onCameraPermissionResult(isGranted));
        arCameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> forwardArCameraPermission(this, isGranted));

    }

    private int currentTimeSeconds() {
        // Milliseconds since the epoch, truncated to whole seconds.
        return (int) (new Date().getTime() / 1000);
    }

    /**
     * Expects "north,west,south,east" and returns southwest (south, west) and northeast (north,
     * east) corners; e.g. "25.8,118.9,21.8,122.4" gives SW (21.8,118.9) and NE (25.8,122.4). An
     * empty string or any count other than four parts gives null, and a non-numeric part throws
     * NumberFormatException.
     */
    private LatLngBounds parseBounds(String bstr) {
        if (!bstr.isEmpty()) {
            String[] bstrs = bstr.split(",");
            if (bstrs.length == 4) {
                return new LatLngBounds(
                        new LatLng(Double.parseDouble(bstrs[2]), Double.parseDouble(bstrs[1])),
                        new LatLng(Double.parseDouble(bstrs[0]), Double.parseDouble(bstrs[3])));
            }
        }
        return null;
    }

    private void closeMapDialog(DialogInterface dialog, int id) {
        // The drawn stroke is cleared before the dialog closes.
        mapFragment.clearOverlay();
        dialog.dismiss();
    }

    private void confirmRemoveWaypoint(Marker marker) {
        final Object primaryKey = marker.getTag();
        // Only tags whose text is all digits are treated as custom point keys; other markers are
        // ignored.
        if (primaryKey != null && primaryKey.toString().matches("\\d+")) {
            int timestamp = (int) primaryKey;
            //確認刪除
            JSONObject item = (JSONObject) customPointers.get(timestamp, null);
            // Confirmation is shown only when customPointers holds an entry for that key;
            // confirming removes the waypoint.
            if (item != null) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.remove_waypoint_question) + " " + marker.getTitle() + " ?")
                        .setPositiveButton(R.string.button_ok, (di, id) -> removeWaypoint(item, marker, timestamp, di, id))
                        .setNegativeButton(getString(R.string.button_cancel), null).create().show();
            }
        }

    }

    /**
     * Static so launcher callbacks can call it with the activity passed in.
     */
    public static void onGpsPermissionResult(MapsActivity2 activity, boolean granted) {
        activity.handleLocationPermission(granted);
    }

    /**
     * Download events feed the progress bar; onFailed receives the ItemInfo of the failed item.
     */
    private interface DownloadListener {
        void onFinished();

        void onStarted();

        void onProgress(int progress);

        void onFailed(String itemInfo);
    }

    abstract static class ToastHelper {
        /**
         * Resolves the string resource, then styles it like any other toast.
         */
        static Toast makeToast(Context context, int messageId, int duration) {
            String message = context.getString(messageId);
            return makeStyledToast(context, message, duration);

        }

        static Toast makeStyledToast(Context context, String text, int duration) {
            Toast toast = Toast.makeText(context, text, duration);
            //設置通知背景為黑色，通知字串為白色
            View view = toast.getView();
            if (view != null) {
                // getView can return null for text toasts on newer Android, in which case the
                // default look is kept.
                view.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                TextView toastMessage = view.findViewById(android.R.id.message);
                toastMessage.setTextColor(Color.WHITE);
            }
            return toast;
        }
    }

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
            httpClient.ajax ( "https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/getMyCustomPointers",
                    param,
                    JSONObject.class,
                    new AjaxCallback<JSONObject> () {
                        @Override
                        public void callback( String url, JSONObject data, AjaxStatus status ){
                            if ( data != null ){
                                try {
                                    if ( data.getBoolean ( "succ" )) {
                                        //update records in memory replacing public entity with local owner
                                        JSONArray records = data.getJSONArray ( "data" );
                                        List<Integer> publicTimes = new ArrayList<> ();
                                        try {
                                            //collect the timestamp which is set as server record public
                                            for (int i = 0; i < records.length (); i++) {
                                                JSONObject pointerRecord = records.getJSONObject ( i );

                                                int timestamp = pointerRecord.getInt ( "timestamp" );
                                                int isOwnerPublic = pointerRecord.getInt ( "isPublic" );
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
                                            int descChanged = 0;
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
                                                        // A missing desc element is created empty; an empty
                                                        // desc or one that is not JSON leaves this waypoint
                                                        // as it is, and the loop goes on with the others.
                                                        Element descElement = (Element) (descList.getLength() > 0 ? descList.item(0) : userPointer.appendChild(kmlDocument.createElement("desc")));
                                                        String descJson = descElement.getTextContent ();
                                                        JSONObject pointerDesc;
                                                        try {
                                                            pointerDesc = new JSONObject ( descJson );
                                                        } catch (JSONException e) {
                                                            continue;
                                                        }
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
                                                            descChanged = +1;
                                                        }
                                                    }
                                                }

                                            }
                                            if ( descChanged != 0 ){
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



            NodeList removedPointers = null;
            try {
                removedPointers = (NodeList) xPath.evaluate ( "//wpt[./type = 'removed']", kmlDocument, XPathConstants.NODESET );
            }catch(Exception e){
                Log.d ( "Hello",Objects.requireNonNull ( e.getMessage () ) );
            }

            if ( removedPointers!=null && removedPointers.getLength ()>0 ){
                int removed = removedPointers.getLength ();
                String removedResults [] = new String [removed];
                Node documentNode = kmlDocument.getDocumentElement();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                        Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                for ( int k =0 ;k<removed;k++ ){
                    Element waypoint = (Element) removedPointers.item (k);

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

                // This request carries only spacetime, in a map of its own: the pointer fetch above
                // may still be reading its guid.
                Map removeParam = new HashMap ();
                // a waypoint whose time could not be read has no entry to send
                List<String> sentResults = new ArrayList<> ( Arrays.asList ( removedResults ) );
                sentResults.removeAll ( Collections.singleton ( null ) );
                removeParam.put ( "spacetime", TextUtils.join ( " ", sentResults ) );

                httpClient.ajax ( "https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/removeRemainCustomPointer",
                        removeParam,
                        JSONObject.class,
                        new AjaxCallback<JSONObject> () {
                            @Override
                            public void callback( String url, JSONObject data, AjaxStatus status ){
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
        String filePath = "";
        // While recording, the live export file is preferred; otherwise the path saved under
        // lastRecord is used if that file still exists. Returns "" when neither exists or there is
        // no app directory.
        if ( recording ){
            File currentRecord = new File ( liveRecordingPath() );
            if ( currentRecord.exists () ){

                filePath = liveRecordingPath();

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
        boolean isAnchorStart = R.id.begin_center == ((RadioGroup) v.findViewById(R.id.pin_type)).getCheckedRadioButtonId();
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
                == R.id.landmark_public;
        // Anchor type and public choice are stored so the dialog can reuse them.
        editor.putBoolean("IsCustomPointerPublic", isPublic);
        editor.apply();

        addPointerMarker(label,
                ((EditText) v.findViewById(R.id.descriptionPointer)).getText().toString(),
                dt.getTime(), new LatLng(lat, lng)
                , distance, degree, isAnchorStart, isPublic, userName, true);

        addCustomPointer(label, ((EditText) v.findViewById(R.id.descriptionPointer)).getText().toString()
                , dt.getTime(), new LatLng(lat, lng), distance, degree, isAnchorStart, isPublic, userId, userName, null);

        // The drawn stroke is cleared after the marker and pointer exist, then the dialog closes.
        mapFragment.clearOverlay();
        dialog.dismiss();
    }

    private void checkCameraPermission() {
        // Runtime permissions exist from API 23; below that the camera permission is granted at
        // install, so the AR view starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            arCameraPermissionLauncher.launch(android.Manifest.permission.CAMERA);
        } else {
            launchArView();
        }
    }

    /**
     * Created once; later calls keep the first IconGenerator and view.
     */
    private void ensureIconGenerator(){
        if ( iconGenerator != null )
            return;

        iconGenerator = new IconGenerator ( this );
        loadingView = getLayoutInflater ().inflate ( R.layout.loading_view, findViewById ( R.id.base_layout  ) );
        iconGenerator.setContentView ( loadingView );

        iconGenerator.setBackground ( ContextCompat.getDrawable ( this, android.R.color.transparent ) );

    }

    private Bitmap renderLabel(String label, int labelColor, int backgroundColorRes, float textsize, int attributes) {

        TextView tv = new TextView(this);

        tv.setText(label);

        tv.setTextColor(labelColor);

        tv.setTextSize ( textsize );

        // attributes is a bit mask: 1 background color, 2 bold, 4 shadow. Example: 5 gives
        // background and shadow. backgroundColorRes is a color resource id, and textsize is in sp.
        if ((attributes & 1) == 1)
            tv.setBackgroundColor(ContextCompat.getColor(getBaseContext(), backgroundColorRes));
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
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission( Manifest.permission.CAMERA )
                != PackageManager.PERMISSION_GRANTED){
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }else {
            photoUri = createPhotoUri();
            if(photoUri != null){
                // Set before launching, and only when a photo Uri could be created.
                externalScreenLaunched = true;
                takePictureLauncher.launch(photoUri);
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

    private  HillsRenderConfig buildHillsRenderConfig(){
        HillsRenderConfig hillsConfig = null;
        // Returns null unless demDir exists and hill shading is on; a built layer indexes its DEM folder on a thread.
        // demDir must be non-null.
        if(demDir.exists() && this.showHillShading) {
            DemFolderFS demFolder = new DemFolderFS ( demDir );
            MemoryCachingHgtReaderTileSource provider = new MemoryCachingHgtReaderTileSource(demFolder,new SimpleShadingAlgorithm(),AndroidGraphicFactory.INSTANCE);
            provider.setEnableInterpolationOverlap(true);
            hillsConfig = new HillsRenderConfig(provider);
            hillsConfig.indexOnThread();
        }
        return hillsConfig;
    }

    private void putFileMapping( String url, String displayName ){
        File file = httpClient.getCachedFile ( url );
        // Nothing is recorded when the client has no cached file for the url.
        if(file != null){
            cachedFiles.put(file.getPath(), displayName);
        }
    }

    private void applyLayerCheck(Element layerElement, boolean isChecked, int layerTypeIndex, String layerKind) {
        final String layerElementId = layerElement.getAttribute("id");

        // Ids need a prefix character and at least one more character; a non-numeric remainder
        // throws NumberFormatException.
        if (layerElementId.length() < 2) {
            return;
        }

        //remove the prefix
        int fileId = Integer.parseInt(layerElementId.substring(1));

        GroundOverlay layer = (GroundOverlay) layerRegistry.get(layerKind,fileId);

        // Only checking a layer that is not loaded yet posts message 5 with the layer type index and
        // layer id; unchecking a missing layer does nothing.
        if (layer != null) {
            layer.setVisible(isChecked);

            if (isChecked) {
                TextView playingView = findViewById(R.id.filePlaying);
                playingView.setText(String.format("%s:%s", getString(R.string.play_track), layerElement.getAttribute("name")));
            }
        } else if(isChecked){
            Message msg = uiHandler.obtainMessage ( 5 );
            msg.arg1 = layerTypeIndex;
            msg.arg2 = fileId;
            uiHandler.sendMessage ( msg );
        }



    }

    private void ensureCache(){
        // Created lazily once and kept afterwards.
        if ( cache != null )
            return;

        cache = new HashMap ();
    }

    /**
     * epochSeconds is in seconds. Days are counted between local midnights, so yesterday at 23:10 gives
     * the yesterday text followed by "23:10"; today gives only the 24-hour time.
     */
    private String formatRelativeTime(long epochSeconds){
        GregorianCalendar date = new GregorianCalendar();
        date.setTimeInMillis(epochSeconds*1000);//seconds to milliseconds

        GregorianCalendar now = new GregorianCalendar();
        now.setTimeInMillis( System.currentTimeMillis() );

        GregorianCalendar today = new GregorianCalendar (now.get(Calendar.YEAR),now.get(Calendar.MONTH),now.get(Calendar.DAY_OF_MONTH) );
        GregorianCalendar thatday = new GregorianCalendar (date.get(Calendar.YEAR),date.get(Calendar.MONTH),date.get(Calendar.DAY_OF_MONTH) );
        // rounded, as a day across a daylight-saving change has 23 or 25 hours
        long duration = Math.round(( today.getTimeInMillis() - thatday.getTimeInMillis() )/(24 * 60 * 60 * 1000.0));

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

    /**
     * Blocks until the download with downloadId succeeds or fails, so it must run off the UI
     * thread. It reports through uiHandler: 11 is progress in arg1, 12 is failure and 13 is finished,
     * both with itemInfo in obj, 14 is unzip started and 15 is unzip failed.
     */
    private void pollDownloadProgress(boolean unzipRequired,String unzipDestination,String itemInfo) {

        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);

        boolean finishDownload = false;
        boolean success = false;
        int progress = 0;
        int previousProgress=progress;
        // If downloadId is already -1 the loop never runs, success stays false, and the failure
        // branch sends message 12.
        while (!finishDownload && downloadId != -1) {
            Cursor cursor = downloadManager.query(q);

            if (cursor.moveToFirst()) {
                switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    case DownloadManager.STATUS_PAUSED:
                        break;
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // The total size is not known yet until it is above zero, so progress
                        // keeps its last value here instead of dividing by it.
                        if (totalBytes > 0) {
                            long bytesWritten = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // The product is taken in long before dividing, so large files do not
                            // overflow. For example, 5,000,000 of 20,000,000 bytes gives 25.
                            progress = (int) ((bytesWritten * 100) / totalBytes);
                        }
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        progress = 100;
                        finishDownload = true;
                        success = true;
                        break;
                    case DownloadManager.STATUS_FAILED:
                        finishDownload=true;
                        break;
                }
            }
            cursor.close();
            // Only a changed percentage is posted, so the UI gets one message per step rather than
            // one per poll.
            if(progress!=previousProgress){
                Message msg= Message.obtain();
                msg.what=11;  // download progress
                msg.arg1=progress;
                uiHandler.sendMessage(msg);
                previousProgress=progress;
            }
        }

        if(success) {
            if(unzipRequired) {
                uiHandler.sendMessage(uiHandler.obtainMessage(14));  // unzip started

                // Unzip the downloaded archive into the destination
                Uri downloadUri=downloadManager.getUriForDownloadedFile(downloadId);
                String zipFileName=getDisplayName(downloadUri);
                File appSpecificDir=getExternalFilesDir(null);
                if(appSpecificDir!=null) {
                    try {
                        // The archive is looked up by its display name directly under the app's
                        // external files directory, so the download has to have been saved there.
                        String zipFullPath=appSpecificDir+ File.separator+zipFileName;
                        DirectoryUtils.unzip(zipFullPath,unzipDestination);
                        Message msg = Message.obtain();
                        msg.what = 13;  // finished
                        msg.obj = itemInfo;
                        uiHandler.sendMessage(msg);
                    } catch (Exception e) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(15));  // unzip failed
                    }
                } else {
                    Log.d("Hello", "unzipDestination is null:"+unzipDestination);
                    uiHandler.sendMessage(uiHandler.obtainMessage(15));
                }

                // Cleanup: remove the download entry
                downloadManager.remove(downloadId);
            } else {
                Message msg= Message.obtain();
                msg.what=13;
                msg.obj=itemInfo;
                uiHandler.sendMessage(msg);
            }
        }
        else {
            downloadManager.remove(downloadId);
            uiHandler.sendMessage(uiHandler.obtainMessage(12, itemInfo));  // download failed
        }
        // Clears the id so no later call treats this download as still in flight.
        downloadId = -1;
    }

    /**
     * Redraws a user's marker as a bitmap of the info view. The style bits choose the lines: 1
     * shows the name, 2 the position or distance, 4 appends the relative time to the name, 8 lists
     * recent messages and 16 shows only the newest one. Bit 16 takes precedence over 8.
     */
    final void updateUserMarkerIcon(Marker marker) {
        String user_guid;
        boolean isMyself = false;

        if (this.myLocationMarker != null && marker.getId().equals(this.myLocationMarker.getId())) {
            isMyself = true;
        }
        if (isMyself) {
            user_guid = guid;
        } else {
            // Markers with no known owner are left unchanged.
            user_guid = (String) markerKeys.get(marker);
            if (user_guid == null) {
                return;
            }
        }
        JSONObject userInfo = (JSONObject) userMarkers.get(user_guid);
        if (userInfo == null) {
            Log.d("Hello", "try to setIcon on a invalid UserMarker:" + user_guid);
            return;
        }
        String line1 = null;
        int style = 1;
        String line2 = "";
        String line3 = "";
        String line4 = "";
        String line5 = "";

        try {
            line1 = "";
            style = userInfo.getInt("style");
            if (isMyself) {
                line1 = userName + "(" + getString(R.string.my_position) + ")";
                // Show user self-information.
                NumberFormat numberFormat = new DecimalFormat("#.######");
                if (lastLocation != null) {
                    line2 = numberFormat.format(lastLocation.getLatitude()) + "," + numberFormat.format(lastLocation.getLongitude()) + "," + (int) lastLocation.getAltitude();
                }

            } else {
                JSONObject activity = userInfo.getJSONObject("activity");
                int uid = 0;
                if (!activity.isNull("user_id")) {
                    uid = activity.getInt("user_id");
                }
                if (activity.isNull("username")) {
                    line1 = "";
                } else {
                    line1 = activity.getString("username");
                }
                // An empty name becomes a placeholder. A name without a positive user id gets a
                // trailing "?".
                line1 = line1.isEmpty() ? getString(R.string.zero_size) : line1 + (uid > 0 ? "" : "?");
                line2 = describeDistance(activity);
                line3 = formatRelativeTime(activity.getLong("last_activity"));
                int mapId = activity.getInt("map_id");
                if (mapId != 0) {
                    line4 = String.valueOf(mapId);
                }
            }
            // SparseArray keeps its keys in ascending order, so the last entry is the newest
            // message. Keys are seconds, which is why they are multiplied by 1000 before being
            // compared with the current time.
            SparseArray messages = (SparseArray) userInfo.get("msgs");
            if (messages.size() > 0) {
                int last_time = messages.keyAt(messages.size() - 1);
                String messageText = (String) messages.valueAt(messages.size() - 1);
                String time = formatRelativeTime(last_time);
                if ((style & 16) == 16) {
                    // 3600000 ms is one hour. Older messages leave line5 empty and the message
                    // line is hidden.
                    if (!messageText.isEmpty() && (System.currentTimeMillis() - last_time * 1000L) < 3600000) {  //show only within 1 hour
                        line5 = time + "  " + (messageText.length() > 30 ? messageText.substring(0, 30) + "..." : messageText);
                    }
                } else if ((style & 8) == 8) {
                    // show up to the latest 10 messages
                    line5 = time + "  " + (messageText.length() > 51 ? messageText.substring(0, 51) + "..." : messageText);
                    // Walks from the second newest message backwards and stops below size-10, so
                    // at most 10 messages are shown. With 15 messages, indices 13 down to 5 are
                    // added and the loop breaks at 4.
                    for (int i = messages.size() - 2; i >= 0; i--) {
                        if (i < messages.size() - 10) {
                            Log.d("Hello", "too many msg lines");
                            break;
                        }
                        last_time = messages.keyAt(i);
                        messageText = (String) messages.valueAt(i);
                        messageText = messageText.length() > 51 ? messageText.substring(0, 51) + "..." : messageText;
                        time = formatRelativeTime(last_time);
                        line5 = String.format("%s\n%s  %s", line5, time, messageText);
                    }
                }
            }
        } catch (JSONException jsonException) {
            Objects.requireNonNull(jsonException.getMessage());
            Log.d("Hello", jsonException.getMessage());
        }
        // The labels are filled in loadingView and then rendered into the icon bitmap, so they
        // must all be set before makeIcon.
        ensureIconGenerator();
        TextView line1View = loadingView.findViewById(R.id.pointer_description);
        TextView line2View = loadingView.findViewById(R.id.latlon);
        TextView line3View = loadingView.findViewById(R.id.info);
        TextView line4View = loadingView.findViewById(R.id.action);
        TextView line5View = loadingView.findViewById(R.id.message);
        if ((style & 4) == 4 && !line3.isEmpty()) {
            line1 = line1 + " " + line3;
        }
        if ((style & 1) == 1 && !line1.isEmpty()) {
            line1View.setText(line1);
            line1View.setVisibility(View.VISIBLE);
        } else {
            line1View.setVisibility(View.GONE);
        }
        if ((style & 2) == 2 && !line2.isEmpty()) {
            line2View.setText(line2);
            line2View.setVisibility(View.VISIBLE);
        } else {
            line2View.setVisibility(View.GONE);
        }
        //line3 is shown inside line1, just hide it
        line3View.setVisibility(View.GONE);
        if (((style & 8) == 8 || (style & 16) == 16) && !line5.isEmpty()) {
            line5View.setText(line5);
            line5View.setVisibility(View.VISIBLE);
        } else {
            line5View.setVisibility(View.GONE);
        }
        line4View.setVisibility(View.GONE);
        // Without the message block the name line wraps its own text. With it, the name takes the
        // full width so the longer text below lines up.
        if (line5View.getVisibility() == View.GONE) {  //if we hide line5View,parent use wrap_content
            line1View.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {  //if we show description use full width to wrap it
            line1View.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (isMyself) {
            line1View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.lightgrey));
        } else {
            // line4 holds the other user's map id. Users on the current map get the same grey as
            // oneself, and users elsewhere are marked red.
            if (line4.equals(currentMapId)) {    //same map id is not shown in color.mydarkerred
                line1View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.lightgrey));
            } else {
                line1View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.mydarkerred));
            }
        }
        line2View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));
        line3View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));
        line4View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));
        line5View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
        // An anchor y above 1 puts the bitmap's bottom edge a little above the marker position.
        marker.setAnchor(0.5f, 1.1f);

    }
    private void initWeatherOptions(){

        // weatherOptions is created only once. Later calls keep the existing entries.
        if(weatherOptions!=null) {
            return;
        }
        weatherOptions=new HashMap();
    }


    private static void onDialogCancel(DialogInterface dialog, int which) {

        dialog.dismiss();
    }

    /**
     * Switches the base map and keeps at most one tile overlay by removing the previous one first.
     * Returns false when there is no map, offline maps are not available, or no tile URL could be
     * built.
     */
    private boolean changeMapType(String type) {

        if (googleMap == null) {
            return false;
        }
        Log.d("Hello", "change map type to:" + type);
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
        String sinica_usage_policy = getString(R.string.defaultTag);
        String [] regions = new String []{"a","b"};
        String region = regions[(int)(Math.random() * regions.length)];
        String tile_usage_policy = getString(R.string.tile_usage_policy);         //set policy as copyright;
        String [] gt_regions = new String []{"mt0", "mt1", "mt2", "mt3"};
        String gt_region = gt_regions[(int)(Math.random() * gt_regions.length)];   //we have only 4 servers for tiles
        String tilesUrl = "";
        switch (type) {
            case "Google_Map":
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                tile_usage_policy="";
                break;
            case "Google_SatelliteMap":
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                tile_usage_policy="";
                break;
            case "Google_Terrain":
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                tile_usage_policy="";
                break;
            case "Google_Traffic":
                tilesUrl = String.format("https://%s/vt?&src=app&x={$x}&y={$y}&z={$z}&lyrs=m,traffic&style=15", getString(R.string.traffic_tile_host, gt_region));
                tile_usage_policy="";  //no policy info for google traffic program;
                break;
            case "NoMap":
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                tile_usage_policy="";
                break;
            default:
                break;
        }
        TextView tv = findViewById(R.id.button_map);
        // The first four layer names are built-in map types and need no overlay. A type missing
        // from layerNames gives -1 and also ends here.
        if (Arrays.asList(layerNames.keySet().toArray()).indexOf(type) < 4) {
            lastMapType = googleMap.getMapType();
            tv.setText(tile_usage_policy);
            return true;
        }
        TileProvider tileProvider = null;
        // Restores the last built-in map type so the tile overlay at zIndex -1 is drawn over a
        // known base.
        googleMap.setMapType(lastMapType);
        if (type.equals("offlinemap")) {

            if (!layerNames.containsKey("offlinemap")) {
                return false;
            }
            //only create one base file for xmlRenderTheme
            if (dataStore == null) {
                File[] mapFiles=(File[]) offlineMapFiles.toArray(new File[]{});

                XmlRenderTheme xmlRenderTheme = null;
                try {
                    if (useExternalTheme && !externalThemePath.isEmpty()) {
                        Uri externalThemeFile;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            externalThemeFile = FileProvider.getUriForFile(this, "cc.garlaro.garlaro11.fileprovider", new File(externalThemePath));
                        } else {
                            externalThemeFile = Uri.fromFile(new File(externalThemePath));
                        }
                        ContentResolver contentResolver = getContentResolver();
                        xmlRenderTheme = new ContentRenderTheme(contentResolver, externalThemeFile);
                    } else {
                        AssetManager assetManager = this.getAssets();
                        xmlRenderTheme = new AssetsRenderTheme(assetManager, "", "default.xml");
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "new xmlRenderTheme IO error", Toast.LENGTH_SHORT).show();
                    Objects.requireNonNull(e.getMessage());
                    Log.d("Hello", e.getMessage());
                }
                HillsRenderConfig options = buildHillsRenderConfig();
                // selectionStateInitialized guards SelectionState.initialize so it runs only once per
                // activity.
                if (!selectionStateInitialized) {
                    SelectionState.initialize(getApplication());
                    selectionStateInitialized = true;
                }
                dataStore = SelectionState.create(mapFiles, xmlRenderTheme, "default", options, Locale.getDefault().getLanguage());
            }
            tileProvider = new BitmapTileProvider(dataStore);

        }
        else {
            if (metadataMap != null && metadataMap.containsKey(type)) {
                JSONObject layer = (JSONObject) metadataMap.get(type);
                if (layer != null) {
                    try {
                        String tileserver = layer.getString("ts");
                        if (tileserver.equals("sinica")) {
                            tilesUrl = String.format("https://%s/tileserver/file-exists.php?img=%s-%s-{$z}-{$x}-{$y}", getString(R.string.sinica_tile_host), layer.getString("id"), layer.getString("type"));
                            tile_usage_policy = sinica_usage_policy;
                        } else if (tileserver.equals("OSM")) {
                            tilesUrl = String.format("https://%s/%s/{$z}/{$x}/{$y}.png?apikey=%s", getString(R.string.osm_tile_host, region), layer.getString("layer"), getString(R.string.tileserver_key));
                            tile_usage_policy = getString(R.string.tile_usage_policy);
                        }
                    } catch (JSONException jsonException) {
                        Objects.requireNonNull(jsonException.getMessage());
                        Log.d("Hello", jsonException.getMessage());
                    }
                }
            }
            if (tilesUrl.isEmpty() ) {
                ToastHelper.makeStyledToast(this, getString(R.string.invalidTileSource), Toast.LENGTH_SHORT).show();
                return false;
            }
            // 256x256 tiles, with {$x}, {$y} and {$z} filled in per tile request.
            tileProvider = new TemplateTileSource(256,256,tilesUrl);
        }

        TileOverlayOptions tileOptions = new TileOverlayOptions().tileProvider(tileProvider);
        tileOptions.zIndex(-1);
        tileOptions.transparency(tileTransparency);
        tileOverlay = googleMap.addTileOverlay(tileOptions);
        tv.setText(tile_usage_policy);
        return true;
    }

    /**
     * Expects "lat,lon", and any extra fields are ignored. "25.03,121.56" gives LatLng(25.03,
     * 121.56). Fewer than two parts or an unparsable number gives null.
     */
    private LatLng parseLatLng(String args) {
        String[] parts = args.split(",");
        if (parts.length > 1) {
            try {
                double lat = Double.parseDouble(parts[0]);
                double lon = Double.parseDouble(parts[1]);
                LatLng latLng = new LatLng(lat, lon);
                return latLng;
            } catch (Exception e) {
                Objects.requireNonNull(e.getMessage());
                Log.d("Hello", e.getMessage());
            }
        }
        return null;

    }

    private Uri createPhotoUri() {
        File dest = DirectoryUtils.getPublicDirectory("DCIM/Camera");
        if (dest == null) {
            return null;
        }
        String datestring = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The "_garlaro" suffix is added only on API 29 to 32. Other versions use the bare
        // timestamp name.
        String fileBaseName = String.format("%s%s", datestring, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? "_garlaro" : "") : "");
        File photoFile = new File(dest, fileBaseName + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        } else {
            return Uri.fromFile(photoFile);
        }

    }

    private void submitPointerDialog(View view, AlertDialog alertDialog, Marker marker, EditText txtTitle, String defaultTitle, boolean isPublic, String txtLat, String txtLon, int timestamp, EditText txtDesc, Element placemark, float length, float angle,boolean anchorAtStart,View clicked) {

        CheckBox delete_pointer = view.findViewById(R.id.delete_pointer);
        // A checked delete box asks to confirm removing the waypoint instead of saving anything.
        if (delete_pointer.isChecked()) {
            alertDialog.dismiss();
            confirmRemoveWaypoint(marker);
        } else {
            String title = txtTitle.length() == 0 ? defaultTitle : txtTitle.getText().toString();
            RadioGroup colorSelect = view.findViewById(R.id.pointer_color);
            int selected_id = colorSelect.getCheckedRadioButtonId();
            // The pointer_update radio button chooses between updating the pointer and removing
            // it, both online and offline.
            boolean update = selected_id == R.id.pointer_update;
            if (isPublic) {
                Map params = new HashMap<String, String>();
                if (update) {
                    params.put("lat", txtLat);
                    params.put("lon", txtLon);
                    params.put("timestamp", timestamp);
                    params.put("title", title);
                    params.put("desc", txtDesc.getText().toString());
                    httpClient.ajax(
                            "https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/updateCustomPointer",
                            params,
                            JSONObject.class,
                            new UpdatePointerCallback(this, placemark, title, txtDesc, timestamp)
                    );
                } else {
                    params.put("guid", guid);
                    params.put("uid", userId);
                    params.put("lat", txtLat);
                    params.put("lon", txtLon);
                    params.put("timestamp", timestamp);
                    httpClient.ajax(
                            "https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/removeCustomPointer",
                            params,
                            JSONObject.class,
                            new RemovePointerCallback(this, placemark, title, txtDesc, timestamp)
                    );
                }
            } else {
                updateMarkerLabel(timestamp, title, txtDesc.getText().toString(), update);
                // The dialog timestamp is in seconds. It is widened to long before scaling to
                // milliseconds, e.g. 1,700,000,000 becomes 1,700,000,000,000, which would overflow
                // an int.
                long unix_timestamp = timestamp * 1000L;
                addCustomPointer(title, txtDesc.getText().toString(), unix_timestamp, marker.getPosition(), length, angle, anchorAtStart, update, this.userId, this.userName,placemark);
            }
            alertDialog.dismiss();
        }
    }

    private void updateOptionsMenu() {
        refreshMenuState();
        if (optionsMenu == null) {
            return;
        }
        // Without edit rights every item in menuItemIds is hidden and none is shown.
        if (!canEdit) {
            for (Integer option:menuItemIds) {
                optionsMenu.findItem(option).setVisible(false);
            }
            return;
        }
        for (Integer option:menuItemIds) {
            if (option == R.id.map_edit) {
                updateMenuItems();
                continue;
            }
            if (option == R.id.clipkml) {
                // The clip item is shown only when there are nearby maps.
                if(nearbyMapIds ==null || nearbyMapIds.isEmpty()) {
                    continue;
                }
                optionsMenu.findItem(option).setVisible(true);
                continue;
            }
            if (option == R.id.add) {
                updateMenuVisibility(null);
                continue;
            }
            // Items also listed in storageMenuItemIds need an app directory and stay as they are without
            // one.
            if (appDirectory == null && Arrays.asList(storageMenuItemIds).contains(option)) {
                continue;
            }
            optionsMenu.findItem(option).setVisible(true);
        }

    }

    public static void onCustomPointerDialogClick(MapsActivity2 activity, AlertDialog alertDialog, View view, Marker marker, EditText txtTitle, String defaultTitle, boolean isPublic, String txtLat, String txtLon, int timestamp, EditText txtDesc, Element placemark, float length, float angle, boolean anchorAtStart, DialogInterface dialog) {
        activity.attachSaveListener(
                alertDialog,
                view,
                marker,
                txtTitle,
                defaultTitle,
                isPublic,
                txtLat,
                txtLon,
                timestamp,
                txtDesc,
                placemark,
                length,
                angle,
                anchorAtStart,
                dialog
        );
    }

    private KmlLayer parseDocumentToLayer(Document dom) {

        InputStream stream = ObreDorConverter.toInputStream(dom);
        return loadKmlStream(stream);
    }

    /**
     * Returns null for a null URI or one without a scheme. Otherwise it may still return null if
     * neither the query nor the path yields a name.
     */
    private String getDisplayName( Uri uri) {
        String result = null;
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        // 1. Try to query the ContentResolver (Standard for content:// URIs)
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        result = cursor.getString(nameIndex);
                    }
                }
            }
        }

        // 2. Manual fallback (For file:// URIs or if query failed)
        if (result == null && uri.getPath() != null) {
            result = uri.getPath();
            // Cut off the directory path, keep only filename
            int cut = result.lastIndexOf(File.separator);
            // For "/maps/area.zip" this keeps "area.zip".
            if (cut != -1 && result.length() > 1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    private void attachSaveListener(
            AlertDialog dialog,
            View view,
            Marker marker,
            EditText nameView,
            String defaultTitle,
            boolean isPublic,
            String txtLat,
            String txtLon,
            int timestamp,
            EditText descView,
            Element placemark,
            float length,
            float angle,
            boolean anchorAtStart,
            DialogInterface dialogInterface) {
        // A listener set on the positive button replaces the default one, so
        // the dialog stays open unless the listener dismisses it.
        Button saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new SaveClickListener(
                this, view, dialog, marker, nameView, defaultTitle, isPublic,
                txtLat, txtLon, timestamp, descView, placemark, length, angle, anchorAtStart
        ));
    }

    private void addPushpin(LatLng position, String title, String subtitle) {
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_circle);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position).draggable(true)
                .anchor(0.333f, 1f)
                .icon(icon);
        if (title != null) {
            markerOptions.title(title);
        }
        if (subtitle != null) {
            markerOptions.snippet(subtitle);
        }
        // The previous result marker is removed, so at most one is kept in pushpin.
        if (pushpin != null) pushpin.remove();
        pushpin = googleMap.addMarker(markerOptions);
        moveCameraZoom(position, 14f);
        ToastHelper.makeStyledToast(this, title, Toast.LENGTH_LONG).show();
    }

    public static void cleanupTempPhotoCallback(MapsActivity2 activity, Boolean success) {
        activity.cleanupTempPhoto(success);
    }

    private KmlLayer loadKmlStream(InputStream inputStream) {
        KmlLayer layer = null;
        if (inputStream != null) {
            try {
                KmlLayer loaded = new KmlLayer(googleMap, inputStream, getApplicationContext());
                loaded.addLayerToMap();
                // The layer store is attached only after addLayerToMap succeeds. On any failure null is
                // returned and the map keeps its previous store.
                googleMap.setInfoWindowAdapter(infoWindowAdapter);
                layer = loaded;
            } catch (Exception e) {
                ToastHelper.makeStyledToast(this, getString(R.string.error_invalid_kml), Toast.LENGTH_LONG).show();
                String msg = e.getMessage();
                Objects.requireNonNull(msg);
                Log.d("Hello", msg);
            }
        }
        return layer;
    }

    private String detectFileType(File file) {
        String type = "kml";
        String result = "gpx";
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            for (int i = 0; i < 3; i++) {
                String line = reader.readLine();
                if (line != null) {
                    // Only a match after the first character of a line counts, because indexOf
                    // must be greater than 0. Among the first three lines, the first match wins.
                    if (line.indexOf("kml") > 0) {
                        type = "kml";
                        break;
                    }
                    // Three lines without a match count as gpx. A file that ends sooner, or an
                    // IOException, also yields gpx.
                    if (i == 2) {
                        type = "gpx";
                        break;
                    }
                } else {
                    type = result;
                    break;
                }
            }
            // A failure while closing still reports the detected type
            result = type;
            reader.close();
        } catch (IOException e) {
            String msg = e.getMessage();
            Objects.requireNonNull(msg);
            Log.d("Hello", msg);
        }
        return result;
    }

    private void onNameEntered(String name) {
        searchLocation(name);
    }

    private void updateTopicCard(Marker marker) {
        Object index = markerTopicIds.get(marker);
        if (index == null) return;
        JSONObject topic = (JSONObject) topicMarkers.get(((Integer) index));
        if (topic == null) {
            Log.d("Hello", "setTopicIcon on an invalid TopicMarker");
            return;
        }
        String distance = "";
        String description = "";
        String name = "";
        String time = "";
        int dispMask = 0;
        boolean onlyName = true;
        // The name wraps its content when neither time nor description is shown
        boolean wrapName = false;
        try {
            // "style" is read first. If it is missing, every field keeps its default, dispMask
            // stays 0 and every line of the card is hidden. A later missing field only blanks that
            // field and the ones read after it.
            dispMask = topic.getInt("style");
            name = topic.getString("name");
            if (topic.has("ds")) description = topic.getString("ds");
            if (topic.has("distance")) {
                double dis = topic.getDouble("distance");
                distance += "~";
                // Kilometres are truncated to one decimal, not rounded. 1299 m gives "~1.2" km,
                // and 850.7 m gives "~850" m.
                distance += dis < 1000 ? ((int) (dis)) + getString(R.string.unit_meter) : ((((float) ((int) (dis / 100))) / 10f) + getString(R.string.unit_kilometer));
            }
            if (!topic.isNull("ele")) {
                int elev = topic.getInt("ele");
                // An elevation of 0 is treated as absent.
                if (elev != 0) distance += " (H" + elev + "m)";
            }
            if (topic.has("last_activity")) {
                time = formatRelativeTime(topic.getLong("last_activity")) + "(" + getString(R.string.unit_ago) + ")";
            }
        } catch (JSONException e) {
            String msg = e.getMessage();
            Objects.requireNonNull(msg);
            Log.d("Hello", msg);
        }
        // This must run before the lookups below, which read loadingView, and before makeIcon
        // reads iconGenerator.
        ensureIconGenerator();
        TextView nameT = loadingView.findViewById(R.id.markert_text);
        TextView distanceT = loadingView.findViewById(R.id.markert_distance);
        TextView timeT = loadingView.findViewById(R.id.markert_time);
        TextView descriptionT = loadingView.findViewById(R.id.markert_description);
        TextView buddytext = loadingView.findViewById(R.id.markert_users);
        // dispMask bits: 1 name, 2 distance, 4 time, 32 description. A bit only shows its line
        // when the text is non-empty.
        if ((dispMask & 1) == 1 && !name.isEmpty()) {
            nameT.setText(name);
            nameT.setVisibility(View.VISIBLE);
        } else {
            nameT.setVisibility(View.GONE);
        }

        if ((dispMask & 2) == 2 && !distance.isEmpty()) {
            distanceT.setText(distance);
            distanceT.setVisibility(View.VISIBLE);
        } else {
            distanceT.setVisibility(View.GONE);
        }

        if ((dispMask & 4) == 4 && !time.isEmpty()) {
            timeT.setText(time);
            timeT.setVisibility(View.VISIBLE);
            onlyName = false;
        } else {
            timeT.setVisibility(View.GONE);
        }
        if ((dispMask & 8) == 8) {
        }
        buddytext.setVisibility(View.GONE);

        if ((dispMask & 32) == 32 && !description.isEmpty()) {
            // Descriptions longer than 81 characters are cut to 81 and followed by "...".
            descriptionT.setText(description.length() > 81 ? description.substring(0, 81) + "..." : description);
            descriptionT.setVisibility(View.VISIBLE);
        } else {
            descriptionT.setVisibility(View.GONE);
            wrapName = onlyName;
        }
        nameT.setLayoutParams(wrapName ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nameT.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.caption_title_background));
        distanceT.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.caption_background));
        timeT.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.caption_background));
        descriptionT.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.caption_background));
        buddytext.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.caption_background));
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
        // A vertical anchor above 1 places the card icon slightly above the marker position.
        marker.setAnchor(0.5f, 1.1f);
    }

    public static void onSettingsResultCallback(ActivityResult result) {
        onSettingsResult(result);
    }

    private String md5Hex(String str) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            String msg = e.getMessage();
            Objects.requireNonNull(msg);
            Log.d("Hello", msg);
            // An empty string is returned when MD5 is unavailable, so callers get "" rather than
            // an exception.
            return "";
        }
        // Each char is cast to one byte, keeping only its low 8 bits. The hash equals the MD5 of
        // the string's bytes only for characters up to U+00FF.
        char[] chars = str.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        byte[] md5 = md.digest(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte value : md5) {
            // Masking turns a negative byte into 0 to 255. For example (byte) 0xF0 becomes 240,
            // which gives "f0".
            int i = value & 0xff;
            if (i < 0x10) {
                //如果小于16，那么在头长添加0  补0的原因是为了防止出现bb8这样的情况
                //出现这种情况的原因是，由于是 2个16进制表示一个字节   比如 0000 1000  如果不补0 那么出现的就是8 这是错误的
                hex.append("0");
            }
            hex.append(Integer.toHexString(i));
        }
        return hex.toString();
    }

    private String getDeviceIdentifier() {
        String serial = null;
        // From API 26 the ANDROID_ID setting is used, and below that Build.SERIAL.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                serial = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                String msg = e.getMessage();
                Objects.requireNonNull(msg);
                Log.d("Hello", msg);
            }
        } else {
            serial = Build.SERIAL;
        }
        if (serial == null || serial.isEmpty()) {
            // String concatenation runs left to right after each % is evaluated. The result is
            // MODEL followed by eleven single digits, one per field length mod 10. For example, a
            // 12-character BOARD contributes "2".
            serial = Build.MODEL + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                    Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
                    Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 +
                    Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 +
                    Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +
                    Build.USER.length() % 10;
        }
        return serial;
    }

    private void submitSearchName(EditText input, AlertDialog dialog, View view) {
        String name = input.getText().toString().trim();
        // Blank input leaves the dialog open. The search is posted to the handler and runs after
        // this click returns.
        if (!name.isEmpty()) {
            uiHandler.post(() -> onNameEntered(name));
            dialog.dismiss();
        }
    }

    private void updateTrackMenu() {
        SparseArray trackLayers = entryStore.getLayers("track");
        SparseArray gpxLayers = entryStore.getLayers("stored");
        // The GPX menu shows when either the track or the stored layers hold at least one entry.
        // optionsMenu must already be set.
        boolean gpxexst = (trackLayers != null && trackLayers.size() > 0) || (gpxLayers != null && gpxLayers.size() > 0);
        optionsMenu.findItem(R.id.menu_gpx).setVisible(gpxexst);
    }

    final void updateMarkerLabel(int index, String content, String snippet, boolean selected) {
        JSONObject customMarker = (JSONObject) customPointers.get(index, null);
        if (customMarker == null) return;
        // Selected markers are drawn at 0.8 alpha and the others at 0.6.
        float ratio = selected ? 0.8f : 0.6f;
        try {
            Marker overlay = (Marker) customMarker.get("marker");
            // The marker's title, snippet and alpha are updated before "label" is looked up. A
            // missing "label" key leaves the marker changed and the label untouched.
            overlay.setTitle(content);
            if (!userName.isEmpty())
                snippet += " by " + userName;
            // The index is also the creation time in seconds since the epoch, scaled to
            // milliseconds for Date.
            Date date = new Date(((long) index) * 1000);
            SimpleDateFormat df = new SimpleDateFormat("yyyy.M.d", Locale.getDefault());
            snippet += " " + df.format(date);
            overlay.setSnippet(snippet);
            overlay.setAlpha(ratio);

            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(renderLabel(content, ContextCompat.getColor(this, R.color.white), R.color.marker_bounds, (float) 16, 7));
            overlay = (Marker) customMarker.get("label");
            overlay.setIcon(bitmap);
            overlay.setAlpha(ratio);
        } catch (JSONException e) {
            String msg = e.getMessage();
            Objects.requireNonNull(msg);
            Log.d("Hello", msg);
        }
    }

    private void fetchNearbyUsers(boolean scheduleNext) {
        // Returning after onDestroy also skips scheduling message 9, so the periodic chain ends.
        if (destroyed) return;
        int interval = (inBackground ? 3 : 1) * 60 * 1000;
        // The delay is computed before the reset below. For example, foreground with retryCount 1
        // gives 60000 * 2 = 120000 ms. At retryCount 20 it is still 21 intervals once, and only
        // then drops back to 1.
        long delay = interval * (retryCount + 1);
        if (retryCount > 19) {
            retryCount = 1;
        }
        if (scheduleNext) {
            // The next poll is scheduled before the zoom and visibility checks, so polling goes on
            // while zoomed out below 12 or in the background. It just sends nothing.
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(9), delay);
        }
        if (zoomLevel < 12.0f) return;
        if (!inBackground && showUsers && googleMap != null && lastLocation != null) {
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            LatLng sw = bounds.southwest;
            LatLng ne = bounds.northeast;
            ArrayList<Double> coords = new ArrayList<>();
            coords.add(ne.latitude);
            coords.add(sw.longitude);
            coords.add(sw.latitude);
            coords.add(ne.longitude);
            // The bound string is ordered north, west, south, east. For example
            // "25.3,120.0,21.8,122.1".
            String boundStr = TextUtils.join(",", coords.toArray());
            Map params = new HashMap();
            params.put("map_id", currentMapId.isEmpty() ? 0 : currentMapId);
            params.put("lat", lastLocation.getLatitude());
            params.put("lon", lastLocation.getLongitude());
            params.put("guid", guid);
            params.put("user_id", userId);
            params.put("bound", boundStr);
            params.put("samemapuseronly", sameMapUsersOnly);
            AjaxCallback<JSONObject> postCall = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject responseAsJson, AjaxStatus response) {
                    JSONObject nearbys = null;
                    if (responseAsJson == null) {
                        Log.d("Hello", "getUsersNearby error,timeout or network error");
                        // Only a null response (timeout or network error) lengthens the next
                        // delay. A reply with succ false does not.
                        retryCount++;
                        return;
                    }

                    setOnline(true);
                    try {
                        boolean succ = responseAsJson.getBoolean("succ");
                        if (succ) {
                            Object objData = responseAsJson.get("data");
                            // An array in "data" is replaced by an empty object, so refreshUsers
                            // always receives a JSONObject.
                            if (objData instanceof JSONArray) {
                                nearbys = new JSONObject();
                            } else {
                                nearbys = (JSONObject) objData;
                            }
                            Log.d("Hello", "nearbys:" + nearbys);
                            refreshUsers(nearbys);
                        } else {
                            Log.d("Hello", "getUsersNearby error:" + responseAsJson.getString("msg"));
                        }
                    } catch (JSONException e) {
                        String msg = e.getMessage();
                        Objects.requireNonNull(msg);
                        Log.d("Hello", msg);
                    }
                }
            };
            httpClient.ajax("https://" + getString(R.string.server_ip) + "/locationsrv/getUsersInBound", params, JSONObject.class, postCall);
        }
    }

    private void bindSearchButton(
            AlertDialog dialog,
            EditText input,
            DialogInterface dialogInterface) {
        Button saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        saveButton.setOnClickListener(view -> {
            submitSearchName(input, dialog, view);
        });
    }

    private void updateFavoriteIcon(boolean added) {
        MenuItem favoriteItem = optionsMenu.findItem(R.id.menu_favorite);
        MenuItem removeFavItem = optionsMenu.findItem(R.id.menu_remove_fav);
        MenuItem addFavItem = optionsMenu.findItem(R.id.menu_addto_fav);
        favoriteItem.setIcon(added ?
                ContextCompat.getDrawable(this, R.drawable.baseline_favorite_24) :
                ContextCompat.getDrawable(this, R.drawable.outline_favorite_border_24));
        removeFavItem.setVisible(added);
        addFavItem.setVisible(!added);
        // The snackbar is shown only when adding, not when removing.
        if (added) {
            updateGpxSnackbar();
        }
    }

    final Element setPlacemarkInfo(Element element, String name, String description, boolean isPublic) {
        Element nameElem;
        // getElementsByTagName searches all descendants, so a nested name or desc element may be
        // the one reused.
        NodeList nameNodes = element.getElementsByTagName("name");
        if (nameNodes.getLength() > 0) {
            nameElem = (Element) nameNodes.item(0);
        } else {
            nameElem = (Element) element.appendChild(kmlDocument.createElement("name"));
        }

        nameElem.setTextContent(name);

        Element desc;
        NodeList descNodes = element.getElementsByTagName("desc");
        if (descNodes.getLength() > 0) {
            desc = (Element) descNodes.item(0);
        } else {
            desc = (Element) element.appendChild(kmlDocument.createElement("desc"));
        }

        try {
            // The desc text must already hold a JSON object. A newly appended desc is empty and
            // fails to parse, so it stays empty and isPublic and description are not stored.
            JSONObject jsonObject = new JSONObject(desc.getTextContent());
            jsonObject.put("isPublic", isPublic);
            jsonObject.put("desc", description);
            desc.setTextContent(jsonObject.toString());

        } catch (JSONException e) {
            String msg = e.getMessage();
            Objects.requireNonNull(msg);
            Log.d("Hello", msg);
        }

        // The desc element is returned, not the placemark.
        return desc;
    }

    private void showNameDialog(String displayName) {
        View dialogView = getLayoutInflater().inflate(R.layout.name_dialog, findViewById(R.id.layout_dialog));

        EditText input = dialogView.findViewById(R.id.editText_nickname);

        if (displayName.isEmpty()) {
            input.setHint(showUsers ? R.string.aBuddyName : R.string.aMyName);
        } else {
            input.setText(displayName);  // 預填現有名稱
        }

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_ok_caption), null)
                .setNegativeButton(getString(R.string.dialog_cancel_caption), null)
                .create();
        dialog.setOnShowListener(dialogInterface -> {
            bindSearchButton(dialog, input, dialogInterface);
        });
        dialog.show();
    }

    /**
     * Orders coordinate pairs by their second element.
     */
    private static int compareSecondCoord(final double[] first, final double[] second) {
        return Double.compare(first[1], second[1]);
    }

    private void switchWeatherLayer(int position) {
        if (googleMap == null) return;
        if (position == selectedWeatherIndex) return;
        Log.d("Hello", "change weather type to:" + position);
        // selectedWeatherIndex must index weatherKeys here. Leaving "none" saves the current zoom and
        // center and zooms out to 7, and these are restored when switching back to "none".
        if (weatherKeys[selectedWeatherIndex].equals("none")) {
            pendingZoom = zoomLevel;
            lastPosition = center;
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(7f));
        }
        String weatherType = weatherKeys[position];
        optionsMenu.findItem(R.id.menu_weather).setTitle((weatherType.equals("none") ? "" : "\u2713 ") + getString(R.string.menu_weather));
        if (weatherOverlay != null) {
            weatherOverlay.setVisible(false);
            weatherOverlay.remove();
            weatherOverlay = null;
            // This early return runs only when a layer was showing, and records the choice so that
            // the next pick is not ignored. Without one, "none" falls through to the lookup below.
            if (weatherType.equals("none")) {
                selectedWeatherIndex = position;
                moveCameraZoom(lastPosition, pendingZoom);
                return;
            }
        }
        JSONObject providerOption = (JSONObject) weatherOptions.get(weatherType);
        LatLngBounds llbound = null;
        if (providerOption != null) {
            String bound = providerOption.optString("bound");
            if (!bound.isEmpty()) {
                String[] sets = bound.split(",");
                if (sets.length == 4) {
                    // The bound uses the same north, west, south, east order as the nearby-users
                    // query. "25.3,120.0,21.8,122.1" gives southwest (21.8, 120.0) and northeast
                    // (25.3, 122.1).
                    llbound = new LatLngBounds(new LatLng(Double.parseDouble(sets[2]), Double.parseDouble(sets[1])), new LatLng(Double.parseDouble(sets[0]), Double.parseDouble(sets[3])));
                }
                if (llbound != null) {
                    Map params = new HashMap();
                    params.put("mapGroup", 2);
                    params.put("bound", llbound);
                    params.put("transpancy", baseTransparency);
                    params.put("zIndex", 301);
                    AjaxCallback<Bitmap> postCall = new BitmapLoadCallback(this, params, true);
                    postCall
                            .url("https://" + getString(R.string.server_ip) + "/map/Weather/index/" + weatherType)
                            .type(Bitmap.class)
                            .fileCache(false)
                            .memCache(false);
                    httpClient.ajax(postCall);
                    // The index is updated only once a request is sent. After any of the error
                    // toasts, picking the same entry again is not ignored by the equality check
                    // above.
                    selectedWeatherIndex = position;
                    ToastHelper.makeStyledToast(this, getString(R.string.weather_service_credit), Toast.LENGTH_LONG).show();
                } else {
                    ToastHelper.makeStyledToast(this, "weather layer invalid bound infomation", Toast.LENGTH_SHORT).show();
                }
            } else {
                ToastHelper.makeStyledToast(this, "weather layer lack of bound infomation", Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastHelper.makeStyledToast(this, "weather layer not found for " + weatherType, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the activity only weakly, and drops the result once it has been collected.
     */
    private class BitmapLoadCallback extends AjaxCallback<Bitmap> {
        private final WeakReference<MapsActivity2> activityRef;
        boolean showOnLoad = false;
        Map params = null;

        BitmapLoadCallback(MapsActivity2 activity, Map params, boolean showOnLoad) {
            this.activityRef = new WeakReference<>(activity);
            this.params = params;
            this.showOnLoad = showOnLoad;
        }

        /**
         * A null bitmap shows the response message as a toast. A loaded bitmap always marks the
         * layer for refresh, but it is drawn only when showOnLoad is set.
         */
        @Override
        public void callback(String forward, Bitmap result, AjaxStatus info) {
            // Nothing is drawn or refreshed once the activity reference has been cleared.
            MapsActivity2 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (result != null) {
                Log.d("Hello", "連網地圖:" + forward);
                // The refresh mark is set for every loaded bitmap. The overlay is added only when
                // showOnLoad is set.
                markNeedRefresh(params);
                if (showOnLoad) {
                    addBitmapOverlay(result, params);
                }
            } else {
                Log.e("Hello", "Error load bitmap:" + forward);
                ToastHelper.makeStyledToast(MapsActivity2.this, info.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void goToMap(String mapRecordId) {
        Bitmap markerBmp;
        // Does nothing for an empty id, a missing document or an id with no element in it.
        if (mapRecordId.isEmpty()) return;
        if (mapDocument == null || mapDocument.getDocumentElement() == null)
            return;

        Element mapEle = mapDocument.getElementById(mapRecordId);
        if (mapEle == null) return;

        // Reselecting the current map only reloads its overlay, and only once everything is
        // loaded; markers, prefs and the title stay as they are.
        if (mapRecordId.equals(currentMapId)) { //reselection
            if (allLoaded) {
                loadMapOverlay(mapEle, "", "");
            }
            return;
        }
        if (!currentMapId.isEmpty()) {
            // drop the cached file of the previously selected map
            String key, url;
            // Uses "-1" in place of the user id when none is set.
            if (!userId.isEmpty()) {
                key = File.separator + userId;
            } else {
                key = File.separator + "-1";
            }
            url = "https://" + getString(R.string.fqdn) + File.separator + getString(R.string.app_path)
                    + File.separator + getString(R.string.data_path) + File.separator + getString(R.string.map_path)
                    + File.separator + currentMapId + key + File.separator + "0"
                    + File.separator + "1";
            File cachedFile = httpClient.getCachedFile(url);
            if (cachedFile != null) cachedFiles.remove(cachedFile.getPath());
        }

        // currentMapId changes only after the old map's cache entry is dropped, because that URL is
        // built from the previous value.
        currentMapId = mapRecordId;
        SharedPreferences.Editor edit = getSharedPreferences("cc.garlaro.garlaro11.prefs", MODE_PRIVATE).edit();
        edit.putString("selectedMap", mapRecordId);
        edit.apply();

        String strBound = mapEle.getAttribute("bound");
        if (!strBound.isEmpty()) {
            String[] bound = strBound.split(",");
            if (bound.length == 4) //north,west,south,east
                this.bounds = new LatLngBounds(new LatLng(Double.parseDouble(bound[2]), Double.parseDouble(bound[1])), new LatLng(Double.parseDouble(bound[0]), Double.parseDouble(bound[3])));
        } else this.bounds = null; //reset
        if (!recording) //the camera is not moved while recording
            moveCameraToTopic(mapRecordId, true);

        showMenuItem();
        // Requires optionsMenu to be set before a map is selected.
        optionsMenu.findItem(R.id.show_draglayer_menu).setVisible(true);
        TextView mapNameView = findViewById(R.id.map_name);
        if (mapNameView != null) {
            String authorName = mapEle.getAttribute("author_name");
            // Shows as "id.name", with " - author" appended only when an author is given.
            mapNameView.setText(mapRecordId + "." + mapEle.getAttribute("name") + (authorName.isEmpty() ? "" : " - " + authorName));
        }
        // One options object serves both markers, so the end marker is built over the icon, title,
        // snippet and position set for the start marker; each field is set again before use.
        MarkerOptions markerOptions = new MarkerOptions(); //used for both sp and ep
        String anchorPt = mapEle.getAttribute("sp");
        if (!anchorPt.isEmpty()) { //do we have starting point
            String[] position = anchorPt.split(",");
            // sp and ep are "lat,lng"; fewer than two parts or a non-number throws.
            LatLng latLng = new LatLng(Double.parseDouble(position[0]), Double.parseDouble(position[1]));
            // The marker is created once and later moved and shown again; a map without sp hides
            // it rather than removing it.
            if (startMarker == null) {
                markerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.user_marker);
                // Integer halving of the bitmap size, e.g. 97x97 becomes 48x48.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(markerBmp, markerBmp.getWidth() / 2, markerBmp.getHeight() / 2, false)));
                markerOptions.title(getString(R.string.title_markerno)).snippet(anchorPt).position(latLng);
                startMarker = googleMap.addMarker(markerOptions);
            } else { //move the existing marker
                startMarker.setPosition(latLng);
                startMarker.setSnippet(anchorPt);
                startMarker.setVisible(true);
            }
        } else
            if (startMarker != null) //not set anchor, clean up if previously set
            startMarker.setVisible(false);

        anchorPt = mapEle.getAttribute("ep");
        if (!anchorPt.isEmpty()) { //do we have end point
            String[] position = anchorPt.split(",");
            LatLng latLng = new LatLng(Double.parseDouble(position[0]), Double.parseDouble(position[1]));
            if (endMarker == null) {
                markerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.endmarker);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(markerBmp, markerBmp.getWidth() / 2, markerBmp.getHeight() / 2, false)));
                markerOptions.title(getString(R.string.pos_begin)).snippet(anchorPt).position(latLng);
                endMarker = googleMap.addMarker(markerOptions);
            } else {
                endMarker.setPosition(latLng);
                endMarker.setSnippet(anchorPt);
                endMarker.setVisible(true);
            }
        } else
            if (endMarker != null) //not set anchor, clean up if previously set
            endMarker.setVisible(false);

        loadMapOverlay(mapEle, "", "");
        //refresh the icons of all user markers for the new map
        Iterator<String> it = userMarkers.keySet().iterator();
        while (it.hasNext()) {
            String userKey = it.next();
            // The own marker, keyed by guid, keeps its icon; entries with a null value are logged
            // and skipped.
            if (userKey.equals(guid)) //skip the own marker
                continue;
            JSONObject userEntry = (JSONObject) userMarkers.get(userKey);
            if (userEntry == null) {
                Log.d("Hello", "gotomap and find a invalid UserMarker:" + userKey);
                continue;
            }
            try {
                updateUserMarkerIcon((Marker) userEntry.get("marker"));
            } catch (JSONException e) {
                // requireNonNull throws NullPointerException when the exception carries no
                // message.
                String msg = e.getMessage();
                Objects.requireNonNull(msg);
                Log.d("Hello", msg);
            }
        }
    }

    private static void onSettingsResult(ActivityResult activityResult) {
        Log.d("Hello", "back from system setting");
    }

    private void setupKmlLayers(int map_id, Document docOverlay, Document convertedDoc, LatLngBounds bound, String key) {
        if (docOverlay == null || docOverlay.getDocumentElement() == null)
            return;
        Log.d("Hello", "setupMapKmlLayers with map_id:" + map_id);
        KmlLayer kmlLayer = parseDocumentToLayer(convertedDoc);
        // When the tree list yields no layer nothing is registered for this map id.
        if (kmlLayer == null) return;
        List label, dir;
        label = new ArrayList<>();
        dir = new ArrayList<>();
        itemStore.put(key, map_id, kmlLayer);
        // The new layer is enabled right away so it shows.
        enabledLayerIds.add(map_id); //current layer being add, show it up
        String prefix = key;
        WaypointCollector waypoints;
        // Tracks store their label and dir lists without a prefix and are the only ones that
        // collect waypoints.
        if (key.equals("track")) {
            prefix = "";
            waypoints = new WaypointCollector(); //only collected for tracks
        } else {
            waypoints = null;
        }
        // Opaque blue is passed as the colour; the last argument marks a track.
        parseDocument(label, dir, waypoints, docOverlay, bound, Color.BLUE, key.equals("track"));
        if (waypoints != null) {
            entryStore.put(key, map_id, waypoints);
            updateTrackMenu();//need to update menu
        }
        // Empty lists are not stored, so a missing entry in labelCache means the map has none.
        if (!label.isEmpty())
            labelCache.put(prefix + "label", map_id, label);
        if (!dir.isEmpty())
            labelCache.put(prefix + "dir", map_id, dir);
    }

    /*
     * Shows or hides the map layer that belongs to the given marker.
     * Returns false when the layer gets shown, true when it got hidden or the marker has no map.
     */
    private boolean toggleMarkerLayer(Marker item) {
        // A marker with no map id reads as -1 and is reported as hidden without touching any
        // layer.
        Integer mapId = overlays.mapIdByMarkerId.getOrDefault(item.getId(), -1);
        if (mapId == -1) return true;
        JSONObject jsonObject = (JSONObject) overlays.markersByKey.get(mapId);
        String key = "";
        LatLngBounds bound;
        String strBound = "";
        String gpstrack = "";

        try {
            if (!jsonObject.isNull("url"))
                key = jsonObject.getString("url");
        } catch (JSONException e) {
            String msg = e.getMessage();
            Objects.requireNonNull(msg);
            Log.d("Hello", msg);
        }
        List list;
        // The presence of a url decides whether the id is tracked in the tile list or the KML
        // list, both for showing and for hiding.
        if (!key.isEmpty())//url is mbtile
            list = overlays.overlayIds;
        else
            list = overlays.layerIds;

        if (!list.contains(mapId)) { //not shown yet, add it
            // Full opacity marks a shown layer and half opacity a hidden one.
            item.setAlpha(1f);
            try {
                if (!jsonObject.isNull("gpstrack"))
                    gpstrack = jsonObject.getString("gpstrack");
                if (!jsonObject.isNull("bound"))
                    strBound = jsonObject.getString("bound");
                if (!strBound.isEmpty()) {
                    String[] boundParts = strBound.split(",");
                    if (boundParts.length == 4)
                        bound = new LatLngBounds(new LatLng(Double.parseDouble(boundParts[2]), Double.parseDouble(boundParts[1])),
                                new LatLng(Double.parseDouble(boundParts[0]), Double.parseDouble(boundParts[3])));
                    else bound = null;
                } else bound = null;
            } catch (JSONException e) {
                String msg = e.getMessage();
                Objects.requireNonNull(msg);
                Log.d("Hello", msg);
                bound = null;
            }
            // Only a four-part bound loads the layer; the return value is false either way.
            if (bound != null)
                loadMapLayer(mapId, key, gpstrack, bound);
            return false;
        } else {
            item.setAlpha(0.5f);
            if (!key.isEmpty()) { //mbtile
                ((GroundOverlay) overlays.overlaysByKey.get(mapId)).setVisible(false);
                if (overlays.overlayIds.contains(mapId))
                    overlays.overlayIds.remove(mapId);
            } else {//Regular Kml Overlays
                ((KmlLayer) overlays.tracksByKey.get(mapId)).removeLayerFromMap();
                //hide the markers created while parsing this document
                List<Marker> markers = (List<Marker>) overlays.groupsByKey.get(mapId);
                if (markers != null)
                    for (int i = 0; i < markers.size(); i++) {
                            markers.get(i).setVisible(false);
                    }
                // overlayMarkers is read only when placemarkMarkers has an entry for this map, and
                // then it must hold a list for it too.
                if (markers != null) {
                    markers = (List<Marker>) overlays.hiddenGroupsByKey.get(mapId);
                    for (int i = 0; i < markers.size(); i++)
                        markers.get(i).setVisible(false);
                }
                if (overlays.layerIds.contains(mapId))
                    overlays.layerIds.remove(mapId);
            }
            item.hideInfoWindow();
            return true;
        }
    }

    private void openTopicLink(int topicId) {
        JSONObject topic;
        String url = "";
        topic = (JSONObject) topicMarkers.get(topicId);
        if (topic == null) {
            Log.d("Hello", "goto an invalid TopicMarker");
            return;
        }
        try {
            String link;
            // Link priority: website, then the Facebook page id, then the topic page on the app's
            // own host.
            link = topic.has("website") ? topic.getString("website") : "";
            if (!link.isEmpty())
                url = link;
            else {
                link = topic.has("fbpageid") ? topic.getString("fbpageid") : "";
                if (!link.isEmpty())
                    url = "https://" + getString(R.string.facebook_site) + "/" + link;
                else
                    url = "https://" + getString(R.string.fqdn) + "/topic/" + topicId;
            }
        } catch (JSONException e) {
            String msg = e.getMessage();
            Objects.requireNonNull(msg);
            Log.d("Hello", msg);
        }
        Uri uriUrl = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String msg = e.getMessage();
            Objects.requireNonNull(msg);
            Log.d("Hello", msg);
        }
    }

    private void onLocationPermissionResult(Map<String,Boolean> grantResults) {
        Iterator<Map.Entry<String, Boolean>> entries = grantResults.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Boolean> entry = entries.next();
            // Only the fine location entry decides; other entries in the result are ignored.
            if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                boolean granted = entry.getValue();
                handleLocationPermission(granted);
                break;
            }
        }
    }

    private String formatDistance(double distance, String meterUnit, String kilometerUnit) {
        String distStr;
        // Below one kilometre the metres are truncated, so 999.9 shows as 999.
        if (distance < 1000)//meter
            distStr = (int) distance + meterUnit;
        else //kilometer, 12345:12.3k
            distStr = (int) (distance / 100) / 10f + kilometerUnit;
        return distStr;
    }

    private void showFileChooser() {

        if (appDirectory == null) return;
        FileChooser fileChooser = new FileChooser(this, appDirectory.getPath());
        fileChooser.setFileListener((File file) -> loadMapFile(file));

        fileChooser.setExtensions(new String[]{"gpx", "kml", "mbtiles"});
        // Two fixed folders plus one entry per key of cache and mbtilesIds; both maps must keep their
        // size until the loops below fill every slot.
        String[] filePath = new String[cache.size() + mbtilesIds.size() + 2];
        filePath[0] = appDirectory.getPath() + File.separator + getString(R.string.records_path);
        filePath[1] = appDirectory.getPath() + File.separator + getString(R.string.loc_path);
        int i = 2;
        Iterator<String> it = cache.keySet().iterator();
        while ((it.hasNext()))
        {
            filePath[i] = it.next();
            i++;
        }
        it = mbtilesIds.keySet().iterator();
        while ((it.hasNext()))
        {
            filePath[i] = it.next();
            i++;
        }
        fileChooser.setPaths(filePath);
        fileChooser.showDialog();
    }

    private void loadMapAndShow(String path, boolean zoom2fit) {
        pendingLoadCount = 1;
        loadGpsFile(path, zoom2fit);
    }

    private void onRecordPermissionsResult(Map<String,Boolean> grantResults) {
        Iterator<Map.Entry<String, Boolean>> entries = grantResults.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Boolean> entry = entries.next();
            // Any denied permission shows the notice and stops; the record is opened only when
            // every entry is granted.
            if (!entry.getValue()) {
                ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.no_data_allowed), Toast.LENGTH_LONG).show();
                return;
            }
        }
        openRecord("");
    }

    //loads the image linked in the marker's snippet and shows it in the info window
    private boolean loadMarkerImage(Marker item) {
        String snippet = item.getSnippet();
        if (snippet == null || snippet.isEmpty()) return false;
        // Captures the src of the first img tag whose value is quoted with single or double
        // quotes.
        String pattern = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
        Pattern imgSrcPattern = Pattern.compile(pattern);
        Matcher matcher = imgSrcPattern.matcher(snippet);
        String url = matcher.find() ? matcher.group(1) : "";
        // Without an image in the snippet nothing is requested and false tells the caller so.
        if (url == null || url.isEmpty()) {
            return false;
        }

        httpClient.ajax(url, Bitmap.class, new AjaxCallback<Bitmap>() {
            @Override
            public void callback(String url, Bitmap srcBitmap, AjaxStatus status) {
                if (srcBitmap != null)
                    infoWindowAdapter.setBitmap(srcBitmap);
                item.showInfoWindow(); //show the info window with the image
                infoWindowAdapter.setBitmap(null);//reset
            }
        });
        // True means the request was issued; the image arrives later through the callback.
        return true;
    }

    private void showLayerDialog() {
        if (mapDocument == null) return;
        if (mapDocument.getDocumentElement() == null) return;

        NodeList sources = null, bases = null, customs = null, refers = null, tracks = null;
        Element mapElement = null;
        // With no map id, only the loaded-file rows from cache and mbtilesIds are listed. With an id
        // that no longer resolves, no dialog is shown at all.
        if (!currentMapId.isEmpty()) {
            mapElement = mapDocument.getElementById(currentMapId);
            if (mapElement == null) return;
            try {
                // Elements carrying a needRefresh attribute, whatever its value, are left out of
                // the dialog.
                sources = (NodeList) xPath.evaluate("source[not(@needRefresh)]", mapElement, XPathConstants.NODESET);
                bases = (NodeList) xPath.evaluate("base[not(@needRefresh)]", mapElement, XPathConstants.NODESET);
                customs = (NodeList) xPath.evaluate("custom[not(@needRefresh)]", mapElement, XPathConstants.NODESET);
                refers = (NodeList) xPath.evaluate("refer[not(@needRefresh)]", mapElement, XPathConstants.NODESET);
                tracks = (NodeList) xPath.evaluate("track[not(@needRefresh)]", mapElement, XPathConstants.NODESET);
            } catch (XPathExpressionException e) {
                Log.d("Hello", Objects.requireNonNull(e.getMessage()));
            }
        }

        int nSources = sources == null ? 0 : sources.getLength();
        int nBases = bases == null ? 0 : bases.getLength();
        int nCustoms = customs == null ? 0 : customs.getLength();
        int nRefers = refers == null ? 0 : refers.getLength();
        int nTracks = tracks == null ? 0 : tracks.getLength();
        int nCache = cache == null ? 0 : cache.size();
        int nTagged = mbtilesIds == null ? 0 : mbtilesIds.size();

        List<String> data = new ArrayList<>();
        List<Element> rowElements = new ArrayList<>();
        // Row order is sources, bases, customs, refers, tracks, cache, mbtilesIds. The section counts
        // passed to the listeners map a row index back to its section, so this order must stay in
        // step with them.
        int numAddedItem = 0;
        // Sized for every candidate row, but only rows actually added advance numAddedItem, so ids
        // skipped below leave unused false entries at the end.
        boolean[] booleanSelected = new boolean[nSources + nBases + nCustoms + nRefers + nTracks + nCache + nTagged];

        final SharedPreferences prefs = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
        String value;
        // Ids are a one-character prefix followed by the numeric layer id
        if (nSources > 0) {
            for (int i = 0; i < sources.getLength(); ++i) {
                Element element = (Element) sources.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.satellite) + " : " + element.getAttribute("name"));
                rowElements.add(element);
                GroundOverlay mapInfo = (GroundOverlay) layerRegistry.get("source", Integer.parseInt(value.substring(1)));
                booleanSelected[numAddedItem++] = mapInfo != null && mapInfo.isVisible();
            }
        }
        if (nBases > 0) {
            for (int i = 0; i < bases.getLength(); ++i) {
                Element element = (Element) bases.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.base) + " : " + element.getAttribute("name"));
                rowElements.add(element);
                GroundOverlay mapInfo = (GroundOverlay) layerRegistry.get("base", Integer.parseInt(value.substring(1)));
                booleanSelected[numAddedItem++] = mapInfo != null && mapInfo.isVisible();
            }
        }
        if (nCustoms > 0) {
            for (int i = 0; i < customs.getLength(); ++i) {
                Element element = (Element) customs.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.custom) + " : " + element.getAttribute("name"));
                rowElements.add(element);
                GroundOverlay mapInfo = (GroundOverlay) layerRegistry.get("custom", Integer.parseInt(value.substring(1)));
                booleanSelected[numAddedItem++] = mapInfo != null && mapInfo.isVisible();
            }
        }
        if (nRefers > 0) {

            for (int i = 0; i < refers.getLength(); ++i) {
                Element element = (Element) refers.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.reference) + " : " + element.getAttribute("name"));
                rowElements.add(element);
                String type = element.getAttribute("type");
                // Image references take their state from the layer registry. Every other reference
                // type, like tracks, is checked by its id in enabledLayerIds.
                if (type.equals("image")) {
                    GroundOverlay mapInfo = (GroundOverlay) layerRegistry.get("refer", Integer.parseInt(value.substring(1)));
                    booleanSelected[numAddedItem++] = mapInfo != null && mapInfo.isVisible();
                } else {
                    booleanSelected[numAddedItem++] = enabledLayerIds.contains(Integer.parseInt(value.substring(1)));
                }
            }
        }
        if (nTracks > 0) {
            for (int i = 0; i < tracks.getLength(); ++i) {
                Element element = (Element) tracks.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.track));
                rowElements.add(element);
                booleanSelected[numAddedItem++] = enabledLayerIds.contains(Integer.parseInt(value.substring(1)));
            }
        }
        if (nCache > 0) {
            Set set = cache.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                value = iterator.next();
                if (value.isEmpty()) continue;
                // Files already loaded always start checked.
                booleanSelected[numAddedItem++] = true;
                if (value.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
                    value = getDisplayName(Uri.parse(value));
                } else {
                    // If there is no separator, lastIndexOf gives -1, so the whole string is kept.
                    value = value.substring(value.lastIndexOf(File.separator) + 1);
                }
                data.add(getString(R.string.picture) + " : " + value);
            }
        }
        if (nTagged > 0) {
            Set set = mbtilesIds.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                value = iterator.next();
                if (value.isEmpty()) continue;
                booleanSelected[numAddedItem++] = true;
                if (value.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
                    value = getDisplayName(Uri.parse(value));
                } else {
                    value = value.substring(value.lastIndexOf(File.separator) + 1);
                }
                data.add(getString(R.string.picture) + " : " + value);
            }
        }

        final Element selectedElement = mapElement;
        ContextThemeWrapper ct = new ContextThemeWrapper(MapsActivity2.this, R.style.AlertDialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(ct).setTitle(R.string.act_load_map);
        builder.setMultiChoiceItems(data.toArray(new String[0]), booleanSelected,
                (dialog, index, isChecked) -> onExclusiveItemChecked(nSources, nBases, booleanSelected, dialog, index, isChecked));
        builder.setPositiveButton(R.string.btn_comfirm, (dialog, index) -> applyCheckedItems(prefs, booleanSelected, nSources, rowElements, nBases, nCustoms, nRefers, selectedElement, nTracks, nCache, dialog, index));
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    /**
     * Load order is the saved maps file in the app directory, then a fresh copy of the bundled
     * resource written to that file, then the bundled resource read directly. Each parse failure
     * is only logged, so mapDocument can stay null.
     */
    private void loadMapsXml() {
        xPath = XPathFactory.newInstance().newXPath();
        try {
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }
        if (documentBuilder == null) return;

        File file = null;

        try {
            if (appDirectory != null) {
                file = new File(appDirectory.getPath() + File.separator + getString(R.string.maps_xml_name));
                if (file.exists()) {
                    InputStream bis = new FileInputStream(file);
                    try {
                        mapDocument = documentBuilder.parse(bis);
                    } catch (Exception e) {
                        Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                    }
                }
            }
            // Also covers a stored file that failed to parse, not just a missing one.
            if (mapDocument == null || mapDocument.getDocumentElement() == null) {
                InputStream bis;
                if (file != null && copyRawResourceToFile(file)) {
                    bis = new FileInputStream(file);
                } else {
                    bis = getResources().openRawResource(R.raw.maps);
                }
                try{
                    mapDocument = documentBuilder.parse(bis);
                }catch(Exception e){
                    Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                }
            }
        } catch (Exception e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }

        // Without a usable document the device id still becomes the guid, so later requests have
        // one.
        if (mapDocument == null || mapDocument.getDocumentElement() == null) {
            Log.d("Hello", "map xml not existed or bad xml");
            guid = getDeviceIdentifier();
        } else {
            // This snapshot is taken before a missing guid is added below, so it does not include
            // that attribute.
            mapsXmlSnapshot = ObreDorConverter.toXmlString(mapDocument);
            Element root = mapDocument.getDocumentElement();
            userId = root.getAttribute("user_id");
            userName = root.getAttribute("user");
            guid = root.getAttribute("guid");
            if (guid.isEmpty()) {
                guid = getDeviceIdentifier();
                // The guid is written back only when the device id is non-empty and a file path
                // exists. Otherwise it is regenerated on every load.
                if (!guid.isEmpty()) {
                    root.setAttribute("guid", guid);
                    if (file != null) {
                        try (FileWriter fileWriter = new FileWriter(file)) {
                            fileWriter.write(ObreDorConverter.toXmlString(mapDocument));
                        } catch (Exception e) {
                            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                        }
                    }
                }
            }
            Log.d("Hello", "Read maps.xml success");
        }
        // Runs whether or not the document loaded.
        updateMenuItems();
    }



    private void onAvailabilityResult(Boolean isSuccess) {
        if (isSuccess) {
            openRecord("");
        } else {
            ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.alert_cannot_launch_camera), Toast.LENGTH_LONG).show();
        }
    }

    private void showSearchResults() {
        final View dialogView = this.getLayoutInflater().inflate(R.layout.listview_results, this.findViewById(R.id.id_layout_container));
        final ListView listview = dialogView.findViewById(R.id.id_listview);
        final AlertDialog dialog = new AlertDialog.Builder(MapsActivity2.this).setTitle(this.getString(R.string.search_result_info)).setView(dialogView).create();

        listview.setOnItemClickListener((parent, view, position, id) -> onNearbyMapChosen(dialog, parent, view, position, id));
        listview.setAdapter(nearbyMapAdapter);
        dialog.show();
    }


    private boolean isMapOrLocationMissing() {
        return googleMap == null || lastLocation == null;
    }

    private void loadMapFile(Uri shared) {
        if (shared == null) return;

        String path = shared.toString();
        String fileName = "";
        if (path.isEmpty()) {
            ToastHelper.makeStyledToast(MapsActivity2.this, "no file choosed", Toast.LENGTH_LONG).show();
            return;
        }
        if (path.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
            fileName = getDisplayName(Uri.parse(path));
        } else {
            fileName = path;
        }

        // .mbtiles files are tracked apart from the other loaded files
        HashMap checkMap = cache;
        if (fileName.endsWith(".mbtiles")) {
            checkMap = mbtilesIds;
        }
        if (checkMap.containsKey(path)) {
            Log.d("Hello", path + " has already loaded");
            ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.act_already_pictured), Toast.LENGTH_LONG).show();
            return;
        }

        if (fileName.endsWith(".mbtiles")) {
            loadMbtiles(path);
        } else if (zoomLevel >= 12.0f) {
            loadMapAndShow(path, true);
        } else {
            Date d = new Date();
            cache.put(path, (int) (d.getTime() / 1000));
            // Everything after the last "/" of the URI string is kept as the short name.
            cachedFiles.put(path, path.substring(path.lastIndexOf("/") + 1));
            ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.alert_map_not_restored), Toast.LENGTH_LONG).show();
            showMenuItem();
        }
    }

    /**
     * SparseArray keeps keys in ascending order, so the last entry is the newest timestamp. Keys
     * are in seconds, as is validTime.
     */
    private String formatLatestEntry(SparseArray messagesByTime, long validTime) {
        if (messagesByTime != null && messagesByTime.size() > 0) {
            int pos = messagesByTime.size() - 1;
            int timeStamp = messagesByTime.keyAt(pos);
            String latestMessage = (String) messagesByTime.valueAt(pos);
            String timeString = formatRelativeTime(timeStamp);
            // For example, with validTime 600 an entry 11 minutes old gives "". An empty message
            // also gives "", even if the entry is recent.
            if (!latestMessage.isEmpty() && ((System.currentTimeMillis() - timeStamp * 1000L) < validTime * 1000L)) {
                // Messages longer than 30 characters are cut to their first 30 and "..." is
                // added.
                if (latestMessage.length() > 30) {
                    latestMessage = latestMessage.substring(0, 30) + "...";
                }
                timeString += "  " + latestMessage;
            } else {
                timeString = "";
            }
            return timeString;
        }
        return "";
    }



    private void showAddresses(java.util.List addresses) {
        if (googleMap == null) return;

        List<String> strings = new ArrayList<>();
        for (Iterator<Address> iterator = addresses.iterator(); iterator.hasNext(); ) {
            Address thisAddress = iterator.next();
            String featureName = thisAddress.getFeatureName();
            String addressLine = thisAddress.getAddressLine(0);
            // The feature name falls back to "unknown". The first address line goes on a second
            // row only when present.
            strings.add((featureName == null ? "unknown" : featureName) + (addressLine == null ? "" : "\n" + addressLine));
        }
        ContextThemeWrapper ct = new ContextThemeWrapper(this, R.style.AlertDialogStyle);
        new AlertDialog.Builder(ct).setTitle(this.getString(R.string.title_address_section))
                .setSingleChoiceItems(strings.toArray(new String[0]), -1, (dialog, pos) -> onAddressPicked(addresses, dialog, pos))
                .setNegativeButton(this.getString(R.string.btn_cancel), null)
                .show();
    }

    private void moveToLocation(Location location) {
        if (location == null)
            return;
        // Fixes that are not newer than lastLocation are ignored. This method does not update
        // lastLocation itself.
        if (lastLocation != null && location.getTime() <= lastLocation.getTime())
            return;

        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    private void dismissSnackbar(View view) {
        snackbar.dismiss();
    }

    public static void forwardMapConnected(MapsActivity2 instance, ActivityResult result) {
        instance.onMapConnected(result);
    }

    private void showStorageSnackbar(ActivityResult result) {
        if (appDirectory == null) return;

        String recordsPath = appDirectory.getPath() + File.separator + getString(R.string.record_folder);
        String message = getString(R.string.other_file_path) + " " + recordsPath;
        // A snackbar that is still showing gets its text replaced instead of being stacked with a
        // second one.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.setText(message);
        } else {
            snackbar = Snackbar.make(this.touchOverlay, message, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        }
        // The action is set again on every call, since the snackbar may have just been created.
        snackbar.setAction(R.string.dismiss, view -> dismissSnackbar(view));

    }

    private void openLocationSettings(DialogInterface dialogInterface, int which) {
        // Set before launching so the return from the settings screen can be recognised.
        externalScreenLaunched = true;
        locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void openLoginPage(String redirect) {
        // While retries remain, the network state is refreshed first, and the login page opens
        // only if editing is then allowed.
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit) {
                return;
            }
        }
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(System.currentTimeMillis());
        // The minute is two digits, so minute 7 gives "07". The session id therefore changes each
        // minute and is the same for any login within one minute.
        String minutes = String.format(Locale.getDefault(), "%02d", gc.get(Calendar.MINUTE));
        sessionId = md5Hex(guid + minutes);
        String retURL = "";
        String leasweb = "https://" + getString(R.string.leasweb_host) + getString(R.string.form_login_url_path);
        String query = "?account=" + userId + "&sid=" + sessionId;
        try {
            retURL = "&retURL=" + URLEncoder.encode(redirect, "UTF-8");
            redirect = leasweb + query + retURL;
        } catch (java.io.UnsupportedEncodingException e) {
            e.getStackTrace();
            // If encoding fails, redirect is cleared and no page is opened.
            redirect = "";
        }
        if (!redirect.isEmpty()) {
            // Marks that an external screen is in progress before it starts.
            externalScreenLaunched = true;
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("url", redirect);
            loginLauncher.launch(intent);
        }
    }

    private void reloadLoadedMaps() {
        if (!cache.isEmpty()) {
            // pendingLoadCount holds the number of files about to be reloaded, one call per cached path.
            pendingLoadCount = cache.size();
            String path;
            Set set = cache.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                path = iterator.next();
                loadGpsFile(path, true);
            }
        }
    }

    private void onMapConnected(ActivityResult result) {
        Log.d("Hello", "back from map connect");
        // The flag is set before checkSubscription so that the check sees the connection as made.
        hasSubscription = true;
        checkSubscription(false);
    }

    /**
     * Clears the needRefresh flag on one submap of the displayed map document, then updates the
     * list entry when no submap is flagged. A missing mapGroup, mapId or submapId defaults to -1,
     * and only group 0 is acted on. Present values must be Integer, or the cast throws.
     */
    private void markNeedRefresh(Map<String, Object> params) {
        // Check if need to update the currently showing element
        if (mapDocument != null && mapDocument.getDocumentElement() != null) {
            int mapGroup = -1;
            if (params.containsKey("mapGroup")) {
                Object obj = params.get("mapGroup");
                if (obj != null) {
                    mapGroup = (int) obj;
                }
            }

            // only group 0 is handled
            if (mapGroup == 0) {
                int mapId = -1;
                if (params.containsKey("mapId")) {
                    Object obj = params.get("mapId");
                    if (obj != null) {
                        mapId = (int) obj;
                    }
                }
                int submapId = -1;
                if (params.containsKey("submapId")) {
                    Object obj = params.get("submapId");
                    if (obj != null) {
                        submapId = (int) obj;
                    }
                }
                String submapType = "";
                if (params.containsKey("type")) {
                    submapType = (String) params.get("type");
                }

                // getElementById finds only elements whose id attribute is registered as an ID in
                // the document. If it is not registered, this returns null and nothing is cleared.
                Element mapElement = mapDocument.getElementById("" + mapId);
                if (mapElement != null) {
                    String tag = "";
                    if (layerTypeCodes.containsKey(submapType)) {
                        tag = (String) layerTypeCodes.get(submapType);
                    }
                    // A type with no cached tag, or an empty one, leaves the document unchanged.
                    if (tag != null && !tag.isEmpty()) {
                        try {
                            // The submap id is the type's tag followed by the numeric submap id,
                            // so tag "sub" with submapId 3 looks up id "sub3" among the map
                            // element's direct children.
                            Element submapElement = (Element) xPath.evaluate("*[@id='" + tag + submapId + "']", mapElement, XPathConstants.NODE);
                            if (submapElement != null) {
                                submapElement.removeAttribute("needRefresh");
                            }

                            // Only direct children of the map element are counted. The list
                            // entry's button is changed only once none of them still carries
                            // needRefresh.
                            NodeList needRefresh = (NodeList) xPath.evaluate("*[@needRefresh]", mapElement, XPathConstants.NODESET);
                            if (needRefresh.getLength() == 0) {
                                // No submap needs refresh any more: change the item's button icon
                                int position = itemIds.indexOf("" + mapId);
                                if (position != -1) {
                                    Log.d("Hello", position + "," + needRefresh.getLength());

                                    JSONObject jsonObject = (JSONObject) itemList.get(position);
                                    try {
                                        jsonObject.put("ItemButton", R.drawable.map_up_to_date);
                                    } catch (JSONException e) {
                                        Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                                    }
                                    mapListAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (XPathExpressionException e) {
                            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                        }
                    }
                }
            }
        }
    }

    private void sendChatMessage(EditText etMessage, AlertDialog dialog, View v) {
        String message = etMessage.getText().toString();
        // Whitespace-only text is rejected. The dialog is closed as soon as the request is issued,
        // without waiting for the reply.
        if (message.trim().isEmpty()) {
            ToastHelper.makeStyledToast(this, getString(R.string.message_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> postData = new HashMap<>();
        // map_id is sent as the currentMapId string, or as the integer 0 when no map is set.
        postData.put("map_id", !currentMapId.isEmpty() ? currentMapId : 0);
        postData.put("message", message);
        postData.put("guid", guid);
        postData.put("user_id", userId);

        httpClient.ajax("https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/sendMessage", postData, JSONObject.class, new SendMessageCallback(this));
        dialog.dismiss();
    }

    /**
     * Dispatches messages posted to uiHandler by msg.what, and always returns false. Cases 11 to
     * 13 need downloadListener to be set, and case 12 needs a non-null msg.obj.
     */
    private boolean handleUiMessage(Message msg) {

        Log.d("Hello", "handleMessage() - " + msg.what);

        Bundle bundle = msg.getData();

        switch (msg.what) {
            case 1:
                LocationData locdata = bundle.getParcelable("locdata");
                long elapsed = bundle.getLong("elapsed");
                long displacement = bundle.getLong("displacement");
                int climb = bundle.getInt("climb");
                int fall = bundle.getInt("fall");
                boolean fixAccepted = bundle.getBoolean("accuracy_confidence");
                if (locdata != null) {
                    onLocationChanged(locdata.location, elapsed, displacement, climb, fall, fixAccepted);
                }
                break;
            case 2: // a new waypoint was added in the service
                String wptMeta = bundle.getString("wptmeta");
                if (wptMeta != null && !wptMeta.isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(wptMeta);

                        LatLng newPoint = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
                        // Display the marker
                        String timeElapsed = formatDuration(json.getLong("elapsed"));
                        // The label truncates the elevation while the stored waypoint rounds it,
                        // so an ele of 12.7 shows "12m" but records 13.
                        String elevation = Integer.toString((int) json.getDouble("ele"));
                        String distance = formatDistance(json.getDouble("displacement"), getString(R.string.unit_m), getString(R.string.unit_km));
                        // The timestamp must be at least 16 characters long, and characters 11 to
                        // 15 are shown. For a "yyyy-MM-ddTHH:mm:ss" value that is "HH:mm".
                        addRecordingMarker(newPoint, json.getString("name") + " - " + json.getString("timestamp").substring(11, 16), getString(R.string.elevation_label) + elevation + "m " + getString(R.string.distance_label) + distance + (timeElapsed.isEmpty() ? "" : " " + timeElapsed));
                        // Also add it to the current recording
                        if (recording) {
                            // Waypoints join the session only while recording. Otherwise the
                            // marker is drawn but not kept.
                            recordingSession.waypoints.add(new Waypoint(json.getDouble("lat"), json.getDouble("lng"), (int) Math.round(json.getDouble("ele")), json.getString("name")));
                        }
                    } catch (JSONException e) {
                        Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                    }
                } else {
                    ToastHelper.makeStyledToast(this, getString(R.string.add_waypoint_failed), Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                // move to the newly arrived map
                String mapId = (String) msg.obj;
                Log.d("Hello", "goto preferred map:" + mapId);
                if (!mapId.isEmpty()) {
                    if (touchOverlay != null) {
                        touchOverlay.setTouched(true);
                    }
                    goToMap(mapId);
                } else {
                    fetchOverlays(currentMapId.isEmpty() ? 0 : Integer.parseInt(currentMapId), 7);
                }
                break;
            case 5:
                // arg1 and arg2 carry the values as ints and are passed on in decimal text form.
                updateElementById(currentMapId, String.valueOf(msg.arg1), String.valueOf(msg.arg2));
                break;
            case 10:
                loadOfflineMaps();
                break;
            case 11:
                downloadListener.onProgress(msg.arg1);
                break;
            case 12:
                downloadListener.onFailed(msg.obj.toString());
                break;
            case 13:
                downloadListener.onFinished();
                break;
            case 14:
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.setAction("", null);
                    snackbar.setText(getString(R.string.unzipping));
                }
                break;
            case 15:
                ToastHelper.makeStyledToast(this, getString(R.string.unzip_failed), Toast.LENGTH_LONG).show();
                if (snackbar != null)
                    snackbar.dismiss();
                break;
            case 16:
                initialize();
                break;
            case 3:
                restoreRecording((String) msg.obj);
                updateFavoriteIcon(true);
                break;
            case 7:
                onOpenTrackFailed(msg.arg1, (String) msg.obj);
                break;
            case 8:
                onRecordingSaveFailed();
                break;
            case 9:
                fetchNearbyUsers(true);
                break;
        }
        return false;
    }

    private void showMapChooser() {

        if (googleMap == null || mapDocument == null || mapDocument.getDocumentElement() == null) {
            return;
        }
        // Names of the maps offered
        final List<String> names = new ArrayList<String>();

        // Ids of the maps offered, in the same order
        final List<String> keys = new ArrayList<String>();

        // Stays -1 when currentMapId is not among the offered maps. It otherwise records that
        // map's position in keys, which stays parallel to names.
        int selected = -1;

        LatLng coordinates = googleMap.getCameraPosition().target;
        double latitude = coordinates.latitude;
        double longitude = coordinates.longitude;

        // Maps covering the current camera center come first
        NodeList nodeList = null;

        try {
            // The bounds checks are strict, so a camera center exactly on a map's edge does not
            // put that map in this first group. For example, tly 46, bry 45, tlx 6, brx 7 contains
            // latitude 45.5, longitude 6.5.
            nodeList = (NodeList) xPath.evaluate("//map[@tly > " + latitude + " and @bry <" + latitude + " and @tlx <" + longitude + " and @brx >" + longitude + "]", mapDocument, XPathConstants.NODESET);
        } catch (Exception ex) {
            Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
        }

        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                if (element.getAttribute("id").equals(currentMapId)) {
                    selected = keys.size();
                }
                keys.add(element.getAttribute("id"));
                names.add(element.getAttribute("name"));
            }
        }

        // Then all the other maps
        NodeList nodeArray = mapDocument.getDocumentElement().getElementsByTagName("map");
        for (int i = 0; i < nodeArray.getLength(); i++) {
            Element element = (Element) nodeArray.item(i);
            String elementId = element.getAttribute("id");
            // Skipping ids already listed keeps each map once, even when it matched the first
            // query.
            if (!keys.contains(elementId)) {
                if (elementId.equals(currentMapId)) {
                    selected = keys.size();
                }
                keys.add(elementId);
                names.add(element.getAttribute("name"));

            }
        }

        // Reached with an empty list when the document has no map elements, including when the
        // first query failed and was only logged.
        if (names.isEmpty()) {
            ToastHelper.makeStyledToast(this, getString(R.string.no_maps_to_choose), Toast.LENGTH_SHORT).show();
            return;
        }

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AlertDialogStyle);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(contextThemeWrapper)
                        .setTitle(getString(R.string.choose_map_title));
        builder.setSingleChoiceItems(names.toArray(new String[0]), selected, (dialog, which) -> onMapTypeChosen(keys, dialog, which));
        builder.setNegativeButton(getString(R.string.button_cancel), null).show();
    }

    // bounds holds lat,lon of the top-left corner followed by lat,lon of the bottom-right corner
    private void addCornerPoints(Element element, String bounds, int width, int height) {
        String[] coords = bounds.split(",");
        Element topLeft = (Element) element.appendChild(mapDocument.createElement("pt"));
        topLeft.setAttribute("x", "0");
        topLeft.setAttribute("y", "0");
        topLeft.setAttribute("lat", coords[0]);
        topLeft.setAttribute("lon", coords[1]);
        Element bottomRight = (Element) element.appendChild(mapDocument.createElement("pt"));
        bottomRight.setAttribute("x", String.valueOf(width - 1));
        bottomRight.setAttribute("y", String.valueOf(height - 1));
        bottomRight.setAttribute("lat", coords[2]);
        bottomRight.setAttribute("lon", coords[3]);
    }

    /**
     * A listener set directly on the positive button replaces the dialog's own dismissing click. A
     * blank message therefore leaves the dialog open, and sendChatMessage dismisses it only after
     * posting.
     */
    private void bindSendButton(AlertDialog dialog, EditText message, DialogInterface dialogInterface) {
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(v -> sendChatMessage(message, dialog, v));
    }

    /**
     * When captured is false, any temporary file for photoUri is deleted and nothing else happens.
     * When it is true, metadata is written only on API 26 and above, so older devices keep the
     * photo untouched.
     */
    private void cleanupTempPhoto(Boolean captured) {
        boolean noPhoto = (photoUri == null);
        File cameraDir = DirectoryUtils.getPublicDirectory("DCIM/Camera");
        if (cameraDir == null) {
            return;
        }
        File photoFile = null;
        if (!noPhoto) {
            photoFile = new File(cameraDir, getDisplayName(photoUri));
        }
        if (!captured) {
            // delete the temporary photo
            if (photoFile != null && photoFile.exists()) {
                if (!photoFile.delete()) {
                    Log.d("Hello", "remove temp photp error");
                }
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (noPhoto) {
                ToastHelper.makeStyledToast(this, getString(R.string.no_photo_taken), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // Opened on the photo's file: saveAttributes cannot write back to an InputStream.
                if (photoFile.exists()) {
                    ExifInterface jpegAttributes = new ExifInterface(photoFile);
                    // Populate the device and location metadata
                    jpegAttributes.setAttribute("Model", android.os.Build.MODEL);
                    jpegAttributes.setAttribute("Make", Build.BRAND);

                    if (lastLocation != null) {
                        double photoLat = lastLocation.getLatitude();
                        double photoLng = lastLocation.getLongitude();
                        double photoAlt = lastLocation.getAltitude();

                        // convert latitude to DMS
                        jpegAttributes.setAttribute("GPSLatitude", toDms(photoLat));
                        jpegAttributes.setAttribute("GPSLatitudeRef", photoLat < 0 ? "S" : "N");

                        // convert longitude to DMS
                        jpegAttributes.setAttribute("GPSLongitude", toDms(photoLng));
                        jpegAttributes.setAttribute("GPSLongitudeRef", photoLng < 0 ? "W" : "E");

                        // Altitude is stored as whole metres with the sign moved into the
                        // reference, so -12.6 m becomes "12/1" with reference "1".
                        jpegAttributes.setAttribute("GPSAltitude", ((int) Math.abs(photoAlt)) + "/1");
                        jpegAttributes.setAttribute("GPSAltitudeRef", photoAlt < 0 ? "1" : "0");

                    }
                    // EXIF dates use colons in the date part. All three date tags get the time of
                    // this call, not the moment of capture.
                    String date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    jpegAttributes.setAttribute("DateTime", date);
                    jpegAttributes.setAttribute("DateTimeOriginal", date);
                    jpegAttributes.setAttribute("DateTimeDigitized", date);
                    jpegAttributes.saveAttributes();

                }
            } catch (IOException ex) {
                Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
            }
            // photoFile is non-null here because a null photoUri returned above. On API 29 to 32
            // only files whose path contains "_garlaro" are deleted. Every other level gets a
            // media scan broadcast instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if ((photoFile.getPath().lastIndexOf("_garlaro") != -1)) {
                    if (!photoFile.delete()) {
                        ToastHelper.makeStyledToast(this, "Can't remove temp photo file", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(photoFile);
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            }
        }

    }

    private void showMapTypeDialog() {

        // layerNames is a LinkedHashMap, so its keys and values iterate in the same order and
        // index i in key matches item i in the dialog.
        List key = Arrays.asList(layerNames.keySet().toArray());
        int selectedIndex = key.indexOf(defaultLayerName);
        if (selectedIndex == -1) {
            defaultLayerName = "Google_Map";
            // Index 1 matches "Google_Map" only while it is the second key inserted into
            // layerNames.
            selectedIndex = 1;
        }

        final int selected = selectedIndex;
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AlertDialogStyle);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(contextThemeWrapper)
                        .setTitle(getString(R.string.choose_layer_title));
        String[] items = (String[]) layerNames.values().toArray(new String[0]);
        builder.setSingleChoiceItems(items, selectedIndex, (dialog, which) -> onPresetMapTypeSelected(selected, key, dialog, which));
        builder.setNegativeButton(getString(R.string.button_cancel), null).show();
    }

    private void addRecordingMarker(LatLng newPoint, String title, String snippet) {
        if (googleMap == null) {
            return;
        }

        BitmapDescriptor iconWaypoint = BitmapDescriptorFactory.fromResource(R.drawable.recording_waypoint_marker);

        MarkerOptions opt = new MarkerOptions();
        opt.position(newPoint).title(title).snippet(snippet).icon(iconWaypoint);
        Marker waypoint = googleMap.addMarker(opt);
        Marker nameMarker = googleMap.addMarker(new MarkerOptions().position(newPoint).anchor(0.5f, 0.0f).icon(BitmapDescriptorFactory.fromBitmap(createTextMarker(title, Color.argb(255, 42, 165, 42), 13))));

        // Both markers must have been created. While recording, they are tagged and kept in
        // recordingMarkers; otherwise they stay on the map without being tracked.
        if (waypoint != null && nameMarker != null) {
            if (recording) {
                waypoint.setTag("recording");
                recordingMarkers.add(waypoint);
                nameMarker.setTag("recording");
                recordingMarkers.add(nameMarker);
            }
        }
    }

    private void submitNickname(EditText nickname, AlertDialog dialog, View v) {
        String name = nickname.getText().toString();
        // A blank name only shows a toast. The dialog is closed right after the request is issued,
        // not when the server answers.
        if (name.trim().isEmpty()) {
            ToastHelper.makeStyledToast(this, getString(R.string.name_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> postData = new HashMap<>();
        postData.put("map_id", !currentMapId.isEmpty() ? currentMapId : 0);
        postData.put("username", name);
        postData.put("guid", guid);
        postData.put("user_id", userId);

        httpClient.ajax("https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/changeNameOnMap", postData, JSONObject.class, new NicknameCallback(this, name));
        dialog.dismiss();
    }

    private void onCameraPermissionResult(Boolean granted) {
        if (granted) {
            Uri uri = createPhotoUri();
            // photoUri is stored before the camera is launched so that the later cleanup can
            // locate the same file. When no uri could be created, nothing is launched.
            photoUri = uri;
            if (uri != null) {
                externalScreenLaunched = true;
                takePictureLauncher.launch(uri);
            }
        } else {
            ToastHelper.makeToast(this, R.string.permission_refused, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static entry point that lets other classes pass the connection state to this activity.
     */
    public static void forwardNetworkState(MapsActivity2 activity, boolean connected) {
        activity.updateNetworkState(connected);
    }

    private void showMapListDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.maps_sublist, findViewById(R.id.map_list_dialog));

        final ListView listView = dialogView.findViewById(R.id.topicList);
        final AlertDialog dialog;
        dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.downloads_title))
                .setView(dialogView)
                .create();
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(dialog, parent, view, position, id));

        // Set the adapter
        listView.setAdapter(listAdapter);
        dialog.show();

    }

    private void registerOfflineMaps() {
        File dir = appDirectory;
        if (dir == null) {
            return;
        }

        File dirFile = DirectoryUtils.getOrCreateDirectory(dir, getString(R.string.maps_folder));
        int cnt = 0;
        // offlineMapFiles is filled only on the first call that finds the directory, so later calls
        // leave cnt at 0 and do not re-add the layer or switch to it again.
        if (dirFile != null && offlineMapFiles == null) {
            offlineMapFiles = new HashSet<>();
            offlineMapFiles.addAll(DirectoryUtils.listFiles(dirFile, "map"));
            cnt = offlineMapFiles.size();
        }
        if (cnt > 0) {
            layerNames.put("offlinemap", getString(R.string.offline_maps));
            if (retryCount > 0) {
                updateNetworkState(false);
            }
            // The offline layer becomes the default only when canEdit is false. Even then, it is
            // applied right away only if the map object already exists.
            if (!canEdit) {
                defaultLayerName = "offlinemap";
            }

            if (googleMap != null) {
                if (defaultLayerName.equals("offlinemap")) {
                    changeMapType(defaultLayerName);
                }
            }
        }
    }

    /**
     * As with the send button, the direct listener keeps the dialog open until submitNickname
     * accepts a non-blank name.
     */
    private void bindRenameButton(AlertDialog dialog, EditText nickname, DialogInterface dialogInterface) {
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(view -> submitNickname(nickname, dialog, view));
    }

    private void onArCameraPermissionResult(Boolean isGranted) {

        if (isGranted) {
            launchArView();

        } else {

            ToastHelper.makeToast(this, R.string.permission_refused, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Static entry point that passes an availability result on to the activity.
     */
    public static void forwardAvailabilityResult(MapsActivity2 activity, Boolean result) {
        activity.onAvailabilityResult(result);
    }

    private void loadStyleFiles(CheckBox checkBox, TextView themePathView) {
        File dir = appDirectory;
        if (dir == null) {
            return;
        }
        // Style files live in a "style" folder below the offline map directory, and the chooser
        // lists only .xml files.
        File file = DirectoryUtils.getOrCreateDirectory(dir, getString(R.string.maps_folder) + File.separator + "style");
        if (file == null) {
            Log.d("Hello", "Can't make style directory");
            return;
        }

        FileChooser chooser = new FileChooser(this, file.getPath());
        chooser.setFileListener(f -> showFileInfo(themePathView, checkBox, f));
        chooser.setExtensions(new String[]{"xml"});
        chooser.showDialog();
    }

    private void addRecordingLine(LatLng previous, LatLng newPoint) {
        if (googleMap == null) {
            return;
        }
        PolylineOptions opt = new PolylineOptions();
        opt.add(previous);
        opt.add(newPoint);
        opt.color(recording ? Color.argb(192, 0, 255, 0) : Color.argb(144, 192, 192, 192));
        opt.width(11.0F);

        // Only lines drawn while recording are tagged and kept in recordingLines. Lines drawn
        // otherwise use the translucent grey color and are not tracked.
        if (recording) {
            opt.zIndex(2.0F);
            Polyline line = googleMap.addPolyline(opt);
            line.setTag("recording");
            line.setClickable(true);
            recordingLines.add(line);
        } else {
            googleMap.addPolyline(opt);
        }
    }

    private void onStyleClicked(CheckBox cb, TextView themePathView, View v) {
        loadStyleFiles(cb, themePathView);
    }

    private void onDisclosureAccepted(SharedPreferences preferences, DialogInterface dialog, int which) {
        dialog.dismiss();
        // The flag is saved before initialize is requested, so the disclosure is not shown again.
        // Posting message 16 runs initialize after this click callback returns.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("bShowDisclosure", false);
        editor.apply();
        uiHandler.sendMessage(uiHandler.obtainMessage(16));
    }

    private void showMapChoiceDialog() {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AlertDialogStyle);
        // selectedWeatherIndex stays -1 until a choice has been made.
        new AlertDialog.Builder(contextThemeWrapper)
                .setTitle(getString(R.string.choose_layer_title))
                .setSingleChoiceItems(weatherChoices, selectedWeatherIndex, (dialog, which) -> onDialogChoice(dialog, which))
                .setNegativeButton(getString(R.string.button_cancel), null).show();
    }

    /**
     * Shows the dialog for starting a new track.
     */
    private void showNewTrackDialog() {
        // The dialog layout is inflated against mapDialog as parent for layout parameters only; it
        // is not attached there, since AlertDialog takes it as its view.
        final View dialogView = this.getLayoutInflater().inflate(R.layout.activity_newtrack_dialog, this.findViewById(R.id.mapDialog));
        Date today = new Date();
        // A timestamp name used as the field hint and passed on to the confirm handler as the
        // default name.
        final String defaultName = new SimpleDateFormat("yyMMdd_HHmmss", Locale.getDefault()).format(today);
        final EditText nameField = dialogView.findViewById(R.id.new_trackname);
        nameField.setHint(defaultName);

        boolean isPublic_state = false;
        SharedPreferences settings = this.getSharedPreferences("cc.garlaro.garlaro11.prefs", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        ((LinearLayout) dialogView.findViewById(R.id.placeA_label).getParent()).setVisibility(View.GONE);

        boolean savedPublic = settings.getBoolean("IsCustomPointerPublic", true);
        final RadioButton publicButton = dialogView.findViewById(R.id.landmark_public);
        final RadioButton privateButton = dialogView.findViewById(R.id.landmark_private);
        // retryCount starts at 1, so the public choice stays disabled and private is checked
        // unless retryCount is 0; only then is the saved IsCustomPointerPublic value used.
        if (retryCount > 0) {
            publicButton.setEnabled(false);
        } else {
            isPublic_state = savedPublic;
        }

        if (isPublic_state) {
            publicButton.setChecked(true);
        } else {
            privateButton.setChecked(true);
        }

        // Start position
        ((RadioButton) dialogView.findViewById(settings.getBoolean("IsAnchorStart", true) ? R.id.begin_center : R.id.end_center))
                .setChecked(true);

        // The start button gets a null listener here because AlertDialog buttons exist only after
        // show; its handler is attached in the show listener.
        final AlertDialog dialog = (new AlertDialog.Builder(this))
                .setTitle(getString(R.string.title_activity_new_track))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.play_start), null)
                .setNeutralButton(getString(R.string.cancel_title), (dialogInterface, i) -> this.closeMapDialog(dialogInterface, i))
                .create();

        dialog.setOnShowListener(dialogInterface ->
                this.setConfirmListener(dialog, dialogView, editor, nameField, defaultName, today, dialogInterface));

        dialog.show();
    }


    private void onRefreshClick(View view) {
        this.requestLocationAccess(true);
    }

    private void onCameraIdle() {
        CameraPosition cPos = this.googleMap.getCameraPosition();
        Log.d("Hello", "onCameraIdle:" + cPos.zoom);
        this.updateMenuVisibility(cPos);

        // Change MapScaleView when zooms
        MapScaleView scaleView = this.findViewById(R.id.mapScaleView);
        scaleView.update(cPos.zoom, cPos.target.latitude);
        boolean atDetailZoom = cPos.zoom >= 12.0F;
        if (this.zoomLevel != cPos.zoom) {
            // The refresh distance doubles with each zoom level out
            this.nearbyRadius = Math.pow(2, 11 - cPos.zoom) * 30000;
            // The preferred zoom is saved only if a location is known or the zoom is at least 11,
            // and only while recording or while a map is set and its touch overlay is active.
            if ((this.lastLocation != null || !(cPos.zoom < 11.0F)) && (this.recording || !this.currentMapId.isEmpty() && this.touchOverlay != null && this.touchOverlay.isTouched())) {
                Log.d("Hello", "set preferred zoom:" + cPos.zoom);
                SharedPreferences settings = this.getSharedPreferences("cc.garlaro.garlaro11.prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat("preferredZoom", cPos.zoom);
                editor.apply();
            }

            boolean zoomingIn = cPos.zoom > this.zoomLevel;
            // Acts only when the zoom crosses 12: zooming in from below 12 to 12 or more, or out
            // from 12 or more to below 12.
            if (atDetailZoom && zoomingIn && this.zoomLevel < 12 || !atDetailZoom && !zoomingIn && this.zoomLevel >= 12) {
                View view = this.findViewById(R.id.button_nearby);
                // At 12 or more the nearby button is white and clickable; below 12 it is grey and
                // not clickable.
                int color = atDetailZoom ? 255 : 204;
                view.setBackgroundColor(Color.argb(222, color, color, color));
                view.setClickable(atDetailZoom);

                // Nearby is switched off automatically when zooming out past 12, and nearbyPaused
                // records that, so zooming back in switches it on again.
                if (!atDetailZoom && view.getTag().equals("on")) {
                    this.ToggleNearby(view);
                    this.nearbyPaused = true;
                } else if (atDetailZoom && this.nearbyPaused) {
                    this.ToggleNearby(view);
                    this.nearbyPaused = false;
                }
            }
        }

        this.fitSubmapBounds(cPos.target);

        // Marker visibility uses the old zoomLevel, because zoomLevel is only updated below, after
        // the early return.
        if (this.useCustomPointer) {
            if (cPos.zoom >= 12.0F) {
                if (this.zoomLevel < 12.0F) {
                    this.setMarkersVisible(true);
                }
            } else if (zoomLevel >= 12.0F) {
                this.setMarkersVisible(false);
            }
        }

        // Nothing more to do if the zoom is unchanged and the camera stayed within nearbyRadius of
        // the last center; center and zoomLevel then keep their old values.
        if (cPos.zoom == this.zoomLevel && this.center != null && SphericalUtil.computeDistanceBetween(this.center, cPos.target) < this.nearbyRadius) {
            return;
        }

        // Refresh when zoomed out, moved far enough, or below the detail zoom level
        float oldZoom = this.zoomLevel;
        boolean isZoomOut = cPos.zoom <= oldZoom;
        // A refresh is needed on a zoom-out, on a move at the same zoom, or when the old zoom was
        // below 12; zooming in from 12 or more skips it.
        boolean needRefresh = isZoomOut || oldZoom < 12.0F;

        this.zoomLevel = cPos.zoom;
        this.center = cPos.target;

        if (needRefresh) {
            Log.d("Hello", "get local maps and refresh opened tracks only zoom out and moved so far enoungh");
            // currentMapId must be empty or hold an integer; empty becomes 0. The flags value is 7, bits
            // 1, 2 and 4 set.
            fetchOverlays(this.currentMapId.isEmpty() ? 0 : Integer.parseInt(this.currentMapId), 1 | (1 << 1) | (1 << 2));
        }

        // Cached files are reloaded only at zoom 12 or more, and only on the same transitions that
        // trigger the refresh above.
        if (cPos.zoom >= 12.0F && (isZoomOut || oldZoom < 12.0F) && !this.cache.isEmpty()) {
            // pendingLoadCount is set to the number of cached files before loading them; a non-zero
            // pendingLoadCount skips the reload and only sets reloadPending.
            if (this.pendingLoadCount == 0) {
                this.pendingLoadCount = this.cache.size();
                System.gc();
                for (String key : (Set<String>) this.cache.keySet()) {
                    this.loadGpsFile(key, true);
                }
            } else {
                this.reloadPending = true;
            }
        }
    }

    /**
     * Duration in milliseconds shown as hours and whole minutes, seconds dropped; 5400000 gives 1
     * hour and 30 minutes. Under a minute, zero or negative gives an empty string.
     */
    private String formatDuration(long duration) {
        int hours = 0;
        int min = 0;
        if (duration > 0L) {
            hours = (int) (duration / 3600000L);
            min = (int) Math.floor((duration % 3600000L) / 60000.0F);
        }

        String text = "";
        if (hours > 0 || min > 0) {
            text = (hours > 0 ? hours + this.getString(R.string.hour_unit) : "") + (min > 0 ? min + this.getString(R.string.minute) : "");
        }

        return text;
    }

    private void openTrackFromIntent() {
        Intent intent = this.getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            this.selectedMapKey = uri.toString();
        }

        if (this.selectedMapKey.isEmpty()) {
            return;
        }

        if (this.appDirectory == null) {
            ToastHelper.makeStyledToast(this, this.getString(R.string.open_track) + "," + this.getString(R.string.install_sdcard), Toast.LENGTH_LONG).show();
        } else {
            // A track is opened at zoom 12 or more, so both the field and the camera are raised to
            // 12 first.
            if (this.zoomLevel < 12.0F) {
                this.zoomLevel = 12.0F;
                this.googleMap.moveCamera(CameraUpdateFactory.zoomTo(12.0F));
            }

            this.loadMapAndShow(this.selectedMapKey, false);
            Log.d("Hello", "open track file:" + this.selectedMapKey);
        }
    }

    private void findNearbyMap(Location location) {
        if (this.mapDocument == null) {
            return;
        }

        Element root = this.mapDocument.getDocumentElement();
        if (root == null) {
            return;
        }
        double lat = location.getLatitude();
        double lon = location.getLongitude();

        NodeList maps = null;
        try {
            // Selects maps whose box contains the point: tly above and bry below the latitude, tlx
            // left of and brx right of the longitude.
            String expression = "//map[@tly > " + lat + " and @bry <" + lat + " and @tlx <" + lon + " and @brx >" + lon + "]";
            maps = (NodeList) this.xPath.evaluate(expression, this.mapDocument, XPathConstants.NODESET);
        } catch (Exception e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }
        if (maps == null) {
            return;
        }

        Log.d("Hello", "Found maps count:" + maps.getLength());

        if (maps.getLength() > 0) {
            // Only the first matching map is used when boxes overlap.
            Element element = (Element) maps.item(0);
            String map_id = element.getAttribute("id");
            // Same map as now: its overlay is reloaded only if the cache was not fully loaded.
            if (this.currentMapId.equals(map_id)) {
                Log.d("Hello", "map_id no changed");
                if (!this.allLoaded) {
                    Log.d("Hello", "cached no load, try to load cache again");
                    this.loadMapOverlay(element, "", "");
                } else {
                    Log.d("Hello", "location changed with cache has loaded");
                }

            } else {
                Log.d("Hello", "find a nearby map to use:" + map_id);
                this.goToMap(map_id);
            }
        } else if (!this.currentMapId.isEmpty()) {
            Log.d("Hello", "找不到可用地圖，沿用原來地圖");
            if (!this.allLoaded) {
                Log.d("Hello", "use old map, but cached no load, try to load cache again");
                // By the DOM standard, getElementById returns null unless id is declared as an ID
                // attribute; the null check covers that.
                Element oldMap = this.mapDocument.getElementById(this.currentMapId);
                if (oldMap != null) {
                    this.loadMapOverlay(oldMap, "", "");
                }
            } else {
                Log.d("Hello", "use old map, location changed with cache has loaded");
            }
        }

    }

    private void onOptionsClick(View view) {
        this.openOptionsMenu();
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private void onMapClick(LatLng coord) {
        // Check whether the click is on the current position
        if (this.lastLocation != null && this.myLocationMarker != null) {
            LatLng currentPos = new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude());
            double distance = SphericalUtil.computeDistanceBetween(coord, currentPos);
            // The hit radius halves with each zoom level in: zoom 16 gives 40, zoom 19 gives 5, in
            // the units computeDistanceBetween returns.
            double threshold = Math.pow(2, 19 - this.zoomLevel) * 5;

            if (distance < threshold) {
                Log.d("Hello", "Click over current position!");
                this.myLocationMarker.setVisible(true);
            } else {
                this.myLocationMarker.setVisible(false);
            }
        }

        // The rest collapses the selected topic marker, if any, back to style 1.
        if (this.selectedMarker == null) return;

        Object key = this.markerTopicIds.get(this.selectedMarker);
        if (key == null) return;

        int topicId = (Integer) key;
        JSONObject topic = (JSONObject) this.topicMarkers.get(topicId);
        if (topic == null) {
            Log.d("Hello", "try to minimum an invalid TopicMarker");
            return;
        }

        try {
            // The style is written into the topic JSON before updateTopicCard so the card reflects
            // it.
            topic.put("style", 1);
            this.updateTopicCard(this.selectedMarker);
            if (this.selectedMarker.isInfoWindowShown()) {
                this.selectedMarker.hideInfoWindow();
            }

            this.selectedMarker = null;
        } catch (JSONException e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }
    }

    private void onMapLongClick(LatLng coord) {
        String label = this.getString(R.string.my_position);
        this.openInMaps(coord, label);
    }

    private void initialize() {
        // Back press shows a confirmation dialog instead of closing the activity.
        this.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MapsActivity2.this.showConfirmDialog();
            }
        });

        // guid becomes "noset" followed by the current time in milliseconds.
        this.guid += System.currentTimeMillis();
        this.initMapTypes();
        this.metadataMap = new HashMap();
        this.itemList = new ArrayList();
        this.itemIds = new ArrayList();
        this.downloadItems = new ArrayList();
        this.nearbyMapIds = new ArrayList();
        this.nearbyMapRows = new ArrayList();
        this.customPointers = new SparseArray();
        this.cachedFiles = new HashMap();
        this.initWeatherOptions();
        // The three adapters share the layout and keys and differ only in which keys are bound to
        // view ids.
        this.mapListAdapter = new ListAdapter(
                this,
                this.itemList,
                R.layout.list_item,
                new String[]{"ItemImage", "ItemName", "ItemInfo", "ItemButton"},
                new int[]{0, R.id.name_entry, 0, R.id.info_visible}
        );
        this.listAdapter = new ListAdapter(
                this,
                this.downloadItems,
                R.layout.list_item,
                new String[]{"ItemImage", "ItemName", "ItemInfo", "ItemButton"},
                new int[]{0, R.id.name_entry, R.id.info_entry, 0}
        );
        this.nearbyMapAdapter = new ListAdapter(
                this,
                this.nearbyMapRows,
                R.layout.list_item,
                new String[]{"ItemImage", "ItemName", "ItemInfo", "ItemButton"},
                new int[]{0, R.id.name_entry, 0, 0}
        );
        if (this.httpClient == null) {
            this.httpClient = new AQuery(this);
        }

        this.loadPreferences();

        // Keeps the resource referenced so that resource shrinking does not drop it
        try {
            String resKey = String.format("prefix_%s", "TM25K_1989");
            Log.d("Hello", "avoid string shrinkResources by getting TM25K_1989:" + this.getResources().getIdentifier(resKey, "string", this.getPackageName()));
        } catch (Resources.NotFoundException e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }

        // 在 Android 6.0 到 Android 10 上請求 WRITE_EXTERNAL_STORAGE 權限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // While the permission request is pending, returns before setupGarlaroDir.
                return;
            }
        }

        // 如果運行在 Android 11 及以上版本或權限已授予，則調用 setupGarlaroDir()
        this.setupGarlaroDir(true);
    }

    private void updateNetworkState(boolean force) {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // networkType keeps its last value when there is no active network.
        if (networkInfo != null) {
            this.setOnline(true);
            this.networkType = networkInfo.getTypeName();
            Log.d("Hello", this.networkType);
        } else {
            this.setOnline(false);
            // The no-network toast is shown only when force is set.
            if (force) {
                ToastHelper.makeStyledToast(this, this.getString(R.string.hint_no_net),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each setting is stored and applied only when it differs from the current field; all edits
     * are written once by apply at the end, then the dialog closes.
     */
    private void applySettings(CheckBox autoSwitchCheckbox, CheckBox shareMyLocationCheckbox, CheckBox localMapsCheckbox,
                               CheckBox topicsCheckbox, CheckBox userSharingCheckbox, CheckBox customizeMarkerCheckbox,
                               CheckBox hillShadingCheckbox, TextView externalTheme, CheckBox extThemeCheckbox,
                               SeekBar mapSeekBar, SeekBar tileSeekBar, SeekBar userLandmarkSeekBar,
                               SeekBar minDisplacementSeekBar, SeekBar minTimeIntervalSeekBar, final AlertDialog mapDialog, View clickedView) {
        boolean needReset = false;
        SharedPreferences preferences = this.getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean autoSwitchState = autoSwitchCheckbox.isChecked();
        if (autoSwitchState != this.autoSwitchMap) {
            this.autoSwitchMap = autoSwitchState;
            // Stored as 1 for yes and 2 for no, so 0 can stand for never set.
            editor.putInt("AutoSwitchMap", this.autoSwitchMap ? 1 : 2);
            ToastHelper.makeToast(this, this.autoSwitchMap ? R.string.yes_title : R.string.no_title, Toast.LENGTH_SHORT).show();
        }

        boolean shareMyLocationState = shareMyLocationCheckbox.isChecked();
        if (shareMyLocationState != this.shareMyLocation) {
            this.shareMyLocation = shareMyLocationState;
            editor.putBoolean("bShareMyLocation", this.shareMyLocation);
            if (this.shareMyLocation) this.fetchLastActivity(); else this.removeUserActivity();
        }

        boolean showLocalMapsState = localMapsCheckbox.isChecked();
        if (showLocalMapsState != this.showLocalMaps) {
            this.showLocalMaps = showLocalMapsState;
            editor.putBoolean("bShowLocalMaps", this.showLocalMaps);
            this.toggleRecordedMarkers(this.showLocalMaps);
        }

        boolean showTopicsState = topicsCheckbox.isChecked();
        if (showTopicsState != this.showTopics) {
            this.showTopics = showTopicsState;
            editor.putBoolean("bShowTopics", this.showTopics);
            this.toggleTopicMarkers(this.showTopics);
        }

        boolean showUsersState = userSharingCheckbox.isChecked();
        if (showUsersState != this.showUsers) {
            this.showUsers = showUsersState;
            editor.putBoolean("bShowUsers", this.showUsers);
            this.toggleUserMarkers(this.showUsers);
        }

        boolean showCustomPointerState = customizeMarkerCheckbox.isChecked();
        if (showCustomPointerState != this.useCustomPointer) {
            this.useCustomPointer = showCustomPointerState;
            editor.putBoolean("bUseCustomPointer", this.useCustomPointer);
            this.toggleWaypointsUi(this.useCustomPointer);
        }

        // Bit mask: 1 local maps, 2 topics, 4 custom pointer, 8 users; topics and users give 10.
        // With 0 the nearby button is hidden and tagged "off", the tag onCameraIdle reads.
        this.layerFlags = (this.showLocalMaps ? 1 : 0) + (this.showTopics ? 2 : 0) + (this.useCustomPointer ? 4 : 0) + (this.showUsers ? 8 : 0);
        this.httpClient.id(R.id.button_nearby).visibility(this.layerFlags > 0 ? View.VISIBLE : View.GONE).tag(this.layerFlags > 0 ? "on" : "off");

        // Hill shading can change only when demDir exists.
        if (this.demDir.exists()) {
            boolean showHillShadingState = hillShadingCheckbox.isChecked();
            if (showHillShadingState != this.showHillShading) {
                this.showHillShading = showHillShadingState;
                editor.putBoolean("bShowHillShading", this.showHillShading);
                // Releasing dataStore and reselecting "offlinemap" rebuilds the offline map with
                // the new setting; other map types are left alone.
                if (this.dataStore != null) {
                    this.dataStore.release();
                    this.dataStore = null;
                }
                if (this.defaultLayerName.equals("offlinemap")) {
                    this.changeMapType("offlinemap");
                }
            }
        }
        String newExternalThemePath = (String) externalTheme.getText();
        boolean sameExternalThemePath = newExternalThemePath.equals(this.externalThemePath);
        if (!sameExternalThemePath) {
            this.externalThemePath = newExternalThemePath;
            editor.putString("ExternalThemePath", this.externalThemePath);
        }
        boolean externalThemeState = extThemeCheckbox.isChecked();
        // The offline map is rebuilt when the theme is toggled, or when it stays on and its path
        // changed.
        if (externalThemeState != this.useExternalTheme || externalThemeState && !sameExternalThemePath) {
            if (externalThemeState != this.useExternalTheme) {
                this.useExternalTheme = externalThemeState;
                editor.putBoolean("bUseExternalTheme", this.useExternalTheme);
            }

            if (this.dataStore != null) {
                this.dataStore.release();
                this.dataStore = null;
            }
            if (this.defaultLayerName.equals("offlinemap")) {
                this.changeMapType("offlinemap");
            }
        }

        // Seek bar steps are tenths: progress 3 gives 0.3.
        float newBaseTransparency = mapSeekBar.getProgress() * 0.1F;
        if (newBaseTransparency != this.baseTransparency) {
            SparseArray mapLayers = this.layerRegistry.getLayers("base");
            if (mapLayers != null) {
                for (int i = 0; i < mapLayers.size(); i++) {
                    GroundOverlay layer = (GroundOverlay) mapLayers.valueAt(i);
                    layer.setTransparency(newBaseTransparency);
                }
            }

            this.baseTransparency = newBaseTransparency;
            editor.putFloat("BaseTransparency", this.baseTransparency);
        }

        float newTileTransparency = tileSeekBar.getProgress() * 0.1F;
        if (newTileTransparency != this.tileTransparency) {
            this.tileTransparency = newTileTransparency;
            editor.putFloat("TileTransparency", this.tileTransparency);
            if (this.tileOverlay != null) {
                this.tileOverlay.setTransparency(this.tileTransparency);
            }

            float transparency = this.nextTransparency();

            for (int i = 0; i < this.mbtilesOverlays.size(); i++) {
                TileOverlay overlay = (TileOverlay) this.mbtilesOverlays.valueAt(i);
                overlay.setTransparency(transparency);
            }
        }

        int newArMountWptCount = userLandmarkSeekBar.getProgress();
        // These three seek bars have a floor of 1; progress 0 is stored as 1.
        if (newArMountWptCount == 0) {
            newArMountWptCount = 1;
        }
        if (newArMountWptCount != this.arMountWptCount) {
            this.arMountWptCount = newArMountWptCount;
            editor.putInt("ARWptMount", this.arMountWptCount);
        }

        int newSmallestDisplacement = minDisplacementSeekBar.getProgress();
        if (newSmallestDisplacement == 0) {
            newSmallestDisplacement = 1;
        }
        if (newSmallestDisplacement != this.smallestDisplacement) {
            this.smallestDisplacement = newSmallestDisplacement;
            needReset = true;
            editor.putInt("SmallestDisplacement", this.smallestDisplacement);
        }

        int newFastestIntervalSeconds = minTimeIntervalSeekBar.getProgress();
        if (newFastestIntervalSeconds == 0) {
            newFastestIntervalSeconds = 1;
        }
        if (newFastestIntervalSeconds != this.fastestIntervalSeconds) {
            this.fastestIntervalSeconds = newFastestIntervalSeconds;
            needReset = true;
            editor.putInt("FastestTimeInterval", this.fastestIntervalSeconds);
        }

        // The recording service gets the new interval and displacement only when one of them
        // changed and a service is bound.
        if (needReset && this.recordingService != null) {
            try {
                this.recordingService.setUpdateIntervals(this.fastestIntervalSeconds, this.smallestDisplacement);
            } catch (RemoteException ex) {
                Log.d("Hello", String.valueOf(ex.getMessage()));
            }
        }

        editor.apply();
        mapDialog.dismiss();
    }

    public static void onPointerDialogSave(MapsActivity2 activity, View view,
                                      final AlertDialog dialog, Marker marker,
                                      EditText txtTitle, String defaultTitle, boolean isPublic,
                                      String txtLat, String txtLon, int timestamp,
                                      EditText txtDesc, Element placemark, float length,
                                      float angle, boolean anchorAtStart, View clicked) {
        activity.submitPointerDialog(view, dialog, marker, txtTitle, defaultTitle, isPublic,
                txtLat, txtLon, timestamp, txtDesc, placemark, length, angle, anchorAtStart, clicked);
    }

    private void handleLocationPermission(boolean granted) {
        String mapId;
        if (!granted) {
            ToastHelper.makeToast(this, R.string.noLocationPermit, Toast.LENGTH_LONG).show();
            // Without location permission, open the current map or the first one in the map list
            if (this.currentMap.isEmpty()) {
                mapId = "";
                Document document = this.mapDocument;
                if (document != null && document.getDocumentElement() != null) {
                    NodeList elementsByTagName = this.mapDocument.getDocumentElement().getElementsByTagName("map");
                    if (elementsByTagName.getLength() > 0) {
                        mapId = ((Element) elementsByTagName.item(0)).getAttribute("id");
                    }
                }
            } else {
                mapId = this.currentMap;
            }
            if (!mapId.isEmpty()) {
                Log.d(TAG, "no location permission but goto map:" + mapId);
                goToMap(mapId);
            } else {
                GoogleMap mapController = this.googleMap;
                if (mapController != null) {
                    mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(this.defaultLocation, 16.0f));
                }
            }
        } else {
            // Either fine or coarse permission is enough to ask for the last known location.
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, location -> moveToLocation(location));
            }
            Menu menu = this.optionsMenu;
            if (menu != null && this.appDirectory != null) {
                menu.findItem(R.id.garlaro_kml).setVisible(true);
            }
            GoogleMap mapController = this.googleMap;
            if (mapController != null) {
                mapController.setMyLocationEnabled(true);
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

    private void openInMaps(LatLng latLng, String label) {
        // Builds a geo URI such as "geo:0,0?q=25.05,121.51(Name)&z=16.0"; the label goes in the
        // brackets.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("geo:0,0?q=" + latLng.latitude + "," + latLng.longitude + "(" + label + ")&z=" + this.zoomLevel));
        // Restricts the intent to one maps app; if it is not installed, the exception text is
        // shown as a toast.
        intent.setPackage("com.google.android.apps.maps");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.makeStyledToast(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void bindSettingsApplyButton(final AlertDialog dialog, final CheckBox autoSwitchCheckbox, final CheckBox shareMyLocationCheckbox, final CheckBox localMapsCheckbox, final CheckBox topicsCheckbox, final CheckBox userSharingCheckbox, final CheckBox customizeMarkerCheckbox, final CheckBox hillShadingCheckbox, final TextView externalTheme, final CheckBox extThemeCheckbox, final SeekBar mapSeekBar, final SeekBar tileSeekBar, final SeekBar userLandmarkSeekBar, final SeekBar minDisplacementSeekBar, final SeekBar minTimeIntervalSeekBar, DialogInterface dialogInterface) {
        // Setting the positive button's listener directly replaces the default one
        // that would close the dialog, so closing is left to applySettings, which receives the
        // dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MapsActivity2.this.applySettings(autoSwitchCheckbox, shareMyLocationCheckbox, localMapsCheckbox, topicsCheckbox, userSharingCheckbox, customizeMarkerCheckbox, hillShadingCheckbox, externalTheme, extThemeCheckbox, mapSeekBar, tileSeekBar, userLandmarkSeekBar, minDisplacementSeekBar, minTimeIntervalSeekBar, dialog, view);
            }
        });
    }

    private boolean onMarkerClick(Marker marker) {
        String feedUrl = "";
        String userKey = (String) this.markerKeys.get(marker);
        if (userKey != null) {
            Log.d(TAG, "marker clicked with key:" + userKey);
            JSONObject userMarker = (JSONObject) this.userMarkers.get(userKey);
            if (userMarker == null) {
                Log.d(TAG, "click a invalid UserMarker");
                return true;
            }
            try {
                int style = userMarker.getInt("style");
                // A style of 17 or 1 counts as collapsed, so a click expands it to 15; any other
                // style collapses back to 1.
                if (style == 17 || style == 1) {
                    style = 15;
                } else {
                    style = 1;
                }
                // Only the expanded style gets a fresh distance, since 15 has bit 2 set and 1 does
                // not; the distance needs a known last location.
                if ((style & 2) == 2) {
                    Location location = this.lastLocation;
                    if (location != null) {
                        JSONObject activityJson = userMarker.getJSONObject("activity");
                        activityJson.put("distance", SphericalUtil.computeDistanceBetween(new LatLng(location.getLatitude(), this.lastLocation.getLongitude()), new LatLng(activityJson.getDouble("lat"), activityJson.getDouble("lon"))));
                    }
                }
                userMarker.put("style", style);
                updateUserMarkerIcon(marker);
            } catch (JSONException e) {
                String message = e.getMessage();
                Objects.requireNonNull(message);
                Log.d(TAG, message);
            }
            return true;
        }
        if (this.myLocationMarker != null && marker.getId().equals(this.myLocationMarker.getId())) {
            marker.setVisible(false);
            return true;
        }
        // Collapses the previously selected topic to style 1 before handling this click, so at
        // most one topic card is expanded.
        Marker previousMarker = this.selectedMarker;
        if (previousMarker != null) {
            Object previousTopicId = this.markerTopicIds.get(previousMarker);
            if (previousTopicId != null) {
                JSONObject previousTopic = (JSONObject) this.topicMarkers.get((Integer) previousTopicId);
                if (previousTopic != null) {
                    try {
                        previousTopic.put("style", 1);
                        updateTopicCard(this.selectedMarker);
                    } catch (JSONException e) {
                        String message = e.getMessage();
                        Objects.requireNonNull(message);
                        Log.d(TAG, message);
                    }
                }
                // Cleared only when the old selection was a topic marker; any other selection is
                // left as it is.
                this.selectedMarker = null;
            }
        }
        Object topicIdObj = this.markerTopicIds.get(marker);
        if (topicIdObj != null) {
            int topicId = (Integer) topicIdObj;
            Log.d(TAG, "topic marker clicked with key:" + topicId);
            JSONObject topic = (JSONObject) this.topicMarkers.get(topicId);
            if (topic == null) {
                Log.d(TAG, "click an invalid TopicMarker");
                return true;
            }
            try {
                if (topic.has("feedurl")) {
                    feedUrl = topic.getString("feedurl");
                }
                int topicStyle = topic.getInt("style");
                // Same toggle as for user markers, but topics expand to 11, which also has bit 2
                // set (11 & 2 = 2).
                if (topicStyle == 17 || topicStyle == 1) {
                    topicStyle = 11;
                } else {
                    topicStyle = 1;
                }
                topic.put("style", topicStyle);
                if ((topicStyle & 2) == 2 && this.lastLocation != null) {
                    // Topic JSON keeps its longitude under "lng", unlike the "lon" key inside a
                    // user marker's "activity" object.
                    topic.put("distance", SphericalUtil.computeDistanceBetween(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()), new LatLng(topic.getDouble("lat"), topic.getDouble("lng"))));
                }
                this.selectedMarker = marker;
                updateTopicCard(marker);
            } catch (JSONException e) {
                String message = e.getMessage();
                Objects.requireNonNull(message);
                Log.d(TAG, message);
            }
            Log.d(TAG, "topic marker clicked:" + marker.getTitle());
            if (!feedUrl.isEmpty()) {
                HashMap params = new HashMap();
                params.put("nocount", "true");
                this.httpClient.ajax("https://" + getString(R.string.teamUrl) + File.separator + "topic/touch/" + topicId, params, JSONObject.class, new TouchTopicCallback(this));
            }
            return loadMarkerImage(marker);
        }
        if (this.overlays.mapIdByMarkerId.containsKey(marker.getId())) {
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
                if (this.customPointers.get((Integer) tag) != null) {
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
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.M && checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            if (sdkInt == Build.VERSION_CODES.Q) {
                this.locationPermissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"});
            } else {
                this.gpsPermissionLauncher.launch("android.permission.ACCESS_FINE_LOCATION");
            }
        } else {
            handleLocationPermission(true);
        }
    }

    private static void dismissDialog(DialogInterface exitDialog, DialogInterface warningDialog, int i) {
        exitDialog.dismiss();
    }

    private void onInfoWindowClick(Marker marker) {
        String id = marker.getId();
        Marker pushpinMarker = this.pushpin;
        // A click on the temporary pushpin's info window removes that pushpin and clears the
        // reference.
        if (pushpinMarker != null && pushpinMarker.getId().equals(id)) {
            Log.d(TAG, "pushpin infowin click");
            marker.remove();
            this.pushpin = null;
            return;
        }
        // mapIdByMarkerId maps a marker id to a map key; the entry and marker are removed before the
        // map data is loaded again.
        if (this.overlays.mapIdByMarkerId.containsKey(id)) {
            int mapKey = this.overlays.mapIdByMarkerId.getOrDefault(id, -1);
            this.overlays.mapIdByMarkerId.remove(id);
            marker.remove();
            // -1 stands for a missing key, in which case nothing is reloaded.
            if (mapKey != -1) {
                this.overlays.markersByKey.remove(mapKey);
                openMap(mapKey);
                return;
            }
            return;
        }
        Object obj = this.markerTopicIds.get(marker);
        if (obj != null) {
            openTopicLink((Integer) obj);
            return;
        }
        Object tag = marker.getTag();
        if (tag != null) {
            if (tag.toString().matches("\\d+")) {
                int pointerId = (Integer) tag;
                JSONObject pointer = (JSONObject) this.customPointers.get(pointerId, null);
                if (pointer != null) {
                    marker.showInfoWindow();
                    try {
                        // Only the pointer's owner gets the edit dialog; others just see the info
                        // window.
                        if (pointer.getBoolean("isOwner")) {
                            showEditPointDialog(pointerId, marker);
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

    private void setupGarlaroDir(boolean storageGranted) {
        if (storageGranted) {
            this.appDirectory = new File(Environment.getExternalStorageDirectory(), getString(R.string.AppName));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File externalFilesDir = getExternalFilesDir(null);
                // On Android 10 and later with legacy storage still granted, files from the old
                // shared folder are copied into app-specific storage.
                if (Environment.isExternalStorageLegacy() && externalFilesDir != null) {
                    // Move the legacy directory's files into app-specific storage
                    if (this.appDirectory.exists()) {
                        for (File file : DirectoryUtils.listFiles(this.appDirectory, "*")) {
                            if (!DirectoryUtils.copyFile(file.getPath(), externalFilesDir.getPath())) {
                                Log.d(TAG, "copy file error:" + file.getPath());
                            }
                        }
                        // The old folder is renamed rather than deleted; "_copy" is appended until
                        // the name is free, e.g. "garlaro_copy", then "garlaro_copy_copy".
                        File backupDir = new File(this.appDirectory.getPath() + "_copy");
                        while (backupDir.exists()) {
                            backupDir = new File(backupDir.getPath() + "_copy");
                        }
                        // The app switches to the new folder only if the rename worked; otherwise
                        // it keeps using the old path.
                        if (!this.appDirectory.renameTo(backupDir)) {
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
            File appDir = this.appDirectory;
            // Whatever path was chosen, a folder that does not exist ends as null so later steps
            // skip file work.
            if (appDir == null || !appDir.exists()) {
                Log.d(TAG, "Garlaro Directory not created");
                ToastHelper.makeStyledToast(this, "Garlaro Directory not created", Toast.LENGTH_LONG).show();
                this.appDirectory = null;
            }
        } else {
            ToastHelper.makeToast(this, R.string.noStoragePermit, Toast.LENGTH_LONG).show();
        }
        // These steps run even without storage permission; only the folder and offline map steps
        // depend on appDirectory.
        loadMapsXml();
        if (this.optionsMenu != null) {
            int length = this.storageMenuItemIds.length;
            for (int i = 0; i < length; i++) {
                Integer num = this.storageMenuItemIds[i];
                if (num == R.id.map_edit) {
                    updateMenuItems();
                } else {
                    this.optionsMenu.findItem(num).setVisible(true);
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
        ensureCache();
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
            if (this.offlineMapFiles == null) {
                this.offlineMapFiles = new HashSet();
            }
            // Ids are reloaded from the map files each time; the "offlinemap" layer is added only
            // when the set goes from empty to non-empty.
            int size = this.offlineMapFiles.size();
            if (size > 0) {
                this.offlineMapFiles.clear();
            }
            this.offlineMapFiles.addAll(DirectoryUtils.listFiles(mapDirectory, "map"));
            if (size == 0 && !this.offlineMapFiles.isEmpty()) {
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
        boolean anonymous = true;
        // Group-member and edit items show only when userId is empty or below 1; a non-empty
        // userId that is not a number makes parseInt throw.
        if (!this.userId.isEmpty() && Integer.parseInt(this.userId) >= 1) {
            anonymous = false;
        }
        MenuItem groupMemberItem = this.optionsMenu.findItem(R.id.groupmember);
        if (!this.userName.isEmpty()) {
            groupMemberItem.setTitle(getString(R.string.groupmember) + "(" + this.userName + ")");
        }
        // If group-member is one of the edit items, it also needs a known location.
        groupMemberItem.setVisible((!Arrays.asList(this.editMenuIds).contains(R.id.groupmember) || this.lastLocation != null) && anonymous);
        // If map edit is one of these menu items, it also needs a working app folder and edit
        // rights.
        this.optionsMenu.findItem(R.id.map_edit).setVisible((!Arrays.asList(this.storageMenuItemIds).contains(R.id.map_edit) || this.appDirectory != null) && this.canEdit && anonymous);
    }

    private void confirmExit(ContextThemeWrapper contextThemeWrapper, final DialogInterface exitDialog, int i) {
        // While recording, exiting is refused; OK on the warning closes both dialogs and the
        // activity stays open.
        if (this.recording) {
            new AlertDialog.Builder(contextThemeWrapper).setMessage(R.string.warmRecording).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface warningDialog, int which) {
                    MapsActivity2.dismissDialog(exitDialog, warningDialog, which);
                }
            }).show();
        } else {
            // Set before finish() so the close goes ahead without asking again.
            this.exitConfirmed = true;
            finish();
        }
    }

    private void onPolylineClick(Polyline polyline) {
        Object tag = polyline.getTag();
        // Only events from the recording tag update the track bar.
        if (tag != null && tag.equals("recording")) {
            updateGpxSnackbar();
        }
    }

    /**
     * Counts down outstanding loads; the reload runs only once the count drops to zero or below
     * and a reload was flagged, and is posted so it runs after the current callback returns.
     */
    private void finishPendingRequest() {
        int remaining = this.pendingLoadCount - 1;
        this.pendingLoadCount = remaining;
        if (remaining <= 0 && this.reloadPending) {
            this.reloadPending = false;
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    MapsActivity2.this.reloadLoadedMaps();
                }
            });
        }
    }

    private void addCustomPointer(String title, String description, long timeMillis, LatLng latLng, float length, float angle, boolean anchorStart, boolean isPublic, String uid, String uname, Element element) {
        String lat;
        String lon;
        final Element pointElement;
        // With no loaded document there is nowhere to store the pointer, so nothing is saved or
        // sent.
        if (this.kmlDocument == null) {
            return;
        }
        // Coordinates keep at most six decimals with a dot, e.g. 25.0512689 becomes "25.051269".
        NumberFormat numberFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
        if (element == null) {
            Date date = new Date(timeMillis);
            Node documentElement = this.kmlDocument.getDocumentElement();
            Element wptElement = this.kmlDocument.createElement("wpt");
            lat = numberFormat.format(latLng.latitude);
            lon = numberFormat.format(latLng.longitude);
            wptElement.setAttribute("lat", lat);
            wptElement.setAttribute("lon", lon);
            // <time> holds UTC in ISO form with a trailing Z; <cmt> below holds the same moment in
            // local time for display.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String utcTime = simpleDateFormat.format(date);
            String localTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
            Element eleElement = this.kmlDocument.createElement("ele");
            eleElement.setTextContent("0");
            wptElement.appendChild(eleElement);
            Element timeElement = this.kmlDocument.createElement("time");
            timeElement.setTextContent(utcTime);
            wptElement.appendChild(timeElement);
            Element nameElement = this.kmlDocument.createElement("name");
            nameElement.setTextContent(title);
            wptElement.appendChild(nameElement);
            Element cmtElement = this.kmlDocument.createElement("cmt");
            cmtElement.setTextContent(localTime);
            wptElement.appendChild(cmtElement);
            JSONObject attributes = new JSONObject();
            try {
                attributes.put("uid", uid);
                attributes.put("uname", uname);
                attributes.put("desc", description);
                attributes.put("length", length);
                attributes.put("angle", angle);
                attributes.put("anchorStart", anchorStart);
                attributes.put("isPublic", isPublic);
            } catch (JSONException e) {
                String message = e.getMessage();
                Objects.requireNonNull(message);
                Log.d(TAG, message);
            }
            // The pointer's attributes are stored as JSON text in <desc>; this element is kept so
            // a failed publish can change isPublic later.
            Element descElement = this.kmlDocument.createElement("desc");
            descElement.setTextContent(attributes.toString());
            wptElement.appendChild(descElement);
            pointElement = descElement;
            Element symElement = this.kmlDocument.createElement("sym");
            symElement.setTextContent("Flag, Green");
            wptElement.appendChild(symElement);
            Element typeElement = this.kmlDocument.createElement("type");
            typeElement.setTextContent("user");
            wptElement.appendChild(typeElement);
            documentElement.appendChild(wptElement);
        } else {
            lat = element.getAttribute("lat");
            lon = element.getAttribute("lon");
            // When editing an existing element, the stored coordinates are sent as they are, not
            // formatted again.
            pointElement = setPlacemarkInfo(element, title, description, isPublic);
        }
        if (isPublic) {
            HashMap params = new HashMap();
            params.put("guid", this.guid);
            params.put("uid", uid);
            params.put("uname", uname);
            params.put("lat", lat);
            params.put("lon", lon);
            // The server gets the time in seconds, e.g. 1700000000123 ms becomes 1700000000.
            params.put("timestamp", timeMillis / 1000);
            params.put("title", title);
            params.put("desc", description);
            params.put("length", length);
            params.put("angle", angle);
            params.put("anchorStart", anchorStart ? 1 : 0);
            params.put("isPublic", 1);
            this.httpClient.ajax("https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/addCustomPointer", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject response, AjaxStatus status) {
                    boolean succeeded = false;
                    if (response != null) {
                        try {
                            if (response.getBoolean("succ")) {
                                succeeded = true;
                            } else {
                                Log.d(MapsActivity2.TAG, "addCustomPointer server error");
                                ToastHelper.makeStyledToast(MapsActivity2.this, "addCustomPointer server error", Toast.LENGTH_LONG).show();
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
                            JSONObject descJson = new JSONObject(textContent);
                            descJson.put("isPublic", false);
                            pointElement.setTextContent(descJson.toString());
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
            // Every layer except the last one in weatherOptions always offers adding. weatherOptions must be
            // set before the menu exists.
            if (selectedWeatherIndex != weatherOptions.size()-1) {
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


    private void onWaypointNameSubmit( EditText editText,
            AlertDialog dialog,
            View view ){
        String waypointName =  editText.getText().toString();
        // Blank input keeps the dialog open. Every other path dismisses it, even when the waypoint
        // is not added.
        if (waypointName.trim().isEmpty()){
            ToastHelper.makeStyledToast(this, getString(R.string.no_search_text), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // ask the service to add a waypoint with the entered name
        if (recordingService != null) try {
            if (!recordingService.addWaypoint(waypointName)){
                ToastHelper.makeStyledToast(this
                        , this.getString(R.string.not_support_url), Toast.LENGTH_LONG).show();
                    }
        }catch( RemoteException e ){
            Log.d("Hello", String.valueOf(e.getMessage()));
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
    private void parseDocument( List markers, List directionMarkers, 
            WaypointCollector collector, Document document, 
            LatLngBounds bounds, int color, boolean isTrack )
    {
        if ( document == null || document.getDocumentElement() == null ) return;
        String rootTag = document.getDocumentElement().getTagName();

        NodeList nodeList;
        // add trailhead markers
        try{
            String xpath = rootTag.equals("gpx") ? "//wpt" : "//Placemark/Point/coordinates";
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
            if (rootTag.equals("gpx")){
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
            if ( collector == null ) continue;
            int value = 0;
            try{
                // An unparsable elevation leaves the waypoint at 0.
                value = Math.round(Float.parseFloat(altitude));
            }catch(NumberFormatException e){
                Log.d( "Hello", Objects.requireNonNull(e.getMessage()) );
            }
            Waypoint trackPoint = new Waypoint(
                    latlng.latitude, latlng.longitude, value, name
                    );
            collector.waypoints.add(trackPoint);
        }

        try{
            nodeList = rootTag.equals("gpx") ? (NodeList)xPath.evaluate("//trk/trkseg|//rte", document, XPathConstants.NODESET)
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

        long tripDuration = 0;
        double totalDistance = 0;
        StringBuilder metadataDesc;

        // a description "GARLARO ..." in the metadata carries the stored duration and distance
        if (rootTag.equals("gpx")){
            NodeList metadata = document.getDocumentElement().getElementsByTagName("metadata");
            // metadata is reassigned to the desc nodes inside the condition, and metadataDesc is
            // set there too. Later steps are reached only if each earlier one succeeded.
            if (metadata.getLength() > 0
                    && (metadata = ((Element)metadata.item(0)).getElementsByTagName("desc")).getLength() > 0
                    && !( metadataDesc = new StringBuilder(metadata.item(0).getTextContent().trim()) ) .toString().isEmpty() ){
                String[] descTokens = metadataDesc.toString().split(" ");
                // At least five space-separated tokens are needed. Token 3 is the duration and
                // token 4 the distance, both parsed as int. If only the distance fails, the
                // duration is kept and the distance stays 0.
                if (descTokens[0].equals("GARLARO") && descTokens.length > 4){
                    try{
                        tripDuration = Integer.parseInt(descTokens[3]);
                        totalDistance = Integer.parseInt(descTokens[4]);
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
            if (rootTag.equals("gpx")){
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
            if (collector != null){
                path = new ItemList();
                collector.routes.add(path);
            }

            String altitude;
            LatLng anchor;
            if (rootTag.equals("gpx")){
                Element trackPoint = (Element)trackPoints.item(0);
                anchor = new LatLng( Double.parseDouble(trackPoint.getAttribute("lat"))
                        , Double.parseDouble(trackPoint.getAttribute("lon")) );

                NodeList eles = trackPoint.getElementsByTagName("ele");
                altitude = eles.getLength() > 0 ? eles.item(0).getTextContent() : "0";
                NodeList times = trackPoint.getElementsByTagName("time");
                lastDate = times.getLength() > 0 ? times.item(0).getTextContent() : "";
                // a pause of more than a day ends the trip
                if ((!isTrack || startMarker == null)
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
            if ((!isTrack || startMarker == null) && tripStart != null && segmentEnd != null
                    && SphericalUtil.computeDistanceBetween(anchor, segmentEnd) > 90) {
                tripStart = null;
            }
            double minDistance = 90;
            if ( rootTag.equals("gpx") ) {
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
            double smoothedLat = 0, smoothedLng = 0;
            double smoothedEle = 0;
            LatLng lastMarker = anchor;
            double recentDistance = minDistance;
            int markerPlaced = 0;
            int skipped = 0;
            for ( int j = 1; j < count; j++ ){
                String pointAltitude;
                LatLng point;
                if (rootTag.equals("gpx")){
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
                // when following the map's start marker, the trip starts where the track
                // stops getting closer to it
                if (isTrack && startMarker != null && tripStart == null)
                {
                    double distance = SphericalUtil.computeDistanceBetween(point, startMarker.getPosition());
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
                    // This reads as (isTrack && startMarker != null) || tripStart != null. Distances
                    // are summed either while following or during a trip.
                    if (isTrack && startMarker != null || tripStart != null) {
                        // smooth coordinates 
                        if ( path != null ) {
                            // A smoothed value of 0.0 means smoothing has not started yet, so it is
                            // seeded from the anchor. A coordinate or elevation that is exactly
                            // 0.0 is seeded again the same way.
                            smoothedLat = LocationSmoother.blend(smoothedLat == 0.0 ? anchor.latitude : smoothedLat, point.latitude, 0.5f);
                            smoothedLng = LocationSmoother.blend(smoothedLng == 0.0 ? anchor.longitude : smoothedLng, point.longitude, 0.5f);
                            smoothedEle = LocationSmoother.blend(
                                    smoothedEle == 0.0 ? Math.round( Float.parseFloat(altitude) ) : smoothedEle,
                                    Math.round( Float.parseFloat(pointAltitude) ),
                                    0.5f);
                            path.add( new Waypoint(smoothedLat, smoothedLng, smoothedEle) );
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
                                double altitudeChange = Float.parseFloat(pointAltitude) - Float.parseFloat(altitude);
                                long timeOffset;
                                if (rootTag.equals("gpx") && !currentDate.isEmpty() && !lastDate.isEmpty()) {
                                    recentDate = parseTimestamp(currentDate, dateFormat);
                                    timeOffset = recentDate - parseTimestamp(lastDate, dateFormat);
                                    // Durations are summed in milliseconds, only while a trip is
                                    // counted.
                                    if ( tripStart != null ) tripDuration += timeOffset;
                                    lastDate = currentDate;
                                } else {
                                    timeOffset = 0;
                                }
                                float heading = (float)SphericalUtil.computeHeading(anchor, point);
                                // steeper ascents are drawn more opaque
                                markerOptions.position(point).rotation(heading).alpha((float)(1.0 - (altitudeChange + 90) * 0.5 / 180));
                                Marker marker = googleMap.addMarker(markerOptions);
                                if (marker != null) {
                                    String time;
                                    if (rootTag.equals("gpx") && recentDate > 0) {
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
                                            + (altitudeChange > 0 ? "+" : "") + getString(R.string.ascent)
                                            + (int)altitudeChange + ")");
                                    String distanceText = formatDistance(itemDistance, getString(R.string.meter), getString(R.string.kilometer));
                                    // Rounded to whole minutes, so 90000 ms shows as 2 minutes and
                                    // anything under 30000 ms shows nothing.
                                    int minutes = Math.round(timeOffset / 60000.0f);
                                    String snippet = getString(R.string.trail) + distanceText
                                            + (minutes > 0 ? "(" + minutes + getString(R.string.minute) + ")" : "");
                                    if (tripStart != null){ 
                                        String totalText = formatDistance(totalDistance, getString(R.string.meter), getString(R.string.kilometer));
                                        String duration = formatDuration(tripDuration);
                                        snippet = snippet + " " + getString(R.string.trail_total) + totalText
                                                + (duration.isEmpty() ? "" : "(" + duration + ")");
                                    }
                                    marker.setSnippet(snippet);
                                    directionMarkers.add(marker);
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
                    tripDuration = 0;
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
            addPushpin( latlng, searchText, null);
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
                WaypointCollector collector=(WaypointCollector)kmlMap.valueAt(j);
                collector.waypoints.clear();
                for (int k=0; k<collector.routes.count; k++){
                    ((ItemList)collector.routes.get(k)).clear();
                }
                collector.routes.clear();
            }
            kmlMap.clear();
        }
    }

    private void bindSubmitListener( AlertDialog dialog,
            EditText editText, DialogInterface dialogInterface )
    {
        // The click listener replaces the default button handling, so the dialog closes only when
        // onWaypointNameSubmit dismisses it. getButton returns a button only after the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> onWaypointNameSubmit(editText, dialog, view));
    }


    private void onAddButtonClick( double latitude, double longitude, View view ){
        LatLng latLng = new LatLng(latitude, longitude);
        addPushpin( latLng, getString(R.string.no_name), null );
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

        MenuItem item = optionsMenu.findItem(R.id.action_my_loc);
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
        boolean isMbtiles = path.endsWith(".mbtiles");
        // mbtiles files are tracked in mbtilesIds and all other files in cache. Opening the same
        // absolute path twice only shows a toast.
        HashMap cache_ = isMbtiles ? mbtilesIds : cache;
        if (cache_.containsKey(path)) {
            Log.d("Hello", path + " has already loaded");
            ToastHelper.makeStyledToast(this, getString(R.string.map_already_open), Toast.LENGTH_LONG).show();
            return;
        }

        // Below zoom 12 the file is only registered, not drawn.
        if (isMbtiles)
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
            ToastHelper.makeStyledToast(this, getString(R.string.zoom_in_to_show_file), Toast.LENGTH_LONG).show();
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
            if (myLocationMarker != null) {
                myLocationMarker.setPosition(new LatLng(lat, lon));
                myLocationMarker.setVisible(true);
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
                    ((Marker) list.get(j)).remove();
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
        sbMode.setProgress(smallestDisplacement);

        // ── 3. refresh / locate ─────────────────────────────────────
        root.findViewById(R.id.diagram_refresher).setOnClickListener(this::onRefreshClick);
        root.findViewById(R.id.diagram_locator).setOnClickListener(view -> this.showCurrentLocation());

        // ── 4. 建立 AlertDialog ───────────────────────────────────
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.menu_settings))
                .setView(root)
                .setPositiveButton(getString(R.string.apply), null)
                .setNeutralButton(getString(R.string.cancel), null)
                .create();

        // The dialog's buttons exist only after show(), so their handling is wired in the show
        // listener rather than on the builder.
        dialog.setOnShowListener(di -> bindSettingsApplyButton(
                dialog,
                cbAutoSwitch, cbShareLocation, cbMapLocalMaps, cbMapTopics, cbMapUsers,
                cbUseCustomPtr, cbHillShading, tvThemePath, cbExtTheme, sbBase,
                sbLocal, sbWaypoint, sbMode, sbTimer, di));

        dialog.show();
    }

    private void addPointerMarker(String name, String description, long timeInMs,
                                LatLng point, float wpIconSize, float angle,
                                boolean anchorAtStart, boolean isPublic,
                                String ownerName, boolean isCurrentUser) {
        Date date = new Date(timeInMs);
        Bitmap waypoint = BitmapFactory.decodeResource(this.getResources(), R.drawable.bear);
        // The icon is wpIconSize high, its width scaled by wpIconSize / bitmap height. A 128×96
        // bitmap with wpIconSize 48 gives a scale of 0.5 and a 64×48 icon.
        float scale = wpIconSize / waypoint.getHeight();
        int destWidth = Math.round(scale * waypoint.getWidth());

        BitmapDescriptor bmp = BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(waypoint, destWidth, Math.round(wpIconSize), false));
        float alpha = isPublic ? 0.8f : 0.6f;
        MarkerOptions options = new MarkerOptions()
                .position(point)
                .title(name)
                .icon(bmp)
                .alpha(alpha)
                .rotation(angle);
        String text = "";
        if (!description.isEmpty())
            text = description + "\n";
        text += (!ownerName.isEmpty() ? ownerName : getString(R.string.unknown_user))
                + " " + new SimpleDateFormat("yyyy.M.d",
                Locale.getDefault()).format(date);
        options.snippet(text);
        if (anchorAtStart)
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
        int labelColor = ContextCompat.getColor(this, isCurrentUser ? R.color.red : R.color.orange);
        // yAnchor is 0 when exactly one of "angle > 0" and anchorAtStart holds, otherwise 1.
        float yAnchor = (angle > 0) ^ anchorAtStart ? 0.0f : 1.f;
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

    private void removeItem(SparseArray arr, String kind, int id) {
        // When no array is passed, it is looked up by kind. If none exists, nothing is
        // removed, including labels and entries.
        if (arr == null && (arr= itemStore.getLayers(kind)) == null)
            return;

        Layer layer = (KmlLayer) arr.get(id);
        if (layer != null) {
            layer.removeLayerFromMap();
            arr.remove(id);
        }
        String labelPrefix = kind.equals("track") ? "" : kind;
        List labels = (List) labelCache.get(labelPrefix + "label", id);
        if (labels != null) {
            for (int i = 0; i < labels.size(); i++) {
                ((Marker) labels.get(i)).remove();
            }
            labels.clear();
        }
        List dirMarkers = (List) labelCache.get(labelPrefix + "dir", id);
        if (dirMarkers != null) {
            for (int i = 0; i < dirMarkers.size(); i++) {
                ((Marker) dirMarkers.get(i)).remove();
            }
            dirMarkers.clear();
        }
        // An entry is torn down by releasing its waypoints, then each route, then the route list,
        // before it leaves entryStore.
        WaypointCollector item = (WaypointCollector) entryStore.get(kind, id);
        if (item != null) {
            item.waypoints.release();
            for (int j = 0; j < item.routes.count; j++) {
                ItemList routeImpl = (ItemList) item.routes.get(j);
                routeImpl.release();
            }
            item.routes.release();
            SparseArray map = entryStore.getLayers(kind);
            map.remove(id);
        }
    }

    /**
     * The checkedItems array is read as consecutive blocks whose sizes are sourceCount, baseCount, customCount,
     * referCount, trackCount and storedCount, with everything after them belonging to mbtilesIds. With sizes 2,
     * 1, 1, 2, 3 and 2, indices 0–1 are source, 2 base, 3 custom, 4–5 refer, 6–8 track, 9–10
     * stored files, and 11 onward mbtiles.
     */
    private void applyCheckedItems(SharedPreferences prefs, boolean[] checkedItems,
                                   int sourceCount, List rowElements, int baseCount, int customCount,
                                   int referCount, Element root, int trackCount, int storedCount,
                                   DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = prefs.edit();
        // The loop walks from the end so that removing a cache or mbtilesIds key only affects
        // positions above the current index. Positions still to be visited keep matching
        // keySet().toArray().
        for (int i = checkedItems.length - 1; i >= 0; i--) {
            boolean checked = checkedItems[i];
            // Source entries save their preference under the bare id. Every later block saves it
            // under currentMapId + "-" + id.
            if (i < sourceCount) {
                Element elem = (Element) rowElements.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(name, checked);
                applyLayerCheck(elem, checked, 0, "source");
            }
            else if (i < sourceCount + baseCount) {
                Element elem = (Element) rowElements.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(currentMapId +"-"+ name, checked);
                applyLayerCheck(elem, checked, 1, "base");
            }
            else if (i < sourceCount + baseCount + customCount) {
                Element elem = (Element) rowElements.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(currentMapId +"-"+ name, checked);
                applyLayerCheck(elem, checked, 2, "custom");
            }
            else if (i < sourceCount + baseCount + customCount + referCount) {
                Element elem = (Element) rowElements.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(currentMapId +"-"+ name, checked);
                String type = elem.getAttribute("type");
                if (type.equals("image"))
                    applyLayerCheck(elem, checked, 3, "refer");
                else {
                    String elemName = elem.getAttribute("id");
                    if (elemName.length() >= 2) {
                        // The layer number is the id with its first character dropped, so "r12"
                        // gives 12. Ids shorter than two characters are skipped, and a non-numeric
                        // tail throws NumberFormatException.
                        int layerId = Integer.parseInt(elemName.substring(1));
                        boolean contains = enabledLayerIds.contains(layerId);
                        boolean no_config = !contains;
                        KmlLayer item = (KmlLayer) itemStore.get("refer", layerId);
                        List labels = (List) labelCache.get("referlabel", layerId);
                        List dirMarkers = (List) labelCache.get("referdir", layerId);
                        if (item != null) {
                            // When the layer is already built, it is toggled and enabledLayerIds
                            // is kept in step with the checkbox without adding duplicates.
                            toggleKmlLayers(item, checked, no_config, labels, dirMarkers);
                            if (checked) {
                                if (!contains)
                                    enabledLayerIds.add(layerId);
                            }
                            else {
                                if (contains)
                                    enabledLayerIds.remove(Integer.valueOf(layerId));
                            }
                        } else if (checked) {
                            // When the layer is not built yet, a message with what 5 goes to
                            // uiHandler instead. arg2 carries the layer number, obj the root
                            // element, and arg1 is 3 here and 4 for tracks.
                            Message msg = uiHandler.obtainMessage(5);
                            msg.arg1 = 3;
                            msg.arg2 = layerId;
                            msg.obj = root;
                            uiHandler.sendMessage(msg);
                        }
                    }
                }
            }
            else if (i < sourceCount + baseCount + customCount + referCount + trackCount) {
                String idName = ((Element) rowElements.get(i)).getAttribute("id");
                if (idName.length() >= 2) {
                    int layerId = Integer.parseInt(idName.substring(1));
                    boolean contains = enabledLayerIds.contains(layerId);
                    boolean no_config = !contains;
                    editor.putBoolean(currentMapId +"-"+ idName, checked);
                    KmlLayer layerItem =
                            (KmlLayer) itemStore.get("track", layerId);
                    List trackLabels = (List) labelCache.get("label", layerId);
                    List trackDirMarkers = (List) labelCache.get("dir", layerId);

                    if (layerItem != null) {
                        toggleKmlLayers(layerItem, checked, no_config, trackLabels, trackDirMarkers);
                        if (checked) {
                            if (!contains)
                                enabledLayerIds.add(layerId);
                        } else {
                            if (contains)
                                enabledLayerIds.remove(Integer.valueOf(layerId));
                        }
                    }
                    else if (checked) {
                        Message msg = uiHandler.obtainMessage(5);
                        msg.arg1 = 4;
                        msg.arg2 = layerId;
                        msg.obj = root;
                        uiHandler.sendMessage(msg);
                    }
                }
            }
            else if (!checked) {
                // remove the unchecked from the map loaded from JSON file
                if (i < sourceCount + baseCount + customCount + referCount + trackCount + storedCount) {
                    // The stored-file block maps by position onto cache's key order, so that order
                    // has to match the order in which the dialog listed the files. In the example
                    // above, index 10 picks the second key: 10 - 9 = 1.
                    final String mapUrl = (String) cache.keySet().toArray()[i - (sourceCount + baseCount + customCount + referCount + trackCount)];
                    Log.d("Hello","gps:"+ mapUrl);
                    Integer id = (Integer) cache.get(mapUrl);
                    if (id != null)
                        removeItem(null, "stored", id);
                    cache.remove(mapUrl);
                    cachedFiles.remove(mapUrl);
                }
                else {
                    // The offset skips every block before mbtiles. In the example, index 11 picks
                    // mbtilesIds's first key.
                    String mapUrl = (String) mbtilesIds.keySet().toArray()[i -
                            (sourceCount + baseCount + customCount + referCount + trackCount + storedCount)];
                    Log.d("Hello","mbtiles:"+ mapUrl);
                    Integer id = (Integer) mbtilesIds.get(mapUrl);
                    // The database in mbtilesDatabases and the object in mbtilesOverlays share the id stored in
                    // mbtilesIds. Both are closed and removed together, so neither map holds an entry
                    // the other lacks.
                    if (id != null) {
                        ((SQLiteDatabase) mbtilesDatabases.get(id)).close();
                        mbtilesDatabases.remove(id);
                        ((TileOverlay) mbtilesOverlays.get(id)).remove();
                        mbtilesOverlays.remove(id);
                    }
                    mbtilesIds.remove(mapUrl);
                }
                // The overlay menu item is hidden only when there is no map key prefix and both
                // file maps are empty. Unchecked entries are removed; checked stored or mbtiles
                // entries are left untouched.
                if (currentMapId.isEmpty() && cache.isEmpty() && mbtilesIds.isEmpty())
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
        NumberFormat format = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
        String lat = format.format(overlay.getPosition().latitude);
        String lon = format.format(overlay.getPosition().longitude);
        DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The seconds are widened to long before multiplying, so large timestamps don't overflow
        // int. For example, 1700000000 * 1000L stays exact, but the same product in int arithmetic
        // would wrap.
        String time = timeFormat.format(new Date(timestamp * 1000L));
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
                NodeList typeNodes = ((Element) node).getElementsByTagName("type");
                (typeNodes.getLength() > 0 ? (Element) typeNodes.item(0)
                        : (Element) node.appendChild(kmlDocument.createElement("type"))).setTextContent("removed");
                // Without an app directory the change stays in the in-memory document and is not
                // written to disk.
                if (appDirectory != null) {
                    String separator = File.separator;
                    ObreDorConverter.writeXmlToFile(appDirectory.getPath() + separator + getString(R.string.gpx_folder) + separator + getString(R.string.waypoints_file), kmlDocument);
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
                ToastHelper.makeStyledToast(this, getString(R.string.tracks_need_edit_rights_and_wifi), Toast.LENGTH_LONG).show();
                return;
            }
        }
        ArrayList items = this.downloadItems;
        if (items != null && !items.isEmpty()) {
            showMapListDialog();
        } else {
            loadServiceJson(1);
        }
    }

    private void openElevationChart() {
        if (cachedFiles.isEmpty()) {
            ToastHelper.makeStyledToast(this, getString(R.string.no_opened_tracks), Toast.LENGTH_LONG).show();
            return;
        }
        // externalScreenLaunched is set before the chart activity starts.
        externalScreenLaunched = true;
        Intent intent = new Intent(this, ElevationChart.class);
        // Tracks are passed as the path-to-short-name map built when files are opened.
        intent.putExtra("tracks", cachedFiles);
        startActivity(intent);
        overridePendingTransition(R.anim.from_slight_1, R.anim.to_right_down);
    }

    private void clearSelectedMap() {
        SharedPreferences.Editor editor = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE).edit();
        // An empty string clears the selection; apply() writes it asynchronously.
        editor.putString("selectedMap", "");
        editor.apply();
    }

    private void onNearbyMapChosen(AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        dialog.dismiss();
        // position indexes nearbyMapIds, so that list must be in the same order as the dialog
        // items.
        openMap((Integer) nearbyMapIds.get(position));
    }

    /**
     * mapId and submapId must be numeric text, or parseInt throws NumberFormatException. Type,
     * label and bounds are put only when present.
     */
    private void downloadMapLayer(String url, String mapId, String submapId, int mapGroup, String type, String label,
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
        callback.url(url).type(Bitmap.class).fileCache(true).memCache(true);
        this.httpClient.ajax(callback);
    }

    /**
     * Same as loading tracks but without the WIFI rule, and it uses metadataMap and kind 0.
     */
    private void showOnlineMapsOrLoad() {
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit) {
                ToastHelper.makeStyledToast(this, getString(R.string.needs_edit_rights), Toast.LENGTH_LONG).show();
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
                            String latText;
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
                                latText = element.getAttribute("lat");
                            } catch (JSONException e2) {
                                failure = e2;
                                break parse;
                            }
                            try {
                                if (false) {
                                    throw (JSONException) null;
                                }
                                double lat = Double.parseDouble(latText);
                                double lon = Double.parseDouble(element.getAttribute("lon"));
                                addPointerMarker(name, description, time, new LatLng(lat, lon), length, angle, anchorAtStart, isPublic, uname, true);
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
        addPushpin(new LatLng(((Address) addresses.get(which)).getLatitude(), ((Address) addresses.get(which)).getLongitude()),
                ((Address) addresses.get(which)).getFeatureName(), ((Address) addresses.get(which)).getAddressLine(0));
    }

    private void loadGpsFile(String path, boolean clipToBounds) {
        if (appDirectory == null) {
            ToastHelper.makeStyledToast(this, getString(R.string.no_app_folder), Toast.LENGTH_LONG).show();
            return;
        }
        if (path.isEmpty()) {
            ToastHelper.makeStyledToast(this, "loadGPSFile file is empty", Toast.LENGTH_LONG).show();
            return;
        }
        // The visible bounds are read once, before the thread starts. Clipping uses this snapshot
        // rather than the viewport at parse time.
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        new Thread() {
            // Runs on the UI thread. On a first open a new id comes from currentTimeSeconds(), and
            // the path is recorded in cache and cachedFiles. On a reload the cached id is reused,
            // and the old "stored" item under it is removed before the new one is put.
            private void addLayerToMap(KmlLayer layer, boolean firstOpen, String filePath, Document document, LatLng position) {
                String displayName = filePath;
                try {
                    layer.addLayerToMap();
                } catch (Exception e) {
                    Log.d("Hello", "addLayerToMap error:" + e.getMessage());
                    ToastHelper.makeStyledToast(MapsActivity2.this, MapsActivity2.this.getString(R.string.file_not_added), Toast.LENGTH_LONG).show();
                    MapsActivity2.this.finishPendingRequest();
                    return;
                }
                MapsActivity2.this.googleMap.setInfoWindowAdapter(MapsActivity2.this.infoWindowAdapter);
                String shortName;
                if (firstOpen) {
                    if (filePath.startsWith("content:")) {
                        displayName = MapsActivity2.this.getDisplayName(Uri.parse(filePath));
                    }
                    // Only the part after the last separator is shown. For example,
                    // "/sdcard/a/b.gpx" becomes "b.gpx".
                    shortName = displayName.substring(displayName.lastIndexOf(File.separator) + 1);
                } else {
                    shortName = "";
                }
                Integer itemId;
                if (firstOpen) {
                    itemId = MapsActivity2.this.currentTimeSeconds();
                    MapsActivity2.this.cache.put(filePath, itemId);
                    MapsActivity2.this.cachedFiles.put(filePath, shortName);
                } else {
                    itemId = (Integer) MapsActivity2.this.cache.get(filePath);
                }
                if (itemId != null) {
                    if (!firstOpen) {
                        SparseArray array = MapsActivity2.this.itemStore.getLayers("stored");
                        if (array != null) {
                            MapsActivity2.this.removeItem(array, "stored", itemId);
                        }
                    }
                    MapsActivity2.this.itemStore.put("stored", itemId, layer);
                    List labels = new ArrayList();
                    List directions = new ArrayList();
                    WaypointCollector collector = new WaypointCollector();
                    MapsActivity2.this.parseDocument(labels, directions, collector, document, null, Color.argb(255, 42, 165, 42), false);
                    MapsActivity2.this.entryStore.put("stored", itemId, collector);
                    MapsActivity2.this.updateTrackMenu();
                    // Labels and directions are stored only when non-empty, so readers may find no
                    // entry for an id.
                    if (!labels.isEmpty()) {
                        MapsActivity2.this.labelCache.put("storedlabel", itemId, labels);
                    }
                    if (!directions.isEmpty()) {
                        MapsActivity2.this.labelCache.put("storeddir", itemId, directions);
                    }
                }
                if (firstOpen) {
                    Log.d("Hello", "opened gps:" + MapsActivity2.this.cache.size() + "," + filePath);
                    ToastHelper.makeStyledToast(MapsActivity2.this, shortName + " " + MapsActivity2.this.getString(R.string.file_opened), Toast.LENGTH_LONG).show();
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
                Document kmlDoc;
                Document sourceDoc;
                // GPX is optionally clipped to the bounds and then converted to styled KML.
                // sourceDoc keeps the GPX form for parseDocument. For KML, both names refer to the
                // same document.
                if (tagName.equals("gpx")) {
                    if (!clipToBounds) {
                        sourceDoc = document;
                    } else {
                        sourceDoc = ObreDorConverter.filterGpx(document, bounds);
                    }
                    kmlDoc = ObreDorConverter.gpxToKmlWithStyle(sourceDoc, 1);
                } else {
                    kmlDoc = !clipToBounds ? document : ObreDorConverter.gpxToKml(document, bounds);
                    sourceDoc = kmlDoc;
                }
                if (kmlDoc == null) {
                    Message message = MapsActivity2.this.uiHandler.obtainMessage(7);
                    message.arg1 = 4;
                    message.obj = path;
                    MapsActivity2.this.uiHandler.sendMessage(message);
                    MapsActivity2.this.finishPendingRequest();
                    return;
                }
                // "firstOpen" is true when the path is not cached yet, meaning it is opened for the
                // first time. Only then is a camera target taken from the last GPX track point or
                // the last KML line coordinate. Otherwise it stays null.
                boolean containsKey = MapsActivity2.this.cache.containsKey(path);
                boolean firstOpen = !containsKey;
                LatLng cameraTarget = !containsKey
                        ? tagName.equals("gpx") ? MapsActivity2.this.lastTrackPoint(document) : MapsActivity2.this.lastLineCoordinate(document)
                        : position;
                InputStream stream = ObreDorConverter.toInputStream(kmlDoc);
                KmlLayer layer;
                try {
                    layer = new KmlLayer(MapsActivity2.this.googleMap, stream, MapsActivity2.this.getApplicationContext());
                } catch (Exception e) {
                    Message message = MapsActivity2.this.uiHandler.obtainMessage(7);
                    message.arg1 = 1;
                    message.obj = path;
                    MapsActivity2.this.uiHandler.sendMessage(message);
                    MapsActivity2.this.finishPendingRequest();
                    return;
                }
                // Layer creation happens on this worker thread; adding it to the map and updating
                // the stores happens on the UI thread.
                MapsActivity2.this.runOnUiThread(() -> addLayerToMap(layer, firstOpen, path, sourceDoc, cameraTarget));
            }
        }.start();
    }

    public static void forwardArCameraPermission(MapsActivity2 activity, Boolean granted) {
        activity.onArCameraPermissionResult(granted);
    }

    private void loadPreferences() {
        // Preferences are applied once per activity instance; later calls return at once.
        if (initialized) {
            return;
        }
        initialized = true;
        SharedPreferences sharedPreferences = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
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
        useCustomPointer = sharedPreferences.getBoolean("bUseCustomPointer", true);
        // Bit mask of the enabled overlay kinds.
        layerFlags = (showLocalMaps ? 1 : 0) + (showTopics ? 2 : 0) + (useCustomPointer ? 4 : 0) + (showUsers ? 8 : 0);
        View view = findViewById(R.id.button_nearby);
        // With no overlay kinds the button is hidden. Below zoom 12 it stays
        // visible but is greyed, unclickable, tagged "off", and the overlays are locked.
        if (layerFlags == 0) {
            view.setVisibility(View.GONE);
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
                nearbyPaused = true;
            }
        }
        showHillShading = sharedPreferences.getBoolean("bShowHillShading", false);
        useExternalTheme = sharedPreferences.getBoolean("bUseExternalTheme", false);
        externalThemePath = sharedPreferences.getString("ExternalThemePath", "");
        // Both transparencies default to 0.3.
        baseTransparency = sharedPreferences.getFloat("BaseTransparency", 0.3F);
        arMountWptCount = sharedPreferences.getInt("ARWptMount", 8);
        fastestIntervalSeconds = sharedPreferences.getInt("FastestTimeInterval", 3);
        smallestDisplacement = sharedPreferences.getInt("SmallestDisplacement", 5);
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
     * OfflineMapLinks and Weather. The dialog or layer action picked by nextAction runs after
     * parsing, even if parsing stopped partway.
     */
    private void loadServiceJson(final int nextAction) {
        httpClient.ajax("https://" + getString(R.string.google_site) + getString(R.string.website)
                        + File.separator + "js" + File.separator + "service.json",
                null, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject result, AjaxStatus response) {
                        JSONObject jsonObject = result;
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
                                    downloadItems.clear();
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
                                        downloadItems.add(linkJson);
                                    }
                                    listAdapter.notifyDataSetChanged();
                                }

                                if (jsonObject.has("Weather")) {
                                    weatherOptions.clear();
                                    JSONObject weatherObject = jsonObject.getJSONObject("Weather");
                                    if (weatherObject.length() > 0) {
                                        Iterator<String> keys = weatherObject.keys();
                                        // One extra slot holds the trailing "none" choice. Keys
                                        // without a resource are skipped, so later slots can stay
                                        // null. For example, with 3 keys and 2 resources, slot 2
                                        // is "none" and slot 3 is null.
                                        weatherChoices = new String[weatherObject.length() + 1];
                                        weatherKeys = new String[weatherObject.length() + 1];
                                        int index = 0;
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String prefixKey = "prefix_weather_" + key;
                                            int idRes = getResources().getIdentifier(prefixKey, "string", packageName);
                                            if (idRes != 0) {
                                                weatherChoices[index] = getString(idRes);
                                                weatherKeys[index] = key;
                                                weatherOptions.put(key, weatherObject.getJSONObject(key));
                                                index++;
                                            }
                                        }
                                        // If no key had a resource, no "none" entry is added and
                                        // selectedWeatherIndex keeps its previous value.
                                        if (index > 0) {
                                            weatherChoices[index] = getString(R.string.none);
                                            weatherKeys[index] = "none";
                                            weatherOptions.put("none", new JSONObject());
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
                                switch (nextAction) {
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
                        // The indefinite snackbar stays until it is
                        // replaced or dismissed.
                        snackbar = Snackbar.make(touchOverlay, message, Snackbar.LENGTH_INDEFINITE);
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
        StringBuilder content = new StringBuilder();
        String line;
        try (InputStream in = getResources().openRawResource(R.raw.maps);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            if (content.length() > 0) {
                try (FileWriter writer = new FileWriter(destFile)) {
                    writer.write(content.toString());
                }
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
        String dms = Location.convert(coordinate, Location.FORMAT_SECONDS);
        String[] parts = dms.split(":");
        return parts[0] + "/1," + parts[1] + "/1," + parts[2] + "/1";
    }

    /**
     * dialogView is not used, and only the dialog is dismissed.
     */
    private static void dismissDialog(AlertDialog dialog, View dialogView) {
        dialog.dismiss();
    }

    private void onSaveDialogClick(View dialogRoot, EditText firstField, AlertDialog dialog, boolean showProgress,
                                   View clickedView) {
        EditText secondField = dialogRoot.findViewById(R.id.editText2);
        String username = firstField.getText().toString();
        String password = secondField.getText().toString();
        // Both fields are required. The dialog stays open on an empty field so the user can
        // correct it.
        if (!username.isEmpty() && !password.isEmpty()) {
            dialog.dismiss();
            login(username, password, showProgress);
        } else {
            ToastHelper.makeStyledToast(this, getString(R.string.error_empty_text), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateElementById(String elementId, String layerType, String layerId) {
        if (mapDocument != null && mapDocument.getDocumentElement() != null) {
            // getElementById only finds elements whose attribute is declared as an ID type.
            // Otherwise it returns null and nothing is loaded.
            Element element = mapDocument.getElementById(elementId);
            if (element != null) {
                loadMapOverlay(element, layerType, layerId);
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
        boolean online = map.getAttribute("online").equals("1");
        String mapName = map.getAttribute("name");
        // This is empty without a user. Otherwise the user id is appended as a final path segment,
        // for example "/42".
        String userSuffix = (userId.isEmpty()) ? "" : File.separator + userId;
        String keyIdAndTag, imgId, httpUrl;

        LatLngBounds bounds = parseBounds(map.getAttribute("bound"));
        LatLngBounds baseBounds = parseBounds(map.getAttribute("base_bound"));
        if (baseBounds == null) baseBounds = bounds;
        String rootTag, layerName;
        SharedPreferences settings = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Element selectedMap = (!currentMapId.isEmpty()) ? mapDocument.getElementById(currentMapId) : null;

        //基準圖
        if (layerType.isEmpty()) removeLoadedLayer("base");
        TextView logo = findViewById(R.id.copyright);
        logo.setText("");
        NodeList baseNodes = map.getElementsByTagName("base");
        if (baseNodes.getLength() > 0 && baseBounds == null) {
            ToastHelper.makeStyledToast(MapsActivity2.this, "specified base map url, but map bound not set",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // only the first enabled base map is loaded, the others are switched off
        boolean baseFound = false;
        for (int i = 0; i < baseNodes.getLength(); i++) {
            Element node = (Element) baseNodes.item(i);
            imgId = node.getAttribute("id");
            // Ids carry a one-letter prefix that is dropped here. For example, a base id "b12" in
            // map "5" gives imgId "12" and the preference key "5-b12". Ids of one character or
            // fewer are ignored.
            if (imgId.length() > 1) {
                imgId = imgId.substring(1);
                if (layerType.isEmpty() || (layerType.equals("1") && layerId.equals(imgId))) {
                    keyIdAndTag = id + "-b" + imgId;
                    if (!baseFound) {
                        // Only the first base entry whose switch is on gets loaded. Every matching
                        // entry after it has its switch written as off below, so at most one base
                        // image stays enabled.
                        baseFound = settings.getBoolean(keyIdAndTag, false);
                        if (baseFound) {
                            httpUrl = String.format("https://%s/%s/%s/%s/%s/%s%s", getString(R.string.map_server_host), getString(R.string.maps_folder), getString(R.string.base_images_path), getString(R.string.customer_path), id, imgId, userSuffix);
                            if (tryLoadCachedMap(node, id, imgId, "base", httpUrl, baseBounds, keyIdAndTag, baseTransparency, 0, true, online, editor)) {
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
        NodeList sourceNodes = map.getElementsByTagName("source");
        boolean hasSource = (sourceNodes.getLength() > 0);
        // Returning here also skips editor.apply, so any base switches turned off above are not
        // saved.
        if (hasSource && bounds == null) {
            ToastHelper.makeStyledToast(MapsActivity2.this, "specified map url, but map bound not set",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < sourceNodes.getLength(); i++) {
            Element node = (Element) sourceNodes.item(i);
            imgId = node.getAttribute("id");
            if (imgId.length() > 1) {
                imgId = imgId.substring(1);
                if (layerType.isEmpty() || (layerType.equals("0") && layerId.equals(imgId))) {
                    keyIdAndTag = "m" + id;
                    // The source switch is keyed by map id alone, so all source images of one map
                    // share it, and it defaults to on.
                    if (settings.getBoolean(keyIdAndTag, true)) {
                        httpUrl = String.format("https://%s/%s/%s/%s/%s%s", getString(R.string.map_server_host), getString(R.string.maps_folder), getString(R.string.source_images_path), getString(R.string.customer_path), imgId, userSuffix);
                        if (tryLoadCachedMap(node, id, imgId, "source", httpUrl, bounds, keyIdAndTag, 0.2f, 200, false, online, editor)) {
                            allLoaded = false;
                        }
                    }
                }
            }
        }

        //加註圖
        if (layerType.isEmpty()) removeLoadedLayer("custom");
        NodeList customNodes = map.getElementsByTagName("custom");
        for (int i = 0; i < customNodes.getLength(); i++) {
            Element node = (Element) customNodes.item(i);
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
                        httpUrl = String.format("https://%s/%s/%s/%s/%s%s", getString(R.string.map_server_host), getString(R.string.maps_folder), getString(R.string.custom_images_path), getString(R.string.customer_path), imgId, userSuffix);
                        if (tryLoadCachedMap(node, id, imgId, "custom", httpUrl, thisBounds, keyIdAndTag, 0.1f, i + 400, false, online, editor)) {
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
        NodeList referNodes = map.getElementsByTagName("refer");
        for (int i = 0; i < referNodes.getLength(); i++) {
            Element node = (Element) referNodes.item(i);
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
                        boolean needRefresh = refer.getAttribute("needRefresh").equals("1");
                        if (needRefresh) node.setAttribute("needRefresh", "1");
                        else node.removeAttribute("needRefresh");
                        if (layerType.isEmpty() || (layerType.equals("3") && layerId.equals(imgGroup))) {
                            keyIdAndTag = id + "-r" + imgGroup;
                            if (settings.getBoolean(keyIdAndTag, false)) {
                                if (hasSource) {
                                    // This copies the referenced image's control points (x, y,
                                    // lat, lon) and the ctrls size under the refer node, so the
                                    // loader sees them on this node.
                                    NodeList ctrlsNodes = refer.getElementsByTagName("ctrls");
                                    if (ctrlsNodes.getLength() > 0) {
                                        // the copy made when the layer was shown before gives way
                                        NodeList oldCopy = node.getElementsByTagName("ctrls");
                                        if (oldCopy.getLength() > 0) node.removeChild(oldCopy.item(0));
                                        Element controlList = (Element) ctrlsNodes.item(0);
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
                                    httpUrl = String.format("https://%s/%s/%s/%s/%s%s", getString(R.string.map_server_host), getString(R.string.maps_folder), getString(R.string.source_images_path), getString(R.string.customer_path), imgGroup, userSuffix);
                                    if (tryLoadCachedMap(node, id, imgGroup, "refer", httpUrl, thisBounds, keyIdAndTag, 0.3f, i + 300, false, online, editor)) {
                                        allLoaded = false;
                                    }
                                } else {
                                    httpUrl = String.format("https://%s/%s/%s/%s/%s/%s/0/1", getString(R.string.map_server_host), getString(R.string.maps_folder), getString(R.string.overlay_files_path), getString(R.string.track_files_path), imgGroup, (!userId.isEmpty()) ? userId : "-1");
                                    // A refer track is never downloaded. If it is not cached, its
                                    // switch is turned off and the map counts as not fully loaded.
                                    file = this.httpClient.getCachedFile(httpUrl);
                                    if (file != null) {
                                        rootTag = readOverlayFile(file, imgGroup, thisBounds, "refer");
                                        if (!rootTag.isEmpty()) {
                                            Log.d("Hello", "refer map 航跡快取自:" + httpUrl);
                                        } else {
                                            editor.putBoolean(id + "-r" + imgGroup, false);
                                            ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.file_not_added), Toast.LENGTH_SHORT).show();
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
        NodeList trackNodes = map.getElementsByTagName("track");
        for (int i = 0; i < trackNodes.getLength(); i++) {
            Element node = (Element) trackNodes.item(i);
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
                        httpUrl = String.format("https://%s/%s/%s/%s/%s/%s/0/1", getString(R.string.map_server_host), getString(R.string.maps_folder), getString(R.string.overlay_files_path), getString(R.string.track_files_path), imgId, (!userId.isEmpty()) ? userId : "-1");
                        file = this.httpClient.getCachedFile(httpUrl);
                        if (file != null) {
                            rootTag = readOverlayFile(file, imgId, bounds, "track");
                            if (!rootTag.isEmpty()) {
                                Log.d("Hello", "航跡快取自:" + httpUrl);
                                // A gpx file is recorded with the map name only when it belongs to
                                // the selected track.
                                if ("gpx".equals(rootTag) && currentMapId.equals(imgId)) {
                                    cachedFiles.put(file.getPath(), mapName);
                                }

                            } else {
                                editor.putBoolean(id + "-g" + imgId, false);
                                ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.file_not_added),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (!online) {
                            editor.putBoolean(id + "-g" + imgId, false);
                            allLoaded = false;
                        } else {
                            ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.track_not_cached), Toast.LENGTH_SHORT).show();

                            Map<String, Object> params = new HashMap<>();
                            // Integer.parseInt throws NumberFormatException if either id is not
                            // numeric.
                            params.put("mapId", Integer.parseInt(id));
                            params.put("submapId", Integer.parseInt(imgId));
                            params.put("mapGroup", 0);
                            params.put("type", "track");
                            params.put("mapName", mapName);
                            ByteStreamCallback callback = new ByteStreamCallback(this, params, true);
                            callback.url(httpUrl).type(byte[].class).memCache(false).fileCache(true);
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
        if (online) return;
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
                        Layer trackLayer = (KmlLayer) itemStore.get("track", Integer.parseInt(layerId));
                        showName = trackLayer != null && trackLayer.getMap() != null;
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
            ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.map_data_not_cached), Toast.LENGTH_SHORT).show();
            Log.d("Hello", "map data not cached");
        }
    }

    /**
     * While retries remain, the network state is refreshed first, and the check stops if editing
     * is still not allowed. A "-1" user without a subscription gets the edit dialog instead of a
     * login.
     */
    private void checkSubscription(boolean showProgress) {
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit) return;
        }

        if (userId.equals("-1") && !hasSubscription) {
            showLoginDialog(showProgress);
        } else {
            Log.d("Hello", "check subscription:" + userId);
            login(userId, "", showProgress);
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
                    getString(R.string.map_or_location_missing), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            boolean isRecorded;
            if (id.isEmpty()) {
                isRecorded = recordingService.startRecording();
            } else {
                int result = recordingService.resumeRecording(id);
                // Result 1 restores the stored recording only while recordingStopped is false.
                if (result == 1 && !recordingStopped) {
                    restoreRecording(id);
                } else if (result == 2) {
                    ToastHelper.makeStyledToast(MapsActivity2.this,
                            getString(R.string.recording_not_restored), Toast.LENGTH_SHORT).show();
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
                        getString(R.string.recording_not_started), Toast.LENGTH_SHORT).show();
            } else {
                if (id.isEmpty()) {
                    // Layers are removed from the map before their sets are cleared, so none stay
                    // drawn after losing their handle.
                    for (Marker k : (Set<Marker>) recordingMarkers) k.remove();
                    for (Polyline t : (Set<Polyline>) recordingLines) t.remove();
                    recordingMarkers.clear();
                    recordingLines.clear();
                    recordingSession.waypoints.clear();
                    recordingSession.routes.clear();
                    // A new recording always starts with exactly one empty route.
                    recordingSession.routes.add(new ItemList());
                }
                recording = true;
                ToastHelper.makeStyledToast(MapsActivity2.this,
                        getString(id.isEmpty() ? R.string.recording_started : R.string.recording_resumed),
                        Toast.LENGTH_SHORT).show();
                updateFavoriteIcon(recording);
                File subdir = DirectoryUtils.getOrCreateDirectory(appDirectory, getString(R.string.gpx_folder));
                // The recording file is registered only when the subdirectory is available.
                if (subdir != null) {
                    cachedFiles.put(liveRecordingPath(), getString(R.string.live_recording_name) + getString(R.string.live_recording_suffix));
                }
            }
        } catch (RemoteException ex) {
            Log.d("Hello", String.valueOf(ex.getMessage()));
        }

    }

    /**
     * AlertDialog creates its buttons only when shown, so this must run after show. Listeners set
     * directly on the buttons do not dismiss the dialog, so each handler decides that itself.
     */
    private void setupDialogButtons(AlertDialog dialog, View view, EditText edit,
                                    boolean showProgress, DialogInterface di) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onSaveDialogClick(view, edit, dialog, showProgress, v));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> dismissDialog(dialog, v));
    }

    /**
     * File work runs on a background thread, and the map is changed only on the UI thread. A
     * content: URI is first copied into an app subdirectory, while a plain path is used where it
     * is.
     */
    private void loadMbtiles(String file) {
        if (appDirectory == null) {
            ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.no_app_folder), Toast.LENGTH_LONG).show();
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
                mbtilesOverlays.put(key, googleMap.addTileOverlay(
                        new TileOverlayOptions().tileProvider(mbtiles).zIndex(-1f).transparency(nextTransparency())));
                // mbtilesIds is keyed by the string as given, whether URI or path, not by the copied
                // file's path.
                mbtilesIds.put(path, key);
                mbtilesDatabases.put(key, mbtiles.getDatabase());
                ToastHelper.makeStyledToast(MapsActivity2.this, name + " " + getString(R.string.file_opened), Toast.LENGTH_LONG).show();
                Log.d("Hello", "opened mbtiles:" + mbtilesIds.size() + "," + path);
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
                        File subdir = DirectoryUtils.getOrCreateDirectory(appDirectory, getString(R.string.maps_folder));
                        File copiedFile = new File(subdir, destName);
                        // An existing copy is replaced. If it cannot be deleted, targetName stays
                        // empty and openTiles reports the failure.
                        if (copiedFile.exists() && !copiedFile.delete())
                            throw new Exception("can't remove existed file while coping");
                        if (DirectoryUtils.copy((FileInputStream) MapsActivity2.this.getContentResolver().openInputStream(Uri.parse(file)), copiedFile)) {
                            targetName = copiedFile.getPath();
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
                ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.needs_edit_rights), Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (!weatherOptions.isEmpty()) showMapChoiceDialog();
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
                                    new StringReader(mapsXmlSnapshot));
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
                            // the next subscription appends to the file as saved now
                            mapsXmlSnapshot = ObreDorConverter.toXmlString(doc);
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
                                float transparency, float zIndex, boolean sample) {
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
            int screenWidth = dm.widthPixels;
            float maxSize = Runtime.getRuntime().maxMemory();
            float totalSize = Runtime.getRuntime().totalMemory();
            float freeSize = Runtime.getRuntime().freeMemory();
            Log.d("Hello", "maxMemory:" + maxSize +
                    " totalMemory:" + totalSize + " freeMemory:" + freeSize);
            float availableSize = (maxSize - (totalSize - freeSize)) / 4.0f;

            if (options.outWidth > screenWidth) {
                scale = Math.round((float) options.outWidth / (float) screenWidth);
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
            Log.d("Hello", "resample scale:" + options.outWidth + "," + screenWidth +
                    "," + ((float) options.outWidth / (float) screenWidth) +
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
                    .transparency(transparency)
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
    private boolean tryLoadCachedMap(Element chosen, String mapId, String submapId,
                                     String key, String url, LatLngBounds bounds,
                                     String prefKey, float transparency,
                                     int zIndex, boolean downsample, boolean allowDownload,
                                     SharedPreferences.Editor editor) {
        boolean unavailable = false;
        Log.d("Hello", String.format("try to loading %s:%s", key, url));

        File file = httpClient.getCachedFile(url);
        if (file != null) {
            GroundOverlay layer = decodeTile(bounds, file, transparency, zIndex, downsample);
            if (layer != null) {
                Log.d("Hello", String.format("%s map cached from %s", key, url));
                layerRegistry.put(key,
                        Integer.parseInt(submapId),
                        layer);
                if (key.equals("base")) {
                    String title = getString(R.string.webname) + ":" +
                            chosen.getAttribute("name");
                    ((TextView) findViewById(R.id.curveTitle)).setText(title);
                }
            } else {
                editor.putBoolean(prefKey, false);

                ToastHelper.makeStyledToast(this,
                        getString(R.string.error_cache_img), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!allowDownload) {
                editor.putBoolean(prefKey, false);
                unavailable = true;
            } else if (!key.equals("refer")) {
                ToastHelper.makeStyledToast(this, getString(R.string.wait_cache), Toast.LENGTH_SHORT).show();
                downloadMapLayer(url, mapId, submapId, 0, key, chosen.getAttribute("name"),
                        bounds, true, transparency, zIndex);
            }
        }
        return unavailable;
    }

    public static void onPermissionResult(MapsActivity2 activity, Boolean result) {
        activity.setupGarlaroDir(result);
    }

    // the live file of the recording, as the tracking service writes it
    private String liveRecordingPath() {
        return FusedGpsTrackerService.recordingFilePath;
    }

    private void startCountdownAndRefresh() {
        Countdown.start(this, 10000L, 500L);
        ToastHelper.makeStyledToast(this, getString(R.string.refreshing), Toast.LENGTH_SHORT).show();
        refreshMaps();
    }

    /**
     * Show the map with the given id. A map missing from the local document is
     * fetched from the server and added to it first.
     */
    private void openMap(int mapId) {
        Document document = this.mapDocument;
        if (document != null && document.getDocumentElement() != null) {
            String loadingText = getString(R.string.opening_map);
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
                    String subscribeText = getString(R.string.subscribe_offer);
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.setText(subscribeText);
                    } else {
                        (snackbar = Snackbar.make(touchOverlay, subscribeText, Snackbar.LENGTH_INDEFINITE)).show();
                    }
                    snackbar.setAction(R.string.subscribe, view -> onSubscribeAction(mapId, view));
                }
                goToMap(String.valueOf(mapId));
                fetchOverlays(keepSourceId, 7);
                return;
            }
            String host = getString(R.string.webpage);
            String separator = File.separator;
            int sourceToKeep = keepSourceId;
            httpClient.ajax("https://" + host + separator + getString(R.string.maps_folder) + separator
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
                                Element map = (Element) root.appendChild(MapsActivity2.this.mapDocument.createElement("map"));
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
                                    String subscribeText = MapsActivity2.this.getString(R.string.subscribe_offer);
                                    if (MapsActivity2.this.snackbar != null && MapsActivity2.this.snackbar.isShown()) {
                                        MapsActivity2.this.snackbar.setText(subscribeText);
                                    } else {
                                        MapsActivity2.this.snackbar = Snackbar.make(MapsActivity2.this.touchOverlay,
                                                subscribeText, Snackbar.LENGTH_INDEFINITE);
                                        MapsActivity2.this.snackbar.show();
                                    }
                                    MapsActivity2.this.snackbar.setAction(R.string.subscribe, view -> onSubscribeAction(mapId, view));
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

    /**
     * Sends the user name, password, the guid as serial and any known session id. The result is
     * handled in the callback.
     */
    private void login(String username, String password,boolean showProgress) {
        final ProgressBar progressBar = findViewById(R.id.main_progress);

        // Touch input is blocked for the whole request. The callback clears the flag under the
        // same showProgress condition, so setting and clearing always pair up.
        if(showProgress) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        HashMap params = new HashMap();
        params.put("user", username);
        params.put("pwd", password);
        params.put("serial", guid);
        // The session id is sent only when one is known; an empty one is left out.
        if(!sessionId.isEmpty())
            params.put("sid",sessionId);
        String url = "https://" + getString(R.string.map_server_host) + getString(R.string.authorize_path) + "/connect/authorize";

        httpClient.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject reply, AjaxStatus status) {
                if(showProgress) {
                    progressBar.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }

                if (reply == null) {
                    Log.d("Hello","error occurred while login to garlaro,timeout or network error");
                    ToastHelper.makeToast(MapsActivity2.this,R.string.login_failed_no_connection,Toast.LENGTH_LONG).show();
                } else {
                    try {
                        if (!reply.getBoolean("succ")) {
                            Log.d("Hello", reply.getString("msg"));
                            // A refused login opens the credentials dialog again with the same
                            // showProgress setting.
                            showLoginDialog(showProgress);
                        } else {
                            //success
                            String mapXml = reply.getString("xml");
                            Log.d("Hello", "map data from network:" + mapXml);

                            if (myLocationMarker != null && myLocationMarker.isVisible()) {
                                updateUserMarkerIcon(myLocationMarker);
                            }

                            // An empty xml string still counts as success but loads nothing.
                            if(!mapXml.isEmpty()) {
                                loadMapXml(mapXml, showProgress);
                            }
                        }

                    } catch (JSONException jexception) {
                        Objects.requireNonNull(jexception.getMessage());
                        Log.d("Hello", jexception.getMessage());
                    }
                }
            }
        });
    }

    private void downloadItem(String downloadFile, String targetDirectory) {
        if (downloadFile.isEmpty()) {
            ToastHelper.makeStyledToast(this,"downloadFile is empty",Toast.LENGTH_LONG).show();
            return;
        }
        // The name is everything after the last slash. A URL ending in "/" gives an empty name and
        // is rejected.
        String fileName = downloadFile.substring(downloadFile.lastIndexOf("/") + 1);
        if (fileName.isEmpty()) {
            ToastHelper.makeStyledToast(this,"downloadFile is empty",Toast.LENGTH_LONG).show();
            return;
        }
        if (downloadManager == null) {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadFile));
        // zip files with a target directory go to the app's external files folder,
        // everything else to the public download folder
        boolean useAppFiles = fileName.substring(fileName.lastIndexOf(".") + 1).equals("zip") && !targetDirectory.isEmpty();
        // The extension check is case-sensitive, so "area.ZIP" goes to the public folder. With no
        // dot the whole name is compared, so a file named just "zip" counts as a zip.
        if (!useAppFiles) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        } else {
            request.setDestinationInExternalFilesDir(this, null, fileName);
        }
        // downloadId holds only the latest enqueued download, and a second call replaces it.
        // onStarted fires before polling begins.
        downloadId = downloadManager.enqueue(request);
        downloadListener.onStarted();
        // The poller gets the same destination choice and target folder that were used for the
        // request.
        new Thread(() -> pollDownloadProgress(useAppFiles, targetDirectory, downloadFile)).start();
    }

    private void onPresetMapTypeSelected(int currentIndex, List list, DialogInterface dialogInterface, int which)
    {
        // Picking the entry that is already current changes nothing and leaves the dialog open.
        if (currentIndex == which)
            return;

        dialogInterface.dismiss();
        String chosenMapType = list.get(which).toString();
        // The choice is stored under presetMapType only when changeMapType accepts it.
        if (changeMapType(chosenMapType)) {
            defaultLayerName = chosenMapType;
            SharedPreferences s = getSharedPreferences("cc.garlaro.garlaro11.prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = s.edit();
            editor.putString("presetMapType", defaultLayerName);
            editor.apply();
        }
    }

    private String describeDistance(JSONObject jobj) {

        String msgStr = "";
        try {
            if (jobj.has("distance")) {
                double distance = jobj.getDouble("distance");
                // Below 1000 the distance is truncated to a whole number. From 1000 on, it is
                // divided by 1000 and truncated to one decimal. For example, 1234.5 gives "~1.2"
                // and 999.9 gives "~999", each followed by its unit string.
                msgStr += "~" + (distance < 1000.0 ? ((int) distance) + getString(R.string.unit_m)
                        : ((float) ((int) (distance / 100)) / 10.0f + getString(R.string.unit_km)));
            }

            // isNull is also true for a missing key, and an elevation of exactly 0 is left out.
            if (!jobj.isNull("ele")) {
                int altitude = jobj.getInt("ele");

                if (altitude != 0) {
                    msgStr += " (H" + altitude + "m)";
                }
            }

        } catch (JSONException jexception) {
            Objects.requireNonNull(jexception.getMessage());
            Log.d("Hello", jexception.getMessage());
        }

        return msgStr;
    }

    public static void loadMapFromUri(MapsActivity2 self, Uri uri) {
        self.loadMapFile(uri);
    }


    private void showConfirmDialog() {
        final ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.AlertDialogStyle);
        new AlertDialog.Builder(wrapper)
                .setMessage(R.string.confirm_exit_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> confirmExit(wrapper, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void toggleKmlLayers(KmlLayer layer, boolean checked, boolean loadMap, List labelMarkers, List dirMarkers) {
        if (layer == null) {
            Log.d("Hello", "ToggleKmlLayer kmllayer is null");
            return;
        }
        // Only checked with loadMap adds, and only unchecked without loadMap removes. The other
        // two combinations do nothing.
        if (checked) {
            if (loadMap) {
                try {
                    // The KML layer is added before the info window adapter. An exception anywhere in
                    // this block is only logged, so some overlays may stay hidden.
                    layer.addLayerToMap();
                    googleMap.setInfoWindowAdapter(infoWindowAdapter);
                    if (labelMarkers != null) {
                        for (int i = 0; i < labelMarkers.size(); i++) {
                            Marker overlay = (Marker)labelMarkers.get(i);
                            overlay.setVisible(true);
                        }
                    }
                    if(dirMarkers != null) {
                        for (int i = 0; i < dirMarkers.size(); i++) {
                            Marker overlay = (Marker)dirMarkers.get(i);
                            overlay.setVisible(true);
                        }
                    }

                    Log.d("Hello", "addOpenedLayerToMap");
                } catch (Exception e) {
                    Objects.requireNonNull(e.getMessage());
                    Log.d("Hello", e.getMessage());
                }
            }
        } else if (!loadMap) {
            // Unlike the add path, exceptions while removing are not caught here.
            layer.removeLayerFromMap();
            if (labelMarkers != null) {
                for (int i = 0; i < labelMarkers.size(); i++) {
                    Marker overlay = (Marker)labelMarkers.get(i);
                    overlay.setVisible(false);
                }
            }
            if (dirMarkers != null) {
                for (int i = 0; i < dirMarkers.size(); i++) {
                    Marker overlay = (Marker)dirMarkers.get(i);
                    overlay.setVisible(false);
                }
            }
            Log.d("Hello", "removeOpenedLayerFromMap");
        }
    }

    // Finds the waypoint of the overlay in the GPX document and opens a dialog to edit its name and description.
    private void showEditPointDialog(int eventTime, Marker overlay) {
        XPath path = XPathFactory.newInstance().newXPath();
        // The time is written in UTC with a literal Z, so it has to match the wpt time text
        // character for character.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // eventTime is in seconds. The 1000L makes the product a long, because int milliseconds
        // would overflow past about 2,147,483 seconds.
        String time = dateFormat.format(new Date(eventTime * 1000L));
        // Coordinates keep at most six decimals and drop trailing zeros; for example, 48.1000000
        // becomes "48.1". They use a dot whatever the locale. The XPath compares them as strings,
        // so the wpt lat and lon attributes must be written the same way.
        NumberFormat numberFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
        String lat = numberFormat.format(overlay.getPosition().latitude);
        String lon = numberFormat.format(overlay.getPosition().longitude);
        Node node;
        try {
            node = (Node) path.evaluate("//wpt[@lat = '" + lat + "' and @lon = '" + lon + "' and ./time ='" + time + "']",
                    kmlDocument, XPathConstants.NODE);
        } catch (Exception e) {
            Objects.requireNonNull(e.getMessage());
            Log.d("Hello", e.getMessage());
            node = null;
        }
        // When no waypoint matches, or the XPath fails, no dialog is shown.
        if (node == null) {
            return;
        }
        Element element = (Element) node;
        // Appending a missing desc changes kmlDocument itself, even if the dialog is cancelled
        // afterwards.
        NodeList descNodes = element.getElementsByTagName("desc");
        // a waypoint without desc element gets an empty one
        String descJson = ((Element) (descNodes.getLength() > 0 ? descNodes.item(0)
                : element.appendChild(kmlDocument.createElement("desc")))).getTextContent();

        // An empty or invalid desc text makes new JSONObject throw. Values read before a failure
        // are kept, and the rest stay at these defaults: empty text, zero length and angle,
        // anchored at start, public.
        String desc = "";
        float length = 0.0F;
        float angle = 0.0F;
        boolean anchorAtStart = true;
        boolean isPublic = true;
        try {
            JSONObject jobj = new JSONObject(descJson);
            desc = jobj.has("desc") ? jobj.getString("desc") : "";
            length = jobj.has("length") ? (float) jobj.getDouble("length") : 0.0F;
            angle = jobj.has("angle") ? (float) jobj.getDouble("angle") : 0.0F;
            anchorAtStart = !jobj.has("anchorStart") || jobj.getBoolean("anchorStart");
            isPublic = !jobj.has("isPublic") || jobj.getBoolean("isPublic");
        } catch (JSONException jexception) {
            Objects.requireNonNull(jexception.getMessage());
            Log.d("Hello", jexception.getMessage());
        }

        // canEdit is read only after updateNetworkState(false) has run. A public point with
        // retryCount above zero and no edit right gets a toast instead of the dialog.
        if (isPublic && retryCount > 0) {
            updateNetworkState(false);
            if (!canEdit) {
                ToastHelper.makeStyledToast(this, getString(R.string.public_waypoint_offline), Toast.LENGTH_LONG).show();
                return;
            }
        }

        NodeList nameNodes = element.getElementsByTagName("name");
        String name;
        if (nameNodes.getLength() > 0) {
            name = nameNodes.item(0).getTextContent();
        } else {
            name = "";
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_pointer, findViewById(R.id.mapDialog));
        EditText nameText = view.findViewById(R.id.edit_pointer_name);
        nameText.setText(name);
        EditText descText = view.findViewById(R.id.edit_pointer_desc);
        descText.setText(desc);
        RadioButton publicButton = view.findViewById(R.id.landmark_public);
        RadioButton privateButton = view.findViewById(R.id.landmark_private);
        ((LinearLayout) view.findViewById(R.id.placeA_label).getParent()).setVisibility(View.GONE);
        // While retryCount is above zero, the public option cannot be chosen. A point that is
        // already public still shows it checked.
        if (retryCount > 0) {
            publicButton.setEnabled(false);
        }
        if (isPublic) {
            publicButton.setChecked(true);
        } else {
            privateButton.setChecked(true);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.edit_waypoint_title))
                .setView(view)
                .setPositiveButton(getString(R.string.button_ok), null)
                .setNeutralButton(getString(R.string.button_cancel), (dialogInterface, which) -> onDialogCancel(dialogInterface, which))
                .create();
        PointEditListener showListener = new PointEditListener(this, dialog, view, overlay, nameText, name, isPublic,
                lat, lon, eventTime, descText, element, length, angle, anchorAtStart);
        // The listener is set before show(), so it is in place when the dialog first appears.
        dialog.setOnShowListener(showListener);
        dialog.show();
    }

    private void onItemClicked(AlertDialog dialog, AdapterView parent, View view, int which, long id) {
            dialog.dismiss();
            JSONObject jobj = (JSONObject) downloadItems.get(which);
            if (jobj.has("ItemInfo")) {
                String msgstr = "";
                String downloadFile = jobj.optString("ItemInfo","");
                String itemType = jobj.optString("ItemType","");
                // The dialog is dismissed first, so items with no ItemInfo, or an empty one, just
                // close it.
                if (!downloadFile.isEmpty()) {

                    List downloadItemList = Arrays.asList("map", "track", "dem", "style");
                    if (downloadItemList.contains(itemType)) {

                        if (appDirectory == null) {
                            ToastHelper.makeStyledToast(this,"Garlaro Directory not created",Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A track uses one string resource as its folder. Map, dem and style use
                        // another: dem and style add a subfolder named after the type, and map
                        // adds nothing because msgstr is empty.
                        String subFolder = itemType.equals("track") ? getString(R.string.gpx_folder) : (getString(R.string.maps_folder) + (itemType.equals("dem") || itemType.equals("style") ? (File.separator + itemType) : msgstr));
                        File targetFolder = DirectoryUtils.getOrCreateDirectory(appDirectory, subFolder);
                        if (targetFolder == null) {
                            ToastHelper.makeStyledToast(this,"Garlaro Map Directory not created",Toast.LENGTH_LONG).show();
                            return;
                        }

                        downloadItem(downloadFile, targetFolder.getPath());
                    }
                    else if (itemType.equals("link")) {
                        // A link item is opened with a view intent instead of being downloaded.
                        Uri uri = Uri.parse(downloadFile);
                        Intent in = new Intent(Intent.ACTION_VIEW, uri);
                        viewLinkLauncher.launch(in);
                    }
                    else {
                        ToastHelper.makeStyledToast(this,"unknown item attribute:" + itemType,Toast.LENGTH_LONG).show();
                    }
                }
            }
    }

    /**
     * Re-centres each visible submap layer of the selected map element, using two control points
     * chosen near latLng. It returns quietly when the document, selected id, element or its bound
     * is missing.
     */
    private void fitSubmapBounds(LatLng latLng) {
        NodeList submapNodes;
        if (this.mapDocument == null)
        {
            return;
        }

        // get the selected map element
        if (this.mapDocument.getDocumentElement() == null)
        {
            return;
        }
        if (this.currentMapId.isEmpty()) {
            return;
        }
        Element selectedElement = this.mapDocument.getElementById(this.currentMapId);
        if (selectedElement == null) {
            return;
        }
        try {
            // Only child elements that contain a ctrls element take part.
            submapNodes = (NodeList) this.xPath.evaluate("*[ctrls]", selectedElement, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            Objects.requireNonNull(e.getMessage());
            Log.d("Hello", e.getMessage());
            submapNodes = null;
        }
        if (submapNodes == null) {
            return;
        }

        String selectedBoundAttr = selectedElement.getAttribute("bound");
        LatLngBounds selectedBound = null;
        if (!selectedBoundAttr.isEmpty()) {
            String[] boundValueStrs = selectedBoundAttr.split(",");
            if (boundValueStrs.length == 4) {
                // The bound attribute is read as north,west,south,east: "50,8,49,9" gives
                // southwest (49, 8) and northeast (50, 9). Any count other than four values leaves
                // the bound null, and the method returns.
                selectedBound = new LatLngBounds(new LatLng(Double.parseDouble(boundValueStrs[2]), Double.parseDouble(boundValueStrs[1])), new LatLng(Double.parseDouble(boundValueStrs[0]), Double.parseDouble(boundValueStrs[3])));
            }
        }

        if (selectedBound == null) {
            return;
        }

        Element ctrlPoint2 = null;
        int submapCount = submapNodes.getLength();


        for (int i = 0; i < submapCount; i++) {
            Element submapElement = (Element) submapNodes.item(i);
            String strEleId = submapElement.getAttribute("id");
            // An id is one type letter followed by a number. For example, "c12" looks up layer
            // "custom" with 12. Letters other than c, m and r are logged and skipped, and ids
            // shorter than two characters are ignored.
            if (strEleId.length() >= 2) {
                strEleId = strEleId.substring(1);
                String strEleType = submapElement.getAttribute("id").substring(0, 1);
                String attrLayerName = "";
                switch (strEleType) {
                    case "c":
                        attrLayerName = "custom";
                        break;
                    case "m":
                        attrLayerName = "source";
                        break;
                    case "r":
                        attrLayerName = "refer";
                        break;
                }
                Log.d("Hello", "submap:" + strEleId + " " + strEleType + " " + attrLayerName);
                if (!attrLayerName.isEmpty()) {
                    // The rest of the id must be an integer, or Integer.parseInt throws
                    // NumberFormatException out of this method.
                    int layerId = Integer.parseInt(strEleId);
                    GroundOverlay mapViewerLayer = (GroundOverlay) layerRegistry.get(attrLayerName, layerId);
                    if (mapViewerLayer != null && mapViewerLayer.isVisible()) {
                        Element ctrlsNode = (Element) submapElement.getElementsByTagName("ctrls").item(0);
                        String widthStr = ctrlsNode.getAttribute("width");
                        String heightStr = ctrlsNode.getAttribute("height");
                        // Width and height must be present and non-zero. At least three pt control
                        // points are needed before any re-centring is tried.
                        if (widthStr.isEmpty() || heightStr.isEmpty() || widthStr.equals("0") || heightStr.equals("0")) {
                            continue;
                        } else {
                            NodeList ctrlPoints = ctrlsNode.getElementsByTagName("pt");
                            if (ctrlPoints.getLength() >= 3) {
                                String eleBoundAttr = submapElement.getAttribute("bound");
                                LatLngBounds eleBound = null;
                                if (!eleBoundAttr.isEmpty()) {
                                    String[] eleBoundValueStrs = eleBoundAttr.split(",");
                                    if (eleBoundValueStrs.length == 4) {
                                        // This uses the same north,west,south,east order as the
                                        // selected element's bound. An element without a usable
                                        // bound of its own falls back to the selected element's
                                        // bound.
                                        eleBound = new LatLngBounds(new LatLng(Double.parseDouble(eleBoundValueStrs[2]), Double.parseDouble(eleBoundValueStrs[1])), new LatLng(Double.parseDouble(eleBoundValueStrs[0]), Double.parseDouble(eleBoundValueStrs[3])));
                                    }
                                }
                                if (eleBound == null) {
                                    eleBound = selectedBound;
                                }
                                // Only a location inside the element's bound moves its layer.
                                if (eleBound.contains(latLng)) {
                                    // index of each control point and its distance to the given location
                                    double[][] distance = new double[ctrlPoints.getLength()][2];
                                    for (int j = 0; j < ctrlPoints.getLength(); j++) {
                                        Element ctrlPoint = (Element) ctrlPoints.item(j);
                                        // Column 0 keeps the original index, so each row can still
                                        // be mapped back to its pt element after sorting.
                                        distance[j][0] = j;
                                        distance[j][1] = SphericalUtil.computeDistanceBetween(latLng, new LatLng(Double.parseDouble(ctrlPoint.getAttribute("lat")), Double.parseDouble(ctrlPoint.getAttribute("lon"))));
                                        Log.d("Hello", "distance of control point:" + distance[j][1]);
                                    }
                                    Arrays.sort(distance, (a, b) -> compareSecondCoord(a, b));
                                    // After sorting, row 0 supplies the first control point. The
                                    // later rows are tried in order for the second.
                                    Element ctrlPoint1 = (Element) ctrlPoints.item((int) distance[0][0]);
                                    int x1 = Integer.parseInt(ctrlPoint1.getAttribute("x"));
                                    int y1 = Integer.parseInt(ctrlPoint1.getAttribute("y"));
                                    int k;
                                    // the second control point has to lie at least 5 pixels away from the first on both axes
                                    for (k = 1; k < distance.length; k++) {
                                        ctrlPoint2 = (Element) ctrlPoints.item((int) distance[k][0]);
                                        int x2 = Integer.parseInt(ctrlPoint2.getAttribute("x"));
                                        int y2 = Integer.parseInt(ctrlPoint2.getAttribute("y"));
                                        if (Math.abs(x1 - x2) >= 5 && Math.abs(y1 - y2) >= 5) {
                                            break;
                                        }
                                    }
                                    // k equals distance.length when no point passed the 5-pixel
                                    // test, and then nothing changes. If both chosen points
                                    // already carry selected="1", the pair is unchanged and the
                                    // layer is not moved again.
                                    if (k != distance.length && (!ctrlPoint1.getAttribute("selected").equals("1")
                                            || !ctrlPoint2.getAttribute("selected").equals("1"))) {

                                        // Exactly the two chosen points end up with selected="1",
                                        // and the attribute is removed from all the others. This
                                        // is what lets the next call tell whether the pair
                                        // changed.
                                        for (int l = 0; l < ctrlPoints.getLength(); l++) {
                                            if (l != ((int) distance[0][0]) && l != ((int) distance[k][0])) {
                                                ((Element) ctrlPoints.item(l)).removeAttribute("selected");
                                            } else {
                                                ((Element) ctrlPoints.item(l)).setAttribute("selected", "1");
                                            }
                                        }


                                        // The x/y pairs are image pixels and the lon/lat pairs are
                                        // map coordinates. CoordPair keeps its first argument in
                                        // coordX and its second in coordY, so lon is coordX and
                                        // lat is coordY.
                                        CoordPair pixel1 = new CoordPair(ctrlPoint1.getAttribute("x"), ctrlPoint1.getAttribute("y"));
                                        CoordPair pixel2 = new CoordPair(ctrlPoint2.getAttribute("x"), ctrlPoint2.getAttribute("y"));
                                        CoordPair geo1 = new CoordPair(ctrlPoint1.getAttribute("lon"), ctrlPoint1.getAttribute("lat"));
                                        CoordPair geo2 = new CoordPair(ctrlPoint2.getAttribute("lon"), ctrlPoint2.getAttribute("lat"));
                                        int imgWidth = Integer.parseInt(widthStr);
                                        int imgHeight = Integer.parseInt(heightStr);

                                        LatLngBounds newBound = computeBounds(pixel1, pixel2, geo1, geo2, imgWidth, imgHeight);
                                        // A null result leaves the layer's centre as it was.
                                        if (newBound != null) {
                                            Log.d("Hello", "new bound:" + newBound);
                                            mapViewerLayer.setPosition(newBound.getCenter());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private String readOverlayFile(File file, String submapId, LatLngBounds bounds, String layerKey) {
        try {
            return readOverlayStream(new FileInputStream(file), submapId, bounds, layerKey);
        } catch (Exception e) {
            String err = e.getMessage();
            Objects.requireNonNull(err);
            Log.d("Hello", err);
            return "";
        }
    }

    private LatLng lastTrackPoint(Document d) {
        Element ele = null;
        LatLng loc = null;

        try {
            // Last point of the last segment across all tracks. Returns null when there is none or
            // evaluation fails. lat and lon must be numeric.
            ele = (Element) xPath.evaluate("(//trk/trkseg/trkpt)[last()]", d, XPathConstants.NODE);
        } catch (Exception e) {
            String err = e.getMessage();
            Objects.requireNonNull(err);
            Log.d("Hello", err);
        }

        if (ele != null) {
            loc = new LatLng(Double.parseDouble(ele.getAttribute("lat")), Double.parseDouble(ele.getAttribute("lon")));
        }

        return loc;
    }

    private static void showFileInfo(TextView view, CheckBox checkBox, File file) {
        view.setText(file.getAbsolutePath());
        // The checkbox becomes usable only after a file is chosen.
        checkBox.setEnabled(true);
    }

    private void moveCamera(LatLng latLng) {
        GoogleMap map = this.googleMap;
        // Does nothing until the map is ready.
        if (map == null) {
            return;
        }
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    private void moveCameraZoom(LatLng latLng, float zoom) {
        GoogleMap map = this.googleMap;
        if (map == null) {
            return;
        }
        CameraUpdate cu = CameraUpdateFactory.newLatLng(latLng);
        map.moveCamera(cu);
        map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    private void onDialogChoice(DialogInterface dialog, int which) {
        // Picking the layer already shown does nothing and leaves the dialog open.
        if (this.selectedWeatherIndex == which) {
            return;
        }
        dialog.dismiss();
        switchWeatherLayer(which);
    }

    // overlayType bits: 1 local maps, 2 topics, 4 custom pointers
    private void fetchOverlays(int mapid, final int overlayType) {
        // Nothing is requested below zoom 12 or before the map exists.
        if (this.googleMap != null && !(this.zoomLevel < 12.0F)) {
            // Requests go out only when this setting reads exactly "on".
            String nearbyState = (String) this.httpClient.id(R.id.button_nearby).getTag();
            if (nearbyState.equals("on")) {
                CameraPosition cameraPosition = this.googleMap.getCameraPosition();
                // The center is taken from the camera only on the first call and reused after
                // that.
                if (this.center == null) {
                    this.center = cameraPosition.target;
                }

                // Snaps the center to a grid of 5.1° latitude by 5.625° longitude. Floor rounds
                // toward negative infinity: lat 47.3 gives floor(9.27) × 5.1 ≈ 45.9, lon -122.3
                // gives -22 × 5.625 = -123.75.
                float latZone = (float) Math.floor(this.center.latitude / 5.1F) * 5.1F;
                float lonZone = (float) Math.floor(this.center.longitude / 5.625F) * 5.625F;
                LatLngBounds visibleBounds = this.googleMap.getProjection().getVisibleRegion().latLngBounds;
                LatLng southwest = visibleBounds.southwest;
                LatLng northeast = visibleBounds.northeast;
                // bounds are sent and received as north,west,south,east
                ArrayList list = new ArrayList();
                Object boundsString;
                list.add(northeast.latitude);
                list.add(southwest.longitude);
                list.add(southwest.latitude);
                list.add(northeast.longitude);
                boundsString = TextUtils.join(",", list.toArray());
                Log.d("Hello", boundsString + "," + latZone + "," + lonZone + "," + this.zoomLevel);
                // The requests below send these params; custom pointers send a copy with guid and
                // uid, as the earlier requests may still be reading theirs.
                Map params = new HashMap();
                params.put("bound", boundsString);
                params.put("zLat", latZone);
                params.put("zLng", lonZone);
                params.put("zoom", this.zoomLevel);
                if (this.showLocalMaps && (overlayType & 1) == 1) {
                    this.httpClient.ajax("https://" + this.getString(R.string.map_server_host) + File.separator + this.getString(R.string.maps_folder) + File.separator + "connect/MapsOverlaps/0", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject response, AjaxStatus status) {
                            if (response != null) {
                                MapsActivity2.this.setOnline(true);
                                try {
                                    if (response.getBoolean("succ")) {
                                        Log.d("Hello", "getLM:" + response);

                                        JSONArray nearbyMaps = response.getJSONArray("data");
                                        // currentMapId must be empty, meaning no selection and
                                        // sent as 0, or a decimal integer.
                                        int selectedID = MapsActivity2.this.currentMapId.isEmpty() ? 0 : Integer.parseInt(MapsActivity2.this.currentMapId);
                                        MapsActivity2.this.overlays.removeStaleOverlays(nearbyMaps, selectedID);

                                        // True only when bounds is set and its check against the
                                        // current center fails. The auto-switch below uses it.
                                        boolean centerOutsideBounds = MapsActivity2.this.bounds != null && !MapsActivity2.this.bounds.contains(MapsActivity2.this.center);
                                        // Both lists are rebuilt together on every response, so
                                        // index n of nearbyMapIds is the id of row n in nearbyMapRows.
                                        MapsActivity2.this.nearbyMapIds.clear();
                                        MapsActivity2.this.nearbyMapRows.clear();
                                        int switchId = -1;
                                        for (int i = 0; i < nearbyMaps.length(); ++i) {
                                            JSONObject marker = null;
                                            int id = 0;
                                            String mapUrl = "";
                                            String mapName = "";
                                            String byline = "";
                                            String gpsTrack = "";
                                            LatLng coord = null;
                                            LatLngBounds bound = null;
                                            // A bad entry leaves bound null and is skipped below.
                                            // Only JSONException is caught here, so id must be
                                            // numeric.
                                            try {
                                                marker = nearbyMaps.getJSONObject(i);
                                                id = Integer.parseInt(marker.getString("id"));
                                                mapUrl = marker.isNull("url") ? "" : marker.getString("url");
                                                mapName = marker.isNull("name") ? "" : marker.getString("name");

                                                byline = marker.isNull("author_name") ? "" : marker.getString("author_name");
                                                gpsTrack = marker.isNull("gpstrack") ? "" : marker.getString("gpstrack");

                                                String boundText = marker.isNull("bound") ? "" : marker.getString("bound");
                                                if (!boundText.isEmpty()) {
                                                    String[] vlist = boundText.split(",");
                                                    if (vlist.length == 4) {
                                                        // Server bounds use the same north,west,south,east
                                                        // order: southwest is (vlist[2], vlist[1]) and
                                                        // northeast is (vlist[0], vlist[3]).
                                                        bound = new LatLngBounds(new LatLng(Double.parseDouble(vlist[2]), Double.parseDouble(vlist[1])), new LatLng(Double.parseDouble(vlist[0]), Double.parseDouble(vlist[3])));
                                                        // Marker sits at the midpoint, computed in float:
                                                        // "50,10,48,12" gives (49, 11).
                                                        coord = new LatLng((double) ((Float.parseFloat(vlist[0]) + Float.parseFloat(vlist[2])) / 2.0F), (double) ((Float.parseFloat(vlist[1]) + Float.parseFloat(vlist[3])) / 2.0F));
                                                    }
                                                }
                                            } catch (JSONException err) {
                                                String errm = err.getMessage();
                                                Objects.requireNonNull(errm);
                                                Log.d("Hello", errm);
                                            }

                                            // Entries without a four-part bound and the currently
                                            // selected map are never listed.
                                            if (bound != null && (MapsActivity2.this.currentMapId.isEmpty() || Integer.parseInt(MapsActivity2.this.currentMapId) != id)) {
                                                // When auto-switch is on, takes the first eligible
                                                // entry if nothing is selected, or entry 0 when the
                                                // center check failed. break leaves the lists
                                                // holding only the entries before it.
                                                if (MapsActivity2.this.autoSwitchMap && (MapsActivity2.this.currentMapId.isEmpty() || i == 0 && centerOutsideBounds)) {
                                                    switchId = id;
                                                    break;
                                                }

                                                // Markers are created once per id. An id already
                                                // present keeps its old marker.
                                                if (MapsActivity2.this.overlays.markersByKey.indexOfKey(id) < 0) {
                                                    boolean myMap = false;
                                                    // loadMapLayer runs only for the requested mapid.
                                                    // Its result picks 1.0 instead of 0.5 in the last
                                                    // builder call.
                                                    if (mapid > 0) {
                                                        if (id == mapid) {
                                                            myMap = MapsActivity2.this.loadMapLayer(id, mapUrl, gpsTrack, bound);
                                                        }
                                                    }

                                                    // Title has the form "id.name", for example "42.Lake
                                                    // trail".
                                                    Marker mapMarker = MapsActivity2.this.googleMap.addMarker((new MarkerOptions()).position(coord).title(id + "." + mapName).snippet(byline).icon(BitmapDescriptorFactory.fromResource(R.drawable.nearby_map_marker)).anchor(0.5F, 0.5F).alpha(myMap ? 1.0F : 0.5F));
                                                    if (mapMarker != null) {
                                                        mapMarker.setVisible(MapsActivity2.this.showLocalMaps);
                                                        MapsActivity2.this.overlays.mapIdByMarkerId.put(mapMarker.getId(), id);
                                                        marker.put("marker", mapMarker);
                                                    }

                                                    MapsActivity2.this.overlays.markersByKey.put(id, marker);
                                                }

                                                // Limits on the raw index, so skipped entries still
                                                // use up some of the 10 slots.
                                                if (i < 10) {
                                                    JSONObject nearbyMapRow = new JSONObject();
                                                    nearbyMapRow.put("ItemName", mapName + (byline.isEmpty() ? "" : " - " + byline));
                                                    MapsActivity2.this.nearbyMapIds.add(id);
                                                    MapsActivity2.this.nearbyMapRows.add(nearbyMapRow);
                                                }
                                            }
                                        }
                                        if (nearbyMaps.length() > 0) {
                                            MapsActivity2.this.nearbyMapAdapter.notifyDataSetChanged();
                                        }
                                        // optionsMenu must already exist when the response
                                        // arrives. The item shows only when the server returned
                                        // entries.
                                        MapsActivity2.this.optionsMenu.findItem(R.id.clipkml).setVisible(nearbyMaps.length() > 0);
                                        if (switchId != -1) {
                                            Log.d("Hello", "will switch map to:" + switchId);
                                            // Switching waits until the loop has finished with the
                                            // list.
                                            MapsActivity2.this.openMap(switchId);
                                        }
                                    } else {
                                        Log.d("Hello", "findLocalMaps server error or empty");
                                    }
                                } catch (JSONException e) {
                                    String err = e.getMessage();
                                    Objects.requireNonNull(err);
                                    Log.d("Hello", err);
                                }
                            } else {
                                Log.d("Hello", "findLocalMaps network error");
                                // Counted only when no response arrived, not on server errors.
                                MapsActivity2.this.retryCount++;
                            }
                        }
                    });
                }

                if (this.showTopics && (overlayType & MODE_TOPICS) == MODE_TOPICS) {
                    this.httpClient.ajax("https://" + this.getString(R.string.map_server_host) + File.separator + this.getString(R.string.maps_folder) + File.separator + "connect/getTopicsInBound", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject response, AjaxStatus status) {
                            if (response != null) {
                                try {
                                    if (response.getBoolean("succ")) {
                                        Log.d("Hello", "getTopicsInBound:" + response);
                                        Object complexObj = response.get("data");
                                        JSONObject responseBody;
                                        // An array in "data" means no topics, and refreshTopics
                                        // then gets an empty object.
                                        if (complexObj instanceof JSONArray) {
                                            responseBody = new JSONObject();
                                        } else {
                                            responseBody = (JSONObject) complexObj;
                                        }
                                        Log.d("Hello", "topics:" + responseBody);
                                        MapsActivity2.this.refreshTopics(responseBody);
                                    } else {
                                        Log.d("Hello", "getTopicsInBound server error or empty");
                                    }
                                } catch (JSONException e) {
                                    String err = e.getMessage();
                                    Objects.requireNonNull(err);
                                    Log.d("Hello", err);
                                }
                            } else {
                                Log.d("Hello", "getTopicsInBound network error");
                            }

                        }
                    });
                }

                if (this.useCustomPointer && (overlayType & 4) == 4) {
                    // guid and uid are sent only for custom pointers.
                    Map pointerParams = new HashMap(params);
                    pointerParams.put("guid", this.guid);
                    pointerParams.put("uid", this.userId);
                    httpClient.ajax("https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/getCustomPointersInBound", pointerParams, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject response, AjaxStatus status) {
                            if (response == null) {
                                Log.d("Hello", "getCustomPointersInBound error,timeout or network error");
                                return;
                            }

                            try {
                                if (response.getBoolean("succ")) {
                                    JSONArray pointers = response.getJSONArray("data");
                                    List listedTimestamps = new ArrayList();

                                    try {
                                        for (int i = 0; i < pointers.length(); ++i) {
                                            // Timestamps act as pointer ids. If parsing stops
                                            // partway, later existing pointers are missing from
                                            // the list and get removed below.
                                            listedTimestamps.add(pointers.getJSONObject(i).getInt("timestamp"));
                                        }
                                    } catch (JSONException err) {
                                        String errm = err.getMessage();
                                        Objects.requireNonNull(errm);
                                        Log.d("Hello", errm);
                                    }
                                    // drop pointers that are no longer in bounds, unless they are the user's own
                                    JSONObject existingMarker;
                                    int key;
                                    // Walks backwards so that removing the entry at i - 1 never
                                    // shifts an entry not yet visited.
                                    for (int i = MapsActivity2.this.customPointers.size(); i > 0; --i) {
                                        try {
                                            existingMarker = (JSONObject) MapsActivity2.this.customPointers.valueAt(i - 1);
                                            key = MapsActivity2.this.customPointers.keyAt(i - 1);
                                            // A pointer survives if the server still lists its
                                            // timestamp or if it belongs to the user. A JSON error
                                            // ends the sweep and leaves the rest in place.
                                            if (!listedTimestamps.contains(key) && !existingMarker.getBoolean("isOwner")) {
                                                ((Marker) existingMarker.get("marker")).remove();
                                                ((Marker) existingMarker.get("label")).remove();
                                                MapsActivity2.this.customPointers.remove(key);
                                            }
                                        } catch (JSONException e) {
                                            String err = e.getMessage();
                                            Objects.requireNonNull(err);
                                            Log.d("Hello", err);
                                            break;
                                        }
                                    }

                                    // New pointers are added on the UI thread after stale ones are
                                    // removed.
                                    MapsActivity2.this.runOnUiThread(() -> this.addCustomPointers(pointers));
                                } else {
                                    Log.d("Hello", "CustomPointers but server error occurred");
                                }
                            } catch (JSONException e) {
                                String err = e.getMessage();
                                Objects.requireNonNull(err);
                                Log.d("Hello", err);
                            }
                        }

                        private void addCustomPointers(JSONArray fetchedPointer) {
                            try {
                                for (int i = 0; i < fetchedPointer.length(); ++i) {
                                    JSONObject newPointer = fetchedPointer.getJSONObject(i);
                                    int newId = newPointer.getInt("timestamp");
                                    // Ids already on the map are skipped, so each pointer is added
                                    // once.
                                    if (MapsActivity2.this.customPointers.indexOfKey(newId) < 0) {
                                        // Seconds become milliseconds in long arithmetic:
                                        // 1,700,000,000 × 1000 would overflow int (max
                                        // 2,147,483,647). anchorStart and isPublic count as true
                                        // only when exactly 1.
                                        MapsActivity2.this.addPointerMarker(newPointer.getString("title"), newPointer.getString("desc"), newId * 1000L, new LatLng(newPointer.getDouble("lat"), newPointer.getDouble("lon")), newPointer.getInt("length"), newPointer.getInt("angle"), newPointer.getInt("anchorStart") == 1, newPointer.getInt("isPublic") == 1, newPointer.getString("uname"), false);
                                    }
                                }
                            } catch (JSONException e) {
                                String err = e.getMessage();
                                Objects.requireNonNull(err);
                                Log.d("Hello", err);
                            }

                        }
                    });
                }

                // Needs all three low bits, not just bit 4: overlayType 7 fetches users, 4 or 5
                // does not.
                if (this.showUsers && (overlayType & 7) == 7) {
                    this.fetchNearbyUsers(false);
                }

            }
        }
    }

    private LatLng lastLineCoordinate(Document d) {
        Element ele = null;
        LatLng loc = null;

        try {
            ele = (Element) xPath.evaluate("(//LineString/coordinates)[last()]", d, XPathConstants.NODE);
        } catch (Exception e) {
            String err = e.getMessage();
            Objects.requireNonNull(err);
            Log.d("Hello", err);
        }

        if (ele != null) {
            // KML coordinates are "lon,lat[,alt]" tuples separated by white space: "10.1,47.2,0
            // 10.3,47.4,0" gives (47.4, 10.3). A single tuple returns null.
            String[] tuples = ele.getTextContent().trim().split("\\s+");
            if (tuples.length > 1) {
                String[] lonLat = tuples[tuples.length - 1].split(",");
                loc = new LatLng(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0]));
            }
        }
        return loc;
    }

    // Parses the overlay document and returns its root tag; layers are built on a worker thread.
    private String readOverlayStream(InputStream stream, String submapId, final LatLngBounds bounds, final String layerKey) {
        // Returns "" both when no builder exists and when parsing fails.
        if (this.documentBuilder == null) {
            return "";
        } else {
            String type = "";

            try {
                InputSource source = new InputSource(new InputStreamReader(stream));
                final Document doc = this.documentBuilder.parse(source);
                // The root tag is returned at once, before any layer has been built.
                type = doc.getDocumentElement().getTagName();
                boolean isGpx = type.equals("gpx");
                (new Thread() {
                    @Override
                    public void run() {
                        // submapId must be an integer string. Otherwise the worker thread ends
                        // without building layers.
                        int mapid = Integer.parseInt(submapId);
                        // GPX is converted with style 0. Any other root is used as it is.
                        Document converted = isGpx ? (ObreDorConverter.gpxToKmlWithStyle(doc, 0)) : doc;
                        // A failed conversion builds nothing.
                        if (converted != null) {
                            MapsActivity2.this.runOnUiThread(() -> this.setupLayers(mapid, doc, converted, bounds, layerKey));
                        }

                    }

                    private void setupLayers(int mapid, Document doc, Document converted, LatLngBounds bounds, String layerKey) {
                        MapsActivity2.this.setupKmlLayers(mapid, doc, converted, bounds, layerKey);
                    }
                }).start();
            } catch (Exception e) {
                String msg = e.getMessage();
                Objects.requireNonNull(msg);
                Log.d("Hello", msg);
            }

            return type;
        }
    }

    /**
     * Flips retryCount between 0 and 1 and refreshes the menu only when the ready state actually
     * changes. For example, with retryCount 3, setOnline(true) sets it to 0 and refreshes the
     * menu; a second call changes nothing.
     */
    private void setOnline(boolean online){
        canEdit = online;
        if(online && retryCount>0 || !online && retryCount==0) {
            retryCount=online?0:1;
            updateOptionsMenu();
        }
    }

    /**
     * Static entry point that lets result handlers reach the instance's snackbar.
     */
    public static void forwardStorageSnackbar(MapsActivity2 activity, ActivityResult event){activity.showStorageSnackbar(event);}

    /**
     * Does nothing until both the service and the app directory are known. Starting a recording
     * needs background location on Android 10 and later; without it, a rationale or a toast is
     * shown and nothing starts. A last recording that still exists is offered for continuing. One
     * that has gone is forgotten and a new one is opened.
     */
    private void toggleRecording() {
        if (recordingService != null && appDirectory != null) {
            SharedPreferences preferences = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            if (!recording) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    String permissionNeededText = getString(R.string.background_location_text);
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        new AlertDialog.Builder(MapsActivity2.this)
                                .setTitle(R.string.background_location_title)
                                .setMessage(permissionNeededText)
                                .setPositiveButton(android.R.string.ok, this::requestBackgroundLocation)
                                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onPermissionDenied(permissionNeededText, dialog, which))
                                .show();
                    } else {
                        ToastHelper.makeStyledToast(MapsActivity2.this, permissionNeededText,Toast.LENGTH_LONG ).show();
                    }
                    // Leaves before any preference edit, so the apply at the end has nothing to
                    // commit.
                    return;
                }
                String lastFile = preferences.getString("lastRecord", "");
                if(!lastFile.isEmpty()) {
                    File gpxFile = new File(lastFile);

                    if(!gpxFile.exists()) {
                        editor.putString("lastRecord", "");
                        openRecord("");

                    }else new AlertDialog.Builder(MapsActivity2.this).setMessage(getString(R.string.continue_last_recording)).setPositiveButton(getString(R.string.continue_recording),(dialog, which) -> onOpenRecordClick(lastFile, dialog, which)).setNegativeButton(getString(R.string.start_new_recording), (dialog, which) -> onClearRecord(dialog, which)).show();
                } else openRecord("");
            } else {
                try {
                    // An empty name means nothing was saved. Otherwise it is stored as the record
                    // to offer next time.
                    String fname = recordingService.stopRecording();
                    if (fname.isEmpty()) {
                        ToastHelper.makeStyledToast(MapsActivity2.this,getString(R.string.nothing_recorded),Toast.LENGTH_SHORT).show();
                    } else {
                        editor.putString("lastRecord", fname);
                        // Shows the path from the first match onward. A match at position 0 counts
                        // as no match and goes to the prefixed form.
                        int index = fname.indexOf(getString(R.string.app_folder));
                        String shownPath = index > 0 ? fname.substring(index) :
                                getString(R.string.record_path_prefix)+ fname.substring(fname.indexOf(getString(R.string.gpx_folder)) - 1);
                        String message = String.format("%s %s", shownPath, getString(R.string.record_saved));
                        // Reuses the current snackbar while isShown() holds and replaces its text.
                        // Otherwise a new indefinite one is created on the touch overlay.
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.setText(message);
                        } else {
                            snackbar = Snackbar.make(touchOverlay, message, Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();
                        }
                        // An empty action with no listener leaves the snackbar without an action
                        // button.
                        snackbar.setAction("",null);
                    }
                    recording = false;
                    updateFavoriteIcon(false);
                    recordingStopped = true;
                    // Removes the cached copy of that file so that later reads see what the
                    // recording wrote.
                    File gpxFolder = DirectoryUtils.getOrCreateDirectory(appDirectory, getString(R.string.gpx_folder));
                    if (gpxFolder != null) {
                        String filePath = liveRecordingPath();
                        cachedFiles.remove(filePath);
                    }
                } catch (RemoteException e) {
                    String errMsg = String.valueOf(e.getMessage());
                    Objects.requireNonNull(errMsg);
                    Log.d("Hello", errMsg);
                }
            }

            // Commits the edits of both the start and the stop branch in one go.
            editor.apply();
        }
    }

    /**
     * Searches the local POI store around the camera target on a worker thread. Touches stay
     * blocked from here until showResults clears the flag.
     */
    private void searchPlace(String query) {

        final ProgressBar spinner = MapsActivity2.this.findViewById(R.id.progressBar);
        spinner.setVisibility(View.VISIBLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Camera and bounds are read before the thread starts, so the search uses the view as it
        // was at the moment of the request.
        CameraPosition cameraPosition = googleMap.getCameraPosition();

        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<Tag> tags = new ArrayList<>();
                    tags.add(new Tag("name", query));

                    // The radius is half the visible diagonal: a 3000 diagonal gives 1500. At most
                    // 5 results are returned.
                    Collection<PointOfInterest> pois = dataStore.findNearby(new LatLong(cameraPosition.target.latitude, cameraPosition.target.longitude), (int) (SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest) / 2), null, tags, null, 5,true);

                    final List<Address> addresses = new ArrayList<>();
                    // The only tags copied into an Address. The value of addressTagCount says whether any
                    // address tag was found; name:en does not count.
                    HashMap<String, String> addressTags = new HashMap<String, String>();
                    addressTags.put("addr:postcode", "");
                    addressTags.put("addr:city", "");
                    addressTags.put("addr:district", "");
                    addressTags.put("addr:street", "");
                    addressTags.put("addr:housenumber", "");
                    addressTags.put("name:en", "");

                    for (PointOfInterest poi : pois) {

                        Address address = new Address(Locale.getDefault());
                        // start each result without the tags of the previous one
                        for (String tagKey : addressTags.keySet()) addressTags.put(tagKey, "");
                        int addressTagCount = 0;
                        for (Tag t : poi.getTags()) {
                            if (addressTags.containsKey(t.key)) {
                                addressTags.put(t.key, t.value);

                                if (!t.key.equals("name:en")) addressTagCount++;
                            }
                        }
                        // Example: "Cafe Central(Food)" when name:en is missing, since it stays
                        // empty.
                        address.setFeatureName(String.format("%s %s(%s)", poi.getName(), addressTags.get("name:en"), poi.getCategory().getTitle()));
                        address.setLatitude(poi.getLatitude());
                        address.setLongitude(poi.getLongitude());
                        // Without any addr: tag, no address line is set. Otherwise the parts are
                        // joined in this order with no separator.
                        if (addressTagCount > 0)
                            address.setAddressLine(0, String.format("%s%s%s%s%s", addressTags.get("addr:postcode"), addressTags.get("addr:city"), addressTags.get("addr:district"), addressTags.get("addr:street"), addressTags.get("addr:housenumber")));

                        addresses.add(address);
                    }

                    runOnUiThread(() -> showResults(spinner,addresses,query));
                } catch (Exception e) {
                    e.getStackTrace();
                    // a failed lookup ends as one that found nothing, so the screen takes touches again
                    runOnUiThread(() -> showResults(spinner, new ArrayList<>(), query));
                }
            }
            // Runs on the UI thread. The message for an empty result depends on retryCount, and
            // the name dialog then lets the user carry on.
            private void showResults(ProgressBar spinner, List<Address> addrs, String query) {
                spinner.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                if (addrs.isEmpty()) {
                    ToastHelper.makeToast(MapsActivity2.this, retryCount>0?R.string.nothing_found_offline:
                            R.string.nothing_found, Toast.LENGTH_LONG).show();
                    showNameDialog(query);
                } else showAddresses(addrs);
            }
        }.start();
    }

    /**
     * On Android 10 exactly, background location may be asked for together with fine location.
     * Later versions accept it only as a request on its own.
     */
    private void requestBackgroundLocation(DialogInterface dialog, int which) {
        if(Build.VERSION.SDK_INT==Build.VERSION_CODES.Q)
                recordPermissionsLauncher.launch(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION});

        else {
            externalScreenLaunched = true;
            backgroundLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

    }

    /**
     * Asks the server for up to 5 users in the widened visible bounds. When there is no location
     * fix, the bounds midpoint is used: with bounds [52.0, 11.0, 46.0, 15.0], that is 49.0, 13.0.
     * The margins are symmetric, so the midpoint is still the visible centre.
     */
    private void fetchUsersNearby(String name) {
        if(retryCount>0) return;

        ArrayList boundValues = getBoundsCoords();

        String coords = TextUtils.join(",", boundValues.toArray());
        double lat =lastLocation==null? (((double) boundValues.get(0)) + (double) boundValues.get(2)) / 2:lastLocation.getLatitude();
        double lng =lastLocation==null? (((double) boundValues.get(1)) + (double) boundValues.get(3)) / 2:lastLocation.getLongitude();

        Map<String, Object> map = new HashMap<>();
        map.put("lat", lat);
        map.put("lon", lng);
        map.put("username", name);
        map.put("bound", coords);

        httpClient.ajax("https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/getUsersInBound?limit=5",map, JSONObject.class, new AjaxCallback<JSONObject>() {

                    @Override
                    public void callback(String updatedUrl,JSONObject response,AjaxStatus status) {
                        if (response == null) {
                            Log.d("Hello", "getUsersNearby error,timeout or network error");
                            // A failed request raises retryCount, which blocks further requests
                            // until setOnline(true).
                            retryCount++;
                            return;
                        }

                        List<Address> users = new ArrayList<>();
                        try {
                            if (!response.getBoolean("succ")) {
                                Log.d("Hello", "getUsersInBound but server error occurred");
                                return;
                            }
                            Object rawData = response.get("data");
                            // Users arrive as an object keyed per user. An array in "data" yields
                            // an empty list, which showUsers then handles.
                            if (!(rawData instanceof JSONArray)) {
                                JSONObject data = (JSONObject) rawData;
                                // At most three decimals, so 48.137154 is shown as "48.137".
                                NumberFormat coordFormat = new DecimalFormat("#.###");
                                Iterator<String> iterator = data.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    Address address = new Address(Locale.getDefault());

                                    // a user entry that cannot be read is logged and skipped
                                    try {
                                        JSONObject userjson = data.getJSONObject(key);
                                        double userLat = userjson.getDouble("lat");
                                        double userLng = userjson.getDouble("lon");

                                        String distanceText = "";
                                        if (lastLocation != null) {
                                            // The distance is stored in the user object because
                                            // describeDistance reads it from there.
                                            userjson.put("distance", SphericalUtil.computeDistanceBetween(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), new LatLng(userLat, userLng)));
                                            distanceText = describeDistance(userjson);
                                        }
                                        String username = userjson.isNull("username") ? "" : userjson.getString("username");
                                        String lastActive = formatRelativeTime(userjson.getLong("last_activity"));

                                        String formatUserLat = coordFormat.format(userLat);
                                        String formatUserLng = coordFormat.format(userLng);

                                        address.setFeatureName( String.format("%s %s@%s,%s%s",username, lastActive, formatUserLat, formatUserLng, distanceText));
                                        address.setLatitude(userLat);
                                        address.setLongitude(userLng);
                                        users.add(address);
                                    } catch (JSONException e) {
                                        String errMsg = e.getMessage();
                                        Objects.requireNonNull(errMsg);
                                        Log.d("Hello", errMsg);
                                    }
                                }
                            }
                            runOnUiThread(() -> showUsers(users,name));
                        } catch (JSONException e) {
                            String errMsg = e.getMessage();
                            Objects.requireNonNull(errMsg);
                            Log.d("Hello", errMsg);
                        }
                    }

                    // An empty result falls back to the local POI search when a store exists.
                    // Otherwise the user is told and offered the name dialog.
                    private void showUsers(List<Address> users,String name) {
                        if (!users.isEmpty()) showAddresses(users);
                        else if(dataStore==null) {
                            ToastHelper.makeToast(MapsActivity2.this,R.string.nothing_found, Toast.LENGTH_LONG).show();
                            showNameDialog(name);
                        }else searchPlace(name);
                    }
                }
        );
    }

    private void onPermissionDenied(String permissionNeededText, DialogInterface dialog, int which) {
        ToastHelper.makeStyledToast(MapsActivity2.this, permissionNeededText, Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }
    /**
     * An explicit position always wins. Without one, the camera centres on the last fix only for
     * the selected map key, and with no fix, auto-centring is turned off instead. The touch
     * overlay is marked as touched before each move.
     */
    private void moveCameraTo(String key, LatLng position) {
        if (googleMap == null)return;
        if (position != null || key.equals(selectedMapKey)) {
            if (position != null) {
                if (touchOverlay != null) touchOverlay.setTouched(true);
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
            } else if (lastLocation==null)autoCenter=false;
            else {
                if (touchOverlay != null) touchOverlay.setTouched(true);
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
            }
        }
    }

    /**
     * Needs a location fix and returns whether the dialog was shown. The proposed name is the
     * waypoint count plus one: 4 recorded waypoints suggest "5".
     */
    private boolean showWaypointNameDialog() {
        if (lastLocation != null) {
            View view = getLayoutInflater().inflate(R.layout.dialog_waypoint_name, findViewById(R.id.waypoint_name_dialog));
            EditText editText = view.findViewById(R.id.waypoint_name);
            int waypointCount = 0;
            if (recordingService != null) {
                try {
                    waypointCount = recordingService.getWaypointCount();
                } catch (RemoteException e) {
                    String errMsg = String.valueOf(e.getMessage());
                    Objects.requireNonNull(errMsg);
                    Log.d("Hello", errMsg);
                }
            }
            editText.setText(String.valueOf(waypointCount + 1));

            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.waypoint_name_title)).setView(view).setPositiveButton(getString(R.string.button_ok), null).setNegativeButton(getString(R.string.button_cancel), null).create();
            // The buttons are given null listeners and wired once the dialog is shown, when the
            // buttons exist.
            dialog.setOnShowListener(shownDialog -> bindSubmitListener(dialog, editText, shownDialog));
            dialog.show();
            return true;
        } else ToastHelper.makeStyledToast(this, getString(R.string.no_location_yet), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * The text size is in sp. The white shadow keeps coloured text readable on the map.
     */
    private Bitmap createTextMarker(String text, int color, float textSize) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(textSize);
        textView.setShadowLayer(2, 1f, 1f, Color.WHITE);
        return ViewBitmaps.toBitmap(textView);
    }

    /**
     * Continues the given recording file.
     */
    private void onOpenRecordClick(String fileName, DialogInterface dialog, int which) {
        dialog.dismiss();
        openRecord(fileName);
    }

    /**
     * Returns epoch milliseconds, or -1 for empty or unparseable text.
     */
    private long parseTimestamp(String text, SimpleDateFormat formatter) {
        if (!text.isEmpty()) {
            Date date = null;
            try {
                date = formatter.parse(text);
            } catch (ParseException e) {
                String errMsg = e.getMessage();
                Objects.requireNonNull(errMsg);
                Log.d("Hello", errMsg);
            }
            if (date != null) return date.getTime();
        }
        return -1;
    }

    /**
     * Steps the transparency up by 0.1 with a cap of 1: 0.95 gives 1.0.
     */
    private float nextTransparency(){
        float next;
        next = tileTransparency+0.1f;
        if(next>1)next = 1f;
        return next;
    }

    /**
     * Replaces the map subscription from XML. Input that does not parse keeps the previous
     * document and only shows a toast. A change of user id refreshes the menu, and the map list is
     * rebuilt in document order.
     */
    private void loadMapXml(String xmlData, boolean showPicker) {
        if(documentBuilder==null)return;

        InputSource inputSource = new InputSource(new StringReader(xmlData));
        Document parsed = null;
        try {
            parsed=documentBuilder.parse(inputSource);
        } catch (Exception e) {
            String errMsg=e.getMessage();
            Objects.requireNonNull(errMsg);
            Log.d("Hello",errMsg);
        }
        if(parsed==null || parsed.getDocumentElement()==null) {
            ToastHelper.makeStyledToast(this,"Bad map subscription",Toast.LENGTH_LONG).show();
            return;
        }

        mapDocument = parsed;
        // The guid is stamped before the copy is written, so the saved file carries it.
        mapDocument.getDocumentElement().setAttribute("guid",guid);

        if(appDirectory!=null) {
            try (Writer writer = new FileWriter(appDirectory.getPath() + File.separator + getString(R.string.maps_file))) {
                writer.write(mapsXmlSnapshot = ObreDorConverter.toXmlString(mapDocument));

            } catch(Exception e){
                String errMsg=e.getMessage();
                Objects.requireNonNull(errMsg);
                Log.d("Hello",errMsg);
            }
        }

        String newId = mapDocument.getDocumentElement().getAttribute("user_id");

        userName = mapDocument.getDocumentElement().getAttribute("user");

        if(!newId.equals(userId)){
            userId = newId;
            updateMenuItems();
        }

        NodeList nodes = mapDocument.getDocumentElement().getElementsByTagName("map");

        // Turns false as soon as any map element fails to load.
        allMapsEnabled = true;

        itemIds.clear();
        itemList.clear();

        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            boolean isEnabled = loadMapElement(element, true);

            if(!isEnabled)allMapsEnabled=false;

            // itemIds and itemList are filled together, so an index means the same map in both.
            itemIds.add(element.getAttribute("id"));
            JSONObject jsonItem=new JSONObject();
            try{
                String author = element.getAttribute("author_name");
                jsonItem.put("ItemName",element.getAttribute("name")+(author.isEmpty()?"":" - "+author));
                jsonItem.put("ItemButton",isEnabled?R.drawable.map_up_to_date:android.R.drawable.ic_dialog_alert);
                itemList.add(jsonItem);
            }catch (JSONException e){
                String errMsg=e.getMessage();
                Objects.requireNonNull(errMsg);
                Log.d("Hello",errMsg);
            }
        }

        mapListAdapter.notifyDataSetChanged();

        if(showPicker) showTopicPicker();
    }

    /**
     * Returns [north, west, south, east] in degrees. At zoom 14, with a view of N 48.2, S 48.1, W
     * 11.5, E 11.6, that gives [52.2, 9.5, 44.1, 13.6].
     */
    private ArrayList getBoundsCoords() {
        // widen the visible bounds when zoomed in
        int latMargin =  (zoomLevel >= 12) ? 4 : 0;
        int lngMargin = (zoomLevel >= 12) ? 2 : 0;
        LatLngBounds visibleRegion = googleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng southwest = visibleRegion.southwest, northeast = visibleRegion.northeast;

        ArrayList bounds =  new ArrayList();
        bounds.add(northeast.latitude + latMargin);
        bounds.add(southwest.longitude - lngMargin);
        bounds.add(southwest.latitude - latMargin);
        bounds.add(northeast.longitude + lngMargin);
        return bounds;
    }

    /**
     * Declines the offered recording and starts a new one.
     */
    private void onClearRecord(DialogInterface dialog, int which){
        dialog.dismiss();
        openRecord("");
    }

    // Opens the AR view with the visible tracks, other users and topics placed around the camera
    private void launchArView() {
        // Stops with a message before any task is built.
        if (isMapOrLocationMissing()) {
            ToastHelper.makeStyledToast(this, getString(R.string.map_or_location_missing), Toast.LENGTH_LONG).show();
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
                SparseArray trackLayers = MapsActivity2.this.entryStore.getLayers("track");
                if (trackLayers != null) {
                    for (int i = 0; i < trackLayers.size(); i++) {
                        if (MapsActivity2.this.enabledLayerIds.contains(trackLayers.keyAt(i))) {
                            collected.waypoints.addAll(((WaypointCollector) trackLayers.valueAt(i)).waypoints);
                            collected.routes.addAll(((WaypointCollector) trackLayers.valueAt(i)).routes);
                        }
                    }
                }
                SparseArray storedLayers = MapsActivity2.this.entryStore.getLayers("stored");
                if (storedLayers != null) {
                    for (int i = 0; i < storedLayers.size(); i++) {
                        collected.waypoints.addAll(((WaypointCollector) storedLayers.valueAt(i)).waypoints);
                        collected.routes.addAll(((WaypointCollector) storedLayers.valueAt(i)).routes);
                    }
                }
                ArActivity activity = (ArActivity) getActivity();
                // Waypoint objects are added only when there is something to show.
                if (collected.waypoints.count > 0 || collected.routes.count > 0) {
                    world.add(WaypointCollector.collectPlacesLimited(collected, activity, camera, bounds, 16, MapsActivity2.this.arMountWptCount));
                }
                // The session needs a first track with at least one item. It shows while
                // recording, and otherwise only if cache holds no entry under its live recording path.
                if (MapsActivity2.this.recordingSession.routes.count > 0
                        && ((ItemList) MapsActivity2.this.recordingSession.routes.get(0)).count > 0) {
                    boolean showSession = MapsActivity2.this.recording;
                    if (!showSession) {
                        String key = MapsActivity2.this.liveRecordingPath();
                        if (!MapsActivity2.this.cache.containsKey(key)) {
                            showSession = true;
                        }
                    }
                    if (showSession) {
                        world.add(WaypointCollector.collectPlaces(MapsActivity2.this.recordingSession, activity, camera, null));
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
                                label = MapsActivity2.this.getString(R.string.anonymous_user);
                            } else {
                                // users without an id are marked as unconfirmed
                                label = username + (uid > 0 ? "" : "?");
                            }
                            // last_activity is required, and getLong throws when it is absent.
                            String lastSeen = MapsActivity2.this.formatRelativeTime(userActivity.getLong("last_activity"))
                                    + "(" + MapsActivity2.this.getString(R.string.ago) + ")";
                            GeoPoint userPoint = new GeoPoint(lat, lon, ele, label);
                            InfoBox info = userPoint.getInfo();
                            info.addLine(lastSeen);
                            // Users pass 3600 here and topics pass 2592000 (30 × 86400), so topic
                            // messages reach back 720 times as far.
                            String messages = MapsActivity2.this.formatLatestEntry((SparseArray) user.get("msgs"), 3600L);
                            if (!messages.isEmpty()) {
                                info.addLine(messages);
                            }
                            double distance = position.distanceTo(userPoint);
                            float scale = activity.getMarkerScale(distance, 16);
                            Point anchor = activity.getMarkerPosition(userPoint.getCoordinates(), label.length(), scale, distance, label, false);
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
                                String messages = MapsActivity2.this.formatLatestEntry((SparseArray) topic.get("msgs"), 2592000L);
                                if (!messages.isEmpty()) {
                                    info.addLine(messages);
                                }
                                double distance = position.distanceTo(topicPoint);
                                float scale = activity.getMarkerScale(distance, 16);
                                Point anchor = activity.getMarkerPosition(topicPoint.getCoordinates(), name.length(), scale, distance, name, false);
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
        externalScreenLaunched = true;
        ArActivity.start(this, task);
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
                .setTitle(getString(R.string.bullhorndialog))
                .setView(postview)
                .setPositiveButton(getString(R.string.postText), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        // The send button is bound once the dialog is showing, through bindSendButton.
        postDialog.setOnShowListener(di -> bindSendButton(postDialog, postText, di));
        postDialog.show();
    }

    public void fetchLastActivity(){
        String url = "https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/getLastActivity";

        Map params = new HashMap();
        // An empty map id is sent as the number 0.
        params.put("map_id", !currentMapId.isEmpty() ? currentMapId : 0);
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
        httpClient.ajax(url, params, JSONObject.class
                , new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                    // A null body counts as a network error and raises retryCount, which makes the
                    // next Bullhorn call recheck the network.
                    if (jsonObject != null) {
                        setOnline(true);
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
                                    JSONObject userMarker = (JSONObject) userMarkers.get(guid);
                                    if (userMarker!=null) {
                                        try {
                                            SparseArray<String> messages = (SparseArray<String>) userMarker.get("msgs");
                                            // The message is stored only when the marker has no
                                            // messages yet. The info window is refreshed only if
                                            // it is open.
                                            if (messages.size() == 0 && messages.get(lastMessageTime) == null) {
                                                messages.put(lastMessageTime, lastMessage);
                                                if (MapsActivity2.this.myLocationMarker != null) {
                                                    if (MapsActivity2.this.myLocationMarker.isInfoWindowShown()) {
                                                        updateUserMarkerIcon(MapsActivity2.this.myLocationMarker);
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
                            == android.R.drawable.ic_dialog_alert ? R.string.map_needs_update : R.string.map_is_up_to_date), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Returns true when the layer is shown, rebuilt from cache, or a download was started, so true
     * does not mean anything is visible yet. A non-empty overlayUrl takes the ground-overlay branch
     * and an empty one the track branch.
     */
    public boolean loadMapLayer( int lid, String overlayUrl, String gpsTrack, LatLngBounds llb) {
        SparseArray groundOverlays = overlays.overlaysByKey;
        SparseArray tracks = overlays.tracksByKey;
        String mapUrl;
        InputStream is;
        KmlLayer kmlLayer = null;
        boolean handled=false;
        String path = "";
        // The user id becomes an extra path part only when set, e.g. /42 for user 42.
        if (!userId.isEmpty())
            path = File.separator + userId;


        if (!overlayUrl.isEmpty()) {
            if (groundOverlays.indexOfKey(lid)>=0) {

                // Guarded so a layer shown again is listed only once.
                if (!overlays.overlayIds.contains(lid))
                    overlays.overlayIds.add(lid);
                ((GroundOverlay) groundOverlays.get(lid)).setVisible(true);
                handled=true;
            } else {
                mapUrl = "https://" + getString(R.string.map_server_host) + File.separator + getString(R.string.maps_folder) + File.separator + getString(R.string.source_images_path) + File.separator + getString(R.string.customer_path) + File.separator + lid + path;
                File file = httpClient.getCachedFile(mapUrl);
                if (file == null) {

                    // A started download counts as success. It uses the same 0.2 and 200 as the
                    // cached decode below.
                    downloadMapLayer(mapUrl, String.valueOf(lid), String.valueOf(lid), 1, "", "", llb, true, 0.2f, 200);
                    handled=true;

                } else {

                    GroundOverlay mapLayer = decodeTile(llb, file, 0.2f, 200f, false);
                    if (mapLayer != null) {
                        Log.d("Hello", "連網地圖快取自:"+mapUrl);
                        groundOverlays.put(lid, mapLayer);

                        overlays.overlayIds.add(lid);
                        handled=true;
                    } else Log.d("Hello", "快取連網地圖，但產生oval失敗:"+mapUrl);
                }
            }
        } else {
            if (tracks.indexOfKey(lid)>=0) {

                // A failure here leaves handled false, so the track is reloaded from cache or
                // downloaded below.
                try {

                    ((KmlLayer) tracks.get(lid)).addLayerToMap();
                    googleMap.setInfoWindowAdapter(infoWindowAdapter);

                    List poi = (List) overlays.groupsByKey.get(lid);
                    if (poi != null) {
                        for (int i = 0; i < poi.size(); i++) {
                            ((Marker) poi.get(i)).setVisible(true);
                        }
                    }
                    poi = (List) overlays.hiddenGroupsByKey.get(lid);
                    if (poi != null) {
                        for (int i = 0; i < poi.size(); i++) {
                            ((Marker) poi.get(i)).setVisible(true);
                        }
                    }
                    if (!overlays.layerIds.contains(lid))
                        overlays.layerIds.add(lid);
                    handled=true;
                } catch (Exception ex) {
                    Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
                }

            }
            // a track that could not be shown again is loaded from cache or downloaded
            if (!handled && !gpsTrack.isEmpty()) {
                // Without a document builder a track that is not already loaded is not fetched,
                // and the method returns false.
                if (documentBuilder!=null) {
                    // The last path part is the user id, or -1 when userId is empty. For example,
                    // layer 7 with no user ends in /7/-1.
                    mapUrl = String.format("https://%s/%s/%s/%s/%s/%s", getString(R.string.map_server_host), getString(R.string.maps_folder), getString(R.string.overlay_files_path), getString(R.string.track_files_path), lid, !userId.isEmpty() ? userId : "-1");
                    File file = httpClient.getCachedFile(mapUrl);
                    if (file == null) {
                        // The fallback address adds /0/1 and is only looked up in the cache. A
                        // download always goes to mapUrl.
                        String fallbackUrl = String.format("https://%s/%s/%s/%s/%s/%s/0/1", getString(R.string.map_server_host), getString(R.string.maps_folder), getString(R.string.overlay_files_path), getString(R.string.track_files_path), lid, !userId.isEmpty() ? userId : "-1");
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

                        ByteStreamCallback callback= new ByteStreamCallback (MapsActivity2.this, params, true);


                        // Requested as raw bytes, with file caching on and memory caching off.
                        callback
                            .url(mapUrl)
                            .type(byte[].class )
                            .memCache(false)
                            .fileCache(true)

                        ;
                        httpClient.ajax(callback);
                        handled=true;

                    } else {
                        try {
                            final int KML = 1, GPX = 2;
                            byte fileFormat = 0;
                            String fileType = detectFileType(file);
                            Log.d("Hello", "dynamic map from cache with gps type:" + fileType);
                            // Only a detected "gpx" type is converted to KML, with style 0. Every
                            // other result is read as KML as it is.
                            if (fileType.equals("gpx")) {
                                fileFormat = GPX;
                            } else fileFormat = KML;
                            switch (fileFormat) {

                                case GPX:
                                    InputSource inputSource = new InputSource(new InputStreamReader(new FileInputStream(file)));

                                    Document gpxDoc = documentBuilder.parse(inputSource);
                                    Document kmlDoc = ObreDorConverter.gpxToKmlWithStyle(gpxDoc, 0);
                                    is = ObreDorConverter.toInputStream(kmlDoc);


                                    kmlLayer = new KmlLayer(googleMap, is, getApplicationContext());

                                    // The stream is closed right after the constructor, so
                                    // KmlLayer must already have read what it needs while
                                    // being built. The plain KML case below relies on the same.
                                    is.close();
                                    kmlLayer.addLayerToMap();
                                    googleMap.setInfoWindowAdapter(infoWindowAdapter);
                                    break;

                                case KML:
                                    is = new FileInputStream(file);
                                    try {
                                        kmlLayer = new KmlLayer(googleMap, is, getApplicationContext());
                                    } finally {
                                        is.close();
                                    }
                                    kmlLayer.addLayerToMap();
                                    googleMap.setInfoWindowAdapter(infoWindowAdapter);
                                    break;


                            }
                        } catch (Exception ex) {
                            Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
                        }


                        if (kmlLayer != null) {
                            Log.d("Hello", "連網航跡快取自:"+mapUrl);
                            tracks.put(lid, kmlLayer);
                            overlays.layerIds.add(lid);
                            handled=true;
                        } else Log.d("Hello", "快取連網航跡，但產生kmllayer失敗:"+mapUrl);
                    }
                }
            }
        }
        return handled;
    }

    public void refreshTopics(final JSONObject nearbies) {
        int removeIndex;
        JSONObject topicMarker;
        boolean isUpdated = false;

        // remove the topic markers that are no longer nearby
        for (removeIndex = topicMarkers.size() - 1; removeIndex >= 0; removeIndex--) {
            if (nearbies.has("" + topicMarkers.keyAt(removeIndex))) continue;
            topicMarker = (JSONObject) topicMarkers.valueAt(removeIndex);
            // A null entry is skipped and stays in the array, so it is checked again on every
            // refresh.
            if (topicMarker == null) {
                Log.d("Hello", "refresh topics but meet an invalid TopicMarker");
                continue;
            }
            try {
                Marker marker = (Marker) topicMarker.get("marker");
                markerTopicIds.remove(marker);
                // Clears the selection when the selected marker is the one leaving the map, so
                // nothing keeps pointing at a removed marker.
                if (selectedMarker != null) {
                    if (selectedMarker.getId().equals(marker.getId())) {
                        selectedMarker = null;
                    }
                }
                marker.remove();
            } catch (JSONException e) {
                String errMessage = e.getMessage();
                Objects.requireNonNull(errMessage);
                Log.d("Hello", errMessage);
            }
            // The entry is dropped even when reading its marker failed, so a broken entry does not
            // survive into the add loop.
            topicMarkers.removeAt(removeIndex);
        }

        for (Iterator<String> it = nearbies.keys(); it.hasNext(); ) {
            String topicIdStr = it.next();
            // Topic keys must be decimal integers, because they index the SparseArray.
            int topicId = Integer.parseInt(topicIdStr);
            try {
                JSONObject topic = nearbies.getJSONObject(topicIdStr);
                topicMarker = (JSONObject) topicMarkers.get(topicId);
                boolean needAddMarker = topicMarker == null;

                isUpdated = isUpdated || needAddMarker;
                Log.d("Hello", "nearby topic key:" + topicIdStr);
                if (!needAddMarker) {
                    // A known topic is refreshed only when last_activity is present and differs
                    // from the stored value, or none is stored. A null last_activity always forces
                    // a refresh.
                    if (!topic.isNull("last_activity")) {
                        // Update topic only if last activity changed
                        if (topicMarker.has("last_activity") && topic.getInt("last_activity") == topicMarker.getInt("last_activity"))
                            continue;
                    }
                }

                String name = topic.isNull("name") ? "" : topic.getString("name");
                String lastMessage = topic.isNull("last_message") ? "" : topic.getString("last_message");
                // Messages are keyed by their time. A topic without a time stores its message
                // under 0.
                int msgSeq = topic.isNull("last_message_time") ? 0 : topic.getInt("last_message_time");

                LatLng location = new LatLng(topic.getDouble("lat"), topic.getDouble("lng"));
                Marker mapMarker = null;
                SparseArray<String> msgs = null;
                int style = 1;
                if (needAddMarker) {
                    MarkerOptions markerOptions = new MarkerOptions().position(location).title(name);
                    mapMarker = googleMap.addMarker(markerOptions);

                    if (mapMarker != null) {
                        mapMarker.setVisible(showTopics);
                        markerTopicIds.put(mapMarker, topicId);

                        topicMarker = new JSONObject();
                        try {
                            topicMarker.put("name", name);
                            topicMarker.put("lat", topic.getDouble("lat"));
                            topicMarker.put("lng", topic.getDouble("lng"));
                            int ele = topic.isNull("ele") ? 0 : topic.getInt("ele");
                            // An elevation of 0 is treated as absent and is not stored.
                            if ((ele != 0))
                                topicMarker.put("ele", ele);
                            String desc = topic.isNull("ds") ? "" : topic.getString("ds");
                            if (!desc.isEmpty()) {
                                // The non-greedy pattern removes each tag on its own, so
                                // "<b>Hi</b> there" becomes "Hi there" and the text between tags
                                // is kept.
                                desc = desc.replaceAll("<.*?>", "");
                                desc = desc.replaceAll("&mdash;", "—");
                                topicMarker.put("ds", desc);
                            }
                            String logo = "";
                            if (!topic.isNull("logo") && !topic.getString("logo").isEmpty()) {
                                logo = topic.getString("logo");
                                topicMarker.put("logo", logo);
                            }
                            if (!topic.isNull("feedurl"))
                                if (!topic.getString("feedurl").isEmpty())
                                    topicMarker.put("feedurl", topic.getString("feedurl"));
                            if (!topic.isNull("website"))
                                if (!topic.getString("website").isEmpty())
                                    topicMarker.put("website", topic.getString("website"));
                            if (!topic.isNull("fbpageid"))
                                if (!topic.getString("fbpageid").isEmpty())
                                    topicMarker.put("fbpageid", topic.getString("fbpageid"));

                            mapMarker.setTitle(name);

                            if (!desc.isEmpty() || !logo.isEmpty())
                                mapMarker.setSnippet(desc + (logo.isEmpty() ? "" : "<img src='" + logo + "'>"));
                            topicMarker.put("marker", mapMarker);
                            msgs = new SparseArray<>();
                            topicMarker.put("msgs", msgs);

                            if (!topic.isNull("last_activity"))
                                topicMarker.put("last_activity", topic.getInt("last_activity"));
                            // 17 is 0x11, which has the 0x10 bit set, so later refreshes of this
                            // topic also update its card.
                            style = 17;
                            topicMarker.put("style", style);

                            topicMarkers.put(topicId, topicMarker);
                        } catch (JSONException e) {
                            String errMessage = e.getMessage();
                            Objects.requireNonNull(errMessage);
                            Log.d("Hello", errMessage);
                        }
                    }
                } else {
                    try {
                        mapMarker = (Marker) topicMarker.get("marker");
                        msgs = (SparseArray<String>) topicMarker.get("msgs");
                        // Entries without a stored style fall back to 1, which has neither bit 8
                        // nor bit 16 set, so their card is not redrawn on update.
                        style = topicMarker.has("style") ? topicMarker.getInt("style") : 1;
                    } catch (JSONException e) {
                        String errMessage = e.getMessage();
                        Objects.requireNonNull(errMessage);
                        Log.d("Hello", errMessage);
                    }
                }
                if (msgs != null && !lastMessage.isEmpty()) {
                    // A message already stored under the same time is not replaced, so repeated
                    // polls do not duplicate it.
                    if (msgs.get(msgSeq) == null) {
                        Log.d("Hello", "topic new message");
                        msgs.put(msgSeq, lastMessage);
                    }
                }
                // The card is redrawn for new markers, or when the stored style has bit 8 or bit
                // 16 set.
                if (mapMarker != null &&
                        (needAddMarker ||
                                (style & 8) == 8 ||
                                (style & 0x10) == 16))
                    updateTopicCard(mapMarker);
            } catch (JSONException e) {
                String errMessage = e.getMessage();
                Objects.requireNonNull(errMessage);
                Log.d("Hello", errMessage);
            }
        }
    }

    public void showLoginDialog(boolean showProgress) {
        // While retries remain, the network state is refreshed first, and the dialog opens only if
        // editing is then allowed. With retryCount at 0 or below, this check is skipped.
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit) return;
        }

        final LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog, findViewById(R.id.login_dialog));
        final EditText editText = v.findViewById(R.id.username);
        // "-1" stands for no user yet and is shown as an empty field.
        editText.setText(userId.equals("-1") ? "" : userId);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setPositiveButton(R.string.button_ok, null)
                .setNeutralButton(R.string.button_close, null)
                .setTitle(R.string.username)
                .setView(v)
                .create();

        // Buttons are wired in the show listener, once the dialog's views exist.
        dialog.setOnShowListener(d -> setupDialogButtons(dialog, v, editText, showProgress, d));
        dialog.show();
    }

    public void refreshUsers(final JSONObject nearbies) {
        JSONObject userMarker;
        String id;
        if (googleMap == null) return;

        //remove the old UserMarker
        for (Iterator<String> it = userMarkers.keySet().iterator(); it.hasNext(); ) {
            id = it.next();
            // The entry under this device's own guid is never removed, even if the server leaves
            // it out.
            if (id.equals(guid)) continue;
            if (nearbies.has(id)) continue;

            userMarker = (JSONObject) userMarkers.get(id);
            // A null entry is left in the map rather than removed.
            if (userMarker == null) {
                Log.d("Hello", "refresh nb but meet an invalid UserMarker:" + id);
                continue;
            }

            try {
                Marker marker = (Marker) userMarker.get("marker");
                markerKeys.remove(marker);
                marker.remove();
            } catch (JSONException e) {
                String errMessage = e.getMessage();
                Objects.requireNonNull(errMessage);
                Log.d("Hello", errMessage);
            }
            // Removing through the iterator avoids a ConcurrentModificationException on the map
            // being walked.
            it.remove();
        }

        // Add new user markers, or update the known ones and their last message
        JSONObject info;
        Marker oMarker;
        JSONObject uInfo = null;
        boolean needAddMarker;
        SparseArray<String> oMsg;
        boolean isUpdated = false;
        Location uLocation = null;
        SparseArray<String> oNewMsgs = new SparseArray<>();
        for (Iterator<String> iterator = nearbies.keys(); iterator.hasNext(); ) {
            id = iterator.next();
            oMarker = null;
            oMsg = null;

            try {
                info = nearbies.getJSONObject(id);
                String title;
                String username;
                userMarker = (JSONObject) userMarkers.get(id);
                needAddMarker = userMarker == null;
                isUpdated = isUpdated || needAddMarker;

                // uInfo is read only for known users. New users have no stored activity.
                if (!needAddMarker) uInfo = userMarker.getJSONObject("activity");
                Log.d("Hello", "nearby user key:" + id);
                if (!needAddMarker) {
                    // Update user only if last activity changed
                    if (info.getInt("last_activity") == uInfo.getInt("last_activity"))
                        continue;
                }
                int userId = info.isNull("user_id") ? 0 : info.getInt("user_id");
                username = info.isNull("username") ? "" : info.getString("username");
                if (username.isEmpty()) {
                    title = getString(R.string.nature_lover);
                } else {
                    // A username without a positive user_id is marked as unverified, e.g. "ann"
                    // with user_id 0 becomes "ann?". An empty username uses the nature_lover
                    // string.
                    title = username + (userId > 0 ? "" : "?");
                }
                String lastMessage = info.isNull("last_message") ? "" : info.getString("last_message");
                // last_message_time is required, unlike for topics. A missing value skips the
                // user.
                int msgSeq = info.getInt("last_message_time");
                double lat = info.getDouble("lat");
                double lon = info.getDouble("lon");
                LatLng location = new LatLng(lat, lon);

                if (needAddMarker) {
                    MarkerOptions markerOptions = new MarkerOptions().position(location).title(title);
                    oMarker = googleMap.addMarker(markerOptions);

                    if (oMarker != null) {
                        oMarker.setVisible(showUsers);
                        markerKeys.put(oMarker, id);

                        userMarker = new JSONObject();
                        try {
                            userMarker.put("marker", oMarker);
                            oMsg = new SparseArray<>();
                            userMarker.put("msgs", oMsg);
                            userMarker.put("activity", info);
                            userMarker.put("style", 17);
                            userMarkers.put(id, userMarker);
                        } catch (JSONException e) {
                            String errMessage = e.getMessage();
                            Objects.requireNonNull(errMessage);
                            Log.d("Hello", errMessage);
                        }
                    }
                } else {
                    try {
                        oMarker = (Marker) userMarker.get("marker");
                        oMsg = (SparseArray<String>) userMarker.get("msgs");
                        userMarker.put("activity", info);
                    } catch (JSONException e) {
                        String errMessage = e.getMessage();
                        Objects.requireNonNull(errMessage);
                        Log.d("Hello", errMessage);
                    }
                }
                if (oMsg != null && !lastMessage.isEmpty()) {
                    if (oMsg.get(msgSeq) == null) {
                        Log.d("Hello", "user new message");
                        oMsg.put(msgSeq, lastMessage);
                        // Messages from users seen for the first time are stored but not
                        // announced, so opening the map does not toast old messages.
                        if (!needAddMarker) {
                            // Keyed by message time, so the toast lists messages oldest first. Two
                            // messages with the same time keep only the later one.
                            oNewMsgs.put(msgSeq, formatRelativeTime(msgSeq) + " " + title + ": " + lastMessage);
                            if (uLocation == null) {
                                uLocation = new Location("GPS");
                                uLocation.setLatitude(location.latitude);
                                uLocation.setLongitude(location.longitude);
                            }
                        }
                    }
                }
                if (oMarker != null) {
                    // A new marker already sits at its position, so only known users are moved.
                    updateUserMarkerIcon(oMarker);
                    if (!needAddMarker) {
                        oMarker.setPosition(location);
                    }
                }
            } catch (JSONException e) {
                String errMessage = e.getMessage();
                Objects.requireNonNull(errMessage);
                Log.d("Hello", errMessage);
            }
        }
        if (oNewMsgs.size() > 0) {
            StringBuilder msgs = new StringBuilder();
            int i;
            // Joins the messages without a trailing newline, e.g. three messages give "a\nb\nc".
            // The size check above guarantees at least one.
            for (i = 0; i < oNewMsgs.size() - 1; i++) {
                msgs.append(oNewMsgs.valueAt(i));
                msgs.append("\n");
            }
            msgs.append(oNewMsgs.valueAt(i));
            ToastHelper.makeStyledToast(this, msgs.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void ToggleNearby(View view) {
        Button btn = (Button) view;
        // The tag "on" means the layers are currently shown, so pressing hides them.
        boolean shouldHide = btn.getTag().equals("on");
        Drawable starIcon = ContextCompat.getDrawable(this,
                shouldHide ? android.R.drawable.btn_star_big_off : android.R.drawable.btn_star_big_on);
        // When the icon is missing, the method returns before any layer or tag changes, so the
        // button and the map stay in step.
        if (starIcon == null) {
            return;
        }
        // A compound drawable needs bounds before setCompoundDrawables, or it is not drawn.
        starIcon.setBounds(0, 0, starIcon.getMinimumWidth(), starIcon.getMinimumHeight());
        // layerFlags bits: 1 for recorded markers, 2 for topics, 8 for users and 4 for the
        // location UI. Hiding turns all of them off, whatever flags are set.
        boolean hasKML = !shouldHide && (layerFlags & 1) == 1;
        toggleRecordedMarkers(hasKML);
        toggleTopicMarkers(!shouldHide && (layerFlags & 2) == 2);
        toggleUserMarkers(!shouldHide && (layerFlags & 8) == 8);
        toggleWaypointsUi(!shouldHide && (layerFlags & 4) == 4);
        btn.setTag(shouldHide ? "off" : "on");
        btn.setCompoundDrawables(starIcon, null, null, null);
        ToastHelper.makeStyledToast(this, getString(shouldHide ? R.string.nb_hide : R.string.nb_show) +
                getString(R.string.nb_word), Toast.LENGTH_SHORT).show();
    }

    public void ToggleSnapMarker(View view) {
        boolean snapMark = mapFragment.isSnapMarker();
        AQuery main = httpClient.id(R.id.map);
        // The tint reflects the state after the toggle. The toast appears only when snapping is
        // switched on.
        main.backgroundColor(ContextCompat.getColor(getBaseContext(), !snapMark ? R.color.snap_marker_on : R.color.snap_marker_off));
        if (!snapMark)
            ToastHelper.makeStyledToast(this, getString(R.string.nb_snap),
                    Toast.LENGTH_LONG).show();
        mapFragment.setSnapMarker(!snapMark);
    }

    public void showTopicPicker() {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.maps_sublist, findViewById(R.id.map_list_dialog));
        ListView lv = v.findViewById(R.id.topicList);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.info_dialog_title))
                .setView(v)
                .create();
        lv.setOnItemClickListener((parent, view, position, id) -> onMapPicked(dialog, parent, view, position, id));
        lv.setAdapter(mapListAdapter);
        dialog.show();
    }

    public void moveCameraToTopic(String placeId, boolean alwaysMove) {
        if (googleMap == null || placeId.isEmpty() || mapDocument == null || mapDocument.getDocumentElement() == null)
            return;
        LatLngBounds mapBounds;
        // The cached bounds are reused only for the same place. Any other place, or an empty
        // cache, reads the document again.
        if (!currentMapId.equals(placeId) || bounds == null) {
            // getElementById finds elements only through attributes that the document declares as
            // IDs.
            Element currentPlace = mapDocument.getElementById(placeId);
            if (currentPlace == null) return;
            String rect = currentPlace.getAttribute("bound");
            if (rect.isEmpty()) {
                mapBounds = null;
            } else {
                String[] bounds = rect.split(",");
                // The bound attribute is read as north,west,south,east. For example,
                // "48.9,2.2,48.8,2.5" gives SW (48.8, 2.2), NE (48.9, 2.5) and the center (48.85,
                // 2.35). Any other count of parts means no bounds.
                if (bounds.length == 4) {
                    mapBounds = new LatLngBounds(
                            new LatLng(Double.parseDouble(bounds[2]), Double.parseDouble(bounds[1])),
                            new LatLng(Double.parseDouble(bounds[0]), Double.parseDouble(bounds[3])));
                } else {
                    mapBounds = null;
                }
            }
        } else {
            mapBounds = bounds;
        }

        if (mapBounds != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(mapBounds.getCenter()));
        } else if (lastLocation != null && alwaysMove) {
            LatLng userLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(userLatLng));
        }
    }

    /**
     * Scans every child element named by item and returns true only when none of them needs a
     * refresh, so an empty node list also returns true. Stale entries get the attribute
     * needRefresh="1" and may be refetched.
     */
    public boolean checkMapFiles(Element mapElement, String mapId, String item, String check_url, boolean downloadIfNecessary){
        NodeList mapNodes = mapElement.getElementsByTagName(item);
        boolean upToDate = true;
        for (int i = 0; i < mapNodes.getLength(); i++) {
            Element mapNode = (Element) mapNodes.item(i);
            String tmpMapId = mapNode.getAttribute("id");
            // Ids of one character or less are skipped. Otherwise the first character is dropped,
            // so "s42" gives submapId "42", which fills the single %s in check_url.
            if (tmpMapId.length() > 1) {
                final String submapId = tmpMapId.substring(1);
                String url = String.format(check_url, submapId);
                File cachedFile = httpClient.getCachedFile(url); // cached file, or null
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
                    upToDate = false;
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
                            callback.url(url).type(byte[].class).memCache(false).fileCache(true);
                            httpClient.ajax(callback);
                        }else {
                            downloadMapLayer(url, mapId, submapId, 0, item, "", null, false, 0.0f, 0);
                        }
                    }
                }

            }
        }
        return upToDate;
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
                    LatLng lastTrkpt = lastTrackPoint(doc);
                    // This is written from the worker thread before the UI work is queued.
                    lastTrackPoint = lastTrkpt;

                    Document tmpgpx = doc;
                    // The KML conversion runs off the UI thread. The GPX document is kept for
                    // parseDocument.
                    Document tmpkml = ObreDorConverter.gpxToKmlWithStyle(doc, 2);

                    MapsActivity2.this.runOnUiThread(() -> {
                        KmlLayer recoveredLayer = parseDocumentToLayer(tmpkml);
                        if (recoveredLayer != null) {
                            List mapLabels = new ArrayList();
                            List items = new ArrayList();
                            // The "recovered" key is the one onDestroy clears with
                            // removeStoredItems.
                            itemStore.put("recovered", 1, recoveredLayer);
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
                    Message message = uiHandler.obtainMessage(7);
                    message.arg1 = 2;
                    message.obj = file;
                    uiHandler.sendMessage(message);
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
    public boolean loadMapElement(Element mapElement, boolean downloadIfNecessary){
        boolean upToDate = false;
        String tmpMapId = mapElement.getAttribute("id");
        if (tmpMapId.isEmpty()){
            return upToDate;
        }

        String source_url;
        String passaccess = "";
        // With userId "7", passaccess is "/7". The "%%s%s" tail then becomes "%s/7", so submap 42
        // ends in ".../42/7". An empty userId adds nothing.
        if (!userId.isEmpty()){
            passaccess = File.separator + userId;
        }
        source_url = String.format("https://%s/%s/%s/%s/%%s%s", getString(R.string.server_ip), getString(R.string.aws_bucket), getString(R.string.mapsource_path), getString(R.string.customer_id), passaccess);
        String base_url = String.format("https://%s/%s/%s/%s/%s/%%s%s", getString(R.string.server_ip), getString(R.string.aws_bucket), getString(R.string.mapbase_path), getString(R.string.customer_id), tmpMapId, passaccess);
        String custom_url = String.format("https://%s/%s/%s/%s/%%s%s", getString(R.string.server_ip), getString(R.string.aws_bucket), getString(R.string.maplayer_path), getString(R.string.customer_id), passaccess);
        // Track URLs put the user in a path segment, and an empty userId becomes "-1".
        String waypoints_url = String.format("https://%s/%s/%s/%s/%%s/%s/0/1", getString(R.string.server_ip), getString(R.string.aws_bucket), getString(R.string.mapoverlay_path), getString(R.string.track_files_path), (!userId.isEmpty()) ? userId : "-1");
        upToDate = checkMapFiles(mapElement, tmpMapId, "source", source_url, downloadIfNecessary);
        // checkMapFiles sits on the left of &&, so all four categories are always checked and
        // marked, even after an earlier one returned false.
        upToDate = (checkMapFiles(mapElement, tmpMapId, "base", base_url, downloadIfNecessary)) && upToDate;
        upToDate = (checkMapFiles(mapElement, tmpMapId, "custom", custom_url, downloadIfNecessary)) && upToDate;
        upToDate = (checkMapFiles(mapElement, tmpMapId, "track", waypoints_url, downloadIfNecessary)) && upToDate;

        return upToDate;
    }

    /**
     * Runs once the map is ready. It builds the collections and then registers the listeners.
     */
    @Override
    public void onMapReady(GoogleMap map){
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
        nearbyRadius = Math.pow(2.0D, 11 - zoomLevel) * 30000.0D;
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        // Falls back to defaultLocation when no location is known yet.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(lastLocation == null ? defaultLocation : new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        if (httpClient == null) {
            httpClient = new AQuery(this);
        }

        ensureCache();

        // These are recreated on every map-ready call, which drops earlier contents. They must
        // exist before the listeners below can fire.
        initWeatherOptions();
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

        googleMap.setOnMyLocationButtonClickListener(() -> showCurrentLocation());
        googleMap.setOnCameraMoveListener(() -> updateScaleBar());
        googleMap.setOnCameraIdleListener(() -> onCameraIdle());
        googleMap.setOnMapClickListener(point -> onMapClick(point));
        googleMap.setOnMapLongClickListener(point -> onMapLongClick(point));

        infoWindowAdapter = new LayerStore(this, null);
        googleMap.setInfoWindowAdapter(infoWindowAdapter);

        googleMap.setOnMarkerClickListener(marker -> onMarkerClick(marker));
        googleMap.setOnInfoWindowClickListener(marker -> onInfoWindowClick(marker));
        googleMap.setOnInfoWindowLongClickListener(marker -> confirmRemoveWaypoint(marker));

        googleMap.setOnPolylineClickListener(polyline -> onPolylineClick(polyline));


        View activityEdit = findViewById(R.id.report);
        activityEdit.setOnClickListener(view -> openPreview(view));

        // This call is made only when fine location is granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        initMapTypes();

        // initMapTypes must have filled layerNames first. The map type is switched only for a
        // known, non-default saved layer.
        if (layerNames.containsKey(defaultLayerName) && !defaultLayerName.equals("Google_Map")) this.changeMapType(defaultLayerName);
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
            if ("gpx".equals(readOverlayStream(specialMapStream, "" + submapId, bounds, "track"))) {
                // Only the submap of the current topic gets a file mapping. The URL has the same
                // shape as waypoints_url in loadMapElement.
                if (currentMapId.equals("" + submapId)) {
                    final String url = String.format("https://%s/%s/%s/%s/%s/%s/0/1", getString(R.string.server_ip), getString(R.string.aws_bucket), getString(R.string.mapoverlay_path),
                            getString(R.string.track_files_path), submapId, (!userId.isEmpty()) ? userId : "-1");
                    final String finalName = mapName;
                    // The mapping is deferred by 1000 ms.
                    uiHandler.postDelayed(() -> {
                        putFileMapping(url, finalName);
                    }, 1000);
                }
            }
        } else if (mGroup == 1) {
            try {
                KmlLayer kmlLayer = new KmlLayer(googleMap, specialMapStream, getApplicationContext());
                kmlLayer.addLayerToMap();
                googleMap.setInfoWindowAdapter(infoWindowAdapter);

                overlays.tracksByKey.put(mapId, kmlLayer);
                overlays.layerIds.add(mapId);
            }catch (Exception e){
                String errmsg = e.getMessage(); Objects.requireNonNull(errmsg);
                Log.d("Hello", errmsg);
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
            mapFragment.getMapAsync(this);
            touchOverlay = mapFragment.getContainer();
        }

        // Each screen creates these caches once, ahead of the location answer: the file chooser,
        // exit and a turn of the phone use them whatever the answer, and a refresh keeps them.
        this.mbtilesOverlays = new SparseArray();
        this.mbtilesIds = new HashMap();
        this.mbtilesDatabases = new SparseArray();
        this.layerTypeCodes = new HashMap();
        // Maps each layer kind to the one-letter code used for it.
        this.layerTypeCodes.put("source", "m");
        this.layerTypeCodes.put("base", "b");
        this.layerTypeCodes.put("custom", "c");
        this.layerTypeCodes.put("track", "g");
        this.recordingMarkers = new HashSet();
        this.recordingLines = new HashSet();
        this.recordingSession = new WaypointCollector();
        // Recording starts with one empty route so points can be appended straight away.
        this.recordingSession.routes.add(new ItemList());
        SharedPreferences sharedPref = getSharedPreferences("cc.garlaro.garlaro11.prefs", MODE_PRIVATE);
        // The disclosure is shown until it is accepted, and it has only an OK button. Otherwise
        // message 16 is posted right away.
        boolean isFirst = sharedPref.getBoolean("bShowDisclosure", true);
        if (isFirst) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.disclosure_message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                        onDisclosureAccepted(sharedPref, dialog, id);
                    }).show();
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
            for (int menuItemId : storageMenuItemIds) {
                // This one id is left out of the loop and stays hidden here.
                if (menuItemId == R.id.map_edit) continue;

                optionsMenu.findItem(menuItemId).setVisible(true);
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
        // destroyed is set before teardown begins.
        destroyed = true;
        // The callback is unregistered before unbinding, while the binder is still usable. The
        // unbind must go through the same context that bound the service.
        if (serviceBound) {
            Log.d("Hello", "try to unregister callback");
            if (recordingService != null) {
                try {
                    recordingService.unregisterCallback(trackListener);
                } catch (RemoteException e) {
                    String msg = String.valueOf(e.getMessage()); Objects.requireNonNull(msg);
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
            tileOverlay.remove();
        }
        if (dataStore != null) {
            dataStore.release();
        }
        // The loop walks backwards because removeAt shifts later indices.
        for (int i = mbtilesDatabases.size() - 1; i >= 0; i--) {
            ((SQLiteDatabase) mbtilesDatabases.valueAt(i)).close();
            mbtilesDatabases.removeAt(i);
        }
        for (int i = mbtilesOverlays.size() - 1; i >= 0; i--) {
            ((TileOverlay) mbtilesOverlays.valueAt(i)).remove();
            mbtilesOverlays.removeAt(i);
        }
        if (weatherOverlay != null) {
            weatherOverlay.remove();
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
                if (!showWaypointNameDialog()) {
                    Log.d("Hello", "GPXAddWpt error");
                }
                break;
            case R.id.action_save2cloud:
                checkCameraPermission();
                break;
            case R.id.action_me_in_topic:
                moveCameraToTopic(currentMapId, false);
                if (this.touchOverlay!=null) {
                    this.touchOverlay.setTouched(true);
                }
                break;
            case R.id.action_map_list:
                showMapChooser();
                break;
            case R.id.groupmember:
                showNamePrompt();
                break;
            case R.id.action_pay_upgrade:
                checkSubscription(true);
                break;
            case R.id.menu_exit:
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
            case R.id.map_edit:
                showLoginDialog(true);
                break;
            case R.id.action_load_waypoints:
                showOnlineMapsOrLoad();
                break;
            case R.id.action_new_3Dmap:
                // Marks the picker launch so that onStop does not treat it as going to the
                // background.
                externalScreenLaunched = true;
                filePicker.launch("*/*");
                break;
            case R.id.menu_open_file:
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
            case R.id.menu_weather:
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
                recordingService.setActivityVisible(true);
            } catch (RemoteException e) {
                String msg = String.valueOf(e.getMessage()); Objects.requireNonNull(msg);
                Log.d("Hello", msg);
            }
        }
        inBackground = false;

        Intent retIntent = getIntent();
        // This needs both a ready map and the extra. A null parcel returns early and skips
        // fetchNearbyUsers.
        if (googleMap != null && retIntent.hasExtra("MessageLocation")) {
            LocationData data = retIntent.getParcelableExtra("MessageLocation");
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
        // Background handling is skipped when the stop comes from the picker launch or exitConfirmed.
        // Both flags are reset on every stop, so each one applies only once.
        if(!externalScreenLaunched && !exitConfirmed){
            if (recordingService != null && serviceBound) {
                try {
                    recordingService.setActivityVisible(false);
                } catch (RemoteException e) {
                    String msg = String.valueOf(e.getMessage()); Objects.requireNonNull(msg);
                    Log.d("Hello", msg);
                }
            }

            inBackground = true;
        }
        externalScreenLaunched = false;
        exitConfirmed = false;
    }

    @Override
    public void onLayerReady() {
        mapFragment.setSnapMarker(false);

        httpClient.id(R.id.glTouchView).backgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));

        // Posted, so the dialog opens after this callback has returned, with snapping off and the
        // touch view already transparent.
        uiHandler.post(this::showNewTrackDialog);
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
     * both as a pixel (leftPixel, rightPixel) and as a coordinate (leftCoord, rightCoord, X =
     * longitude, Y = latitude). Example: pixels (100,100) and (300,300) with coordinates (120.0,
     * 24.0) and (120.2, 23.8) give 0.001 degrees per pixel in X and -0.001 in Y, so adjX = 119.9,
     * adjY = 24.1, and a 1000 × 800 picture spans longitude 119.9 to 120.9 and latitude 23.3 to
     * 24.1.
     */
    LatLngBounds computeBounds(CoordPair leftPixel, CoordPair rightPixel, CoordPair leftCoord, CoordPair rightCoord, int width, int height) {
        double pixelSpanX = rightPixel.coordX - leftPixel.coordX;
        double pixelSpanY = rightPixel.coordY - leftPixel.coordY;

        // Reference points closer than 5 pixels on either axis are rejected, because the division
        // by the pixel span would blow up small picking errors. The sign of the span is ignored
        // here, so reversed points still pass.
        if (Math.abs(pixelSpanX) < 5 || Math.abs(pixelSpanY) < 5) return null;

        double coordinateDiffX = rightCoord.coordX - leftCoord.coordX;
        double coordinateDiffY = rightCoord.coordY - leftCoord.coordY;

        // 由兩組像素點與座標點做線性換算，求出整張圖的經緯度邊界
        double adjX = leftCoord.coordX - coordinateDiffX / pixelSpanX * leftPixel.coordX;
        double adjY = leftCoord.coordY - coordinateDiffY / pixelSpanY * leftPixel.coordY;
        double boundXMax = adjX + width * coordinateDiffX / pixelSpanX;
        double boundYMax = adjY + height * coordinateDiffY / pixelSpanY;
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

    public void onLocationChanged(Location location, long time, long fullDistance, int ascent, int descent, boolean fixAccepted) {
        if (googleMap == null) return;

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        double ele = location.getAltitude();
        LatLng pt = new LatLng(lat, lng);
        Log.d("Hello", "onLocationChanged:" + lat + "," + lng + "," + ele + "," + location.getAccuracy());

        // The first fix creates this device's own marker, hidden, and stores it in userMarkers
        // under guid with style 9. The loop further down skips this entry.
        if(myLocationMarker == null) {    // 首次取得位置
            // 第一次定位
            Log.d("Hello", "init mylocMarker");
            myLocationMarker = googleMap.addMarker(new MarkerOptions()
                    .position(pt)           // 設定位置
                    .visible(false)
                    );
            JSONObject markerobj = new JSONObject();
            try {
                markerobj.put("marker", myLocationMarker);
                markerobj.put("msgs", new SparseArray());
                markerobj.put("style", 9);
                userMarkers.put(this.guid, markerobj);
            } catch (JSONException e) {
                String err = e.getMessage();
                Objects.requireNonNull(err);
                Log.d("Hello", err);
            }
            updateUserMarkerIcon(myLocationMarker);
        }
        else
        {
            Log.d("Hello", "MylocMarkerIcon Location Changed:" + lat + "," + lng);
            updateUserMarkerIcon(myLocationMarker);
            myLocationMarker.setPosition(pt);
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
                // While recording, routes must already hold at least one ItemList; the point goes
                // into the last one.
                ItemList routes = recordingSession.routes;
                ((ItemList) routes.get(routes.count - 1)).add(new Waypoint(lat, lng, ele));
            }
            // 第一次定位時把鏡頭移過去 (注意:僅最初 mLastLoc == null 時才會執行)

            if ((!currentMapId.isEmpty() && !recording) || (!selectedMapKey.isEmpty() && autoCenter)) {
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
            } else {
                moveCameraZoom(pt, zoomLevel);
            }
        } else {
            // 非第一次 (已經有上一個位置記錄)
            if(fixAccepted) {
                Log.d("Hello", "mLastptPolyline is null:" + (lastPoint == null) + "," + pt);
                if (lastPoint != null)
                    addRecordingLine(lastPoint, pt);
                lastPoint = pt;
                if(recording) {
                    ItemList routes = recordingSession.routes;
                    ((ItemList) routes.get(routes.count - 1)).add(new Waypoint(lat, lng, ele));
                }
            }

            if (touchOverlay != null && !touchOverlay.isTouched())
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
                        JSONObject userActivity = markerobj.getJSONObject("activity");
                        LatLng pos = new LatLng(userActivity.getDouble("lat"), userActivity.getDouble("lon"));
                        userActivity.put("distance", SphericalUtil.computeDistanceBetween(pt, pos));
                        updateUserMarkerIcon((Marker) markerobj.get("marker"));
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
                        topicobj.put("distance", SphericalUtil.computeDistanceBetween(pt, new LatLng(topicobj.getDouble("lat"), topicobj.getDouble("lng"))));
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
        if (fixAccepted && snackbar != null && snackbar.isShown()) {
            if(recording) {
                String dist = formatDistance(fullDistance, getString(R.string.meter) , getString(R.string.kilometer));
                String dur = formatDuration(time);
                String messageSpeedAltitude =
                        "" + getString(R.string.duration) + ":" + (dur.isEmpty() ? "0" : dur) + " " +
                        getString(R.string.distance) + ":" + dist + " " +
                        getString(R.string.ascent) + ":" + ascent + getString(R.string.meter) + " " +
                        getString(R.string.descent) + ":" + descent + getString(R.string.meter);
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
        // map switch. The first fix of either kind brings the menu up to date, as some of its
        // items wait for a known location.
        if (lastLocation == null) {
            lastLocation = location;
            updateOptionsMenu();
        }
        if (!fixAccepted) {
            return;
        }

        lastLocation = location;
        // Upload happens only when retryCount is 0. It starts at 1 and is raised by failures in
        // the other requests, not by failures here.
        if(retryCount == 0 && shareMyLocation) {
            Map<String, Object> params = new HashMap<>();
            // map_id goes out as the id string, or as the number 0 when no map is open.
            params.put("map_id", !currentMapId.isEmpty() ? currentMapId : 0);
            params.put("lat", lat);
            params.put("lon", lng);
            params.put("ele", ele);
            params.put("guid", guid);
            params.put("user_id", userId);

            httpClient.ajax("https://" + getString(R.string.server_ip) + SRV_LOC_RECEIVE, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject result, AjaxStatus status) {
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

        int mapGroup = -1, mapId=-1, submapId=-1;
        String layerType = "";
        // Passed as transparency, so the default 0.2 draws the image at 80% opacity.
        float transparency=0.2f;        // 調透明的fade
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
            if(idobj != null) submapId = (int)idobj;
        }
        if(params.containsKey("mapGroup")) {
            Object idobj = params.get("mapGroup");
            if(idobj != null) mapGroup = (int)idobj;
        }
        if(params.containsKey("type"))
            layerType = (String)params.get("type");
        if(params.containsKey("bound"))
            bound = (LatLngBounds) params.get("bound");

        if(params.containsKey("transpancy")) {
            Object transpobj = params.get("transpancy");
            if(transpobj != null) transparency = (float) transpobj;
        }
        if(params.containsKey("zIndex")) {
            Object zobj = params.get("zIndex");
            if(zobj != null) zIndex = (int)zobj;
        }
        GroundOverlayOptions options = new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromBitmap(controlBitmap))
                .transparency(transparency)
                .zIndex(zIndex);
        if(bound != null) options.positionFromBounds(bound);

        // Add the ground overlay to the map
        GroundOverlay tileMapLayer = googleMap.addGroundOverlay(options);

        if (tileMapLayer != null) {
            // mapGroup decides who keeps the overlay. 0 registers it by type and submapId, 1 files
            // it in overlays under mapId, and 2 holds it as the single weatherOverlay. With
            // any other value the overlay stays on the map untracked.
            if(mapGroup == 0) {
                layerRegistry.put(layerType, submapId, tileMapLayer);

                if(layerType != null && layerType.equals("base")) {
                    String mName = params.containsKey("name")?(String)params.get("name"):"";
                    ((TextView) findViewById(R.id.tv_mapcode)).setText(getString(R.string.menu_map) + ":" + mName);
                }
            }
            else if(mapGroup == 1) {
                overlays.overlaysByKey.put(mapId, tileMapLayer);
                overlays.overlayIds.add(mapId);
            }
            else if(mapGroup ==2) {
                weatherOverlay = tileMapLayer;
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
            JSONObject markerobj = (JSONObject) userMarkers.get(userEntry);
            if(markerobj == null) {
                Log.d("Hello", "Toggle Map Users and meet an invalid UserMarker");
                continue;
            }
            try {
                Marker marker = (Marker) markerobj.get("marker");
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
                Marker marker = (Marker) markerobj.get("marker");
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
        for(int i= overlays.markersByKey.size() -1; i>=0; i--) {
            try {
                JSONObject markerobj = (JSONObject) overlays.markersByKey.valueAt(i);
                Marker marker = (Marker) markerobj.get("marker");
                if (!checked) {
                    // The "id" field is stored as a string and must be numeric.
                    int unique_id = Integer.parseInt(markerobj.getString("id"));
                    if (overlays.overlayIds.contains(unique_id) || overlays.layerIds.contains(unique_id))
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
        httpClient.id(R.id.glTouchView).visibility(checked?View.VISIBLE:View.GONE);
        if(!checked) {
            httpClient.id(R.id.glTouchView).backgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));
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
            updateNetworkState(true);
            if (!canEdit) return;
        }
        // Asks for the opposite of the current setting. showMyLoc only changes once the server
        // reports success.
        final boolean display_myloc = !showMyLoc;
        Map<String, Object> params = new HashMap<>();
        params.put("map_id", !currentMapId.isEmpty() ? currentMapId : 0);
        params.put("show_myloc", display_myloc?1:0);
        params.put("guid", guid);
        params.put("user_id", userId);
        httpClient.ajax("https://" + getString(R.string.server_ip) + SRV_SHOW_MY_LOC, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject result, AjaxStatus status) {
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
            updateNetworkState(true);
            if(!canEdit) return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("guid", guid);
        params.put("user_id", userId);
        httpClient.ajax("https://" + getString(R.string.server_ip) + SRV_REMOVE_ACTIVITY, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject result, AjaxStatus status) {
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

    public void refreshMenuState(){
        boolean canrecording = true;
        // Recording items and the location button are shown only when fine location is granted
        // (checked only on API 23 and up), sharing is on and the user can edit.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) canrecording = false;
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
        httpClient.id(R.id.btn_location).visibility(canrecording?View.VISIBLE:View.GONE);
    }}
