package cc.garlaro.garlaro11;

import tiles.MbtilesDatabase;

import app.obredor.DirectoryUtils;
import app.obredor.ObreDorConverter;
import app.elevation.MapStateListener;
import app.elevation.MapProvider;
import app.elevation.ListAdapter;

import maps.CameraUpdates;
import maps.MapController;
import maps.MapReadyCallback;
import app.tiles.SelectionState;
import geo.GeoPoint;
import geo.PoiTag;
import poisearch.PoiResult;
import geometry.SphericalUtils;
import network.RequestClient;
import callbacks.LoginCallback;
import callbacks.LoginResponse;
import result.LaunchResult;
import result.ResultLauncher;
import graphics.BitmapUtils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Map screen. It shows subscribed map overlays, records tracks through a bound service, searches
 * for places and finds nearby users.
 */
public class MapsActivity2 extends AppCompatActivity
        implements MapReadyCallback, MapStateListener {

    /**
     * Keyed by file path. toggleRecording drops an entry so that file is read again on the next
     * access.
     */
    private HashMap cachedFiles;
    private float tileTransparency;
    private ArrayList itemList, itemIds;

    ListAdapter overlayManager;

    private SparseArray sparseItems;

    boolean allMapsEnabled;
    HashMap cache ;
    int mode;
    boolean showMyLoc = true;

    MapController googleMap = null;
    private String statusText = "";

    IService recordingService = null;

    private boolean serviceBound = false;

    Location lastLocation = null;

    float zoomLevel = 16.0F;
    Set selectedIds = null;

    SelectionState dataStore = null;

    MbtilesDatabase tileOverlay = null;
    DocumentBuilder documentBuilder = null;
    Document mapDocument = null;

    File appDirectory = null;
    private boolean canEdit = false;

    String userId = "";

    String userName = "";

    MapProvider touchOverlay = null;

    boolean recording = false, isMapReady=false;
    /**
     * Zero means the map is ready and requests are allowed. Above zero, fetchUsersNearby does
     * nothing. Failed user requests raise it further, and only setLoading(true) brings it back to
     * zero.
     */
    int retryCount = 1;
    private String selectedMapKey = "";

    private boolean autoCenter = true;

    Menu optionsMenu = null;
    RequestClient httpClient = null;

    private Snackbar snackbar = null;
    private boolean mapReady = false,arLaunched = false;
    /**
     * Written as the "guid" attribute on every map document that loadMapXml accepts.
     */
    String guid = "noset";

    private final ServiceConnection serviceConnection;
    private final ResultLauncher permissionsLauncher;
    private final ResultLauncher backgroundPermissionLauncher;
    private final ResultLauncher activityLauncher;

    // Toasts with a dark background and white text
    abstract static class ToastHelper {
        static Toast makeToast(Context context, int resId, int duration) {
            return makeStyledToast(context, context.getString(resId), duration);
        }

        /**
         * The toast is returned unstyled when it has no view, which Toast.getView allows.
         */
        static Toast makeStyledToast(Context context, String text, int duration) {
            Toast toast = Toast.makeText(context, text, duration);
            View view = toast.getView();
            if (view != null) {
                view.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                ((TextView) view.findViewById(android.R.id.message)).setTextColor(Color.WHITE);
            }
            return toast;
        }
    }

    private void onItemClick(int position, android.view.View view) {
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
    public static void forwardSelection(MapsActivity2 activity, LaunchResult event){activity.showStorageSnackbar(event);}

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
                                .s(2131820812)
                                .h(permissionNeededText)
                                .o(android.R.string.ok, this::requestBackgroundLocation)
                                .j(android.R.string.cancel, (dialog, which) -> onPermissionDenied(permissionNeededText, dialog, which))
                                .v();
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

                    }else new AlertDialog.Builder(MapsActivity2.this).h(getString(2131820800)).p(getString(2131820549),(dialog, which) -> onOpenRecordClick(lastFile, dialog, which)).k(getString(2131820574), (dialog, which) -> onClearRecord(dialog, which)).v();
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
                        // Reuses the current snackbar while K() holds and replaces its text.
                        // Otherwise a new indefinite one is created on the touch overlay.
                        if (snackbar != null && snackbar.K()) {
                            snackbar.q0(message);
                        } else {
                            snackbar = Snackbar.make(touchOverlay, message, Snackbar.LENGTH_INDEFINITE);
                            snackbar.X();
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
                    Collection<PoiResult> sr = dataStore.findNearby(new GeoPoint(cameraPosition.target.latitude, cameraPosition.target.longitude), (int) (SphericalUtils.computeDistance(bounds.northeast, bounds.southwest) / 2), null, tags, null, 5,true);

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
                permissionsLauncher.launch(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION});

        else {
            arLaunched = true;
            backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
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

        httpClient.request("https://garlaro-server.example/garlaro/locationsrv/getUsersInBound?limit=5",map, JSONObject.class, new LoginCallback() {

                    @Override
                    public void onResult(String statusMessage, Object responseData, LoginResponse response) {
                        handleResponse(statusMessage,(JSONObject)responseData,response);
                    }

                    public void handleResponse(String updatedUrl,JSONObject responsex,LoginResponse res1) {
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
                                            userjson.put("distance", SphericalUtils.computeDistance(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), new LatLng(userLat, userLng)));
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
                googleMap.moveCamera(CameraUpdates.newLatLng(position));
            } else if (lastLocation==null)autoCenter=false;
            else {
                if (touchOverlay != null) touchOverlay.setTouched(true);
                googleMap.moveCamera(CameraUpdates.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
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

            AlertDialog dialog = new AlertDialog.Builder(this).t(getString(2131821083)).u(view).p(getString(2131820742), null).k(getString(2131820738), null).a();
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

}
