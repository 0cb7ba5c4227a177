package cc.garlaro.garlaro11;

import I0.i_2;
import I0.j_2;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import filechooser.FileChooser;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import layers.LayerRegistry;
import app.elevation.LayerStore;
import app.elevation.ListAdapter;
import app.elevation.MapStateListener;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MapsActivity2 extends AppCompatActivity implements G0.e_2, MapStateListener {
    private HashMap cachedFiles;
    LayerRegistry itemStore;
    LayerStore layerProvider;
    LayerRegistry entryStore;
    HashMap cache;
    HashMap infoMap;
    G0.c_2 googleMap = null;
    private MarkerManager overlays;
    private SparseArray topicMarkers;
    private i_2 currentItem = null;
    private i_2 endMarker = null;
    private String selectedMap = "";
    private boolean allLoaded = false;
    Location lastLocation = null;
    HashMap userMarkers; //user markers by key, each a JSONObject holding its "marker"
    Set selectedIds = null;
    List enabledLayerIds;
    ListAdapter overlayManager;
    private int loadMode = 0;
    Document mapDocument = null;
    LatLngBounds bounds; //bounds of the selected map
    LayerRegistry labelCache; //label and dir lists of a map, keyed by map id

    File appDirectory = null;
    String userId = "";
    boolean recording = false;
    private String selectedMapKey = "";

    private boolean autoCenter = true;

    Menu optionsMenu = null;
    X.a_2 httpClient = null; //to load image
    String guid = "noset";
    private final e.c_2 locationPermissionLauncher;

    private final e.c_2 filePickerLauncher;

    private final e.c_2 documentPickerLauncher;

    private final e.c_2 dirPicker;

    abstract static class ToastHelper {
        static Toast makeToast(Context context, int message, int duration) {
            return makeStyledToast(context, context.getString(message), duration);
        }

        static Toast makeStyledToast(Context context, String message, int duration) {
            Toast t = Toast.makeText(context, message, duration);
            View view = t.getView();
            // getView() returns null for text toasts on newer Android targets; the toast then
            // keeps its default look.
            if (view != null) {
                TextView textView = view.findViewById(android.R.id.message);
                view.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                textView.setTextColor(Color.WHITE);
            }
            return t;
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
        if (mapRecordId.equals(selectedMap)) { //reselection
            if (allLoaded) {
                loadMapOverlay(mapEle, "", "");
            }
            return;
        }
        if (!selectedMap.isEmpty()) {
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
                    + File.separator + selectedMap + key + File.separator + "0"
                    + File.separator + "1";
            File mapFolder = httpClient.i(url);
            if (mapFolder != null) cachedFiles.remove(mapFolder.getPath());
        }

        // selectedMap changes only after the old map's cache entry is dropped, because that URL is
        // built from the previous value.
        selectedMap = mapRecordId;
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
        j_2 markerOptions = new j_2(); //used for both sp and ep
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
                markerOptions.q(I0.c_2.b(Bitmap.createScaledBitmap(markerBmp, markerBmp.getWidth() / 2, markerBmp.getHeight() / 2, false)));
                markerOptions.x(getString(R.string.title_markerno)).w(anchorPt).u(latLng);
                currentItem = googleMap.b(markerOptions);
            } else { //move the existing marker
                currentItem.m(latLng);
                currentItem.n(anchorPt);
                currentItem.q(true);
            }
        } else
            if (currentItem != null) //not set anchor, clean up if previously set
            currentItem.q(false);

        anchorPt = mapEle.getAttribute("ep");
        if (!anchorPt.isEmpty()) { //do we have end point
            String[] position = anchorPt.split(",");
            LatLng latLng = new LatLng(Double.parseDouble(position[0]), Double.parseDouble(position[1]));
            if (endMarker == null) {
                markerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.endmarker);
                markerOptions.q(I0.c_2.b(Bitmap.createScaledBitmap(markerBmp, markerBmp.getWidth() / 2, markerBmp.getHeight() / 2, false)));
                markerOptions.x(getString(R.string.pos_begin)).w(anchorPt).u(latLng);
                endMarker = googleMap.b(markerOptions);
            } else {
                endMarker.m(latLng);
                endMarker.n(anchorPt);
                endMarker.q(true);
            }
        } else
            if (endMarker != null) //not set anchor, clean up if previously set
            endMarker.q(false);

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
                updateUserMarkerIcon((i_2) waterObject.get("marker"));
            } catch (JSONException e) {
                // requireNonNull throws NullPointerException when the exception carries no
                // message.
                String msg = e.getMessage();
                Objects.requireNonNull(msg);
                Log.d("Hello", msg);
            }
        }
    }

    private static void onSettingsResult(e.a_2 activityResult) {
        Log.d("Hello", "back from system setting");
    }

    private void setupKmlLayers(int map_id, Document docOverlay, Document treeList, LatLngBounds bound, String key) {
        if (docOverlay == null || docOverlay.getDocumentElement() == null)
            return;
        Log.d("Hello", "setupMapKmlLayers with map_id:" + map_id);
        k1.f_2 toggle = parseDocumentToLayer(treeList);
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
    private boolean toggleMarkerLayer(i_2 item) {
        // A marker with no map id reads as -1 and is reported as hidden without touching any
        // layer.
        Integer mapId = (Integer) overlays.markerMapIds.getOrDefault(item.a(), -1);
        if (mapId == -1) return true;
        JSONObject jsonObject = (JSONObject) overlays.mapInfos.get(mapId);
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
            list = overlays.tileMapIds;
        else
            list = overlays.kmlMapIds;

        if (!list.contains(mapId)) { //not shown yet, add it
            // Full opacity marks a shown layer and half opacity a hidden one.
            item.j(1f);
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
            item.j(0.5f);
            if (!key.isEmpty()) { //mbtile
                ((I0.g_2) overlays.tileOverlays.get(mapId)).e(false);
                if (overlays.tileMapIds.contains(mapId))
                    overlays.tileMapIds.remove(mapId);
            } else {//Regular Kml Overlays
                ((k1.f_2) overlays.kmlLayers.get(mapId)).c();
                //hide the markers created while parsing this document
                List<i_2> temp2 = (List<i_2>) overlays.placemarkMarkers.get(mapId);
                if (temp2 != null)
                    for (int i = 0; i < temp2.size(); i++) {
                            ((i_2) temp2.get(i)).q(false);
                    }
                // overlayMarkers is read only when placemarkMarkers has an entry for this map, and
                // then it must hold a list for it too.
                if (temp2 != null) {
                    temp2 = (List<i_2>) overlays.overlayMarkers.get(mapId);
                    for (int i = 0; i < temp2.size(); i++)
                        temp2.get(i).q(false);
                }
                if (overlays.kmlMapIds.contains(mapId))
                    overlays.kmlMapIds.remove(mapId);
            }
            item.f();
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

    private void onStoragePermissionResult(Map<String,Boolean> isGance) {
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
    private boolean loadMarkerImage(i_2 item) {
        String snippet = item.c();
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

        httpClient.b(url, Bitmap.class, new Y.b_2() {
            @Override
            public void h(String url, Object response, Y.c_2 status) {
                Bitmap srcBitmap = ((Bitmap) response);
                onImageLoaded(url, srcBitmap, status);
            }

            public void onImageLoaded(String url, Bitmap srcBitmap, Y.c_2 status) {
                if (srcBitmap != null)
                    layerProvider.setBitmap(srcBitmap);
                item.s(); //show the info window with the image
                layerProvider.setBitmap(null);//reset
            }
        });
        // True means the request was issued; the image arrives later through the callback.
        return true;
    }
}
