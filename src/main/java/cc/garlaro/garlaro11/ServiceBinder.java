/*
 * Exposes the tracker service to bound clients by forwarding each remote call to
 * FusedGpsTrackerService and reading or changing its package-private fields directly. Recording
 * calls go to startRecording, flushRecording, finishRecording and restoreRecording. Waypoints are
 * added asynchronously after a last-location request, and the outcome reaches clients later
 * through onWaypointAdded. Foreground status follows client visibility, and new update intervals
 * take effect by removing and re-requesting fused updates.
 */
package cc.garlaro.garlaro11;

import smoothing.LocationSmoother;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ServiceBinder extends IService.ServiceStub {
    final FusedGpsTrackerService mService;

    ServiceBinder(@NonNull FusedGpsTrackerService service) {
        super();

        mService = service;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @SuppressLint("ForegroundServiceType")
    @Override
    public void setActivityVisible(boolean on) {
        // A visible client lets the service leave the foreground. When no client is visible, the
        // service enters the foreground with its notification, but only while recording.
        if (on) {
            mService.stopForeground(true);
        } else {
            if (mService.recording) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    mService.startForeground(1, mService.notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                else
                    mService.startForeground(1, mService.notificationBuilder.build());
            }
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public boolean registerCallback(IGLocation cb) {
        Log.d("Hello", "registerCallback() - service");
        if (cb != null) {
            mService.callbacks.register(cb);

            // New clients missed the start already when the service was started:
            if (mService.currentLocation != null) {
                // Replays the latest fix with suggest false so a new client does not wait for the
                // next update; the return value tells the client whether a recording is running.
                Log.d("Hello", "Fire currentLocation changed event to client after registerCallback");
                LocationData locationdData = new LocationData();
                locationdData.setLocation(mService.currentLocation);
                try {
                    cb.updateLocation(locationdData, mService.elapsedMs, mService.distance, mService.ascent, mService.descent, false);
                } catch (RemoteException e) {
                    Log.d("Hello", String.valueOf(e.getMessage()));
                }
            }
        }
        // Reports the recording state even when cb is null and nothing was registered.
        return mService.recording;
    }

    @Override
    public void unregisterCallback(IGLocation cb) {
        Log.d("Hello", "unregisterCallback() - service");
        if (cb != null) {
            mService.callbacks.unregister(cb);
        }
    }

    /**
     * If more than 1 s has passed since the last accepted fix, a point is first appended at the
     * current position, and the waypoint altitude is blended with the point before it. Otherwise
     * the last point is moved to the current position. Example: recorded at t and current at
     * t+5000 gives an extra point at t+5000 and the waypoint point at t+6000.
     */
    private void addWaypointAtLocation(String msg, Location currentLocation) {
        boolean added;
        if (currentLocation != null) {
            long currentTime = currentLocation.getTime();
            if (mService.recordedLocation != null && currentTime - mService.recordedLocation.getTime() > 1000) {
                Location lastRecordedLocation = new Location(currentLocation);
                lastRecordedLocation.setAltitude(LocationSmoother.blend(mService.recordedLocation.getAltitude(), currentLocation.getAltitude(), 0.5f));
                mService.appendTrackPoint(lastRecordedLocation, "");
                // After that append, lastTrkPt is the point just added, so its previous sibling is
                // the point before it.
                Node previousTrkPt = mService.lastTrkPt.getPreviousSibling();
                if (previousTrkPt != null) {
                    currentLocation.setAltitude(
                            LocationSmoother.blend(
                                    Double.parseDouble(((Element) previousTrkPt).getElementsByTagName("ele").item(0).getTextContent()),
                                    currentLocation.getAltitude(), 0.5f));
                } else {
                    currentLocation.setAltitude(LocationSmoother.blend(lastRecordedLocation.getAltitude(), currentLocation.getAltitude(), 0.5f));
                }
            } else {
                mService.lastTrkPt.setAttribute("lat", mService.coordFormat.format(currentLocation.getLatitude()));
                mService.lastTrkPt.setAttribute("lon", mService.coordFormat.format(currentLocation.getLongitude()));
                if (mService.recordedLocation != null)
                    currentLocation.setAltitude(LocationSmoother.blend(mService.recordedLocation.getAltitude(), currentLocation.getAltitude(), 0.5f));
            }
            // The 1000 ms shift places the waypoint point strictly after the point written just
            // before it.
            currentLocation.setTime(currentTime + 1000);
            mService.recordedLocation = currentLocation;
            added = mService.appendTrackPoint(currentLocation, msg);
        } else {
            Log.d("Hello", "Can't add wpt because mLocationProvider is null");
            added = false;
        }
        // An empty string tells clients the waypoint was not added; a success is reported by the
        // service's own JSON broadcast.
        if (!added) {
            int count = mService.callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    mService.callbacks.getBroadcastItem(i).onWaypointAdded("");
                } catch (RemoteException e) {
                    Log.d("Hello", String.valueOf(e.getMessage()));
                }
            }
            mService.callbacks.finishBroadcast();
        }

    }

    @Override
    public boolean startRecording() {
        return mService.startRecording();
    }

    @RequiresPermission(allOf = {"android.permission.ACCESS_FINE_LOCATION"})
    @Override
    public boolean addWaypoint(final String msg) {
        // Returns true once the location request is issued; the real outcome arrives later through
        // onWaypointAdded.
        if (mService.lastTrkPt != null) {
            mService.requestLocation(currentLocation -> addWaypointAtLocation(msg, currentLocation));
        } else {
            Log.d("Hello", "Can't add wpt because mCurrTrkPt is null");
            return false;
        }
        return true;
    }

    @Override
    public String stopRecording() {
        // Flushes first so the renamed file holds every point, then returns the final path or an
        // empty string.
        mService.flushRecording();
        return mService.finishRecording(false, false);
    }

    /**
     * Runs after the old request has been removed. The same builder keeps its priority and 3000 ms
     * interval; only the minimum interval and displacement change.
     */
    private void restartLocationUpdates(Void result) {
        mService.locationRequestBuilder.setMinUpdateIntervalMillis(FusedGpsTrackerService.fastestIntervalMs).setMinUpdateDistanceMeters(FusedGpsTrackerService.smallestDisplacement);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || mService.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mService.fusedLocationClient.requestLocationUpdates(mService.locationRequestBuilder.build(), mService.locationCallback, Objects.requireNonNull(Looper.myLooper()));
        }
    }

    @RequiresPermission(allOf = {"android.permission.ACCESS_FINE_LOCATION"})
    @Override
    public void setUpdateIntervals(int timeInterval, int distanceInterval) {
        // timeInterval arrives in seconds. Updates are re-requested only once removal of the
        // current request succeeds.
        FusedGpsTrackerService.fastestIntervalMs = timeInterval * 1000;
        FusedGpsTrackerService.smallestDisplacement = distanceInterval;
        // remove the current updates, then request them again with the new parameters
        if (mService.locationCallback != null)
            mService.fusedLocationClient.removeLocationUpdates(mService.locationCallback).addOnSuccessListener(result -> restartLocationUpdates(result));
    }

    /**
     * Copies the chosen file over the temporary file and restores it with no age limit. Returns 1
     * when resumed, 2 when a new recording was started instead, and 0 when that also failed.
     */
    @Override
    public int resumeRecording(String currentRecord) {
        if (mService.recordingDir == null) {
            Log.d("Hello", "Can't make gpx directory");
            return 0;
        }

        boolean restored = false;

        // copy preferred file into recording file
        try {
            File dest = new File(mService.recordingFilePath);
            try (FileInputStream src = new FileInputStream(currentRecord);
                 FileOutputStream out = new FileOutputStream(dest)) {
                FileChannel srcChannel = src.getChannel();
                FileChannel dstChannel = out.getChannel();
                srcChannel.transferTo(0, srcChannel.size(), dstChannel);
            }

            restored = mService.restoreRecording(Integer.MAX_VALUE);
            Log.d("Hello", "resume last recording:" + currentRecord);
        } catch (Exception e) {
            Log.d("Hello", "File IO error");
        }

        if (!restored) {
            // start a new recording file
            return mService.startRecording() ? 2 : 0;
        } else {
            // restoreRecording does not set this itself, so it is set here before points are
            // appended again.
            mService.recording = true;
            return 1;
        }
    }

    @Override
    public String getRecordingFileName() {
        // Also creates a base name if none exists yet.
        return mService.nextFileName();
    }

    @Override
    public LocationData getLocation() {
        if (mService.currentLocation != null) {
            // Calibration writes the barometric altitude into the service's shared
            // currentLocation, not into a copy.
            mService.calibrateAltitude(mService.currentLocation);
            LocationData locationdData = new LocationData();
            locationdData.setLocation(mService.currentLocation);
            return locationdData;
        }
        return null;
    }

    @Override
    public int getWaypointCount() {
        return mService.waypointCount;
    }
}
