package cc.garlaro.garlaro11;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import callback.LoginCallback;
import callback.LoginResponse;
import icons.LoadingDialog;
import kml.KmlLayerToggle;
import mapmodel.BitmapDescriptors;
import mapmodel.KmlOverlay;
import mapmodel.MapLayer;
import maps.MapCallback;
import maps.MapController;
import net.RequestClient;
import result.ActivityLauncher;
import support.LayerRegistry;
import app.elevation.LayerStore;
import app.elevation.ListAdapter;
import app.elevation.MapStateListener;
import support.SaveClickListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapsActivity2 extends AppCompatActivity implements MapCallback, MapStateListener {
    private float baseTransparency;
    private String[] mapKeys;
    private float pendingZoom;
    private LatLng lastPosition;
    private ArrayList itemIds;
    private View loadingView;
    private ArrayList kmlLayers;
    MapController googleMap = null;
    int mode;
    private String mapId = "";
    Location lastLocation = null;
    private LoadingDialog loadingDialog = null;
    float zoomLevel = 16.0F;
    Set selectedIds = null;
    Document kmlDocument = null;
    String userId = "";
    String userName = "";
    int retryCount = 1;
    boolean isDownloading = false;
    boolean showUsers = true;
    private KmlOverlay infoWindowMarker = null;
    private ArrayList itemList2 = null;
    private String selectedMapKey = "";
    ListAdapter overlayManager;
    SparseArray customPointers;
    private SparseArray topicMarkers;
    private HashMap markerTopicIds;
    private LatLng center = null;
    private boolean autoCenter = true;
    Menu optionsMenu = null;
    LayerRegistry entryStore;
    LayerStore layerProvider;
    RequestClient httpClient = null;
    private boolean busy = false;
    private boolean inBackground = false;
    String guid = "noset";
    private HashMap colorMap = null;
    private int selectedWeatherIndex = -1;
    private MapLayer layerConfig = null;
    private final Handler uiHandler;
    private final ActivityLauncher filePickerLauncher;
    private final ActivityLauncher dirPicker;

    abstract static class ToastHelper {
        static Toast makeStyledToast(Context context, String message, int duration) {
            Toast toast = Toast.makeText(context, message, duration);
            // getView can return null on newer Android releases. The toast is then shown without
            // the black and white styling.
            View view = toast.getView();
            if (view != null) {
                view.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                TextView textView = view.findViewById(android.R.id.message);
                textView.setTextColor(Color.WHITE);
            }
            return toast;
        }
        static Toast makeToast(Context context, int resId, int duration) {
            return makeStyledToast(context, context.getString(resId), duration);
        }
    }

    private void attachSaveListener(
            AlertDialog dialog,
            View view,
            KmlOverlay marker,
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
        I0.b_2 icon = BitmapDescriptors.fromResource(R.drawable.pin_circle);
        I0.j_2 markerOptions = new I0.j_2();
        markerOptions.u(position).e(true)
                .d(0.333f, 1f)
                .q(icon);
        if (title != null) {
            markerOptions.x(title);
        }
        if (subtitle != null) {
            markerOptions.w(subtitle);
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

    private KmlLayerToggle loadKmlStream(InputStream inputStream) {
        KmlLayerToggle layer = null;
        if (inputStream != null) {
            try {
                KmlLayerToggle loaded = new KmlLayerToggle(googleMap, inputStream, getApplicationContext());
                loaded.addToMap();
                // The layer store is attached only after addToMap succeeds. On any failure null is
                // returned and the map keeps its previous store.
                googleMap.setLayerStore(layerProvider);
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

    private void updateTopicCard(KmlOverlay marker) {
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
        marker.setIcon(BitmapDescriptors.fromBitmap(loadingDialog.makeIcon()));
        // A vertical anchor above 1 places the card icon slightly above the marker position.
        marker.setAnchor(0.5f, 1.1f);
    }

    public static void onSettingsResultCallback(e.a_2 result) {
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

    private String getDeviceId() {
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
            KmlOverlay overlay = (KmlOverlay) customMarker.get("marker");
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

            I0.b_2 bitmap = BitmapDescriptors.fromBitmap(renderLabel(content, R.color.white, R.color.marker_bounds, (float) 16, 7));
            overlay = (KmlOverlay) customMarker.get("label");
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
            params.put("map_id", mapId.isEmpty() ? 0 : mapId);
            params.put("lat", lastLocation.getLatitude());
            params.put("lon", lastLocation.getLongitude());
            params.put("guid", guid);
            params.put("user_id", userId);
            params.put("bound", boundStr);
            params.put("samemapuseronly", isDownloading);
            LoginCallback postCall = new LoginCallback() {
                @Override
                public void onResponse(String url, Object result, LoginResponse response) {
                    handleResponse(url, (JSONObject) result, response);
                }

                public void handleResponse(String url, JSONObject responseAsJson, LoginResponse response) {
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
            httpClient.post("https://location.example/locationsrv/getUsersInBound", params, JSONObject.class, postCall);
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
            googleMap.moveCamera(G0.b_2.c(7f));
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
                    LoginCallback postCall = new BitmapLoadCallback(this, params, true);
                    postCall
                            .url("https://maps.example/map/Weather/index/" + weatherType)
                            .type(Bitmap.class)
                            .fileCache(false)
                            .memCache(false);
                    httpClient.request(postCall);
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

    private class BitmapLoadCallback extends LoginCallback {
        private final WeakReference<MapsActivity2> activityRef;
        boolean showOnLoad = false;
        Map params = null;

        BitmapLoadCallback(MapsActivity2 activity, Map params, boolean showOnLoad) {
            this.activityRef = new WeakReference<>(activity);
            this.params = params;
            this.showOnLoad = showOnLoad;
        }

        @Override
        public void onResponse(String forward, Object result, LoginResponse info) {
            onBitmapLoaded(forward, (Bitmap) result, info);
        }

        public void onBitmapLoaded(String forward, Bitmap result, LoginResponse info) {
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
}
