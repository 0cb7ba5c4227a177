/*
 * Drives the map screen through the Screen helper, which starts the activity, opens menus and
 * dialogs, and idles the looper, against a local HTTPS server. Tests log in through both the
 * dialog and the web page and check that the account's maps are written to maps.xml in the app
 * directory. They open a subscribed map and check its images, markers and track, and pan the
 * camera so the screen queries the server for maps in view. Subscribing is tested for both a known
 * and an unknown user. Private helpers at the end wrap the menu login, panning, reading maps.xml
 * and building or comparing bounds.
 */
package cc.garlaro.garlaro11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J15–J18 against the stand-in server: subscribed maps, server maps around the view, subscribing, logging in. */
@RunWith(RobolectricTestRunner.class)
public class MapServerTest {

    @Test
    public void loginDialogLoadsAndSavesTheAccountsMaps() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        // A wrong password leaves userId at "-1" and shows a fresh login dialog.
        AlertDialog refused = login(s, "demo", "wrong");
        AlertDialog again = Screen.dialog();
        // assertNotSame proves a new dialog instance was shown, not that the refused one stayed
        // open.
        assertNotSame(refused, again);
        assertTrue(again.findViewById(R.id.username) != null && again.isShowing());
        assertEquals("-1", s.activity.userId);

        // A successful login sets userId to 7 and replaces the login dialog with the account's map
        // list.
        login(s, "demo", "demo");
        assertEquals("7", s.activity.userId);
        ListView maps = Screen.dialog().findViewById(R.id.topicList);
        assertEquals(1, maps.getAdapter().getCount());
        assertEquals("Trail map A - stand-in", ((TextView) maps.getAdapter().getView(0, null, maps).findViewById(R.id.name_entry)).getText());
        String saved = savedMaps(s);
        // maps.xml must hold the user id, map 101 and a guid attribute.
        assertTrue(saved, saved.contains("user_id=\"7\"") && saved.contains("<map id=\"101\"") && saved.contains("guid="));
    }

    @Test
    public void webLoginBindsTheSessionAndLoadsTheMaps() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        // action_login starts WebviewActivity for a result; its url extra points at the login path
        // and carries retURL and sid query parameters.
        s.menu(R.id.action_login);
        ShadowActivity.IntentForResult page = shadowOf(s.activity).getNextStartedActivityForResult();
        Uri url = Uri.parse(page.intent.getStringExtra("url"));
        assertEquals("/user/login", url.getPath());
        assertEquals("https://127.0.0.1:18443/map/", url.getQueryParameter("retURL"));

        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page.intent).setup().get();
        WebView view = web.findViewById(R.id.webViewContent);
        assertEquals(url.toString(), shadowOf(view).getLastLoadedUrl());
        // Links on the map server return false, so the WebView loads them itself. Other hosts
        // return true and are handed to an ACTION_VIEW intent.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://127.0.0.1:18443/map/connect/preview/102"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.invalid/page"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
        // a link that no app on the phone opens leaves the page as it is
        shadowOf(s.app).checkActivities(true);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=cc.garlaro.garlaro11"));
        shadowOf(s.app).checkActivities(false);

        // what the page's form sends when the user logs in on it
        HttpURLConnection form = (HttpURLConnection) new URL("https://127.0.0.1:18443/user/login").openConnection();
        form.setDoOutput(true);
        form.setInstanceFollowRedirects(false);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("user=demo&pwd=demo&sid=" + url.getQueryParameter("sid")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, form.getResponseCode());

        // Closing the page through the menu finishes it. The result comes back as RESULT_CANCELED,
        // yet the screen still picks up the session and gets userId 7.
        web.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu1));
        assertTrue(web.isFinishing());
        shadowOf(s.activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        Screen.idle();
        assertEquals("7", s.activity.userId);
        assertTrue(savedMaps(s).contains("<map id=\"101\""));
    }

    @Test
    public void chosenSubscribedMapShowsItsImagesMarkersAndTrack() throws Exception {
        Screen first = Screen.start(Screen.LOCATION);
        login(first, "demo", "demo");
        Screen.dialog().dismiss();
        // Three per-map flags for map 101 are committed before the second start reads the saved
        // state.
        first.prefs().edit()
                .putBoolean("101-b1", true).putBoolean("101-c1", true).putBoolean("101-g101", true).commit();
        // the next start reads the saved maps; its images came with the login
        Screen s = Screen.start(Screen.LOCATION);
        assertEquals("7", s.activity.userId);
        s.menu(R.id.action_map_list);
        AlertDialog chooser = Screen.dialog();
        // Picks the first entry, the only subscribed map.
        Screen.pick(chooser.getListView(), 0);

        // The title shows the map id, a dot, then the name.
        assertEquals("101.Trail map A - stand-in", ((TextView) s.activity.findViewById(R.id.map_name)).getText().toString());
        assertEquals(new LatLng(25.03, 121.565), s.map.getCameraPosition().target);
        assertEquals(new LatLng(25.022, 121.552), s.marker("Start point").getPosition());
        assertEquals(new LatLng(25.038, 121.578), s.marker("End point").getPosition());
        List<LatLngBounds> images = new ArrayList<>();
        for (GroundOverlay overlay : s.shapes(GroundOverlay.class)) images.add(overlay.getBounds());
        // The three image bounds are compared in the order they were added; bounds takes north,
        // west, south, east.
        assertEquals(List.of(bounds(25.045, 121.545, 25.015, 121.585), bounds(25.04, 121.55, 25.02, 121.58),
                bounds(25.035, 121.56, 25.025, 121.57)), images);
        // The track drawn for the map has five points.
        assertEquals(5, s.shapes(Polyline.class).get(0).getPoints().size());
    }

    @Test
    public void serverMapsAroundTheViewOpenAndOfferToSubscribe() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        // Panning makes the screen query the server around the new camera target.
        pan(s, 25.05, 121.565);
        // nothing chosen yet: the first server map in view is opened
        assertEquals("102.Trail map B - stand-in", ((TextView) s.activity.findViewById(R.id.map_name)).getText().toString());
        // Maps opened from the server carry online="1" in mapDocument; after subscribing, maps.xml
        // has no online attribute.
        assertTrue(s.activity.mapDocument.getElementById("102").getAttribute("online").equals("1"));
        assertEquals("Subscribe", ((TextView) s.activity.findViewById(com.google.android.material.R.id.snackbar_action)).getText());
        // the image is placed by its control points, to within a pixel
        assertNear(bounds(25.06, 121.55, 25.04, 121.58), s.shapes(GroundOverlay.class).get(0).getBounds());

        pan(s, 25.059, 121.565);
        // Server maps in view get a marker titled with id and name; clicking it loads that map's
        // three-point track.
        s.map.clickMarker(s.marker("103.Trail C"));
        Screen.idle();
        assertEquals(3, s.shapes(Polyline.class).get(0).getPoints().size());

        pan(s, 25.041, 121.565);
        // action_query_map lists the server maps around the view; picking the first opens map 101.
        s.menu(R.id.action_query_map);
        ListView found = Screen.dialog().findViewById(R.id.id_listview);
        assertEquals("Trail map A - stand-in", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.name_entry)).getText());
        Screen.pick(found, 0);
        assertEquals("101.Trail map A - stand-in", ((TextView) s.activity.findViewById(R.id.map_name)).getText().toString());
    }

    @Test
    public void aServerMapWithoutAnIdInTheListLeavesTheOthersShown() throws Exception {
        // MarkerManager is used on its own without a screen. The entry without an id is skipped,
        // and 101 stays because the list still contains it.
        MarkerManager overlays = new MarkerManager();
        overlays.overlayIds.add(101);
        overlays.removeStaleOverlays(new JSONArray("[{\"name\":\"no id\"},{\"id\":\"101\"}]"), 0);
        assertEquals(List.of(101), overlays.overlayIds);
    }

    @Test
    public void subscribingKeepsTheMapOfflineAndOnTheAccount() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        login(s, "demo", "demo");
        Screen.dialog().dismiss();
        pan(s, 25.05, 121.565);
        // The snackbar's Subscribe action for the map opened by panning.
        s.activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Screen.idle();
        assertEquals("The map is saved for offline use", ShadowToast.getTextOfLatestToast());
        String saved = savedMaps(s);
        // Map 101 from the login stays, 102 is added, and no map keeps the online attribute.
        assertTrue(saved, saved.contains("user_id=\"7\"") && saved.contains("<map id=\"101\"")
                && saved.contains("<map id=\"102\"") && !saved.contains("online="));

        // a second subscription in the same session keeps the first
        pan(s, 25.059, 121.565);
        // Clicking the info window opens map 103 and brings the snackbar back.
        s.map.clickInfoWindow(s.marker("103.Trail C"));
        Screen.idle();
        s.activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Screen.idle();
        saved = savedMaps(s);
        assertTrue(saved, saved.contains("<map id=\"101\"") && saved.contains("<map id=\"102\"") && saved.contains("<map id=\"103\""));

        // checkSubscription: the account now lists the three maps
        s.menu(R.id.action_pay_upgrade);
        ListView maps = Screen.dialog().findViewById(R.id.topicList);
        assertEquals(3, maps.getAdapter().getCount());
    }

    @Test
    public void subscribingIsRefusedForAUserTheServerDoesNotKnow() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        pan(s, 25.05, 121.565);
        // Set after the map opened, so the subscribe request goes out for a user the server
        // rejects. The toast is the prefix followed by the server's message, and map 102 is not
        // saved.
        s.activity.userId = "8";
        s.activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Screen.idle();
        assertEquals("Subscription failed:unknown user", ShadowToast.getTextOfLatestToast());
        assertFalse(savedMaps(s).contains("<map id=\"102\""));
    }

    /** The login dialog of the menu, filled in and confirmed; returns that dialog. */
    private static AlertDialog login(Screen s, String user, String password) {
        // The map_edit menu item opens the login dialog.
        s.menu(R.id.map_edit);
        AlertDialog dialog = Screen.dialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.editText2)).setText(password);
        // The dialog is returned so the caller can compare it with the one shown next.
        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);
        return dialog;
    }

    private static void pan(Screen s, double latitude, double longitude) {
        s.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        // Idling runs the camera listeners and any server query they start before the caller
        // asserts.
        Screen.idle();
    }

    private static String savedMaps(Screen s) throws Exception {
        // Read from the activity's appDirectory as UTF-8.
        return new String(Files.readAllBytes(new File(s.activity.appDirectory, "maps.xml").toPath()), StandardCharsets.UTF_8);
    }

    private static LatLngBounds bounds(double north, double west, double south, double east) {
        // LatLngBounds takes southwest then northeast, so the arguments are reordered to (south,
        // west) and (north, east).
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    private static void assertNear(LatLngBounds expected, LatLngBounds actual) {
        assertEquals(expected.southwest.latitude, actual.southwest.latitude, 1e-4);
        assertEquals(expected.southwest.longitude, actual.southwest.longitude, 1e-4);
        assertEquals(expected.northeast.latitude, actual.northeast.latitude, 1e-4);
        assertEquals(expected.northeast.longitude, actual.northeast.longitude, 1e-4);
    }
}
