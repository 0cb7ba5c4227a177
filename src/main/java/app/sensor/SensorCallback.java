/*
 * Receives rotation, accelerometer and magnetic readings as float arrays, each returning boolean.
 */
package app.sensor;

public interface SensorCallback {
    boolean onRotation(float[] values);

    boolean onAccelerometer(float[] values);

    boolean onMagnetic(float[] values);
}
