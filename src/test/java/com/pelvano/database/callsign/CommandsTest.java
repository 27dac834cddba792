/*
 * Signs in against the stub server, whose first page is the call K1ABC. Each command is then
 * checked to reach its screen, whether typed into the call box, picked from the popup or options
 * menu, tapped as a paging button or sent by the call page's script. Results are read back through
 * the pager's current item, the fragment in utilFrame, the activities started and the settings
 * store. Most steps call idle, because pager moves, fragment changes and menu actions run later on
 * the main looper.
 */
package com.pelvano.database.callsign;

import static com.pelvano.database.callsign.AppDriver.callPage;
import static com.pelvano.database.callsign.AppDriver.idle;
import static com.pelvano.database.callsign.AppDriver.pageSays;
import static com.pelvano.database.callsign.AppDriver.pickFromPopup;
import static com.pelvano.database.callsign.AppDriver.signedIn;
import static com.pelvano.database.callsign.AppDriver.tap;
import static com.pelvano.database.callsign.AppDriver.type;
import static com.pelvano.database.callsign.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Typed commands (logout: SessionTest), menus, paging, page links, help and about, forgot and sign
 * up.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * Returns the fragment shown over the pages, such as the map or login screen, or null when
     * there is none.
     */
    private static Fragment overlay(QRZAssistant app) {
        return app.getSupportFragmentManager().findFragmentById(R.id.utilFrame);
    }

    private static String viewed(QRZAssistant app) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // activity started after the previous check.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static String helpUrl(QRZAssistant app) {
        // Help is loaded into the call view by URL, so it shows up here and not in callPage.
        return shadowOf(app.callFragment.callsignView).getLastLoadedUrl();
    }

    @Test
    public void typedCommandsDoTheirActionAndClearTheBox() throws Exception {
        final QRZAssistant app = signedIn("tester", "secret1");
        EditText box = app.findViewById(R.id.callBox);
        type(app, "qrz");
        // qrz opens the signed-in call's web page in a viewing activity and empties the box.
        assertEquals("https://www.app.example/db/K1ABC", viewed(app));
        assertEquals("", box.getText().toString());
        // Commands match without regard to case: Settings works here, and settings works in
        // another test.
        type(app, "Settings");
        idle();
        assertEquals(QRZAssistant.SETTINGS_PAGE, app.viewPager.getCurrentItem());
        type(app, "continue");
        assertTrue(callPage(app).contains("Enter a callsign"));
        type(app, "map");
        idle();
        assertTrue(overlay(app) instanceof MapFragment);
        app.findViewById(R.id.doneButton).performClick();
        idle();
        assertNull(overlay(app));
        // Lowering the stored version makes update fetch again. The wait ends when version 2 is
        // stored.
        app.my_settings.putValue("content_version", "0");
        type(app, "update");
        waitFor(() -> app.my_settings.getValue("content_version").equals("2"));
        type(app, "share");
        assertEquals("", box.getText().toString());
        // clearMaps empties the history list, its saved copy and the current call.
        type(app, "clearMaps");
        assertEquals(0, app.historyArray.getCount());
        assertEquals("", app.my_settings.getValue("history"));
        assertEquals("", app.currentCall);
        assertEquals("", box.getText().toString());
        type(app, "end");
        // end finishes the activity.
        assertTrue(app.isFinishing());
    }

    @Test
    public void menuItemsDoTheirAction() throws Exception {
        final QRZAssistant app = signedIn("tester", "secret1");
        tap(app, "Menu");
        pickFromPopup("Settings");
        assertEquals(QRZAssistant.SETTINGS_PAGE, app.viewPager.getCurrentItem());
        tap(app, "Menu");
        pickFromPopup("Help");
        assertTrue(helpUrl(app).startsWith(app.getString(R.string.app_help)));
        tap(app, "Menu");
        pickFromPopup("Web page");
        assertEquals("https://www.app.example/db/K1ABC", viewed(app));
        tap(app, "Menu");
        pickFromPopup("About");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        tap(app, "Menu");
        pickFromPopup("Share");
        tap(app, "Menu");
        pickFromPopup("Map");
        assertTrue(overlay(app) instanceof MapFragment);
        // mapDone closes the map overlay directly, where the other test uses the Done button.
        app.mapDone();
        idle();

        tap(app, "Menu");
        pickFromPopup("Clear history");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear the lookup history?", shadowOf(confirm).getMessage().toString());
        // Cancelling the confirm leaves the saved history at the one call looked up, K1ABC.
        // Confirming then empties it.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("K1ABC", app.my_settings.getValue("history"));
        tap(app, "Menu");
        pickFromPopup("Clear history");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", app.my_settings.getValue("history"));

        // Logout lives in the options menu, not the popup. It clears the saved username and brings
        // back the login screen.
        shadowOf(app).clickMenuItem(R.id.action_logout);   // the options menu
        idle();
        assertEquals("", app.my_settings.getValue("username"));
        assertTrue(overlay(app) instanceof LoginFragment);
    }

    @Test
    public void pagingButtonsMoveShowAndRefreshThePages() throws Exception {
        final QRZAssistant app = signedIn("tester", "secret1");
        View left = app.findViewById(R.id.button_left);
        View right = app.findViewById(R.id.button_right);
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        ShadowWebView.LoadDataWithBaseURL callPage = shadowOf(app.callFragment.callsignView).getLastLoadDataWithBaseURL();
        // performClick still runs the handler on an invisible view, so this checks that the
        // handler itself refuses to page before the first page.
        left.performClick();   // hidden on the first page: the pager stays there
        idle();
        assertEquals(QRZAssistant.CALL_PAGE, app.viewPager.getCurrentItem());

        tap(app, "Next page");
        assertEquals(QRZAssistant.COMPASS_PAGE, app.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        // Arriving on the compass page sends it a bearing straight away.
        assertEquals("javascript:setBearing('0');", shadowOf(app.compassFragment.compassView).getLastLoadedUrl());

        // The value is set before moving, so lat_box reads 12.5 only if the settings page reads
        // the store when it is shown.
        app.my_settings.putValue("reference_lat", "12.5");
        tap(app, "Next page");
        right.performClick();   // hidden on the last page: the pager stays there
        idle();
        assertEquals(QRZAssistant.SETTINGS_PAGE, app.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals("12.5", ((EditText) app.findViewById(R.id.lat_box)).getText().toString());

        tap(app, "Previous page");
        tap(app, "Previous page");
        assertEquals(QRZAssistant.CALL_PAGE, app.viewPager.getCurrentItem());
        // Returning to the call page loads it again: the last load is a new object, and it still
        // shows K1ABC.
        assertNotSame(callPage, shadowOf(app.callFragment.callsignView).getLastLoadDataWithBaseURL());
        assertTrue(callPage(app).contains("<h2>K1ABC"));
    }

    @Test
    public void callPageLinksReachTheirScreens() throws Exception {
        final QRZAssistant app = signedIn("tester", "secret1");
        WebView page = app.callFragment.callsignView;
        // The call page's script reaches the activity through the bridge named Assistant, and each
        // message does what the matching command does.
        pageSays(page, "Assistant", "qrz");
        assertEquals("https://www.app.example/db/K1ABC", viewed(app));
        pageSays(page, "Assistant", "compass");
        idle();
        assertEquals(QRZAssistant.COMPASS_PAGE, app.viewPager.getCurrentItem());
        pageSays(page, "Assistant", "help");
        idle();
        assertTrue(helpUrl(app).startsWith(app.getString(R.string.app_help)));
        pageSays(page, "Assistant", "map");
        idle();
        assertTrue(overlay(app) instanceof MapFragment);
        pageSays(page, "Assistant", "done");
        // The effect of done shows only later, when the lookups setting becomes 2.
        waitFor(() -> app.my_settings.getValue("lookups").equals("2"));
    }

    @Test
    public void helpShowsTheHelpPageAndAboutTheVersion() throws Exception {
        QRZAssistant app = signedIn("tester", "secret1");
        type(app, "settings");
        type(app, "help");
        idle();
        // Help run from the settings page returns the pager to the call page, and the help URL
        // there carries a t query parameter.
        assertEquals(QRZAssistant.CALL_PAGE, app.viewPager.getCurrentItem());
        assertTrue(helpUrl(app).startsWith(app.getString(R.string.app_help) + "?t="));
        type(app, "about");
        // About's title carries the app name and version.
        assertEquals("QRZ Assistant v1.0.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void forgotAndSignUpOpenTheirPages() {
        // No sign-in is needed here: the forgot and sign-up links are on the login screen, and
        // both open their URLs in a viewing activity.
        QRZAssistant app = AppDriver.start();
        app.findViewById(R.id.forgotText).performClick();
        Intent forgot = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.forgotURL), forgot.getDataString());
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        app.findViewById(R.id.signupText).performClick();
        assertEquals(app.getString(R.string.signupURL), viewed(app));
    }
}
