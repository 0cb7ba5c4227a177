// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (needs Google Play services
// on a device): hands out a FusedLocationProviderClient fed by Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
