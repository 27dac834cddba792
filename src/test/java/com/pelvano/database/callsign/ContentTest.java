/*
 * Checks that content arrives as a zip, is unzipped into the files directory and is then used by
 * the pages. It is fetched on three triggers: first run, the server's update flag at sign-in and
 * the typed update command. A hand-made archive then checks the unzip's handling of paths and of
 * the VERSION file. A second test checks that share refuses in landscape.
 */
package com.pelvano.database.callsign;

import static com.pelvano.database.callsign.AppDriver.alertText;
import static com.pelvano.database.callsign.AppDriver.callPage;
import static com.pelvano.database.callsign.AppDriver.idle;
import static com.pelvano.database.callsign.AppDriver.signIn;
import static com.pelvano.database.callsign.AppDriver.signedIn;
import static com.pelvano.database.callsign.AppDriver.type;
import static com.pelvano.database.callsign.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Content updates and sharing the shown page. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    @Test
    public void updatesUnzipIntoTheFilesDirectoryAndPagesUseThem() throws Exception {
        final QRZAssistant app = AppDriver.start();   // the first run downloads the content
        waitFor(() -> app.my_settings.getValue("content_version").equals("2"));
        // ham.chtml serves as the marker that an unzip ran.
        final File template = new File(app.getFilesDir(), "ham.chtml");
        assertTrue(template.exists());

        // the server's Update flag at sign-in: its VERSION is above the stored one
        assertTrue(template.delete());
        app.my_settings.putValue("content_version", "1");
        signIn(app, "tester", "secret1");
        waitFor(() -> template.exists() && app.my_settings.getValue("content_version").equals("2"));
        waitFor(() -> app.currentCall.equals("K1ABC"));
        assertTrue(callPage(app).contains("<img src='file://" + app.getFilesDir() + "/1x1.png'"));

        assertTrue(template.delete());
        // The update command downloads again even though the stored version is current.
        type(app, "update");
        waitFor(template::exists);

        // an archive with a new template, a file in a folder that has no entry of its own and an
        // entry that would leave the files directory
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), "assistant.zip")))) {
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write("out".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("images/flag.txt"));
            zip.write("flag".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("continue.htm"));
            zip.write("<p>Updated continue page</p>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("VERSION"));
            zip.write("Version 3\n".getBytes("UTF-8"));
        }
        // onPostExecute is called directly on the archive already in place, so the unzip runs
        // without a download.
        new DownloadTask(app).onPostExecute(null);
        idle();
        // The ../ entry is not written outside the files directory.
        assertFalse(new File(app.getFilesDir().getParentFile(), "outside.txt").exists());
        // The stored version is the number after Version in the archive's VERSION file.
        assertEquals("3", app.my_settings.getValue("content_version"));
        // Missing parent folders are created for entries such as images/flag.txt.
        assertTrue(new File(app.getFilesDir(), "images/flag.txt").exists());
        type(app, "continue");
        // The continue command now shows the archive's page in place of the earlier one.
        assertTrue(callPage(app).contains("Updated continue page"));
    }

    @Test
    public void shareInLandscapeAsksForPortrait() throws Exception {
        QRZAssistant app = signedIn("tester", "secret1");
        shadowOf(app).clearNextStartedActivities();   // the start's location permission request
        // Switches the configuration to landscape before share runs.
        RuntimeEnvironment.setQualifiers("+land");
        type(app, "share");
        assertEquals("Please hold the phone upright to share.", alertText());
        // Besides showing the alert, the app started no share activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
