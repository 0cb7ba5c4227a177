/*
 * Runs a background location tracker. Fused location fixes arrive in locationCallback, and
 * recordLocation drops small or inaccurate moves. While recording is set, appendTrackPoint writes
 * each accepted fix as a GPX track point into an in-memory DOM document, totals distance, elapsed
 * time, ascent and descent, rewrites the previous point's elevation, and periodically writes the
 * whole document to the temporary file at recordingFilePath. startRecording must run before any
 * point is written, and finishRecording renames that file to a numbered final name. The counters
 * also live in the metadata desc summary, so restoreRecording can continue after a restart, and
 * every update is broadcast to bound clients.
 */
package cc.garlaro.garlaro11;

import listeners.LocationConsumer;

import app.obredor.DirectoryUtils;
import app.obredor.DoubleQueue;
import app.obredor.ObreDorConverter;

import smoothing.LocationSmoother;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FusedGpsTrackerService extends Service {
    /**
     * Built in onCreate; ServiceBinder uses it when it moves the service to the foreground.
     */
    NotificationCompat.Builder notificationBuilder;
    FusedLocationProviderClient fusedLocationClient;
    LocationRequest.Builder locationRequestBuilder;
    /**
     * Bound clients that receive location, waypoint and stop events; every loop over it is
     * bracketed by beginBroadcast and finishBroadcast.
     */
    RemoteCallbackList<IGLocation> callbacks = new RemoteCallbackList<>();
    LocationManager locationManager = null;
    Sensor pressureSensor = null;
    /**
     * Altitude in metres from the last pressure reading; it stays -1 until the first sensor event
     * arrives.
     */
    double pressureAltitude = -1;
    int waypointCount;
    /**
     * currentLocation is the service's own copy of the latest raw fix, updated in place by
     * recordLocation; recordedLocation is the last fix accepted for the track.
     */
    Location currentLocation;
    Location recordedLocation;
    boolean recording = false;
    /**
     * When minAccuracy was last relaxed; it is also refreshed whenever a fix is accepted.
     */
    private long lastResetTime;
    static String recordingFilePath = "";  // the live file, also the one the map screen shows
    String baseFileName = "";  // base name of the recording file
    /**
     * Number added to baseFileName; 0 means no number in the file name, and each extension of the
     * same recording into a new file increments it.
     */
    private short fileSuffix = 0;
    File recordingDir;
    Document gpxDocument = null;
    /**
     * The trk element that new points go into; null means the next appended point opens a new trk.
     */
    Element trackElement = null;
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder documentBuilder;
    Location previousLocation;  // previous recorded location (for elapsedMs/distance)
    /**
     * -10000 is the sentinel for no altitude baseline; appendTrackPoint finishes the previous
     * track's ascent and descent only when this is not the sentinel.
     */
    private double lastAltitude = -10000;
    int ascent, descent;
    /**
     * Totals at the moment the current file was started as an extension; they are stored in the
     * summary alongside the running totals.
     */
    private int savedAscent, savedDescent;
    private int savedDistance;
    long startTime = 0;
    int distance;
    long elapsedMs;
    private long savedElapsedMs;
    /**
     * State of the elevation smoother in appendTrackPoint, which lags one point: smoothedAltitude
     * is the value last chosen for the previous point, and altitudeDelta is that point's raw
     * altitude minus it.
     */
    private double smoothedAltitude = 0, altitudeDelta = 0;
    private double lastRawAltitude = 0;
    /**
     * The last trkpt appended. The next point may rewrite its ele, and addWaypoint copies its
     * position, elevation and time.
     */
    Element lastTrkPt = null;
    /**
     * Smoothed altitudes of the current segment, averaged by updateAscentDescent; it is cleared at
     * each new track or segment.
     */
    DoubleQueue altitudeQueue = new DoubleQueue(7);
    /**
     * Counts consecutive fixes whose altitude jump was clamped; after three clamped fixes the next
     * one passes unclamped and the count resets.
     */
    short adjustCount = 0;
    /**
     * Counts consecutive fixes closer than 5 m to recordedLocation; the first such fix is
     * processed and later ones are dropped.
     */
    short insignificantCount = 0;
    /**
     * Best and worst reported accuracy. minAccuracy is raised to maxAccuracy when no fix has been
     * accepted for 60 s.
     */
    private double minAccuracy, maxAccuracy;
    /**
     * Static so that ServiceBinder.setUpdateIntervals can replace them before it re-requests
     * updates; onCreate loads them from preferences.
     */
    static int fastestIntervalMs = 3000;
    static int smallestDisplacement = 5;

    private final IService.ServiceStub binder = new ServiceBinder(this);

    /**
     * Only the newest fix of each batch is used. It is passed with suggest true so recordLocation
     * applies its movement filter.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            List<Location> locs = locationResult.getLocations();
            if (!locs.isEmpty()) {
                Location location = locs.get(locs.size() - 1);
                FusedGpsTrackerService.this.recordLocation(location, true);
            }
        }
    };

    /**
     * Seeds a freshly started track from the last known location. Fixes that are null or not newer
     * than startTime are ignored. With no accepted fix yet, the fix goes through recordLocation
     * with the movement filter off. Otherwise recordedLocation takes the newer position, blends
     * its altitude only when the incoming fix is newer, is restamped, and is appended directly
     * without the accuracy checks.
     */
    private void recordCurrentLocation(Location location) {
        if (location == null || location.getTime() <= startTime) {
            Log.d("Hello", String.format("CreateGPXFile but not adding currentLocation to trk cause from it is null or too old: %d %d", startTime / 1000L, location == null ? 0 : location.getTime() / 1000L));
            return;
        }
        if (recordedLocation == null) {
            // The point is stamped with the current clock rather than the fix's own time, so the
            // seed point carries the moment recording started.
            location.setTime(System.currentTimeMillis());
            FusedGpsTrackerService.this.recordLocation(location, false);
        } else {
            // When the incoming fix is not newer than recordedLocation, the position falls back to
            // the currentLocation field, the latest fix the service has seen.
            recordedLocation.setLatitude(location.getTime() > recordedLocation.getTime() ? location.getLatitude() : currentLocation.getLatitude());
            recordedLocation.setLongitude(location.getTime() > recordedLocation.getTime() ? location.getLongitude() : currentLocation.getLongitude());
            if (location.getTime() > recordedLocation.getTime())
                recordedLocation.setAltitude(
                        LocationSmoother.blend(
                                recordedLocation.getAltitude(),
                                location.getAltitude(),
                                0.5f)
                );
            recordedLocation.setTime(System.currentTimeMillis());
            appendTrackPoint(recordedLocation, "");
        }
    }

    /**
     * Hands the consumer the provider's last known location only if it is newer than
     * currentLocation. Otherwise it passes a copy of currentLocation, so the consumer cannot
     * change the service's own object. The consumer gets null when neither exists.
     */
    private void deliverLastLocation(LocationConsumer consumer, Location lastLocation) {
        Location record = null;
        if (lastLocation != null) {
            Log.d("Hello", String.format("try to get last location from %s successfully:%f,%f,%f",
                    lastLocation.getProvider(),
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    lastLocation.getAltitude()));
            if (currentLocation == null || lastLocation.getTime() > currentLocation.getTime())
                record = lastLocation;
            else
                Log.d("Hello", String.format("last location time is too old: %d %d", lastLocation.getTime() / 1000L, recordedLocation.getTime() / 1000L));
        }
        if (record == null && currentLocation != null)
            record = new Location(currentLocation);
        consumer.accept(record);
    }

    /**
     * Asynchronous: the consumer runs later from the task's success listener. If neither fine nor
     * coarse location permission is granted, nothing is requested and the consumer is never
     * called.
     */
    @RequiresPermission(allOf = {"android.permission.ACCESS_FINE_LOCATION"})
    void requestLocation(LocationConsumer consumer) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> deliverLastLocation(consumer, location));
        }
    }

    SensorEventListener pressureListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float pressureHPa = event.values[0];
            // Standard barometric formula giving height in metres from the ratio of the reading to
            // SensorManager.PRESSURE_STANDARD_ATMOSPHERE; a reading equal to that constant yields
            // 0 m.
            pressureAltitude = (1.0 - Math.pow(pressureHPa / SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 1 / 5.255)) * 44330;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Central path for every fix. It copies the fix into currentLocation, applies the movement
     * filter when suggest is true, substitutes the barometric altitude, clamps altitude jumps and
     * updates the accuracy range. It then decides whether the fix becomes recordedLocation, and a
     * track point while recording, and broadcasts it. The suggest value sent to clients ends up
     * saying whether the fix was accepted.
     */
    private void recordLocation(Location currentLocation, boolean suggest) {
        if (currentLocation == null)
            return;

        // The fix is copied rather than referenced, so the clamping and blending applied to the
        // parameter below never reach currentLocation; the broadcast therefore reports the
        // unclamped fix.
        if (this.currentLocation != null)
            this.currentLocation.set(currentLocation);
        else
            this.currentLocation = new Location(currentLocation);

        // update accuracy range
        long currentTime = System.currentTimeMillis();
        // After 60 s without an accepted fix, the best accuracy is relaxed to the worst seen, so a
        // run of poor fixes can eventually be accepted again.
        if (currentTime - lastResetTime > 60000) {
            minAccuracy = maxAccuracy;
            lastResetTime = currentTime;
        }

        double latitude = currentLocation.getLatitude();
        double longitude = currentLocation.getLongitude();
        Log.d("Hello", String.format("position in service:%f,%f accuracy:%f", latitude, longitude, currentLocation.getAccuracy()));

        double dist = 0;
        // Example with recordedLocation 3 m away: the first such fix continues (insignificantCount
        // goes from 0 to 1) and the next one returns here. Any move of 5 m or more resets the
        // count.
        if (suggest) {
            // do not record insignificant change movement
            if (recordedLocation != null) {
                LatLng p = new LatLng(latitude, longitude), lastP = new LatLng(recordedLocation.getLatitude(), recordedLocation.getLongitude());
                dist = SphericalUtil.computeDistanceBetween(p, lastP);
                if (dist < 5) {
                    if (insignificantCount++ > 0) {
                        Log.d("Hello", "service:current position insignificant change");
                        return;
                    }
                } else insignificantCount = 0;
            }
        } else insignificantCount = 0;

        calibrateAltitude(currentLocation);
        // Limits the vertical change to the horizontal distance moved. With recorded altitude 100
        // m, a new 120 m and dist 8 m, the altitude becomes 108 m. Three clamps in a row are
        // allowed, then one raw value passes. When suggest is false, dist is 0, so the altitude is
        // held at the recorded value.
        if (recordedLocation != null) { // avoid distinguish altitude peak
            double lastAlt = recordedLocation.getAltitude(), diff = currentLocation.getAltitude() - lastAlt;
            if (Math.abs(diff) > dist) {
                if (adjustCount < 3) {
                    currentLocation.setAltitude(lastAlt + (diff > 0 ? dist : -dist));
                    adjustCount++;
                } else adjustCount = 0;
            } else adjustCount = 0;

            // Runs before recordedLocation is replaced below, so it works on the previously
            // accepted fix and the new one.
            LocationSmoother.blendInto(recordedLocation, currentLocation, 0.5f);
        }

        double accuracy = currentLocation.getAccuracy();
        if (accuracy > maxAccuracy) {
            maxAccuracy = accuracy;
        }
        if (accuracy < minAccuracy) {
            minAccuracy = accuracy;
        }

        // do not record significant change but poor accuracy
        if (accuracy > dist && accuracy > minAccuracy * 2) {
            // A fix is poor when its accuracy is worse than both the distance moved and twice the
            // best recent accuracy. With minAccuracy 4 m, accuracy 10 m and dist 6 m, the fix is
            // skipped. Until the first 60 s relaxation minAccuracy stays 0, so only fixes whose
            // accuracy is within the distance moved are accepted.
            if (recordedLocation == null)
                recordedLocation = currentLocation;
            suggest = false;
        } else {
            // From here recordedLocation refers to the caller's Location object, which carries the
            // clamped and blended altitude.
            recordedLocation = currentLocation;
            lastResetTime = System.currentTimeMillis();  // keep interval of track record
            if (recording)
                appendTrackPoint(currentLocation, "");
            suggest = true;
        }

        // inform all callbacks
        int count = callbacks.beginBroadcast();
        // Each client gets its own LocationData wrapping the unclamped currentLocation together
        // with the running totals.
        for (int i = 0; i < count; i++) {
            try {
                LocationData locationdData = new LocationData();
                locationdData.setLocation(this.currentLocation);
                callbacks.getBroadcastItem(i).updateLocation(locationdData, elapsedMs, distance, ascent, descent, suggest);
            } catch (RemoteException e) {
                // The broadcast list keeps track of the lifetime
                // of the client process and calls the kill()
                // method as necessary. Therefor we don't remove our
                // callback when we find it is no longer valid.
                Log.d("Hello", String.valueOf(e.getMessage()));
            }
        }
        //MUST call cleanup!
        callbacks.finishBroadcast();
    }

    DecimalFormat coordFormat, altitudeFormat;
    SimpleDateFormat isoFormat, timeFormat;

    /**
     * isoFormat prints UTC with a literal Z for GPX time elements, and timeFormat gives local time
     * for track names and waypoint notes. US symbols keep a dot as the decimal separator whatever
     * the device locale, with up to six decimals for coordinates and two for elevations.
     */
    public FusedGpsTrackerService() {
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        isoFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        coordFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
        altitudeFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        lastResetTime = System.currentTimeMillis();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("Hello", "onBind() - IService | intent.getAction() = " + intent.getAction());
        return binder;
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("Hello", "onUnBind() - IService | intent.getAction() = " + intent.getAction());
        return true;
    }

    /**
     * Reloads the temporary file left by an earlier run. If it parses, the summary in metadata
     * desc restores the name, suffix and counters, and a last point older than timeGap
     * milliseconds closes it out as a finished recording. An unparsable file is kept as a cache
     * file. The return value says whether recording can continue into this document; trackElement
     * is not touched.
     */
    boolean restoreRecording(int timeGap) {
        boolean restored;
        try {
            // Any read or parse failure counts as an invalid file and leads to the cache-file
            // branch below.
            InputSource is = new InputSource(new FileReader(recordingFilePath));
            gpxDocument = documentBuilder.parse(is);
        } catch (Exception e) {
            Log.d("Hello", e.getMessage());
            gpxDocument = null;
        }
        if (gpxDocument != null && gpxDocument.getDocumentElement() != null) {
            restored = true;
            // Makes sure baseFileName is set even when the summary is missing; a name found in the
            // summary then overwrites it.
            nextFileName();

            // check record summary
            Element metadata;
            NodeList mdElements = gpxDocument.getDocumentElement().getElementsByTagName("metadata");
            if (mdElements.getLength() > 0 && (metadata = (Element) mdElements.item(0)) != null) {
                NodeList desc = metadata.getElementsByTagName("desc");
                if (desc.getLength() > 0) {
                    String descStr = desc.item(0).getTextContent().trim();
                    if (!descStr.isEmpty()) {
                        // Tokens follow updateMetadata's order: marker, base name, suffix, saved
                        // elapsed, saved distance, elapsed, distance, waypoint count, saved
                        // ascent, saved descent, ascent, descent. Shorter summaries restore only
                        // the leading groups.
                        String[] tokens = descStr.split(" ");
                        if (tokens[0].equals("GARLARO")) {
                            try {
                                if (tokens.length > 2) {
                                    // Only a single path component is accepted, because this name
                                    // later becomes the rename target inside recordingDir.
                                    if (isPlainFileName(tokens[1]))
                                        baseFileName = tokens[1];
                                    fileSuffix = (short) Integer.parseInt(tokens[2]);
                                }
                                if (tokens.length > 6) {
                                    savedElapsedMs = Integer.parseInt(tokens[3]);
                                    savedDistance = Integer.parseInt(tokens[4]);
                                    elapsedMs = Integer.parseInt(tokens[5]);
                                    distance = Integer.parseInt(tokens[6]);
                                }
                                if (tokens.length > 7) {
                                    waypointCount = Integer.parseInt(tokens[7]);
                                }
                                if (tokens.length > 11) {
                                    savedAscent = Integer.parseInt(tokens[8]);
                                    savedDescent = Integer.parseInt(tokens[9]);
                                    ascent = Integer.parseInt(tokens[10]);
                                    descent = Integer.parseInt(tokens[11]);
                                }
                            } catch (NumberFormatException e) {
                                // A bad number stops parsing at that token; fields already
                                // assigned keep their restored values.
                                Log.d("Hello", e.getMessage());
                            }
                        }
                    }
                }
            }

            // check time gap
            Element lastTrkPt = findLastTrkPt(gpxDocument);
            if (lastTrkPt != null) {
                try {
                    String timeStamp = lastTrkPt.getElementsByTagName("time").item(0).getTextContent();
                    Date lastDate = isoFormat.parse(timeStamp);
                    if (lastDate == null)
                        throw new ParseException("pass lastTrkPt time error", 0);
                    // Age of the last point measured against the device clock. With timeGap
                    // 600000, a point written 11 minutes ago closes the old recording instead of
                    // resuming it.
                    long filePeriod = (new Date()).getTime() - lastDate.getTime();
                    if (filePeriod > timeGap) {
                        Log.d("Hello", "restore a gpx from unexpected terminated service but exceed the maximun recording gap:" + filePeriod);
                        finishRecording(false, false);
                        restored = false;
                    }
                } catch (ParseException e) {
                    Log.d("Hello", e.getMessage());
                    restored = false;
                }
            } else {
                // A document with no track points is still resumed.
                Log.d("Hello", "restore a gpx from unexpected terminated service:" + elapsedMs + " " + distance);
            }
        } else {
            Log.d("Hello", "dump temp recording and new a extended version cause of invalid recording format");
            // Kept as a cache file, so baseFileName and fileSuffix survive for the next
            // startRecording to extend.
            finishRecording(true, false);
            restored = false;
        }
        return restored;
    }

    /**
     * Accepts only a non-empty single name that has no separators and is not a dot entry. It
     * checks both the characters and that File.getName returns the name unchanged.
     */
    private static boolean isPlainFileName(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.equals(new File(name).getName());
    }

    /**
     * Overwrites the fix's altitude whenever a pressure sensor was registered, including with the
     * initial -1 before any reading arrives.
     */
    void calibrateAltitude(Location location) {
        if (pressureSensor != null) {
            location.setAltitude(pressureAltitude);
            Log.d("Hello", String.format("Calibrate altitude from pressure sensor:%f(oriAlt:%f)", pressureAltitude, location.getAltitude()));
        }
    }

    /**
     * Rewrites the summary string that restoreRecording reads back, creating metadata and desc on
     * first use. Nothing is written until a base name exists and a document is loaded. The field
     * order here must match the token indexes in restoreRecording.
     */
    private void updateMetadata() {
        // Add/update custom metadata element
        if (!baseFileName.isEmpty() && gpxDocument != null && gpxDocument.getDocumentElement() != null) {
            Element metadata;
            NodeList mdElements = gpxDocument.getDocumentElement().getElementsByTagName("metadata");
            if (mdElements.getLength() == 0) {
                metadata = gpxDocument.createElement("metadata");
                gpxDocument.getDocumentElement().appendChild(metadata);
            } else {
                metadata = (Element) mdElements.item(0);
            }
            Element desc;
            NodeList descElements = metadata.getElementsByTagName("desc");
            if (descElements.getLength() == 0) {
                desc = gpxDocument.createElement("desc");
                metadata.appendChild(desc);
            } else {
                desc = (Element) descElements.item(0);
            }
            String summary = "GARLARO " + baseFileName + " " + fileSuffix + " " + savedElapsedMs + " " + savedDistance + " " + elapsedMs + " " + distance + " " + waypointCount + " " + savedAscent + " " + savedDescent + " " + ascent + " " + descent;
            desc.setTextContent(summary);
        }
    }

    /**
     * Adds the change of the queue average since the last call to ascent or descent, rounded to
     * whole metres. An average of 103.6 after 100 adds 4 to ascent; 97.4 after 100 adds 3 to
     * descent.
     */
    private void updateAscentDescent() {
        double avgAlt;
        avgAlt = altitudeQueue.average();
        double diff = avgAlt - lastAltitude;
        if (diff > 0) {
            ascent += Math.round(diff);
        } else if (diff < 0) {
            descent -= Math.round(diff);
        }
        lastAltitude = avgAlt;
    }

    /**
     * Creates a timestamp base name on first use and resets the suffix, so calling it has a side
     * effect. Suffix 0 gives base.gpx and suffix 2 gives base.2.gpx.
     */
    String nextFileName() {
        if (baseFileName.isEmpty()) {
            Date now = new Date();
            SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            baseFileName = fileNameFormat.format(now);
            fileSuffix = 0;
        }
        return baseFileName + (fileSuffix == 0 ? "" : "." + fileSuffix) + ".gpx";
    }

    /**
     * Moves the temporary file to its final numbered name and drops the in-memory document. With
     * isCacheFile, the name, suffix and totals are kept so the next startRecording continues them
     * in a new numbered file; otherwise all recording state resets. A successful rename saves the
     * final path as lastRecord and returns it. A failed rename deletes the temporary file, or with
     * isRemoteControl tells clients to stop, and returns an empty string.
     */
    String finishRecording(boolean isCacheFile, boolean isRemoteControl) {
        if (recordingDir == null) {
            Log.d("Hello", "Can't make gpx directory");
            return "";
        }
        String fileName = recordingDir.getPath() + File.separator + nextFileName();
        // The target is computed before the reset below, so it still uses the current base name
        // and suffix.
        boolean bOK = (new File(recordingFilePath)).renameTo(new File(fileName));

        // The document is dropped even for cache files; startRecording loads a fresh one from the
        // template.
        gpxDocument = null;
        trackElement = null;

        if (!isCacheFile) {  // reset for next recording
            baseFileName = "";
            fileSuffix = 0;
            recording = false;
            elapsedMs = distance = 0;
            ascent = descent = 0;
            waypointCount = 0;
            previousLocation = null;
            lastAltitude = -10000;
            lastTrkPt = null;
        }
        if (bOK) {
            SharedPreferences settings = getSharedPreferences("cc.garlaro.garlaro11.prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lastRecord", fileName);
            editor.apply();
            Log.d("Hello", "save gpx Preferences:" + fileName);
            return fileName;
        } else {
            Log.d("Hello", "File IO error");
            if (!isRemoteControl) {
                if (!(new File(recordingFilePath)).delete())
                    Log.d("Hello", "CloseGPXFile and remove mRecordingFile error");
            } else {
                recording = false;
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        callbacks.getBroadcastItem(i).stopTracking();
                    } catch (RemoteException e) {
                        Log.d("Hello", String.valueOf(e.getMessage()));
                    }
                }
                //MUST call cleanup!
                callbacks.finishBroadcast();
            }
        }
        return "";
    }

    // Create a temporary file and open for write in GPX format.
    boolean startRecording() {
        if (recordingDir == null) {
            Log.d("Hello", "Can't make gpx directory");
            return false;
        }

        // A non-empty base name means an earlier file of this recording was closed as a cache
        // file. The next suffix is used and the totals so far are saved as this file's starting
        // point, while elapsedMs, distance, ascent and descent keep counting.
        if (!baseFileName.isEmpty()) { // extending previous recording
            ++fileSuffix;
            savedElapsedMs = elapsedMs;
            savedDistance = distance;
            savedAscent = ascent;
            savedDescent = descent;
        } else {
            nextFileName();
        }

        // initialize document from template
        try {
            // Each file starts from the raw template resource and is written out at once, so the
            // temporary file exists before the first point.
            InputSource is = new InputSource(new InputStreamReader(getResources().openRawResource(R.raw.template)));
            gpxDocument = documentBuilder.parse(is);

            try (FileWriter writer = new FileWriter(recordingFilePath)) {
                writer.write(ObreDorConverter.toXmlString(gpxDocument));
            }
        } catch (Exception e) {
            Log.d("Hello", e.getMessage());
            return false;
        }
        // Set only after the file is written; updateMetadata then stamps the summary into the
        // fresh document, and the last-location request below seeds the first point
        // asynchronously.
        recording = true;
        updateMetadata();

        // force to create a new track for current location
        requestLocation(currentLocation -> recordCurrentLocation(currentLocation));
        return true;
    }

    /**
     * Serializes the whole document over the temporary file after refreshing the summary. It
     * returns false when there is no name or document or when writing fails, and callers then roll
     * over to a new file.
     */
    boolean flushRecording() {
        if (!baseFileName.isEmpty() && gpxDocument != null && gpxDocument.getDocumentElement() != null) {
            updateMetadata();
            try (FileWriter writer = new FileWriter(recordingFilePath)) {
                writer.write(ObreDorConverter.toXmlString(gpxDocument));
                return true;
            } catch (Exception e) {
                Log.d("Hello", "FlushGPX2File error :" + e.getMessage());
            }
        }
        return false;
    }

    // append track point to GPX document
    boolean appendTrackPoint(Location logLocation, String msg) {
        // Returns false with nothing written unless a base name and a loaded document exist.
        if (baseFileName.isEmpty() || logLocation == null || gpxDocument == null || gpxDocument.getDocumentElement() == null)
            return false;

        Element trackSegment;
        Node root = gpxDocument.getDocumentElement();
        boolean newTrack = false;
        // A null trackElement, as after startRecording, opens a new trk, and the segment's point
        // count restarts at zero.
        if (trackElement == null) {
            trackElement = gpxDocument.createElement("trk");
            root.appendChild(trackElement);
            newTrack = true;
        }
        Date currentTime = new Date(logLocation.getTime());
        String iso8601time = isoFormat.format(currentTime), time = timeFormat.format(currentTime);
        // Before the queue is cleared, the altitudes of the previous track are folded into ascent
        // and descent, unless no baseline exists yet.
        if (newTrack) {
            if (!altitudeQueue.isEmpty() && lastAltitude != -10000) {
                updateAscentDescent();
            }
            altitudeQueue.clear();
            Element trackName = gpxDocument.createElement("name");
            trackName.setTextContent(time);
            trackElement.appendChild(trackName);
            trackSegment = (Element) trackElement.appendChild(gpxDocument.createElement("trkseg"));

            lastTrkPt = null;
            // The baseline for the new track is the raw altitude of its first point.
            lastAltitude = logLocation.getAltitude();
        } else {
            NodeList segments = trackElement.getElementsByTagName("trkseg");
            if (segments.getLength() > 0) {
                trackSegment = (Element) segments.item(segments.getLength() - 1);
            } else {
                if (!altitudeQueue.isEmpty() && lastAltitude != -10000) {
                    updateAscentDescent();
                }
                altitudeQueue.clear();
                trackSegment = (Element) trackElement.appendChild(gpxDocument.createElement("trkseg"));

                lastTrkPt = null;
                lastAltitude = logLocation.getAltitude();
            }

            // The totals grow by the great-circle distance and the time since the previous point.
            // Distance is truncated per point, so a 4.9 m step adds 4.
            LatLng p = new LatLng(logLocation.getLatitude(), logLocation.getLongitude());
            LatLng lastP = new LatLng(previousLocation.getLatitude(), previousLocation.getLongitude());
            float dist = (float) SphericalUtil.computeDistanceBetween(lastP, p);
            distance += (int) dist;
            elapsedMs += currentTime.getTime() - previousLocation.getTime();
        }

        // smooth the elevation of the previous track point
        int pointCount = trackSegment.getChildNodes().getLength();
        // pointCount is the number of points already in the segment; the new raw altitude decides
        // the final ele of the previous point, lastTrkPt. Example: previous smoothed 102, previous
        // raw 104 (delta 2), new raw 101 gives rawDiff 3. The signs agree and 2 < 3, so the
        // previous ele becomes 102 and delta becomes -1. When the signs differ, that ele is left
        // unchanged and the previous raw value becomes the smoothed one.
        if (pointCount > 1) {
            double altitude = logLocation.getAltitude();
            double smoothed = lastRawAltitude;
            double rawDiff = lastRawAltitude - altitude;
            boolean noChange = false;
            if (altitudeDelta == 0) {
                smoothed = smoothedAltitude;
            } else if (rawDiff == 0) {
                smoothed = altitude;
            } else if (altitudeDelta * rawDiff > 0) {
                smoothed = Math.abs(altitudeDelta) < Math.abs(rawDiff) ? smoothedAltitude : altitude;
            } else {
                noChange = true;
            }
            if (!noChange && lastTrkPt != null) {
                Element ele = (Element) lastTrkPt.getElementsByTagName("ele").item(0);
                ele.setTextContent(String.valueOf(smoothed));
            }
            smoothedAltitude = smoothed;
            lastRawAltitude = altitude;
            altitudeDelta = altitude - smoothed;
            altitudeQueue.add(smoothedAltitude);

            // Every fifth point adds the change of the queue average to ascent and descent.
            if (pointCount % 5 == 0)
                updateAscentDescent();
        } else if (pointCount == 1) {
            // Second point of a segment: the first point's ele becomes the mean of both raw values
            // (100 and 104 give 102), and delta is then measured from that mean.
            double altitude = logLocation.getAltitude();
            lastRawAltitude = altitude;
            altitudeDelta = altitude - smoothedAltitude;
            if (altitudeDelta != 0) {
                double average = (altitude + smoothedAltitude) / 2;
                if (lastTrkPt != null) {
                    Element ele = (Element) lastTrkPt.getElementsByTagName("ele").item(0);
                    ele.setTextContent(String.valueOf(average));
                }
                smoothedAltitude = average;
                altitudeDelta = lastRawAltitude - smoothedAltitude;
            }
            altitudeQueue.add(smoothedAltitude);
        } else {
            // First point of a segment: its raw altitude starts the smoothing state.
            smoothedAltitude = logLocation.getAltitude();
            altitudeQueue.add(smoothedAltitude);
        }

        if (!msg.isEmpty()) {
            // The waypoint is taken from lastTrkPt, which at this stage is still the previous
            // point. If adding it fails, the new point is not appended either.
            if (!addWaypoint(msg))
                return false;
        }

        // Holds a reference to the caller's object, which becomes the base for the next distance
        // and time step.
        previousLocation = logLocation;
        lastTrkPt = (Element) trackSegment.appendChild(gpxDocument.createElement("trkpt"));
        String latStr = coordFormat.format(logLocation.getLatitude()), lonStr = coordFormat.format(logLocation.getLongitude());
        lastTrkPt.setAttribute("lat", latStr);
        lastTrkPt.setAttribute("lon", lonStr);

        // New points get two-decimal elevations; the next call may replace this with an
        // unformatted smoothed value.
        String ele = altitudeFormat.format(logLocation.getAltitude());
        Element elevation = (Element) lastTrkPt.appendChild(gpxDocument.createElement("ele"));
        elevation.setTextContent(ele);
        Element timestamp = (Element) lastTrkPt.appendChild(gpxDocument.createElement("time"));
        timestamp.setTextContent(iso8601time);

        // When the segment passes 3000 points, the file is closed as a cache file and a new
        // numbered file begins with a fresh document and track. The result is then whatever
        // startRecording returns.
        if (pointCount + 1 > 3000) {
            updateMetadata();
            flushRecording();
            finishRecording(true, false);
            return startRecording();
        } else if ((pointCount + 1) % 10 == 1) {
            updateMetadata();
            if (!flushRecording()) {
                finishRecording(true, false);
                startRecording();
                flushRecording();
            }
        }

        Log.d("Hello", "setup a new track point");
        return true;
    }

    /**
     * Adds a wpt copying position, elevation and time from lastTrkPt, then counts it, flushes, and
     * sends clients a JSON description; cmt and desc hold local time. It is inserted before the
     * first trk, as GPX orders waypoints ahead of tracks. Returns false, with nothing broadcast,
     * when there is no document, accepted fix or previous point.
     */
    private boolean addWaypoint(String name) {
        if (baseFileName.isEmpty() || recordedLocation == null || gpxDocument == null || gpxDocument.getDocumentElement() == null)
            return false;

        Element root = gpxDocument.getDocumentElement();
        NodeList trkElements = root.getElementsByTagName("trk");
        Element nameElement;
        if (lastTrkPt == null)
            return false;

        Element wpt = gpxDocument.createElement("wpt");

        String lat = lastTrkPt.getAttribute("lat"), lon = lastTrkPt.getAttribute("lon");
        wpt.setAttribute("lat", String.valueOf(lat));
        wpt.setAttribute("lon", String.valueOf(lon));

        String time = lastTrkPt.getElementsByTagName("time").item(0).getTextContent();
        Date currentTime;
        try {
            // If the stored time cannot be parsed, the time of recordedLocation is used for the
            // local time strings, while the time element still copies the stored text.
            currentTime = isoFormat.parse(time);
        } catch (ParseException e) {
            currentTime = new Date(recordedLocation.getTime());
        }
        if (currentTime == null)
            return false;
        String timeStr = timeFormat.format(currentTime);

        Element ele = (Element) wpt.appendChild(gpxDocument.createElement("ele"));
        String elevation = lastTrkPt.getElementsByTagName("ele").item(0).getTextContent();
        ele.setTextContent(elevation);
        Element timestamp = (Element) wpt.appendChild(gpxDocument.createElement("time"));
        timestamp.setTextContent(time);
        nameElement = (Element) wpt.appendChild(gpxDocument.createElement("name"));
        nameElement.setTextContent(name);
        Element cmt = (Element) wpt.appendChild(gpxDocument.createElement("cmt"));
        cmt.setTextContent(timeStr);
        Element desc = (Element) wpt.appendChild(gpxDocument.createElement("desc"));
        desc.setTextContent(timeStr);
        Element symbol = (Element) wpt.appendChild(gpxDocument.createElement("sym"));
        symbol.setTextContent("City (Small)");

        if (trkElements.getLength() == 0) {
            root.appendChild(wpt);  // no track yet, so append waypoint
        } else {
            root.insertBefore(wpt, trkElements.item(0)); // insert waypoint before first track
        }

        ++waypointCount;
        updateMetadata();
        // On a write failure, the file is closed as a cache file and a new numbered one is started
        // and written.
        if (!flushRecording()) {
            finishRecording(true, false);
            startRecording();
            flushRecording();
        }

        Log.d("Hello", "remote: add waypoint");
        double latitude = Double.parseDouble(lat), longitude = Double.parseDouble(lon);
        LatLng p = new LatLng(latitude, longitude);
        float dist = previousLocation == null ? 0 : (float) SphericalUtil.computeDistanceBetween(new LatLng(previousLocation.getLatitude(), previousLocation.getLongitude()), p);
        float totalDist = distance + dist;
        long totalTime = elapsedMs + (previousLocation == null ? 0 : currentTime.getTime() - previousLocation.getTime());

        // One JSONObject is refilled for each client and sent as a string.
        final JSONObject waypointData = new JSONObject();
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                waypointData.put("lat", lat);
                waypointData.put("lng", lon);
                waypointData.put("name", name);
                waypointData.put("timestamp", timeStr);
                waypointData.put("ele", elevation);
                waypointData.put("displacement", totalDist);
                waypointData.put("elapsed", totalTime);

                callbacks.getBroadcastItem(i).onWaypointAdded(waypointData.toString());
            } catch (Exception e) {
                Log.d("Hello", e.getMessage());
            }
        }
        //MUST call cleanup!
        callbacks.finishBroadcast();

        return true;
    }

    /**
     * Sets up, in this order: the notification channel and builder, the tracking parameters, fused
     * updates and the pressure sensor, the DOM parser, and the recording directory. Updates and
     * the sensor start only with fine-location permission or below runtime permissions. A leftover
     * temporary file is then restored if its last point is under 600000 ms (ten minutes) old.
     */
    @Override
    public void onCreate() {
        Log.d("Hello", "onCreate() - service");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationMgr != null) {
                notificationMgr.createNotificationChannel(
                        new NotificationChannel("garlaro_channel_01", "garlaro_channel", NotificationManager.IMPORTANCE_NONE));
            }
        }

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "garlaro_channel_01")
                .setSmallIcon(R.drawable.ic_garlaro)
                .setContentText(getString(R.string.background_service_text))
                .setAutoCancel(true);

        // tracking parameters
        SharedPreferences preferences = getSharedPreferences("cc.garlaro.garlaro11.prefs", MODE_PRIVATE);
        // The preference is stored in seconds, so the default 3 becomes 3000 ms.
        fastestIntervalMs = preferences.getInt("FastestTimeInterval", 3) * 1000;
        smallestDisplacement = preferences.getInt("SmallestDisplacement", 5);
        Log.d("Hello", "track params:" + fastestIntervalMs + "," + smallestDisplacement);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // High accuracy with a 3000 ms base interval; the preference values only set the minimum
        // interval and the minimum displacement.
        locationRequestBuilder = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 3000)
                .setMinUpdateIntervalMillis(fastestIntervalMs).setMinUpdateDistanceMeters(smallestDisplacement);
        // recordCurrentLocation ignores fixes timed at or before this moment when seeding a new
        // track.
        startTime = System.currentTimeMillis();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (sensorManager == null || sensorManager.getSensorList(Sensor.TYPE_PRESSURE).isEmpty()) {
                Log.d("Hello", "device has no pressure sensor");
            } else {
                pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                if (pressureSensor == null) {
                    Log.d("Hello", "pressure sensor not supported");
                } else {
                    sensorManager.registerListener(pressureListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Updates are delivered on the looper of the thread running onCreate, which for a
            // service is the main thread.
            fusedLocationClient.requestLocationUpdates(locationRequestBuilder.build(), locationCallback, Objects.requireNonNull(Looper.myLooper()));
        }

        // prepare GPX document builder
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (Exception e) {
            Log.d("Hello", e.getMessage());
        }
        // Get SD card directory path
        File directory = new File(Environment.getExternalStorageDirectory(), getString(R.string.recording_directory));
        // Falls back to the app-specific external directory under scoped storage, or when the
        // shared folder does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy() || !directory.exists())
            directory = getExternalFilesDir(null);
        if (directory != null && directory.exists()) {
            // Make it if it does not exist
            recordingDir = DirectoryUtils.getOrCreateDirectory(directory, getString(R.string.recording_path));
            if (recordingDir == null) {
                Log.d("Hello", "Can't make gpx directory");
                return;
            }
            // The temporary file path is fixed, so a file still present at creation is treated as
            // an unfinished recording.
            recordingFilePath = recordingDir.getPath() + File.separator + getString(R.string.temp_filename);
            if (new File(recordingFilePath).exists()) {
                recording = restoreRecording(600000);
            }
        } else {
            Log.d("Hello", "Garlaro Directory not created");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Hello", "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // The system does not recreate the service after killing it; continuing a recording relies
        // on the temporary file restored in onCreate.
        return START_NOT_STICKY;
    }

/*
    Called when the service is no longer used and is being destroyed.
 */
    @Override
    public void onDestroy() {
        Log.d("Hello", "Service will stop...");
        // Unregisters every client so that no further broadcasts reach them.
        callbacks.kill();
        if (fusedLocationClient != null)
            fusedLocationClient.removeLocationUpdates(locationCallback);

        if (pressureSensor != null)
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(pressureListener);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        Log.d("Hello", "onTaskRemoved() - IService | intent.getAction() = " + intent.getAction());

        // stop tracking service if be killed by user
        if (!recording) {
            // While recording, the service stays alive after the user removes the task.
            stopService(new Intent(getApplicationContext(), FusedGpsTrackerService.class));
        }
        super.onTaskRemoved(intent);
    }

    /**
     * Returns the last trkpt of the last trkseg of the last trk, or null when there is no trk or
     * that segment has no points.
     */
    private Element findLastTrkPt(Document doc) {
        Element lastTrkPt = null;
        NodeList tracks = doc.getDocumentElement().getElementsByTagName("trk");
        if (tracks.getLength() > 0) {
            Element lastTrack = (Element) tracks.item(tracks.getLength() - 1);
            NodeList trkSegs = lastTrack.getElementsByTagName("trkseg");
            Element lastTrkSeg = (Element) trkSegs.item(trkSegs.getLength() - 1);
            NodeList trkPts = lastTrkSeg.getElementsByTagName("trkpt");
            if (trkPts.getLength() > 0)
                lastTrkPt = (Element) trkPts.item(trkPts.getLength() - 1);
        }
        return lastTrkPt;
    }
}
