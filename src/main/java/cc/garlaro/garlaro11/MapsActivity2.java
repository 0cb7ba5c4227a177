package cc.garlaro.garlaro11;

import app.elevation.LayerRegistry;
import app.elevation.LayerStore;
import app.elevation.ListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import app.obredor.DirectoryUtils;
import app.obredor.ObreDorConverter;
import app.tiles.BitmapTileProvider;
import app.tiles.SelectionState;
import app.tiles.TemplateTileSource;
import filechooser.FileChooser;
import gpx.Waypoint;
import imaging.ViewBitmaps;
import render.TileRenderConfig;
import support.SaveClickListener;
import theme.RenderThemeSource;
import themes.AssetThemeSource;
import themes.UriThemeSource;
import tileformats.TileFormats;
import tiles.TileCodec;
import tiles.TileFile;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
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
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.ui.IconGenerator;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
 */
public class MapsActivity2 extends AppCompatActivity implements OnMapReadyCallback, MapStateListener {

    private boolean isCentered = false;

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
    ListAdapter listAdapter2;
    ListAdapter overlayManager;

    private View loadingView;
    float zoomLevel = 16.0F; //目前地圖比例尺量
    private boolean followingLocation = false;
    boolean showLocalMaps = true;

    boolean initialized = false;
    boolean showTopics = true;

    boolean useCustomPointer = true;
    boolean showUsers = true;

    boolean showHillShading = false;

    boolean useExternalTheme = false;
    File demDir;
    private HashMap cachedItems;
    private HashMap cachedFiles;

    private ArrayList cachedPoints;

    boolean hasSubscription = false;
    String sessionId = "";

    private String selectedMapKey = "";

    private boolean autoCenter = true; //是否將gps位置置中

    LatLng lastPoint = null;

    Set selectedIds = null;
    AQuery httpClient = null; //to load image

    private Snackbar snackbar = null; //水平通知條（底部）顯示下載百分比進度

    private Uri photoUri = null;

    String guid = "noset";

    private HashMap colorMap = null;
    private int selectedWeatherIndex = -1;

    private final Integer[] menuItemIds = {
            2131230823,
            2131230840,
            2131230821,
            2131230831,
            2131230811,
            2131231129,
            2131230822,
    };

    DownloadListener callback;

    private boolean allMapsEnabled;
    private HashMap cache;

    private MapProvider touchOverlay = null;
    MySupportMapFragment mapFragment = null;
    LatLng lastTrackPoint = null;
    boolean recording = false;
    boolean isMapReady = false;
    /**
     * 0 means the next waypoint load syncs with the server; any value above 0 means it loads
     * offline.
     */
    int retryCount = 1; //default is 1
    boolean isDownloading = false;
    Location lastLocation = null;
    Marker marker = null;
    private Marker selectedMarker = null;
    private Marker infoWindowMarker = null;
    private IconGenerator loadingDialog = null;

    private DownloadManager downloadManager;

    //Handler of incoming messages
    private final Handler uiHandler;
    private final IGLocation trackListener = new IGLocation.GLocationStub() {
        @Override
        public void updateLocation(LocationData locdata, long elapsed, long displacement, int climb, int fall, boolean hasMoreData) {
            Log.d("Hello", "receive locationChanged event: " + locdata.location.getLatitude() + "," + locdata.location.getLongitude() + "," + locdata.location.getAltitude() + "," + elapsed + "," + displacement);
            // Send result to the activity.
            Bundle bundle = new Bundle();
            // Every value goes into a Bundle and is posted as message 1, so handleMessage2 does
            // the map work on the looper uiHandler was built on, not inside this callback.
            bundle.putParcelable("locdata", locdata);
            bundle.putLong("elapsed", elapsed);
            bundle.putLong("displacement", displacement);
            bundle.putInt("climb", climb);
            bundle.putInt("fall", fall);
            // The key is "accuracy_confidence" but it carries the hasMoreData flag; the reading
            // side must use this key.
            bundle.putBoolean("accuracy_confidence", hasMoreData);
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
    private float baseTransparency;
    private float pendingZoom;
    private LatLng lastPosition;

    private IService recordingService = null;
    private boolean serviceBound = false;

    GoogleMap googleMap = null;
    private Marker currentItem = null;
    private Marker endMarker = null;
    private String[] mapKeys;
    private String[] mapChoices;

    private String currentMap = ""; //目前地圖，儲存於Preference
    private String currentMapId = "";

    private boolean allLoaded = false;
    private String defaultLayerName = "Google_Map";
    private int lastMapType = 1;
    LayerRegistry layerRegistry;
    LayerRegistry itemStore;
    LayerRegistry labelCache; //label and dir lists of a map, keyed by map id
    LayerRegistry entryStore;

    int fastestIntervalSeconds;

    private float tileTransparency;

    LayerStore layerProvider;

    private SparseArray iconById;
    HashMap infoMap;
    // Markers and polylines drawn while recording
    private Set activeLayers;
    private Set pendingLoaders;

    int arMountWptCount;

    String userId = "";
    String userName = "";
    private SparseArray iconCache;

    boolean showMyLoc = true;
    boolean autoSwitchMap = false;
    int layerFlags;
    int mode;
    LinkedHashMap layerNames = null;
    private String networkType = "";
    String externalThemePath;
    DocumentBuilder documentBuilder = null;
    Document mapDocument = null;
    Document kmlDocument = null;
    File appDirectory = null;
    boolean shareMyLocation = true;
    boolean isLocked = false;

    Menu optionsMenu = null;

    XPath xPath;
    LatLngBounds bounds; //bounds of the selected map
    private HashMap metadataMap = null;
    private boolean arLaunched = false;
    private boolean inBackground = false; //判別地圖是啟動或是被叫到背景
    TileOverlay tileOverlay = null;

    private ArrayList itemList2 = null;
    private ArrayList itemList = null;

    private String currentTitle = "";

    private boolean mapReady = false;

    /**
     * Southwest and northeast corners of a fixed bounding box.
     */
    private final LatLngBounds cityBounds = new LatLngBounds(new LatLng(21.801358, 118.926029), new LatLng(25.805855, 122.447147));

    private boolean busy = false;

    /**
     * -1 while no DownloadManager request is pending.
     */
    private long downloadId = -1;

    private final Integer[] editMenuIds = {2131230839, 2131230810};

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
                recording = recordingService.registerCallback2(trackListener);
                //ignore if failed to grab storage path
                if (appDirectory == null)
                    recording = false;
                if (recording) {
                    if (touchOverlay != null)
                        touchOverlay.setTouched(true);
                    //show saved trackpoint
                    File rootDir = DirectoryUtils.getOrCreateDirectory(appDirectory, getString(2131820785));
                    if (rootDir != null) {
                        // Path of the saved track, passed as msg.obj with message 3 so earlier
                        // trackpoints can be redrawn.
                        final String savedFilePath = rootDir.getPath() + File.separator + getString(2131821001);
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

    private final ActivityResultLauncher<Intent> fileChooserLauncher;
    private final ActivityResultLauncher<String> permissionLauncher;
    private final ActivityResultLauncher<String> gpsPermissionLauncher;
    private final ActivityResultLauncher<String[]> locationPermissionLauncher;
    private final ActivityResultLauncher<String[]> exportLauncher;
    private final ActivityResultLauncher<String> filePickerLauncher;
    private final ActivityResultLauncher<String> filePicker;
    private final ActivityResultLauncher<Intent> documentPickerLauncher;
    private final ActivityResultLauncher<Intent> fileSaveLauncher;
    private final ActivityResultLauncher<Uri> dirPicker;
    private final ActivityResultLauncher<String> permissionLauncher2;
    private final ActivityResultLauncher<String> backgroundLocationLauncher;

    private final Integer[] menuItemIds2 = {2131230831, 2131230811, 2131231129, 2131230822, 2131230829, 2131230830};

    SelectionState dataStore = null;
    private boolean canEdit = false;
    private ArrayList itemIds;
    private ArrayList kmlLayers;
    private GroundOverlay layerConfig = null;
    private int loadMode = 0;
    private WaypointCollector recordingSession;

    public MapsActivity2() {
        // The handler is built in the constructor, so its messages run on the thread that created
        // the activity.
        uiHandler = new Handler(message -> handleMessage2(message));
        callback = new DownloadListener() {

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
                ToastHelper.makeStyledToast(MapsActivity2.this, getString(2131820551), Toast.LENGTH_LONG).show();
                if (snackbar != null) {
                    snackbar.dismiss();
                }
                // A finished download may have added offline maps, so they are scanned again.
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(10), 1000);
            }

            @Override
            public void onStarted() {
                ToastHelper.makeStyledToast(MapsActivity2.this, getString(2131820552), Toast.LENGTH_SHORT).show();
                // A progress bar already showing is reused; otherwise a new indefinite one starts
                // at "0%".
                if (snackbar == null || !snackbar.isShown()) {
                    snackbar = Snackbar.make(touchOverlay, getString(2131820553) + "0%", Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();
                }
                //設置按下取消時執行的動作
                snackbar.setAction(2131820738, this::cancelDownload);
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
                    snackbar.setText(progress >= 100 ? getString(2131820596) : getString(2131820553) + progress + "%");
                }
            }

            @Override
            public void onFailed(String itemInfo) {
                //下載異常中斷
                String itemType = "";
                //設置下載異常對應文字字串
                int fail_title_id;
                // The failed item's type is found by matching its ItemInfo in itemList2; with no
                // match the generic failure text is used.
                for (Object obj : itemList2) {
                    JSONObject subItem = (JSONObject) obj;
                    if (itemInfo.equals(subItem.optString("ItemInfo", ""))) {
                        itemType = subItem.optString("ItemType", "");
                        break;
                    }
                }
                switch (itemType) {
                    case "map":
                        fail_title_id = 2131820568;
                        break;
                    case "track":
                        fail_title_id = 2131820593;
                        break;
                    default:
                        fail_title_id = 2131820550;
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
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSettingsResultCallback(result));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onPermissionResult(this, isGranted));
        gpsPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onGpsPermissionResult(this, isGranted));
        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> onLocationPermissionResult(permissions));
        exportLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> onRecordPermissionsResult(permissions));
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> forwardAvailabilityResult(this, isGranted));
        filePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> loadMapFromUri(this, uri));
        documentPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> forwardSelection(this, result));
        fileSaveLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> forwardMapConnected(this, result));
        dirPicker = registerForActivityResult(new ActivityResultContracts.TakePicture(), isGranted -> cleanupTempPhotoCallback(this, isGranted));
        permissionLauncher2 = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onCameraPermissionResult(isGranted));
        backgroundLocationLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> forwardStoragePermission(this, isGranted));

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
        // The overlay is reloaded before the dialog closes, so the map reflects whatever the
        // dialog changed.
        mapFragment.reloadOverlay();
        dialog.dismiss();
    }

    private void showItemOptions(Marker marker) {
        final Object primaryKey = marker.getTag();
        // Only tags whose text is all digits are treated as custom point keys; other markers are
        // ignored.
        if (primaryKey != null && primaryKey.toString().matches("\\d+")) {
            int i = (int) primaryKey;
            //確認刪除
            JSONObject item = (JSONObject) customPointers.get(i, null);
            // Confirmation is shown only when customPointers holds an entry for that key;
            // confirming removes the waypoint.
            if (item != null) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(2131821038) + " " + marker.getTitle() + " ?")
                        .setPositiveButton(2131820742, (di, id) -> removeWaypoint(item, marker, i, di, id))
                        .setNegativeButton(getString(2131820738), null).create().show();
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

        void onFailed(String failId);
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
                        public void callback( String url, JSONObject data, AjaxStatus error ){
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

                httpClient.ajax ( "https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/removeRemainCustomPointer",
                        param,
                        JSONObject.class,
                        new AjaxCallback<JSONObject> () {
                            @Override
                            public void callback( String url, JSONObject data, AjaxStatus error ){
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

        loadingDialog = new IconGenerator ( this );
        loadingView = getLayoutInflater ().inflate ( R.layout.loading_view, findViewById ( R.id.base_layout  ) );
        loadingDialog.setContentView ( loadingView );

        loadingDialog.setBackground ( ContextCompat.getDrawable ( this, android.R.color.transparent ) );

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

    private  TileRenderConfig loadTileSource(){
        TileRenderConfig TileLayer = null;
        // Returns null unless demDir exists and hill shading is on; a built layer starts disabled.
        // demDir must be non-null.
        if(demDir.exists() && this.showHillShading) {
            TileFile tileProers = new TileFile ( demDir );
            tiles.TileProvider provider = new tiles.TileProvider(tileProers,new TileCodec(),TileFormats.DEFAULT);
            provider.setCacheEnabled(true);
            TileLayer = new TileRenderConfig(provider);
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

        GroundOverlay layer = (GroundOverlay) layerRegistry.getLayer(displayName,fileId);

        // Only checking a layer that is not loaded yet posts message 5 with the resource and file
        // ids; unchecking a missing layer does nothing.
        if (layer != null) {
            layer.setVisible(isChecked);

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

    /**
     * Blocks until the download with downloadId succeeds or fails, so it must run off the UI
     * thread. It reports through uiHandler: 11 is progress in arg1, 12 is failure and 13 is finished,
     * both with zipFilePath in obj, 14 is unzip started and 15 is unzip failed.
     */
    private void pollDownloadProgress(boolean unzipRequired,String unzipDestination,String zipFilePath) {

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
                Handler handler=uiHandler;
                handler.sendMessage(handler.obtainMessage(14));  // unzip started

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
                        msg.obj = zipFilePath;
                        uiHandler.sendMessage(msg);
                    } catch (Exception e) {
                        Handler handler1=uiHandler;
                        handler1.sendMessage(handler1.obtainMessage(15));  // unzip failed
                    }
                } else {
                    Log.d("Hello", "unzipDestination is null:"+unzipDestination);
                    Handler handler1=uiHandler;
                    handler1.sendMessage(handler1.obtainMessage(15));
                }

                // Cleanup: remove the download entry
                downloadManager.remove(downloadId);
            } else {
                Message msg= Message.obtain();
                msg.what=13;
                msg.obj=zipFilePath;
                uiHandler.sendMessage(msg);
            }
        }
        else {
            downloadManager.remove(downloadId);
            Handler handler=uiHandler;
            handler.sendMessage(handler.obtainMessage(12, zipFilePath));  // download failed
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

        if (this.marker != null && marker.getId().equals(this.marker.getId())) {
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
            SparseArray topics = (SparseArray) userInfo.get("msgs");
            if (topics.size() > 0) {
                int last_time = topics.keyAt(topics.size() - 1);
                String topic = (String) topics.valueAt(topics.size() - 1);
                String time = formatRelativeTime(last_time);
                if ((style & 16) == 16) {
                    // 3600000 ms is one hour. Older messages leave line5 empty and the message
                    // line is hidden.
                    if (!topic.isEmpty() && (System.currentTimeMillis() - last_time * 1000L) < 3600000) {  //show only within 1 hour
                        line5 = time + "  " + (topic.length() > 30 ? topic.substring(0, 30) + "..." : topic);
                    }
                } else if ((style & 8) == 8) {
                    // show up to the latest 10 messages
                    line5 = time + "  " + (topic.length() > 51 ? topic.substring(0, 51) + "..." : topic);
                    // Walks from the second newest message backwards and stops below size-10, so
                    // at most 10 messages are shown. With 15 messages, indices 13 down to 5 are
                    // added and the loop breaks at 4.
                    for (int i = topics.size() - 2; i >= 0; i--) {
                        if (i < topics.size() - 10) {
                            Log.d("Hello", "too many msg lines");
                            break;
                        }
                        last_time = topics.keyAt(i);
                        topic = (String) topics.valueAt(i);
                        topic = topic.length() > 51 ? topic.substring(0, 51) + "..." : topic;
                        time = formatRelativeTime(last_time);
                        line5 = String.format("%s\n%s  %s", line5, time, topic);
                    }
                }
            }
        } catch (JSONException jsonException) {
            Objects.requireNonNull(jsonException.getMessage());
            Log.d("Hello", jsonException.getMessage());
        }
        // The labels are filled in loadingView and then rendered into the icon bitmap, so they
        // must all be set before makeIcon.
        ensureLoadingDialog();
        TextView line1View = (TextView) loadingView.findViewById(R.id.pointer_description);
        TextView line2View = (TextView) loadingView.findViewById(R.id.latlon);
        TextView line3View = (TextView) loadingView.findViewById(R.id.info);
        TextView line4View = (TextView) loadingView.findViewById(R.id.action);
        TextView line5View = (TextView) loadingView.findViewById(R.id.message);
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

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(loadingDialog.makeIcon()));
        // An anchor y above 1 puts the bitmap's bottom edge a little above the marker position.
        marker.setAnchor(0.5f, 1.1f);

    }
    private void initUserMarkers(){

        // The color map is created only once. Later calls keep the existing entries.
        if(colorMap!=null) {
            return;
        }
        colorMap=new HashMap();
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
                tilesUrl = String.format("https://%s.google.com/vt?&src=app&x={$x}&y={$y}&z={$z}&lyrs=m,traffic&style=15", gt_region);
                tile_usage_policy="";  //no policy info for google traffic program;
                break;
            case "NoMap":
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                tile_usage_policy="";
                break;
            default:
                break;
        }
        TextView tv = (TextView) findViewById(R.id.button_map);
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
                File[] mapFiles=(File[]) selectedIds.toArray(new File[]{});

                RenderThemeSource xmlRenderTheme = null;
                try {
                    if (useExternalTheme && !externalThemePath.isEmpty()) {
                        Uri externalThemeFile;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            externalThemeFile = FileProvider.getUriForFile(this, "cc.garlaro.garlaro11.fileprovider", new File(externalThemePath));
                        } else {
                            externalThemeFile = Uri.fromFile(new File(externalThemePath));
                        }
                        ContentResolver contentResolver = getContentResolver();
                        xmlRenderTheme = new UriThemeSource(contentResolver, externalThemeFile);
                    } else {
                        AssetManager assetManager = this.getAssets();
                        xmlRenderTheme = new AssetThemeSource(assetManager, "", "default.xml");
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "new xmlRenderTheme IO error", Toast.LENGTH_SHORT).show();
                    Objects.requireNonNull(e.getMessage());
                    Log.d("Hello", e.getMessage());
                }
                TileRenderConfig options = loadTileSource();
                // followingLocation guards SelectionState.initialize so it runs only once per
                // activity.
                if (!followingLocation) {
                    SelectionState.initialize(getApplication());
                    followingLocation = true;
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
                            tilesUrl = String.format("https://gis.sinica.edu.tw/tileserver/file-exists.php?img=%s-%s-{$z}-{$x}-{$y}", layer.getString("id"), layer.getString("type"));
                            tile_usage_policy = sinica_usage_policy;
                        } else if (tileserver.equals("OSM")) {
                            tilesUrl = String.format("https://%s.tile.thunderforest.com/%s/{$z}/{$x}/{$y}.png?apikey=%s", region, layer.getString("layer"), getString(R.string.tileserver_key));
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
        String[] temp = args.split(",");
        if (temp.length > 1) {
            try {
                double lat = Double.parseDouble(temp[0]);
                double lon = Double.parseDouble(temp[1]);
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
        String post_fix = String.format("%s%s", datestring, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? (Build.VERSION.SDK_INT < 33 ? "_garlaro" : "") : "");
        File photoFile = new File(dest, post_fix + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        } else {
            return Uri.fromFile(photoFile);
        }

    }

    private void submitPointerDialog(View view, AlertDialog alertDialog, Marker marker, EditText txtTitle, String default_description, boolean onlineMode, String txtLat, String txtLon, int timestamp, EditText txtDesc, Element placemark, float anchor_x, float anchor_y,boolean isMyself,View markerView) {

        CheckBox delete_pointer = view.findViewById(R.id.delete_pointer);
        // A checked delete box opens the item options instead of saving anything.
        if (delete_pointer.isChecked()) {
            alertDialog.dismiss();
            showItemOptions(marker);
        } else {
            String title = txtTitle.length() == 0 ? default_description : txtTitle.getText().toString();
            RadioGroup colorSelect = (RadioGroup) view.findViewById(R.id.pointer_color);
            int selected_id = colorSelect.getCheckedRadioButtonId();
            // The pointer_update radio button chooses between updating the pointer and removing
            // it, both online and offline.
            boolean update = selected_id == R.id.pointer_update;
            if (onlineMode) {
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
                addCustomPointer(title, txtDesc.getText().toString(), unix_timestamp, marker.getPosition(), anchor_x, anchor_y, isMyself, update, this.userId, this.userName,placemark);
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
            if (option == R.id.app_baseDirectory) {
                updateMenuItems();
                continue;
            }
            if (option == R.id.clipkml) {
                // The clip item is shown only when there are cached points.
                if(cachedPoints ==null || cachedPoints.isEmpty()) {
                    continue;
                }
                optionsMenu.findItem(option).setVisible(true);
                continue;
            }
            if (option == R.id.action_filechooser) {
                updateMenuVisibility(null);
                continue;
            }
            // Items also listed in menuItemIds2 need an app directory and stay as they are without
            // one.
            if (appDirectory == null && Arrays.asList(menuItemIds2).contains(option)) {
                continue;
            }
            optionsMenu.findItem(option).setVisible(true);
        }

    }

    public static void onCustomPointerDialogClick(MapsActivity2 activity, AlertDialog alertDialog, View view, Marker marker, EditText txtTitle, String default_description, boolean onlineMode, String txtLat, String txtLon, int timestamp, EditText txtDesc, Element placemark, float anchor_x, float anchor_y, boolean isMyself, DialogInterface dialog) {
        activity.attachSaveListener(
                alertDialog,
                view,
                marker,
                txtTitle,
                default_description,
                onlineMode,
                txtLat,
                txtLon,
                timestamp,
                txtDesc,
                placemark,
                anchor_x,
                anchor_y,
                isMyself,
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
            String customName,
            boolean locked,
            String description,
            String image,
            int timestamp,
            EditText descView,
            Element placemark,
            float lng,
            float lat,
            boolean flag,
            DialogInterface dialogInterface) {
        // -1 is DialogInterface.BUTTON_POSITIVE. A listener set here replaces the default one, so
        // the dialog stays open unless the listener dismisses it.
        Button saveButton = dialog.getButton(-1);
        saveButton.setOnClickListener(new SaveClickListener(
                this, view, dialog, marker, nameView, customName, locked,
                description, image, timestamp, descView, placemark, lng, lat, flag
        ));
    }

    private void addTopicMarker(LatLng position, String title, String subtitle) {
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
        // The previous result marker is removed, so at most one is kept in infoWindowMarker.
        if (infoWindowMarker != null) infoWindowMarker.remove();
        infoWindowMarker = googleMap.addMarker(markerOptions);
        moveCameraZoom(position, 14f);
        Toast toast = ToastHelper.makeStyledToast(this, title, Toast.LENGTH_LONG);
        toast.show();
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
                googleMap.setInfoWindowAdapter(layerProvider);
                layer = loaded;
            } catch (Exception e) {
                // Duration 1 is Toast.LENGTH_LONG.
                ToastHelper.makeStyledToast(this, getString(R.string.error_invalid_kml), 1).show();
                String msg0 = e.getMessage();
                Objects.requireNonNull(msg0);
                Log.d("Hello", msg0);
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
            String newMsg0 = e.getMessage();
            Objects.requireNonNull(newMsg0);
            Log.d("Hello", newMsg0);
        }
        // This must run before the lookups below, which read loadingView, and before makeIcon
        // reads loadingDialog.
        ensureLoadingDialog();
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
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT.
        nameT.setLayoutParams(wrapName ? new LinearLayout.LayoutParams(-2, -2) : new LinearLayout.LayoutParams(-1, -2));
        nameT.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.caption_title_background));
        distanceT.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.caption_background));
        timeT.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.caption_background));
        descriptionT.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.caption_background));
        buddytext.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.caption_background));
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(loadingDialog.makeIcon()));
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

    private void saveTopicName(EditText input, AlertDialog dialog, View view) {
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

    final void updateMarkerLabel(int index, String content, String nullText, boolean selected) {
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
                nullText += " by " + userName;
            // The index is also the creation time in seconds since the epoch, scaled to
            // milliseconds for Date.
            Date date = new Date(((long) index) * 1000);
            SimpleDateFormat df = new SimpleDateFormat("yyyy.M.d", Locale.getDefault());
            nullText += " " + df.format(date);
            overlay.setSnippet(nullText);
            overlay.setAlpha(ratio);

            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(renderLabel(content, R.color.white, R.color.marker_bounds, (float) 16, 7));
            overlay = (Marker) customMarker.get("label");
            overlay.setIcon(bitmap);
            overlay.setAlpha(ratio);
        } catch (JSONException e) {
            String msg = e.getMessage();
            Objects.requireNonNull(msg);
            Log.d("Hello", msg);
        }
    }

    private void fetchNearbyUsers(boolean content) {
        // Returning while busy also skips scheduling message 9, so the periodic chain stops until
        // something calls this again with content set.
        if (busy) return;
        int interval = (inBackground ? 3 : 1) * 60 * 1000;
        // The delay is computed before the reset below. For example, foreground with retryCount 1
        // gives 60000 * 2 = 120000 ms. At retryCount 20 it is still 21 intervals once, and only
        // then drops back to 1.
        long delay = interval * (retryCount + 1);
        if (retryCount > 19) {
            retryCount = 1;
        }
        if (content) {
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
            params.put("samemapuseronly", isDownloading);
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

                    setLoading(true);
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

    private void bindSaveButton(
            AlertDialog dialog,
            EditText input,
            DialogInterface dialogInterface) {
        Button saveButton = dialog.getButton(-1);
        saveButton.setOnClickListener(view -> {
            saveTopicName(input, dialog, view);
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
            String msg0 = e.getMessage();
            Objects.requireNonNull(msg0);
            Log.d("Hello", msg0);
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
            bindSaveButton(dialog, input, dialogInterface);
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
        // selectedWeatherIndex must index mapKeys here. Leaving "none" saves the current zoom and
        // center and zooms out to 7, and these are restored when switching back to "none".
        if (mapKeys[selectedWeatherIndex].equals("none")) {
            pendingZoom = zoomLevel;
            lastPosition = center;
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(7f));
        }
        String weatherType = mapKeys[position];
        optionsMenu.findItem(R.id.menu_weather).setTitle((weatherType.equals("none") ? "" : "\u2713 ") + getString(R.string.menu_weather));
        if (layerConfig != null) {
            layerConfig.setVisible(false);
            layerConfig.remove();
            layerConfig = null;
            // This early return runs only when a layer was showing. Without one, "none" falls
            // through to the lookup below.
            if (weatherType.equals("none")) {
                moveCameraZoom(lastPosition, pendingZoom);
                return;
            }
        }
        JSONObject providerOption = (JSONObject) colorMap.get(weatherType);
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
            File mapFolder = httpClient.getCachedFile(url);
            if (mapFolder != null) cachedFiles.remove(mapFolder.getPath());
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
        TextView mapLocator = findViewById(R.id.map_name);
        if (mapLocator != null) {
            String authorName = mapEle.getAttribute("author_name");
            // Shows as "id.name", with " - author" appended only when an author is given.
            mapLocator.setText(mapRecordId + "." + mapEle.getAttribute("name") + (authorName.isEmpty() ? "" : " - " + authorName));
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
            if (currentItem == null) {
                markerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.user_marker);
                // Integer halving of the bitmap size, e.g. 97x97 becomes 48x48.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(markerBmp, markerBmp.getWidth() / 2, markerBmp.getHeight() / 2, false)));
                markerOptions.title(getString(R.string.title_markerno)).snippet(anchorPt).position(latLng);
                currentItem = googleMap.addMarker(markerOptions);
            } else { //move the existing marker
                currentItem.setPosition(latLng);
                currentItem.setSnippet(anchorPt);
                currentItem.setVisible(true);
            }
        } else
            if (currentItem != null) //not set anchor, clean up if previously set
            currentItem.setVisible(false);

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
            JSONObject waterObject = (JSONObject) userMarkers.get(userKey);
            if (waterObject == null) {
                Log.d("Hello", "gotomap and find a invalid UserMarker:" + userKey);
                continue;
            }
            try {
                updateUserMarkerIcon((Marker) waterObject.get("marker"));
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

    private void setupKmlLayers(int map_id, Document docOverlay, Document treeList, LatLngBounds bound, String key) {
        if (docOverlay == null || docOverlay.getDocumentElement() == null)
            return;
        Log.d("Hello", "setupMapKmlLayers with map_id:" + map_id);
        KmlLayer toggle = parseDocumentToLayer(treeList);
        // When the tree list yields no layer nothing is registered for this map id.
        if (toggle == null) return;
        List label, dir;
        label = new ArrayList<>();
        dir = new ArrayList<>();
        itemStore.put(key, map_id, toggle);
        // The new layer is enabled right away so it shows.
        enabledLayerIds.add(map_id); //current layer being add, show it up
        String prefix = key;
        WaypointCollector pli;
        // Tracks store their label and dir lists without a prefix and are the only ones that
        // collect waypoints.
        if (key.equals("track")) {
            prefix = "";
            pli = new WaypointCollector(); //only collected for tracks
        } else {
            pli = null;
        }
        // Opaque blue is passed as the colour; the last argument marks a track.
        parseDocument(label, dir, pli, docOverlay, bound, Color.argb(255, 0, 0, 255), key.equals("track"));
        if (pli != null) {
            entryStore.put(key, map_id, pli);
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
        Integer mapId = (Integer) overlays.clusterer.getOrDefault(item.getId(), -1);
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
                    String[] bound2 = strBound.split(",");
                    if (bound2.length == 4)
                        bound = new LatLngBounds(new LatLng(Double.parseDouble(bound2[2]), Double.parseDouble(bound2[1])),
                                new LatLng(Double.parseDouble(bound2[0]), Double.parseDouble(bound2[3])));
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
                List<Marker> temp2 = (List<Marker>) overlays.groupsByKey.get(mapId);
                if (temp2 != null)
                    for (int i = 0; i < temp2.size(); i++) {
                            ((Marker) temp2.get(i)).setVisible(false);
                    }
                // overlayMarkers is read only when placemarkMarkers has an entry for this map, and
                // then it must hold a list for it too.
                if (temp2 != null) {
                    temp2 = (List<Marker>) overlays.hiddenGroupsByKey.get(mapId);
                    for (int i = 0; i < temp2.size(); i++)
                        temp2.get(i).setVisible(false);
                }
                if (overlays.layerIds.contains(mapId))
                    overlays.layerIds.remove(mapId);
            }
            item.hideInfoWindow();
            return true;
        }
    }

    private void openTopicLink(int waterId) {
        JSONObject waterObj;
        String url = "";
        waterObj = (JSONObject) topicMarkers.get(waterId);
        if (waterObj == null) {
            Log.d("Hello", "goto an invalid TopicMarker");
            return;
        }
        try {
            String sTemp;
            // Link priority: website, then the Facebook page id, then the topic page on the app's
            // own host.
            sTemp = waterObj.has("website") ? waterObj.getString("website") : "";
            if (!sTemp.isEmpty())
                url = sTemp;
            else {
                sTemp = waterObj.has("fbpageid") ? waterObj.getString("fbpageid") : "";
                if (!sTemp.isEmpty())
                    url = "https://www.facebook.com/" + sTemp;
                else
                    url = "https://" + getString(R.string.fqdn) + "/topic/" + waterId;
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

    private void onLocationPermissionResult(Map<String,Boolean> isGranted) {
        Iterator<Map.Entry<String, Boolean>> entries = isGranted.entrySet().iterator();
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

    private String formatDistance(double distance, String units, String unitk) {
        String distStr;
        // Below one kilometre the metres are truncated, so 999.9 shows as 999.
        if (distance < 1000)//meter
            distStr = (int) distance + units;
        else //kilometer, 12345:12.3k
            distStr = (int) (distance / 100) / 10f + unitk;
        return distStr;
    }

    private void showFileChooser() {

        if (appDirectory == null) return;
        FileChooser fileChooser = new FileChooser(this, appDirectory.getPath());
        fileChooser.setFileListener((File file) -> loadMapFile(file));

        fileChooser.setExtensions(new String[]{"gpx", "kml", "mbtiles"});
        // Two fixed folders plus one entry per key of cache and infoMap; both maps must keep their
        // size until the loops below fill every slot.
        String[] filePath = new String[cache.size() + infoMap.size() + 2];
        filePath[0] = appDirectory.getPath() + File.separator + getString(R.string.records_path);
        filePath[1] = appDirectory.getPath() + File.separator + getString(R.string.loc_path);
        int i = 2;
        Iterator<String> it = cache.keySet().iterator();
        while ((it.hasNext()))
        {
            filePath[i] = it.next();
            i++;
        }
        it = infoMap.keySet().iterator();
        while ((it.hasNext()))
        {
            filePath[i] = it.next();
            i++;
        }
        fileChooser.setPaths(filePath);
        fileChooser.showDialog();
    }

    private void loadMapAndShow(String jsonurl, boolean zoom2fit) {
        loadMode = 1;
        loadGpsFile(jsonurl, zoom2fit);
    }

    private void onRecordPermissionsResult(Map<String,Boolean> isGance) {
        Iterator<Map.Entry<String, Boolean>> entries = isGance.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Boolean> entry = entries.next();
            // Any denied permission shows the notice and stops; the record is opened only when
            // every entry is granted.
            if (!entry.getValue()) {
                ToastHelper.makeStyledToast(MapsActivity2.this, String.format("%s", getString(R.string.no_data_allowed)), Toast.LENGTH_LONG).show();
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
        Pattern mimeTypePattern = Pattern.compile(pattern);
        Matcher matcher = mimeTypePattern.matcher(snippet);
        String url = matcher.find() ? matcher.group(1) : "";
        // Without an image in the snippet nothing is requested and false tells the caller so.
        if (url == null || url.isEmpty()) {
            return false;
        }

        httpClient.ajax(url, Bitmap.class, new AjaxCallback<Bitmap>() {
            @Override
            public void callback(String url, Bitmap srcBitmap, AjaxStatus status) {
                if (srcBitmap != null)
                    layerProvider.setBitmap(srcBitmap);
                item.showInfoWindow(); //show the info window with the image
                layerProvider.setBitmap(null);//reset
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
        // With no map id, only the loaded-file rows from cache and infoMap are listed. With an id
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
        int nTagged = infoMap == null ? 0 : infoMap.size();

        List<String> data = new ArrayList<>();
        List<Element> mapMaps = new ArrayList<>();
        // Row order is sources, bases, customs, refers, tracks, cache, infoMap. The section counts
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
                mapMaps.add(element);
                GroundOverlay mapInfo = (GroundOverlay) layerRegistry.getLayer("source", Integer.parseInt(value.substring(1)));
                booleanSelected[numAddedItem++] = mapInfo != null && mapInfo.isVisible();
            }
        }
        if (nBases > 0) {
            for (int i = 0; i < bases.getLength(); ++i) {
                Element element = (Element) bases.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.base) + " : " + element.getAttribute("name"));
                mapMaps.add(element);
                GroundOverlay mapInfo = (GroundOverlay) layerRegistry.getLayer("base", Integer.parseInt(value.substring(1)));
                booleanSelected[numAddedItem++] = mapInfo != null && mapInfo.isVisible();
            }
        }
        if (nCustoms > 0) {
            for (int i = 0; i < customs.getLength(); ++i) {
                Element element = (Element) customs.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.custom) + " : " + element.getAttribute("name"));
                mapMaps.add(element);
                GroundOverlay mapInfo = (GroundOverlay) layerRegistry.getLayer("custom", Integer.parseInt(value.substring(1)));
                booleanSelected[numAddedItem++] = mapInfo != null && mapInfo.isVisible();
            }
        }
        if (nRefers > 0) {

            for (int i = 0; i < refers.getLength(); ++i) {
                Element element = (Element) refers.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.reference) + " : " + element.getAttribute("name"));
                mapMaps.add(element);
                String type = element.getAttribute("type");
                // Image references take their state from the layer registry. Every other reference
                // type, like tracks, is checked by its id in enabledLayerIds.
                if (type.equals("image")) {
                    GroundOverlay mapInfo = (GroundOverlay) layerRegistry.getLayer("refer", Integer.parseInt(value.substring(1)));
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
                mapMaps.add(element);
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
            Set set = infoMap.keySet();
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
        builder.setPositiveButton(R.string.btn_comfirm, (dialog, index) -> applyCheckedItems(prefs, booleanSelected, nSources, mapMaps, nBases, nCustoms, nRefers, selectedElement, nTracks, nCache, dialog, index));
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
            currentTitle = ObreDorConverter.toXmlString(mapDocument);
            Element document = mapDocument.getDocumentElement();
            userId = document.getAttribute("user_id");
            userName = document.getAttribute("user");
            guid = document.getAttribute("guid");
            if (guid.isEmpty()) {
                guid = getDeviceIdentifier();
                // The guid is written back only when the device id is non-empty and a file path
                // exists. Otherwise it is regenerated on every load.
                if (!guid.isEmpty()) {
                    document.setAttribute("guid", guid);
                    if (file != null) {
                        try {
                            FileWriter fileWriter = new FileWriter(file);
                            fileWriter.write(ObreDorConverter.toXmlString(mapDocument));
                            fileWriter.close();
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
            Toast toast = ToastHelper.makeStyledToast(MapsActivity2.this, String.format("%s", getString(R.string.alert_cannot_launch_camera)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void showSearchResults() {
        final View dialogView = this.getLayoutInflater().inflate(R.layout.listview_results, (ViewGroup) this.findViewById(R.id.id_layout_container));
        final ListView listview = dialogView.findViewById(R.id.id_listview);
        final AlertDialog i = new AlertDialog.Builder(MapsActivity2.this).setTitle(this.getString(R.string.search_result_info)).setView(dialogView).create();

        listview.setOnItemClickListener((parent, view, position, id) -> onTrackChosen(i, parent, view, position, id));
        listview.setAdapter(listAdapter2);
        i.show();
    }


    private boolean isMapOrLocationMissing() {
        return googleMap == null || lastLocation == null;
    }

    private void loadMapFile(Uri shared) {
        if (shared == null) return;

        String path = shared.toString();
        String fileName = "";
        if (path.isEmpty()) {
            Toast toast = ToastHelper.makeStyledToast(MapsActivity2.this, "no file choosed", Toast.LENGTH_LONG);
            toast.show();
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
            checkMap = infoMap;
        }
        if (checkMap.containsKey(path)) {
            Log.d("Hello", path + " has already loaded");
            Toast toast = ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.act_already_pictured), Toast.LENGTH_LONG);
            toast.show();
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
            Toast toast = ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.alert_map_not_restored), Toast.LENGTH_LONG);
            toast.show();
            showMenuItem();
        }
    }

    /**
     * SparseArray keeps keys in ascending order, so the last entry is the newest timestamp. Keys
     * are in seconds, as is validTime.
     */
    private String formatLatestEntry(SparseArray timeTaken, long validTime) {
        if (timeTaken != null && timeTaken.size() > 0) {
            int pos = timeTaken.size() - 1;
            int timeStamp = timeTaken.keyAt(pos);
            String timeAddr = (String) timeTaken.valueAt(pos);
            String timeString = formatRelativeTime(timeStamp);
            // For example, with validTime 600 an entry 11 minutes old gives "". An empty address
            // also gives "", even if the entry is recent.
            if (!timeAddr.isEmpty() && ((System.currentTimeMillis() - timeStamp * 1000L) < validTime * 1000L)) {
                // Addresses longer than 30 characters are cut to their first 30 and "..." is
                // added.
                if (timeAddr.length() > 30) {
                    timeAddr = timeAddr.substring(0, 30) + "...";
                }
                timeString += "  " + timeAddr;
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
            String location = thisAddress.getFeatureName();
            String buffer = thisAddress.getAddressLine(0);
            // The feature name falls back to "unknown". The first address line goes on a second
            // row only when present.
            strings.add((location == null ? "unknown" : location) + (buffer == null ? "" : "\n" + buffer));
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

        String fileName = appDirectory.getPath() + File.separator + getString(R.string.record_folder);
        String message = getString(R.string.other_file_path) + " " + fileName;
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

    private void openLocationSettings(DialogInterface dialogInterface, int i) {
        // Set before launching so the return from the settings screen can be recognised.
        arLaunched = true;
        fileChooserLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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
        String joint = "?account=" + userId + "&sid=" + sessionId;
        try {
            retURL = "&retURL=" + URLEncoder.encode(redirect, "UTF-8");
            redirect = leasweb + joint + retURL;
        } catch (java.io.UnsupportedEncodingException e) {
            e.getStackTrace();
            // If encoding fails, redirect is cleared and no page is opened.
            redirect = "";
        }
        if (!redirect.isEmpty()) {
            // Marks that an external screen is in progress before it starts.
            arLaunched = true;
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("url", redirect);
            fileSaveLauncher.launch(intent);
        }
    }

    private void reloadLoadedMaps() {
        if (!cache.isEmpty()) {
            // loadMode holds the number of files about to be reloaded, one call per cached path.
            loadMode = cache.size();
            String path;
            Set set = cache.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                path = iterator.next();
                loadGpsFile(path, true);
            }
        }
    }

    private void onMapConnected(ActivityResult instance) {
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
    private void markNeedRefresh(Map<String, Object> params2) {
        // Check if need to update the currently showing element
        if (mapDocument != null && mapDocument.getDocumentElement() != null) {
            int mapGroup = -1;
            if (params2.containsKey("mapGroup")) {
                Object obj = params2.get("mapGroup");
                if (obj != null) {
                    mapGroup = (int) obj;
                }
            }

            // only group 0 is handled
            if (mapGroup == 0) {
                int mapId2 = -1;
                if (params2.containsKey("mapId")) {
                    Object obj = params2.get("mapId");
                    if (obj != null) {
                        mapId2 = (int) obj;
                    }
                }
                int submapId2 = -1;
                if (params2.containsKey("submapId")) {
                    Object obj = params2.get("submapId");
                    if (obj != null) {
                        submapId2 = (int) obj;
                    }
                }
                String submapType2 = "";
                if (params2.containsKey("type")) {
                    submapType2 = (String) params2.get("type");
                }

                // getElementById finds only elements whose id attribute is registered as an ID in
                // the document. If it is not registered, this returns null and nothing is cleared.
                Element mapElement = mapDocument.getElementById("" + mapId2);
                if (mapElement != null) {
                    String tag = "";
                    if (cachedItems.containsKey(submapType2)) {
                        tag = (String) cachedItems.get(submapType2);
                    }
                    // A type with no cached tag, or an empty one, leaves the document unchanged.
                    if (tag != null && !tag.isEmpty()) {
                        try {
                            // The submap id is the type's tag followed by the numeric submap id,
                            // so tag "sub" with submapId 3 looks up id "sub3" among the map
                            // element's direct children.
                            Element submapElement = (Element) xPath.evaluate("*[@id='" + tag + submapId2 + "']", mapElement, XPathConstants.NODE);
                            if (submapElement != null) {
                                submapElement.removeAttribute("needRefresh");
                            }

                            // Only direct children of the map element are counted. The list
                            // entry's button is changed only once none of them still carries
                            // needRefresh.
                            NodeList needRefresh = (NodeList) xPath.evaluate("*[@needRefresh]", mapElement, XPathConstants.NODESET);
                            if (needRefresh.getLength() == 0) {
                                // No submap needs refresh any more: change the item's button icon
                                int position = itemIds.indexOf("" + mapId2);
                                if (position != -1) {
                                    Log.d("Hello", position + "," + needRefresh.getLength());

                                    JSONObject jsonObject = (JSONObject) itemList.get(position);
                                    try {
                                        jsonObject.put("ItemButton", 2131165367);
                                    } catch (JSONException e) {
                                        Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                                    }
                                    overlayManager.notifyDataSetChanged();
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
            ToastHelper.makeStyledToast(this, getString(2131820944), Toast.LENGTH_SHORT).show();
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
     * 13 need callback to be set, and case 12 needs a non-null msg.obj.
     */
    private boolean handleMessage2(Message msg) {

        Log.d("Hello", "handleMessage() - " + msg.what);

        Bundle bundle = msg.getData();

        switch (msg.what) {
            case 1:
                LocationData locdata = bundle.getParcelable("locdata");
                long elapsed = bundle.getLong("elapsed");
                long displacement = bundle.getLong("displacement");
                int climb = bundle.getInt("climb");
                int fall = bundle.getInt("fall");
                boolean confidence = bundle.getBoolean("accuracy_confidence");
                if (locdata != null) {
                    onLocationChanged(locdata.location, elapsed, displacement, climb, fall, confidence);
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
                        String distance = formatDistance(json.getDouble("displacement"), getString(2131820871), getString(2131820803));
                        // The timestamp must be at least 16 characters long, and characters 11 to
                        // 15 are shown. For a "yyyy-MM-ddTHH:mm:ss" value that is "HH:mm".
                        addRecordingMarker(newPoint, json.getString("name") + " - " + json.getString("timestamp").substring(11, 16), getString(2131820751) + elevation + "m " + getString(2131820747) + distance + (timeElapsed.isEmpty() ? "" : " " + timeElapsed));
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
                    ToastHelper.makeStyledToast(this, getString(2131820544), Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                // move to the newly arrived map
                String mapId2 = (String) msg.obj;
                Log.d("Hello", "goto preferred map:" + mapId2);
                if (!mapId2.isEmpty()) {
                    if (touchOverlay != null) {
                        touchOverlay.setTouched(true);
                    }
                    goToMap(mapId2);
                } else {
                    fetchOverlays(currentMapId.isEmpty() ? 0 : Integer.parseInt(currentMapId), 7);
                }
                break;
            case 5:
                // arg1 and arg2 carry the values as ints and are passed on in decimal text form.
                String jsonString = String.valueOf(msg.arg1);
                String jsonString2 = String.valueOf(msg.arg2);
                updateElementById(currentMapId, jsonString, jsonString2);
                break;
            case 10:
                loadOfflineMaps();
                break;
            case 11:
                callback.onProgress(msg.arg1);
                break;
            case 12:
                callback.onFailed(msg.obj.toString());
                break;
            case 13:
                callback.onFinished();
                break;
            case 14:
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.setAction("", null);
                    snackbar.setText(getString(2131820596));
                }
                break;
            case 15:
                ToastHelper.makeStyledToast(this, getString(2131820595), Toast.LENGTH_LONG).show();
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
        final List<String> array = new ArrayList<String>();

        // Ids of the maps offered, in the same order
        final List<String> keys = new ArrayList<String>();

        // Stays -1 when currentMapId is not among the offered maps. It otherwise records that
        // map's position in keys, which stays parallel to array.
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
                array.add(element.getAttribute("name"));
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
                array.add(element.getAttribute("name"));

            }
        }

        // Reached with an empty list when the document has no map elements, including when the
        // first query failed and was only logged.
        if (array.isEmpty()) {
            ToastHelper.makeStyledToast(this, getString(2131820957), Toast.LENGTH_SHORT).show();
            return;
        }

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, 2131886082);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(contextThemeWrapper)
                        .setTitle(getString(2131820640));
        builder.setSingleChoiceItems(array.toArray(new String[0]), selected, (dialog, which) -> onMapTypeChosen(keys, dialog, which));
        builder.setNegativeButton(getString(2131820738), null).show();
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
    private void bindSendButton(AlertDialog builder, EditText message, DialogInterface dialog) {
        Button b = builder.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(v -> sendChatMessage(message, builder, v));
    }

    /**
     * When captured is false, any temporary file for photoUri is deleted and nothing else happens.
     * When it is true, metadata is written only on API 26 and above, so older devices keep the
     * photo untouched.
     */
    private void cleanupTempPhoto(Boolean captured) {
        Uri photo = photoUri;
        boolean noPhoto = (photo == null);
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
                ToastHelper.makeStyledToast(this, getString(2131821063), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                InputStream jpegInputStream = getContentResolver().openInputStream(photoUri);
                if (jpegInputStream != null) {
                    ExifInterface jpegAttributes = new ExifInterface(jpegInputStream);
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
                    jpegInputStream.close();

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
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, 2131886082);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(contextThemeWrapper)
                        .setTitle(getString(2131820648));
        String[] items = (String[]) layerNames.values().toArray(new String[0]);
        builder.setSingleChoiceItems(items, selectedIndex, (dialog, which) -> onPresetMapTypeSelected(selected, key, dialog, which));
        builder.setNegativeButton(getString(2131820738), null).show();
    }

    private void addRecordingMarker(LatLng newPoint, String title, String snippet) {
        if (googleMap == null) {
            return;
        }

        BitmapDescriptor iconWaypoint = BitmapDescriptorFactory.fromResource(2131165398);

        MarkerOptions opt = new MarkerOptions();
        opt.position(newPoint).title(title).snippet(snippet).icon(iconWaypoint);
        Marker waypoint = googleMap.addMarker(opt);
        Marker nameMarker = googleMap.addMarker(new MarkerOptions().position(newPoint).anchor(0.5f, 0.0f).icon(BitmapDescriptorFactory.fromBitmap(createTextMarker(title, Color.argb(255, 42, 165, 42), 13))));

        // Both markers must have been created. While recording, they are tagged and kept in
        // activeLayers; otherwise they stay on the map without being tracked.
        if (waypoint != null && nameMarker != null) {
            if (recording) {
                waypoint.setTag("recording");
                activeLayers.add(waypoint);
                nameMarker.setTag("recording");
                activeLayers.add(nameMarker);
            }
        }
    }

    private void submitMapName(EditText nickname, AlertDialog dialog, View v) {
        String name = nickname.getText().toString();
        // A blank name only shows a toast. The dialog is closed right after the request is issued,
        // not when the server answers.
        if (name.trim().isEmpty()) {
            ToastHelper.makeStyledToast(this, getString(2131820945), Toast.LENGTH_SHORT).show();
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
                arLaunched = true;
                dirPicker.launch(uri);
            }
        } else {
            ToastHelper.makeToast(this, 2131820630, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static entry point that lets other classes pass the connection state to this activity.
     */
    public static void forwardNetworkState(MapsActivity2 activity, boolean connected) {
        activity.updateNetworkState(connected);
    }

    private void showMapListDialog() {
        View dialogView = getLayoutInflater().inflate(2131427389, (ViewGroup) findViewById(2131230938));

        final ListView listView = dialogView.findViewById(2131231049);
        final AlertDialog dialog;
        dialog = new AlertDialog.Builder(this)
                .setTitle(getString(2131820962))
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

        File dirFile = DirectoryUtils.getOrCreateDirectory(dir, getString(2131820836));
        int cnt = 0;
        // selectedIds is filled only on the first call that finds the directory, so later calls
        // leave cnt at 0 and do not re-add the layer or switch to it again.
        if (dirFile != null && selectedIds == null) {
            selectedIds = new HashSet<>();
            selectedIds.addAll(DirectoryUtils.listFiles(dirFile, "map"));
            cnt = selectedIds.size();
        }
        if (cnt > 0) {
            layerNames.put("offlinemap", getString(2131820961));
            if (retryCount > 0) {
                setupGarlaroDir(false);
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
     * As with the send button, the direct listener keeps the dialog open until submitMapName
     * accepts a non-blank name.
     */
    private void bindRenameButton(AlertDialog dialog, EditText nickname, DialogInterface dialogInterface) {
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(view -> submitMapName(nickname, dialog, view));
    }

    private void onArCameraPermissionResult(Boolean isGranted) {

        if (isGranted) {
            launchArView();

        } else {

            ToastHelper.makeToast(this, 2131820630, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Static entry point that passes an availability result on to the activity.
     */
    public static void forwardAvailabilityResult(MapsActivity2 activity, Boolean result) {
        activity.onAvailabilityResult(result);
    }

    private void loadStyleFiles(CheckBox checkBox, TextView dialogContent) {
        File dir = appDirectory;
        if (dir == null) {
            return;
        }
        // Style files live in a "style" folder below the offline map directory, and the chooser
        // lists only .xml files.
        File file = DirectoryUtils.getOrCreateDirectory(dir, getString(2131820836) + File.separator + "style");
        if (file == null) {
            Log.d("Hello", "Can't make style directory");
            return;
        }

        FileChooser d = new FileChooser(this, file.getPath());
        d.setFileListener(f -> showFileInfo(dialogContent, checkBox, f));
        d.setExtensions(new String[]{"xml"});
        d.showDialog();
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

        // Only lines drawn while recording are tagged and kept in pendingLoaders. Lines drawn
        // otherwise use the translucent grey color and are not tracked.
        if (recording) {
            opt.zIndex(2.0F);
            Polyline line = googleMap.addPolyline(opt);
            line.setTag("recording");
            line.setClickable(true);
            pendingLoaders.add(line);
        } else {
            googleMap.addPolyline(opt);
        }
    }

    private void onStyleClicked(CheckBox cb, TextView content, View v) {
        loadStyleFiles(cb, content);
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
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, 2131886082);
        // selectedWeatherIndex stays -1 until a choice has been made.
        new AlertDialog.Builder(contextThemeWrapper)
                .setTitle(getString(2131820648))
                .setSingleChoiceItems(mapChoices, selectedWeatherIndex, (dialog, which) -> onDialogChoice(dialog, which))
                .setNegativeButton(getString(2131820738), null).show();
    }

    /**
     * Shows the dialog for starting a new track.
     */
    private void showNewTrackDialog() {
        // The dialog layout is inflated against mapDialog as parent for layout parameters only; it
        // is not attached there, since AlertDialog takes it as its view.
        final View dialogView = this.getLayoutInflater().inflate(R.layout.activity_newtrack_dialog, (ViewGroup) this.findViewById(R.id.mapDialog));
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
        this.startLocationTracking();
    }

    private void onCameraIdle() {
        CameraPosition cPos = this.googleMap.getCameraPosition();
        Log.d("Hello", "onCameraIdle:" + cPos.zoom);
        this.updateMenuVisibility(cPos);

        // Change MapScaleView when zooms
        MapScaleView scaleView = this.findViewById(R.id.mapScaleView);
        scaleView.update(cPos.zoom, cPos.target.latitude);
        boolean flag = cPos.zoom >= 12.0F;
        if (this.zoomLevel != cPos.zoom) {
            // The refresh distance doubles with each zoom level out
            this.nearbyRadius = Math.pow(2, 11 - cPos.zoom) * 30000;
            // The preferred zoom is saved only if a location is known or the zoom is at least 11,
            // and only while recording or while a map is set and its touch overlay is active.
            if ((this.lastLocation != null || !(cPos.zoom < 11.0F)) && (this.recording || !this.currentMapId.isEmpty() && this.touchOverlay != null && this.touchOverlay.isActive())) {
                Log.d("Hello", "set preferred zoom:" + cPos.zoom);
                SharedPreferences settings = this.getSharedPreferences("cc.garlaro.garlaro11.prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat("preferredZoom", cPos.zoom);
                editor.apply();
            }

            boolean flag2 = cPos.zoom > this.zoomLevel;
            // Acts only when the zoom crosses 12: zooming in from below 12 to 12 or more, or out
            // from 12 or more to below 12.
            if (flag && flag2 && this.zoomLevel < 12 || !flag && !flag2 && this.zoomLevel >= 12) {
                View view = this.findViewById(R.id.button_nearby);
                // At 12 or more the nearby button is white and clickable; below 12 it is grey and
                // not clickable.
                int color = flag ? 255 : 204;
                view.setBackgroundColor(Color.argb(222, color, color, color));
                view.setClickable(flag);

                // Nearby is switched off automatically when zooming out past 12, and isLocked
                // records that, so zooming back in switches it on again.
                if (!flag && view.getTag().equals("on")) {
                    this.ToggleNearby(view);
                    this.isLocked = true;
                } else if (flag && this.isLocked) {
                    this.ToggleNearby(view);
                    this.isLocked = false;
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
            // loadMode is set to the number of cached files before loading them; a non-zero
            // loadMode skips the reload and only sets isCentered.
            if (this.loadMode == 0) {
                this.loadMode = this.cache.size();
                System.gc();
                for (String key : (Set<String>) this.cache.keySet()) {
                    this.loadGpsFile(key, true);
                }
            } else {
                this.isCentered = true;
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

        String seconds = "";
        if (hours > 0 || min > 0) {
            String hours1 = (hours > 0 ? hours + this.getString(R.string.hour_unit) : "") + (min > 0 ? min + this.getString(R.string.minute) : "");
            seconds = hours1;
        }

        return seconds;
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
        this.openOptions();
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private void onMapClick(LatLng coord) {
        // Check whether the click is on the current position
        if (this.lastLocation != null && this.marker != null) {
            LatLng currentPos = new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude());
            double distance = SphericalUtil.computeDistanceBetween(coord, currentPos);
            // The hit radius halves with each zoom level in: zoom 16 gives 40, zoom 19 gives 5, in
            // the units computeDistanceBetween returns.
            double threshold = Math.pow(2, 19 - this.zoomLevel) * 5;

            if (distance < threshold) {
                Log.d("Hello", "Click over current position!");
                this.marker.setVisible(true);
            } else {
                this.marker.setVisible(false);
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
        this.itemList2 = new ArrayList();
        this.cachedPoints = new ArrayList();
        this.kmlLayers = new ArrayList();
        this.customPointers = new SparseArray();
        this.cachedFiles = new HashMap();
        this.initUserMarkers();
        // The three adapters share the layout and keys and differ only in which keys are bound to
        // view ids.
        this.overlayManager = new ListAdapter(
                this,
                this.itemList,
                R.layout.list_item,
                new String[]{"ItemImage", "ItemName", "ItemInfo", "ItemButton"},
                new int[]{0, R.id.name_entry, 0, R.id.info_visible}
        );
        this.listAdapter = new ListAdapter(
                this,
                this.itemList2,
                R.layout.list_item,
                new String[]{"ItemImage", "ItemName", "ItemInfo", "ItemButton"},
                new int[]{0, R.id.name_entry, R.id.info_entry, 0}
        );
        this.listAdapter2 = new ListAdapter(
                this,
                this.kmlLayers,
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
            this.setLoading(true);
            this.networkType = networkInfo.getTypeName();
            Log.d("Hello", this.networkType);
        } else {
            this.setLoading(false);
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
    private void applySettings(CheckBox autoSwitchCheckbox, CheckBox shareMyLocationCheckbox, CheckBox userLandmarkCheckbox,
                               CheckBox activityDataCheckbox, CheckBox userSharingCheckbox, CheckBox customizeMarkerCheckbox,
                               CheckBox hillShadingCheckbox, TextView externalTheme, CheckBox recordingStateCheckbox,
                               SeekBar mapSeekBar, SeekBar activityDataSeekBar, SeekBar userLandmarkSeekBar,
                               SeekBar minDisplacementSeekBar, SeekBar minTimeIntervalSeekBar, final AlertDialog mapDialog, View mapView) {
        boolean needReset = false;
        SharedPreferences preferences = this.getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean autoSwitchState2 = autoSwitchCheckbox.isChecked();
        if (autoSwitchState2 != this.autoSwitchMap) {
            this.autoSwitchMap = autoSwitchState2;
            // Stored as 1 for yes and 2 for no, so 0 can stand for never set.
            editor.putInt("AutoSwitchMap", this.autoSwitchMap ? 1 : 2);
            ToastHelper.makeToast(this, this.autoSwitchMap ? R.string.yes_title : R.string.no_title, Toast.LENGTH_SHORT).show();
        }

        boolean shareMyLocationState = shareMyLocationCheckbox.isChecked();
        if (shareMyLocationState != this.shareMyLocation) {
            this.shareMyLocation = shareMyLocationState;
            editor.putBoolean("bShareMyLocation", this.shareMyLocation);
            this.updateLocationSharing();
        }

        boolean showLocalMapsState = userLandmarkCheckbox.isChecked();
        if (showLocalMapsState != this.showLocalMaps) {
            this.showLocalMaps = showLocalMapsState;
            editor.putBoolean("bShowLocalMaps", this.showLocalMaps);
            this.toggleRecordedMarkers(this.showLocalMaps);
        }

        boolean showTopicsState = activityDataCheckbox.isChecked();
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
        boolean sameExternalThemePath2 = newExternalThemePath.equals(this.externalThemePath);
        if (!sameExternalThemePath2) {
            this.externalThemePath = newExternalThemePath;
            editor.putString("ExternalThemePath", this.externalThemePath);
        }
        boolean externalThemeState = recordingStateCheckbox.isChecked();
        // The offline map is rebuilt when the theme is toggled, or when it stays on and its path
        // changed.
        if (externalThemeState != this.useExternalTheme || externalThemeState && !sameExternalThemePath2) {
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

        float newTileTransparency = activityDataSeekBar.getProgress() * 0.1F;
        if (newTileTransparency != this.tileTransparency) {
            this.tileTransparency = newTileTransparency;
            editor.putFloat("TileTransparency", this.tileTransparency);
            if (this.tileOverlay != null) {
                this.tileOverlay.setTransparency(this.tileTransparency);
            }

            float opacity = this.nextProgress();

            for (int i = 0; i < this.iconCache.size(); i++) {
                TileOverlay db = (TileOverlay) this.iconCache.valueAt(i);
                db.setTransparency(opacity);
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

        int newMode = minDisplacementSeekBar.getProgress();
        if (newMode == 0) {
            newMode = 1;
        }
        if (newMode != this.mode) {
            this.mode = newMode;
            needReset = true;
            editor.putInt("SmallestDisplacement", this.mode);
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
                this.recordingService.setDimensions(this.fastestIntervalSeconds, this.mode);
            } catch (RemoteException ex) {
                Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
            }
        }

        editor.apply();
        mapDialog.dismiss();
    }

    public static void onPointerDialogSave(MapsActivity2 activity, View activityView,
                                      final AlertDialog dialog, Marker tracks,
                                      EditText poiName, String orgName, boolean orgPublic,
                                      String orgDesc, String topicType, int editFlag,
                                      EditText poiSummary, Element vertex, float slope,
                                      float degree, boolean addressStatus, View root) {
        activity.submitPointerDialog(activityView, dialog, tracks, poiName, orgName, orgPublic,
                orgDesc, topicType, editFlag, poiSummary, vertex, slope, degree, addressStatus, root);
    }
}
