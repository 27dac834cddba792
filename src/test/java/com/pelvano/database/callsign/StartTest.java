package com.pelvano.database.callsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSeedsSettingsAndShowsLogin() {
        QRZAssistant app = Robolectric.buildActivity(QRZAssistant.class).setup().get();
        assertEquals("1", app.my_settings.getValue("starts"));
        assertEquals(3, app.viewPager.getAdapter().getCount());
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.utilFrame) instanceof LoginFragment);
        QRZAssistant second = Robolectric.buildActivity(QRZAssistant.class).setup().get();
        assertEquals("2", second.my_settings.getValue("starts"));
    }
}
