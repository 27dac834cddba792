/*
 * Shows a compass page in a WebView and drives it from the device's gravity and magnetic field
 * sensors. Each sensor event is normalized, and the two vectors are combined into an azimuth. On
 * every tenth event the azimuth plus magnetic declination is rounded to whole degrees. Once the
 * page has signalled through the "Android" bridge, that value is sent to the page as setHeading.
 * Location updates write distance, bearing and declination into the activity's compassData bundle,
 * and setData and setBearing forward these as JavaScript calls posted to the UI thread.
 * initOrientationSensor must run before Register and Unregister. onResume and unlockHeading
 * register the listeners, while onPause and lockHeading unregister them.
 */
package com.pelvano.database.callsign;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.x5.template.Chunk;
import com.x5.template.Theme;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class CompassFragment extends Fragment implements SensorEventListener {
    private QRZAssistant main;
    private CallFragment callFragment;

    public WebView compassView;
    /**
     * Set by reload; while false, setBearing, setHeading and refresh trigger a reload instead of
     * posting script, so the value passed in that call is dropped.
     */
    private boolean loaded = false;
    /**
     * Becomes true once the page calls Android.jsMessage; until then, computed headings update
     * current_hdg but are not sent.
     */
    private boolean webReady = false;

    /**
     * Counts sensor events between heading updates; it is compared against SKIP, so a heading is
     * published on every tenth event.
     */
    private int skip = 0;
    private static final double SKIP = 10.0;
    /**
     * Last computed heading in whole degrees, used to suppress repeats.
     */
    private int current_hdg = 0;

    /**
     * While true, the page is held at heading 0; last_heading keeps the latest value so unlocking
     * can restore it.
     */
    private boolean heading_lock = false;
    private String  last_heading = "0";

    public CompassFragment () {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        main = (QRZAssistant) getContext();
        if (main != null) {
            // Read once here; if the call fragment registers itself later, this stays null and
            // updateLocation does not redraw the call page.
            callFragment = main.callFragment;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_compass, container, false);
        compassView = v.findViewById(R.id.compassView);
        compassView.getSettings().setAllowFileAccess(true);
        compassView.getSettings().setJavaScriptEnabled(true);
        compassView.addJavascriptInterface(new JavaScriptInterface(getContext()), "Android");
        final String TAG = "QRZ/CompassView:";
        compassView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                String message = cmsg.message() + " -- From line " + cmsg.lineNumber() + " of " + cmsg.sourceId();
                Log.d(TAG, message);
                return super.onConsoleMessage(cmsg);
            }
        });
        // Remote debugging only for a debuggable build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (main.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        String lh = main.my_settings.getValue("heading_lock");
        // The setting is a string; anything other than exactly "true", including a missing value,
        // means unlocked.
        heading_lock = lh != null && lh.equals("true");

        // This must run before Register or Unregister, because both use m_sm.
        initOrientationSensor((SensorManager) main.getSystemService(Context.SENSOR_SERVICE), this);
        main.compassFragment = this;
        reload();
        return v;
    }

    public void reload() {
        String template_dir = main.getFilesDir().toString();
        String files_dir = "file://" + template_dir;
        QrzTemplates tmps = new QrzTemplates(main, template_dir);
        Theme ham_theme = new Theme(tmps);

        // check files_dir for compass.html
        boolean html_exists = true;
        // When compass.html is not in the files directory, files_dir points at the bundled assets
        // instead, so the template's files_dir references resolve there.
        File chkf = new File(main.getFilesDir().toString() + "/compass.html");
        if (!chkf.exists()) html_exists = false;
        if (!html_exists) files_dir = "file:///android_asset";

        // Set before rendering, so calls that arrive after this point post script instead of
        // reloading again.
        loaded = true;
        Chunk c = ham_theme.makeChunk("compass", "html");
        c.set ("files_dir", files_dir);
        String html = c.toString();

        compassView.loadDataWithBaseURL("file://" + main.getFilesDir() + "/", html, "text/html; charset=utf-8", "utf-8", null);
    }

    public void clearCache() {
        compassView.clearCache(true);
        // Reloads after clearing the cache so the page reappears.
        reload();
    }

    public void lockHeading() {
        heading_lock = true;
        String hx = last_heading;
        // Posts directly rather than via setHeading, which would overwrite last_heading with "0"
        // and be blocked by the lock; Unregister then stops further sensor headings.
        compassPost("setHeading('0');");
        Unregister();
        last_heading = hx;
    }

    public void unlockHeading() {
        heading_lock = false;
        // Register resets the sensor vectors, so the remembered heading is shown at once instead
        // of waiting for new sensor data.
        Register(getActivity(), SensorManager.SENSOR_DELAY_UI);
        setHeading(last_heading);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setBearing (String b) {
        if (!loaded) {
            reload();
            return;
        }
        // The bearing is escaped because it is placed inside a single-quoted JavaScript string.
        compassPost("setBearing('" + jsEscape(b) + "');");
    }

    public void setHeading (String b) {
        if (!loaded) {
            reload();
            return;
        }
        // Stored even while locked, so unlockHeading restores the most recent value.
        last_heading = b;
        if (!heading_lock) {
            compassPost("setHeading('" + b + "');");
        }
    }

    public void setData () {
        // Reads the shared bundle that updateLocation fills; keys it never set fall back to the
        // defaults below, such as "?????" for the callsign.
        Bundle cd = main.compassData;

        String name = "";
        String qth = "";
        // Name and QTH are URL-encoded first (a space becomes '+') and then JS-escaped; if the
        // checked exception is thrown, the field stays empty.
        try { name = URLEncoder.encode(cd.getString("longName", ""), "utf-8"); } catch (UnsupportedEncodingException e) { Log.e("assistant", "unsupportedEncodingException name"); }
        try { qth = URLEncoder.encode(cd.getString("QTH", ""), "utf-8"); } catch (UnsupportedEncodingException e) { Log.e("assistant", "unsupportedEncodingExcception QTH"); }

        // The seven values are passed positionally, so their order here is what the page receives.
        compassPost(   "setData('" + jsEscape(cd.getString("callsign", "?????"))
                + "','" + jsEscape(cd.getString("distm", "0"))
                + "','" + jsEscape(cd.getString("distk", "0"))
                + "','" + jsEscape(cd.getString("gpss", ""))
                + "','" + jsEscape(name)
                + "','" + jsEscape(qth)
                + "','" + jsEscape(cd.getString("declination", "0"))
                + "');");
    }

    private static String jsEscape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '.' || ch == '-' || ch == '+' || ch == '%' || ch == '*' || ch == '_' || ch == ' ') {
                sb.append(ch);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    public void refresh () {
        if (!loaded) {
            reload();
            return;
        }
        // Only pushes data when a callsign is current; currentCall is assumed non-null.
        if (main.currentCall.length() > 0) {
            setData();
            setBearing(main.compassData.getString("bearing", "0"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Unregister();
    }
    @Override
    public void onResume() {
        super.onResume();
        Register(getActivity(), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void updateLocation() {
        Location loc;
        // Uses the live GPS fix or the stored reference location, depending on the activity's
        // use_gps setting.
        if (main.use_gps) {
            loc = main.LocService.getLocation();
        } else {
            loc = main.LocService.getReferenceLocation();
        }
        // Stored in the field that onSensorChanged adds to every heading; it stays 0 until the
        // first location update.
        declination = loc.getExtras().getDouble("declination");
        try {
            String distm = main.qrzData.getDistMiles(loc);
            String bearing;
            // A distance of "0" gives bearing "0" without asking getBearing, since coincident
            // points have no direction.
            if (distm.equals("0")) {
                bearing = "0";
            } else {
                bearing = main.qrzData.getBearing(loc);
            }
            main.compassData.putString("distm", distm);
            main.compassData.putString("distk", main.qrzData.getDistKm(loc));
            main.compassData.putString("bearing", bearing);
            main.compassData.putString("use_gps", main.use_gps.booleanValue() ? "true" : "false");
            // Locale.US keeps a dot separator; for example, 2.5 is written as "2.50".
            main.compassData.putString("declination", String.format(Locale.US, "%2.2f", declination));
        } catch (Exception e) {
            Log.d("QRZ Assistant", e.toString());
        }
        if (loaded) {
            setData();
        } else {
            reload();
        }
        // After the compass page, the activity's ham data is regenerated and the call page
        // redisplayed, so both views reflect the new location.
        main.regenerateHam();
        if (callFragment != null) {
            callFragment.displayCall();
        }
    }

    private void compassPost(final String content) {
        // Wraps the script in a javascript: URL and posts it, because callers include the sensor
        // callback and loadUrl must run on the view's UI thread.
        final String cdata = "javascript:" + content;
        compassView.post(new Runnable() {
            @Override
            public void run() {
                compassView.loadUrl(cdata);
            }
        });
    }

    private class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface (Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void jsMessage (String msg) {
            // Any message marks the page ready; its content is ignored.
            webReady = true;
        }
    }


    //===== MagneticCompass

    private double declination;

    /**
     * Must run before Register or Unregister, since both use m_sm; the vector arrays stay null
     * until Register or the first sensor event allocates them.
     */
    public void initOrientationSensor(SensorManager _sm, SensorEventListener _parent) { // initializer with parent's this as parameter
        m_sm = _sm;
        m_parent = _parent;
        m_activity = null;
        m_NormMagFieldValues = null;
        m_NormGravityVector = null;
        m_NormEastVector = new float[3];
        m_NormNorthVector = new float[3];
        m_OrientationOK = false;
    }

    /**
     * Filled by Register and onAccuracyChanged; SENSOR_UNAVAILABLE marks a sensor the device
     * lacks.
     */
    int m_MagneticFieldAccuracy, m_GravityAccuracy;
    Activity m_activity; // reference to Activity, we need it to detect screen rotations (portrait/landscape)
    SensorManager m_sm;

    SensorEventListener m_parent; // if somebody wants to be notified of orientation changes, we need a handle...

    /**
     * Unit-length copies of the latest sensor readings, kept together so every orientation uses
     * matching data.
     */
    float[] m_NormGravityVector, m_NormMagFieldValues; // results from sensor listener, we also need them all to have consistent data
    /**
     * Magnitudes before normalization; the threshold check below multiplies them.
     */
    float   m_Norm_Gravity, m_Norm_MagField; // norm of the input vector, used to normalize the Gravity and Magnetic Field vectors
    public static final int SENSOR_UNAVAILABLE = -1;

    // our own values
    float[]   m_NormNorthVector, m_NormEastVector;
    float     m_azimuth_radians, m_pitch_radians, m_pitch_axis_radians;

    /**
     * Set true only after a full orientation has been computed, and reset by Register, Unregister
     * and degenerate readings.
     */
    boolean m_OrientationOK; // flag to indicate we have a recent and valid orientation available for reading

    /**
     * Each event's three values are copied and divided by their magnitude; for example, a reading
     * of (0, 3, 4) has magnitude 5 and becomes (0, 0.6, 0.8).
     */
    public void onSensorChanged (SensorEvent event) {
        switch (event.sensor.getType()) { // remember the data according to the event's sensor
            case Sensor.TYPE_MAGNETIC_FIELD:
                if (m_NormMagFieldValues == null)
                    m_NormMagFieldValues = new float[3];
                System.arraycopy(event.values, 0, m_NormMagFieldValues, 0, m_NormMagFieldValues.length);
                m_Norm_MagField = (float)Math.sqrt(m_NormMagFieldValues[0]*m_NormMagFieldValues[0]+m_NormMagFieldValues[1]*m_NormMagFieldValues[1]+m_NormMagFieldValues[2]*m_NormMagFieldValues[2]);
                for (int i=0; i<m_NormMagFieldValues.length; i++)
                    m_NormMagFieldValues[i] = m_NormMagFieldValues[i]/m_Norm_MagField;
                break;
            case Sensor.TYPE_GRAVITY:
                if (m_NormGravityVector == null)
                    m_NormGravityVector = new float[3];
                System.arraycopy(event.values, 0, m_NormGravityVector, 0, m_NormGravityVector.length);
                m_Norm_Gravity = (float)Math.sqrt(m_NormGravityVector[0]*m_NormGravityVector[0]+m_NormGravityVector[1]*m_NormGravityVector[1]+m_NormGravityVector[2]*m_NormGravityVector[2]);
                for (int i=0; i<m_NormGravityVector.length; i++)
                    m_NormGravityVector[i] = m_NormGravityVector[i]/m_Norm_Gravity;
                break;
        }
        // After Register both arrays exist but hold zeros until their sensor reports, so the cross
        // product is zero and the threshold check below rejects the result.
        if ((m_NormGravityVector != null) && (m_NormMagFieldValues != null)) { // only if both ready
            // compute the East vector = cross product of magnetic field by gravity vector (normalized)
            float fEastX = m_NormMagFieldValues[1] * m_NormGravityVector[2] - m_NormMagFieldValues[2] * m_NormGravityVector[1];
            float fEastY = m_NormMagFieldValues[2] * m_NormGravityVector[0] - m_NormMagFieldValues[0] * m_NormGravityVector[2];
            float fEastZ = m_NormMagFieldValues[0] * m_NormGravityVector[1] - m_NormMagFieldValues[1] * m_NormGravityVector[0];
            float fNorm_East = (float)Math.sqrt(fEastX*fEastX + fEastY*fEastY + fEastZ*fEastZ);
            // Rejects readings where a vector is missing or the field is nearly parallel to
            // gravity, because no meaningful East direction can be found.
            if ((m_Norm_Gravity*m_Norm_MagField*fNorm_East) < 0.1f) { // too close to 'zero' for meaningful calculation?
                m_OrientationOK = false;
            } else { // apparently not...
                m_NormEastVector[0] = fEastX / fNorm_East;
                m_NormEastVector[1] = fEastY / fNorm_East;
                m_NormEastVector[2] = fEastZ / fNorm_East;
                // North is the field minus its component along gravity, which leaves the
                // horizontal part, then normalized.
                float fDot =  m_NormGravityVector[0]*m_NormMagFieldValues[0]+m_NormGravityVector[1]*m_NormMagFieldValues[1]+m_NormGravityVector[2]*m_NormMagFieldValues[2];
                fEastX = m_NormMagFieldValues[0] - m_NormGravityVector[0] * fDot;
                fEastY = m_NormMagFieldValues[1] - m_NormGravityVector[1] * fDot;
                fEastZ = m_NormMagFieldValues[2] - m_NormGravityVector[2] * fDot;
                float norm  = (float)Math.sqrt(fEastX*fEastX+fEastY*fEastY+fEastZ*fEastZ);
                m_NormNorthVector[0] = fEastX / norm;
                m_NormNorthVector[1] = fEastY / norm;
                m_NormNorthVector[2] = fEastZ / norm;

                // account for screen rotation here...
                float fRotation;
                // Needs m_activity, which Register sets before events start arriving.
                switch (m_activity.getWindowManager().getDefaultDisplay().getRotation()) {
                    // Each quarter turn adds π/2; for example, ROTATION_270 adds 3π/2.
                    case android.view.Surface.ROTATION_90:  fRotation = (float)Math.PI / 2f;     break;
                    case android.view.Surface.ROTATION_180: fRotation = (float)Math.PI;          break;
                    case android.view.Surface.ROTATION_270: fRotation = (float)Math.PI + (float)Math.PI / 2f; break;
                    default:                                fRotation = 0f;              break;
                }

                // an angle is only computed when both components are non-zero
                float azimuthY = m_NormEastVector[1]-m_NormNorthVector[0];
                float azimuthX = m_NormEastVector[0]+m_NormNorthVector[1];
                m_azimuth_radians = (float)(azimuthY != 0f && azimuthX != 0f ? Math.atan2(azimuthY, azimuthX) : 0.0);
                // Gravity's z component is 1 when the device lies face up, giving pitch 0, and 0
                // when it stands upright, giving π/2.
                m_pitch_radians   = (float)Math.acos(m_NormGravityVector[2]);
                float pitchAxisY = -m_NormEastVector[1]-m_NormNorthVector[0];
                float pitchAxisX = m_NormEastVector[0]-m_NormNorthVector[1];
                m_pitch_axis_radians = (float)(pitchAxisY != 0f && pitchAxisX != 0f ? Math.atan2(pitchAxisY, pitchAxisX) : 0.0);
                m_pitch_axis_radians = (m_pitch_axis_radians - m_azimuth_radians)/2f ;
                m_azimuth_radians += fRotation; // for screen rotation
                m_pitch_axis_radians += fRotation; // for screen rotation
                m_OrientationOK = true; // everything is OK!
            }
        }

        // The orientation above is recomputed on every event; only publishing is throttled, so the
        // heading updates on every tenth event.
        if (++skip < SKIP) {
            return;
        }
        skip = 0;

        // Declination is added before the range is normalized. For example, an azimuth of -30
        // degrees and a declination of 2.5 give -27.5, which becomes 332.5 and rounds to 333.
        Double azi = (Math.toDegrees(m_azimuth_radians) + declination) % 360;
        if (azi < 0) azi += 360;
        int hdg = (int) Math.round(azi);

        // A value such as 359.6 rounds to 360, which is mapped to 0 to keep headings in the range
        // 0–359.
        if (hdg == 360) hdg = 0;

        if (hdg == current_hdg) return;

        current_hdg = hdg;
        // setHeading still reloads instead of posting if the page is not loaded, and holds the
        // value back while locked.
        if (webReady) {
            setHeading(Integer.toString(hdg));
        }
    }

    public void onAccuracyChanged (Sensor s, int accuracy) {
        switch (s.getType()) { // remember the data according to the event's sensor
            case Sensor.TYPE_MAGNETIC_FIELD:
                m_MagneticFieldAccuracy = accuracy;
                break;
            case Sensor.TYPE_GRAVITY:
                m_GravityAccuracy = accuracy;
                break;
        }
    }

    /**
     * Stores the activity, resets the vectors to zeros, registers this fragment for each sensor
     * the device has, and returns how many were registered (0 to 2).
     */
    public int Register(Activity activity, int iSensorDelay) { // pass in a reference to activity to do screen re-orientation
        m_activity = activity;
        m_NormGravityVector   = new float[3]; // those are probably expected to be non-null from here on in...
        m_NormMagFieldValues = new float[3];
        m_OrientationOK = false;
        int iNbSensor = 0;

        // register Gravity (acceleration) listener:
        Sensor gSensor = m_sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (gSensor != null) {
            m_sm.registerListener(this, gSensor, iSensorDelay);
            // Accuracy is assumed high until onAccuracyChanged reports otherwise.
            m_GravityAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
            iNbSensor = iNbSensor + 1;
        } else m_GravityAccuracy = SENSOR_UNAVAILABLE;

        // register Magnetic Field listener:
        Sensor mSensor = m_sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (mSensor != null) {
            m_sm.registerListener(this, mSensor, iSensorDelay);
            m_MagneticFieldAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
            iNbSensor = iNbSensor + 1;
        } else m_MagneticFieldAccuracy = SENSOR_UNAVAILABLE;
        return iNbSensor;
    }

    public void Unregister () {
        // Clears the vectors and activity so orientation restarts from scratch after the next
        // Register; relies on m_sm being set.
        m_activity = null; // prevent leak
        m_NormMagFieldValues = null; // safer...
        m_NormGravityVector = null;
        m_OrientationOK = false;
        m_sm.unregisterListener(this);
    }
}
