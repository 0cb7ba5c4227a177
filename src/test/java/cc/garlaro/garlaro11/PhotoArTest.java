/*
 * These tests cover the geotagged photo and the AR view, both of which need the camera permission.
 * For the photo, the test plays the camera: it writes a JPEG to the file behind the capture
 * intent's output uri, returns RESULT_OK, then reads EXIF and the last broadcast. For AR, a GPX
 * file is opened through a VIEW intent on a content uri served by the shadow content resolver, and
 * a minute of looper time passes. The intent started by the menu item then builds an ArActivity,
 * whose world is listed as labels. The refusal test denies the camera for both menu items and
 * checks that only permission requests were started.
 */
package cc.garlaro.garlaro11;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import geo.GeoGroup;
import geo.GeoPoint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import system.ArActivity;

/** J26 geotagged photo and J27 AR view, both behind the camera permission. */
@RunWith(RobolectricTestRunner.class)
public class PhotoArTest {
    /**
     * Both location permissions and the camera are granted here; the refusal test uses
     * Screen.LOCATION, where the camera still has to be requested.
     */
    private static final String[] LOCATION_AND_CAMERA = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};

    @Test
    public void photoIsTaggedWithPlaceDeviceAndTime() throws Exception {
        Screen s = Screen.start(LOCATION_AND_CAMERA);
        // The EXIF altitude check below expects the fix's third value, 42.
        s.fix(25.0330, 121.5654, 42);
        s.menu(R.id.action_record_activity);
        // The photo menu item starts the image-capture intent for a result.
        ShadowActivity.IntentForResult camera = shadowOf(s.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera writes its picture to the file behind the FileProvider uri, then answers
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri's last path segment names the file under DCIM/Camera in external storage,
        // where the test writes the picture.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + output.getLastPathSegment());
        // An 8 by 8 black JPEG is enough for EXIF tags to be written into it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The result carries no data intent, so the app must find the picture through the output
        // file it chose.
        shadowOf(s.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Screen.idle();

        ExifInterface exif = new ExifInterface(photo);
        double[] latLong = exif.getLatLong();
        // whole seconds of arc
        assertEquals(25.0330, latLong[0], 1 / 3600.0);
        assertEquals(121.5654, latLong[1], 1 / 3600.0);
        // The altitude must match exactly, with zero tolerance.
        assertEquals(42, exif.getAltitude(0), 0);
        assertEquals(Build.MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals(Build.BRAND, exif.getAttribute(ExifInterface.TAG_MAKE));
        assertNotNull(exif.getDateTimeOriginal());
        List<Intent> broadcasts = shadowOf(s.app).getBroadcastIntents();
        // The last broadcast is the media-scanner request for the tagged photo's file.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());
    }

    @Test
    public void arViewPlacesOpenedWaypointsUsersAndTopicsInView() throws Exception {
        // a GPX file opened with the app: a waypoint and a walk of 5 points 20 m apart heading north
        StringBuilder gpx = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><gpx version='1.1' creator='test'>"
                + "<wpt lat='25.0290' lon='121.5680'><ele>90</ele><name>Spring</name></wpt><trk><trkseg>");
        for (int i = 0; i < 5; i++) {
            // Worked spacing: 0.00018° of latitude is about 20 m, so the five points run 25.0280
            // to 25.02872 N at elevations 80 to 84; Locale.ROOT keeps the decimal point on any
            // default locale.
            gpx.append(String.format(Locale.ROOT, "<trkpt lat='%.5f' lon='121.5670'><ele>%d</ele></trkpt>", 25.0280 + i * 0.00018, 80 + i));
        }
        Uri uri = Uri.parse("content://com.example.files/shared/spring.gpx");
        byte[] file = gpx.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8);
        // The supplier builds a new stream for each open of the uri, so the file can be read more
        // than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(file));
        // The screen is launched as if the GPX file had been opened with the app.
        Screen s = new Screen().launch(new Intent(Intent.ACTION_VIEW, uri), LOCATION_AND_CAMERA);
        s.fix(25.0285, 121.5675, 42);
        // the camera stays on the opened track: the users in view come with the next minute's poll
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        Screen.idle();
        // action_save2cloud is the menu item that starts the AR screen.
        s.menu(R.id.action_save2cloud);
        Intent started = shadowOf(s.activity).getNextStartedActivity();
        // setup runs the ArActivity through create, start and resume on the intent the map screen
        // started.
        ArActivity ar = Robolectric.buildActivity(ArActivity.class, started).setup().get();
        List<String> labels = new ArrayList<>();
        // Each world object is cast to GeoGroup, and each item in it is either a GeoPoint labelled
        // with its name and info or a nested group counted as a route; any other type would throw
        // ClassCastException.
        for (Object group : ar.getWorld().getObjects()) {
            for (Object item : ((GeoGroup) group).getItems()) {
                labels.add(item instanceof GeoPoint ? ((GeoPoint) item).getName() + " | " + ((GeoPoint) item).getInfo().getText().replace('\n', '|')
                        : "route of " + ((GeoGroup) item).getItems().size());
            }
        }
        // The order checked is waypoint, route, nearby user, topic, and the label list is shown
        // when the count differs.
        assertEquals(labels.toString(), 4, labels.size());
        assertEquals("Spring | ", labels.get(0));
        // the walk's route: its points after the first two, smoothed
        assertEquals("route of 3", labels.get(1));
        assertTrue(labels.get(2), labels.get(2).startsWith("walker | ") && labels.get(2).endsWith("On my way up"));
        assertTrue(labels.get(3), labels.get(3).startsWith("Summit pavilion | View point — open all day|"));
    }

    @Test
    public void refusedCameraOpensNeitherCameraNorArView() throws Exception {
        Screen s = Screen.start(Screen.LOCATION);
        s.fix(25.0285, 121.5675, 42);
        for (int item : new int[] {R.id.action_record_activity, R.id.action_save2cloud}) {
            // Resetting the toasts lets showedToast see only what this menu item produced.
            ShadowToast.reset();
            s.menu(item);
            ShadowActivity.PermissionsRequest request = shadowOf(s.activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
            // The camera request is denied through the activity's own result callback.
            s.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            Screen.idle();
            assertTrue(ShadowToast.showedToast(s.activity.getString(R.string.permission_refused)));
        }
        // only the permission requests were started: no camera, no AR screen
        for (Intent started; (started = shadowOf(s.activity).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }
}
