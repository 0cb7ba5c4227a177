package cc.garlaro.garlaro11;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import cc.garlaro.garlaro11.server.StandInServer;

import com.androidquery.callback.AbstractAjaxCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would: the launcher activity resolved from the manifest, with the
 * stand-in server running and the tracking service bound, through its lifecycle, the map ready
 * and the first-run disclosure accepted.
 */
final class Screen {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<? extends MapsActivity2> controller;
    MapsActivity2 activity;
    GoogleMap map;
    FusedGpsTrackerService service;

    static Screen start(String... permissions) throws Exception {
        return new Screen().launch(new Intent(Intent.ACTION_MAIN), permissions);
    }

    Screen launch(Intent intent, String... permissions) throws Exception {
        // a fresh server, seeded anew, for each start of the app
        StandInServer.stop();
        StandInServer.start();
        shadowOf(app).grantPermissions(permissions);
        createService();
        ResolveInfo launcher = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        Class<? extends MapsActivity2> screen = Class.forName(launcher.activityInfo.name).asSubclass(MapsActivity2.class);
        controller = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup();
        activity = controller.get();
        idle();
        AlertDialog disclosure = dialog();
        if (disclosure != null && disclosure.isShowing()) {
            click(disclosure, AlertDialog.BUTTON_POSITIVE);
        }
        map = activity.googleMap;
        return this;
    }

    /**
     * Robolectric binds no service by itself: the tracking service is created here, with the
     * permissions held now, and its binder handed to the activity's bindService, as the system would.
     */
    void createService() {
        Intent serviceIntent = new Intent(app, FusedGpsTrackerService.class).setPackage(app.getPackageName());
        service = Robolectric.buildService(FusedGpsTrackerService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, FusedGpsTrackerService.class), service.onBind(serviceIntent));
    }

    /**
     * Runs what is posted to the main looper, and waits for the network answers it starts: a second,
     * and on while AQuery's network threads still work on a request (ten seconds at most).
     */
    static void idle() {
        long deadline = System.currentTimeMillis() + 10_000;
        for (int i = 0; i < 50 || AbstractAjaxCallback.getActiveCount() > 0 && System.currentTimeMillis() < deadline; i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Picks an item of the screen's options menu, as a tap on it would. */
    void menu(int id) {
        activity.optionsMenu.performIdentifierAction(id, 0);
        idle();
    }

    /** The dialog shown last, or null. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.performClick();
        idle();
    }

    /** What the map holds of one type, in the order it was added. */
    <T> List<T> shapes(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object shape : map.getShapes()) if (type.isInstance(shape)) found.add(type.cast(shape));
        return found;
    }

    /** The map's marker with this title, or null. */
    Marker marker(String title) {
        for (Marker marker : shapes(Marker.class)) if (title.equals(marker.getTitle())) return marker;
        return null;
    }

    /** The app's settings. */
    SharedPreferences prefs() {
        return app.getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
    }

    /** A tap on a row of a list. */
    static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** A GPS fix through Android's LocationManager. */
    void fix(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(System.nanoTime());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
}
