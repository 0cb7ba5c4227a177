/*
 * Robolectric tests of the map screen from launch to exit, mostly through Screen. They check which
 * files and preferences start-up writes, and how denied or granted location changes the map, the
 * menu and service binding. Others cover how fixes move the own marker and camera, what map clicks
 * do, and how settings are stored and pushed into the tracking service's static fields. Network,
 * account and camera region are shown deciding menu visibility, and exit is shown refused while
 * recording. Some tests write a maps.xml, a preference or an offline map file before Screen.start,
 * since the screen reads them at start-up.
 */
package cc.garlaro.garlaro11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: start-up, own position, settings, menus and exit of the map screen. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /** J1: the disclosure accepted, the app folder and maps.xml made, the tracking service started and bound. */
    @Test
    public void startUpMakesTheAppFolderAndStartsTheService() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        SharedPreferences prefs = s.prefs();
        // Accepting the disclosure during Screen.start turns bShowDisclosure off, so it is not
        // shown on later starts.
        assertFalse(prefs.getBoolean("bShowDisclosure", true));
        File folder = s.app.getExternalFilesDir(null);
        assertTrue(new File(folder, "maps").isDirectory());
        String maps = new String(Files.readAllBytes(new File(folder, "maps.xml").toPath()), StandardCharsets.UTF_8);
        // maps.xml is read as UTF-8 and must hold a maps element carrying the activity's guid; the
        // first argument prints the file when it does not.
        assertTrue(maps, maps.contains("<maps") && maps.contains("guid=\"" + s.activity.guid + "\""));
        // The start is seen as the next started service, the binding as the single bound
        // connection, and the activity's registration as the one callback in the service's list.
        assertEquals(FusedGpsTrackerService.class.getName(), shadowOf(s.app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(s.app).getBoundServiceConnections().size());
        assertEquals(1, s.service.callbacks.getRegisteredCallbackCount());
    }

    /** J1: a denied location permission is told, the map goes to the default place and no service is bound;
     *  track files still open and the screen exits. */
    @Test
    public void deniedLocationIsToldAndTheMapGoesToTheDefaultPlace() throws Exception {
        // No permissions granted, so the screen's first request is for fine location.
        Screen s = Screen.start();
        ShadowActivity.PermissionsRequest request = shadowOf(s.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The denial is delivered by hand, as Robolectric answers no permission request itself.
        s.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Screen.idle();
        assertEquals(s.activity.getString(R.string.noLocationPermit), ShadowToast.getTextOfLatestToast());
        // With no location the camera moves to this fixed default point.
        assertEquals(new LatLng(25.051269, 121.512386), s.map.getCameraPosition().target);
        // The service's binder was registered during start, but the screen never bound to it after
        // the denial.
        assertTrue(shadowOf(s.app).getBoundServiceConnections().isEmpty());
        assertFalse(s.activity.optionsMenu.findItem(R.id.action_rec_on).isVisible());
        // the app folder's track files can still be opened, and the screen exits
        assertTrue(s.activity.optionsMenu.findItem(R.id.menu_open_file).isVisible());
        s.menu(R.id.menu_open_file);
        // The open-file dialog is titled with the app directory's path.
        assertEquals(s.activity.appDirectory.getPath(), shadowOf(Screen.dialog()).getTitle().toString());
        s.menu(R.id.menu_exit);
        Screen.click(Screen.dialog(), AlertDialog.BUTTON_POSITIVE);
        // Robolectric runs no lifecycle by itself after finish, so pause, stop and destroy are
        // driven here.
        s.controller.pause().stop().destroy();
        assertTrue(s.activity.isDestroyed());
    }

    /** J1: the phone turned while the first start's disclosure shows: the screen is made anew and shows it again. */
    @Test
    public void turningThePhoneWhileTheDisclosureShowsShowsItAgain() throws Exception {
        // Built without Screen so the first-run disclosure stays up; each test starts with empty
        // preferences, so it is shown.
        ActivityController<MapsActivity2> controller = Robolectric.buildActivity(MapsActivity2.class).setup();
        Screen.idle();
        AlertDialog disclosure = Screen.dialog();
        // The current configuration is copied with its orientation flipped, whichever it was, so
        // the change always differs from the current one.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(turned);
        Screen.idle();
        AlertDialog again = Screen.dialog();
        // A different dialog object that is showing means the screen was made anew and raised its
        // own disclosure.
        assertNotSame(disclosure, again);
        assertTrue(again.isShowing());
        assertEquals(controller.get().getString(R.string.disclosure_message),
                ((TextView) again.findViewById(android.R.id.message)).getText().toString());
    }

    /** J1: location granted through the permission request: the first fix shows Record and the nickname item. */
    @Test
    public void locationGrantedThroughTheRequestShowsRecordAndNicknameAfterTheFirstFix() throws Exception {
        Screen s = Screen.start();
        ShadowActivity.PermissionsRequest request = shadowOf(s.activity).getLastRequestedPermission();
        // Location is granted only after the screen has asked for it, as a user accepting the
        // request would.
        shadowOf(s.app).grantPermissions(Screen.LOCATION);
        // the tracking service is first created when the granted screen starts it
        s.createService();
        // The grant result is handed to the screen by hand; it then starts and binds the service
        // created just above.
        s.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Screen.idle();
        s.fix(25.0478, 121.5319, 12);
        // After the fix both the Record item and the nickname item are visible.
        assertTrue(s.activity.optionsMenu.findItem(R.id.action_rec_on).isVisible());
        assertTrue(s.activity.optionsMenu.findItem(R.id.groupmember).isVisible());
    }

    /** J2: a fix shows the own marker and the camera follows; my-location, map click and long click. */
    @Test
    public void ownPositionIsShownAndFollowed() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        s.fix(25.0478, 121.5319, 12);
        Marker own = s.activity.myLocationMarker;
        // The own marker is placed exactly at the first fix.
        assertEquals(new LatLng(25.0478, 121.5319), own.getPosition());
        Thread.sleep(3000); // the service asks for fixes at least 3 s apart
        s.fix(25.0700, 121.5200, 20);
        assertEquals(new LatLng(25.07, 121.52), own.getPosition());
        assertEquals(new LatLng(25.07, 121.52), s.map.getCameraPosition().target);

        // The my-location button is looked up by its tag in the decor view and clicked.
        s.activity.getWindow().getDecorView().findViewWithTag("GoogleMapMyLocationButton").performClick();
        Screen.idle();
        assertTrue(own.isVisible());
        TextView text = s.activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // The snackbar gives the position and altitude as "25.07, 121.52 20m"; its action adds a
        // point there.
        assertTrue(text.getText().toString(), text.getText().toString().contains("25.07, 121.52 20m"));
        TextView action = s.activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(s.activity.getString(R.string.add_point), action.getText().toString());
        // The shape count before the action is the index at which the map holds the shape the
        // action adds.
        int shapes = s.map.getShapes().size();
        action.performClick();
        Screen.idle();
        Marker added = (Marker) s.map.getShapes().get(shapes);
        assertEquals(new LatLng(25.07, 121.52), added.getPosition());

        // A click about 0.01° north of the own position leaves the own marker hidden; a click
        // 0.0001° away shows it again.
        s.map.clickMap(new LatLng(25.08, 121.52));
        assertFalse(own.isVisible());
        s.map.clickMap(new LatLng(25.0701, 121.5201));
        assertTrue(own.isVisible());

        // A long click starts an intent for the maps app package with a geo query for the clicked
        // point, followed by a label in parentheses.
        s.map.longClickMap(new LatLng(25.1, 121.6));
        Intent maps = shadowOf(s.app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:0,0?q=25.1,121.6("));
    }

    /** J29: the settings dialog saves each changed setting and sends the tracking values to the service. */
    @Test
    public void settingsAreSavedAndTrackingValuesSentToTheService() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        s.menu(R.id.action_help);
        AlertDialog dialog = Screen.dialog();
        ((CheckBox) dialog.findViewById(R.id.map_users)).setChecked(false);
        ((SeekBar) dialog.findViewById(R.id.seekbar_base)).setProgress(7);
        ((SeekBar) dialog.findViewById(R.id.seekbar_timer)).setProgress(10);
        ((SeekBar) dialog.findViewById(R.id.seekbar_mode)).setProgress(0);
        // Confirming stores every changed setting and sends the tracking values to the service.
        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        SharedPreferences prefs = s.prefs();
        assertFalse(prefs.getBoolean("bShowUsers", true));
        // Base progress 7 is stored as a transparency of 0.7.
        assertEquals(0.7f, prefs.getFloat("BaseTransparency", 0), 0.001f);
        assertEquals(10, prefs.getInt("FastestTimeInterval", 0));
        assertEquals(1, prefs.getInt("SmallestDisplacement", 0));
        // Timer progress 10 is stored as 10 and reaches the service as 10000 ms, i.e. 10 × 1000;
        // mode progress 0 gives a displacement of 1 in both places.
        assertEquals(10000, FusedGpsTrackerService.fastestIntervalMs);
        assertEquals(1, FusedGpsTrackerService.smallestDisplacement);
    }

    /** J30: network, account and region decide which menu items show. */
    @Test
    public void menusFollowNetworkAccountAndRegion() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        // With a network at start both edit items show.
        assertTrue(s.activity.optionsMenu.findItem(R.id.map_edit).isVisible());
        assertTrue(s.activity.optionsMenu.findItem(R.id.menu_edit_option_1).isVisible());
        // The idle after each move runs the work the camera move posted; a target near 25.04,
        // 121.51 shows the add item, one near 35.68, 139.69 hides it.
        s.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(25.04, 121.51)));
        Screen.idle();
        assertTrue(s.activity.optionsMenu.findItem(R.id.add).isVisible());
        s.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.68, 139.69)));
        Screen.idle();
        assertFalse(s.activity.optionsMenu.findItem(R.id.add).isVisible());

        // the network goes away while the app is in the background
        shadowOf(s.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The screen checks the network again when it comes back, so the lifecycle is taken
        // through stop and restart.
        s.controller.pause().stop();
        s.controller.restart().resume();
        Screen.idle();
        assertFalse(s.activity.optionsMenu.findItem(R.id.map_edit).isVisible());
        assertFalse(s.activity.optionsMenu.findItem(R.id.menu_edit_option_1).isVisible());
        // Without a network Record is hidden as well as both edit items.
        assertFalse(s.activity.optionsMenu.findItem(R.id.action_rec_on).isVisible());
    }

    /** J30: a signed-in account (user id 7 in the stored maps.xml) hides the login item. */
    @Test
    public void signedInAccountHidesLogin() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Written before the start so that the screen reads the account from it; user_id "7"
        // becomes activity.userId.
        Files.write(new File(folder, "maps.xml").toPath(),
                "<maps user_id=\"7\" user=\"demo\" guid=\"g7\"/>".getBytes(StandardCharsets.UTF_8));
        Screen s = Screen.start(Screen.LOCATION);
        assertEquals("7", s.activity.userId);
        assertFalse(s.activity.optionsMenu.findItem(R.id.map_edit).isVisible());
        assertTrue(s.activity.optionsMenu.findItem(R.id.menu_edit_option_1).isVisible());
    }

    /** J1: a later start with offline map files and a network keeps the online base map and asks nothing of the storage. */
    @Test
    public void offlineMapFilesAtStartUpCheckTheNetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The disclosure is marked as already accepted, so this start counts as a later one.
        app.getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE).edit().putBoolean("bShowDisclosure", false).commit();
        File maps = new File(app.getExternalFilesDir(null), "maps");
        assertTrue(maps.mkdirs());
        // A single byte in a .map file under the maps folder is enough for the screen to find an
        // offline map file.
        Files.write(new File(maps, "taiwan.map").toPath(), new byte[]{0});
        Screen s = Screen.start(Screen.LOCATION);
        assertFalse(ShadowToast.showedToast(s.activity.getString(R.string.noStoragePermit)));
        // No storage-permission toast, and the base map stays the normal online type.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, s.map.getMapType());
    }

    /** J31: exit is refused while recording; after it, the screen unbinds and stops the idle service. */
    @Test
    public void exitIsRefusedWhileRecordingAndReleasesTheService() throws Exception {
        // Fine and background location are granted together, so Record starts with no permission
        // dialog to answer.
        Screen s = Screen.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        s.fix(25.0478, 121.5319, 12);
        s.menu(R.id.action_rec_on);
        assertTrue(s.activity.recording);
        s.menu(R.id.menu_exit);
        // Confirming exit while recording brings up a second dialog with the recording warning,
        // and the activity is not finishing.
        Screen.click(Screen.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(s.activity.getString(R.string.warmRecording),
                ((TextView) Screen.dialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(s.activity.isFinishing());

        // Recording stops first, so the next exit confirmation finishes the activity.
        s.menu(R.id.action_rec_on);
        s.menu(R.id.menu_exit);
        Screen.click(Screen.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(s.activity.isFinishing());
        // The lifecycle is driven to destroy by hand, since unbinding and unregistering happen
        // only there.
        s.controller.pause().stop().destroy();
        // After destroy the service has no callback left, the one connection is unbound and the
        // idle service is stopped.
        assertEquals(0, s.service.callbacks.getRegisteredCallbackCount());
        assertEquals(1, shadowOf(s.app).getUnboundServiceConnections().size());
        assertEquals(FusedGpsTrackerService.class.getName(), shadowOf(s.app).getNextStoppedService().getComponent().getClassName());
    }
}
