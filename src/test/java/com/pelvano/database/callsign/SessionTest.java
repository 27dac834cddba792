/*
 * Robolectric tests of signing in and out against the StubServer, whose reply depends on the user
 * name and password. They cover input checks, wrong and failed sign-ins, the server's message and
 * its terminate reply, a missing network on resume, and saved credentials carrying over to a fresh
 * start. The server is static and shared, so a test that stops it must start it again.
 */
package com.pelvano.database.callsign;

import static com.pelvano.database.callsign.AppDriver.alertText;
import static com.pelvano.database.callsign.AppDriver.idle;
import static com.pelvano.database.callsign.AppDriver.signIn;
import static com.pelvano.database.callsign.AppDriver.signedIn;
import static com.pelvano.database.callsign.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Sign in, server messages and commands, logout and resume. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void signIn_checksInputShowsErrorsAndStoresCredentials() throws Exception {
        final QRZAssistant app = AppDriver.start();
        View progress = app.findViewById(R.id.login_progress);
        signIn(app, "ab", "secret1");
        assertEquals(app.getString(R.string.toast_user_name), ShadowToast.getTextOfLatestToast());
        signIn(app, "tester", "ab");
        assertEquals(app.getString(R.string.toast_password), ShadowToast.getTextOfLatestToast());
        // Both rejections happen before any request is sent, so the progress view never shows.
        assertEquals(View.GONE, progress.getVisibility());

        signIn(app, "tester", "wrong");
        // The progress view shows while the request is out and hides once its reply arrives.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> alertText() != null);
        assertEquals("Username/password incorrect", alertText());
        assertEquals(View.GONE, progress.getVisibility());
        // Credentials are stored only after a sign-in succeeds.
        assertEquals("", app.my_settings.getValue("username"));

        signIn(app, "tester", "secret1");
        waitFor(() -> app.currentCall.equals("K1ABC"));
        assertNull(app.findViewById(R.id.username));
        assertEquals("tester", app.my_settings.getValue("username"));
        assertEquals("secret1", app.my_settings.getValue("password"));
        // One lookup has already happened: the user's own call, looked up as part of signing in.
        assertEquals("1", app.my_settings.getValue("lookups"));
    }

    @Test
    public void unreachableServerShowsTheFailure() throws Exception {
        QRZAssistant app = AppDriver.start();
        StubServer.stop();
        try {
            signIn(app, "tester", "secret1");
            waitFor(() -> alertText() != null);
            // The alert carries the exception's text, so it starts with the exception's class
            // name, and the login form stays.
            assertTrue(alertText(), alertText().startsWith("java.net.ConnectException"));
            assertNotNull(app.findViewById(R.id.username));
        } finally {
            // Restarts the shared server even if an assertion failed, so later tests can still
            // reach it.
            StubServer.start();
        }
    }

    @Test
    public void serverMessageIsShownAndTerminateCommandFinishes() throws Exception {
        final QRZAssistant app = signedIn("visitor", "secret2");
        assertEquals("Welcome to the stub server", alertText());

        AppDriver.type(app, "logout");
        idle();
        signIn(app, "ender", "secret3");
        waitFor(() -> alertText().startsWith("Sorry"));
        assertEquals("Sorry, but this app cannot be run at this time.", alertText());
        // Finishing is delayed: isFinishing is false while the alert shows and true once six
        // seconds of main-looper time have passed.
        assertFalse(app.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(app.isFinishing());
    }

    @Test
    public void noNetworkOnResumeAlertsAndFinishes() {
        ActivityController<QRZAssistant> controller = AppDriver.launch();
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the check made on resume finds no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause().resume();
        assertTrue(alertText().contains("No active internet data connection"));
        // Eight seconds covers the delay before the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void logoutClearsCredentialsAndShowsLogin() throws Exception {
        QRZAssistant app = signedIn("tester", "secret1");
        AppDriver.type(app, "logout");
        idle();
        assertEquals("", app.my_settings.getValue("username"));
        assertEquals("", app.my_settings.getValue("password"));
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.utilFrame) instanceof LoginFragment);
    }

    @Test
    public void resumeAndNewStartLookUpTheLastCall() throws Exception {
        ActivityController<QRZAssistant> controller = AppDriver.launch();
        final QRZAssistant app = controller.get();
        signIn(app, "tester", "secret1");
        waitFor(() -> app.currentCall.equals("K1ABC"));
        AppDriver.lookUp(app, "G4XYZ");
        assertEquals("2", app.my_settings.getValue("lookups"));

        controller.pause();
        // Pausing saves the current call, and resuming looks it up again, which raises lookups to
        // 3.
        assertEquals("G4XYZ", app.my_settings.getValue("last_callsign"));
        controller.resume();
        waitFor(() -> app.my_settings.getValue("lookups").equals("3"));
        // The full teardown makes the next start a fresh activity that shares only the stored
        // settings.
        controller.pause().stop().destroy();

        // a new start with saved credentials: no login screen, the newest history call once signed in
        final QRZAssistant next = AppDriver.start();
        assertNull(next.findViewById(R.id.username));
        waitFor(() -> next.currentCall.equals("G4XYZ"));
    }
}
