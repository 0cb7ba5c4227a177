/*
 * Tests the GPS tracking service under Robolectric. Each test binds the service through IService
 * and registers a callback stub that collects every reported fix and waypoint, then feeds fixes
 * through the shadowed LocationManager. Saved tracks are parsed as GPX with DOM to check points,
 * times, waypoints and the summary held in the metadata desc. Order matters: bind sets startTime,
 * which feed uses to stamp each fix time, so feed must come after bind. The main looper is idled
 * after fixes and commands so that queued work has run before the assertions.
 */
package cc.garlaro.garlaro11;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class FusedGpsTrackerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the service reads: tests write settings here before binding and
     * read lastRecord here after stopping.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("cc.garlaro.garlaro11.prefs", Context.MODE_PRIVATE);
    /**
     * Filled by the listener in delivery order, so its size is the number of fixes the service
     * passed on to callbacks.
     */
    private final List<Location> updates = new ArrayList<>();
    private final List<String> waypoints = new ArrayList<>();
    /**
     * Base for fix times: the fix at second 11 is stamped startTime + 11000, which is why
     * recordsAndSavesTrack expects iso(startTime + 11000).
     */
    private long startTime;

    /**
     * Only updateLocation and onWaypointAdded record anything; the start and stop callbacks are
     * ignored.
     */
    private final IGLocation listener = new IGLocation.GLocationStub() {
        @Override
        public void updateLocation(LocationData location, long elapsed, long displacement, int climb, int fall, boolean suggest) {
            updates.add(location.location);
        }

        @Override
        public void startTracking() {
        }

        @Override
        public void stopTracking() {
        }

        @Override
        public void onWaypointAdded(String wptmeta) {
            // wptmeta arrives as a JSON string, which addsWaypointAtCurrentFix parses for name and
            // lat.
            waypoints.add(wptmeta);
        }
    };

    @Before
    public void setUp() {
        // Runs before each test, so the permission is already granted when the service is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // started and bound as MapsActivity2 does it: an explicit intent, startService, then the binder as IService
    private IService bind() throws Exception {
        Intent intent = new Intent(app, FusedGpsTrackerService.class).setPackage("cc.garlaro.garlaro11");
        FusedGpsTrackerService service = Robolectric.buildService(FusedGpsTrackerService.class, intent).create().startCommand(0, 1).get();
        // Taken after create and startCommand, so every fed fix is stamped later than the service
        // start.
        startTime = System.currentTimeMillis();
        // onBind is called directly instead of going through bindService, and asInterface wraps
        // the returned binder.
        IService binder = IService.ServiceStub.asInterface(service.onBind(intent));
        binder.registerCallback(listener);
        return binder;
    }

    // a GPS fix `second` seconds after the service started, through Android's LocationManager
    private void feed(int second, double latitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Longitude is fixed, so only latitude changes the distance: 0.0002 degrees is about 22 m.
        location.setLongitude(121.5);
        location.setAltitude(altitude);
        location.setAccuracy(1);
        location.setTime(startTime + second * 1000L);
        // The L suffix keeps the product long; in int arithmetic, second 3 would give 3e9 and
        // overflow.
        location.setElapsedRealtimeNanos(second * 1000000000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Delivers the queued location to the service's listener before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The first fix at second 1 comes before recording starts. Two more follow 5 s apart, each
     * 0.0002 degrees north and 2 m higher. The saved track has three trkpt, so the earlier fix is
     * kept too.
     */
    private IService startRecording() throws Exception {
        IService service = bind();
        feed(1, 25.0, 100);
        assertTrue(service.startRecording());
        // Lets work posted by startRecording finish before the next fixes arrive.
        shadowOf(getMainLooper()).idle();
        feed(6, 25.0002, 102);
        feed(11, 25.0004, 104);
        return service;
    }

    private static Document parse(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    private static String iso(long time) {
        // UTC with a literal Z at second precision; Locale.US keeps the digits ASCII whatever the
        // default locale.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        return iso.format(new Date(time));
    }

    private static String text(Element element, String tag) {
        // Reads the first descendant with that tag; item(0) is null when there is none, so a
        // missing tag fails with NullPointerException.
        return element.getElementsByTagName(tag).item(0).getTextContent();
    }

    @Test
    public void recordsAndSavesTrack() throws Exception {
        IService service = startRecording();
        String path = service.stopRecording();

        assertTrue(path, new File(path).getName().matches("\\d{8}_\\d{6}\\.gpx"));
        assertEquals(path, prefs.getString("lastRecord", null));
        Document gpx = parse(path);
        NodeList points = gpx.getElementsByTagName("trkpt");
        assertEquals(3, points.getLength());
        Element last = (Element) points.item(2);
        assertEquals("25.0004", last.getAttribute("lat"));
        assertEquals("121.5", last.getAttribute("lon"));
        assertEquals(iso(startTime + 11000), text(last, "time"));
        // Only checks that ele parses as a number; its value is not compared.
        Double.parseDouble(text(last, "ele"));
        // All three fixes reached the callback, including the one fed before recording began.
        assertEquals(3, updates.size());
    }

    @Test
    public void addsWaypointAtCurrentFix() throws Exception {
        IService service = startRecording();
        assertTrue(service.addWaypoint("hut"));
        shadowOf(getMainLooper()).idle();

        JSONObject waypoint = new JSONObject(waypoints.get(0));
        assertEquals("hut", waypoint.getString("name"));
        assertEquals("25.0004", waypoint.getString("lat"));
        // The waypoint was taken at the last fix, second 11, which is why its lat is 25.0004.
        assertEquals(1, service.getWaypointCount());
        Element wpt = (Element) parse(service.stopRecording()).getElementsByTagName("wpt").item(0);
        assertEquals("hut", text(wpt, "name"));
        assertEquals("25.0004", wpt.getAttribute("lat"));
    }

    @Test
    public void resumesSavedRecording() throws Exception {
        IService service = startRecording();
        String path = service.stopRecording();

        // After resuming, the fix at second 20 is added and the file is rewritten in place with a
        // second trk, so 3 + 1 = 4 trkpt.
        assertEquals(1, service.resumeRecording(path));
        feed(20, 25.001, 106);
        assertEquals(path, service.stopRecording());
        Document gpx = parse(path);
        assertEquals(2, gpx.getElementsByTagName("trk").getLength());
        assertEquals(4, gpx.getElementsByTagName("trkpt").getLength());
    }

    @Test
    public void secondShortMoveInARowIsDropped() throws Exception {
        // commit writes synchronously, so the value is stored before the service is built.
        prefs.edit().putInt("SmallestDisplacement", 0).commit();
        bind();
        feed(1, 25.0, 100);
        feed(5, 25.00002, 100);   // about 2 m: the first short move is kept
        feed(9, 25.00004, 100);   // about 2 m again: dropped
        feed(13, 25.0004, 100);   // a long move is kept
        // The fixes at seconds 1, 5 and 13 arrive, so the third update is the long move.
        assertEquals(3, updates.size());
        assertEquals(25.0004, updates.get(2).getLatitude(), 1e-9);
    }

    @Test
    public void summaryInMetadataDescCarriesOverWhenResumed() throws Exception {
        // Space-separated fields. Resuming must read a waypoint count of 3 from it, and the output
        // name is built from its second field.
        String summary = "GARLARO 20240501_100000 2 1000 50 5000 300 3 5 6 20 30";
        File saved = new File(app.getExternalFilesDir(null), "saved.gpx");
        // A minimal GPX file with one trkpt stamped an hour ago.
        Files.write(saved.toPath(), ("<gpx><metadata><desc>" + summary + "</desc></metadata><trk><trkseg>"
                + "<trkpt lat='25' lon='121.5'><ele>100</ele><time>" + iso(System.currentTimeMillis() - 3600000) + "</time></trkpt>"
                + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        IService service = bind();

        assertEquals(1, service.resumeRecording(saved.getPath()));
        assertEquals(3, service.getWaypointCount());
        feed(1, 25.0, 100);
        String path = service.stopRecording();
        // The output goes to the name built from the summary, with .2 added, not to saved.gpx. The
        // desc is written back unchanged even after a new fix.
        assertTrue(path, path.endsWith(File.separator + "20240501_100000.2.gpx"));
        assertEquals(summary, parse(path).getElementsByTagName("desc").item(0).getTextContent());
    }

    @Test
    public void summaryCountsDistanceOfNewRecording() throws Exception {
        String path = startRecording().stopRecording();
        String[] summary = parse(path).getElementsByTagName("desc").item(0).getTextContent().split(" ");
        assertEquals("GARLARO", summary[0]);
        // The second summary field is the base of the saved file name.
        assertTrue(path.endsWith(summary[1] + ".gpx"));
        assertEquals("44", summary[6]);   // two moves of 0.0002 degrees of latitude, 22 m each
    }

    @Test
    public void pressureSensorGivesBarometricAltitude() throws Exception {
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        // Added before bind, and the reading is sent after it, so the event reaches a listener the
        // service has registered.
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensorManager).addSensor(pressure);
        IService service = bind();
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{800f}).build());
        feed(1, 25.0, 100);
        // 44330 * (1 - (800 / 1013.25) ^ (1 / 5.255))
        assertEquals(1949.3, service.getLocation().location.getAltitude(), 0.5);
    }
}
