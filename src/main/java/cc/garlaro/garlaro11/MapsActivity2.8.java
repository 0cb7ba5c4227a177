package cc.garlaro.garlaro11;

import overlay.KmlOverlay;
import overlay.MapLayer;
import overlay.MbtilesDatabase;
import ui.LayerRegistry;
import app.elevation.ListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import map.CameraUpdates;
import map.MapCallback;
import map.MapController;
import geo.SphericalUtils;
import query.RequestClient;
import result.ActivityLauncher;
import app.tiles.SelectionState;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapsActivity2 extends AppCompatActivity
        implements MapCallback, MapStateListener {
    SparseArray customPointers;
    private float baseTransparency;
    private HashMap cachedFiles;
    int layerFlags;
    private float tileTransparency;
    String externalThemePath;
    File demDir;
    private ArrayList itemList;
    private ArrayList itemIds;
    private ArrayList kmlLayers;
    ListAdapter overlayManager;
    private SparseArray topicMarkers;
    ListAdapter listAdapter;
    private HashMap markerTopicIds;
    ListAdapter listAdapter2;
    LayerRegistry layerRegistry;
    HashMap cache;
    int arMountWptCount;
    int fastestIntervalSeconds;
    SparseArray iconCache;
    int mode;
    XPath xPath;
    private LatLng center = null;
    private double nearbyRadius = 30000.0;
    boolean shareMyLocation = true;
    boolean autoSwitchMap = false;
    MapController googleMap = null;
    private String mapId = "";
    private boolean allLoaded = false;
    private String defaultLayerName = "Google_Map";
    IService recordingService = null;
    private boolean serviceBound = false;
    Location lastLocation = null;
    KmlOverlay marker = null;
    private KmlOverlay selectedMarker = null;
    float zoomLevel = 16.0F;
    SelectionState dataStore = null;
    MbtilesDatabase tileOverlay = null;
    private boolean isCentered = false;
    private int loadMode = 0;
    Document mapDocument = null;
    File appDirectory = null;
    private String networkType = "";
    MapProvider touchOverlay = null;
    boolean recording = false;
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
    private boolean autoCenter = true;
    RequestClient httpClient = null;
    String guid = "noset";
    private final ActivityLauncher permissionLauncher;
    private final ActivityLauncher gpsPermissionLauncher;
    private final ActivityLauncher filePickerLauncher;
    private final ActivityLauncher dirPicker;

    /**
     * Toast helpers that force a black background and white text on the toast's view.
     */
    abstract static class ToastHelper {
        static Toast makeToast(Context context, int resId, int duration) {
            return makeStyledToast(context, context.getString(resId), duration);
        }

        static Toast makeStyledToast(Context context, String message, int duration) {
            Toast toast = Toast.makeText(context, message, duration);
            // getView can return null, as it does for text toasts on newer Android releases; the
            // default toast style then stays.
            View view = toast.getView();
            if (view != null) {
                view.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                ((TextView) view.findViewById(android.R.id.message)).setTextColor(Color.WHITE);
            }
            return toast;
        }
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
                .t(getString(R.string.title_activity_new_track))
                .u(dialogView)
                .p(getString(R.string.play_start), null)
                .m(getString(R.string.cancel_title), (dialogInterface, i) -> this.closeMapDialog(dialogInterface, i))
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
            if ((this.lastLocation != null || !(cPos.zoom < 11.0F)) && (this.recording || !this.mapId.isEmpty() && this.touchOverlay != null && this.touchOverlay.isActive())) {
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

        this.updateCenter(cPos.target);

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
        if (cPos.zoom == this.zoomLevel && this.center != null && SphericalUtils.distanceBetween(this.center, cPos.target) < this.nearbyRadius) {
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
            // mapId must be empty or hold an integer; empty becomes 0. The flags value is 7, bits
            // 1, 2 and 4 set.
            fetchOverlays(this.mapId.isEmpty() ? 0 : Integer.parseInt(this.mapId), 1 | (1 << 1) | (1 << 2));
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
                this.googleMap.moveCamera(CameraUpdates.zoomTo(12.0F));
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
            if (this.mapId.equals(map_id)) {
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
        } else if (!this.mapId.isEmpty()) {
            Log.d("Hello", "找不到可用地圖，沿用原來地圖");
            if (!this.allLoaded) {
                Log.d("Hello", "use old map, but cached no load, try to load cache again");
                // By the DOM standard, getElementById returns null unless id is declared as an ID
                // attribute; the null check covers that.
                Element oldMap = this.mapDocument.getElementById(this.mapId);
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
            double distance = SphericalUtils.distanceBetween(coord, currentPos);
            // The hit radius halves with each zoom level in: zoom 16 gives 40, zoom 19 gives 5, in
            // the units distanceBetween returns.
            double threshold = Math.pow(2, 19 - this.zoomLevel) * 5;

            if (distance < threshold) {
                Log.d("Hello", "Click over current position!");
                this.marker.setHighlighted(true);
            } else {
                this.marker.setHighlighted(false);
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
            if (this.selectedMarker.isInfoShown()) {
                this.selectedMarker.hideInfo();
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
            this.httpClient = new RequestClient(this);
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
            this.setLocalMapsVisible(this.showLocalMaps);
        }

        boolean showTopicsState = activityDataCheckbox.isChecked();
        if (showTopicsState != this.showTopics) {
            this.showTopics = showTopicsState;
            editor.putBoolean("bShowTopics", this.showTopics);
            this.setTopicsVisible(this.showTopics);
        }

        boolean showUsersState = userSharingCheckbox.isChecked();
        if (showUsersState != this.showUsers) {
            this.showUsers = showUsersState;
            editor.putBoolean("bShowUsers", this.showUsers);
            this.setUsersVisible(this.showUsers);
        }

        boolean showCustomPointerState = customizeMarkerCheckbox.isChecked();
        if (showCustomPointerState != this.useCustomPointer) {
            this.useCustomPointer = showCustomPointerState;
            editor.putBoolean("bUseCustomPointer", this.useCustomPointer);
            this.setCustomPointerVisible(this.useCustomPointer);
        }

        // Bit mask: 1 local maps, 2 topics, 4 custom pointer, 8 users; topics and users give 10.
        // With 0 the nearby button is hidden and tagged "off", the tag onCameraIdle reads.
        this.layerFlags = (this.showLocalMaps ? 1 : 0) + (this.showTopics ? 2 : 0) + (this.useCustomPointer ? 4 : 0) + (this.showUsers ? 8 : 0);
        this.httpClient.view(R.id.button_nearby).visibility(this.layerFlags > 0 ? View.VISIBLE : View.GONE).tag(this.layerFlags > 0 ? "on" : "off");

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
                    MapLayer layer = (MapLayer) mapLayers.valueAt(i);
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
                MbtilesDatabase db = (MbtilesDatabase) this.iconCache.valueAt(i);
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

    private void onMapLongClickDefault(LatLng coord) {
        this.openInMaps(coord, this.getString(R.string.my_position));
    }

    public static void showEditDialog(MapsActivity2 activity, View activityView,
                                      final AlertDialog dialog, KmlOverlay tracks,
                                      EditText poiName, String orgName, boolean orgPublic,
                                      String orgDesc, String topicType, int editFlag,
                                      EditText poiSummary, Element vertex, float slope,
                                      float degree, boolean addressStatus, View root) {
        activity.submitPointerDialog(activityView, dialog, tracks, poiName, orgName, orgPublic,
                orgDesc, topicType, editFlag, poiSummary, vertex, slope, degree, addressStatus, root);
    }


}
