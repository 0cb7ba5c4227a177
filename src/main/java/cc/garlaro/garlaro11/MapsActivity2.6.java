package cc.garlaro.garlaro11;

import elevation.LayerRegistry;
import elevation.MapListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import app.obredor.ObreDorConverter;
import layers.MapLayer;
import app.tiles.SelectionState;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapsActivity2 extends AppCompatActivity implements G0.e_2, MapStateListener {
    private boolean autoCenter = true;
    LayerRegistry layerRegistry;
    MapListAdapter listAdapter2;
    private boolean arLaunched = false;
    HashMap cache;
    Location lastLocation = null;
    MapListAdapter overlayManager;

    boolean showMyLoc = true;
    private final e.c_2 locationSettingsLauncher;
    private final e.c_2 leaswebLauncher;
    private HashMap cachedFiles;
    int mode;
    HashMap infoMap;
    private final e.c_2 leaswebLauncher2;
    XPath xPath;
    List enabledLayerIds;
    G0.c_2 googleMap = null;
    private String mapElementId = "";

    private boolean serviceBound = false;

    float zoomLevel = 16.0f;

    private boolean followingLocation = false;
    SelectionState dataStore = null;

    private int loadMode = 0;
    DocumentBuilder documentBuilder = null;
    org.w3c.dom.Document mapDocument = null;
    java.io.File appDirectory = null;
    private boolean canEdit = false;
    String userId = "";
    String userName = "";

    MapProvider touchOverlay = null;
    int retryCount = 1;
    boolean hasSubscription = false;
    String sessionId = "";
    private Snackbar snackbar = null;
    private String currentTitle = "";
    private boolean mapReady = false;
    private final e.c_2 loginLauncher;
    String guid = "noset";

    abstract static class ToastHelper {
        static Toast makeToast(Context context, int resId, int length) {
            return makeStyledToast(context, context.getString(resId), length);
        }

        static Toast makeStyledToast(Context context, String text, int length) {
            Toast toast = Toast.makeText(context, text, length);
            View toastView = toast.getView();
            if (toastView != null) {
                toastView.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                TextView toastText = toastView.findViewById(android.R.id.message);
                toastText.setTextColor(Color.WHITE);
            }
            return toast;
        }
    }

    private void showLayerDialog() {
        if (mapDocument == null) return;
        if (mapDocument.getDocumentElement() == null) return;

        NodeList sources = null, bases = null, customs = null, refers = null, tracks = null;
        Element mapElement = null;
        // With no map id, only the loaded-file rows from cache and infoMap are listed. With an id
        // that no longer resolves, no dialog is shown at all.
        if (!mapElementId.isEmpty()) {
            mapElement = mapDocument.getElementById(mapElementId);
            if (mapElement == null) return;
            try {
                // Elements carrying a needRefresh attribute, whatever its value, are left out of
                // the dialog.
                sources = (NodeList) xPath.evaluate("source[not(@needRefresh)]", mapElement, XPathConstants.NODESET);
                bases = (NodeList) xPath.evaluate("base[not(@needRefresh)]", mapElement, XPathConstants.NODESET);
                customs = (NodeList) xPath.evaluate("custom[not(@needRefresh)]", mapElement, XPathConstants.NODESET);
                refers = (NodeList) xPath.evaluate("refer[not(@needRefresh)]", mapElement, XPathConstants.NODESET);
                tracks = (NodeList) xPath.evaluate("track[not(@needRefresh)]", mapElement, XPathConstants.NODESET);
            } catch (XPathExpressionException e) {
                Log.d("Hello", Objects.requireNonNull(e.getMessage()));
            }
        }

        int nSources = sources == null ? 0 : sources.getLength();
        int nBases = bases == null ? 0 : bases.getLength();
        int nCustoms = customs == null ? 0 : customs.getLength();
        int nRefers = refers == null ? 0 : refers.getLength();
        int nTracks = tracks == null ? 0 : tracks.getLength();
        int nCache = cache == null ? 0 : cache.size();
        int nTagged = infoMap == null ? 0 : infoMap.size();

        List<String> data = new ArrayList<>();
        List<Element> mapMaps = new ArrayList<>();
        // Row order is sources, bases, customs, refers, tracks, cache, infoMap. The section counts
        // passed to the listeners map a row index back to its section, so this order must stay in
        // step with them.
        int numAddedItem = 0;
        // Sized for every candidate row, but only rows actually added advance numAddedItem, so ids
        // skipped below leave unused false entries at the end.
        boolean[] booleanSelected = new boolean[nSources + nBases + nCustoms + nRefers + nTracks + nCache + nTagged];

        final SharedPreferences prefs = getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
        String value;
        // Ids are a one-character prefix followed by the numeric layer id
        if (nSources > 0) {
            for (int i = 0; i < sources.getLength(); ++i) {
                Element element = (Element) sources.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.satellite) + " : " + element.getAttribute("name"));
                mapMaps.add(element);
                MapLayer mapInfo = (MapLayer) layerRegistry.getLayer("source", Integer.parseInt(value.substring(1)));
                booleanSelected[numAddedItem++] = mapInfo != null && mapInfo.isVisible();
            }
        }
        if (nBases > 0) {
            for (int i = 0; i < bases.getLength(); ++i) {
                Element element = (Element) bases.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.base) + " : " + element.getAttribute("name"));
                mapMaps.add(element);
                MapLayer mapInfo = (MapLayer) layerRegistry.getLayer("base", Integer.parseInt(value.substring(1)));
                booleanSelected[numAddedItem++] = mapInfo != null && mapInfo.isVisible();
            }
        }
        if (nCustoms > 0) {
            for (int i = 0; i < customs.getLength(); ++i) {
                Element element = (Element) customs.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.custom) + " : " + element.getAttribute("name"));
                mapMaps.add(element);
                MapLayer mapInfo = (MapLayer) layerRegistry.getLayer("custom", Integer.parseInt(value.substring(1)));
                booleanSelected[numAddedItem++] = mapInfo != null && mapInfo.isVisible();
            }
        }
        if (nRefers > 0) {

            for (int i = 0; i < refers.getLength(); ++i) {
                Element element = (Element) refers.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.reference) + " : " + element.getAttribute("name"));
                mapMaps.add(element);
                String type = element.getAttribute("type");
                // Image references take their state from the layer registry. Every other reference
                // type, like tracks, is checked by its id in enabledLayerIds.
                if (type.equals("image")) {
                    MapLayer mapInfo = (MapLayer) layerRegistry.getLayer("refer", Integer.parseInt(value.substring(1)));
                    booleanSelected[numAddedItem++] = mapInfo != null && mapInfo.isVisible();
                } else {
                    booleanSelected[numAddedItem++] = enabledLayerIds.contains(Integer.parseInt(value.substring(1)));
                }
            }
        }
        if (nTracks > 0) {
            for (int i = 0; i < tracks.getLength(); ++i) {
                Element element = (Element) tracks.item(i);
                value = element.getAttribute("id");
                if (value.length() < 2) continue;
                data.add(getString(R.string.track));
                mapMaps.add(element);
                booleanSelected[numAddedItem++] = enabledLayerIds.contains(Integer.parseInt(value.substring(1)));
            }
        }
        if (nCache > 0) {
            Set set = cache.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                value = iterator.next();
                if (value.isEmpty()) continue;
                // Files already loaded always start checked.
                booleanSelected[numAddedItem++] = true;
                if (value.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
                    value = getDisplayName(Uri.parse(value));
                } else {
                    // If there is no separator, lastIndexOf gives -1, so the whole string is kept.
                    value = value.substring(value.lastIndexOf(File.separator) + 1);
                }
                data.add(getString(R.string.picture) + " : " + value);
            }
        }
        if (nTagged > 0) {
            Set set = infoMap.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                value = iterator.next();
                if (value.isEmpty()) continue;
                booleanSelected[numAddedItem++] = true;
                if (value.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
                    value = getDisplayName(Uri.parse(value));
                } else {
                    value = value.substring(value.lastIndexOf(File.separator) + 1);
                }
                data.add(getString(R.string.picture) + " : " + value);
            }
        }

        final Element selectedElement = mapElement;
        ContextThemeWrapper ct = new ContextThemeWrapper(MapsActivity2.this, R.style.AlertDialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(ct).s(R.string.act_load_map);
        builder.setMultiChoiceItems(data.toArray(new String[0]), booleanSelected,
                (dialog, index, isChecked) -> onExclusiveItemChecked(nSources, nBases, booleanSelected, dialog, index, isChecked));
        builder.o(R.string.btn_comfirm, (dialog, index) -> applyCheckedItems(prefs, booleanSelected, nSources, mapMaps, nBases, nCustoms, nRefers, selectedElement, nTracks, nCache, dialog, index));
        builder.j(R.string.btn_cancel, null);
        builder.v();
    }

    /**
     * Load order is the saved maps file in the app directory, then a fresh copy of the bundled
     * resource written to that file, then the bundled resource read directly. Each parse failure
     * is only logged, so mapDocument can stay null.
     */
    private void loadMapsXml() {
        xPath = XPathFactory.newInstance().newXPath();
        try {
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }
        if (documentBuilder == null) return;

        File file = null;

        try {
            if (appDirectory != null) {
                file = new File(appDirectory.getPath() + File.separator + getString(R.string.maps_xml_name));
                if (file.exists()) {
                    InputStream bis = new FileInputStream(file);
                    try {
                        mapDocument = documentBuilder.parse(bis);
                    } catch (Exception e) {
                        Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                    }
                }
            }
            // Also covers a stored file that failed to parse, not just a missing one.
            if (mapDocument == null || mapDocument.getDocumentElement() == null) {
                InputStream bis;
                if (file != null && copyRawResourceToFile(file)) {
                    bis = new FileInputStream(file);
                } else {
                    bis = getResources().openRawResource(R.raw.maps);
                }
                try{
                    mapDocument = documentBuilder.parse(bis);
                }catch(Exception e){
                    Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                }
            }
        } catch (Exception e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }

        // Without a usable document the device id still becomes the guid, so later requests have
        // one.
        if (mapDocument == null || mapDocument.getDocumentElement() == null) {
            Log.d("Hello", "map xml not existed or bad xml");
            guid = getDeviceId();
        } else {
            // This snapshot is taken before a missing guid is added below, so it does not include
            // that attribute.
            currentTitle = ObreDorConverter.toXmlString(mapDocument);
            Element document = mapDocument.getDocumentElement();
            userId = document.getAttribute("user_id");
            userName = document.getAttribute("user");
            guid = document.getAttribute("guid");
            if (guid.isEmpty()) {
                guid = getDeviceId();
                // The guid is written back only when the device id is non-empty and a file path
                // exists. Otherwise it is regenerated on every load.
                if (!guid.isEmpty()) {
                    document.setAttribute("guid", guid);
                    if (file != null) {
                        try {
                            FileWriter fileWriter = new FileWriter(file);
                            fileWriter.write(ObreDorConverter.toXmlString(mapDocument));
                            fileWriter.close();
                        } catch (Exception e) {
                            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
                        }
                    }
                }
            }
            Log.d("Hello", "Read maps.xml success");
        }
        // Runs whether or not the document loaded.
        updateMenuItems();
    }



    private void onAvailabilityResult(Boolean isSuccess) {
        if (isSuccess) {
            openRecord("");
        } else {
            Toast toast = ToastHelper.makeStyledToast(MapsActivity2.this, String.format("%s", getString(R.string.alert_cannot_launch_camera)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void showSearchResults() {
        final View dialogView = this.getLayoutInflater().inflate(R.layout.listview_results, (ViewGroup) this.findViewById(R.id.id_layout_container));
        final ListView listview = dialogView.findViewById(R.id.id_listview);
        final AlertDialog i = new AlertDialog.Builder(MapsActivity2.this).t(this.getString(R.string.search_result_info)).u(dialogView).a();

        listview.setOnItemClickListener((parent, view, position, id) -> onTrackChosen(i, parent, view, position, id));
        listview.setAdapter(listAdapter2);
        i.show();
    }


    private boolean isMapOrLocationMissing() {
        return googleMap == null || lastLocation == null;
    }

    private void loadMapFile(Uri shared) {
        if (shared == null) return;

        String path = shared.toString();
        String fileName = "";
        if (path.isEmpty()) {
            Toast toast = ToastHelper.makeStyledToast(MapsActivity2.this, "no file choosed", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (path.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
            fileName = getDisplayName(Uri.parse(path));
        } else {
            fileName = path;
        }

        // .mbtiles files are tracked apart from the other loaded files
        HashMap checkMap = cache;
        if (fileName.endsWith(".mbtiles")) {
            checkMap = infoMap;
        }
        if (checkMap.containsKey(path)) {
            Log.d("Hello", path + " has already loaded");
            Toast toast = ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.act_already_pictured), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (fileName.endsWith(".mbtiles")) {
            loadMbtiles(path);
        } else if (zoomLevel >= 12.0f) {
            loadMapAndShow(path, true);
        } else {
            Date d = new Date();
            cache.put(path, (int) (d.getTime() / 1000));
            // Everything after the last "/" of the URI string is kept as the short name.
            cachedFiles.put(path, path.substring(path.lastIndexOf("/") + 1));
            Toast toast = ToastHelper.makeStyledToast(MapsActivity2.this, getString(R.string.alert_map_not_restored), Toast.LENGTH_LONG);
            toast.show();
            showMenuItem();
        }
    }

    /**
     * SparseArray keeps keys in ascending order, so the last entry is the newest timestamp. Keys
     * are in seconds, as is validTime.
     */
    private String formatLatestEntry(SparseArray timeTaken, long validTime) {
        if (timeTaken != null && timeTaken.size() > 0) {
            int pos = timeTaken.size() - 1;
            int timeStamp = timeTaken.keyAt(pos);
            String timeAddr = (String) timeTaken.valueAt(pos);
            String timeString = formatRelativeTime(timeStamp);
            // For example, with validTime 600 an entry 11 minutes old gives "". An empty address
            // also gives "", even if the entry is recent.
            if (!timeAddr.isEmpty() && ((System.currentTimeMillis() - timeStamp * 1000L) < validTime * 1000L)) {
                // Addresses longer than 30 characters are cut to their first 30 and "..." is
                // added.
                if (timeAddr.length() > 30) {
                    timeAddr = timeAddr.substring(0, 30) + "...";
                }
                timeString += "  " + timeAddr;
            } else {
                timeString = "";
            }
            return timeString;
        }
        return "";
    }



    private void showAddresses(java.util.List addresses) {
        if (googleMap == null) return;

        List<String> strings = new ArrayList<>();
        for (Iterator<Address> iterator = addresses.iterator(); iterator.hasNext(); ) {
            Address thisAddress = iterator.next();
            String location = thisAddress.getFeatureName();
            String buffer = thisAddress.getAddressLine(0);
            // The feature name falls back to "unknown". The first address line goes on a second
            // row only when present.
            strings.add((location == null ? "unknown" : location) + (buffer == null ? "" : "\n" + buffer));
        }
        ContextThemeWrapper ct = new ContextThemeWrapper(this, R.style.AlertDialogStyle);
        new AlertDialog.Builder(ct).t(this.getString(R.string.title_address_section))
                .setSingleChoiceItems(strings.toArray(new String[0]), -1, (dialog, pos) -> onAddressPicked(addresses, dialog, pos))
                .k(this.getString(R.string.btn_cancel), null)
                .v();
    }

    private void moveToLocation(Location location) {
        if (location == null)
            return;
        // Fixes that are not newer than lastLocation are ignored. This method does not update
        // lastLocation itself.
        if (lastLocation != null && location.getTime() <= lastLocation.getTime())
            return;

        if (googleMap != null) {
            googleMap.k(G0.b_2.a(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    private void dismissSnackbar(View view) {
        snackbar.x();
    }

    public static void forwardMapConnected(MapsActivity2 instance, e.a_2 result) {
        instance.onMapConnected(result);
    }

    private void showStorageSnackbar(e.a_2 result) {
        if (appDirectory == null) return;

        String fileName = appDirectory.getPath() + File.separator + getString(R.string.record_folder);
        String message = getString(R.string.other_file_path) + " " + fileName;
        // A snackbar that is still showing gets its text replaced instead of being stacked with a
        // second one.
        if (snackbar != null && snackbar.K()) {
            snackbar.setText(message);
        } else {
            snackbar = Snackbar.make(this.touchOverlay, message, Snackbar.LENGTH_INDEFINITE);
            snackbar.X();
        }
        // The action is set again on every call, since the snackbar may have just been created.
        snackbar.setAction(R.string.dismiss, view -> dismissSnackbar(view));

    }

    private void openLocationSettings(DialogInterface dialogInterface, int i) {
        // Set before launching so the return from the settings screen can be recognised.
        arLaunched = true;
        locationSettingsLauncher.a(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void openLoginPage(String redirect) {
        // While retries remain, the network state is refreshed first, and the login page opens
        // only if editing is then allowed.
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit) {
                return;
            }
        }
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(System.currentTimeMillis());
        // The minute is two digits, so minute 7 gives "07". The session id therefore changes each
        // minute and is the same for any login within one minute.
        String minutes = String.format(Locale.getDefault(), "%02d", gc.get(Calendar.MINUTE));
        sessionId = md5Hex(guid + minutes);
        String retURL = "";
        String leasweb = "https://" + getString(R.string.leasweb_host) + getString(R.string.form_login_url_path);
        String joint = "?account=" + userId + "&sid=" + sessionId;
        try {
            retURL = "&retURL=" + URLEncoder.encode(redirect, "UTF-8");
            redirect = leasweb + joint + retURL;
        } catch (java.io.UnsupportedEncodingException e) {
            e.getStackTrace();
            // If encoding fails, redirect is cleared and no page is opened.
            redirect = "";
        }
        if (!redirect.isEmpty()) {
            // Marks that an external screen is in progress before it starts.
            arLaunched = true;
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("url", redirect);
            leaswebLauncher2.a(intent);
        }
    }

    private void reloadLoadedMaps() {
        if (!cache.isEmpty()) {
            // loadMode holds the number of files about to be reloaded, one call per cached path.
            loadMode = cache.size();
            String path;
            Set set = cache.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                path = iterator.next();
                loadGpsFile(path, true);
            }
        }
    }

    private void onMapConnected(e.a_2 instance) {
        Log.d("Hello", "back from map connect");
        // The flag is set before checkSubscription so that the check sees the connection as made.
        hasSubscription = true;
        checkSubscription(false);
    }
}
