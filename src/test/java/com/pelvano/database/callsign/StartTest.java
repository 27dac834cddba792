/*
 * A Robolectric test of two starts sharing one settings store. The first start seeds the counters
 * and default call, builds three pages, shows the login form and downloads content version 2. The
 * second start counts a second start, keeps the installation id and loads the stored history.
 */
package com.pelvano.database.callsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSeedsSettingsDownloadsContentAndShowsLogin() throws Exception {
        final QRZAssistant app = AppDriver.start();
        assertEquals("1", app.my_settings.getValue("starts"));
        assertEquals("0", app.my_settings.getValue("lookups"));
        assertEquals("N0CALL", app.my_settings.getValue("last_callsign"));
        assertEquals(3, app.viewPager.getAdapter().getCount());
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.utilFrame) instanceof LoginFragment);
        // The content download finishes later, hence waitFor.
        AppDriver.waitFor(() -> app.my_settings.getValue("content_version").equals("2"));

        app.my_settings.putValue("history", "K1ABC:G4XYZ");
        QRZAssistant second = AppDriver.start();
        assertEquals("2", second.my_settings.getValue("starts"));
        // 36 characters is the text length of a UUID: 32 hex digits plus 4 hyphens.
        assertEquals(36, Installation.id(second).length());
        assertEquals(app.my_settings.getValue("UUID"), Installation.id(second));
        assertEquals("G4XYZ", second.historyArray.getItem(0));
        // The history is stored oldest first and shown newest first.
        assertEquals("K1ABC", second.historyArray.getItem(1));
    }
}
