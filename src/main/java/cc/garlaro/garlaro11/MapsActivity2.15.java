package cc.garlaro.garlaro11;

import activityresult.ResultLauncher;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import gpx.TrackOverlay;
import http.BaseRequestClient;
import http.RequestClient;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mapapi.MapCallback;
import mapapi.MapEngine;
import maplayers.LayerRegistry;
import app.elevation.ListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import mapmodel.BitmapDescriptors;
import mapmodel.MapLayer;
import mapmodel.MapLayerBuilder;
import mapmodel.MbtilesDatabase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import response.LoginCallback;
import response.LoginResponse;
import app.tiles.SelectionState;
import tracks.TrackBase;
import util.Countdown;

public class MapsActivity2 extends AppCompatActivity implements MapCallback, MapStateListener {
    private ArrayList itemIds;
    ListAdapter listAdapter;
    LayerRegistry layerRegistry;
    LayerRegistry trackRegistry;
    HashMap mapOverlays;
    List visibleTrackIds;
    int selectedPosition;
    boolean isSwitchMode = true;
    MapEngine mMap = null;
    private String curmapid = "";
    private String seletedSource = "";
    private boolean hasGpsTrack = false;
    Location lastLocation = null;
    private boolean serviceBound = false;
    Set enabledLayerIds = null;
    SelectionState selectionState = null;
    MbtilesDatabase mbTilesBase = null;
    DocumentBuilder documentBuilder = null;
    Document mapDocument = null;
    File appDirectory = null;
    String userId = "";
    MapProvider mapProvider = null;
    boolean gpsTrackStarted = false;
    private String pendingMapId = "";
    private boolean firstLoad = true;
    RequestClient httpsAgent = null;
    private Snackbar snackbar = null;
    private String currentTitle = "";
    private final ResultLauncher resultLauncher;
    private final ResultLauncher permissionLauncher;

    /** Toasts with a black background and white message text. */
    abstract static class Toasts {
        static Toast makeStyledToast(Context context, int resId, int duration) {
            return makeStyledToast(context, context.getString(resId), duration);
        }

        static Toast makeStyledToast(Context context, String text, int duration) {
            Toast toast = Toast.makeText(context, text, duration);
            View view = toast.getView();
            if (view != null) {
                view.getBackground().setColorFilter(-16777216, PorterDuff.Mode.SRC_IN);
                ((TextView) view.findViewById(android.R.id.message)).setTextColor(-1);
            }
            return toast;
        }
    }

    /** Subscribe to a map via the remote API and update UI accordingly. */
    private void subscribeMap(int mapId) {
        if (snackbar != null) snackbar.dismiss();

        if (userId.isEmpty() || userId.equals("-1")) {
            openLoginPage("https://" + getString(R.string.webpage) +
                    getString(R.string.page_dir) + "/connect/preview/" + mapId);
            return;
        }

        ProgressBar progressBar = findViewById(R.id.progressBar);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(ProgressBar.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        params.put("user", userId);
        Calendar calendar = new GregorianCalendar();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        params.put("code", md5Hex(userId + String.format(Locale.getDefault(), "%02d", day))
                .substring(5, 15));

        httpsAgent.request("https://" + getString(R.string.webpage) +
                        getString(R.string.page_dir) + "/connect/subscribe/" + mapId,
                params, JSONObject.class,
                new LoginCallback() {
                    @Override
                    public void onResponse(String url, Object obj,
                                           LoginResponse response) {
                        handleResponse(url, (JSONObject) obj, response);
                    }

                    public void handleResponse(String url, JSONObject response,
                                               LoginResponse resp) {
                        progressBar.setVisibility(ProgressBar.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        if (response == null) {
                            Log.d("Hello", "subscribe map error,timeout or network error");
                            Toasts.makeStyledToast(MapsActivity2.this,
                                    R.string.error_subscribe, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Element element;
                        InputSource is;
                        try {
                            if (!response.getBoolean("succ")) {
                                String errDetail = response.has("msg") ?
                                        response.getString("msg") : "unknown error";
                                Toasts.makeStyledToast(MapsActivity2.this,
                                        getString(R.string.error_subscribe) + ":" + errDetail,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }

                            Log.d("Hello", "subscribe map successfully:" + mapId);

                            // Remove online flag from local XML
                            element = mapDocument.getElementById("" + mapId);
                            if (appDirectory == null || element == null || documentBuilder == null) {
                                return;
                            }
                            element.removeAttribute("online");
                            is = new InputSource(
                                    new StringReader(currentTitle));
                        } catch (JSONException e) {
                            String errMsg = e.getMessage();
                            Objects.requireNonNull(errMsg);
                            Log.d("Hello", errMsg);
                            return;
                        }
                        try {
                            // Append the map to a new document and save it as the local data file
                            Document doc = documentBuilder.parse(is);
                            Node node = doc.importNode(element, true);
                            doc.getDocumentElement().appendChild(node);
                            Transformer transformer = TransformerFactory.newInstance()
                                    .newTransformer();
                            StreamResult result = new StreamResult(
                                    new File(appDirectory.getPath() + File.separator +
                                            getString(R.string.dataxml)));
                            transformer.transform(new DOMSource(doc), result);
                            Toasts.makeStyledToast(MapsActivity2.this,
                                    getString(R.string.can_offline), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            String errMsg = e.getMessage();
                            Objects.requireNonNull(errMsg);
                            Log.d("Hello", errMsg);
                        }
                    }
                });
    }

    /**
     * Decode a cached tile image and add it as a map layer.
     *
     * @return the map layer, or {@code null} if the image is too large for the
     *         available memory or could not be decoded.
     */
    private MapLayer decodeTile(LatLngBounds latLngBounds, File file,
                                float opacity, float zIndex, boolean sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap image = null;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Determine original image size
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            int scale = 1;
            int pixelCount = dm.widthPixels;
            float maxSize = Runtime.getRuntime().maxMemory();
            float totalSize = Runtime.getRuntime().totalMemory();
            float freeSize = Runtime.getRuntime().freeMemory();
            Log.d("Hello", "maxMemory:" + maxSize +
                    " totalMemory:" + totalSize + " freeMemory:" + freeSize);
            float availableSize = (maxSize - (totalSize - freeSize)) / 4.0f;

            if (options.outWidth > pixelCount) {
                scale = Math.round((float) options.outWidth / (float) pixelCount);
            }
            float imageSize = (float) options.outWidth * (float) options.outHeight * 4.0f;
            if (sample) imageSize /= (float) (scale * scale);
            Log.d("Hello", "imagesize:" + imageSize + " available " + availableSize);

            if (imageSize > availableSize) {
                Log.d("Hello", "image too large:" + imageSize + " > " + availableSize);
                return null;
            }

            if (sample && scale > 1) {
                options.inSampleSize = scale;
            }
            options.inJustDecodeBounds = false;
            Log.d("Hello", "resample scale:" + options.outWidth + "," + pixelCount +
                    "," + ((float) options.outWidth / (float) pixelCount) +
                    "," + options.inSampleSize);
            fis = new FileInputStream(file);
            image = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Objects.requireNonNull(errMsg);
            Log.d("Hello", errMsg);
        }

        if (image != null) {
            MapLayerBuilder builder = new MapLayerBuilder()
                    .setImage(BitmapDescriptors.fromBitmap(image))
                    .setBounds(latLngBounds)
                    .setOpacity(opacity)
                    .setZIndex(zIndex);
            MapLayer layer = mMap.addLayer(builder);
            image.recycle();
            System.gc();
            return layer;
        }
        return null;
    }

    /** Callback from the map picker when an item is selected. */
    private void onMapPicked(androidx.appcompat.app.b_2 dialog, AdapterView<?> parent,
                             View view, int position, long id) {
        dialog.dismiss();
        goToMap((String) itemIds.get(position));
        fetchOverlays(seletedSource.isEmpty() ? 0 :
                Integer.parseInt(seletedSource), 7);
    }

    /**
     * Try to load a map image from the cache, or from the network when allowed.
     *
     * @return true if nothing is cached and loading from the network is not allowed.
     */
    private boolean tryLoadCachedMap(Element chosen, String mapId, String prevId,
                                     String key, String url, LatLngBounds bounds,
                                     String cachedKey, float opacity,
                                     int zIndex, boolean useShared, boolean allowOffline,
                                     SharedPreferences.Editor editor) {
        boolean loadingNetwork = false;
        Log.d("Hello", String.format("try to loading %s:%s", key, url));

        File file = httpsAgent.cachedFile(url);
        if (file != null) {
            MapLayer layer = decodeTile(bounds, file, opacity, zIndex, useShared);
            if (layer != null) {
                Log.d("Hello", String.format("%s map cached from %s", key, url));
                layerRegistry.put(key,
                        Integer.parseInt(prevId),
                        layer);
                if (key.equals("base")) {
                    String title = getString(R.string.webname) + ":" +
                            chosen.getAttribute("name");
                    ((TextView) findViewById(R.id.curveTitle)).setText(title);
                }
            } else {
                editor.putBoolean(cachedKey, false);

                Toasts.makeStyledToast(this,
                        getString(R.string.error_cache_img), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!allowOffline) {
                editor.putBoolean(cachedKey, false);
                loadingNetwork = true;
            } else if (!key.equals("refer")) {
                Toasts.makeStyledToast(this, getString(R.string.wait_cache), Toast.LENGTH_SHORT).show();
                loadMapLayer(url, mapId, prevId, 0, key, chosen.getAttribute("name"),
                        bounds, true, opacity, zIndex);
            }
        }
        return loadingNetwork;
    }

    public static void onPermissionResult(MapsActivity2 activity, Boolean result) {
        activity.storageGranted(result);
    }

    private void startCountdownAndRefresh() {
        Countdown.start(this, 10000L, 500L);
        Toasts.makeStyledToast(this, getString(2131820680), Toast.LENGTH_SHORT).show();
        refreshState();
    }

    /**
     * Show the map with the given id. A map missing from the local document is
     * fetched from the server and added to it first.
     */
    private void openMap(int mapId) {
        Document document = this.mapDocument;
        if (document != null && document.getDocumentElement() != null) {
            String loadingText = getString(2131820847);
            int keepSourceId = 0;
            Toasts.makeStyledToast(this, loadingText, Toast.LENGTH_SHORT).show();
            int sourceId;
            if (this.seletedSource.isEmpty()) {
                sourceId = 0;
            } else {
                sourceId = Integer.parseInt(this.seletedSource);
            }
            // Keep the selected layer only while it is still shown
            boolean sourceVisible;
            if (sourceId > 0) {
                MapLayer layer = (MapLayer) layerRegistry.get("source", sourceId);
                if (layer != null) {
                    sourceVisible = layer.isVisible();
                } else {
                    TrackBase track = (TrackOverlay) trackRegistry.get("track", sourceId);
                    if (track != null && track.getPath() != null) {
                        sourceVisible = visibleTrackIds.contains(sourceId);
                    } else {
                        sourceVisible = false;
                    }
                }
            } else {
                sourceVisible = false;
            }
            if (sourceVisible) {
                keepSourceId = sourceId;
            }
            Element element = this.mapDocument.getElementById(String.valueOf(mapId));
            if (element != null) {
                if (appDirectory != null && element.getAttribute("online").equals("1")) {
                    String subscribeText = getString(2131820875);
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.setText(subscribeText);
                    } else {
                        (snackbar = Snackbar.make(mapProvider, subscribeText, Snackbar.LENGTH_INDEFINITE)).show();
                    }
                    snackbar.setAction(2131821057, view -> onSubscribeAction(mapId, view));
                }
                goToMap(String.valueOf(mapId));
                fetchOverlays(keepSourceId, 7);
                return;
            }
            BaseRequestClient client = this.httpsAgent;
            String host = getString(R.string.webpage);
            String separator = File.separator;
            int sourceToKeep = keepSourceId;
            client.request("https://" + host + separator + getString(2131820836) + separator
                            + "connect/getMapData/" + mapId, null,
                    JSONObject.class, new LoginCallback() {
                        private void subscribe(int id, View view) {
                            MapsActivity2.this.subscribeMap(id);
                        }

                        @Override
                        public void onResponse(String url, Object obj, LoginResponse response) {
                            handleMapData(url, (JSONObject) obj, response);
                        }

                        public void handleMapData(String url, JSONObject response, LoginResponse resp) {
                            if (response == null) {
                                Toasts.makeStyledToast(MapsActivity2.this,
                                        "Can't load map data througn network, please try later",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                if (!response.getBoolean("succ")) {
                                    Log.d("Hello", "get map data error");
                                    return;
                                }
                                Log.d("Hello", "get Local Map data:" + response);
                                JSONObject data = response.getJSONObject("data");
                                String bound = data.getString("bound");
                                if (data.isNull("bound") || bound.isEmpty()) {
                                    return;
                                }
                                String[] corners = bound.split(",");
                                if (corners.length != 4) {
                                    return;
                                }
                                int id = data.getInt("id");
                                String name;
                                if (data.isNull("name")) {
                                    name = "";
                                } else {
                                    name = data.getString("name");
                                }

                                // Add the online map to the local map document
                                Node root = MapsActivity2.this.mapDocument.getDocumentElement();
                                Document doc = MapsActivity2.this.mapDocument;
                                Element map = (Element) root.appendChild(doc.createElement("map"));
                                map.setAttribute("online", "1");
                                map.setAttribute("id", "" + id);
                                map.setAttribute("tlx", corners[1]);
                                map.setAttribute("tly", corners[0]);
                                map.setAttribute("brx", corners[3]);
                                map.setAttribute("bry", corners[2]);
                                map.setAttribute("bound", bound);
                                if (!data.isNull("base_bound")) {
                                    map.setAttribute("base_bound", data.getString("base_bound"));
                                }
                                map.setAttribute("name", name);
                                map.setAttribute("maptype",
                                        data.isNull("maptype") ? "1" : data.getString("maptype"));
                                if (!data.isNull("author_name")) {
                                    map.setAttribute("author_name", data.getString("author_name"));
                                }
                                if (!data.isNull("sp")) {
                                    map.setAttribute("sp", data.getString("sp"));
                                }
                                if (!data.isNull("ep")) {
                                    map.setAttribute("ep", data.getString("ep"));
                                }
                                if (!data.isNull("postlink")) {
                                    map.setAttribute("postlink", data.getString("postlink"));
                                }
                                if (!data.isNull("url")) {
                                    Element source = (Element) map.appendChild(
                                            MapsActivity2.this.mapDocument.createElement("source"));
                                    source.setAttribute("name", name);
                                    source.setAttribute("id", "m" + id);
                                    String ctrls;
                                    if (data.isNull("ctrls")) {
                                        ctrls = "";
                                    } else {
                                        ctrls = data.getString("ctrls");
                                    }
                                    if (!ctrls.isEmpty() && !data.getString("width").equals("0")
                                            && !data.getString("height").equals("0")) {
                                        Element ctrlsElement = (Element) source.appendChild(
                                                MapsActivity2.this.mapDocument.createElement("ctrls"));
                                        ctrlsElement.setAttribute("width", data.getString("width"));
                                        ctrlsElement.setAttribute("height", data.getString("height"));
                                        JSONArray points = new JSONArray(ctrls);
                                        for (int i = 0; i < points.length(); i++) {
                                            JSONObject point = points.getJSONObject(i);
                                            Element pt = (Element) ctrlsElement.appendChild(
                                                    MapsActivity2.this.mapDocument.createElement("pt"));
                                            pt.setAttribute("x", point.getString("x"));
                                            pt.setAttribute("y", point.getString("y"));
                                            pt.setAttribute("lat", point.getString("lat"));
                                            pt.setAttribute("lon", point.getString("lon"));
                                        }
                                        MapsActivity2.this.applyControlPoints(ctrlsElement, bound,
                                                data.getInt("width"), data.getInt("height"));
                                    }
                                }
                                // An empty source list arrives as a JSON array instead of an object
                                Object wmts = data.get("source_wmts");
                                JSONObject wmtsSources;
                                if (wmts instanceof JSONArray) {
                                    wmtsSources = new JSONObject();
                                } else {
                                    wmtsSources = (JSONObject) wmts;
                                }
                                Iterator<String> wmtsKeys = wmtsSources.keys();
                                while (wmtsKeys.hasNext()) {
                                    JSONObject wmtsSource = wmtsSources.getJSONObject(wmtsKeys.next());
                                    Element base = (Element) map.appendChild(
                                            MapsActivity2.this.mapDocument.createElement("base"));
                                    base.setAttribute("name", wmtsSource.getString("name"));
                                    base.setAttribute("id", "b" + wmtsSource.getString("id"));
                                    base.setAttribute("zoom", wmtsSource.getString("zoom"));
                                }
                                Object custom = data.get("source_custom");
                                JSONObject customSources;
                                if (custom instanceof JSONArray) {
                                    customSources = new JSONObject();
                                } else {
                                    customSources = (JSONObject) custom;
                                }
                                Iterator<String> customKeys = customSources.keys();
                                while (customKeys.hasNext()) {
                                    JSONObject customSource = customSources.getJSONObject(customKeys.next());
                                    Element customElement = (Element) map.appendChild(
                                            MapsActivity2.this.mapDocument.createElement("custom"));
                                    customElement.setAttribute("name", customSource.getString("name"));
                                    customElement.setAttribute("id", "c" + customSource.getString("id"));
                                    customElement.setAttribute("bound", customSource.getString("bound"));
                                    String ctrls;
                                    if (customSource.isNull("ctrls")) {
                                        ctrls = "";
                                    } else {
                                        ctrls = customSource.getString("ctrls");
                                    }
                                    if (!ctrls.isEmpty() && (!customSource.getString("width").equals("0")
                                            && !customSource.getString("height").equals("0"))) {
                                        Element ctrlsElement = (Element) customElement.appendChild(
                                                MapsActivity2.this.mapDocument.createElement("ctrls"));
                                        ctrlsElement.setAttribute("width", customSource.getString("width"));
                                        ctrlsElement.setAttribute("height", customSource.getString("height"));
                                        JSONArray points = new JSONArray(ctrls);
                                        for (int i = 0; i < points.length(); i++) {
                                            JSONObject point = points.getJSONObject(i);
                                            Element pt = (Element) ctrlsElement.appendChild(
                                                    MapsActivity2.this.mapDocument.createElement("pt"));
                                            pt.setAttribute("x", point.getString("x"));
                                            pt.setAttribute("y", point.getString("y"));
                                            pt.setAttribute("lat", point.getString("lat"));
                                            pt.setAttribute("lon", point.getString("lon"));
                                        }
                                        if (!customSource.isNull("bound")) {
                                            MapsActivity2.this.applyControlPoints(ctrlsElement,
                                                    customSource.getString("bound"),
                                                    customSource.getInt("width"), customSource.getInt("height"));
                                        }
                                    }
                                }
                                if (!data.isNull("gpstrack")) {
                                    Element track = (Element) map.appendChild(
                                            MapsActivity2.this.mapDocument.createElement("track"));
                                    track.setAttribute("name", "track");
                                    track.setAttribute("id", "g" + id);
                                }
                                if (MapsActivity2.this.appDirectory != null) {
                                    String subscribeText = MapsActivity2.this.getString(2131820875);
                                    if (MapsActivity2.this.snackbar != null && MapsActivity2.this.snackbar.isShown()) {
                                        MapsActivity2.this.snackbar.setText(subscribeText);
                                    } else {
                                        MapsActivity2.this.snackbar = Snackbar.make(MapsActivity2.this.mapProvider,
                                                subscribeText, Snackbar.LENGTH_INDEFINITE);
                                        MapsActivity2.this.snackbar.show();
                                    }
                                    MapsActivity2.this.snackbar.setAction(2131821057, view -> subscribe(mapId, view));
                                }
                                MapsActivity2.this.goToMap("" + id);
                                MapsActivity2.this.fetchOverlays(sourceToKeep, 7);
                            } catch (Exception e) {
                                String errMsg = e.getMessage();
                                Objects.requireNonNull(errMsg);
                                Log.d("Hello", errMsg);
                            }
                        }
                    });
        }
    }

    /** Apply a map choice from the picker. */
    private void onMapTypeChosen(List<String> types, DialogInterface dialog, int item) {
        String type = types.get(item);
        Log.d("Hello", "change map to:" + type);

        if (mapProvider != null) mapProvider.setTouched(true);

        dialog.dismiss();

        if (snackbar != null && snackbar.isShown()) snackbar.dismiss();

        curmapid = type;
        goToMap(type);
    }

}
