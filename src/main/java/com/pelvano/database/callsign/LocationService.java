/*
 * Tracks the device position through Android's LocationManager and keeps a separate, settable
 * reference point. Each location's magnetic declination is stored in its extras under
 * "declination". The constructor seeds both locations at DEFAULT_LAT/DEFAULT_LON.
 * initLocationService, reached through startService, checks permission, subscribes this listener
 * to the network and GPS providers, and takes a last-known fix. Each new fix through
 * onLocationChanged replaces the current location, recomputes its declination and broadcasts a
 * local "qrz-upd" intent with mode "location". It also converts a latitude and longitude into a
 * six-character grid square.
 */
package com.pelvano.database.callsign;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

public class LocationService implements LocationListener {


    public static final Double DEFAULT_LAT = 39.0997;
    public static final Double DEFAULT_LON = -94.5786;

    private double longitude = DEFAULT_LON;
    private double latitude = DEFAULT_LAT;

    /**
     * The current fix. It becomes null when the network provider has no last-known fix, and
     * getLocation then rebuilds it.
     */
    private Location location;
    public static final int MY_REQUEST_LOCATION = 1;

    // flag for location service availability
    private boolean locationServiceAvailable;


    private boolean isGPSEnabled;
    private boolean isNetworkEnabled;
    private final static boolean forceNetwork = false;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 100;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 15;

    // Declaring a Location Manager
    private LocationManager locationManager;

    private Location reference_location;

    /**
     * Counts both status changes and location fixes.
     */
    private int update_count=0;

    Context context;

    public LocationService(Context context) {
        this.context = context;
        // Both locations start at the default point with a declination, so getLocation and
        // getReferenceLocation return usable objects before any provider is set up.
        location=new Location("QRZ Assistant");
        location.setLongitude(DEFAULT_LON);
        location.setLatitude(DEFAULT_LAT);
        setDeclination();
        reference_location=new Location("QRZ Assistant");
        reference_location.setLatitude(DEFAULT_LAT);
        reference_location.setLongitude(DEFAULT_LON);
        setReferenceDeclination();

    }



    public void initLocationService() {

        // On API 23 and above, lacking both fine and coarse permission returns early with
        // locationServiceAvailable still false, so the next startService checks again.
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return;
        }

        try {
            // These only matter if no last-known fix exists: getLocation then builds the fallback
            // location from them.
            this.longitude = DEFAULT_LON;
            this.latitude = DEFAULT_LAT;
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Getting GPS status

            this.isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Getting network status

            this.isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isNetworkEnabled && !isGPSEnabled) {
                // No network provider is enabled

                this.locationServiceAvailable = false;
            } else {
                this.locationServiceAvailable = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // Updates arrive at most every 15 000 ms and only after 100 m of movement.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (locationManager != null) {
                        // May return null.
                        this.location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (locationManager != null) {
                        // When both providers are on, a GPS last-known fix replaces the network one.
                        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (gps != null) this.location = gps;
                    }
                }
                // A last-known fix gets its declination extra here, a new one in onLocationChanged.
                if (location != null) setDeclination();
            }
        } catch (Exception e) {
            // Not running, so the next startService tries again.
            this.locationServiceAvailable = false;
        }
    }

    public void stopService() {
        // A provider being disabled clears the flag while the other may still be sending.
        if (locationManager != null) {
            // Unregisters this listener from both providers. Because the flag is now false, a
            // later startService registers it again.
            locationManager.removeUpdates(this);
            locationServiceAvailable = false;
        }
    }

    public void startService() {
        // Skips setup while the flag says providers are already registered.
        if (!locationServiceAvailable) {
            initLocationService();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {


        update_count++;



    }

    @Override
    public void onProviderEnabled(String provider) {
        locationServiceAvailable = true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        locationServiceAvailable = false;
    }



    /**
     * Sets the fallback longitude, used only when getLocation has to build a location because none
     * is stored. initLocationService resets it to the default.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }


    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The provider's Location object is kept as it is. setDeclination then gives it an extras
        // bundle holding the declination.
        this.location = location;
        update_count++;
        setDeclination();
        Intent dataIntent = new Intent("qrz-upd");
        dataIntent.putExtra("mode", "location");
        LocalBroadcastManager.getInstance(context).sendBroadcast(dataIntent);

    }

    /**
     * Reads the stored fix without the fallback that getLocation builds, and returns 0.0 when none
     * is stored.
     */
    public double getLongitude() {
        if (location != null) {
            return location.getLongitude();
        }
        return 0.0;
    }

    public double getLatitude() {
        if (location != null) {
            return location.getLatitude();
        }
        return 0.0;
    }

    public Location getLocation() {

        // Builds a fallback at the latitude and longitude fields and keeps it, so later calls
        // return the same object until a new fix arrives.
        if (this.location == null) {
            this.location = new Location("qrz-geo");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            setDeclination();
        }
        return this.location;
    }


    public Location getReferenceLocation() {
        return this.reference_location;
    }

    /**
     * Each coordinate setter recomputes the reference declination, so setting both computes it
     * twice, the first time from a half-updated point.
     */
    public void setReferenceLatitude(Double lat)
    {
        reference_location.setLatitude(lat);
        setReferenceDeclination();
    }




    public void setReferenceLongitude(Double lon)
    {
        reference_location.setLongitude(lon);
        setReferenceDeclination();
    }

    private float getDeclination (Location from_loc)
    {
        // Declination in degrees for the current time, positive when magnetic north lies east of
        // true north. Altitude is 0 for a Location that never had one set.
        GeomagneticField field = new GeomagneticField(
                Double.valueOf(from_loc.getLatitude()).floatValue(),
                Double.valueOf(from_loc.getLongitude()).floatValue(),
                Double.valueOf(from_loc.getAltitude()).floatValue(),
                System.currentTimeMillis()
        );
        return  field.getDeclination();
    }

    public float getDeclination ()
    {
        return getDeclination(getLocation());
    }

    public float getReferenceDeclination ()
    {
        return getDeclination(reference_location);
    }



    private void setDeclination() {

        final Bundle extras = new Bundle();
        // setExtras replaces any extras the provider attached with this one-entry bundle.
        extras.putDouble("declination", getDeclination(location));
        location.setExtras(extras);

    }

    private void setReferenceDeclination() {

        final Bundle extras = new Bundle();
        extras.putDouble("declination", getDeclination(reference_location));
        reference_location.setExtras(extras);

    }

    public int getUpdateCount() {
        return this.update_count;
    }


    //Convert lat/lon to Maidenhead grid square
    public String latLonToGridSquare(float lat, float lon) throws Exception {

        // Subsquare letters are lowercase and field letters uppercase.
        char[] alphabetChars = "ABCDEFGHIJKLMNOPQRSTUVWX".toLowerCase().toCharArray();
        char upperAlphabetChars[] = "ABCDEFGHIJKLMNOPQRSTUVWX".toCharArray();
        String grid_square;
        // Each invalid input throws a plain Exception with a message instead of returning a value.
        if (Float.isNaN(lat))
            throw new Exception("lat is NaN");
        if (Float.isNaN(lon))
            throw new Exception("lon is NaN");

        if (Math.abs(lat) == 90)
            throw new Exception("grid squares invalid at N/S poles");
        if (Math.abs(lat) > 90)
            throw new Exception("invalid latitude: " + lat);
        if (Math.abs(lon) > 180)
            throw new Exception("invalid longitude: " + lon);

        // The shift makes lat 0..180 and lon 0..360, so every index below is non-negative.
        lat += 90;
        lon += 180;

        //Get first field
        char firstFieldLon = upperAlphabetChars[(int) ((lon) / 20)];
        // Example: lat 10.5, lon 3.25 shift to 100.5 and 183.25. 183.25/20 = 9 gives J, and
        // 100.5/10 = 10 gives K.
        char firstFieldLat = upperAlphabetChars[(int) ((lat) / 10)];

        //Get second field
        String secondFieldLon = "" + (int) ((lon / 2) % 10);
        // Example continued: (183.25/2)%10 = 1.625 gives 1, and 100.5%10 = 0.5 gives 0.
        String secondFieldLat = "" + (int) (lat % 10);

        //Get third field
        char thirdFieldLon = alphabetChars[(int) ((lon - ((int) (lon / 2) * 2)) * 60.0F / 5.0F)];
        char thirdFieldLat = alphabetChars[(int) (((lat - (int) lat) * 60.0F) / 2.5)];


        grid_square = firstFieldLon + "" + firstFieldLat + "" + secondFieldLon + "" + secondFieldLat + "" + thirdFieldLon + "" + thirdFieldLat + "";

        return grid_square;
    }





}
