/*
 * Shows a callsign page in a WebView and lets that page call back into the hosting activity. The
 * HTML comes from the activity's callPageData and is loaded with the app's files directory as base
 * URL. During onCreateView the fragment registers itself on the activity as callFragment, so the
 * activity and the compass fragment can later call displayCall. A JavaScript bridge named
 * "Assistant" maps action strings sent by the page to activity methods. Other content can replace
 * the callsign page: a templated "continue" page, a help URL or a blank page.
 */
package com.pelvano.database.callsign;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.x5.template.Chunk;
import com.x5.template.Theme;

public class CallFragment extends Fragment {

    private ScrollView scrollView;
    public WebView callsignView;

    /**
     * Hosting activity, set in onCreate; every display method reads its data and files directory
     * from here, so they all rely on onCreate having run first.
     */
    private QRZAssistant main;


    public CallFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method for this fragment; the parameters are ignored.
     *
     * @return A new instance of fragment CallFragment.
     */
    public static CallFragment newInstance(String param1, String param2) {
        CallFragment fragment = new CallFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // QRZAssistant.
        main = (QRZAssistant) getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_call, container, false);
        callsignView = v.findViewById(R.id.webPage);
        callsignView.getSettings().setAllowFileAccess(true);
        callsignView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        // Page scripts reach the bridge under this name, for example Assistant.jsMessage('map').
        callsignView.addJavascriptInterface(new JavaScriptInterface(getContext()), "Assistant");
        final String TAG = "QRZ/CallsignView:";
        callsignView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                // Forwards page console output to logcat with line and source, so script errors
                // show up in the log.
                String message = cmsg.message() + " -- From line " + cmsg.lineNumber() + " of " + cmsg.sourceId();
                Log.d(TAG, message);
                return super.onConsoleMessage(cmsg);
            }
        });
        scrollView = v.findViewById(R.id.scrollView1);
        // Registered before the first displayCall so the activity can redraw this fragment
        // whenever new call data arrives.
        main.callFragment = this;
        displayCall();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void displayCall () {
        // With no data the method returns before clearPage, so whatever page is showing stays.
        if (main.callPageData == null) return;

        String html = main.callPageData;
        // Clearing first means an empty string leaves a blank page instead of the previous
        // callsign.
        clearPage();
        if (html == null) return;
        if (html.length() < 1) return;
        // The trailing slash makes relative references in the HTML, such as "style.css", resolve
        // inside the files directory.
        callsignView.loadDataWithBaseURL("file://" + main.getFilesDir() + "/", html, "text/html; charset=utf-8", "utf-8", null);
        main.hideKeyboard();
        scrollView.scrollTo(0, 0);
    }

    public void clearCache() {
        callsignView.clearCache(true);
    }

    public void showContinue() {
        String template_dir = main.getFilesDir().toString();
        String files_dir = "file://" + template_dir;
        QrzTemplates tmps = new QrzTemplates(main, template_dir);
        Theme ham_theme = new Theme(tmps);

        Chunk c = ham_theme.makeChunk("continue", "htm");
        c.set ("files_dir", files_dir);
        String html = c.toString();

        callsignView.loadDataWithBaseURL("file://" + main.getFilesDir() + "/", html, "text/html; charset=utf-8", "utf-8", null);
    }

    public void showHelp() {
        // Appends the current time in seconds as a t parameter, so each help request uses a
        // different URL.
        final String args = getString(R.string.app_help) + "?t=" + Long.toString(System.currentTimeMillis()/1000);

        // Posting runs loadUrl on the view's UI thread; showHelp is also reached from the
        // JavaScript bridge, which the WebView calls on a background thread.
        callsignView.post(new Runnable() {
            @Override
            public void run() {
                callsignView.loadUrl(args);
            }
        });
    }

    public void clearPage() {
        callsignView.loadUrl("about:blank");
    }

    private class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface (Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void jsMessage (String action) {
            switch (action) {
                case "qrz":
                    main.showQRZ();
                    break;
                case "compass":
                    main.goCompass();
                    break;
                case "map":
                    main.doGoogleMap(true);
                    break;
                case "help":
                    CallFragment.this.showHelp();
                    break;
                case "done":
                    main.reload_call();
                    break;
            }
        }
    }
}
