package cc.garlaro.garlaro11;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import app.elevation.LayerRegistry;
import app.elevation.LayerStore;
import app.elevation.ListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import app.elevation.PointEditListener;
import app.obredor.DirectoryUtils;
import app.obredor.ObreDorConverter;
import app.tiles.SelectionState;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.data.kml.KmlLayer;
import geo.GeoGroup;
import geo.GeoPoint;
import geo.PoiTag;
import graphics.BitmapUtils;
import info.InfoBox;
import mapui.ArLayerTask;
import poisearch.PoiResult;
import render.ObjectFactory;
import render.Renderer;
import session.SessionManager;
import sync.SyncScheduler;
import system.ArActivity;
import track.TrackPoint;
import util.ItemList;
import world.World;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilder;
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

    private DownloadManager downloadManager;
    LayerRegistry layerRegistry;
    XPath xPath;
    GoogleMap googleMap = null;
    /**
     * Empty means no map, and is sent to the server as 0.
     */
    private String currentMapId = "";
    private String defaultLayerName = "Google_Map";
    // 記錄上次的位置
    Location lastLocation = null;
    Marker marker = null;

    Document mapDocument = null;
    Document kmlDocument = null;
    File appDirectory = null;

    private boolean canEdit = false;
    /**
     * Zero means the map is ready and requests are allowed. Above zero, fetchUsersNearby does
     * nothing. Failed user requests raise it further, and only setLoading(true) brings it back to
     * zero.
     * <p>
     * Starts at 1 so the first Bullhorn call checks the network. Each failed fetchLastActivity
     * adds one.
     */
    int retryCount = 1;
    private ArrayList itemList2 = null;
    String sessionId = "";

    private String selectedMapKey = "";   // UI顯示的mapcode（選中的 mapcode）
    // 是否開啟「自動置中」
    private boolean autoCenter = true;

    AQuery httpClient = null;
    /**
     * Written as the "guid" attribute on every map document that loadMapXml accepts.
     * <p>
     * Key of this device's own marker in userMarkers.
     */
    String guid = "noset";

    DownloadListener callback;
    private long downloadId = -1;
    private final ActivityResultLauncher<String> filePickerLauncher;
    private final ActivityResultLauncher<Intent> documentPickerLauncher;
    LayerStore layerProvider;
    ListAdapter overlayManager;

    SparseArray customPointers;
    private MarkerManager overlays;
    ListAdapter listAdapter2;
    LatLngBounds bounds;
    boolean autoSwitchMap = false;
    private ArrayList kmlLayers;
    private ArrayList cachedPoints = null;
    private LatLng center = null;
    // 預設縮放層級
    float zoomLevel = 16.0F;
    DocumentBuilder documentBuilder = null;
    // 目前登入 user
    String userId = "";
    Menu optionsMenu = null;
    boolean showLocalMaps = true;
    boolean showTopics = true;
    boolean useCustomPointer = true;
    boolean showUsers = true;
    private int selectedWeatherIndex = -1;

    /**
     * Keyed by file path. toggleRecording drops an entry so that file is read again on the next
     * access.
     */
    private HashMap cachedFiles;
    private float tileTransparency;
    private ArrayList itemList, itemIds;
    boolean allMapsEnabled;
    IService recordingService = null;
    SelectionState dataStore = null;
    String userName = "";
    MapProvider touchOverlay = null;
    boolean recording = false, isMapReady=false;
    private Snackbar snackbar = null;
    private boolean arLaunched = false;
    private final ActivityResultLauncher<String[]> exportLauncher;

    boolean shareMyLocation=true, showMyLoc=true;
    private SparseArray topicMarkers;
    HashMap userMarkers;
    private WaypointCollector recordingSession;
    int arMountWptCount;
    List enabledLayerIds;
    HashMap cache;

    int layerFlags;
    private HashMap markerKeys;
    private HashMap markerTopicIds;
    private Marker selectedMarker = null;
    MySupportMapFragment mapFragment = null;

    LayerRegistry itemStore;
    LayerRegistry labelCache;
    LayerRegistry entryStore;
    SparseArray iconCache;
    private SparseArray iconById;
    private final LatLng defaultLocation = new LatLng(25.051269, 121.512386);
    private double nearbyRadius = 30000.0;
    private boolean serviceBound = false;
    TileOverlay tileOverlay = null;
    LatLng lastTrackPoint = null;
    LinkedHashMap layerNames = null;
    private boolean busy = false;
    private boolean mapReady = false;
    private boolean inBackground = false;
    private GroundOverlay layerConfig = null;
    private final Integer[] menuItemIds2 = {2131230831, 2131230811, 2131231129, 2131230822, 2131230829, 2131230830};
    private final ServiceConnection serviceConnection;
    private final IGLocation trackListener;
    private final Handler uiHandler;
    private final ActivityResultLauncher<String> filePicker;

    private static final String SRV_LOC_RECEIVE  = "/app/locationsrv/receive";
    private static final String SRV_REMOVE_ACTIVITY  = "/app/locationsrv/removeUserActivity";
    private static final String SRV_SHOW_MY_LOC    = "/app/locationsrv/showmyloc";

    // Overlay mode identifiers
    private static final int       MODE_TOPICS   = 2;
    private final Integer[] optionMenuIds;
    LatLng lastPoint = null;
    private String currentMap = "";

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
        String url = "https://" + getString(2131821033) + getString(2131820834) + "/connect/authorize";

        httpClient.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject reply, AjaxStatus response) {
                if(showProgress) {
                    progressBar.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }

                if (reply == null) {
                    Log.d("Hello","error occurred while login to garlaro,timeout or network error");
                    ToastHelper.makeToast(MapsActivity2.this,2131820704,Toast.LENGTH_LONG).show();
                } else {
                    try {
                        if (!reply.getBoolean("succ")) {
                            Log.d("Hello", reply.getString("msg"));
                            // A refused login opens the credentials dialog again with the same
                            // showProgress setting.
                            showEditDialog(showProgress);
                        } else {
                            //success
                            String mapXml = reply.getString("xml");
                            Log.d("Hello", "map data from network:" + mapXml);

                            if (marker != null && marker.isVisible()) {
                                updateUserMarkerIcon(marker);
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
        callback.onStarted();
        // The poller gets the same destination choice and target folder that were used for the
        // request.
        new Thread(() -> pollDownloadProgress(useAppFiles, targetDirectory, downloadFile)).start();
    }

    private void onPresetMapTypeSelected(int i, List list, DialogInterface dialogInterface, int i2)
    {
        // Picking the entry that is already current changes nothing and leaves the dialog open.
        if (i == i2)
            return;

        dialogInterface.dismiss();
        // This local shadows the field selectedMapKey, which is not updated here.
        String selectedMapKey = list.get(i2).toString();
        // The choice is stored under presetMapType only when changeMapType accepts it.
        if (changeMapType(selectedMapKey)) {
            defaultLayerName = selectedMapKey;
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
                msgStr += "~" + (distance < 1000.0 ? ((int) distance) + getString(2131820871)
                        : ((float) ((int) (distance / 100)) / 10.0f + getString(2131820803)));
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
        final ContextThemeWrapper wrapper = new ContextThemeWrapper(this, 2131886082);
        new AlertDialog.Builder(wrapper)
                .setMessage(2131820727)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> confirmExit(wrapper, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void toggleKmlLayers(KmlLayer layer, boolean checked, boolean loadMap, List overlays2, List overlays3) {
        KmlLayer kmlLayer = layer;
        if (kmlLayer == null) {
            Log.d("Hello", "ToggleKmlLayer kmllayer is null");
            return;
        }
        // Only checked with loadMap adds, and only unchecked without loadMap removes. The other
        // two combinations do nothing.
        if (checked) {
            if (loadMap) {
                try {
                    // The KML layer is added before the layer provider. An exception anywhere in
                    // this block is only logged, so some overlays may stay hidden.
                    kmlLayer.addLayerToMap();
                    googleMap.setInfoWindowAdapter(layerProvider);
                    if (overlays2 != null) {
                        for (int i = 0; i < overlays2.size(); i++) {
                            Marker overlay = (Marker)overlays2.get(i);
                            overlay.setVisible(true);
                        }
                    }
                    if(overlays3 != null) {
                        for (int i = 0; i < overlays3.size(); i++) {
                            Marker overlay = (Marker)overlays3.get(i);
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
            kmlLayer.removeLayerFromMap();
            if (overlays2 != null) {
                for (int i = 0; i < overlays2.size(); i++) {
                    Marker overlay = (Marker)overlays2.get(i);
                    overlay.setVisible(false);
                }
            }
            if (overlays3 != null) {
                for (int i = 0; i < overlays3.size(); i++) {
                    Marker overlay = (Marker)overlays3.get(i);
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
        // becomes "48.1". They also use the default locale's decimal separator. The XPath compares
        // them as strings, so the wpt lat and lon attributes must be written the same way.
        NumberFormat numberFormat = new DecimalFormat("#.######");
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
                ToastHelper.makeStyledToast(this, getString(2131821046), Toast.LENGTH_LONG).show();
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
        View view = getLayoutInflater().inflate(2131427392, (ViewGroup) findViewById(2131230941));
        EditText nameText = view.findViewById(2131231236);
        nameText.setText(name);
        EditText descText = view.findViewById(2131231235);
        descText.setText(desc);
        RadioButton publicButton = view.findViewById(2131230918);
        RadioButton privateButton = view.findViewById(2131230917);
        ((LinearLayout) view.findViewById(2131231170).getParent()).setVisibility(View.GONE);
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
                .setTitle(getString(2131821041))
                .setView(view)
                .setPositiveButton(getString(2131820742), null)
                .setNeutralButton(getString(2131820738), (dialogInterface, which) -> onDialogCancel(dialogInterface, which))
                .create();
        PointEditListener showListener = new PointEditListener(this, dialog, view, overlay, nameText, name, isPublic,
                lat, lon, eventTime, descText, element, length, angle, anchorAtStart);
        // The listener is set before show(), so it is in place when the dialog first appears.
        dialog.setOnShowListener(showListener);
        dialog.show();
    }

    private void onItemClicked(AlertDialog dialog, AdapterView parent, View view, int which, long id) {
            dialog.dismiss();
            JSONObject jobj = (JSONObject) itemList2.get(which);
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
                        String subFolder = itemType.equals("track") ? getString(2131820785) : (getString(2131820836) + (itemType.equals("dem") || itemType.equals("style") ? (File.separator + itemType) : msgstr));
                        File targetFolder = DirectoryUtils.createSubDirectory(appDirectory, subFolder);
                        if (targetFolder == null) {
                            ToastHelper.makeStyledToast(this,"Garlaro Map Directory not created",Toast.LENGTH_LONG).show();
                            return;
                        }

                        String str = targetFolder.getPath();

                        downloadItem(downloadFile, str);
                    }
                    else if (itemType.equals("link")) {
                        // A link item is opened with a view intent instead of being downloaded.
                        Uri uri = Uri.parse(downloadFile);
                        Intent in = new Intent(Intent.ACTION_VIEW, uri);
                        documentPickerLauncher.launch(in);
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
        NodeList pointNodes;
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
            pointNodes = (NodeList) this.xPath.evaluate("*[ctrls]", selectedElement, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            Objects.requireNonNull(e.getMessage());
            Log.d("Hello", e.getMessage());
            pointNodes = null;
        }
        if (pointNodes == null) {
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
        int ctrlNodesLength = pointNodes.getLength();


        for (int i = 0; i < ctrlNodesLength; i++) {
            Element pointNode = (Element) pointNodes.item(i);
            String strEleId = pointNode.getAttribute("id");
            // An id is one type letter followed by a number. For example, "c12" looks up layer
            // "custom" with 12. Letters other than c, m and r are logged and skipped, and ids
            // shorter than two characters are ignored.
            if (strEleId.length() >= 2) {
                strEleId = strEleId.substring(1);
                String strEleType = pointNode.getAttribute("id").substring(0, 1);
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
                    int eventTime = Integer.parseInt(strEleId);
                    GroundOverlay mapViewerLayer = (GroundOverlay) layerRegistry.get(attrLayerName, eventTime);
                    if (mapViewerLayer != null && mapViewerLayer.isVisible()) {
                        Element ctrlsNode = (Element) pointNode.getElementsByTagName("ctrls").item(0);
                        String widthStr = ctrlsNode.getAttribute("width");
                        String heightStr = ctrlsNode.getAttribute("height");
                        // Width and height must be present and non-zero. At least three pt control
                        // points are needed before any re-centring is tried.
                        if (widthStr.isEmpty() || heightStr.isEmpty() || widthStr.equals("0") || heightStr.equals("0")) {
                            continue;
                        } else {
                            NodeList ctrlPoints = ctrlsNode.getElementsByTagName("pt");
                            if (ctrlPoints.getLength() >= 3) {
                                String eleBoundAttr = pointNode.getAttribute("bound");
                                LatLngBounds eleBound = null;
                                if (!eleBoundAttr.isEmpty()) {
                                    String[] boundValueStrs2 = eleBoundAttr.split(",");
                                    if (boundValueStrs2.length == 4) {
                                        // This uses the same north,west,south,east order as the
                                        // selected element's bound. An element without a usable
                                        // bound of its own falls back to the selected element's
                                        // bound.
                                        eleBound = new LatLngBounds(new LatLng(Double.parseDouble(boundValueStrs2[2]), Double.parseDouble(boundValueStrs2[1])), new LatLng(Double.parseDouble(boundValueStrs2[0]), Double.parseDouble(boundValueStrs2[3])));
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
                                        CoordPair xcoord1 = new CoordPair(ctrlPoint1.getAttribute("x"), ctrlPoint1.getAttribute("y"));
                                        CoordPair xcoord2 = new CoordPair(ctrlPoint2.getAttribute("x"), ctrlPoint2.getAttribute("y"));
                                        CoordPair ycoord1 = new CoordPair(ctrlPoint1.getAttribute("lon"), ctrlPoint1.getAttribute("lat"));
                                        CoordPair ycoord2 = new CoordPair(ctrlPoint2.getAttribute("lon"), ctrlPoint2.getAttribute("lat"));
                                        int imgWidth = Integer.parseInt(widthStr);
                                        int imgHeight = Integer.parseInt(heightStr);

                                        LatLngBounds newBound = computeBounds(xcoord1, xcoord2, ycoord1, ycoord2, imgWidth, imgHeight);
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

    private String readOverlayFile(File file, String caption, LatLngBounds bounds, String step) {
        try {
            return readOverlayStream(new FileInputStream(file), caption, bounds, step);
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
            String changeLocal = (String) ((AQuery) this.httpClient.id(2131231224)).getTag();
            if (changeLocal.equals("on")) {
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
                LatLngBounds bestShape = this.googleMap.getProjection().getVisibleRegion().latLngBounds;
                LatLng southwest = bestShape.southwest;
                LatLng northeast = bestShape.northeast;
                // bounds are sent and received as north,west,south,east
                ArrayList list = new ArrayList();
                Object boundsString;
                list.add(northeast.latitude);
                list.add(southwest.longitude);
                list.add(southwest.latitude);
                list.add(northeast.longitude);
                boundsString = TextUtils.join(",", list.toArray());
                Log.d("Hello", boundsString + "," + latZone + "," + lonZone + "," + this.zoomLevel);
                // One params map is shared by every request below. guid and uid are added after
                // the first two requests have been handed it.
                Map params = new HashMap();
                params.put("bound", boundsString);
                params.put("zLat", latZone);
                params.put("zLng", lonZone);
                params.put("zoom", this.zoomLevel);
                if (this.showLocalMaps && (overlayType & 1) == 1) {
                    this.httpClient.ajax("https://" + this.getString(2131821033) + File.separator + this.getString(2131820836) + File.separator + "connect/MapsOverlaps/0", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String requestCode, JSONObject response, AjaxStatus data) {
                            if (response != null) {
                                MapsActivity2.this.setLoading(true);
                                try {
                                    if (response.getBoolean("succ")) {
                                        Log.d("Hello", "getLM:" + response);

                                        JSONArray wwwdata = response.getJSONArray("data");
                                        // currentMapId must be empty, meaning no selection and
                                        // sent as 0, or a decimal integer.
                                        int selectedID = MapsActivity2.this.currentMapId.isEmpty() ? 0 : Integer.parseInt(MapsActivity2.this.currentMapId);
                                        MapsActivity2.this.overlays.removeStaleOverlays(wwwdata, selectedID);

                                        // True only when bounds is set and its check against the
                                        // current center fails. The auto-switch below uses it.
                                        boolean dimension = MapsActivity2.this.bounds != null && !MapsActivity2.this.bounds.contains(MapsActivity2.this.center);
                                        // Both lists are rebuilt together on every response, so
                                        // index n of cachedPoints is the id of row n in kmlLayers.
                                        MapsActivity2.this.cachedPoints.clear();
                                        MapsActivity2.this.kmlLayers.clear();
                                        int switchId = -1;
                                        for (int i = 0; i < wwwdata.length(); ++i) {
                                            JSONObject marker = null;
                                            int id = 0;
                                            String mapUrl = "";
                                            String desc = "";
                                            String byline = "";
                                            String owner = "";
                                            LatLng coord = null;
                                            LatLngBounds bound = null;
                                            // A bad entry leaves bound null and is skipped below.
                                            // Only JSONException is caught here, so id must be
                                            // numeric.
                                            try {
                                                marker = wwwdata.getJSONObject(i);
                                                id = Integer.parseInt(marker.getString("id"));
                                                mapUrl = marker.isNull("url") ? "" : marker.getString("url");
                                                desc = marker.isNull("name") ? "" : marker.getString("name");

                                                byline = marker.isNull("author_name") ? "" : marker.getString("author_name");
                                                owner = marker.isNull("gpstrack") ? "" : marker.getString("gpstrack");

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
                                                if (MapsActivity2.this.autoSwitchMap && (MapsActivity2.this.currentMapId.isEmpty() || i == 0 && dimension)) {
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
                                                            myMap = MapsActivity2.this.loadMapLayer(id, mapUrl, owner, bound);
                                                        }
                                                    }

                                                    // Title has the form "id.name", for example "42.Lake
                                                    // trail".
                                                    Marker mapMarker = MapsActivity2.this.googleMap.addMarker((new MarkerOptions()).position(coord).title(id + "." + desc).snippet(byline).icon(BitmapDescriptorFactory.fromResource(2131165417)).anchor(0.5F, 0.5F).alpha(myMap ? 1.0F : 0.5F));
                                                    if (mapMarker != null) {
                                                        mapMarker.setVisible(MapsActivity2.this.showLocalMaps);
                                                        MapsActivity2.this.overlays.clusterer.put(mapMarker.getId(), id);
                                                        marker.put("marker", mapMarker);
                                                    }

                                                    MapsActivity2.this.overlays.markersByKey.put(id, marker);
                                                }

                                                // Limits on the raw index, so skipped entries still
                                                // use up some of the 10 slots.
                                                if (i < 10) {
                                                    JSONObject newGuideCheckRow = new JSONObject();
                                                    newGuideCheckRow.put("ItemName", desc + (byline.isEmpty() ? "" : " - " + byline));
                                                    MapsActivity2.this.cachedPoints.add(id);
                                                    MapsActivity2.this.kmlLayers.add(newGuideCheckRow);
                                                }
                                            }
                                        }
                                        if (wwwdata.length() > 0) {
                                            MapsActivity2.this.listAdapter2.notifyDataSetChanged();
                                        }
                                        // optionsMenu must already exist when the response
                                        // arrives. The item shows only when the server returned
                                        // entries.
                                        MapsActivity2.this.optionsMenu.findItem(2131230821).setVisible(wwwdata.length() > 0);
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

                if (this.showTopics && (overlayType & 2) == 2) {
                    this.httpClient.ajax("https://" + this.getString(2131821033) + File.separator + this.getString(2131820836) + File.separator + "connect/getTopicsInBound", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String requestCode, JSONObject response, AjaxStatus data) {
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
                    params.put("guid", this.guid);
                    params.put("uid", this.userId);
                    httpClient.ajax("https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/getCustomPointersInBound", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String requestCode, JSONObject response, AjaxStatus data) {
                            if (response == null) {
                                Log.d("Hello", "getCustomPointersInBound error,timeout or network error");
                                return;
                            }

                            try {
                                if (response.getBoolean("succ")) {
                                    JSONArray data1 = response.getJSONArray("data");
                                    List others = new ArrayList();

                                    try {
                                        for (int i = 0; i < data1.length(); ++i) {
                                            // Timestamps act as pointer ids. If parsing stops
                                            // partway, later existing pointers are missing from
                                            // the list and get removed below.
                                            others.add(data1.getJSONObject(i).getInt("timestamp"));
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
                                            if (!others.contains(key) && !existingMarker.getBoolean("isOwner")) {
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
                                    MapsActivity2.this.runOnUiThread(() -> this.addCustomPointers(data1));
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
                                        MapsActivity2.this.addTrackMarker(newPointer.getString("title"), newPointer.getString("desc"), newId * 1000L, new LatLng(newPointer.getDouble("lat"), newPointer.getDouble("lon")), newPointer.getInt("length"), newPointer.getInt("angle"), newPointer.getInt("anchorStart") == 1, newPointer.getInt("isPublic") == 1, newPointer.getString("uname"), false);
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
            // KML coordinates are space-separated "lon,lat[,alt]" tuples: "10.1,47.2,0
            // 10.3,47.4,0" gives (47.4, 10.3). A single tuple returns null.
            String[] ls = ele.getTextContent().split(" ");
            if (ls.length > 1) {
                String[] vl = ls[ls.length - 1].split(",");
                loc = new LatLng(Double.parseDouble(vl[1]), Double.parseDouble(vl[0]));
            }
        }
        return loc;
    }

    // Parses the overlay document and returns its root tag; layers are built on a worker thread.
    private String readOverlayStream(InputStream stream, String caption, final LatLngBounds bounds, final String style) {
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
                        // caption must be an integer string. Otherwise the worker thread ends
                        // without building layers.
                        int mapid = Integer.parseInt(caption);
                        // GPX is converted with style 0. Any other root is used as it is.
                        Document converted = isGpx ? (ObreDorConverter.gpxToKmlWithStyle(doc, 0)) : doc;
                        // A failed conversion builds nothing.
                        if (converted != null) {
                            MapsActivity2.this.runOnUiThread(() -> this.setupLayers(mapid, doc, converted, bounds, style));
                        }

                    }

                    private void setupLayers(int mapid, Document doc, Document converted, LatLngBounds bounds, String step) {
                        MapsActivity2.this.setupKmlLayers(mapid, doc, converted, bounds, step);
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

    private void onSubscribeAction(int position, android.view.View view) {
        subscribeMap(position);
    }

    /**
     * Flips retryCount between 0 and 1 and refreshes the menu only when the ready state actually
     * changes. For example, with retryCount 3, setLoading(true) sets it to 0 and refreshes the
     * menu; a second call changes nothing.
     */
    private void setLoading(boolean isMapReady){
        canEdit = isMapReady;
        if(isMapReady && retryCount>0 || !isMapReady && retryCount==0) {
            retryCount=isMapReady?0:1;
            updateOptionsMenu();
        }
    }

    /**
     * Static entry point that lets result handlers reach the instance's snackbar.
     */
    public static void forwardSelection(MapsActivity2 activity, ActivityResult event){activity.showStorageSnackbar(event);}

    /**
     * Does nothing until both the service and the app directory are known. Starting a recording
     * needs background location on Android 10 and later; without it, a rationale or a toast is
     * shown and nothing starts. A last recording that still exists is offered for continuing. One
     * that has gone is forgotten and a new one is opened.
     */
    private void toggleRecording() {
        if (recordingService != null && appDirectory != null) {
            SharedPreferences preferences = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor Prefs = preferences.edit();
            if (!recording) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    String permissionNeededText = String.format("%s", getString(2131821087));
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        new AlertDialog.Builder(MapsActivity2.this)
                                .setTitle(2131820812)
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
                        Prefs.putString("lastRecord", "");
                        openRecord("");

                    }else new AlertDialog.Builder(MapsActivity2.this).setMessage(getString(2131820800)).setPositiveButton(getString(2131820549),(dialog, which) -> onOpenRecordClick(lastFile, dialog, which)).setNegativeButton(getString(2131820574), (dialog, which) -> onClearRecord(dialog, which)).show();
                } else openRecord("");
            } else {
                try {
                    // An empty name means nothing was saved. Otherwise it is stored as the record
                    // to offer next time.
                    String fname = recordingService.stopRecording();
                    if (fname.isEmpty()) {
                        ToastHelper.makeStyledToast(MapsActivity2.this,getString(2131821052),Toast.LENGTH_SHORT).show();
                    } else {
                        Prefs.putString("lastRecord", fname);
                        // Shows the path from the first match onward. A match at position 0 counts
                        // as no match and goes to the prefixed form.
                        int index = fname.indexOf(getString(2131821077));
                        String finalS = index > 0 ? fname.substring(index) :
                                getString(2131820664)+ fname.substring(fname.indexOf(getString(2131820785)) - 1);
                        String message = String.format("%s %s", finalS, getString(2131821073));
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
                    isMapReady = true;
                    // Removes the cached copy of that file so that later reads see what the
                    // recording wrote.
                    File m = DirectoryUtils.findDirectory(appDirectory, getString(2131820785));
                    if (m != null) {
                        String filePath = m.getPath() + File.separator + getString(2131821001);
                        cachedFiles.remove(filePath);
                    }
                } catch (RemoteException e) {
                    String s1 = e.getMessage();
                    Objects.requireNonNull(s1);
                    Log.d("Hello", s1);
                }
            }

            // Commits the edits of both the start and the stop branch in one go.
            Prefs.apply();
        }
    }

    /**
     * Searches the local POI store around the camera target on a worker thread. Touches stay
     * blocked from here until showResults clears the flag.
     */
    private void searchPlace(String query) {

        final ProgressBar spinner = MapsActivity2.this.findViewById(2131231166);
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
                    ArrayList<PoiTag> tags = new ArrayList<>();
                    tags.add(new PoiTag("name", query));

                    // The radius is half the visible diagonal: a 3000 diagonal gives 1500. At most
                    // 5 results are returned.
                    Collection<PoiResult> sr = dataStore.findNearby(new GeoPoint(cameraPosition.target.latitude, cameraPosition.target.longitude), (int) (SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest) / 2), null, tags, null, 5,true);

                    final List<Address> addresses = new ArrayList<>();
                    // The only tags copied into an Address. The value of i says whether any
                    // address tag was found; name:en does not count.
                    HashMap<String, String> coords = new HashMap<String, String>();
                    coords.put("addr:postcode", "");
                    coords.put("addr:city", "");
                    coords.put("addr:district", "");
                    coords.put("addr:street", "");
                    coords.put("addr:housenumber", "");
                    coords.put("name:en", "");

                    for (PoiResult es : sr) {

                        Address address = new Address(Locale.getDefault());
                        // start each result without the tags of the previous one
                        for (String tagKey : coords.keySet()) coords.put(tagKey, "");
                        int i = 0;
                        for (PoiTag t : es.getTags()) {
                            if (coords.containsKey(t.key)) {
                                coords.put(t.key, t.value);

                                if (!t.key.equals("name:en")) i++;
                            }
                        }
                        // Example: "Cafe Central(Food)" when name:en is missing, since it stays
                        // empty.
                        address.setFeatureName(String.format("%s %s(%s)", es.getName(), coords.get("name:en"), es.getCategory().getTitle()));
                        address.setLatitude(es.getLatitude());
                        address.setLongitude(es.getLongitude());
                        // Without any addr: tag, no address line is set. Otherwise the parts are
                        // joined in this order with no separator.
                        if (i > 0)
                            address.setAddressLine(0, String.format("%s%s%s%s%s", coords.get("addr:postcode"), coords.get("addr:city"), coords.get("addr:district"), coords.get("addr:street"), coords.get("addr:housenumber")));

                        addresses.add(address);
                    }

                    runOnUiThread(() -> showResults(spinner,addresses,query));
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            // Runs on the UI thread. The message for an empty result depends on retryCount, and
            // the name dialog then lets the user carry on.
            private void showResults(ProgressBar spinner, List<Address> addrs, String query) {
                spinner.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                if (addrs.isEmpty()) {
                    ToastHelper.makeToast(MapsActivity2.this, retryCount>0?2131821008:
                            2131821009, Toast.LENGTH_LONG).show();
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
                exportLauncher.launch(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION});

        else {
            arLaunched = true;
            filePickerLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

    }

    /**
     * Asks the server for up to 5 users in the widened visible bounds. When there is no location
     * fix, the bounds midpoint is used: with bounds [52.0, 11.0, 46.0, 15.0], that is 49.0, 13.0.
     * The margins are symmetric, so the midpoint is still the visible centre.
     */
    private void fetchUsersNearby(String name) {
        if(retryCount>0) return;

        ArrayList markersCoordinates = getBoundsCoords();

        String coords = TextUtils.join(",", markersCoordinates.toArray());
        double lat =lastLocation==null? (((double) markersCoordinates.get(0)) + (double) markersCoordinates.get(2)) / 2:lastLocation.getLatitude();
        double lng =lastLocation==null? (((double) markersCoordinates.get(1)) + (double) markersCoordinates.get(3)) / 2:lastLocation.getLongitude();

        Map<String, Object> map = new HashMap<>();
        map.put("lat", lat);
        map.put("lon", lng);
        map.put("username", name);
        map.put("bound", coords);

        httpClient.ajax("https://" + getString(R.string.server_ip) + "/garlaro/locationsrv/getUsersInBound?limit=5",map, JSONObject.class, new AjaxCallback<JSONObject>() {

                    @Override
                    public void callback(String updatedUrl,JSONObject responsex,AjaxStatus res1) {
                        if (responsex == null) {
                            Log.d("Hello", "getUsersNearby error,timeout or network error");
                            // A failed request raises retryCount, which blocks further requests
                            // until setLoading(true).
                            retryCount++;
                            return;
                        }

                        List<Address> users = new ArrayList<>();
                        try {
                            if (!responsex.getBoolean("succ")) {
                                Log.d("Hello", "getUsersInBound but server error occurred");
                                return;
                            }
                            Object dt = responsex.get("data");
                            // Users arrive as an object keyed per user. An array in "data" yields
                            // an empty list, which showUsers then handles.
                            if (!(dt instanceof JSONArray)) {
                                JSONObject data = (JSONObject) dt;
                                // At most three decimals, so 48.137154 is shown as "48.137".
                                NumberFormat timeFormat = new DecimalFormat("#.###");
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
                                        String dd = formatRelativeTime(userjson.getLong("last_activity"));

                                        String formatUserLat = timeFormat.format(userLat);
                                        String formatUserLng = timeFormat.format(userLng);

                                        address.setFeatureName( String.format("%s %s@%s,%s%s",username, dd, formatUserLat, formatUserLng, distanceText));
                                        address.setLatitude(userLat);
                                        address.setLongitude(userLng);
                                        users.add(address);
                                    } catch (JSONException e) {
                                        String s1 = e.getMessage();
                                        Objects.requireNonNull(s1);
                                        Log.d("Hello", s1);
                                    }
                                }
                            }
                            runOnUiThread(() -> showUsers(users,name));
                        } catch (JSONException e) {
                            String s1 = e.getMessage();
                            Objects.requireNonNull(s1);
                            Log.d("Hello", s1);
                        }
                    }

                    // An empty result falls back to the local POI search when a store exists.
                    // Otherwise the user is told and offered the name dialog.
                    private void showUsers(List<Address> users,String name) {
                        if (!users.isEmpty()) showAddresses(users);
                        else if(dataStore==null) {
                            ToastHelper.makeToast(MapsActivity2.this,2131821009, Toast.LENGTH_LONG).show();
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
     * point count plus one: 4 recorded points suggest "5".
     */
    private boolean showNameDialog2() {
        if (lastLocation != null) {
            View view = getLayoutInflater().inflate(2131427388, (ViewGroup) findViewById(2131230937));
            EditText editText = view.findViewById(2131230942);
            int n1 = 0;
            if (recordingService != null) {
                try {
                    n1 = recordingService.getPointCount();
                } catch (RemoteException e) {
                    String s1 = e.getMessage();
                    Objects.requireNonNull(s1);
                    Log.d("Hello", s1);
                }
            }
            editText.setText(String.valueOf(n1 + 1));

            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(2131821083)).setView(view).setPositiveButton(getString(2131820742), null).setNegativeButton(getString(2131820738), null).create();
            // The buttons are given null listeners and wired once the dialog is shown, when the
            // buttons exist.
            dialog.setOnShowListener(dialog1 -> bindSubmitListener(dialog, editText, dialog1));
            dialog.show();
            return true;
        } else ToastHelper.makeStyledToast(this, getString(2131820811), Toast.LENGTH_SHORT).show();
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
        return BitmapUtils.fromView(textView);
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
                String s1 = e.getMessage();
                Objects.requireNonNull(s1);
                Log.d("Hello", s1);
            }
            if (date != null) return date.getTime();
        }
        return -1;
    }

    /**
     * Steps the transparency up by 0.1 with a cap of 1: 0.95 gives 1.0.
     */
    private float nextProgress(){
        float tmpp;
        tmpp = tileTransparency+0.1f;
        if(tmpp>1)tmpp = 1f;
        return tmpp;
    }

    /**
     * Replaces the map subscription from XML. Input that does not parse keeps the previous
     * document and only shows a toast. A change of user id refreshes the menu, and the map list is
     * rebuilt in document order.
     */
    private void loadMapXml(String xmlData, boolean downloadTiles) {
        if(documentBuilder==null)return;

        InputSource inputSource = new InputSource(new StringReader(xmlData));
        Document df = null;
        try {
            df=documentBuilder.parse(inputSource);
        } catch (Exception e) {
            String s1=e.getMessage();
            Objects.requireNonNull(s1);
            Log.d("Hello",s1);
        }
        if(df==null || df.getDocumentElement()==null) {
            ToastHelper.makeStyledToast(this,"Bad map subscription",Toast.LENGTH_LONG).show();
            return;
        }

        mapDocument = df;
        // The guid is stamped before the copy is written, so the saved file carries it.
        mapDocument.getDocumentElement().setAttribute("guid",guid);

        if(appDirectory!=null) {
            try {
                Writer wout = new FileWriter(appDirectory.getPath() + File.separator + getString(2131821079));
                wout.write(ObreDorConverter.toXmlString(mapDocument));
                wout.close();

            } catch(Exception e){
                String s1=e.getMessage();
                Objects.requireNonNull(s1);
                Log.d("Hello",s1);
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
                jsonItem.put("ItemButton",isEnabled?2131165367:android.R.drawable.ic_dialog_alert);
                itemList.add(jsonItem);
            }catch (JSONException e){
                String s1=e.getMessage();
                Objects.requireNonNull(s1);
                Log.d("Hello",s1);
            }
        }

        overlayManager.notifyDataSetChanged();

        if(downloadTiles) showTopicPicker();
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
            ToastHelper.makeStyledToast(this, getString(2131820598), Toast.LENGTH_LONG).show();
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
                SparseArray trackLayers = MapsActivity2.this.layerRegistry.getLayers("track");
                if (trackLayers != null) {
                    for (int i = 0; i < trackLayers.size(); i++) {
                        if (MapsActivity2.this.enabledLayerIds.contains(trackLayers.keyAt(i))) {
                            collected.waypoints.addAll(((WaypointCollector) trackLayers.valueAt(i)).waypoints);
                            collected.routes.addAll(((WaypointCollector) trackLayers.valueAt(i)).routes);
                        }
                    }
                }
                SparseArray storedLayers = MapsActivity2.this.layerRegistry.getLayers("stored");
                if (storedLayers != null) {
                    for (int i = 0; i < storedLayers.size(); i++) {
                        collected.waypoints.addAll(((WaypointCollector) storedLayers.valueAt(i)).waypoints);
                        collected.routes.addAll(((WaypointCollector) storedLayers.valueAt(i)).routes);
                    }
                }
                ArActivity activity = (ArActivity) getActivity();
                // Waypoint objects are added only when there is something to show.
                if (collected.waypoints.count > 0 || collected.routes.count > 0) {
                    world.add(WaypointCollector.buildWaypointObjects(collected, activity, camera, bounds, 16, MapsActivity2.this.arMountWptCount));
                }
                // The session needs a first track with at least one item. It shows while
                // recording, and otherwise only if cache holds no entry under its session key.
                if (MapsActivity2.this.recordingSession.routes.count > 0
                        && ((ItemList) MapsActivity2.this.recordingSession.routes.get(0)).count > 0) {
                    boolean showSession = MapsActivity2.this.recording;
                    if (!showSession) {
                        String key = MapsActivity2.this.buildSessionKey();
                        if (!MapsActivity2.this.cache.containsKey(key)) {
                            showSession = true;
                        }
                    }
                    if (showSession) {
                        world.add(WaypointCollector.buildTrackObject(MapsActivity2.this.recordingSession, activity, camera, null));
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
                                label = MapsActivity2.this.getString(2131821076);
                            } else {
                                // users without an id are marked as unconfirmed
                                label = username + (uid > 0 ? "" : "?");
                            }
                            // last_activity is required, and getLong throws when it is absent.
                            String lastSeen = MapsActivity2.this.formatRelativeTime(userActivity.getLong("last_activity"))
                                    + "(" + MapsActivity2.this.getString(2131820805) + ")";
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
        arLaunched = true;
        ArActivity.h(this, task);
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
                public void callback(String tag, JSONObject jsonObject, AjaxStatus loginResponse) {
                    // A null body counts as a network error and raises retryCount, which makes the
                    // next Bullhorn call recheck the network.
                    if (jsonObject != null) {
                        setLoading(true);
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
                                    JSONObject marker = (JSONObject) userMarkers.get(guid);
                                    if (marker!=null) {
                                        try {
                                            SparseArray<String> messages = (SparseArray<String>) marker.get("msgs");
                                            // The message is stored only when the marker has no
                                            // messages yet. The info window is refreshed only if
                                            // it is open.
                                            if (messages.size() == 0 && messages.get(lastMessageTime) == null) {
                                                messages.put(lastMessageTime, lastMessage);
                                                if (MapsActivity2.this.marker != null) {
                                                    if (MapsActivity2.this.marker.isInfoWindowShown()) {
                                                        updateUserMarkerIcon(MapsActivity2.this.marker);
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
                            == android.R.drawable.ic_dialog_alert ? 2131820566 : 2131820567), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Returns true when the layer is shown, rebuilt from cache, or a download was started, so true
     * does not mean anything is visible yet. The mapId parameter shadows the field: a non-empty
     * value takes the ground-overlay branch and an empty one the track branch.
     */
    public boolean loadMapLayer( int lid, String mapId, String maptitle, LatLngBounds llb) {
        SparseArray markers = overlays.overlaysByKey;
        SparseArray tracks = overlays.tracksByKey;
        String mapUrl;
        InputStream is;
        KmlLayer kmlLayer = null;
        boolean st=false;
        String path = "";
        // The user id becomes an extra path part only when set, e.g. /42 for user 42.
        if (!userId.isEmpty())
            path = File.separator + userId;


        if (!mapId.isEmpty()) {
            if (markers.indexOfKey(lid)>=0) {

                // Guarded so a layer shown again is listed only once.
                if (!overlays.overlayIds.contains(lid))
                    overlays.overlayIds.add(lid);
                ((GroundOverlay) markers.get(lid)).setVisible(true);
                st=true;
            } else {
                mapUrl = "https://" + getString(2131821033) + File.separator + getString(2131820836) + File.separator + getString(2131820758) + File.separator + getString(2131820729) + File.separator + lid + path;
                File file = httpClient.getCachedFile(mapUrl);
                if (file == null) {

                    // A started download counts as success. It uses the same 0.2 and 200 as the
                    // cached decode below.
                    downloadMapLayer(mapUrl, String.valueOf(lid), String.valueOf(lid), 1, "", "", llb, true, 0.2f, 200);
                    st=true;

                } else {

                    GroundOverlay mapLayer = decodeTile(llb, file, 0.2f, 200f, false);
                    if (mapLayer != null) {
                        Log.d("Hello", "連網地圖快取自:"+mapUrl);
                        markers.put(lid, mapLayer);

                        overlays.overlayIds.add(lid);
                        st=true;
                    } else Log.d("Hello", "快取連網地圖，但產生oval失敗:"+mapUrl);
                }
            }
        } else {
            if (tracks.indexOfKey(lid)>=0) {

                // A failure here leaves st false, so the track is reloaded from cache or
                // downloaded below.
                try {

                    ((KmlLayer) tracks.get(lid)).addLayerToMap();
                    googleMap.setInfoWindowAdapter(layerProvider);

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
                    st=true;
                } catch (Exception ex) {
                    Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
                }

            }
            // a track that could not be shown again is loaded from cache or downloaded
            if (!st && !maptitle.isEmpty()) {
                // Without a document builder a track that is not already loaded is not fetched,
                // and the method returns false.
                if (documentBuilder!=null) {
                    // The last path part is the user id, or -1 when userId is empty. For example,
                    // layer 7 with no user ends in /7/-1.
                    mapUrl = String.format("https://%s/%s/%s/%s/%s/%s", getString(2131821033), getString(2131820836), getString(2131820788), getString(2131820728), lid, !userId.isEmpty() ? userId : "-1");
                    File file = httpClient.getCachedFile(mapUrl);
                    if (file == null) {
                        // The fallback address adds /0/1 and is only looked up in the cache. A
                        // download always goes to mapUrl.
                        String fallbackUrl = String.format("https://%s/%s/%s/%s/%s/%s/0/1", getString(2131821033), getString(2131820836), getString(2131820788), getString(2131820728), lid, !userId.isEmpty() ? userId : "-1");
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

                        ByteStreamCallback sculls= new ByteStreamCallback (MapsActivity2.this, params, true);


                        // Requested as raw bytes, with file caching on and memory caching off.
                        sculls
                            .url(mapUrl)
                            .type(byte[].class )
                            .memCache(false)
                            .fileCache(true)

                        ;
                        httpClient.ajax(sculls);
                        st=true;

                    } else {
                        try {
                            final int VT = 1, GPX = 2;
                            byte val = 0;
                            String s = detectFileType(file);
                            Log.d("Hello", "dynamic map from cache with gps type:" + s);
                            // Only a detected "gpx" type is converted to KML, with style 0. Every
                            // other result is read as KML as it is.
                            if (s.equals("gpx")) {
                                val = GPX;
                            } else val = VT;
                            switch (val) {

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
                                    googleMap.setInfoWindowAdapter(layerProvider);
                                    break;

                                case VT:
                                    is = new FileInputStream(file);
                                    kmlLayer = new KmlLayer(googleMap, is, getApplicationContext());
                                    is.close();
                                    kmlLayer.addLayerToMap();
                                    googleMap.setInfoWindowAdapter(layerProvider);
                                    break;


                            }
                        } catch (Exception ex) {
                            Log.d("Hello", Objects.requireNonNull(ex.getMessage()));
                        }


                        if (kmlLayer != null) {
                            Log.d("Hello", "連網航跡快取自:"+mapUrl);
                            tracks.put(lid, kmlLayer);
                            overlays.layerIds.add(lid);
                            st=true;
                        } else Log.d("Hello", "快取連網航跡，但產生kmllayer失敗:"+mapUrl);
                    }
                }
            }
        }
        return st;
    }

    public void refreshTopics(final JSONObject nearbies) {
        int removeIndex;
        JSONObject topicMarker;
        Boolean isUpdated = false;

        // remove the topic markers that are no longer nearby
        for (removeIndex = topicMarkers.size() - 1; removeIndex >= 0; removeIndex--) {
            if (nearbies.has("" + topicMarkers.keyAt(removeIndex))) continue;
            topicMarker = (JSONObject) topicMarkers.valueAt(removeIndex);
            boolean isSameTopic;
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
                    isSameTopic = selectedMarker.getId().equals(marker.getId());
                    if (isSameTopic) {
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
                    // from the stored value. A null last_activity always forces a refresh.
                    if (!topic.isNull("last_activity")) {
                        // Update topic only if last activity changed
                        if (topic.getInt("last_activity") == topicMarker.getInt("last_activity"))
                            continue;
                    }
                }

                String name = topic.isNull("name") ? "" : topic.getString("name");
                String lastMessage = topic.isNull("last_message") ? "" : topic.getString("last_message");
                // Messages are keyed by their time. A topic without a time stores its message
                // under 0.
                int msgSeq = topic.isNull("last_message_time") ? 0 : topic.getInt("last_message_time");

                LatLng location = new LatLng(topic.getDouble("lat"), topic.getDouble("lng"));
                Marker topicMarkerMap = null;
                SparseArray<String> msgs = null;
                int style = 1;
                if (needAddMarker) {
                    MarkerOptions markerOptions = new MarkerOptions().position(location).title(name);
                    topicMarkerMap = googleMap.addMarker(markerOptions);

                    if (topicMarkerMap != null) {
                        topicMarkerMap.setVisible(showTopics);
                        markerTopicIds.put(topicMarkerMap, topicId);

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
                            if (topic.has("logo") && !topic.getString("logo").isEmpty()) {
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

                            topicMarkerMap.setTitle(name);

                            if (!desc.isEmpty() || !logo.isEmpty())
                                topicMarkerMap.setSnippet(desc + (logo.isEmpty() ? "" : "<img src='" + logo + "'>"));
                            topicMarker.put("marker", topicMarkerMap);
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
                        topicMarkerMap = (Marker) topicMarker.get("marker");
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
                if (topicMarkerMap != null &&
                        (needAddMarker ||
                                (style & 8) == 8 ||
                                (style & 0x10) == 16))
                    updateTopicCard(topicMarkerMap);
            } catch (JSONException e) {
                String errMessage = e.getMessage();
                Objects.requireNonNull(errMessage);
                Log.d("Hello", errMessage);
            }
        }
    }

    public void showEditDialog(boolean save) {
        // While retries remain, the network state is refreshed first, and the dialog opens only if
        // editing is then allowed. With retryCount at 0 or below, this check is skipped.
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit) return;
        }

        final LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog, (ViewGroup) findViewById(2131230939));
        final EditText editText = v.findViewById(R.id.username);
        // "-1" stands for no user yet and is shown as an empty field.
        editText.setText(userId.equals("-1") ? "" : userId);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setPositiveButton(2131820742, null)
                .setNeutralButton(2131820743, null)
                .setTitle(R.string.username)
                .setView(v)
                .create();

        // Buttons are wired in the show listener, once the dialog's views exist.
        dialog.setOnShowListener(d -> setupDialogButtons(dialog, v, editText, save, d));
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
            Toast msgsToast = ToastHelper.makeStyledToast(this, (String) msgs.toString(), Toast.LENGTH_LONG);
            msgsToast.show();
        }
    }

    public void ToggleNearby(View view) {
        Button btn = (Button) view;
        // The tag "on" means the layers are currently shown, so pressing hides them.
        boolean shouldHide = btn.getTag().equals("on");
        Drawable top = ContextCompat.getDrawable(this,
                shouldHide ? android.R.drawable.btn_star_big_off : android.R.drawable.btn_star_big_on);
        // When the icon is missing, the method returns before any layer or tag changes, so the
        // button and the map stay in step.
        if (top == null) {
            return;
        }
        // A compound drawable needs bounds before setCompoundDrawables, or it is not drawn.
        top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
        // layerFlags bits: 1 for recorded markers, 2 for topics, 8 for users and 4 for the
        // location UI. Hiding turns all of them off, whatever flags are set.
        boolean hasKML = !shouldHide && (layerFlags & 1) == 1;
        toggleRecordedMarkers(hasKML);
        toggleTopicMarkers(!shouldHide && (layerFlags & 2) == 2);
        toggleUserMarkers(!shouldHide && (layerFlags & 8) == 8);
        toggleWaypointsUi(!shouldHide && (layerFlags & 4) == 4);
        btn.setTag(shouldHide ? "off" : "on");
        btn.setCompoundDrawables(top, null, null, null);
        Toast toast = ToastHelper.makeStyledToast(this, getString(shouldHide ? R.string.nb_hide : R.string.nb_show) +
                getString(R.string.nb_word), Toast.LENGTH_SHORT);
        toast.show();
    }

    public void ToggleSnapMarker(View view) {
        boolean snapMark = mapFragment.isSnapMarker();
        AQuery main = ((AQuery) httpClient.id(R.id.map));
        // The tint reflects the state after the toggle. The toast appears only when snapping is
        // switched on.
        main.backgroundColor(ContextCompat.getColor(getBaseContext(), !snapMark ? 2131034154 : 2131034153));
        if (!snapMark)
            ToastHelper.makeStyledToast(this, getString(R.string.nb_snap),
                    Toast.LENGTH_LONG).show();
        mapFragment.setSnapMarker(!snapMark);
    }

    public void showTopicPicker() {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.maps_sublist, (ViewGroup) findViewById(2131230938));
        ListView lv = v.findViewById(R.id.topicList);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.info_dialog_title))
                .setView(v)
                .create();
        lv.setOnItemClickListener((p, c, b, i) -> onMapPicked(dialog, p, c, b, i));
        lv.setAdapter(overlayManager);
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
                            callback.url(url).type(byte[].class).memCache(false).fileCache(true);
                            httpClient.ajax(callback);
                        }else {
                            downloadMapLayer(url, mapId, submapId, 0, item, "", null, false, 0.0f, 0);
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
                    LatLng lastTrkpt = lastTrackPoint(doc);
                    // This is written from the worker thread before the UI work is queued.
                    lastTrackPoint = lastTrkpt;

                    Document tmpgpx = doc;
                    // The KML conversion runs off the UI thread. The GPX document is kept for
                    // parseDocument.
                    Document tmpkml = ObreDorConverter.gpxToKmlWithStyle(doc, 2);

                    MapsActivity2.this.runOnUiThread(() -> {
                        KmlLayer layerToggle = parseDocumentToLayer(tmpkml);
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

        googleMap.setOnMyLocationButtonClickListener(() -> showCurrentLocation());
        googleMap.setOnCameraMoveListener(() -> updateScaleBar());
        googleMap.setOnCameraIdleListener(() -> onCameraIdle());
        googleMap.setOnMapClickListener(point -> onMapClick(point));
        googleMap.setOnMapLongClickListener(point -> onMapLongClick(point));

        layerProvider = new LayerStore(this, null);
        googleMap.setInfoWindowAdapter(layerProvider);

        googleMap.setOnMarkerClickListener(marker -> onMarkerClick(marker));
        googleMap.setOnInfoWindowClickListener(marker -> onInfoWindowClick(marker));
        googleMap.setOnInfoWindowLongClickListener(marker -> showItemOptions(marker));

        googleMap.setOnPolylineClickListener(event -> onRecordingEvent(event));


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
                KmlLayer toggle = new KmlLayer(googleMap, specialMapStream, getApplicationContext());
                toggle.addLayerToMap();
                googleMap.setInfoWindowAdapter(layerProvider);

                overlays.tracksByKey.put(mapId, toggle);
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
            for (int menuItem : menuItemIds2) {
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
            tileOverlay.remove();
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
            ((TileOverlay) iconCache.valueAt(i)).remove();
            iconCache.removeAt(i);
        }
        if (layerConfig != null) {
            layerConfig.remove();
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
                if (!showNameDialog2()) {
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
            case 2131230810:
                showNameDialog();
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
                filePicker.launch("*/*");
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

    @Override
    public void onLayerReady() {
        mapFragment.setSnapMarker(false);

        ((AQuery) httpClient.id(R.id.glTouchView)).backgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));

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

    public void onLocationChanged(Location location, long time, long fullDistance, int ascent, int descent, boolean fromSvr) {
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
                // While recording, routes must already hold at least one ItemList; the point goes
                // into the last one.
                ItemList routes = recordingSession.routes;
                ((ItemList) routes.get(routes.count - 1)).add(new TrackPoint(lat, lng, ele));
            }
            // 第一次定位時把鏡頭移過去 (注意:僅最初 mLastLoc == null 時才會執行)

            if ((!currentMapId.isEmpty() && !recording) || (!selectedMapKey.isEmpty() && autoCenter)) {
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
                    ItemList routes = recordingSession.routes;
                    ((ItemList) routes.get(routes.count - 1)).add(new TrackPoint(lat, lng, ele));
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
                        searchobj.put("distance", SphericalUtil.computeDistanceBetween(pt, pos));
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
        if (fromSvr && snackbar != null && snackbar.isShown()) {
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

            httpClient.ajax("https://" + getString(R.string.server_ip) + SRV_LOC_RECEIVE, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String method, JSONObject result, AjaxStatus error) {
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
                .image(BitmapDescriptorFactory.fromBitmap(controlBitmap))
                .transparency(opacity)
                .zIndex(zIndex);
        if(bound != null) options.positionFromBounds(bound);

        // Add the ground overlay to the map
        GroundOverlay tileMapLayer = googleMap.addGroundOverlay(options);

        if (tileMapLayer != null) {
            // mapGroup decides who keeps the overlay. 0 registers it by type and submapId, 1 files
            // it in overlays under mapId, and 2 holds it as the single layerConfig. With
            // any other value the overlay stays on the map untracked.
            if(mapAttriType == 0) {
                layerRegistry.register(mapid_s, seqId, tileMapLayer);

                if(mapid_s != null && mapid_s.equals("base")) {
                    String mName = params.containsKey("name")?(String)params.get("name"):"";
                    ((TextView) findViewById(R.id.tv_mapcode)).setText(getString(R.string.menu_map) + ":" + mName);
                }
            }
            else if(mapAttriType == 1) {
                overlays.overlaysByKey.put(mapId, tileMapLayer);
                overlays.overlayIds.add(Integer.valueOf(mapId));
            }
            else if(mapAttriType ==2) {
                layerConfig = tileMapLayer;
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
        ((AQuery) httpClient.id(R.id.glTouchView)).visibility(checked?View.VISIBLE:View.GONE);
        if(!checked) {
            ((AQuery) httpClient.id(R.id.glTouchView)).backgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));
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
        params.put("map_id", !currentMapId.isEmpty() ? currentMapId : Integer.valueOf(0));
        params.put("show_myloc", display_myloc?1:0);
        params.put("guid", guid);
        params.put("user_id", userId);
        httpClient.ajax("https://" + getString(R.string.server_ip) + SRV_SHOW_MY_LOC, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String method, JSONObject result, AjaxStatus error) {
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
            public void callback(String method, JSONObject result, AjaxStatus error) {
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
        ((AQuery) httpClient.id(R.id.btn_location)).visibility(canrecording?View.VISIBLE:View.GONE);
    }
}
