package cc.garlaro.garlaro11;

import I0.w_2;
import elevation.LayerRegistry;
import app.elevation.ListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import items.ItemList;
import kml.KmlLayerToggle;
import layer.MapLayer;
import app.tiles.SelectionState;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapsActivity2 extends AppCompatActivity implements
        OnMapReadyCallback, MapStateListener {

    /**
     * iconById and iconCache are keyed by the ids stored as values in infoMap.
     */
    private SparseArray iconById;
    SparseArray iconCache;
    abstract static class ToastHelper {
        static Toast makeToast(Context context, int resId, int duration) {
            return makeStyledToast(context, context.getString(resId), duration);
        }

        static Toast makeStyledToast(Context context, String message, int duration) {
            Toast toast = Toast.makeText(context, message, duration);
            View toastView = toast.getView();
            // getView() can return null for text toasts on recent Android versions. Such toasts
            // keep the default look.
            if (toastView != null) {
                toastView.getBackground().setColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);
                TextView toastMessage = toastView
                        .findViewById(android.R.id.message);
                toastMessage.setTextColor(0xFFFFFFFF);
            }
            return toast;
        }
    }
    boolean shareMyLocation = true;
    boolean showMyLoc = true;
    boolean autoSwitchMap = false;
    GoogleMap googleMap= null;
    private String mapKeyPrefix = "";

    private boolean serviceBound = false;
    private final ServiceConnection serviceConnection;
    Location lastLocation = null;
    Marker marker= null;
    float zoomLevel= 16;
    Set selectedIds= null;
    SelectionState dataStore= null;
    private final Handler uiHandler;
    private boolean canEdit = false;
    String userName = "";
    MapProvider touchOverlay = null;
    int retryCount = 1;
    boolean showLocalMaps = true;
    boolean showTopics = true;
    boolean useCustomPointer = true;
    boolean showUsers = true;
    boolean showHillShading = false;
    boolean useExternalTheme = false;
    /**
     * cache maps a file path to an Integer, and cachedFiles maps the same path to its file name.
     */
    HashMap cache;
    private HashMap cachedFiles;
    private ArrayList itemList2 = null;

    HashMap infoMap;
    boolean hasSubscription = false;
    int mode;

    private String selectedMapKey = "";
    File demDir;
    private boolean autoCenter = true;
    Menu optionsMenu = null;
    private Snackbar snackbar = null;
    private boolean mapReady= false;

    ListAdapter listAdapter;
    LayerRegistry itemStore;
    LayerRegistry labelCache;
    LayerRegistry entryStore;
    List enabledLayerIds;

    /**
     * Both transparencies are shown on seekbars as tenths.
     */
    private float baseTransparency;
    private float tileTransparency;
    String externalThemePath;
    int arMountWptCount;
    int fastestIntervalSeconds;
    SparseArray customPointers;
    private final e.c_2 fileSaveLauncher;
    private final e.c_2 openLauncher;
    private final e.c_2 pickLauncher;

    private void bindTrackerService() {
        if (serviceBound)
            return;

        final Intent intent= new Intent(getApplicationContext(), FusedGpsTrackerService.class);
        // Restricting the intent to the app's own package keeps the bind explicit.
        intent.setPackage("cc.garlaro.garlaro11");
        // BIND_AUTO_CREATE creates the service if it is not already running.
        boolean bind= getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d("Hello", "Binding activity | FusedGpsTrackerService.class.getName() = "+ FusedGpsTrackerService.class.getName() +" binding:"+bind);
    }

    private void updateShowMyLocMenu(boolean show) {
        // Without a menu the method returns before saving, so bShowMyLoc is not persisted in that
        // case.
        if (optionsMenu == null)
            return;

        MenuItem item = optionsMenu.findItem(R.id.temp);
        item.setTitle((showMyLoc ? "✓ " : "") + getString(R.string.menu_my_loc));

        SharedPreferences prefs = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bShowMyLoc", showMyLoc);
        editor.apply();

        // The show flag controls only the toast; the title and the preference are updated either
        // way.
        if (show)
            ToastHelper.makeToast(this, (showMyLoc ? R.string.unhide_my_loc : R.string.toast_hide_my_loc),
                    Toast.LENGTH_LONG).show();
    }

    private void removeStoredItems(String elemName, Element root) {
        SparseArray array = itemStore.byType(elemName);
        if (array != null) {
            // Walking backwards keeps removeAt(j) from shifting entries that have not been visited
            // yet.
            for (int j = array.size() - 1; j >= 0; j--) {
                KmlLayerToggle overlayGroup = (KmlLayerToggle) array.valueAt(j);
                overlayGroup.release();
                array.removeAt(j);
            }
        }
        // Tracks use the bare "label" and "dir" groups, while other types are prefixed, for
        // example "referlabel". The same naming is used in removeItem and applyCheckedItems.
        String labelPrefix = elemName.equals("track") ? "" : elemName;
        clearOverlayGroup(labelPrefix + "label");
        clearOverlayGroup(labelPrefix + "dir");
        clearOverlays(elemName);
        if (root != null) {
            NodeList list = root.getElementsByTagName(elemName);
            for (int j = 0; j < list.getLength(); j++) {
                Element elem = (Element) list.item(j);
                String id = elem.getAttribute("id");
                if (id.length() >= 2) {
                    int num = Integer.parseInt(id.substring(1));
                    // Integer.valueOf makes this remove by value; remove(int) would remove by list
                    // position.
                    enabledLayerIds.remove(Integer.valueOf(num));
                }
            }
        }
    }

    private void loadMapFile(File file) {
        String path = file.getAbsolutePath(); // full path
        boolean handlemb = path.endsWith(".mbtiles");
        // mbtiles files are tracked in infoMap and all other files in cache. Opening the same
        // absolute path twice only shows a toast.
        HashMap cache_ = handlemb ? infoMap : cache;
        if (cache_.containsKey(path)) {
            Log.d("Hello", path + " has already loaded");
            ToastHelper.makeStyledToast(this, getString(R.string.map_already_open), Toast.LENGTH_LONG).show();
            return;
        }

        // Below zoom 12 the file is only registered, not drawn.
        if (handlemb)
            loadMbtiles(path);
        else if (zoomLevel >= 12)
            loadMapAndShow(path, true);
        else {
            // zoomed out too far: only register the file with its load time and name
            Date date = new Date();
            // The value is epoch seconds, so 1700000000000 ms is stored as 1700000000. The int
            // cast holds this without overflow.
            cache.put(path, (int) (date.getTime() / 1000L));
            cachedFiles.put(path, path.substring(path.lastIndexOf("/") + 1));
            ToastHelper.makeStyledToast(this, getString(2131820594), Toast.LENGTH_LONG).show();
            onMapFileQueued();
        }
    }

    private boolean showCurrentLocation() {
        if (lastLocation != null) {
            double lat = lastLocation.getLatitude();
            double lon = lastLocation.getLongitude();
            String text = String.format(Locale.getDefault(), "%s: %s, %s %dm",
                    getString(R.string.last_location),
                    new DecimalFormat("#.######").format(lat),
                    new DecimalFormat("#.######").format(lon),
                    (int) lastLocation.getAltitude());
            // A new indefinite snackbar is made only when none exists or snackbar.K() is false.
            // Otherwise the existing one just gets the new text.
            if (snackbar == null || !snackbar.K()) {
                snackbar = Snackbar.make(touchOverlay, text, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
            } else {
                snackbar.setText(text);
            }
            // The action captures this fix's coordinates, so tapping it adds the point shown in
            // the text.
            snackbar.setAction(getString(R.string.add_point), v -> onAddButtonClick(lat, lon, v));
            googleMap.k(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
            if (marker != null) {
                marker.setPosition(new LatLng(lat, lon));
                marker.q(true);
            }
        } else {
            ToastHelper.makeStyledToast(this, getString(R.string.no_location), Toast.LENGTH_SHORT).show();
        }
        // The touch flag is cleared whether or not a location was known.
        if (touchOverlay != null)
            touchOverlay.setTouched(false);
        // The result is true only when a last location existed and the camera was moved to it.
        return lastLocation != null;
    }

    private void showNameDialog() {
        // While retryCount is positive, the network state is refreshed first, and the dialog opens
        // only if canEdit is then true.
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit)
                return;
        }

        // get the view to inflate
        View inputForm = getLayoutInflater().inflate(R.layout.activity_edit,
                findViewById(R.id.editLayout));

        // set the custom dialog components - text, image and button
        EditText etUserName = inputForm.findViewById(R.id.et_username);
        if (!userName.isEmpty())
            etUserName.setText(userName);

        // setup custom dialog
        AlertDialog dialog = new AlertDialog.Builder(this)
                .t(getString(R.string.user_name)).u(inputForm)
                .p(getString(R.string.apply), null)
                .k(getString(R.string.cancel), null).a();
        // The buttons are bound once the dialog is shown, for the same reason as in the settings
        // dialog.
        dialog.setOnShowListener(di -> bindRenameButton(dialog, etUserName, di));
        dialog.show();
    }

    private void setMarkersVisible(boolean visible) {
        // A JSONException stops the loop, leaving later pointers unchanged.
        try {
            for (int i = 0; i < customPointers.size(); i++) {
                int key = customPointers.keyAt(i);
                JSONObject jsonObj = (JSONObject) customPointers.get(key);
                ((Marker) jsonObj.get("marker")).q(visible);
                ((Marker) jsonObj.get("label")).q(visible);
            }
        } catch (JSONException e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }
    }

    private void clearOverlayGroup(String group) {
        SparseArray map = labelCache.byType(group);
        if (map != null) {
            for (int i = 0; i < map.size(); i++) {
                List list = (List) map.valueAt(i);
                for (int j = 0; j < list.size(); j++) {
                    Marker polyline = (Marker) list.get(j);
                    polyline.i();
                }
                list.clear();
            }
            map.clear();
        }
    }

    /**
     * Within the range [start, start + length), at most one item may be checked. With start 4 and
     * length 2 and item 4 already checked, checking item 5 is reverted and a toast is shown.
     * Unchecking, and any index outside the range, is always accepted.
     */
    private void onExclusiveItemChecked(int start, int length, boolean[] checkedItems,
                                        DialogInterface dialog, int which, boolean isChecked) {
        boolean exclusive = true;
        if ((start <= which && which < (start + length)) && isChecked) {
            for (int i = start; i < (start + length); i++) {
                if (i != which && checkedItems[i]) {
                    exclusive = false;
                    break;
                }
            }
        }
        Log.d("Hello", "check:" + which + "," + isChecked + "," + exclusive);
        if (exclusive) {
            checkedItems[which] = isChecked;
            ((AlertDialog) dialog).m().setItemChecked(which, isChecked);
        } else {
            checkedItems[which] = false;
            ((AlertDialog) dialog).m().setItemChecked(which, false);
            ToastHelper.makeStyledToast(this,
                    getString(R.string.toast_refer_exclusive), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateScaleBar() {
        CameraPosition cameraPos= googleMap.getCameraPosition();
        MapScaleView scaleBar = this.findViewById(R.id.scale_bar);
        // The scale depends on latitude as well as zoom, so both come from the current camera.
        scaleBar.update(cameraPos.zoom, cameraPos.target.latitude);
    }

    private void showSettingsDialog() {
        // 1. 取出根視圖
        final View root = getLayoutInflater().inflate(
                R.layout.settings_layout, findViewById(R.id.settingLayout));

        // ── 2. 抓所有元件 ──────────────────────────────────────────────
        CheckBox cbShareLocation      = root.findViewById(R.id.share_location);
        cbShareLocation.setChecked(shareMyLocation);

        CheckBox cbAutoSwitch         = root.findViewById(R.id.auto_switch);
        cbAutoSwitch.setChecked(autoSwitchMap);

        CheckBox cbMapLocalMaps       = root.findViewById(R.id.map_local_maps);
        cbMapLocalMaps.setChecked(showLocalMaps);

        CheckBox cbMapTopics          = root.findViewById(R.id.map_topics);
        cbMapTopics.setChecked(showTopics);

        CheckBox cbMapUsers           = root.findViewById(R.id.map_users);
        cbMapUsers.setChecked(showUsers);

        CheckBox cbUseCustomPtr       = root.findViewById(R.id.use_custom_pointer);
        cbUseCustomPtr.setChecked(useCustomPointer);

        /* hill‑shading：路徑存在才可用 */
        CheckBox cbHillShading        = root.findViewById(R.id.use_hill_shading);
        // The hill-shading box is made visible and preset only when demDir exists. Otherwise it
        // keeps its layout visibility.
        if (demDir.exists()) {
            cbHillShading.setVisibility(View.VISIBLE);
            cbHillShading.setChecked(showHillShading);
        }

        TextView tvThemePath          = root.findViewById(R.id.theme_path);
        tvThemePath.setText(externalThemePath);
        CheckBox cbExtTheme           = root.findViewById(R.id.ext_theme);
        // The external theme can be enabled or checked only while a theme path is set.
        cbExtTheme.setChecked(useExternalTheme && !externalThemePath.isEmpty());
        cbExtTheme.setEnabled(!externalThemePath.isEmpty());

        root.findViewById(R.id.get_theme_path).setOnClickListener(
                v -> onStyleClicked(cbExtTheme, tvThemePath, v));

        // seekbar 數值載入
        SeekBar sbBase    = root.findViewById(R.id.seekbar_base);
        // Transparency floats map onto seekbar steps at ×10. Math.round rounds halves up, so 0.35
        // becomes 4.
        sbBase.setProgress(Math.round(baseTransparency * 10));

        SeekBar sbLocal   = root.findViewById(R.id.seekbar_local);
        sbLocal.setProgress(Math.round(tileTransparency * 10));

        SeekBar sbWaypoint= root.findViewById(R.id.seekbar_waypoint);
        sbWaypoint.setProgress(arMountWptCount);

        SeekBar sbTimer   = root.findViewById(R.id.seekbar_timer);
        sbTimer.setProgress(fastestIntervalSeconds);

        SeekBar sbMode    = root.findViewById(R.id.seekbar_mode);
        sbMode.setProgress(mode);

        // ── 3. refresh / locate ─────────────────────────────────────
        root.findViewById(R.id.diagram_refresher).setOnClickListener(this::onRefreshClick);
        root.findViewById(R.id.diagram_locator).setOnClickListener(this::onLocateClick);

        // ── 4. 建立 AlertDialog ───────────────────────────────────
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .t(getString(R.string.menu_settings))
                .u(root)
                .p(getString(R.string.apply), null)
                .m(getString(R.string.cancel), null)
                .a();

        // The dialog's buttons exist only after show(), so their handling is wired in the show
        // listener rather than on the builder.
        dialog.setOnShowListener(di -> bindPointDialog(
                dialog,
                cbAutoSwitch, cbShareLocation, cbMapLocalMaps, cbMapTopics, cbMapUsers,
                cbUseCustomPtr, cbHillShading, tvThemePath, cbExtTheme, sbBase,
                sbLocal, sbWaypoint, sbMode, sbTimer, di));

        dialog.show();
    }

    private void addTrackMarker(String name, String id, long timeInMs,
                                LatLng point, float wpIconSize, float angle,
                                boolean isRightPanId, boolean isSelected,
                                String ownerName, boolean isCurrentUser) {
        Date date = new Date(timeInMs);
        Bitmap waypoint = BitmapFactory.decodeResource(this.getResources(), R.drawable.bear);
        // The width is scaled by wpIconSize / bitmap height. A 128×96 bitmap with wpIconSize 48
        // gives a scale of 0.5 and a width of 64.
        float scale = wpIconSize / waypoint.getHeight();
        int destWidth = Math.round(scale * waypoint.getWidth());

        BitmapDescriptor bmp = BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(waypoint, destWidth, waypoint.getHeight(), false));
        float alpha = isSelected ? 0.8f : 0.6f;
        MarkerOptions options = new MarkerOptions()
                .position(point)
                .x(name)
                .icon(bmp)
                .c(alpha)
                .v(angle);
        String text = "";
        if (!id.isEmpty())
            text = id + "\n";
        text += (!ownerName.isEmpty() ? ownerName : getString(R.string.unknown_user))
                + " " + new SimpleDateFormat("yyyy.M.d",
                Locale.getDefault()).format(date);
        options.w(text);
        if (isRightPanId)
            options.d(0.0f, 0.5f);
        else
            options.d(1.0f, 0.5f);

        Marker marker = googleMap.addMarker(options);
        if (marker == null)
            return;

        // customPointers is keyed by the marker time in whole seconds. A second call with a time
        // in the same second replaces the earlier entry in customPointers.
        int key = (int) (date.getTime() / 1000);
        marker.o(key);
        int labelColor = isCurrentUser ? R.color.red : R.color.orange;
        // yAnchor is 0 when exactly one of "angle > 0" and isRightPanId holds, otherwise 1.
        float yAnchor = (angle > 0) ^ isRightPanId ? 0.0f : 1.f;
        Marker label = googleMap.addMarker(new MarkerOptions()
                .position(point)
                .d(0.5f, yAnchor)
                .icon(BitmapDescriptorFactory.fromBitmap(renderLabel(name, labelColor, R.color.blue, 16.f, 7)))
                .c(alpha));
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("marker", marker);
            jObj.put("label", label);
            jObj.put("isOwner", isCurrentUser);
        }
        catch (JSONException e) { Log.d("Hello", Objects.requireNonNull(e.getMessage())); }
        customPointers.put(key, jObj);
    }

    private void removeItem(SparseArray arr, String elemName, int id) {
        // When no array is passed, it is looked up by elemName. If none exists, nothing is
        // removed, including labels and entries.
        if (arr == null && (arr= itemStore.byType(elemName)) == null)
            return;

        MapLayer layer = (KmlLayerToggle) arr.get(id);
        if (layer != null) {
            layer.release();
            arr.remove(id);
        }
        String labelPrefix = elemName.equals("track") ? "" : elemName;
        List labels = (List) labelCache.get(labelPrefix + "label", id);
        if (labels != null) {
            for (int i = 0; i < labels.size(); i++) {
                Marker polyline = (Marker) labels.get(i);
                polyline.i();
            }
            labels.clear();
        }
        List streets = (List) labelCache.get(labelPrefix + "dir", id);
        if (streets != null) {
            for (int i = 0; i < streets.size(); i++) {
                Marker polyline = (Marker) streets.get(i);
                polyline.i();
            }
            streets.clear();
        }
        // An entry is torn down by releasing its waypoints, then each route, then the route list,
        // before it leaves entryStore.
        WaypointCollector item = (WaypointCollector) entryStore.get(elemName, id);
        if (item != null) {
            item.waypoints.release();
            for (int j = 0; j < item.routes.count; j++) {
                ItemList routeImpl = (ItemList) item.routes.get(j);
                routeImpl.release();
            }
            item.routes.release();
            SparseArray map = entryStore.byType(elemName);
            map.remove(id);
        }
    }

    /**
     * The checkedItems array is read as consecutive blocks whose sizes are pIndex, nIndex, hIndex,
     * rIndex, hnIndex and sIndex, with everything after them belonging to infoMap. With sizes 2,
     * 1, 1, 2, 3 and 2, indices 0–1 are source, 2 base, 3 custom, 4–5 refer, 6–8 track, 9–10
     * stored files, and 11 onward mbtiles.
     */
    private void applyCheckedItems(SharedPreferences prefs2, boolean[] checkedItems,
                                   int pIndex, List waypoints, int nIndex, int hIndex,
                                   int rIndex, Element root, int hnIndex, int sIndex,
                                   DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = prefs2.edit();
        // The loop walks from the end so that removing a cache or infoMap key only affects
        // positions above the current index. Positions still to be visited keep matching
        // keySet().toArray().
        for (int i = checkedItems.length - 1; i >= 0; i--) {
            boolean checked = checkedItems[i];
            // Source entries save their preference under the bare id. Every later block saves it
            // under mapKeyPrefix + "-" + id.
            if (i < pIndex) {
                Element elem = (Element) waypoints.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(name, checked);
                applyWaypointCheck(elem, checked, 0, "source");
            }
            else if (i < pIndex + nIndex) {
                Element elem = (Element) waypoints.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(mapKeyPrefix +"-"+ name, checked);
                applyWaypointCheck(elem, checked, 1, "base");
            }
            else if (i < pIndex + nIndex + hIndex) {
                Element elem = (Element) waypoints.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(mapKeyPrefix +"-"+ name, checked);
                applyWaypointCheck(elem, checked, 2, "custom");
            }
            else if (i < pIndex + nIndex + hIndex + rIndex) {
                Element elem = (Element) waypoints.get(i);
                String name = elem.getAttribute("id");
                editor.putBoolean(mapKeyPrefix +"-"+ name, checked);
                String type = elem.getAttribute("type");
                if (type.equals("image"))
                    applyWaypointCheck(elem, checked, 3, "refer");
                else {
                    String elemName = elem.getAttribute("id");
                    if (elemName.length() >= 2) {
                        // The layer number is the id with its first character dropped, so "r12"
                        // gives 12. Ids shorter than two characters are skipped, and a non-numeric
                        // tail throws NumberFormatException.
                        int num2 = Integer.parseInt(elemName.substring(1));
                        boolean contains = enabledLayerIds.contains(num2);
                        boolean no_config = !contains;
                        KmlLayerToggle item = (KmlLayerToggle) itemStore.get("refer", num2);
                        List labels = (List) labelCache.get("referlabel", num2);
                        List streets = (List) labelCache.get("referdir", num2);
                        if (item != null) {
                            // When the layer is already built, it is toggled and enabledLayerIds
                            // is kept in step with the checkbox without adding duplicates.
                            toggleKmlLayers(item, checked, no_config, labels, streets);
                            if (checked) {
                                if (!contains)
                                    enabledLayerIds.add(num2);
                            }
                            else {
                                if (contains)
                                    enabledLayerIds.remove(Integer.valueOf(num2));
                            }
                        } else if (checked) {
                            // When the layer is not built yet, a message with what 5 goes to
                            // uiHandler instead. arg2 carries the layer number, obj the root
                            // element, and arg1 is 3 here and 4 for tracks.
                            Message msg = uiHandler.obtainMessage(5);
                            msg.arg1 = 3;
                            msg.arg2 = num2;
                            msg.obj = root;
                            uiHandler.sendMessage(msg);
                        }
                    }
                }
            }
            else if (i < pIndex + nIndex + hIndex + rIndex + hnIndex) {
                String idName = ((Element) waypoints.get(i)).getAttribute("id");
                if (idName.length() >= 2) {
                    int num2 = Integer.parseInt(idName.substring(1));
                    boolean contains = enabledLayerIds.contains(num2);
                    boolean no_config = !contains;
                    editor.putBoolean(mapKeyPrefix +"-"+ idName, checked);
                    KmlLayerToggle layerItem =
                            (KmlLayerToggle) itemStore.get("track", num2);
                    List trackLabels = (List) labelCache.get("label", num2);
                    List trackStreets = (List) labelCache.get("dir", num2);

                    if (layerItem != null) {
                        toggleKmlLayers(layerItem, checked, no_config, trackLabels, trackStreets);
                        if (checked) {
                            if (!contains)
                                enabledLayerIds.add(num2);
                        } else {
                            if (contains)
                                enabledLayerIds.remove(Integer.valueOf(num2));
                        }
                    }
                    else if (checked) {
                        Message msg2 = uiHandler.obtainMessage(5);
                        msg2.arg1 = 4;
                        msg2.arg2 = num2;
                        msg2.obj = root;
                        uiHandler.sendMessage(msg2);
                    }
                }
            }
            else if (!checked) {
                // remove the unchecked from the map loaded from JSON file
                if (i < pIndex + nIndex + hIndex + rIndex + hnIndex + sIndex) {
                    // The stored-file block maps by position onto cache's key order, so that order
                    // has to match the order in which the dialog listed the files. In the example
                    // above, index 10 picks the second key: 10 - 9 = 1.
                    final String mapUrl = (String) cache.keySet().toArray()[i - (pIndex + nIndex + hIndex + rIndex + hnIndex)];
                    Log.d("Hello","gps:"+ mapUrl);
                    Integer id = (Integer) cache.get(mapUrl);
                    if (id != null)
                        removeItem(null, "stored", id);
                    cache.remove(mapUrl);
                    cachedFiles.remove(mapUrl);
                }
                else {
                    // The offset skips every block before mbtiles. In the example, index 11 picks
                    // infoMap's first key.
                    String mapUrl = (String) infoMap.keySet().toArray()[i -
                            (pIndex + nIndex + hIndex + rIndex + hnIndex + sIndex)];
                    Log.d("Hello","mbtiles:"+ mapUrl);
                    Integer id = (Integer) infoMap.get(mapUrl);
                    // The database in iconById and the object in iconCache share the id stored in
                    // infoMap. Both are closed and removed together, so neither map holds an entry
                    // the other lacks.
                    if (id != null) {
                        ((SQLiteDatabase) iconById.get(id)).close();
                        iconById.remove(id);
                        ((w_2) iconCache.get(id)).a();
                        iconCache.remove(id);
                    }
                    infoMap.remove(mapUrl);
                }
                // The overlay menu item is hidden only when there is no map key prefix and both
                // file maps are empty. Unchecked entries are removed; checked stored or mbtiles
                // entries are left untouched.
                if (mapKeyPrefix.isEmpty() && cache.isEmpty() && infoMap.isEmpty())
                    optionsMenu.findItem(R.id.action_overlay).setVisible(false);
            }
        }
        editor.apply();
    }

}
