package cc.garlaro.garlaro11;

import mapmodel.BitmapDescriptors;
import mapmodel.KmlOverlay;
import mapmodel.MbtilesDatabase;
import mapmodel.TileLayerOptions;
import mapmodel.TileSource;

import app.obredor.DirectoryUtils;
import app.obredor.ObreDorConverter;
import app.elevation.MapStateListener;
import app.elevation.ListAdapter;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import render.TileRenderConfig;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import http.RequestClient;
import kml.KmlLayerToggle;
import launcher.ResultLauncher;
import mapcore.MapCallback;
import mapcore.MapController;
import theme.RenderThemeSource;
import themes.AssetThemeSource;
import themes.UriThemeSource;
import app.tiles.BitmapTileProvider;
import app.tiles.SelectionState;
import app.tiles.TemplateTileSource;
import ui.LoadingDialog;
import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MapsActivity2 extends AppCompatActivity implements MapCallback, MapStateListener {

    private float tileTransparency;
    private DownloadManager downloadManager;
     String externalThemePath;
    private  View loadingView;

     HashMap userMarkers;
    private  HashMap markerKeys;
    ListAdapter listAdapter;

    MapController googleMap = null;
    private String currentMapId = "";
    private int lastMapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean serviceBound = false;
    Location lastLocation = null;
    KmlOverlay marker = null;
    private LoadingDialog loadingDialog = null;

    private boolean followingLocation = false;
    Set selectedIds = null;
    SelectionState dataStore = null;
    MbtilesDatabase tileOverlay = null;

    File appDirectory = null;
    private boolean canEdit = false;

    String userId = "";
    String userName = "";

    MySupportMapFragment mapFragment = null;
     boolean useExternalTheme = false;
    private HashMap metadataMap = null;
    private ArrayList cachedPoints = null;
    private String selectedMapKey = "";
    Menu optionsMenu = null;
     RequestClient httpClient = null;
    LinkedHashMap layerNames = null;
    private boolean mapReady = false;
    String guid = "noset";
    private  HashMap colorMap = null;
    private final Integer[] menuItemIds;
    private final Integer[] menuItemIds2;
    private long downloadId;
    private final Handler uiHandler;
    private final ResultLauncher resultLauncher;
    private final ResultLauncher secondResultLauncher;
    private final ResultLauncher thirdResultLauncher;

    /**
     * Blocks until the download with downloadId succeeds or fails, so it must run off the UI
     * thread. It reports through uiHandler: 11 is progress in arg1, 12 is failure, 13 is finished
     * with zipFilePath in obj, 14 is unzip started and 15 is unzip failed.
     */
    private void pollDownloadProgress(boolean unzipRequired,String unzipDestination,String zipFilePath) {

        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);

        boolean finishDownload = false;
        boolean success = false;
        int progress = 0;
        int previousProgress=progress;
        // If downloadId is already -1 the loop never runs, success stays false, and the failure
        // branch sends message 12.
        while (!finishDownload && downloadId != -1) {
            Cursor cursor = downloadManager.query(q);

            if (cursor.moveToFirst()) {
                switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    case DownloadManager.STATUS_PAUSED:
                        break;
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // The total size is not known yet until it is above zero, so progress
                        // keeps its last value here instead of dividing by it.
                        if (totalBytes > 0) {
                            long bytesWritten = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // The product is taken in long before dividing, so large files do not
                            // overflow. For example, 5,000,000 of 20,000,000 bytes gives 25.
                            progress = (int) ((bytesWritten * 100) / totalBytes);
                        }
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        progress = 100;
                        finishDownload = true;
                        success = true;
                        break;
                    case DownloadManager.STATUS_FAILED:
                        finishDownload=true;
                        break;
                }
            }
            cursor.close();
            // Only a changed percentage is posted, so the UI gets one message per step rather than
            // one per poll.
            if(progress!=previousProgress){
                Message msg= Message.obtain();
                msg.what=11;  // download progress
                msg.arg1=progress;
                uiHandler.sendMessage(msg);
                previousProgress=progress;
            }
        }

        if(success) {
            if(unzipRequired) {
                Handler handler=uiHandler;
                handler.sendMessage(handler.obtainMessage(14));  // unzip started

                // Unzip the downloaded archive into the destination
                Uri downloadUri=downloadManager.getUriForDownloadedFile(downloadId);
                String zipFileName=getDisplayName(downloadUri);
                File appSpecificDir=getExternalFilesDir(null);
                if(appSpecificDir!=null) {
                    try {
                        // The archive is looked up by its display name directly under the app's
                        // external files directory, so the download has to have been saved there.
                        String zipFullPath=appSpecificDir+ File.separator+zipFileName;
                        DirectoryUtils.unzip(zipFullPath,unzipDestination);
                        Message msg = Message.obtain();
                        msg.what = 13;  // finished
                        msg.obj = zipFilePath;
                        uiHandler.sendMessage(msg);
                    } catch (Exception e) {
                        Handler handler1=uiHandler;
                        handler1.sendMessage(handler1.obtainMessage(15));  // unzip failed
                    }
                } else {
                    Log.d("Hello", "unzipDestination is null:"+unzipDestination);
                    Handler handler1=uiHandler;
                    handler1.sendMessage(handler1.obtainMessage(15));
                }

                // Cleanup: remove the download entry
                downloadManager.remove(downloadId);
            } else {
                Message msg= Message.obtain();
                msg.what=13;
                msg.obj=zipFilePath;
                uiHandler.sendMessage(msg);
            }
        }
        else {
            downloadManager.remove(downloadId);
            Handler handler=uiHandler;
            handler.sendMessage(handler.obtainMessage(12));  // download failed
        }
        // Clears the id so no later call treats this download as still in flight.
        downloadId = -1;
    }

    /**
     * Redraws a user's marker as a bitmap of the info view. The style bits choose the lines: 1
     * shows the name, 2 the position or distance, 4 appends the relative time to the name, 8 lists
     * recent messages and 16 shows only the newest one. Bit 16 takes precedence over 8.
     */
    final void updateUserMarkerIcon(KmlOverlay marker) {
        String user_guid;
        boolean isMyself = false;

        if (this.marker != null && marker.getId().equals(this.marker.getId())) {
            isMyself = true;
        }
        if (isMyself) {
            user_guid = guid;
        } else {
            // Markers with no known owner are left unchanged.
            user_guid = (String) markerKeys.get(marker);
            if (user_guid == null) {
                return;
            }
        }
        JSONObject userInfo = (JSONObject) userMarkers.get(user_guid);
        if (userInfo == null) {
            Log.d("Hello", "try to setIcon on a invalid UserMarker:" + user_guid);
            return;
        }
        String line1 = null;
        int style = 1;
        String line2 = "";
        String line3 = "";
        String line4 = "";
        String line5 = "";

        try {
            line1 = "";
            style = userInfo.getInt("style");
            if (isMyself) {
                line1 = userName + "(" + getString(R.string.my_position) + ")";
                // Show user self-information.
                NumberFormat numberFormat = new DecimalFormat("#.######");
                if (lastLocation != null) {
                    line2 = numberFormat.format(lastLocation.getLatitude()) + "," + numberFormat.format(lastLocation.getLongitude()) + "," + (int) lastLocation.getLongitude();
                }

            } else {
                JSONObject activity = userInfo.getJSONObject("activity");
                int uid = 0;
                if (!activity.isNull("user_id")) {
                    uid = activity.getInt("user_id");
                }
                if (activity.isNull("username")) {
                    line1 = "";
                } else {
                    line1 = activity.getString("username");
                }
                // An empty name becomes a placeholder. A name without a positive user id gets a
                // trailing "?".
                line1 = line1.isEmpty() ? getString(R.string.zero_size) : line1 + (uid > 0 ? "" : "?");
                line2 = describeDistance(activity);
                line3 = formatRelativeTime(activity.getLong("last_activity"));
                int mapId = activity.getInt("map_id");
                if (mapId != 0) {
                    line4 = String.valueOf(mapId);
                }
            }
            // SparseArray keeps its keys in ascending order, so the last entry is the newest
            // message. Keys are seconds, which is why they are multiplied by 1000 before being
            // compared with the current time.
            SparseArray topics = (SparseArray) userInfo.get("msgs");
            if (topics.size() > 0) {
                int last_time = topics.keyAt(topics.size() - 1);
                String topic = (String) topics.valueAt(topics.size() - 1);
                String time = formatRelativeTime(last_time);
                if ((style & 16) == 16) {
                    // 3600000 ms is one hour. Older messages leave line5 empty and the message
                    // line is hidden.
                    if (!topic.isEmpty() && (System.currentTimeMillis() - last_time * 1000L) < 3600000) {  //show only within 1 hour
                        line5 = time + "  " + (topic.length() > 30 ? topic.substring(0, 30) + "..." : topic);
                    }
                } else if ((style & 8) == 8) {
                    // show up to the latest 10 messages
                    line5 = time + "  " + (topic.length() > 51 ? topic.substring(0, 51) + "..." : topic);
                    // Walks from the second newest message backwards and stops below size-10, so
                    // at most 10 messages are shown. With 15 messages, indices 13 down to 5 are
                    // added and the loop breaks at 4.
                    for (int i = topics.size() - 2; i >= 0; i--) {
                        if (i < topics.size() - 10) {
                            Log.d("Hello", "too many msg lines");
                            break;
                        }
                        last_time = topics.keyAt(i);
                        topic = (String) topics.valueAt(i);
                        topic = topic.length() > 51 ? topic.substring(0, 51) + "..." : topic;
                        time = formatRelativeTime(last_time);
                        line5 = String.format("%s\n%s  %s", line5, time, topic);
                    }
                }
            }
        } catch (JSONException jsonException) {
            Objects.requireNonNull(jsonException.getMessage());
            Log.d("Hello", jsonException.getMessage());
        }
        // The labels are filled in loadingView and then rendered into the icon bitmap, so they
        // must all be set before createBitmap.
        ensureLoadingDialog();
        TextView line1View = (TextView) loadingView.findViewById(R.id.pointer_description);
        TextView line2View = (TextView) loadingView.findViewById(R.id.latlon);
        TextView line3View = (TextView) loadingView.findViewById(R.id.info);
        TextView line4View = (TextView) loadingView.findViewById(R.id.action);
        TextView line5View = (TextView) loadingView.findViewById(R.id.message);
        if ((style & 4) == 4 && !line3.isEmpty()) {
            line1 = line1 + " " + line3;
        }
        if ((style & 1) == 1 && !line1.isEmpty()) {
            line1View.setText(line1);
            line1View.setVisibility(View.VISIBLE);
        } else {
            line1View.setVisibility(View.GONE);
        }
        if ((style & 2) == 2 && !line2.isEmpty()) {
            line2View.setText(line2);
            line2View.setVisibility(View.VISIBLE);
        } else {
            line2View.setVisibility(View.GONE);
        }
        //line3 is shown inside line1, just hide it
        line3View.setVisibility(View.GONE);
        if (((style & 8) == 8 || (style & 16) == 16) && !line5.isEmpty()) {
            line5View.setText(line5);
            line5View.setVisibility(View.VISIBLE);
        } else {
            line5View.setVisibility(View.GONE);
        }
        line4View.setVisibility(View.GONE);
        // Without the message block the name line wraps its own text. With it, the name takes the
        // full width so the longer text below lines up.
        if (line5View.getVisibility() == View.GONE) {  //if we hide line5View,parent use wrap_content
            line1View.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {  //if we show description use full width to wrap it
            line1View.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (isMyself) {
            line1View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.lightgrey));
        } else {
            // line4 holds the other user's map id. Users on the current map get the same grey as
            // oneself, and users elsewhere are marked red.
            if (line4.equals(currentMapId)) {    //same map id is not shown in color.mydarkerred
                line1View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.lightgrey));
            } else {
                line1View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.mydarkerred));
            }
        }
        line2View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));
        line3View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));
        line4View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));
        line5View.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.transparent));

        marker.setIcon(BitmapDescriptors.fromBitmap(loadingDialog.createBitmap()));
        // An anchor y above 1 puts the bitmap's bottom edge a little above the marker position.
        marker.setAnchor(0.5f, 1.1f);

    }
    private void initUserMarkers(){

        // The color map is created only once. Later calls keep the existing entries.
        if(colorMap!=null) {
            return;
        }
        colorMap=new HashMap();
    }


    private static void onDialogCancel(DialogInterface dialog, int which) {

        dialog.dismiss();
    }

    /**
     * Switches the base map and keeps at most one tile overlay by removing the previous one first.
     * Returns false when there is no map, offline maps are not available, or no tile URL could be
     * built.
     */
    private boolean changeMapType(String type) {

        if (googleMap == null) {
            return false;
        }
        Log.d("Hello", "change map type to:" + type);
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
        String sinica_usage_policy = getString(R.string.defaultTag);
        String [] regions = new String []{"a","b"};
        String region = regions[(int)Math.random()];
        String tile_usage_policy = getString(R.string.tile_usage_policy);         //set policy as copyright;
        String [] gt_regions = new String []{"mt0", "mt1", "mt2", "mt3"};
        String gt_region = gt_regions[(int)Math.random()];   //we have only 4 servers for tiles
        String tilesUrl = "";
        switch (type) {
            case "Google_Map":
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                tile_usage_policy="";
                break;
            case "Google_SatelliteMap":
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                tile_usage_policy="";
                break;
            case "Google_Terrain":
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                tile_usage_policy="";
                break;
            case "Google_Traffic":
                tilesUrl = String.format("https://%s.google.com/vt?&src=app&x={$x}&y={$y}&z={$z}&lyrs=m,traffic&style=15", gt_region);
                tile_usage_policy="";  //no policy info for google traffic program;
                break;
            case "NoMap":
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                tile_usage_policy="";
                break;
            default:
                break;
        }
        TextView tv = (TextView) findViewById(R.id.button_map);
        // The first four layer names are built-in map types and need no overlay. A type missing
        // from layerNames gives -1 and also ends here.
        if (Arrays.asList(layerNames.keySet().toArray()).indexOf(type) < 4) {
            lastMapType = googleMap.getMapType();
            tv.setText(tile_usage_policy);
            return true;
        }
        TileSource tileProvider = null;
        // Restores the last built-in map type so the tile overlay at zIndex -1 is drawn over a
        // known base.
        googleMap.setMapType(lastMapType);
        if (type.equals("offlinemap")) {

            if (!layerNames.containsKey("offlinemap")) {
                return false;
            }
            //only create one base file for xmlRenderTheme
            if (dataStore == null) {
                File[] mapFiles=(File[]) selectedIds.toArray(new File[]{});

                RenderThemeSource xmlRenderTheme = null;
                try {
                    if (useExternalTheme && !externalThemePath.isEmpty()) {
                        Uri externalThemeFile;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            externalThemeFile = FileProvider.getUriForFile(this, "cc.garlaro.garlaro11.fileprovider", new File(externalThemePath));
                        } else {
                            externalThemeFile = Uri.fromFile(new File(externalThemePath));
                        }
                        ContentResolver contentResolver = getContentResolver();
                        xmlRenderTheme = new UriThemeSource(contentResolver, externalThemeFile);
                    } else {
                        AssetManager assetManager = this.getAssets();
                        xmlRenderTheme = new AssetThemeSource(assetManager, "", "default.xml");
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "new xmlRenderTheme IO error", Toast.LENGTH_SHORT).show();
                    Objects.requireNonNull(e.getMessage());
                    Log.d("Hello", e.getMessage());
                }
                TileRenderConfig options = loadTileSource();
                // followingLocation guards SelectionState.initialize so it runs only once per
                // activity.
                if (!followingLocation) {
                    SelectionState.initialize(getApplication());
                    followingLocation = true;
                }
                dataStore = SelectionState.create(mapFiles, xmlRenderTheme, "default", options, Locale.getDefault().getLanguage());
            }
            tileProvider = new BitmapTileProvider(dataStore);

        }
        else {
            if (metadataMap != null && metadataMap.containsKey(type)) {
                JSONObject layer = (JSONObject) metadataMap.get(type);
                if (layer != null) {
                    try {
                        String tileserver = layer.getString("ts");
                        if (tileserver.equals("sinica")) {
                            tilesUrl = String.format("https://gis.sinica.edu.tw/tileserver/file-exists.php?img=%s-%s-{$z}-{$x}-{$y}", layer.getString("id"), layer.getString("type"));
                            tile_usage_policy = sinica_usage_policy;
                        } else if (tileserver.equals("OSM")) {
                            tilesUrl = String.format("https://%s.tile.thunderforest.com/%s/{$z}/{$x}/{$y}.png?apikey=%s", region, layer.getString("layer"), getString(R.string.tileserver_key));
                            tile_usage_policy = getString(R.string.tile_usage_policy);
                        }
                    } catch (JSONException jsonException) {
                        Objects.requireNonNull(jsonException.getMessage());
                        Log.d("Hello", jsonException.getMessage());
                    }
                }
            }
            if (tilesUrl.isEmpty() ) {
                ToastHelper.makeStyledToast(this, getString(R.string.invalidTileSource), Toast.LENGTH_SHORT).show();
                return false;
            }
            // 256x256 tiles, with {$x}, {$y} and {$z} filled in per tile request.
            tileProvider = new TemplateTileSource(256,256,tilesUrl);
        }

        TileLayerOptions tileOptions = new TileLayerOptions().tileProvider(tileProvider);
        tileOptions.zIndex(-1);
        tileOptions.transparency(tileTransparency);
        tileOverlay = googleMap.addTileOverlay(tileOptions);
        tv.setText(tile_usage_policy);
        return true;
    }

    /**
     * Expects "lat,lon", and any extra fields are ignored. "25.03,121.56" gives LatLng(25.03,
     * 121.56). Fewer than two parts or an unparsable number gives null.
     */
    private LatLng parseLatLng(String args) {
        String[] temp = args.split(",");
        if (temp.length > 1) {
            try {
                double lat = Double.parseDouble(temp[0]);
                double lon = Double.parseDouble(temp[1]);
                LatLng latLng = new LatLng(lat, lon);
                return latLng;
            } catch (Exception e) {
                Objects.requireNonNull(e.getMessage());
                Log.d("Hello", e.getMessage());
            }
        }
        return null;

    }

    private Uri createPhotoUri() {
        File dest = DirectoryUtils.getPublicDirectory("DCIM/Camera");
        if (dest == null) {
            return null;
        }
        String datestring = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The "_garlaro" suffix is added only on API 29 to 32. Other versions use the bare
        // timestamp name.
        String post_fix = String.format("%s%s", datestring, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? (Build.VERSION.SDK_INT < 33 ? "_garlaro" : "") : "");
        File photoFile = new File(dest, post_fix + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        } else {
            return Uri.fromFile(photoFile);
        }

    }

    static abstract class ToastHelper  {
        static Toast makeToast(Context context, int stringID, int timeLen) {
            return makeStyledToast(context, context.getString(stringID), timeLen);
        }

        static Toast makeStyledToast(Context context, String text, int timeLen) {

            // On newer Android versions a plain text toast has no view, so the restyling applies
            // only when getView returns one.
            Toast toast=Toast.makeText(context,text, timeLen );
            View toastView = toast.getView();
            if (toastView!=null) {
                toastView.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);   //these two lines restyle the toast colors
                TextView textView = (TextView) toastView.findViewById(android.R.id.message);
                textView.setTextColor(Color.WHITE);
            }
            return toast;
        }
    }

    private void submitPointerDialog(View view, AlertDialog alertDialog, KmlOverlay marker, EditText txtTitle, String default_description, boolean onlineMode, String txtLat, String txtLon, int timestamp, EditText txtDesc, Element placemark, float anchor_x, float anchor_y,boolean isMyself,View markerView) {

        CheckBox delete_pointer = view.findViewById(R.id.delete_pointer);
        // A checked delete box opens the item options instead of saving anything.
        if (delete_pointer.isChecked()) {
            alertDialog.dismiss();
            showItemOptions(marker);
        } else {
            String title = txtTitle.length() == 0 ? default_description : txtTitle.getText().toString();
            RadioGroup colorSelect = (RadioGroup) view.findViewById(R.id.pointer_color);
            int selected_id = colorSelect.getCheckedRadioButtonId();
            // The pointer_update radio button chooses between updating the pointer and removing
            // it, both online and offline.
            boolean update = selected_id == R.id.pointer_update;
            if (onlineMode) {
                Map params = new HashMap<String, String>();
                if (update) {
                    params.put("lat", txtLat);
                    params.put("lon", txtLon);
                    params.put("timestamp", timestamp);
                    params.put("title", title);
                    params.put("desc", txtDesc.getText().toString());
                    httpClient.post(
                            "https://server.example/garlaro/locationsrv/updateCustomPointer",
                            params,
                            JSONObject.class,
                            new UpdatePointerCallback(this, placemark, title, txtDesc, timestamp)
                    );
                } else {
                    params.put("guid", guid);
                    params.put("uid", userId);
                    params.put("lat", txtLat);
                    params.put("lon", txtLon);
                    params.put("timestamp", timestamp);
                    httpClient.post(
                            "https://server.example/garlaro/locationsrv/removeCustomPointer",
                            params,
                            JSONObject.class,
                            new RemovePointerCallback(this, placemark, title, txtDesc, timestamp)
                    );
                }
            } else {
                updateMarkerLabel(timestamp, title, txtDesc.getText().toString(), update);
                // The dialog timestamp is in seconds. It is widened to long before scaling to
                // milliseconds, e.g. 1,700,000,000 becomes 1,700,000,000,000, which would overflow
                // an int.
                long unix_timestamp = timestamp * 1000L;
                addCustomPointer(title, txtDesc.getText().toString(), unix_timestamp, marker.getPosition(), anchor_x, anchor_y, isMyself, update, this.userId, this.userName,placemark);
            }
            alertDialog.dismiss();
        }
    }

    private void updateOptionsMenu() {
        refreshMenuState();
        if (optionsMenu == null) {
            return;
        }
        // Without edit rights every item in menuItemIds is hidden and none is shown.
        if (!canEdit) {
            for (Integer option:menuItemIds) {
                optionsMenu.findItem(option).setVisible(false);
            }
            return;
        }
        for (Integer option:menuItemIds) {
            if (option == R.id.app_baseDirectory) {
                updateMenuItems();
                continue;
            }
            if (option == R.id.clipkml) {
                // The clip item is shown only when there are cached points.
                if(cachedPoints ==null || cachedPoints.isEmpty()) {
                    continue;
                }
                optionsMenu.findItem(option).setVisible(true);
                continue;
            }
            if (option == R.id.action_filechooser) {
                updateMenuVisibility(null);
                continue;
            }
            // Items also listed in menuItemIds2 need an app directory and stay as they are without
            // one.
            if (appDirectory == null && Arrays.asList(menuItemIds2).contains(option)) {
                continue;
            }
            optionsMenu.findItem(option).setVisible(true);
        }

    }

    public static void onCustomPointerDialogClick(MapsActivity2 activity, AlertDialog alertDialog, View view, KmlOverlay marker, EditText txtTitle, String default_description, boolean onlineMode, String txtLat, String txtLon, int timestamp, EditText txtDesc, Element placemark, float anchor_x, float anchor_y, boolean isMyself, DialogInterface dialog) {
        activity.attachSaveListener(
                alertDialog,
                view,
                marker,
                txtTitle,
                default_description,
                onlineMode,
                txtLat,
                txtLon,
                timestamp,
                txtDesc,
                placemark,
                anchor_x,
                anchor_y,
                isMyself,
                dialog
        );
    }

    private KmlLayerToggle parseDocumentToLayer(Document dom) {

        InputStream stream = ObreDorConverter.toInputStream(dom);
        return loadKmlStream(stream);
    }

    /**
     * Returns null for a null URI or one without a scheme. Otherwise it may still return null if
     * neither the query nor the path yields a name.
     */
    private String getDisplayName( Uri uri) {
        String result = null;
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        // 1. Try to query the ContentResolver (Standard for content:// URIs)
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        result = cursor.getString(nameIndex);
                    }
                }
            }
        }

        // 2. Manual fallback (For file:// URIs or if query failed)
        if (result == null && uri.getPath() != null) {
            result = uri.getPath();
            // Cut off the directory path, keep only filename
            int cut = result.lastIndexOf(File.separator);
            // For "/maps/area.zip" this keeps "area.zip".
            if (cut != -1 && result.length() > 1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

}
