/*
 * Downloads a zip archive from the URL passed to execute, saves it in the app's files directory as
 * assistant.zip, then unpacks it there. doInBackground streams the body on a worker thread and
 * returns null on success or an error message string. onPostExecute runs on the UI thread: it
 * releases the partial wake lock that onPreExecute took, then either logs that message or calls
 * unzip. After every entry is written, unzip broadcasts a local "qrz-upd" intent with mode
 * "download" and shows a toast. LocationService sends the same action with mode "location".
 */
package com.pelvano.database.callsign;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    /**
     * Used for its files directory and system services, and as the context for the broadcast and
     * the toast.
     */
    @SuppressLint("StaticFieldLeak")
    private QRZAssistant main;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Set by unzip to the files directory path. handleDirectory resolves entry names against it,
     * so it must be set before that call.
     */
    private String destination;

    public DownloadTask(QRZAssistant main) {
        this.main = main;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Only the first argument is read. With no argument this throws, and the catch below
            // turns that into an error string.
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            input = connection.getInputStream();
            // Overwrites any earlier archive at this path, which unzip later reads back.
            output = new FileOutputStream(main.getFilesDir() + "/assistant.zip");
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // read returns -1 at end of stream, and each pass copies up to 4096 bytes.
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    // AsyncTask sends a cancelled task to onCancelled instead of onPostExecute, so
                    // this null does not lead to unzip. The finally block still closes the output
                    // file.
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL, becomes a non-null string, which
            // onPostExecute treats as the failure signal.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user presses the power button during download
        PowerManager pm = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }
        if (mWakeLock != null) {
            try {
                // A timed acquire: the lock lapses by itself after 30 000 ms even if release is
                // never reached.
                mWakeLock.acquire(30 * 1000L);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        if (mWakeLock != null) {
            try {
                mWakeLock.release();
            } catch (Exception e) {

            }
        }

        // null means the whole body was written. Any other value is the message built in
        // doInBackground.
        if (result != null)
            Log.d("QRZ/DOWNLOAD.ERROR", result);
        else
            unzip();

    }

    /**
     * Called from onPostExecute, so it runs on the UI thread and can show the Toast directly. Any
     * exception is logged and ends extraction without the broadcast or toast, and files already
     * written stay in place.
     */
    private void unzip() {
        destination = main.getFilesDir().toString();
        try (FileInputStream fis = new FileInputStream(main.getFilesDir() + "/assistant.zip");
             ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {

                Log.d("Unzip", "Unzipping " + ze.getName() + " at "
                        + destination);
                // skip entries that would end up outside the destination directory
                File target = new File(destination, ze.getName());
                // Canonical paths resolve "..", so an entry such as "../x" that lands outside is
                // skipped. The trailing separator also rejects a sibling such as files2 beside
                // files.
                if (!target.getCanonicalPath().startsWith(new File(destination).getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }
                if (ze.isDirectory()) {
                    handleDirectory(ze.getName());
                } else {
                    // The folder may have no entry of its own, or come after its files.
                    target.getParentFile().mkdirs();
                    try (FileOutputStream fout = new FileOutputStream(destination
                            + "/" + ze.getName());
                         BufferedOutputStream bufout = new BufferedOutputStream(fout)) {
                        byte[] buffer = new byte[1024];
                        int read;
                        // zis.read stops at the end of the current entry, so this loop copies
                        // exactly one file.
                        while ((read = zis.read(buffer)) != -1) {
                            bufout.write(buffer, 0, read);

                        }
                    }

                    zis.closeEntry();
                }

            }
            Log.d("Unzip", "Unzipping complete. path :  " + destination);
            // Sent only after the loop finishes without an exception. Receivers tell it apart from
            // the location broadcast by the mode extra.
            Intent dataIntent = new Intent("qrz-upd");
            dataIntent.putExtra("mode", "download");
            LocalBroadcastManager.getInstance(main).sendBroadcast(dataIntent);
            Toast toast=Toast.makeText(main,"Data sync complete.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
            Log.d("Unzip", "Unzipping failed");
            e.printStackTrace();
        }
    }


    /**
     * Creates a directory entry's folder along with any missing parents, and leaves an existing
     * one alone.
     */
    private void handleDirectory(String dir) {
        File f = new File(destination + "/" + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }


}
