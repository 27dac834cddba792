/*
 * Shows the order AppDriver expects: the stub server starts first, then the app signs in, a call
 * is typed and the test waits on the result. The server is stopped in finally whatever the
 * outcome.
 */
package com.pelvano.database.callsign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The README's example: the host's part and no more. It starts the stub server and the app, signs
 * in through the login screen as a stub user, types the call given as -Dcall into the call box
 * with Enter, and prints the HTML that the call page received and the history.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void lookUpCall() throws Exception {
        StubServer.start();
        try {
            QRZAssistant app = AppDriver.signedIn("tester", "secret1");
            // Without -Dcall the lookup uses G4XYZ.
            String call = System.getProperty("call", "G4XYZ");
            AppDriver.type(app, call);
            // The wait ends on either outcome: the typed call at the head of the history, compared
            // without case, or any alert. A failed lookup therefore prints its message instead of
            // timing out after 15 seconds.
            AppDriver.waitFor(() -> call.equalsIgnoreCase(String.valueOf(app.historyArray.getItem(0)))
                    || AppDriver.alertText() != null);
            System.out.println(AppDriver.alertText() != null ? "Alert: " + AppDriver.alertText() : AppDriver.callPage(app));
            StringBuilder history = new StringBuilder("History:");
            for (int i = 0; i < app.historyArray.getCount(); i++) history.append(' ').append(app.historyArray.getItem(i));
            System.out.println(history);
        } finally {
            StubServer.stop();
        }
    }
}
