/*
 * Keeps the newest GPS fix in a static field that other classes read through getLastLocation
 * without binding to the service. onCreate raises isRunning, seeds the field from the last known
 * GPS location and registers a listener that overwrites it on every update. onDestroy removes that
 * listener and lowers the flag. Without location permission the SecurityException is only logged
 * and no updates arrive, so MainActivity sets needReboot and restarts the service once permission
 * is granted.
 */
package ru.pelrevel.full.hfpager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

public class GpsService extends Service
{
    public static final String LOGTAG = "hfpagerGpsService";
    public static boolean isRunning = false;
    /**
     * Set by MainActivity when it must ask for location permission; MainActivity.onResume clears
     * it and restarts the service.
     */
    public static boolean needReboot = false;
    /**
     * Package-private so tests can reset it; onDestroy leaves it set, so the last fix outlives the
     * service.
     */
    static Location lastLocation = null;
    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            lastLocation = location;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        isRunning = true;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try
        {
            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A null result keeps any older fix instead of wiping it.
            if (loc != null)
                lastLocation = loc;
            // At most one update per 1000 ms and no minimum distance, so any new fix replaces the
            // stored one.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        }
        catch (SecurityException e)
        {
            Log.e(LOGTAG, "no location permission: " + e.toString());
        }
    }

    @Override
    public void onDestroy()
    {
        locationManager.removeUpdates(locationListener);
        isRunning = false;
        super.onDestroy();
    }

    public static Location getLastLocation()
    {
        return lastLocation;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Null makes the service start-only; callers use startService and stopService.
        return null;
    }
}
