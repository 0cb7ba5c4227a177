/*
 * Checks MotionTracker under Robolectric. Fake accelerometer and magnetometer readings are pushed
 * to whatever listeners are registered with the shadow SensorManager. The main looper is then
 * advanced one sample at a time, and the headings the tracker reports are collected in a list. The
 * last test checks the static location offset on its own, without any sensors.
 */
package motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MotionTrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    /**
     * JUnit makes a new instance for each test, so this list starts empty and the tracker is fresh
     * every time.
     */
    private final List<Double> headings = new ArrayList<>();
    /**
     * Keeps only the heading and ignores the accuracy.
     */
    private final MotionTracker.MotionListener listener = (heading, accuracy) -> headings.add(heading);
    private final MotionTracker tracker = new MotionTracker();

    @Before
    public void addSensors() {
        // Added here so the shadow SensorManager can hand both sensors to the tracker when it
        // registers.
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
    }

    private void send(Sensor sensor, float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build());
    }

    /** Lets one sample (about 33 ms) pass. */
    private void sample() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
    }

    @Test
    public void reportsMotionWithTheCompassHeading() {
        tracker.addListener(context, listener);
        // lying flat, magnetic north towards the device's left edge: its top points east
        send(magnetometer, -20f, 0f, -40f);
        send(accelerometer, 0f, 0f, 9.8f);
        // No heading is expected from this first sample alone; the change of 3 along x by the next
        // sample gives exactly one.
        sample();
        send(accelerometer, 3f, 0f, 9.8f);
        sample();

        assertEquals(1, headings.size());
        assertEquals(90.0, headings.get(0), 1e-3);
    }

    @Test
    public void onlyAChangeOfAtLeastTheThresholdCountsAsMotion() {
        tracker.addListener(context, listener);
        send(accelerometer, 0f, 0f, 0f);
        sample();
        send(accelerometer, 0.5f, 0f, 0f);
        // A change of 0.5 stays below the threshold, while the later jump to 2 reaches it.
        sample();
        assertTrue(headings.isEmpty());

        send(accelerometer, 2f, 0f, 0f);
        sample();
        assertEquals(1, headings.size());
    }

    @Test
    public void removingTheLastListenerStopsSensorsAndSampling() {
        tracker.addListener(context, listener);
        tracker.removeListener(listener);

        assertFalse(shadowOf(sensorManager).hasListener(tracker));
        // Duration.ZERO here means no task is left queued on the main looper, so periodic sampling
        // has stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void offsetLocationMovesAlongTheBearing() {
        Location start = new Location("test");
        start.setLatitude(25);
        start.setLongitude(121);

        // A bearing of 0 is due north, so only the latitude should move.
        Location moved = MotionTracker.offsetLocation(start, 1000, 0);

        // 1000 m raises the latitude by 0.0089832°, which matches 1000 m over a sphere of radius
        // 6,378,137 m.
        assertEquals(25.0089832, moved.getLatitude(), 1e-6);
        assertEquals(121.0, moved.getLongitude(), 1e-9);
        // The start has no accuracy set, yet the moved location should report 2000 m for the 1000
        // m offset.
        assertEquals(2000f, moved.getAccuracy(), 0f);
    }
}
