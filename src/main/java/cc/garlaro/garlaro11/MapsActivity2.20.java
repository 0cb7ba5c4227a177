package cc.garlaro.garlaro11;

import markers.KmlOverlay;
import markers.MarkerOptions;
import maps.CameraUpdateFactory;
import maps.MapCallback;
import maps.MapController;
import app.elevation.ListAdapter;
import app.elevation.MapStateListener;
import client.RequestClient;
import launcher.ActivityLauncher;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MapsActivity2 extends androidx.appcompat.app.AppCompatActivity implements MapCallback, MapStateListener {

    LatLngBounds bounds;
    int layerFlags;
    HashMap oUserMarkersArray;
    private HashMap markerKeys;
    ListAdapter overlayManager;
    private SparseArray oTopicMarkersArray;
    private HashMap markerTopicIds;
    int status;
    MapController googleMap = null;
    private String lastTopicId = "";
    private boolean serviceBound = false;
    Location lastLocation = null;
    private KmlOverlay selectedMarker = null;
    Document mapDocument = null;
    private boolean canEdit = false;
    String userId = "";
    MySupportMapFragment mapFragment = null;
    int retryCount = 1;
    boolean showTopics = true;
    boolean showUsers = true;
    RequestClient httpClient = null;
    private boolean loaded = false;
    String guid = "noset";
    private final ActivityLauncher dirPicker;
    private final ActivityLauncher resultLauncher;
    private final ActivityLauncher requestLauncher;

    abstract static class ToastHelper {

        /**
         * Looks up the string resource and then styles the toast the same way as makeStyledToast.
         */
        static Toast makeToast(Context context, int stringId, int duration) {
            return makeStyledToast(context, (String) context.getString(stringId), duration);
        }

        static Toast makeStyledToast(Context context, String content, int duration) {
            Toast toast = Toast.makeText(context, (CharSequence) content, duration);
            View v = toast.getView();
            // getView returns null for text toasts on newer Android versions. In that case the
            // default styling is kept.
            if (v != null) {
                v.getBackground().setColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);
                ((TextView) v.findViewById(android.R.id.message)).setTextColor(0xFFFFFFFF);
            }
            return toast;
        }
    }

    public void refreshTopics(final JSONObject nearbies) {
        int removeIndex;
        JSONObject topicMarker;
        Boolean isUpdated = false;

        // remove the topic markers that are no longer nearby
        for (removeIndex = oTopicMarkersArray.size() - 1; removeIndex >= 0; removeIndex--) {
            if (nearbies.has("" + oTopicMarkersArray.keyAt(removeIndex))) continue;
            topicMarker = (JSONObject) oTopicMarkersArray.valueAt(removeIndex);
            boolean isSameTopic;
            // A null entry is skipped and stays in the array, so it is checked again on every
            // refresh.
            if (topicMarker == null) {
                Log.d("Hello", "refresh topics but meet an invalid TopicMarker");
                continue;
            }
            try {
                KmlOverlay marker = (KmlOverlay) topicMarker.get("marker");
                markerTopicIds.remove(marker);
                // Clears the selection when the selected marker is the one leaving the map, so
                // nothing keeps pointing at a removed marker.
                if (selectedMarker != null) {
                    isSameTopic = selectedMarker.getId().equals(marker.getId());
                    if (isSameTopic) {
                        selectedMarker = null;
                    }
                }
                marker.remove();
            } catch (JSONException e) {
                String errMessage = e.getMessage();
                Objects.requireNonNull(errMessage);
                Log.d("Hello", errMessage);
            }
            // The entry is dropped even when reading its marker failed, so a broken entry does not
            // survive into the add loop.
            oTopicMarkersArray.removeAt(removeIndex);
        }

        for (Iterator<String> it = nearbies.keys(); it.hasNext(); ) {
            String topicIdStr = it.next();
            // Topic keys must be decimal integers, because they index the SparseArray.
            int topicId = Integer.parseInt(topicIdStr);
            try {
                JSONObject topic = nearbies.getJSONObject(topicIdStr);
                topicMarker = (JSONObject) oTopicMarkersArray.get(topicId);
                boolean needAddMarker = topicMarker == null;

                isUpdated = isUpdated || needAddMarker;
                Log.d("Hello", "nearby topic key:" + topicIdStr);
                if (!needAddMarker) {
                    // A known topic is refreshed only when last_activity is present and differs
                    // from the stored value. A null last_activity always forces a refresh.
                    if (!topic.isNull("last_activity")) {
                        // Update topic only if last activity changed
                        if (topic.getInt("last_activity") == topicMarker.getInt("last_activity"))
                            continue;
                    }
                }

                String name = topic.isNull("name") ? "" : topic.getString("name");
                String lastMessage = topic.isNull("last_message") ? "" : topic.getString("last_message");
                // Messages are keyed by their time. A topic without a time stores its message
                // under 0.
                int msgSeq = topic.isNull("last_message_time") ? 0 : topic.getInt("last_message_time");

                LatLng location = new LatLng(topic.getDouble("lat"), topic.getDouble("lng"));
                KmlOverlay topicMarkerMap = null;
                SparseArray<String> msgs = null;
                int style = 1;
                if (needAddMarker) {
                    MarkerOptions markerOptions = new MarkerOptions().position(location).title(name);
                    topicMarkerMap = googleMap.addMarker(markerOptions);

                    if (topicMarkerMap != null) {
                        topicMarkerMap.setVisible(showTopics);
                        markerTopicIds.put(topicMarkerMap, topicId);

                        topicMarker = new JSONObject();
                        try {
                            topicMarker.put("name", name);
                            topicMarker.put("lat", topic.getDouble("lat"));
                            topicMarker.put("lng", topic.getDouble("lng"));
                            int ele = topic.isNull("ele") ? 0 : topic.getInt("ele");
                            // An elevation of 0 is treated as absent and is not stored.
                            if ((ele != 0))
                                topicMarker.put("ele", ele);
                            String desc = topic.isNull("ds") ? "" : topic.getString("ds");
                            if (!desc.isEmpty()) {
                                // The non-greedy pattern removes each tag on its own, so
                                // "<b>Hi</b> there" becomes "Hi there" and the text between tags
                                // is kept.
                                desc = desc.replaceAll("<.*?>", "");
                                desc = desc.replaceAll("&mdash;", "—");
                                topicMarker.put("ds", desc);
                            }
                            String logo = "";
                            if (topic.has("logo") && !topic.getString("logo").isEmpty()) {
                                logo = topic.getString("logo");
                                topicMarker.put("logo", logo);
                            }
                            if (!topic.isNull("feedurl"))
                                if (!topic.getString("feedurl").isEmpty())
                                    topicMarker.put("feedurl", topic.getString("feedurl"));
                            if (!topic.isNull("website"))
                                if (!topic.getString("website").isEmpty())
                                    topicMarker.put("website", topic.getString("website"));
                            if (!topic.isNull("fbpageid"))
                                if (!topic.getString("fbpageid").isEmpty())
                                    topicMarker.put("fbpageid", topic.getString("fbpageid"));

                            topicMarkerMap.setTitle(name);

                            if (!desc.isEmpty() || !logo.isEmpty())
                                topicMarkerMap.setSnippet(desc + (logo.isEmpty() ? "" : "<img src='" + logo + "'>"));
                            topicMarker.put("marker", topicMarkerMap);
                            msgs = new SparseArray<>();
                            topicMarker.put("msgs", msgs);

                            if (!topic.isNull("last_activity"))
                                topicMarker.put("last_activity", topic.getInt("last_activity"));
                            // 17 is 0x11, which has the 0x10 bit set, so later refreshes of this
                            // topic also update its card.
                            style = 17;
                            topicMarker.put("style", style);

                            oTopicMarkersArray.put(topicId, topicMarker);
                        } catch (JSONException e) {
                            String errMessage = e.getMessage();
                            Objects.requireNonNull(errMessage);
                            Log.d("Hello", errMessage);
                        }
                    }
                } else {
                    try {
                        topicMarkerMap = (KmlOverlay) topicMarker.get("marker");
                        msgs = (SparseArray<String>) topicMarker.get("msgs");
                        // Entries without a stored style fall back to 1, which has neither bit 8
                        // nor bit 16 set, so their card is not redrawn on update.
                        style = topicMarker.has("style") ? topicMarker.getInt("style") : 1;
                    } catch (JSONException e) {
                        String errMessage = e.getMessage();
                        Objects.requireNonNull(errMessage);
                        Log.d("Hello", errMessage);
                    }
                }
                if (msgs != null && !lastMessage.isEmpty()) {
                    // A message already stored under the same time is not replaced, so repeated
                    // polls do not duplicate it.
                    if (msgs.get(msgSeq) == null) {
                        Log.d("Hello", "topic new message");
                        msgs.put(msgSeq, lastMessage);
                    }
                }
                // The card is redrawn for new markers, or when the stored style has bit 8 or bit
                // 16 set.
                if (topicMarkerMap != null &&
                        (needAddMarker ||
                                (style & 8) == 8 ||
                                (style & 0x10) == 16))
                    updateTopicCard(topicMarkerMap);
            } catch (JSONException e) {
                String errMessage = e.getMessage();
                Objects.requireNonNull(errMessage);
                Log.d("Hello", errMessage);
            }
        }
    }

    public void showEditDialog(boolean save) {
        // While retries remain, the network state is refreshed first, and the dialog opens only if
        // editing is then allowed. With retryCount at 0 or below, this check is skipped.
        if (retryCount > 0) {
            updateNetworkState(true);
            if (!canEdit) return;
        }

        final LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog, (ViewGroup) findViewById(2131230939));
        final EditText editText = v.findViewById(R.id.username);
        // "-1" stands for no user yet and is shown as an empty field.
        editText.setText(userId.equals("-1") ? "" : userId);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .o(2131820742, null)
                .l(2131820743, null)
                .s(R.string.username)
                .u(v)
                .a();

        // Buttons are wired in the show listener, once the dialog's views exist.
        dialog.setOnShowListener(d -> setupDialogButtons(dialog, v, editText, save, d));
        dialog.show();
    }

    public void refreshUsers(final JSONObject nearbies) {
        JSONObject userMarker;
        String id;
        if (googleMap == null) return;

        //remove the old UserMarker
        for (Iterator<String> it = oUserMarkersArray.keySet().iterator(); it.hasNext(); ) {
            id = it.next();
            // The entry under this device's own guid is never removed, even if the server leaves
            // it out.
            if (id.equals(guid)) continue;
            if (nearbies.has(id)) continue;

            userMarker = (JSONObject) oUserMarkersArray.get(id);
            // A null entry is left in the map rather than removed.
            if (userMarker == null) {
                Log.d("Hello", "refresh nb but meet an invalid UserMarker:" + id);
                continue;
            }

            try {
                KmlOverlay marker = (KmlOverlay) userMarker.get("marker");
                markerKeys.remove(marker);
                marker.remove();
            } catch (JSONException e) {
                String errMessage = e.getMessage();
                Objects.requireNonNull(errMessage);
                Log.d("Hello", errMessage);
            }
            // Removing through the iterator avoids a ConcurrentModificationException on the map
            // being walked.
            it.remove();
        }

        // Add new user markers, or update the known ones and their last message
        JSONObject info;
        KmlOverlay oMarker;
        JSONObject uInfo = null;
        boolean needAddMarker;
        SparseArray<String> oMsg;
        boolean isUpdated = false;
        Location uLocation = null;
        SparseArray<String> oNewMsgs = new SparseArray<>();
        for (Iterator<String> iterator = nearbies.keys(); iterator.hasNext(); ) {
            id = iterator.next();
            oMarker = null;
            oMsg = null;

            try {
                info = nearbies.getJSONObject(id);
                String title;
                String username;
                userMarker = (JSONObject) oUserMarkersArray.get(id);
                needAddMarker = userMarker == null;
                isUpdated = isUpdated || needAddMarker;

                // uInfo is read only for known users. New users have no stored activity.
                if (!needAddMarker) uInfo = userMarker.getJSONObject("activity");
                Log.d("Hello", "nearby user key:" + id);
                if (!needAddMarker) {
                    // Update user only if last activity changed
                    if (info.getInt("last_activity") == uInfo.getInt("last_activity"))
                        continue;
                }
                int userId = info.isNull("user_id") ? 0 : info.getInt("user_id");
                username = info.isNull("username") ? "" : info.getString("username");
                if (username.isEmpty()) {
                    title = getString(R.string.nature_lover);
                } else {
                    // A username without a positive user_id is marked as unverified, e.g. "ann"
                    // with user_id 0 becomes "ann?". An empty username uses the nature_lover
                    // string.
                    title = username + (userId > 0 ? "" : "?");
                }
                String lastMessage = info.isNull("last_message") ? "" : info.getString("last_message");
                // last_message_time is required, unlike for topics. A missing value skips the
                // user.
                int msgSeq = info.getInt("last_message_time");
                double lat = info.getDouble("lat");
                double lon = info.getDouble("lon");
                LatLng location = new LatLng(lat, lon);

                if (needAddMarker) {
                    MarkerOptions markerOptions = new MarkerOptions().position(location).title(title);
                    oMarker = googleMap.addMarker(markerOptions);

                    if (oMarker != null) {
                        oMarker.setVisible(showUsers);
                        markerKeys.put(oMarker, id);

                        userMarker = new JSONObject();
                        try {
                            userMarker.put("marker", oMarker);
                            oMsg = new SparseArray<>();
                            userMarker.put("msgs", oMsg);
                            userMarker.put("activity", info);
                            userMarker.put("style", 17);
                            oUserMarkersArray.put(id, userMarker);
                        } catch (JSONException e) {
                            String errMessage = e.getMessage();
                            Objects.requireNonNull(errMessage);
                            Log.d("Hello", errMessage);
                        }
                    }
                } else {
                    try {
                        oMarker = (KmlOverlay) userMarker.get("marker");
                        oMsg = (SparseArray<String>) userMarker.get("msgs");
                        userMarker.put("activity", info);
                    } catch (JSONException e) {
                        String errMessage = e.getMessage();
                        Objects.requireNonNull(errMessage);
                        Log.d("Hello", errMessage);
                    }
                }
                if (oMsg != null && !lastMessage.isEmpty()) {
                    if (oMsg.get(msgSeq) == null) {
                        Log.d("Hello", "user new message");
                        oMsg.put(msgSeq, lastMessage);
                        // Messages from users seen for the first time are stored but not
                        // announced, so opening the map does not toast old messages.
                        if (!needAddMarker) {
                            // Keyed by message time, so the toast lists messages oldest first. Two
                            // messages with the same time keep only the later one.
                            oNewMsgs.put(msgSeq, formatRelativeTime(msgSeq) + " " + title + ": " + lastMessage);
                            if (uLocation == null) {
                                uLocation = new Location("GPS");
                                uLocation.setLatitude(location.latitude);
                                uLocation.setLongitude(location.longitude);
                            }
                        }
                    }
                }
                if (oMarker != null) {
                    // A new marker already sits at its position, so only known users are moved.
                    updateUserMarkerIcon(oMarker);
                    if (!needAddMarker) {
                        oMarker.setPosition(location);
                    }
                }
            } catch (JSONException e) {
                String errMessage = e.getMessage();
                Objects.requireNonNull(errMessage);
                Log.d("Hello", errMessage);
            }
        }
        if (oNewMsgs.size() > 0) {
            StringBuilder msgs = new StringBuilder();
            int i;
            // Joins the messages without a trailing newline, e.g. three messages give "a\nb\nc".
            // The size check above guarantees at least one.
            for (i = 0; i < oNewMsgs.size() - 1; i++) {
                msgs.append(oNewMsgs.valueAt(i));
                msgs.append("\n");
            }
            msgs.append(oNewMsgs.valueAt(i));
            Toast msgsToast = ToastHelper.makeStyledToast(this, (String) msgs.toString(), Toast.LENGTH_LONG);
            msgsToast.show();
        }
    }

    public void ToggleNearby(View view) {
        Button btn = (Button) view;
        // The tag "on" means the layers are currently shown, so pressing hides them.
        boolean shouldHide = btn.getTag().equals("on");
        Drawable top = ContextCompat.getDrawable(this,
                shouldHide ? android.R.drawable.btn_star_big_off : android.R.drawable.btn_star_big_on);
        // When the icon is missing, the method returns before any layer or tag changes, so the
        // button and the map stay in step.
        if (top == null) {
            return;
        }
        // A compound drawable needs bounds before setCompoundDrawables, or it is not drawn.
        top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
        // layerFlags bits: 1 for recorded markers, 2 for topics, 8 for users and 4 for the
        // location UI. Hiding turns all of them off, whatever flags are set.
        boolean hasKML = !shouldHide && (layerFlags & 1) == 1;
        toggleRecordedMarkers(hasKML);
        toggleTopicMarkers(!shouldHide && (layerFlags & 2) == 2);
        toggleUserMarkers(!shouldHide && (layerFlags & 8) == 8);
        toggleLocationUi(!shouldHide && (layerFlags & 4) == 4);
        btn.setTag(shouldHide ? "off" : "on");
        btn.setCompoundDrawables(top, null, null, null);
        Toast toast = ToastHelper.makeStyledToast(this, getString(shouldHide ? R.string.nb_hide : R.string.nb_show) +
                getString(R.string.nb_word), Toast.LENGTH_SHORT);
        toast.show();
    }

    public void ToggleSnapMarker(View view) {
        boolean snapMark = mapFragment.isSnapMarker();
        RequestClient main = ((RequestClient) httpClient.findById(R.id.map));
        // The tint reflects the state after the toggle. The toast appears only when snapping is
        // switched on.
        main.setTint(ContextCompat.b(getBaseContext(), !snapMark ? 2131034154 : 2131034153));
        if (!snapMark)
            ToastHelper.makeStyledToast(this, getString(R.string.nb_snap),
                    Toast.LENGTH_LONG).show();
        mapFragment.setSnapMarker(!snapMark);
    }

    public void showTopicPicker() {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.maps_sublist, (ViewGroup) findViewById(2131230938));
        ListView lv = v.findViewById(R.id.topicList);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .t(getString(R.string.info_dialog_title))
                .u(v)
                .a();
        lv.setOnItemClickListener((p, c, b, i) -> onMapPicked(dialog, p, c, b, i));
        lv.setAdapter(overlayManager);
        dialog.show();
    }

    public void moveCameraToTopic(String placeId, boolean alwaysMove) {
        if (googleMap == null || placeId.isEmpty() || mapDocument == null || mapDocument.getDocumentElement() == null)
            return;
        LatLngBounds mapBounds;
        // The cached bounds are reused only for the same place. Any other place, or an empty
        // cache, reads the document again.
        if (!lastTopicId.equals(placeId) || bounds == null) {
            // getElementById finds elements only through attributes that the document declares as
            // IDs.
            Element currentPlace = mapDocument.getElementById(placeId);
            if (currentPlace == null) return;
            String rect = currentPlace.getAttribute("bound");
            if (rect.isEmpty()) {
                mapBounds = null;
            } else {
                String[] bounds = rect.split(",");
                // The bound attribute is read as north,west,south,east. For example,
                // "48.9,2.2,48.8,2.5" gives SW (48.8, 2.2), NE (48.9, 2.5) and the center (48.85,
                // 2.35). Any other count of parts means no bounds.
                if (bounds.length == 4) {
                    mapBounds = new LatLngBounds(
                            new LatLng(Double.parseDouble(bounds[2]), Double.parseDouble(bounds[1])),
                            new LatLng(Double.parseDouble(bounds[0]), Double.parseDouble(bounds[3])));
                } else {
                    mapBounds = null;
                }
            }
        } else {
            mapBounds = bounds;
        }

        if (mapBounds != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(mapBounds.getCenter()));
        } else if (lastLocation != null && alwaysMove) {
            LatLng userLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(userLatLng));
        }
    }
}
