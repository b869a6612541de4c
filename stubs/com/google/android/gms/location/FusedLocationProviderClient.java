// Stand-in for Google Play services' location client, which needs the Play services app on the device:
// it answers from the platform's LocationManager instead.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix over all providers, or null when there is none. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(false)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        // Returns an already completed task, whereas the Play services client completes its task
        // later through listeners.
        return Tasks.forResult(newest);
    }
}
