package cc.garlaro.garlaro11;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.elevation.LayerRegistry;
import app.elevation.LayerStore;
import app.elevation.ListAdapter;
import app.elevation.MapStateListener;
import app.elevation.PointEditListener;
import app.obredor.DirectoryUtils;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import callback.LoginCallback;
import callback.LoginResponse;
import client.RequestClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import geometry.SphericalUtils;
import kml.KmlLayerToggle;
import maps.MapCallback;
import maps.MapController;
import overlay.KmlOverlay;
import overlay.Layer;
import result.ActivityLauncher;
import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Map screen that logs in, loads map XML, downloads listed items, edits waypoints of the loaded
 * GPX document and re-centres submap layers near a location.
 */
public class MapsActivity2 extends AppCompatActivity implements MapCallback, MapStateListener {

    private DownloadManager downloadManager;
    private ArrayList itemList;
    LayerRegistry layerRegistry;
    int mode;
    XPath xPath;
    MapController googleMap = null;
    private String selectedElementId = "";
    private String defaultLayerName = "Google_Map";
    Location lastLocation = null;
    KmlOverlay marker = null;

    Set selectedIds = null;
    Document mapDocument = null;
    Document kmlDocument = null;
    File appDirectory = null;

    private boolean canEdit = false;
    int retryCount = 1;
    private ArrayList itemList2 = null;
    String sessionId = "";

    private String selectedMapKey = "";
    private boolean autoCenter = true;


    RequestClient httpClient = null;
    String guid = "noset";

    DownloadListener callback;
    private long downloadId;
    private final ActivityLauncher filePickerLauncher;
    private final ActivityLauncher documentPickerLauncher;
    private final ActivityLauncher resultLauncher;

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

        httpClient.request(url, params, JSONObject.class, new LoginCallback() {
            @Override
            public void onResponse(String url, Object body, LoginResponse response) {
                JSONObject reply = (JSONObject) body;
                handleResponse(url,reply,response);
            }

            public void handleResponse(String url, JSONObject reply, LoginResponse response) {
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
                .g(2131820727)
                .o(android.R.string.ok, (dialog, which) -> confirmExit(wrapper, dialog, which))
                .j(android.R.string.cancel, null)
                .v();
    }

    private void toggleKmlLayers(KmlLayerToggle layer, boolean checked, boolean loadMap, List overlays2, List overlays3) {
        KmlLayerToggle kmlLayer = layer;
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
                    googleMap.addLayer(layerProvider);
                    if (overlays2 != null) {
                        for (int i = 0; i < overlays2.size(); i++) {
                            KmlOverlay overlay = (KmlOverlay)overlays2.get(i);
                            overlay.setVisible(true);
                        }
                    }
                    if(overlays3 != null) {
                        for (int i = 0; i < overlays3.size(); i++) {
                            KmlOverlay overlay = (KmlOverlay)overlays3.get(i);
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
                    KmlOverlay overlay = (KmlOverlay)overlays2.get(i);
                    overlay.setVisible(false);
                }
            }
            if (overlays3 != null) {
                for (int i = 0; i < overlays3.size(); i++) {
                    KmlOverlay overlay = (KmlOverlay)overlays3.get(i);
                    overlay.setVisible(false);
                }
            }
            Log.d("Hello", "removeOpenedLayerFromMap");
        }
    }
    LayerStore layerProvider;
    ListAdapter overlayManager;

    // Finds the waypoint of the overlay in the GPX document and opens a dialog to edit its name and description.
    private void showEditPointDialog(int eventTime, KmlOverlay overlay) {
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
            anchorAtStart = !jobj.has("anchorAtStart") || jobj.getBoolean("anchorAtStart");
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
                .t(getString(2131821041))
                .u(view)
                .p(getString(2131820742), null)
                .m(getString(2131820738), (dialogInterface, which) -> onDialogCancel(dialogInterface, which))
                .a();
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
        if (this.selectedElementId.isEmpty()) {
            return;
        }
        Element selectedElement = this.mapDocument.getElementById(this.selectedElementId);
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
                    Layer mapViewerLayer = (Layer) layerRegistry.get(attrLayerName, eventTime);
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
                                        distance[j][1] = SphericalUtils.distanceBetween(latLng, new LatLng(Double.parseDouble(ctrlPoint.getAttribute("lat")), Double.parseDouble(ctrlPoint.getAttribute("lon"))));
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
                                        // map coordinates. CoordPair keeps its first argument in a
                                        // and its second in b, so lon is a and lat is b.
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
                                            mapViewerLayer.setCenter(newBound.getCenter());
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

    /**
     * Both strings must parse as doubles, otherwise NumberFormatException reaches the caller.
     */
    private static class CoordPair {
        double a;
        double b;

        CoordPair(String obj, String obj2) {
            this.a = Double.parseDouble(obj);
            this.b = Double.parseDouble(obj2);
        }
    }


    abstract static class ToastHelper {
        static Toast makeToast(Context context, int resId, int duration) {
            String message = context.getString(resId);
            return makeStyledToast(context, message, duration);
        }

        static Toast makeStyledToast(Context context, String message, int duration) {
            Toast toast = Toast.makeText(context, message, duration);
            View view = toast.getView();
            // getView() can return null, and such a toast is returned unstyled.
            if (view != null) {
                view.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

                TextView text = view.findViewById(android.R.id.message);
                text.setTextColor(Color.WHITE);
            }
            return toast;
        }
    }
}
