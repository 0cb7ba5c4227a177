/*
 * Robolectric tests that drive track recording on the map screen through Screen: each test starts
 * the app with chosen permissions, feeds GPS fixes, picks options-menu items and answers dialogs,
 * then checks the activity's recording flag, the map shapes tagged "recording", the snackbar text,
 * preferences and the files the tracking service writes. The local helpers fix and tap idle the
 * main looper once only, while Screen.fix and Screen.menu also wait for AQuery network requests.
 * That way no network answer can replace a snackbar before it is read. Fixes fed after the first
 * are dated 10 and 20 seconds ahead.
 */
package cc.garlaro.garlaro11;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import geo.GeoGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import model.PlaceList;
import model.Waypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import system.ArActivity;

/** Track recording from the map screen: start, live line, stop and save, continue, waypoints, session. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Background location permission, which pressing Record asks for when only fine and coarse
     * location are held.
     */
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    @Test
    public void recordsATrackAndSavesIt() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        // Makes the platform report that a rationale should be shown, so pressing Record brings up
        // the rationale dialog that is confirmed below before the permission request.
        shadowOf(s.app.getPackageManager()).setShouldShowRequestPermissionRationale(BACKGROUND, true);
        s.fix(24.13, 120.66, 10);
        s.menu(R.id.action_rec_on);
        // the rationale first, then background location is asked for, and granted
        Screen.click(Screen.dialog(), AlertDialog.BUTTON_POSITIVE);
        // The request made after the rationale is read back so that its code and permission array
        // can be echoed in the result handed to the activity.
        ShadowActivity.PermissionsRequest request = shadowOf(s.activity).getLastRequestedPermission();
        assertEquals(BACKGROUND, request.requestedPermissions[0]);
        // The grant is recorded first and the result is then delivered by hand, since Robolectric
        // calls onRequestPermissionsResult on its own for no request.
        shadowOf(s.app).grantPermissions(BACKGROUND);
        s.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Screen.idle();
        assertTrue(s.activity.recording);

        // Dated 10 and 20 s past now so each lies beyond the service's fix interval and is taken;
        // altitudes 10, 14 and 18 m give a climb that the snackbar reports under the ascent label.
        fix(s, 10, 24.131, 120.661, 14);
        fix(s, 20, 24.132, 120.662, 18);
        assertEquals(2, recordingLines(s.map).size());
        assertTrue(snackbarText(s).contains(s.activity.getString(R.string.ascent) + ":"));
        // the elevation chart is offered the file that the service writes
        s.menu(R.id.action_elevation);
        // The elevation item starts an activity whose "tracks" extra is a map keyed by file path;
        // the key checked is the path the service is recording into.
        Map<?, ?> tracks = (Map<?, ?>) shadowOf(s.activity).getNextStartedActivity().getSerializableExtra("tracks");
        File live = new File(FusedGpsTrackerService.recordingFilePath);
        assertTrue(tracks.containsKey(live.getPath()));
        // The live file already holds trkpt elements while recording still runs.
        assertTrue(new String(Files.readAllBytes(live.toPath())).contains("trkpt"));

        // tap, not menu: stopping shows the save snackbar, and waiting on network answers could
        // let a later snackbar replace it before it is read.
        tap(s, R.id.action_rec_on);
        assertFalse(s.activity.recording);
        // The stop stores the saved track's path under "lastRecord".
        String saved = s.prefs().getString("lastRecord", "");
        assertTrue(new File(saved).exists());
        // The first argument prints the actual snackbar text when it does not end with the file
        // name followed by the saved message.
        assertTrue(snackbarText(s), snackbarText(s).endsWith(new File(saved).getName() + " " + s.activity.getString(R.string.record_saved)));
    }

    @Test
    public void continuesTheLastRecordAndRestoresItOnReconnect() throws Exception {
        // Background location is granted up front, so Record starts with no rationale or
        // permission dialog to answer.
        Screen s = Screen.start(Screen.LOCATION[0], Screen.LOCATION[1], BACKGROUND);
        s.fix(24.13, 120.66, 10);
        // Record on, one fix, Record off: this leaves a last record, so the next press offers to
        // continue it.
        s.menu(R.id.action_rec_on);
        fix(s, 10, 24.131, 120.661, 12);
        s.menu(R.id.action_rec_on);

        s.menu(R.id.action_rec_on);
        AlertDialog choice = Screen.dialog();
        assertEquals(s.activity.getString(R.string.continue_last_recording), ((TextView) choice.findViewById(android.R.id.message)).getText().toString());
        // The positive answer resumes the last record instead of starting a new one.
        Screen.click(choice, AlertDialog.BUTTON_POSITIVE);
        assertTrue(s.activity.recording);
        assertTrue(ShadowToast.showedToast(s.activity.getString(R.string.recording_resumed)));
        fix(s, 20, 24.132, 120.662, 14);

        // the screen is closed and opened again while the service goes on recording
        s.controller.pause().stop().destroy();
        MapsActivity2 again = Robolectric.buildActivity(s.activity.getClass(), new Intent(Intent.ACTION_MAIN)).setup().get();
        Screen.idle();
        assertTrue(again.recording);
        List<Polyline> recovered = new ArrayList<>();
        for (Object shape : again.googleMap.getShapes()) {
            if (shape instanceof Polyline) recovered.add((Polyline) shape);
        }
        // Only the first rebuilt polyline is checked: it holds the start fix and the 10 s fix, in
        // that order.
        assertEquals(Arrays.asList(new LatLng(24.13, 120.66), new LatLng(24.131, 120.661)), recovered.get(0).getPoints());
    }

    @Test
    public void addsANamedWaypointWhileRecording() throws Exception {
        Screen s = Screen.start(Screen.LOCATION[0], Screen.LOCATION[1], BACKGROUND);
        s.fix(24.13, 120.66, 10);
        s.menu(R.id.action_rec_on);
        fix(s, 10, 24.131, 120.661, 12);

        s.menu(R.id.action_add_wpt);
        AlertDialog dialog = Screen.dialog();
        EditText name = dialog.findViewById(R.id.waypoint_name);
        // The dialog proposes "1" as the name; it is replaced before confirming.
        assertEquals("1", name.getText().toString());
        name.setText("Spring");
        Screen.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // the waypoint and its label
        List<Marker> markers = recordingMarkers(s.map);
        assertEquals(2, markers.size());
        assertTrue(markers.get(0).getTitle().startsWith("Spring - "));
        assertEquals(24.131, markers.get(1).getPosition().latitude, 0.001);
    }

    @Test
    public void sessionFeedsTheArViewAndTheStatistics() throws Exception {
        // Camera is granted as well for the AR screen built from the started intent below.
        Screen s = Screen.start(Screen.LOCATION[0], Screen.LOCATION[1], BACKGROUND, Manifest.permission.CAMERA);
        s.fix(24.13, 120.66, 10);
        s.menu(R.id.action_rec_on);
        fix(s, 10, 24.131, 120.661, 20);
        s.menu(R.id.action_add_wpt);
        EditText name = Screen.dialog().findViewById(R.id.waypoint_name);
        name.setText("Spring");
        // The latest dialog is still the waypoint dialog, as nothing else was shown since it
        // opened.
        Screen.click(Screen.dialog(), AlertDialog.BUTTON_POSITIVE);
        fix(s, 20, 24.132, 120.662, 30);

        // the AR view shows the recorded waypoint and route
        s.menu(R.id.action_save2cloud);
        // The intent the save-to-cloud item started is replayed into an ArActivity; the session is
        // its world's first object, with the named waypoint first and a group of two items second.
        ArActivity ar = Robolectric.buildActivity(ArActivity.class, shadowOf(s.activity).getNextStartedActivity()).setup().get();
        PlaceList session = (PlaceList) ar.getWorld().getObjects().get(0);
        assertEquals("Spring", ((Waypoint) session.getItems().get(0)).getName());
        assertEquals(2, ((GeoGroup) session.getItems().get(1)).getItems().size());

        // a tap on the recorded line shows the saved track's statistics
        tap(s, R.id.action_rec_on);
        String desc = new String(Files.readAllBytes(new File(s.prefs().getString("lastRecord", "")).toPath()));
        // parts is counted from the "GARLARO" marker of the saved description, so parts[0] is the
        // marker itself; fields 10 and 11 must match the ascent and descent the snackbar shows in
        // metres.
        String[] parts = desc.substring(desc.indexOf("GARLARO"), desc.indexOf("</desc>")).split(" ");
        // The shadow map's clickPolyline fires the screen's polyline click handler, as a tap on
        // the line would.
        s.map.clickPolyline(recordingLines(s.map).get(0));
        assertTrue(snackbarText(s).endsWith(s.activity.getString(R.string.ascent) + ":" + parts[10] + "m "
                + s.activity.getString(R.string.descent) + ":" + parts[11] + "m"));
    }

    @Test
    public void aWaypointNeedsAFix() throws Exception {
        // Location is granted but no fix is fed, so the screen has no own position yet.
        Screen s = Screen.start(Screen.LOCATION);
        s.menu(R.id.action_add_wpt);
        assertEquals(s.activity.getString(R.string.no_location_yet), ShadowToast.getTextOfLatestToast());
        // The latest dialog must not be showing, so no waypoint dialog came up.
        assertFalse(Screen.dialog().isShowing());
    }

    @Test
    public void aRecordingServiceThatDiedIsLoggedAndTheScreenGoesOn() throws Exception {
        Screen s = Screen.start(Screen.LOCATION[0], Screen.LOCATION[1], BACKGROUND);
        s.fix(24.13, 120.66, 10);
        // the service's process has died: each call to it fails as a binder call to a dead process does
        Binder dead = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        };
        // The connection the activity bound during start-up is handed the dead binder, as a
        // reconnect would deliver it.
        shadowOf(s.app).getBoundServiceConnections().get(0).onServiceConnected(new ComponentName(s.app, FusedGpsTrackerService.class), dead);

        s.menu(R.id.action_rec_on);
        // Record fails without crashing the screen and leaves recording off.
        assertFalse(s.activity.recording);
        // A fix was fed above, so the waypoint dialog still opens and closes on confirm although
        // the service cannot be reached.
        s.menu(R.id.action_add_wpt);
        AlertDialog waypoint = Screen.dialog();
        assertEquals("1", ((EditText) waypoint.findViewById(R.id.waypoint_name)).getText().toString());
        Screen.click(waypoint, AlertDialog.BUTTON_POSITIVE);
        assertFalse(waypoint.isShowing());
        s.menu(R.id.action_help);
        AlertDialog settings = Screen.dialog();
        ((SeekBar) settings.findViewById(R.id.seekbar_timer)).setProgress(10);
        Screen.click(settings, AlertDialog.BUTTON_POSITIVE);
        assertFalse(settings.isShowing());
        // The settings are still written to preferences even though sending them to the service
        // fails.
        assertEquals(10, s.prefs().getInt("FastestTimeInterval", 0));
        // Teardown also runs against the dead binder, so an exception thrown during unbinding or
        // destroy would fail the test.
        s.controller.pause().stop().destroy();
    }

    // a GPS fix `seconds` after now (the service takes fixes at its interval only), handled
    // without awaiting network answers
    private static void fix(Screen s, int seconds, double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(3);
        // Both clocks move ahead by the same offset, e.g. 20 s gives +20000 ms and +20000000000
        // ns; the L suffixes keep the products in long, as 20 × 1000000000 would overflow an int.
        location.setTime(System.currentTimeMillis() + seconds * 1000L);
        location.setElapsedRealtimeNanos(System.nanoTime() + seconds * 1000000000L);
        shadowOf(s.app.getSystemService(LocationManager.class)).simulateLocation(location);
        // One idle runs what the fix posted, without Screen.idle's wait for network requests.
        shadowOf(getMainLooper()).idle();
    }

    // a menu tap, with what it posts run but no network answers awaited, so none overwrites the snackbar
    private static void tap(Screen s, int id) {
        // Same as Screen.menu except that it does not wait for AQuery requests.
        s.activity.optionsMenu.performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Only polylines whose tag equals "recording" are kept, in the order the map holds them;
     * calling equals on the constant also covers untagged lines with a null tag.
     */
    private static List<Polyline> recordingLines(GoogleMap map) {
        List<Polyline> lines = new ArrayList<>();
        for (Object shape : map.getShapes()) {
            if (shape instanceof Polyline && "recording".equals(((Polyline) shape).getTag())) lines.add((Polyline) shape);
        }
        return lines;
    }

    /**
     * Markers tagged "recording", in map order, so index 0 is the earliest added.
     */
    private static List<Marker> recordingMarkers(GoogleMap map) {
        List<Marker> markers = new ArrayList<>();
        for (Object shape : map.getShapes()) {
            if (shape instanceof Marker && "recording".equals(((Marker) shape).getTag())) markers.add((Marker) shape);
        }
        return markers;
    }

    // the newest snackbar's text
    private static String snackbarText(Screen s) {
        // The search starts at the decor view with "" as the result, so the text is empty when no
        // snackbar is present.
        return snackbarText(s.activity.getWindow().getDecorView(), "");
    }

    /**
     * Depth-first walk: a matching view returns its own text at once, while in a group each
     * child's result replaces found, so the last match in child order wins.
     */
    private static String snackbarText(View view, String found) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found = snackbarText(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
