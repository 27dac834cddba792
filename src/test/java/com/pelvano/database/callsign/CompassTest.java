/*
 * Drives the compass page with shadow sensors and reads what the app sends it as javascript: URLs.
 * The sensors are registered before sign-in, and loadedUrls replays the main looper one task at a
 * time to catch every URL, not only the last. The page gets no headings until it says ready
 * through its Android bridge, and the heading lock on the settings page holds it at 0.
 */
package com.pelvano.database.callsign;

import static com.pelvano.database.callsign.AppDriver.idle;
import static com.pelvano.database.callsign.AppDriver.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

/** The compass page: the call's data and bearing, headings from the sensors, heading lock. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /** Runs the main looper task by task and returns the URLs the view loaded, in order. */
    static List<String> loadedUrls(WebView view) {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // getLastLoadedUrl keeps only the latest URL, so tasks run one at a time and each new URL
        // is recorded, with repeats of the previous one skipped. The cap of 1000 stops a looper
        // that keeps posting work.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && (urls.isEmpty() || !urls.get(urls.size() - 1).equals(url))) urls.add(url);
        }
        return urls;
    }

    /** Ten sensor events of a device lying flat; x is the magnetic field across it (1: heading 315). */
    private void turnDevice(ShadowSensorManager sensors, float x) {
        for (int i = 0; i < 5; i++) {
            // Gravity along z alone means the device lies flat, so only the magnetic x changes the
            // heading.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{x, 1, -2}).build());
        }
    }

    /** Robolectric's WebView, which also records whether remote debugging was turned on. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // @Implementation replaces WebView's static method, and the static flag keeps its
            // value for the rest of the JVM.
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void compassShowsTheCallAndFollowsTheSensors() throws Exception {
        // The sensors are added before signedIn starts the activity, so they already exist when
        // the app starts.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(gravity);
        shadowOf(sm).addSensor(magnetic);
        QRZAssistant app = signedIn("tester", "secret1");
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        WebView compass = app.compassFragment.compassView;
        assertFalse(DebuggingWebView.debugging);   // not a debuggable build
        // The call looked up is distant, so the distance and bearing are far from zero.
        AppDriver.lookUp(app, "G4XYZ");

        app.findViewById(R.id.button_right).performClick();
        List<String> urls = loadedUrls(compass);
        String distm = app.compassData.getString("distm");
        // setData's arguments, in order, are the call, miles, kilometres, OFF, the name with its
        // space encoded as +, the city and the declination.
        assertTrue(urls.toString(), urls.contains("javascript:setData('G4XYZ','" + distm + "','"
                + app.compassData.getString("distk") + "','OFF','Ben+Clark','Oxford','"
                + app.compassData.getString("declination") + "');"));
        // G4XYZ is over 3000 miles away on a bearing between 40 and 60 degrees, and that bearing
        // is the last URL sent.
        assertTrue(Integer.parseInt(distm) > 3000);
        String bearing = app.compassData.getString("bearing");
        assertTrue(Integer.parseInt(bearing) > 40 && Integer.parseInt(bearing) < 60);
        assertEquals("javascript:setBearing('" + bearing + "');", urls.get(urls.size() - 1));

        turnDevice(sensors, -1);   // heading 45, but the page has not said it is ready yet
        idle();
        // Before ready, sensor headings are not passed on, so the page still holds the bearing.
        assertEquals("javascript:setBearing('" + bearing + "');", shadowOf(compass).getLastLoadedUrl());

        // The page's script says ready through the bridge named Android, and from then on headings
        // reach it through setHeading.
        AppDriver.pageSays(compass, "Android", "ready");
        turnDevice(sensors, 1);
        idle();
        assertEquals("javascript:setHeading('315');", shadowOf(compass).getLastLoadedUrl());

        app.findViewById(R.id.button_right).performClick();
        idle();
        // headingFix sits on the settings page. Turning the lock on stores true and sends heading
        // 0.
        app.findViewById(R.id.headingFix).performClick();
        idle();
        assertEquals("true", app.my_settings.getValue("heading_lock"));
        assertEquals("javascript:setHeading('0');", shadowOf(compass).getLastLoadedUrl());
        turnDevice(sensors, -1);   // a new heading, not sent while locked
        idle();
        assertEquals("javascript:setHeading('0');", shadowOf(compass).getLastLoadedUrl());

        app.findViewById(R.id.headingFix).performClick();
        idle();
        // Unlocking sends 315, the heading from before the lock, not the 45 given while locked.
        assertEquals("javascript:setHeading('315');", shadowOf(compass).getLastLoadedUrl());
    }
}
