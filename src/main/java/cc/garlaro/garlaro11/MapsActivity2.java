package cc.garlaro.garlaro11;

import overlay.KmlOverlay;
import overlay.MbtilesDatabase;
import overlay.TrackLine;
import mapview.LayerRegistry;
import app.elevation.LayerStore;
import app.elevation.ListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import mapapi.MapCallback;
import mapapi.MapController;
import contract.BooleanContract;
import contract.PickUri;
import contract.RequestPermission;
import contract.RequestPermissions;
import contract.StartForResult;
import dialog.LoadingDialog;
import net.RequestClient;
import result.ResultLauncher;
import state.StatePersist;
import app.obredor.DirectoryUtils;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Map screen that binds the recording service and turns service and download events into uiHandler
 * messages (1 location, 2 waypoint, 3 saved track path, 4 current map, 8 record error, 9 service
 * connected, 10 after a download failure).
 */
public class MapsActivity2 extends AppCompatActivity implements MapCallback, MapStateListener {

    private boolean isCentered = false;

    //存放可用主題點資料
    SparseArray topicMarkers;
    //存放可用自訂點資料
    SparseArray customPointers;
    HashMap userMarkers, markerKeys;
    private HashMap markerTopicIds;
    private MarkerManager overlays;

    List enabledLayerIds;
    ListAdapter listAdapter;
    ListAdapter listAdapter2;
    ListAdapter listAdapter3;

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
    private ArrayList pointList;
    private ArrayList trackList;

    boolean hasSubscription = false;
    String sessionId = "";

    private String selectedMapKey = "";

    private boolean autoCenter = true; //是否將gps位置置中

    LatLng lastPoint = null;

    Set selectedIds = null;
    RequestClient httpClient = null;

    private Snackbar snackbar = null; //水平通知條（底部）顯示下載百分比進度

    private Uri photoUri = null;

    private String requestedMap = "noset";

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
    private HashMap itemIds;

    private MapProvider touchOverlay = null;
    MySupportMapFragment mapFragment = null;
    LatLng lastTrackPoint = null;
    boolean recording = false;
    boolean isMapReady = false;
    int retryCount = 1;
    boolean isDownloading = false;
    Location lastLocation = null;
    KmlOverlay marker = null;
    private KmlOverlay selectedMarker = null;
    private KmlOverlay editingMarker = null;
    private LoadingDialog loadingDialog = null;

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
    private float overlayTransparency;
    private LatLng savedPosition;

    private IService recordingService = null;
    private boolean serviceBound = false;

    MapController googleMap = null;
    private KmlOverlay currentItem = null;
    private KmlOverlay endMarker = null;
    private String[] mapKeys;
    private String[] mapChoices;

    private String currentMap = ""; //目前地圖，儲存於Preference
    private String pendingMapKey = "";

    private boolean allLoaded = false;
    private String defaultLayerName = "Google_Map";
    private int lastMapType = 1;
    LayerRegistry layerRegistry;
    LayerRegistry itemStore;
    LayerRegistry labelCache;
    LayerRegistry entryStore;

    int fastestIntervalSeconds;

    private float tileTransparency;

    LayerStore layerProvider;

    private SparseArray iconById;
    HashMap infoMap;
    private Set activeLayers;
    private Set visibleLayers;

    int arMountWptCount;

    String userId = "";
    String userName = "";
    private SparseArray iconCache;

    boolean showMyLoc = true;
    boolean autoSwitchMap = false;
    int layerFlags;
    int layerCount;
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
    StatePersist statePersist = null;
    private MapHelper mapHelper;

    XPath xPath;
    LatLngBounds bounds;
    private HashMap metadataMap = null;
    private boolean arLaunched = false;
    private boolean inBackground = false; //判別地圖是啟動或是被叫到背景
    private int mountWptCount = 0;
    MbtilesDatabase tileOverlay = null;
    private TrackLine trackLine = null;

    private ArrayList itemList2 = null;
    private ArrayList downloadItems = null;

    private String currentTitle = "";

    private boolean mapReady = false;
    private boolean dialogShown = false;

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
                    File rootDir = DirectoryUtils.findFile(appDirectory, getString(2131820785));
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

    private final ResultLauncher fileChooserLauncher;
    private final ResultLauncher permissionLauncher;
    private final ResultLauncher gpsPermissionLauncher;
    private final ResultLauncher locationPermissionLauncher;
    private final ResultLauncher exportLauncher;
    private final ResultLauncher filePickerLauncher;
    private final ResultLauncher filePicker;
    private final ResultLauncher documentPickerLauncher;
    private final ResultLauncher fileSaveLauncher;
    private final ResultLauncher dirPicker;
    private final ResultLauncher permissionLauncher2;
    private final ResultLauncher backgroundLocationLauncher;

    private final Integer[] menuItemIds2 = {2131230831, 2131230811, 2131231129, 2131230822, 2131230829, 2131230830};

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
                    snackbar.x();
                }

            }

            @Override
            public void onStarted() {
                ToastHelper.makeStyledToast(MapsActivity2.this, getString(2131820552), Toast.LENGTH_SHORT).show();
                // A progress bar already showing is reused; otherwise a new indefinite one starts
                // at "0%".
                if (snackbar == null || !snackbar.K()) {
                    snackbar = Snackbar.m0(touchOverlay, getString(2131820553) + "0%", Snackbar.LENGTH_INDEFINITE);
                    snackbar.X();
                }
                //設置按下取消時執行的動作
                snackbar.o0(2131820738, this::cancelDownload);
            }

            @Override
            public void onProgress(int progress) {
                if (snackbar != null && snackbar.K()) {
                    // From 100 up the cancel action is cleared and the text becomes the completion
                    // string; below that it reads prefix + progress + "%", e.g. 42 gives prefix +
                    // "42%".
                    if (progress >= 100) {
                        //若完成不需取消按鈕
                        snackbar.p0("", null);
                    }
                    snackbar.q0(progress >= 100 ? getString(2131820596) : getString(2131820553) + progress + "%");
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
                    snackbar.x();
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
        fileChooserLauncher = Z(new StartForResult(), result -> onFileChooserResult(result));
        permissionLauncher = Z(new RequestPermission(), isGranted -> onPermissionResult(this, isGranted));
        gpsPermissionLauncher = Z(new RequestPermission(), isGranted -> onGpsPermissionResult(this, isGranted));
        locationPermissionLauncher = Z(new RequestPermissions(), permissions -> onLocationPermissionResult(this, permissions));
        exportLauncher = Z(new RequestPermissions(), permissions -> onExportResult(this, permissions));
        filePickerLauncher = Z(new RequestPermission(), isGranted -> onFilePickerResult(this, isGranted));
        filePicker = Z(new PickUri(), uri -> onFilePicked(this, uri));
        documentPickerLauncher = Z(new StartForResult(), result -> onDocumentPickerResult(this, result));
        fileSaveLauncher = Z(new StartForResult(), result -> onFileSaveResult(this, result));
        dirPicker = Z(new BooleanContract(), isGranted -> onDirPickerResult(this, isGranted));
        permissionLauncher2 = Z(new RequestPermission(), isGranted -> onPermissionResult2(this, isGranted));
        backgroundLocationLauncher = Z(new RequestPermission(), isGranted -> onBackgroundLocationResult(this, isGranted));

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

    private void showItemOptions(KmlOverlay marker) {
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
                        .h(getString(2131821038) + " " + marker.getTitle() + " ?")
                        .o(2131820742, (di, id) -> removeWaypoint(item, marker, i, di, id))
                        .k(getString(2131820738), null).a().show();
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
}
