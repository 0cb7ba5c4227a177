package cc.garlaro.garlaro11;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import cc.garlaro.garlaro11.server.StandInServer;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Nearby users, sharing and showing my location, chat, nickname and the nearby button. The second
 * user, "hiker", is another device (guid) reporting to the same stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    /**
     * Guid of the second device: any post made with it acts as that device, not as the screen's
     * user.
     */
    private static final String HIKER = "standin-hiker";
    /**
     * Two corners of a box spanning 25.04 to 25.06 N and 121.52 to 121.54 E, which holds the
     * screen's fix at 25.0478, 121.5319 and all of the hiker's positions used here.
     */
    private static final String VIEW = "25.06,121.52,25.04,121.54";

    @Test
    public void nearbyUserGetsAMarkerWithACardAndItsNewMessagesAreAnnounced() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        // The name is set before the position, so the title check below expects this name with a
        // "?" after it.
        post(HIKER, "changeNameOnMap", "username", "hiker");
        // Worked distance from the screen's fix (25.0478, 121.5319): 0.0012° of latitude is about
        // 133 m and 0.0011° of longitude at 25° N is about 111 m, giving about 173 m.
        post(HIKER, "receive", "lat", "25.0490", "lon", "121.5330");
        arrive(s);
        Marker marker = userMarker(s, HIKER);
        assertEquals("hiker?", marker.getTitle());
        assertTrue(marker.isVisible());

        // The first click switches the card to style 15 and the second switches it back to 1, so
        // the same card object is read after each click.
        s.map.clickMarker(marker);
        JSONObject card = (JSONObject) s.activity.userMarkers.get(HIKER);
        assertEquals(15, card.getInt("style"));
        // The card's distance is the 173 m traced at the hiker's first post, within 2 m.
        assertEquals(173, card.getJSONObject("activity").getDouble("distance"), 2);
        s.map.clickMarker(marker);
        assertEquals(1, card.getInt("style"));

        // The hiker moves about 300 m and then posts a message; neither reaches the screen until
        // the looper time below passes.
        post(HIKER, "receive", "lat", "25.0470", "lon", "121.5310");
        post(HIKER, "sendMessage", "message", "Lunch at the bridge");
        // Two minutes of main-looper time let the screen's delayed tasks run; Screen.idle then
        // drains whatever those tasks posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        Screen.idle();
        // The existing Marker object is moved rather than replaced, which is why the reference
        // taken earlier is still checked.
        assertEquals(new LatLng(25.0470, 121.5310), marker.getPosition());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("hiker?: Lunch at the bridge"));
    }

    @Test
    public void ownFixIsSharedAndShowMyLocationHidesIt() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        arrive(s);
        // The server holds the second fix's latitude, 25.0478, not the earlier 25.0476, within
        // 1e-9.
        assertEquals(25.0478, seenByHiker(s).getJSONObject(s.activity.guid).getDouble("lat"), 1e-9);

        // One tap turns showing my location off: the title loses its leading check mark, the
        // preference stores false, and the hiker no longer sees this guid.
        s.menu(R.id.action_my_loc);
        assertFalse(s.activity.optionsMenu.findItem(R.id.action_my_loc).getTitle().toString().startsWith("✓"));
        // The default of true means this passes only if false was actually stored.
        assertFalse(s.prefs().getBoolean("bShowMyLoc", true));
        assertFalse(seenByHiker(s).has(s.activity.guid));
    }

    @Test
    public void sharingSettingRemovesTheActivityThenReadsItBack() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        arrive(s);
        // Turning sharing off in the settings dialog takes this guid out of what other devices
        // see.
        shareLocationSetting(s, false);
        assertFalse(seenByHiker(s).has(s.activity.guid));

        // meanwhile the same user, in another session, leaves a message and hides the location
        post(s.activity.guid, "sendMessage", "message", "Back at six");
        // Posting with the screen's own guid acts like the same user in another session; both
        // changes are made while sharing is off.
        post(s.activity.guid, "showmyloc", "show_myloc", "0");
        // Turning sharing back on must read the server's state: the menu shows location hidden and
        // the own card holds the message from the other session.
        shareLocationSetting(s, true);
        assertFalse(s.activity.optionsMenu.findItem(R.id.action_my_loc).getTitle().toString().startsWith("✓"));
        assertEquals("Back at six", ownMessages(s).valueAt(0));
    }

    @Test
    public void chatMessageGoesOnTheOwnCardAndToOthers() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        arrive(s);
        // A non-blank message closes the dialog; the helper returns it so its state can be
        // checked.
        AlertDialog dialog = bullhorn(s, "Meet at the top");
        assertFalse(dialog.isShowing());
        assertEquals("Meet at the top", ownMessages(s).valueAt(0));
        assertTrue(s.activity.myLocationMarker.isVisible());
        // The message reaches other users as last_message on this guid's entry.
        assertEquals("Meet at the top", seenByHiker(s).getJSONObject(s.activity.guid).getString("last_message"));
    }

    @Test
    public void emptyMessageIsRefusedAndTheDialogStays() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        arrive(s);
        // Text of blanks only counts as empty: the dialog stays open and nothing is sent.
        AlertDialog dialog = bullhorn(s, "   ");
        assertTrue(dialog.isShowing());
        // The expected toast text is looked up by the numeric resource id the app uses.
        assertEquals(s.activity.getString(2131820944), ShadowToast.getTextOfLatestToast());
        // isNull is true whether last_message is missing or JSON null, so either form passes.
        assertTrue(seenByHiker(s).getJSONObject(s.activity.guid).isNull("last_message"));
    }

    @Test
    public void nearbyButtonHidesAndShowsTheLayers() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        post(HIKER, "receive", "lat", "25.0490", "lon", "121.5330");
        arrive(s);
        Marker marker = userMarker(s, HIKER);
        View nearby = s.activity.findViewById(R.id.button_nearby);
        // The first click hides the user markers and the glTouchView button and tags the nearby
        // button "off".
        nearby.performClick();
        assertFalse(marker.isVisible());
        assertEquals(View.GONE, s.activity.findViewById(R.id.glTouchView).getVisibility());
        assertEquals("off", nearby.getTag());
        nearby.performClick();
        // The second click shows the layers again; idle lets work posted by the click run before
        // the checks.
        Screen.idle();
        assertTrue(marker.isVisible());
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.glTouchView).getVisibility());
        assertEquals("on", nearby.getTag());
    }

    @Test
    public void nicknameIsStoredShownAndSent() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        arrive(s);
        // The groupmember menu item opens the nickname dialog.
        s.menu(R.id.groupmember);
        AlertDialog dialog = Screen.dialog();
        ((EditText) dialog.findViewById(R.id.et_username)).setText("Ann");
        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ann", s.prefs().getString("nickname", ""));
        // The menu item's title ends with the nickname in brackets.
        assertTrue(s.activity.optionsMenu.findItem(R.id.groupmember).getTitle().toString().endsWith("(Ann)"));
        assertTrue(s.activity.myLocationMarker.isVisible());
        // The nickname is sent as username and can be read back through the hiker's query.
        assertEquals("Ann", seenByHiker(s).getJSONObject(s.activity.guid).getString("username"));
    }

    /**
     * A fix from ten seconds ago, then the current one 30 m on: the service keeps the second as a
     * recorded fix, which the screen uploads.
     */
    private static void arrive(Screen s) {
        // Worked distance to the current fix: 0.0002° of latitude is about 22 m and 0.0002° of
        // longitude about 20 m, giving about 30 m.
        Location earlier = new Location(LocationManager.GPS_PROVIDER);
        earlier.setLatitude(25.0476);
        earlier.setLongitude(121.5317);
        earlier.setAccuracy(3);
        // The wall-clock time and the elapsed-realtime nanos both place this fix 10 s in the past,
        // so the two clocks agree on its age.
        earlier.setTime(System.currentTimeMillis() - 10000);
        earlier.setElapsedRealtimeNanos(System.nanoTime() - 10_000_000_000L);
        // The shadow LocationManager hands this fix to registered listeners, ahead of the current
        // fix below.
        shadowOf(s.app.getSystemService(LocationManager.class)).simulateLocation(earlier);
        s.fix(25.0478, 121.5319, 12);
    }

    private static AlertDialog bullhorn(Screen s, String text) {
        // btn_location opens the chat dialog, and idle lets it appear before Screen.dialog reads
        // it.
        s.activity.findViewById(R.id.btn_location).performClick();
        Screen.idle();
        AlertDialog dialog = Screen.dialog();
        ((EditText) dialog.findViewById(R.id.postText)).setText(text);
        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);
        return dialog;
    }

    private static void shareLocationSetting(Screen s, boolean share) {
        // The action_help item opens the settings dialog that holds the share_location checkbox.
        s.menu(R.id.action_help);
        AlertDialog dialog = Screen.dialog();
        ((CheckBox) dialog.findViewById(R.id.share_location)).setChecked(share);
        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static Marker userMarker(Screen s, String guid) throws Exception {
        JSONObject user = (JSONObject) s.activity.userMarkers.get(guid);
        // A missing card fails with the guid in the message rather than with a ClassCastException
        // or NullPointerException further on.
        assertNotNull(guid + " has no marker", user);
        return (Marker) user.get("marker");
    }

    private static SparseArray<?> ownMessages(Screen s) throws Exception {
        // The msgs entry of the screen's own card is a SparseArray; callers read its first value
        // with valueAt(0).
        return (SparseArray<?>) ((JSONObject) s.activity.userMarkers.get(s.activity.guid)).get("msgs");
    }

    /** The users the hiker's app gets for a view around the screen's position. */
    private static JSONObject seenByHiker(Screen s) throws Exception {
        return post(HIKER, "getUsersInBound", "bound", VIEW).getJSONObject("data");
    }

    /** A call of the location service as the device guid makes it. */
    private static JSONObject post(String guid, String call, String... keysAndValues) throws Exception {
        // Every call carries map_id=0 and the guid; keys go in raw and values are URL-encoded, and
        // an odd number of extra arguments throws ArrayIndexOutOfBoundsException at i + 1.
        StringBuilder form = new StringBuilder("map_id=0&guid=" + URLEncoder.encode(guid, StandardCharsets.UTF_8));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.BASE_URL + "/app/locationsrv/" + call).openConnection();
        // With output enabled, writing the body sends the request as a POST.
        connection.setDoOutput(true);
        // The body stream is closed before the answer is read, which completes the request.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole body is parsed as one JSON object; a failed HTTP status makes getInputStream
        // throw instead.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
