package com.pelvano.database.callsign;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as its user and host would: start, sign in, type into the call box, wait. */
public final class AppDriver {
    public static QRZAssistant start() {
        return Robolectric.buildActivity(QRZAssistant.class).setup().get();
    }

    /** Runs the main looper until the condition holds; background tasks finish meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    public static void signIn(QRZAssistant app, String user, String password) {
        ((EditText) app.findViewById(R.id.username)).setText(user);
        ((EditText) app.findViewById(R.id.password)).setText(password);
        app.findViewById(R.id.sign_in_button).performClick();
    }

    /** Signs in and waits until the login screen is gone and the first call page is shown. */
    public static QRZAssistant signedIn(String user, String password) throws Exception {
        final QRZAssistant app = start();
        signIn(app, user, password);
        waitFor(() -> app.findViewById(R.id.username) == null && app.currentCall.length() > 0);
        return app;
    }

    public static void type(QRZAssistant app, String text) {
        EditText box = app.findViewById(R.id.callBox);
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Types a call and waits for its page, which puts the call first in the history. */
    public static void lookUp(final QRZAssistant app, final String call) throws Exception {
        type(app, call);
        waitFor(() -> call.equalsIgnoreCase(String.valueOf(app.historyArray.getItem(0))));
    }

    public static String callPage(QRZAssistant app) {
        WebView view = app.callFragment.callsignView;
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** The message of the latest alert shown, or null when none was shown. */
    public static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }
}
