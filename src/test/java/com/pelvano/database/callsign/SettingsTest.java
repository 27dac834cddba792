/*
 * Robolectric tests of the settings page. They cover its checkboxes and what they store, the
 * reference lat/lon boxes with their filtering and range checks, the grid square derived from the
 * reference point, and location fixes with their declination. Each test reaches the page through
 * onSettingsPage, edits boxes through typeIn, and reads results from my_settings, LocService and
 * the page's text views. Location permissions are granted through the Robolectric shadow before
 * GPS is switched on.
 */
package com.pelvano.database.callsign;

import static com.pelvano.database.callsign.AppDriver.alertText;
import static com.pelvano.database.callsign.AppDriver.idle;
import static com.pelvano.database.callsign.AppDriver.signIn;
import static com.pelvano.database.callsign.AppDriver.signedIn;
import static com.pelvano.database.callsign.AppDriver.text;
import static com.pelvano.database.callsign.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings page, location fixes and the grid square. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Two presses of the right-hand button move from the first page to SETTINGS_PAGE. The
     * assertion stops a test from reading views while on another page.
     */
    private static QRZAssistant onSettingsPage(QRZAssistant app) {
        app.findViewById(R.id.button_right).performClick();
        app.findViewById(R.id.button_right).performClick();
        idle();
        assertEquals(QRZAssistant.SETTINGS_PAGE, app.viewPager.getCurrentItem());
        return app;
    }

    /** Types into a box as a user would: the box is emptied, then the text goes in. */
    private static void typeIn(QRZAssistant app, int id, String text) {
        EditText box = app.findViewById(id);
        box.setText("");
        box.setText(text);
        // Lets any work posted to the main looper run before the caller reads results.
        idle();
    }

    @Test
    public void settingsPageStoresChecksAndFillsItsValues() throws Exception {
        QRZAssistant app = onSettingsPage(signedIn("tester", "secret1"));
        assertEquals("Your call: K1ABC", text(app, R.id.user_name_box));
        // Locale.US keeps a '.' separator, so a declination of -14.3 reads -14.30 whatever the
        // default locale is.
        assertEquals(String.format(Locale.US, "%2.2f", app.LocService.getReferenceDeclination()), text(app, R.id.current_dec));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CheckBox gps = app.findViewById(R.id.use_gps_checkbox);
        gps.performClick();
        assertEquals("true", app.my_settings.getValue("use_gps"));
        // compassData mirrors the setting as ON or OFF.
        assertEquals("ON", app.compassData.getString("gpss"));
        gps.performClick();
        assertEquals("false", app.my_settings.getValue("use_gps"));
        assertEquals("OFF", app.compassData.getString("gpss"));

        app.findViewById(R.id.auto_load_pics).performClick();
        // One click gives false, so auto-loading of pictures starts on.
        assertEquals("false", app.my_settings.getValue("auto_load"));
        assertFalse(app.auto_load);

        typeIn(app, R.id.lat_box, "4a0.5");   // only digits, '.' and '-' get in
        // The filter drops the 'a', and the stored value and the reference location follow the
        // box.
        assertEquals("40.5", text(app, R.id.lat_box));
        assertEquals("40.5", app.my_settings.getValue("reference_lat"));
        assertEquals(40.5, app.LocService.getReferenceLocation().getLatitude(), 1e-9);
        typeIn(app, R.id.lon_box, "-75");
        assertEquals("-75", app.my_settings.getValue("reference_lon"));
        assertEquals(-75.0, app.LocService.getReferenceLocation().getLongitude(), 1e-9);

        // '1.2.3' passes the character filter but is not a number, so it brings an alert and the
        // box is reset to 0.0.
        typeIn(app, R.id.lat_box, "1.2.3");
        assertEquals("Sorry, but '1.2.3' is not valid.", alertText());
        assertEquals("0.0", text(app, R.id.lat_box));
        // 180.5 parses but lies outside ±180, so the same alert and reset follow.
        typeIn(app, R.id.lon_box, "180.5");
        assertEquals("Error: the longitude value\nmust be between -180 and 180 degrees", alertText());
        assertEquals("0.0", text(app, R.id.lon_box));
        typeIn(app, R.id.lat_box, "-90.1");
        assertEquals("Error: the latitude value\nmust be between -90 and 90 degrees", alertText());

        // Copies the current call's coordinates into the boxes with six decimals, so -72.72726
        // shows as -72.727260.
        app.findViewById(R.id.button_current_call).performClick();
        assertEquals("41.714775", text(app, R.id.lat_box));
        assertEquals("-72.727260", text(app, R.id.lon_box));
        assertEquals("41.714775", app.my_settings.getValue("reference_lat"));
        assertEquals(-72.72726, app.LocService.getReferenceLocation().getLongitude(), 1e-9);

        app.findViewById(R.id.button_current_location).performClick();
        // The current fix's latitude goes into the box with six decimals and becomes the reference
        // latitude.
        assertEquals(String.format(Locale.US, "%2.6f", app.LocService.getLatitude()), text(app, R.id.lat_box));
        assertEquals(app.LocService.getLocation().getLatitude(), app.LocService.getReferenceLocation().getLatitude(), 1e-6);
    }

    @Test
    public void gridSquareFollowsTheReferencePoint() throws Exception {
        QRZAssistant app = onSettingsPage(signedIn("tester", "secret1"));
        // FN31pr comes from 41.714775, -72.72726. Longitude: 107.27° east of -180 gives F and 3,
        // with 1.27° left, and ×12 gives 15.3, subsquare p. Latitude: 131.71° north of -90 gives N
        // and 1, and 0.71×24 gives 17.2, subsquare r.
        assertEquals("FN31pr", text(app, R.id.gridBox));   // the user's own QTH
        typeIn(app, R.id.lat_box, "40");
        typeIn(app, R.id.lon_box, "-75");
        // The grid is checked only once both boxes hold the new point.
        assertEquals("FN20ma", text(app, R.id.gridBox));
        typeIn(app, R.id.lat_box, "-33.9");
        typeIn(app, R.id.lon_box, "151.2");
        assertEquals("QF56oc", text(app, R.id.gridBox));
        typeIn(app, R.id.lat_box, "90");
        // Latitude 90 is 180° north of -90, which is field 18, past the last field letter R, and
        // the box is left empty.
        assertEquals("", text(app, R.id.gridBox));
    }

    @Test
    public void startingGpsKeepsTheNetworkFixAndItsDeclination() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<QRZAssistant> controller = AppDriver.launch();   // GPS on: the start starts it
        QRZAssistant app = controller.get();
        float declination = app.LocService.getDeclination();   // no fix from any provider yet
        // The declination is also kept in the current location's extras under 'declination', and
        // the two values agree.
        assertEquals(app.LocService.getLocation().getExtras().getDouble("declination"), declination, 1e-6);

        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(51.752022);
        network.setLongitude(-1.257677);
        network.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        controller.pause().resume();   // GPS starts again; it has no last-known fix of its own
        // The network fix becomes the current location after the restart.
        assertEquals(51.752022, app.LocService.getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void locationFixUpdatesThePageAndRefusalTurnsGpsOff() throws Exception {
        final QRZAssistant app = AppDriver.launch().get();   // GPS is on at first: the start asks for the permission
        // The start asked for location permission with request code 1.
        assertEquals(1, shadowOf(app).getLastRequestedPermission().requestCode);
        assertTrue(app.use_gps);
        AppDriver.refuseLocation(app);
        assertFalse(app.use_gps);
        // Refusing turns GPS off both in memory and in the stored settings.
        assertEquals("false", app.my_settings.getValue("use_gps"));

        signIn(app, "tester", "secret1");
        waitFor(() -> app.currentCall.length() > 0);
        onSettingsPage(app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CheckBox gps = app.findViewById(R.id.use_gps_checkbox);
        assertFalse(gps.isChecked());
        gps.performClick();
        assertTrue(app.use_gps);
        String before = text(app, R.id.current_dec);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.9);
        fix.setLongitude(151.2);
        fix.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to the app's registered location listeners, and idle then
        // runs the page update.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals("-33.900000", text(app, R.id.current_lat));
        assertEquals("151.200000", text(app, R.id.current_lon));
        assertEquals(String.format(Locale.US, "%2.2f", app.LocService.getDeclination()), text(app, R.id.current_dec));
        assertNotEquals(before, text(app, R.id.current_dec));
    }
}
