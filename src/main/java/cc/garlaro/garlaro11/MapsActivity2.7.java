package cc.garlaro.garlaro11;

import I0.i_2;
import I0.j_2;
import I0.n_2;
import I0.o_2;
import app.elevation.ListAdapter;
import app.elevation.MapStateListener;
import ui.TouchableWrapper;
import net.RequestClient;
import app.obredor.DirectoryUtils;
import storage.FileChooser;
import gpx.Waypoint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapsActivity2 extends androidx.appcompat.app.c_2 implements G0.e_2, MapStateListener {

    String userId = "";
    private String defaultLayerName = "Google_Map";
    private ArrayList itemList;
    private ArrayList itemIds;
    private HashMap cachedItems;

    G0.c_2 googleMap = null;

    private String mapId = "";

    int mode;

    Location lastLocation = null;
    Set selectedIds = null;
    Document mapDocument = null;
    File appDirectory = null;

    private Snackbar snackbar = null;

    ListAdapter listAdapter;
    ListAdapter overlayManager;

    private boolean canEdit = false;

    private ArrayList itemList2 = null;
    LinkedHashMap layerNames = null;

    private String[] mapChoices;
    private int selectedWeatherIndex = -1;

    RequestClient httpClient = null;

    private boolean mapReady = false;

    // Markers and polylines drawn while recording
    private Set activeLayers;
    private Set pendingLoaders;
    private RecordingSession recordingSession;
    XPath xPath;
    TouchableWrapper touchOverlay = null;
    boolean recording = false;
    int retryCount = 1;
    private boolean photoRequested = false;
    Uri photoUri = null;
    String guid = "noset";
    DownloadListener callback;

    private final Handler uiHandler;

    private final e.c_2 permissionLauncher;

    private final e.c_2 gpsPermissionLauncher;

    private final e.c_2 permissionLauncher2;

    private final e.c_2 takePictureLauncher;

    abstract static class ToastHelper {
        static Toast makeToast(Context context, int resId, int duration) {
            String message = context.getString(resId);
            return makeStyledToast(context, message, duration);
        }

        static Toast makeStyledToast(Context context, String message, int duration) {
            Toast toast = Toast.makeText(context, message, duration);
            // getView() can return null, and in that case the toast keeps its default look.
            View toastView = toast.getView();
            if (toastView != null) {
                Drawable background = toastView.getBackground();
                background.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

                TextView text = toastView.findViewById(android.R.id.message);
                text.setTextColor(Color.WHITE);
            }
            return toast;
        }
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

    private void sendChatMessage(EditText etMessage, androidx.appcompat.app.b_2 dialog, View v) {
        String message = etMessage.getText().toString();
        // Whitespace-only text is rejected. The dialog is closed as soon as the request is issued,
        // without waiting for the reply.
        if (message.trim().isEmpty()) {
            ToastHelper.makeStyledToast(this, getString(2131820944), Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> postData = new HashMap<>();
        // map_id is sent as the mapId string, or as the integer 0 when no map is set.
        postData.put("map_id", !mapId.isEmpty() ? mapId : 0);
        postData.put("message", message);
        postData.put("guid", guid);
        postData.put("user_id", userId);

        httpClient.post("https://garlaro-server.example/garlaro/locationsrv/sendMessage", postData, JSONObject.class, new SendMessageCallback(this));
        dialog.dismiss();
    }

    /**
     * Dispatches messages posted to uiHandler by msg.what, and always returns false. Cases 11 to
     * 13 need callback to be set, and case 13 needs a non-null msg.obj.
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
                    fetchOverlays(mapId.isEmpty() ? 0 : Integer.parseInt(mapId), 7);
                }
                break;
            case 5:
                // arg1 and arg2 carry the values as ints and are passed on in decimal text form.
                String jsonString = String.valueOf(msg.arg1);
                String jsonString2 = String.valueOf(msg.arg2);
                updateElementById(mapId, jsonString, jsonString2);
                break;
            case 10:
                loadOfflineMaps();
                break;
            case 11:
                callback.onProgress(msg.arg1);
                break;
            case 12:
                callback.onFinished();
                break;
            case 13:
                callback.onFailed(msg.obj.toString());
                break;
            case 14:
                if (snackbar != null && snackbar.K()) {
                    snackbar.p0("", null);
                    snackbar.q0(getString(2131820596));
                }
                break;
            case 15:
                ToastHelper.makeStyledToast(this, getString(2131820595), Toast.LENGTH_LONG).show();
                if (snackbar != null)
                    snackbar.x();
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

        // Stays -1 when the current mapId is not among the offered maps. It otherwise records that
        // map's position in keys, which stays parallel to array.
        int selected = -1;

        LatLng coordinates = googleMap.g().a;
        double latitude = coordinates.a;
        double longitude = coordinates.b;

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
                if (element.getAttribute("id").equals(mapId)) {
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
                if (elementId.equals(mapId)) {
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
        androidx.appcompat.app.b_2.a_2 builder =
                new androidx.appcompat.app.b_2.a_2(contextThemeWrapper)
                        .t(getString(2131820640));
        builder.r(array.toArray(new String[0]), selected, (dialog, which) -> onMapTypeChosen(keys, dialog, which));
        builder.k(getString(2131820738), null).v();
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
    private void bindSendButton(androidx.appcompat.app.b_2 builder, EditText message, DialogInterface dialog) {
        Button b = builder.l(DialogInterface.BUTTON_POSITIVE);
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
        File cameraDir = DirectoryUtils.getExternalDir("DCIM/Camera");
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
                    androidx.exifinterface.media.a_2 jpegAttributes = new androidx.exifinterface.media.a_2(jpegInputStream);
                    // Populate the device and location metadata
                    jpegAttributes.T("Model", android.os.Build.MODEL);
                    jpegAttributes.T("Make", Build.BRAND);

                    if (lastLocation != null) {
                        double photoLat = lastLocation.getLatitude();
                        double photoLng = lastLocation.getLongitude();
                        double photoAlt = lastLocation.getAltitude();

                        // convert latitude to DMS
                        jpegAttributes.T("GPSLatitude", toDms(photoLat));
                        jpegAttributes.T("GPSLatitudeRef", photoLat < 0 ? "S" : "N");

                        // convert longitude to DMS
                        jpegAttributes.T("GPSLongitude", toDms(photoLng));
                        jpegAttributes.T("GPSLongitudeRef", photoLng < 0 ? "W" : "E");

                        // Altitude is stored as whole metres with the sign moved into the
                        // reference, so -12.6 m becomes "12/1" with reference "1".
                        jpegAttributes.T("GPSAltitude", ((int) Math.abs(photoAlt)) + "/1");
                        jpegAttributes.T("GPSAltitudeRef", photoAlt < 0 ? "1" : "0");

                    }
                    // EXIF dates use colons in the date part. All three date tags get the time of
                    // this call, not the moment of capture.
                    String date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    jpegAttributes.T("DateTime", date);
                    jpegAttributes.T("DateTimeOriginal", date);
                    jpegAttributes.T("DateTimeDigitized", date);
                    jpegAttributes.P();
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
        androidx.appcompat.app.b_2.a_2 builder =
                new androidx.appcompat.app.b_2.a_2(contextThemeWrapper)
                        .t(getString(2131820648));
        String[] items = (String[]) layerNames.values().toArray(new String[0]);
        builder.r(items, selectedIndex, (dialog, which) -> onPresetMapTypeSelected(selected, key, dialog, which));
        builder.k(getString(2131820738), null).v();
    }

    private void addRecordingMarker(LatLng newPoint, String title, String snippet) {
        if (googleMap == null) {
            return;
        }

        I0.b_2 iconWaypoint = I0.c_2.c(2131165398);

        j_2 opt = new j_2();
        opt.u(newPoint).x(title).w(snippet).q(iconWaypoint);
        i_2 waypoint = googleMap.b(opt);
        i_2 nameMarker = googleMap.b(new j_2().u(newPoint).d(0.5f, 0.0f).q(I0.c_2.b(createTextMarker(title, Color.argb(255, 42, 165, 42), 13))));

        // Both markers must have been created. While recording, they are tagged and kept in
        // activeLayers; otherwise they stay on the map without being tracked.
        if (waypoint != null && nameMarker != null) {
            if (recording) {
                waypoint.o("recording");
                activeLayers.add(waypoint);
                nameMarker.o("recording");
                activeLayers.add(nameMarker);
            }
        }
    }

    private void submitMapName(EditText nickname, androidx.appcompat.app.b_2 dialog, View v) {
        String name = nickname.getText().toString();
        // A blank name only shows a toast. The dialog is closed right after the request is issued,
        // not when the server answers.
        if (name.trim().isEmpty()) {
            ToastHelper.makeStyledToast(this, getString(2131820945), Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> postData = new HashMap<>();
        postData.put("map_id", !mapId.isEmpty() ? mapId : 0);
        postData.put("username", name);
        postData.put("guid", guid);
        postData.put("user_id", userId);

        httpClient.post("https://garlaro-server.example/garlaro/locationsrv/changeNameOnMap", postData, JSONObject.class, new NicknameCallback(this, name));
        dialog.dismiss();
    }

    private void onCameraPermissionResult(Boolean granted) {
        if (granted) {
            Uri uri = createPhotoUri();
            // photoUri is stored before the camera is launched so that the later cleanup can
            // locate the same file. When no uri could be created, nothing is launched.
            photoUri = uri;
            if (uri != null) {
                photoRequested = true;
                takePictureLauncher.a(uri);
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
        final androidx.appcompat.app.b_2 dialog;
        dialog = new androidx.appcompat.app.b_2.a_2(this)
                .t(getString(2131820962))
                .u(dialogView)
                .a();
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

        File dirFile = DirectoryUtils.makeSubDir(dir, getString(2131820836));
        int cnt = 0;
        // selectedIds is filled only on the first call that finds the directory, so later calls
        // leave cnt at 0 and do not re-add the layer or switch to it again.
        if (dirFile != null && selectedIds == null) {
            selectedIds = new HashSet<>();
            selectedIds.addAll(DirectoryUtils.listFileNames(dirFile, "map"));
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
    private void bindRenameButton(androidx.appcompat.app.b_2 dialog, EditText nickname, DialogInterface dialogInterface) {
        Button b = dialog.l(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(view -> submitMapName(nickname, dialog, view));
    }

    private void onStoragePermissionResult(Boolean isGranted) {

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
        File file = DirectoryUtils.makeSubDir(dir, getString(2131820836) + File.separator + "style");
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
        o_2 opt = new o_2();
        opt.c(previous);
        opt.c(newPoint);
        opt.e(recording ? Color.argb(192, 0, 255, 0) : Color.argb(144, 192, 192, 192));
        opt.q(11.0F);

        // Only lines drawn while recording are tagged and kept in pendingLoaders. Lines drawn
        // otherwise use the translucent grey color and are not tracked.
        if (recording) {
            opt.r(2.0F);
            n_2 line = googleMap.d(opt);
            line.d("recording");
            line.c(true);
            pendingLoaders.add(line);
        } else {
            googleMap.d(opt);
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
        new androidx.appcompat.app.b_2.a_2(contextThemeWrapper)
                .t(getString(2131820648))
                .r(mapChoices, selectedWeatherIndex, (dialog, which) -> onDialogChoice(dialog, which))
                .k(getString(2131820738), null).v();
    }
}
