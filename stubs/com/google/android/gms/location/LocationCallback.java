// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback (needs Google Play services
// on a device): receives the fixes of FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public abstract class LocationCallback {
    public void onLocationResult(@NonNull LocationResult locationResult) {
    }
}
