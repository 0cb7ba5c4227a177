/*
 * Watches the magnetometer and accelerometer and, while at least one listener is registered, polls
 * about every 33 ms on a Handler to tell listeners when the device has moved. Sensor events
 * low-pass the raw readings, pass them to a SensorCallback and publish the latest linear
 * acceleration. The callback's orientation output supplies the heading. The polling runnable
 * stores that acceleration in a six-slot ring buffer and notifies listeners when any older sample
 * differs enough from the newest, with more than 866 ms between notifications. Adding the first
 * listener starts sensors and polling, and removing the last stops both.
 */
package motion;

import sensor.SensorCallback;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class MotionTracker implements SensorEventListener {

  private SensorManager sensorManager;

  public interface MotionListener {
    void onMotion(double heading, double accuracy);
  };

  /**
   * lastNotifyTime starts at 0, so the first detected motion always passes this gap check.
   */
  private int minIntervalMs = 866;
  private double motionThreshold = 0.9;
  /**
   * Passed unchanged to every listener; nothing in this class updates it.
   */
  private double accuracy = 0.9;
  private List listeners;
  private long lastNotifyTime;
  
  private final Handler handler = new Handler();
  private final long sampleDelayMs = 33; /* about 30 Hz */
  boolean sampling = false;
  private float[] linearAcceleration=new float[] {0,0,0};
  private float heading = 0;
  /**
   * Slots stay null until six samples have been recorded.
   */
  private final float[][] history = new float[6][];
  private int historyIndex = 0;
  private final Runnable sampler = new Runnable() {
    @Override
    public void run() {
      // Clears any other pending post of this runnable so only one polling chain stays alive.
      handler.removeCallbacks(sampler);
      recordHistory();
      long now = System.currentTimeMillis();
      if (now - lastNotifyTime > minIntervalMs && hasMotion()) {
        for (int i = 0; i < listeners.size(); ++i) {
          ((MotionListener)listeners.get(i)).onMotion(heading, accuracy);
        }
        lastNotifyTime = now;
      }
      // stopSampling clears this flag, so a run already in progress does not reschedule itself.
      if (sampling) {
        handler.postDelayed(this, sampleDelayMs);
      }
    }
  };

  private void recordHistory() {
    // Stores the array reference, which stays fixed because onSensorChanged replaces
    // linearAcceleration rather than writing into it. With no accelerometer event since the last
    // tick, the same array is stored again and gives zero distance.
    history[historyIndex % history.length] = linearAcceleration;
    ++historyIndex;
    historyIndex %= history.length;
  }

  /* Compares the older samples in the ring buffer with the newest one. */
  private boolean hasMotion() {
    for (int i = 1; i <= history.length - 1; ++i) {
      // For i from 1 to 5 this walks back from the second-newest slot. Adding twice the length
      // keeps the index non-negative: historyIndex 0 and i 5 give (0-1-5+12)%6 = 0.
      float[] older = history[(historyIndex - 1 - i + history.length * 2) % history.length];
      // Equals historyIndex - 1, the slot recordHistory just filled, so it is never null here.
      float[] newest = history[(+5 + historyIndex) % history.length];
      if (older == null) {
        continue;
      }
      double distance = Math.sqrt(
          (older[0] - newest[0]) * (older[0] - newest[0]) +
          (older[1] - newest[1]) * (older[1] - newest[1]) +
          (older[2] - newest[2]) * (older[2] - newest[2]));
      // Euclidean distance between acceleration vectors, in the sensor's units.
      if (distance >= motionThreshold) {
        return true;
      }
    }
    return false;
  }

// Moves a location by a given distance with a given bearing.
  public static Location offsetLocation(Location location, double distanceMeters,
      double bearingDegrees) {
    final double earthRadius = 6378100.0;
    double bearing = Math.toRadians(bearingDegrees);
    double lat1 = Math.toRadians(location.getLatitude());
    double lon1 = Math.toRadians(location.getLongitude());
    double distV = distanceMeters / earthRadius;

    // Great-circle destination on a sphere of radius 6378100 m. For example, 1000 m north from the
    // equator gives distV ≈ 1.568e-4 rad, so latitude ≈ 0.00898° and longitude unchanged.
    double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distV) +
      Math.cos(lat1) * Math.sin(distV) * Math.cos(bearing) );
    double lon2 = lon1 + Math.atan2(
        Math.sin(bearing) * Math.sin(distV) * Math.cos(lat1),
        Math.cos(distV) - Math.sin(lat1) * Math.sin(lat2));

    Location dest = new Location("LOCMOV");
    dest.setLatitude(Math.toDegrees(lat2));
    dest.setLongitude(Math.toDegrees(lon2));
    // A 1000 m offset reports an accuracy of 2000 m.
    dest.setAccuracy((float) (2.0 * distanceMeters));
    dest.setAltitude(0);
    dest.setTime(System.currentTimeMillis());
    return dest;
  }

  final float gravityAlpha = 0.80f;
  float[] gravity = {0.0f, 0.0f, 0.0f}; /* Low-pass filtered accelerometer reading */

  final float magneticAlpha = 0.80f;
  float[] magneticField = {0.0f, 0.0f, 0.0f}; /* Low-pass filtered magnetic field reading */

  SensorCallback callback = new SensorCallback() {

    @Override
    public void onOrientation(float pitch, float roll, float azimuth) {
      // The only place heading changes.
      heading = azimuth;
    }
  };

  private void registerSensors(Context context) {
     sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
     Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
     // Both sensors register this same listener, so the single unregisterListener call removes
     // both.
     sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
     Sensor gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
     sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
  }

  private void startSampling() {
    sampling = true;
    handler.removeCallbacks(sampler);
    handler.postDelayed(sampler, sampleDelayMs);
  }

  private void stopSampling() {
    handler.removeCallbacks(sampler);
    sampling = false;
  }

  private void unregisterSensors() {
    sensorManager.unregisterListener(this);
  }

  /**
   * Only the first call, while listeners is null, registers sensors and starts polling. Duplicates
   * are kept and notified once per entry.
   */
  public void addListener(Context context, MotionListener listener) {
    if (this.listeners == null) {
      this.listeners = new ArrayList();
      registerSensors(context);
      startSampling();
    }
    this.listeners.add(listener);
  }

  public void removeListener(MotionListener listener) {
    this.listeners.remove(listener);
    if (this.listeners.isEmpty()) {
      stopSampling();
      unregisterSensors();
      // Resetting to null makes the next addListener register sensors and restart polling.
      this.listeners = null;
    }
  }

   @Override
  public void onSensorChanged(SensorEvent sensorEvent) {

    int SensorType=sensorEvent.sensor.getType();

    switch(SensorType){

      case Sensor.TYPE_MAGNETIC_FIELD:
        // Exponential low-pass that keeps 0.8 of the previous value.
        magneticField[0] = (magneticAlpha * magneticField[0] + (1 - magneticAlpha) * sensorEvent.values[0]);
        magneticField[1] = (magneticAlpha * magneticField[1] + (1 - magneticAlpha) * sensorEvent.values[1]);
        magneticField[2] = (magneticAlpha * magneticField[2] + (1 - magneticAlpha) * sensorEvent.values[2]);
        callback.onMagneticField(magneticField);
      break;

      case Sensor.TYPE_ACCELEROMETER:
        /* To isolate the force of gravity, we employ a low-pass filter to isolate the force of gravity from the motion of the device*/
        gravity[0] = (gravityAlpha * gravity[0] + (1 - gravityAlpha) * sensorEvent.values[0]);
        gravity[1] = (gravityAlpha * gravity[1] + (1 - gravityAlpha) * sensorEvent.values[1]);
        gravity[2] = (gravityAlpha * gravity[2] + (1 - gravityAlpha) * sensorEvent.values[2]);
        // Subtracting the filtered gravity leaves the fast-changing part. From zero, a reading of
        // 9.8 makes gravity 1.96 and linear acceleration 7.84.
        linearAcceleration = new float[] {
          sensorEvent.values[0] - gravity[0],
          sensorEvent.values[1] - gravity[1],
          sensorEvent.values[2] - gravity[2]
      };
      callback.onGravity(gravity);
      break;

      default: break;
    }
  }
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

   } 
}
