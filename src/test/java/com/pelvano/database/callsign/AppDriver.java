/*
 * Test helpers that drive QRZAssistant under Robolectric as a user would. launch and start bring
 * up the stub server and the activity, while signIn and type act on the widgets. waitFor pumps the
 * main looper so that AsyncTask results land before its condition is checked. callPage, alertText
 * and the shadow lookups read back what the app showed.
 */
package com.pelvano.database.callsign;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Drives the app as its user and host would: start, sign in, type into the call box, wait. */
public final class AppDriver {
    /** Starts the app as the host does, with the stub server running. */
    public static ActivityController<QRZAssistant> launch() {
        try {
            StubServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // setup() takes the activity through create, start and resume, so the layout and its first
        // fragments exist when this returns.
        return Robolectric.buildActivity(QRZAssistant.class).setup();
    }

    /** Starts the app, and refuses the location permission if the start asks for it. */
    public static QRZAssistant start() {
        QRZAssistant app = launch().get();
        // A refusal is sent only when the start actually requested a permission, so tests built on
        // start begin with location denied.
        if (shadowOf(app).getLastRequestedPermission() != null) refuseLocation(app);
        return app;
    }

    /** Answers the location permission request as a user who refuses it. */
    public static void refuseLocation(QRZAssistant app) {
        // Calls the activity's result callback directly, as the system would after the user denied
        // the dialog.
        app.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(QRZAssistant app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds; background tasks finish meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 s. Each round idles the main looper first, so a condition
        // that already holds returns at once without sleeping. On timeout an AssertionError fails
        // the test.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    public static void signIn(QRZAssistant app, String user, String password) {
        ((EditText) app.findViewById(R.id.username)).setText(user);
        ((EditText) app.findViewById(R.id.password)).setText(password);
        // Only clicks. The sign-in finishes later on the looper, so callers must wait, as signedIn
        // does.
        app.findViewById(R.id.sign_in_button).performClick();
    }

    /** Signs in and waits until the login screen is gone and the first call page is shown. */
    public static QRZAssistant signedIn(String user, String password) throws Exception {
        final QRZAssistant app = start();
        signIn(app, user, password);
        // The username field vanishing shows that the login screen was removed. A non-empty
        // currentCall shows that the first lookup came back.
        waitFor(() -> app.findViewById(R.id.username) == null && app.currentCall.length() > 0);
        return app;
    }

    public static void type(QRZAssistant app, String text) {
        EditText box = app.findViewById(R.id.callBox);
        box.setText(text);
        // Only the key-down half of Enter is sent, so this relies on the box acting on
        // ACTION_DOWN.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Types a call and waits for its page, which puts the call first in the history. */
    public static void lookUp(final QRZAssistant app, final String call) throws Exception {
        type(app, call);
        waitFor(() -> call.equalsIgnoreCase(String.valueOf(app.historyArray.getItem(0))));
    }

    public static String callPage(QRZAssistant app) {
        WebView view = app.callFragment.callsignView;
        // Returns the HTML of the most recent loadDataWithBaseURL on the call view. It throws
        // NullPointerException if nothing has been loaded that way yet.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** Calls jsMessage on the object the view offers to its page under this name, as the page's script would. */
    public static void pageSays(WebView view, String name, String message) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(name);
        Method jsMessage = bridge.getClass().getMethod("jsMessage", String.class);
        // getMethod finds only public methods, and setAccessible lets the call through even when
        // the bridge's own class is not public.
        jsMessage.setAccessible(true);
        jsMessage.invoke(bridge, message);
    }

    /** Clicks the view that the layout describes with this text, as a user would tap it. */
    public static void tap(QRZAssistant app, String description) {
        ArrayList<View> found = new ArrayList<>();
        app.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Takes the first match; if no view has that description, this throws
        // IndexOutOfBoundsException.
        found.get(0).performClick();
        idle();
    }

    /** Picks the item with this title in the popup menu that is showing. */
    public static void pickFromPopup(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // The position also serves as the row id, and idle then lets the item's action
                // run.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** The message of the latest alert shown, or null when none was shown. */
    public static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Alerts dismissed earlier still count, so this can return an old message.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }
}
