/*
 * Robolectric tests that sign in through the AppDriver helpers, look calls up, and read back the
 * HTML call page, the history spinner and the stored settings. Each test builds on its sign-in.
 * The signed-in user's own call is the first lookup and the first history entry, so later lookup
 * counts and history strings include it.
 */
package com.pelvano.database.callsign;

import static com.pelvano.database.callsign.AppDriver.alertText;
import static com.pelvano.database.callsign.AppDriver.callPage;
import static com.pelvano.database.callsign.AppDriver.lookUp;
import static com.pelvano.database.callsign.AppDriver.signedIn;
import static com.pelvano.database.callsign.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Looking calls up and the history spinner. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
    @Test
    public void lookupShowsThePageAndKeepsHistory() throws Exception {
        final QRZAssistant app = signedIn("visitor", "secret2");
        lookUp(app, "k1abc");
        String page = callPage(app);
        // WebView resolves relative links in the page against this base URL, which is the app's
        // files folder with a trailing slash.
        assertEquals("file://" + app.getFilesDir() + "/", shadowOf(app.callFragment.callsignView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.contains("Extra Class, 2015-03-01 HAI"));
        assertTrue(page.contains("Newington CT, 06111-1234"));
        assertTrue(page.contains("Hartford County"));
        assertTrue(page.contains("Worked All States"));
        assertTrue(page.contains("<i>Contest operator</i>"));
        // (?s) lets . cross line breaks, and only the HH:MM shape of the times is checked, because
        // their values change with the day.
        assertTrue(page.matches("(?s).*Sunrise \\d\\d:\\d\\d &middot; Sunset \\d\\d:\\d\\d.*"));
        // from the reference point, the signed-in user's own QTH in Oxford, to Connecticut
        Matcher m = Pattern.compile("Bearing (\\d+)&deg; &middot; (\\d+) mi &middot; (\\d+) km").matcher(page);
        assertTrue(m.find());
        // Both bounds are exclusive, so a bearing of exactly 280 or 295 fails.
        assertTrue(Integer.parseInt(m.group(1)) > 280 && Integer.parseInt(m.group(1)) < 295);
        // Miles times 1.609344 must come within 2 of the km figure, because each number is rounded
        // on its own. For example, 3300 mi gives 5310.8, which rounds to 5311, so any km value
        // from 5309 to 5313 passes.
        assertEquals(Math.round(Integer.parseInt(m.group(2)) * 1.609344), Integer.parseInt(m.group(3)), 2);
        // The spinner lists newest first, while the stored history runs oldest first, joined by
        // colons. The typed k1abc is kept in capitals.
        assertEquals("K1ABC", app.historyArray.getItem(0));
        assertEquals("G4XYZ:K1ABC", app.my_settings.getValue("history"));
        // There are two lookups: the own call at sign-in, and K1ABC.
        assertEquals("2", app.my_settings.getValue("lookups"));

        // a looked-up xref is what the history keeps
        lookUp(app, "kd2old");
        assertTrue(callPage(app).contains("<h2>N2NEW"));
        assertEquals("G4XYZ:K1ABC:KD2OLD", app.my_settings.getValue("history"));

        // An unknown call brings a 'Not found' alert with the call in capitals, so the test waits
        // on that alert instead of on a page.
        AppDriver.type(app, "zz9zz");
        waitFor(() -> "Not found: ZZ9ZZ".equals(alertText()));
    }

    @Test
    public void aCallWithoutLatLonStillSignsInAndGetsItsPage() throws Exception {
        // the user's own record has no lat/lon: the first run's sign-in and lookup of it
        QRZAssistant app = signedIn("roamer", "secret4");
        assertEquals("N9NOQ", app.currentCall);
        String page = callPage(app);
        assertTrue(page.contains("<h2>N9NOQ"));
        assertTrue(page.contains("Bearing &deg; &middot;  mi &middot;  km"));
        assertTrue(page.contains("Sunrise  &middot; Sunset  UTC"));
    }

    @Test
    public void pickingAnEarlierCallLooksItUp() throws Exception {
        final QRZAssistant app = signedIn("tester", "secret1");
        lookUp(app, "G4XYZ");
        Spinner spinner = app.findViewById(R.id.historySpinner);
        spinner.setSelection(1);
        waitFor(() -> app.currentCall.equals("K1ABC"));
        assertTrue(callPage(app).contains("<h2>K1ABC"));
    }
}
