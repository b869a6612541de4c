// Stand-in for Google Play services' location API, which needs the Play services app on the device.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
