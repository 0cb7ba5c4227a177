package cc.garlaro.garlaro11;

import mbtiles.MbtilesDatabase;
import app.elevation.ListAdapter;
import app.elevation.MapProvider;
import app.elevation.MapStateListener;
import app.obredor.DirectoryUtils;
import maps.MapCallback;
import http.RequestClient;
import request.LoginCallback;
import request.LoginResponse;
import result.ActivityLauncher;
import app.tiles.SelectionState;
import android.content.Context;
import android.graphics.PorterDuff;
import android.location.Location;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MapsActivity2 extends AppCompatActivity implements MapCallback, MapStateListener {
    private String[] mapChoices;
    private String[] mapKeys;
    ListAdapter mapAdapter;
    ListAdapter listAdapter;
    int looping;
    private Set pendingLoaders;
    private String defaultLayerName = "Google_Map";
    private boolean serviceBound = false;
    Location lastLocation = null;
    SelectionState dataStore = null;
    MbtilesDatabase tileOverlay = null;
    DocumentBuilder documentBuilder = null;
    Document mapDocument = null;
    File appDirectory = null;
    MapProvider touchOverlay = null;
    int retryCount = 1;
    private HashMap metadataMap = null;
    private ArrayList itemList2 = null;
    private boolean autoCenter = true;
    Menu optionsMenu = null;
    RequestClient httpClient = null;
    LinkedHashMap layerNames = null;
    private Snackbar snackbar = null;
    private boolean mapReady = false;
    private HashMap colorMap = null;
    private int selectedWeatherIndex = -1;
    private final ActivityLauncher permissionLauncher;
    private final ActivityLauncher filePickerLauncher;
    private final ActivityLauncher dirPicker;

    abstract static class ToastHelper {
        static Toast makeToast(Context context, int messageId, int duration) {
            return makeStyledToast(context, context.getString(messageId), duration);
        }

        static Toast makeStyledToast(Context context, String message, int duration) {
            Toast toast = Toast.makeText(context, message, duration);
            View view = toast.getView();
            // Toast.getView() can return null. In that case the toast keeps its default look.
            if (view != null) {
                // -16777216 is opaque black and -1 is white, giving white text on a black
                // background.
                view.getBackground().setColorFilter(-16777216, PorterDuff.Mode.SRC_IN);
                TextView textView = view.findViewById(android.R.id.message);
                textView.setTextColor(-1);
            }
            return toast;
        }
    }

    private void showMenuItem() {
        Menu menu = optionsMenu;
        // The options menu is null until it has been created, and the call is skipped in that
        // case.
        if (menu != null) {
            menu.findItem(R.id.action_poi).setVisible(true);
        }
    }

    /**
     * Fetches service.json and refreshes only the sections present in it: OnlineMaps,
     * OfflineMapLinks and Weather. The dialog or layer action picked by initialLayer runs after
     * parsing, even if parsing stopped partway.
     */
    private void loadServiceJson(final int initialLayer) {
        httpClient.fetch("https://" + getString(R.string.google_site) + getString(R.string.website)
                        + File.separator + "js" + File.separator + "service.json",
                null, JSONObject.class, new LoginCallback() {
                    @Override
                    public void onResponse(String url, Object result, LoginResponse response) {
                        JSONObject jsonObject = (JSONObject) result;
                        if (jsonObject != null) {
                            try {
                                String packageName = getPackageName();
                                if (jsonObject.has("OnlineMaps")) {
                                    // Only ids that have a "prefix_<id>" string resource are kept.
                                    // Others are skipped, so metadataMap only holds layers that
                                    // have a display name.
                                    metadataMap.clear();
                                    JSONObject mapsObject = jsonObject.getJSONObject("OnlineMaps");
                                    if (mapsObject.length() > 0) {
                                        Iterator<String> keys = mapsObject.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            JSONObject mapJson = mapsObject.getJSONObject(key);
                                            String mapId = mapJson.getString("id");
                                            String mapPrefix = "prefix_" + mapId;
                                            int idRes = getResources().getIdentifier(mapPrefix, "string", packageName);
                                            if (idRes != 0) {
                                                // Entries in layerNames are keyed by id, so a
                                                // repeated id replaces its earlier name.
                                                layerNames.put(mapId, getString(idRes));
                                                metadataMap.put(mapId, mapJson);
                                            }
                                        }
                                    }
                                }

                                if (jsonObject.has("OfflineMapLinks")) {
                                    itemList2.clear();
                                    JSONArray linksArray = jsonObject.getJSONArray("OfflineMapLinks");
                                    for (int i = 0; i < linksArray.length(); i++) {
                                        JSONObject linkJson = (JSONObject) linksArray.get(i);
                                        String itemName = linkJson.optString("ItemName", "");
                                        // "{key}" names are replaced by the localized string "prefix_key"
                                        if (itemName.startsWith("{") && itemName.endsWith("}") && itemName.length() > 2) {
                                            // The length check keeps "{}" out, so the key is never
                                            // empty.
                                            String key = itemName.substring(1, itemName.length() - 1);
                                            String prefixKey = "prefix_" + key;
                                            int idRes = getResources().getIdentifier(prefixKey, "string", packageName);
                                            // Without a matching resource, the item keeps its
                                            // braced name.
                                            if (idRes != 0) {
                                                linkJson.put("ItemName", getString(idRes));
                                            }
                                        }
                                        itemList2.add(linkJson);
                                    }
                                    listAdapter.notifyDataSetChanged();
                                }

                                if (jsonObject.has("Weather")) {
                                    colorMap.clear();
                                    JSONObject weatherObject = jsonObject.getJSONObject("Weather");
                                    if (weatherObject.length() > 0) {
                                        Iterator<String> keys = weatherObject.keys();
                                        // One extra slot holds the trailing "none" choice. Keys
                                        // without a resource are skipped, so later slots can stay
                                        // null. For example, with 3 keys and 2 resources, slot 2
                                        // is "none" and slot 3 is null.
                                        mapChoices = new String[weatherObject.length() + 1];
                                        mapKeys = new String[weatherObject.length() + 1];
                                        int index = 0;
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String prefixKey = "prefix_weather_" + key;
                                            int idRes = getResources().getIdentifier(prefixKey, "string", packageName);
                                            if (idRes != 0) {
                                                mapChoices[index] = getString(idRes);
                                                mapKeys[index] = key;
                                                colorMap.put(key, weatherObject.getJSONObject(key));
                                                index++;
                                            }
                                        }
                                        // If no key had a resource, no "none" entry is added and
                                        // selectedWeatherIndex keeps its previous value.
                                        if (index > 0) {
                                            mapChoices[index] = getString(R.string.none);
                                            mapKeys[index] = "none";
                                            colorMap.put("none", new JSONObject());
                                            // The default selection is the "none" entry at the
                                            // end.
                                            selectedWeatherIndex = index;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A parse error ends the remaining sections, but whatever was
                                // already stored is kept and the dialog below still runs.
                                Log.d("Hello", e.getMessage());
                            }
                            // Dialogs and map changes must run on the UI thread.
                            runOnUiThread(() -> {
                                // Values other than 0 to 3 do nothing.
                                switch (initialLayer) {
                                    case 0:
                                        showMapTypeDialog();
                                        break;
                                    case 1:
                                        showMapListDialog();
                                        break;
                                    case 2:
                                        showStyleChooser();
                                        break;
                                    case 3:
                                        // The saved default layer is applied only if the service
                                        // lists it. If switching fails, the default falls back to
                                        // "Google_Map".
                                        if (metadataMap.containsKey(defaultLayerName)
                                                && !changeMapType(defaultLayerName)) {
                                            defaultLayerName = "Google_Map";
                                        }
                                        break;
                                }
                            });
                        } else {
                            // A null result shows no dialog. It only counts the failed attempt.
                            retryCount++;
                        }
                    }
                });
    }

    /**
     * Shows duration, distance, ascent and descent of the last recorded track. This needs
     * appDirectory, documentBuilder and an existing or creatable gpx directory.
     */
    private void updateGpxSnackbar() {
        if (appDirectory != null && documentBuilder != null) {
            if (DirectoryUtils.makeDirectory(appDirectory, getString(R.string.dir_gpx)) == null) {
                Log.d("Hello", "Can't make gpx directory");
                return;
            }

            String lastRecord = findLastRecord();
            // An empty path means there is no recorded track, so no snackbar is shown.
            if (!lastRecord.isEmpty()) {
                Document doc = null;
                try {
                    FileReader reader = new FileReader(lastRecord);
                    InputSource inputSource = new InputSource(reader);
                    doc = documentBuilder.parse(inputSource);
                } catch (Exception e) {
                    // If parsing fails, doc stays null and no snackbar appears.
                    Log.d("Hello", e.getMessage());
                }


                if (doc != null && doc.getDocumentElement() != null) {
                    NodeList metadataNodes = doc.getDocumentElement().getElementsByTagName("metadata");
                    long totalTime = 0;
                    int totalDistance = 0;
                    int totalAscent = 0;
                    int totalDescent = 0;
                    if (metadataNodes.getLength() > 0) {
                        Element metadata = (Element) metadataNodes.item(0);
                        NodeList descNodes = metadata.getElementsByTagName("desc");
                        if (descNodes.getLength() > 0) {
                            Node descNode = descNodes.item(0);
                            String desc = descNode.getTextContent().trim();
                            if (!desc.isEmpty()) {
                                // space-separated: time at 5, distance at 6, ascent at 10, descent at 11
                                String[] parts = desc.split(" ");
                                // Only descriptions starting with "GARLARO" are read. Otherwise
                                // all totals stay 0.
                                if (parts[0].equals("GARLARO")) {
                                    try {
                                        // The length checks keep each index in bounds. A short
                                        // description fills only time and distance.
                                        if (parts.length > 6) {
                                            totalTime = Integer.parseInt(parts[5]);
                                            totalDistance = Integer.parseInt(parts[6]);
                                        }
                                        if (parts.length > 11) {
                                            totalAscent = Integer.parseInt(parts[10]);
                                            totalDescent = Integer.parseInt(parts[11]);
                                        }
                                    } catch (NumberFormatException e) {
                                        Log.d("Hello", e.getMessage());
                                    }
                                }
                            }
                        }
                    }

                    String distanceStr = formatDistance(totalDistance, getString(R.string.meter),
                            getString(R.string.kilometer));
                    String timeStr = formatDuration(totalTime);
                    // An empty duration string is shown as "0".
                    String message = "" + getString(R.string.duration) + ":"
                            + (timeStr.isEmpty() ? "0" : timeStr)
                            + " " + getString(R.string.distance) + ":" + distanceStr + " "
                            + getString(R.string.ascent)
                            + ":" + totalAscent + getString(R.string.meter) + " " + getString(R.string.descent)
                            + ":"
                            + totalDescent + getString(R.string.meter);
                    // An already visible snackbar is updated in place, so repeated calls don't
                    // stack new ones.
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.setText(message);
                    } else {
                        // -2 is Snackbar.LENGTH_INDEFINITE, so the snackbar stays until it is
                        // replaced or dismissed.
                        snackbar = Snackbar.make(touchOverlay, message, -2);
                        snackbar.show();
                    }
                    // Empty text with a null listener hides any action left from an earlier use of
                    // this snackbar.
                    snackbar.setAction("", null);
                }
            }
        }
    }

    /**
     * readLine drops line terminators, so the lines are joined with no separators. An empty
     * resource writes no file and returns false, as does any I/O error.
     */
    private boolean copyRawResourceToFile(File destFile) {
        InputStream in = getResources().openRawResource(R.raw.terms_of_service);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder content = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            if (content.length() > 0) {
                FileWriter writer = new FileWriter(destFile);
                writer.write(content.toString());
                writer.close();
                return true;
            }
        } catch (Exception e) {
            Log.d("Hello", e.getMessage());
        }
        return false;
    }

    /**
     * Converts decimal degrees to "deg/1,min/1,sec/1" rational form. For example, 48.5 becomes
     * "48:30:0" and then "48/1,30/1,0/1". Fractional seconds stay inside the seconds part, and a
     * negative input keeps its sign on the degrees.
     */
    private String toDms(double coordinate) {
        String dms = Location.convert(coordinate, 2);
        String[] parts = dms.split(":");
        return parts[0] + "/1," + parts[1] + "/1," + parts[2] + "/1";
    }

    /**
     * dialogView is not used, and only the dialog is dismissed.
     */
    private static void dismissDialog(AlertDialog dialog, View dialogView) {
        dialog.dismiss();
    }

    private void onSaveDialogClick(View dialogRoot, EditText firstField, AlertDialog dialog, boolean defaultSave,
                                   View coordsView) {
        EditText secondField = dialogRoot.findViewById(R.id.editText2);
        String text1 = firstField.getText().toString();
        String text2 = secondField.getText().toString();
        // Both fields are required. The dialog stays open on an empty field so the user can
        // correct it.
        if (!text1.isEmpty() && !text2.isEmpty()) {
            dialog.dismiss();
            login(text1, text2, defaultSave);
        } else {
            // 0 is Toast.LENGTH_SHORT.
            ToastHelper.makeStyledToast(this, getString(R.string.error_empty_text), 0).show();
        }
    }

    private void updateElementById(String elementId, String layer, String mapImagePath) {
        if (mapDocument != null && mapDocument.getDocumentElement() != null) {
            // getElementById only finds elements whose attribute is declared as an ID type.
            // Otherwise it returns null and nothing is loaded.
            Element element = mapDocument.getElementById(elementId);
            if (element != null) {
                loadMapOverlay(element, layer, mapImagePath);
            }
        }
    }

}
