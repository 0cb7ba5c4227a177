/*
 * Each reading replaces the stored one and the orientation is recomputed. Nothing is reported
 * until both kinds of reading have arrived, or while getRotationMatrix returns false.
 */
package sensor;

import android.hardware.SensorManager;

/**
 * Combines the latest magnetic field (onMagneticField) and gravity (onGravity) readings into the
 * device orientation and reports it, in degrees, through onOrientation.
 */
public abstract class SensorCallback {

    private float[] magneticField;
    private float[] gravity;

    public void onMagneticField(float[] values) {
        magneticField = values;
        updateOrientation();
    }

    public void onGravity(float[] values) {
        gravity = values;
        updateOrientation();
    }

    public abstract void onOrientation(float pitch, float roll, float azimuth);

    private void updateOrientation() {
        float[] rotationMatrix = new float[9];
        if (magneticField == null || gravity == null
                || !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magneticField)) {
            return;
        }
        float[] orientation = SensorManager.getOrientation(rotationMatrix, new float[3]);
        // getOrientation fills azimuth, pitch and roll in radians at indices 0, 1 and 2; these are
        // converted to degrees and passed in the callback's order of pitch, roll and azimuth.
        onOrientation((float) Math.toDegrees(orientation[1]), (float) Math.toDegrees(orientation[2]),
                (float) Math.toDegrees(orientation[0]));
    }
}
