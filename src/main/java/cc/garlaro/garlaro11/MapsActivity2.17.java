package cc.garlaro.garlaro11;

import I0.i_2;
import I0.j_2;
import I0.w_2;

import androidx.appcompat.app.AppCompatActivity;
import app.elevation.ListAdapter;
import app.elevation.MapStateListener;
import app.obredor.ObreDorConverter;
import app.mapable.MapableItem;
import android.content.DialogInterface;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.TextView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Map screen that fetches local maps, topics, custom pointers and nearby users for the visible
 * area, and builds KML layers from GPX or KML files.
 */
public class MapsActivity2 extends AppCompatActivity
        implements G0.e_2, MapStateListener {
    SparseArray customPointers;
    private LocalMapOverlays overlays;
    ListAdapter listAdapter;
    ListAdapter tileLayers;
    ListAdapter listAdapter2;
    LatLngBounds bounds;
    boolean autoSwitchMap = false;
    private ArrayList kmlLayers;
    private ArrayList cachedPoints = null;
    G0.c_2 googleMap = null;
    private String selectedMapId = "";
    private boolean serviceBound = false;
    Location lastLocation = null;
    private LatLng center = null;
    float zoomLevel = 16.0F;
    private ArrayList itemList2;
    private ArrayList itemList = null;
    int mode;
    Set selectedIds = null;
    MapableItem mapableItem = null;
    w_2 tileOverlay = null;
    DocumentBuilder documentBuilder = null;
    String userId = "";
    String guid = "noset";
    Menu optionsMenu = null;
    XPath xPath;
    int retryCount = 1;
    boolean showLocalMaps = true;
    boolean showTopics = true;
    boolean useCustomPointer = true;
    boolean showUsers = true;
    X.a_2 httpClient = null;
    private boolean mapReady = false;
    private int selectedWeatherIndex = -1;
    private final e.c_2 filePickerLauncher;
    private final e.c_2 filePicker;
    private final e.c_2 dirPicker;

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
        G0.c_2 map = this.googleMap;
        // Does nothing until the map is ready.
        if (map == null) {
            return;
        }
        map.k(G0.b_2.a(latLng));
    }

    private void moveCameraZoom(LatLng latLng, float zoom) {
        G0.c_2 map = this.googleMap;
        if (map == null) {
            return;
        }
        G0.b_2 cu = G0.b_2.a(latLng);
        map.k(cu);
        map.f(G0.b_2.c(zoom));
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
            String changeLocal = ((X.a_2) this.httpClient.l(2131231224)).k();
            if (changeLocal.equals("on")) {
                CameraPosition cameraPosition = this.googleMap.g();
                // The center is taken from the camera only on the first call and reused after
                // that.
                if (this.center == null) {
                    this.center = cameraPosition.a;
                }

                // Snaps the center to a grid of 5.1° latitude by 5.625° longitude. Floor rounds
                // toward negative infinity: lat 47.3 gives floor(9.27) × 5.1 ≈ 45.9, lon -122.3
                // gives -22 × 5.625 = -123.75.
                float latZone = (float) Math.floor(this.center.a / 5.1F) * 5.1F;
                float lonZone = (float) Math.floor(this.center.b / 5.625F) * 5.625F;
                LatLngBounds bestShape = this.googleMap.i().a().e;
                LatLng southwest = bestShape.a;
                LatLng northeast = bestShape.b;
                // bounds are sent and received as north,west,south,east
                ArrayList list = new ArrayList();
                Object boundsString;
                list.add(northeast.a);
                list.add(southwest.b);
                list.add(southwest.a);
                list.add(northeast.b);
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
                    this.httpClient.c("https://" + this.getString(2131821033) + File.separator + this.getString(2131820836) + File.separator + "connect/MapsOverlaps/0", params, JSONObject.class, new Y.b_2() {
                        @Override
                        public void h(String requestCode, Object response, Y.c_2 data) {
                            onResponse(requestCode, (JSONObject) response, data);
                        }

                        public void onResponse(String requestCode, JSONObject response, Y.c_2 data) {
                            if (response != null) {
                                MapsActivity2.this.setLoading(true);
                                try {
                                    if (response.getBoolean("succ")) {
                                        Log.d("Hello", "getLM:" + response);

                                        JSONArray wwwdata = response.getJSONArray("data");
                                        // selectedMapId must be empty, meaning no selection and
                                        // sent as 0, or a decimal integer.
                                        int selectedID = MapsActivity2.this.selectedMapId.isEmpty() ? 0 : Integer.parseInt(MapsActivity2.this.selectedMapId);
                                        MapsActivity2.this.overlays.removeStaleOverlays(wwwdata, selectedID);

                                        // True only when bounds is set and its check against the
                                        // current center fails. The auto-switch below uses it.
                                        boolean dimension = MapsActivity2.this.bounds != null && !MapsActivity2.this.bounds.c(MapsActivity2.this.center);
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
                                            if (bound != null && (MapsActivity2.this.selectedMapId.isEmpty() || Integer.parseInt(MapsActivity2.this.selectedMapId) != id)) {
                                                // When auto-switch is on, takes the first eligible
                                                // entry if nothing is selected, or entry 0 when the
                                                // center check failed. break leaves the lists
                                                // holding only the entries before it.
                                                if (MapsActivity2.this.autoSwitchMap && (MapsActivity2.this.selectedMapId.isEmpty() || i == 0 && dimension)) {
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
                                                    i_2 mapMarker = MapsActivity2.this.googleMap.b((new j_2()).u(coord).x(id + "." + desc).w(byline).q(I0.c_2.c(2131165417)).d(0.5F, 0.5F).c(myMap ? 1.0F : 0.5F));
                                                    if (mapMarker != null) {
                                                        mapMarker.q(MapsActivity2.this.showLocalMaps);
                                                        MapsActivity2.this.overlays.clusterer.put(mapMarker.a(), id);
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
                                            MapsActivity2.this.loadMapData(switchId);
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
                    this.httpClient.c("https://" + this.getString(2131821033) + File.separator + this.getString(2131820836) + File.separator + "connect/getTopicsInBound", params, JSONObject.class, new Y.b_2() {
                        @Override
                        public void h(String requestCode, Object response, Y.c_2 data) {
                            onResponse(requestCode, (JSONObject) response, data);
                        }

                        public void onResponse(String requestCode, JSONObject response, Y.c_2 data) {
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
                    httpClient.c("https://server.example/garlaro/locationsrv/getCustomPointersInBound", params, JSONObject.class, new Y.b_2() {
                        @Override
                        public void h(String requestCode, Object response, Y.c_2 data) {
                            onResponse(requestCode, (JSONObject) response, data);
                        }

                        public void onResponse(String requestCode, JSONObject response, Y.c_2 data) {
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
                                                ((i_2) existingMarker.get("marker")).i();
                                                ((i_2) existingMarker.get("label")).i();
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
}
