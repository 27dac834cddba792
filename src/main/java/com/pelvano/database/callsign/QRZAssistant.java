/*
 * Runs the callsign lookup screen: it logs in through QRZDataService, sends lookup queries and
 * shows the results on a three-page ViewPager (call, compass, settings). Every query reply comes
 * back through onMyAsyncTaskFinished, which takes the login branch for session mode 1 and the
 * lookup branch for any other mode. The app counts as logged in while the session holds a
 * non-empty "Key". A lookup asked for before that is kept in pendingLookup and run after login
 * succeeds. Lookup history lives in a spinner adapter and is saved to settings as one colon-joined
 * string, and local "qrz-upd" broadcasts are received only between onResume and onPause.
 */
package com.pelvano.database.callsign;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.common.collect.ImmutableMap;
import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRZAssistant extends AppCompatActivity
		implements
		LoginFragment.OnFragmentInteractionListener,
		PopupMenu.OnMenuItemClickListener,
		QRZDataService.ATask.myAsyncTaskListener,
		ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Page indices for the ViewPager. pageLeft and pageRight clamp current_page between CALL_PAGE
	 * and SETTINGS_PAGE, and set_buttons switches on them, so the values must stay contiguous from
	 * 0.
	 */
	public static final int CALL_PAGE = 0;
	public static final int COMPASS_PAGE = 1;
	public static final int SETTINGS_PAGE = 2;

	private String UUID;
	private String appVersion;

	public  ViewPager        viewPager;

	public  databaseOpenHelper my_settings;
	public String myCall;
	public String currentCall;
	/**
	 * A callsign to look up once a login succeeds. It is set when a lookup is asked for while
	 * logged out, or from the newest history entry at creation, and the mode 1 branch of
	 * onMyAsyncTaskFinished runs it and then clears it.
	 */
	public  String pendingLookup;
	/**
	 * Holds the "gpss" key, which startGPS sets to "ON" and stopGPS sets to "OFF".
	 */
	public Bundle compassData;

	/**
	 * Credentials of the login attempt in progress. They are written to settings only after the
	 * server accepts them while the login fragment is showing.
	 */
	private String lastUsername;
	private String lastPassword;

	public LocationService LocService;
	public QRZDataService qrzData;

	private ImageButton button_left;
	private ImageButton button_right;
	private EditText callBox;
	private LoginFragment loginFragment;
	public CompassFragment compassFragment;
	public MapFragment mapFragment;
	public CallFragment callFragment;
	public SettingsFragment settingsFragment;
	private View mainView;
	private HamPageGenerator generator;
	/**
	 * Mirrors the pager's selected page. onPageSelected and the arrow buttons update it, and
	 * set_buttons and sharePage read it.
	 */
	private int current_page;
	private String searchKey;
	private Spinner  historySpinner;
	public ArrayAdapter<CharSequence> historyArray;
	public  Boolean  updating;
	public boolean auto_load;
	/**
	 * Starts true and is true again after every onPause. While it is true, showAlert drops its
	 * dialog, and a login that completes skips replacing the login fragment.
	 */
	public boolean isPaused;
	/**
	 * Upper bound on history entries; addHistory drops the oldest entries beyond it.
	 */
	public final int MAX_HIST_SIZE;
	public String callPageData;
	public Boolean use_gps;

	public String     myLat;
	public String     myLon;


	/**
	 * Key listener shared by this activity's dialogs. Back dismisses the dialog, and returning
	 * true for every key means the dialog consumes all key events, not just Back.
	 */
	private DialogInterface.OnKeyListener mListener;

	/**
	 * Final, so the same instance is registered in onResume and unregistered in onPause. It routes
	 * each "qrz-upd" broadcast by its "mode" extra.
	 */
	private final BroadcastReceiver QRZLocReceiver;

	public QRZAssistant()
	{
		currentCall = "";
		pendingLookup = "";
		compassData = new Bundle();
		// Formatted with Locale.US so the decimal separator is always a point, which
		// Double.parseDouble can read back in onMyAsyncTaskFinished.
		myLat=String.format(Locale.US,"%3.6f",LocationService.DEFAULT_LAT);
		myLon=String.format(Locale.US,"%3.6f",LocationService.DEFAULT_LON);
		mListener = new DialogInterface.OnKeyListener() {
			@Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ( keyCode == KeyEvent.KEYCODE_BACK ) dialog.dismiss();
				return true;
			}
		};
		searchKey = "";
		current_page = CALL_PAGE;
		MAX_HIST_SIZE = 100;
		updating = false;
		auto_load = true;
		isPaused = true;
		use_gps = true;
		QRZLocReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String mode = intent.getStringExtra("mode");
				// "location" refreshes the settings page's location display if that fragment
				// exists, and "download" records the newly downloaded content version; any other
				// mode is ignored.
				if ( mode.equals("location")) {
					if ( settingsFragment!=null ) settingsFragment.updateLocation();
				} else if ( mode.equals("download")) {
					processDownload();
				}
			}
		};
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		// The crash reporting session starts before super.onCreate, with its network monitoring
		// turned off.
		Mint.disableNetworkMonitoring();
		Mint.initAndStartSession(this.getApplication(),"YOUR_MINT_API_KEY");
		Mint.setApplicationEnvironment("UserAcceptanceTesting");

		generator = new HamPageGenerator(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		my_settings = new databaseOpenHelper(this);
		// A newly created settings database triggers a content download. newdb also makes the
		// first successful login store the account's coordinates and look up its own callsign.
		if ( my_settings.newdb ) downloadUpdates();

		LocService = new LocationService(this);
		qrzData = new QRZDataService();

		Double latitude;
		Double longitude;
		// The compass reference point comes from saved settings. If either value is missing or
		// unparseable, both fall back to 33.0 and -110.0, so the pair never mixes a saved value
		// with a default.
		try {
			latitude = Double.parseDouble(my_settings.getValue("reference_lat"));
			longitude = Double.parseDouble(my_settings.getValue("reference_lon"));
		} catch (Exception e) {
			latitude = 33.0;
			longitude = -110.0;
		}
		LocService.setReferenceLatitude(latitude);
		LocService.setReferenceLongitude(longitude);

		historySpinner = findViewById(R.id.historySpinner);
		historyArray = new ArrayAdapter<>(this, R.layout.spinner_layout);
		historySpinner.setAdapter(historyArray);

			// installation UUID
		UUID = Installation.id(getApplicationContext());
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ignore) {}

			// load the lookup history
		String hist = my_settings.getValue("history");
		// History is stored oldest first, and inserting each entry at position 0 reverses it so
		// the adapter lists the newest first. For example, "K1A:W2B:N3C" loads as N3C, W2B, K1A.
		// Empty segments are skipped.
		String[] arr = hist.split(":");
		if (arr.length > 0)
		{
			for (String str : arr)
				if (str.length() > 0)
					historyArray.insert(str, 0);
			// The constructor has just set currentCall to "", so the newest history entry becomes
			// the pending lookup, which runs after login.
			if (currentCall.length() == 0 && historyArray.getCount() > 0)
			{
				Object obj = historyArray.getItem(0);
				if (obj != null)
				{
					searchKey = obj.toString();
					pendingLookup = searchKey;
				}
			}
		}

		callBox = findViewById(R.id.callBox);
		mainView = findViewById(R.id.main_view);
		button_left = findViewById(R.id.button_left);
		button_right = findViewById(R.id.button_right);

		final EditText et = callBox;
		callBox.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only an Enter key-down triggers the search. Returning false for every other key
				// leaves normal text entry to the EditText.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							doSearch(et);
							return true;
						default:
							break;
					}
				return false;
			}
		});

		// Only the exact string "true" enables either option; any other stored value disables it.
		use_gps = my_settings.getValue("use_gps").equals("true");
		auto_load = my_settings.getValue("auto_load").equals("true");

			// Initialize the ViewPager and set an adapter
		viewPager = findViewById(R.id.pager);
		// The page listener below calls callFragment, compassFragment and settingsFragment without
		// null checks, so those public fields must be set before the user can change pages.
		viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), this));
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
			// This method will be invoked when a new page becomes selected.
				current_page = position;
				// Any position other than 0 or 1 refreshes the settings page. After the refresh,
				// the arrow buttons are updated for the new page.
				switch (current_page) {
					case CALL_PAGE:
						callFragment.displayCall();
						break;
					case COMPASS_PAGE:
						compassFragment.refresh();
						break;
					default:
						settingsFragment.refresh();
						break;
				}
				set_buttons();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
					// Called when the scroll state changes:
			}
		});

		ImageView view = findViewById(R.id.logoView);

		hideKeyboard();
		Intent intent = getIntent();
		String action = intent.getAction();
		Uri data = intent.getData();
	}

	@Override
	public void onMyAsyncTaskFinished()
	{
		// The mode defaults to 0 when the session value is missing or not a number, which sends
		// the reply to the lookup branch below.
		int mode = 0;

		if (qrzData.Session("mode").length() > 0)
			try {
				mode = Integer.parseInt(qrzData.Session("mode"));
			} catch (NumberFormatException ignored) {
			}

		if (qrzData.Session("Command").length() > 0) {
			if (qrzData.Session("Command").equals("terminate")) {
				showAlert("Sorry, but this app cannot be run at this time.");
				// After a "terminate" command the alert is shown and the activity finishes five
				// seconds later; the rest of this method still runs in the meantime.
				new CountDownTimer(5000, 100) {
					public void onTick(long millisUntilFinished) {}
					public void onFinish() {
						finish();
					}
				}.start();
			}
		}

		// "see-error" shows the server's Error text and stops the login progress meter so the form
		// can be used again. Any other status except "OK" is shown verbatim, and both cases stop
		// processing here.
		if (qrzData.Session("status").equals("see-error")) {
			showAlert(qrzData.Session("Error"));
			if (loginFragment != null && loginFragment.isVisible()) {
                // stop the progress meter
				loginFragment.hideProgress();
			}
			return;
		}
		if (!qrzData.Session("status").equals("OK"))
		{
			showAlert(qrzData.Session("status"));
			return;
		}

		// Content updates and server messages are handled for every successful reply, before the
		// mode-specific branch.
		if (qrzData.Session("Update").length() > 0) downloadUpdates();
		if (qrzData.Session("Message").length() > 0) showAlert(qrzData.Session("Message"));

		switch (mode)
		{
			case 1:
			{
				if (isLoggedIn())
				{
					if ( qrzData.hasCallsign() ) {
						myCall = qrzData.Callsign("call");
						myLat = qrzData.Callsign("lat");
						myLon = qrzData.Callsign("lon");
					}
					// Only on a new database, and only when the account's latitude is non-empty
					// and not zero, the account's coordinates become the saved compass reference.
					// For example, a latitude of "0.000000" is skipped.
					if ( my_settings.newdb && myLat.length() > 0 && Math.abs(Double.parseDouble(myLat))>0.0 ) {
						my_settings.putValue("reference_lat",myLat);
						my_settings.putValue("reference_lon",myLon);
						LocService.setReferenceLatitude(Double.parseDouble(myLat));
						LocService.setReferenceLongitude(Double.parseDouble(myLon));
					}
					if (loginFragment != null && loginFragment.isVisible()) {
						// store the new values
						my_settings.putValue("username", lastUsername);
						my_settings.putValue("password", lastPassword);

						// When paused, the method returns after saving the credentials. This skips
						// removing the login fragment, the pending lookup, the own-callsign lookup
						// and installing the history listener.
						if (isPaused) return;

                        // substitute back the main page
						FragmentManager fragmentManager = getSupportFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.setCustomAnimations(R.anim.enter_from_top, R.anim.exit_to_top);
						transaction.remove(loginFragment);
						transaction.commit();
						mainView.setVisibility(View.VISIBLE);
					}

					// The pending lookup is sent before the own-callsign lookup. Clearing newdb
					// means the own-callsign lookup and the reference-point copy happen only once
					// for a new database.
					if (pendingLookup.length() > 0)
					{
						fetchCallsign(pendingLookup);
						pendingLookup = "";
					}
					if ( my_settings.newdb ) {
						fetchCallsign(myCall);
						my_settings.newdb = false;
					}

					// The history listener is attached only after a successful login, so choosing
					// a spinner entry runs a lookup only when a session exists.
					historySpinner.setOnItemSelectedListener(new historyListener());
				}
				return;
			}

			default:
			{
				if (qrzData.hasCallsign())
				{
						// do the preprocessing
					callPageData = generator.generateHam(qrzData);
					switch (viewPager.getCurrentItem())
					{
						case CALL_PAGE:
							doHam();
							break;
						case COMPASS_PAGE:
							doCompass();
							break;
						case SETTINGS_PAGE:
							viewPager.setCurrentItem(CALL_PAGE);
							doHam();
							break;
					}
				}
				else if (qrzData.Session("Error").length() > 0)
				{
					showAlert(qrzData.Session("Error"));
				}
				else
				{
					showAlert("Failed to fetch call sign.");
				}
				return;
			}
		}
	}

	/**
	 * Clears both fragment caches, then reads the first line of VERSION in the files directory and
	 * stores its first run of digits as content_version. For example, "release 42 build 7" stores
	 * "42". A missing file, an empty file or a line without digits keeps the previous value, and
	 * the method always returns "OK".
	 */
	private String processDownload()
	{
		if (compassFragment != null) compassFragment.clearCache();
		if (callFragment != null) callFragment.clearCache();
		String content_root = getFilesDir().toString();
		File f = new File(content_root, "VERSION");
		if ( f.exists() ) {
			try (BufferedReader br = new BufferedReader(new FileReader(f))) {
				String text = br.readLine();
				if (text != null) {
					Pattern pattern = Pattern.compile("(\\d+)");
					Matcher matcher = pattern.matcher(text);
					if (matcher.find()) {
						String new_version = matcher.group(0);
						if (new_version.length() > 0) {
							my_settings.putValue("content_version", new_version);
						}
					}
				}
			} catch (IOException ignored) {}
		}
		return "OK";
	}

	private void myQuery(int mode,ImmutableMap<String,String> params)
	{
		// Passing this activity as the listener is what routes every reply to
		// onMyAsyncTaskFinished.
		qrzData.doQuery(mode,params,this);
	}

	private void handleIntent(Intent in)
	{
		String action = in.getAction();
		Uri data = in.getData();

		if (Intent.ACTION_VIEW.equals(action) && data != null) {

			String callsign = data.getLastPathSegment();
			String baseUri = "content://com.recipe_app/recipe/";
			String fullUri = Uri.parse(baseUri)
					.buildUpon()
					.appendPath(callsign)
					.build()
					.toString();

			fetchCallsign(fullUri);
		}
	}

	private void set_buttons()
	{
		// The left arrow is hidden on the first page and the right arrow on the last; the middle
		// page shows both.
		switch (current_page)
		{
			case CALL_PAGE:
				setLR(View.INVISIBLE,View.VISIBLE);
				break;
			case COMPASS_PAGE:
				setLR(View.VISIBLE,View.VISIBLE);
				break;
			default:
				setLR(View.VISIBLE,View.INVISIBLE);
				break;
		}
	}

	public void setLR(int left,int right)
	{
			button_left.setVisibility(left);
			button_right.setVisibility(right);
	}

	/*
	 *   LOCATION ROUTINES
	 *
	 */
	public boolean check_permissions()
	{
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// Both fine and coarse location must be granted for this to return true.
		return permissionCheck == PackageManager.PERMISSION_GRANTED
				&&
				ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)
					==
					PackageManager.PERMISSION_GRANTED;
	}

	public void startGPS()
	{
		if ( !use_gps ) return;

		if (!check_permissions())
		{
				// request the permission, the result arrives in onRequestPermissionsResult
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					LocationService.MY_REQUEST_LOCATION);
		} else {
				// permission has been granted, continue as usual
			LocService.startService();
			compassData.putString("gpss","ON");
		}
	}

	public void stopGPS()
	{
		LocService.stopService();
		compassData.putString("gpss","OFF");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch (requestCode)
		{
			case LocationService.MY_REQUEST_LOCATION:
			{
				// A denial is saved as use_gps "false", so startGPS returns early and does not ask
				// again until that setting changes back.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					LocService.startService();
				}
				else
				{
					// permission denied, disable GPS use
					use_gps = false;
					my_settings.putValue("use_gps","false");
				}
			}
		}

	}

	/*
	 *   END OF LOCATION ROUTINES
	 */

	// invoked when the activity may be temporarily destroyed, save the instance state here
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if ( savedInstanceState != null)
		{
			savedInstanceState.containsKey("currentCall");
		}
	}

	@Override protected void onStop()
	{
		super.onStop();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Clears the query data held by qrzData, then closes the settings database if it was
		// opened.
		qrzData.clearMaps();
		currentCall = "";
		if (my_settings != null) my_settings.close();
	}

	@Override protected void onStart() {
		super.onStart();
	}

	@Override protected void onPause()
	{
		// Location updates stop while the screen is hidden. The loaded callsign is saved as
		// last_callsign so that onResume can fetch it again.
		LocService.stopService();
		if ( qrzData.hasCallsign() ) {
			my_settings.putValue("last_callsign",qrzData.Callsign("call"));
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(QRZLocReceiver);
		isPaused = true;
		super.onPause();
	}

	private void checkWidth()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width  = metrics.widthPixels;

		// Spinner width depends on screen width: under 720 px it is 180, from 720 to 999 px it is
		// 400, and otherwise it is 500. For example, a 1080 px wide screen gets 500. This also
		// runs on every configuration change.
		if ( width < 720 )
			historySpinner.getLayoutParams().width = 180;
		else if ( width < 1000 )
			historySpinner.getLayoutParams().width = 400;
		else
			historySpinner.getLayoutParams().width = 500;
		historySpinner.requestLayout();
	}

	@Override protected void onResume()
	{
		super.onResume();
		// isPaused is cleared before any alert below, so the no-network alert is actually shown.
		isPaused = false;
		String saved=null;

		hideKeyboard();
		checkWidth();

		boolean isConnected = isNetworkAvailable();
		// Without a network connection the activity closes after seven seconds and saved stays
		// null, so no callsign is fetched again.
		if ( !isConnected ) {
			showAlert("QRZ Assistant cannot run at this time. No active internet data connection was found.");
			new CountDownTimer(7000,100) {
				public void onTick(long millisUntilFinished) {}
				public void onFinish() {
					finish();
				}
			}.start();
		} else {
			saved = my_settings.getValue("last_callsign");
		}
		/*  prepare for location monitoring */
		LocalBroadcastManager.getInstance(this).registerReceiver(QRZLocReceiver,new IntentFilter("qrz-upd"));

		// startGPS asks for a missing permission; a refusal turns GPS off.
		if ( use_gps ) startGPS();

		set_buttons();
		// After login and GPS setup, one of three things happens: the login flow starts, the last
		// callsign is fetched again, or the call page shows its continue view.
		if ( !isLoggedIn())
		{
			loginUI();
		}
		else if ( saved != null && saved.length() > 0 )
		{
			fetchCallsign(saved);
		}
		else if ( callFragment != null )
			callFragment.showContinue();
	}

	public void loginUI()
	{
		// When both stored credentials are non-empty, the app logs in without showing the form;
		// otherwise the login form is shown.
		lastUsername = my_settings.getValue("username");
		lastPassword = my_settings.getValue("password");
		if (lastPassword != null && lastPassword.length() > 0 &&
				lastUsername != null && lastUsername.length() > 0) {
			// do login now
			doLogin(lastUsername, lastPassword);
		} else {
			loginPage();
		}
	}

	@Override
	public void onFragmentInteraction(String U,String P)
	{
		hideKeyboard();
		// Credentials from the form are only remembered here; they are saved to settings after the
		// server accepts them.
		lastPassword = P;
		lastUsername = U;
		doLogin(U,P);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
			// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.qrz_menu, menu);
		return true;
	}

	public void showMenu(View v)
	{
		PopupMenu popup = new PopupMenu(this, v);

			// This activity implements OnMenuItemClickListener
		popup.setOnMenuItemClickListener(this);
		popup.inflate(R.menu.qrz_menu);
		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// The call box is cleared for every menu choice, and the method always returns false.
		// onOptionsItemSelected delegates here, so the action bar menu and the popup menu behave
		// the same.
		uiClear();
		int id = item.getItemId();

		switch ( id )
		{
			case R.id.action_map:
				doGoogleMap(true);
				break;
			case R.id.action_qrz:
				showQRZ();
				break;
			case R.id.action_logout:
				doLogout();
				break;
			case R.id.action_histclear:
				showHistoryDialog();
				break;
			case R.id.action_about:
				about();
				break;
			case R.id.action_share:
				shareCall();
				break;
			case R.id.action_help:
				doHelp();
                break;
            case R.id.action_settings:
                goSettings();
				break;
			case R.id.action_hybrid:
			case R.id.action_satellite:
			case R.id.action_terrain:
			case R.id.action_standard:
				mapView(id);
				break;
		}
		return false;
	}

	private void mapView(int mode)
	{
		// Does nothing until doGoogleMap has created a map fragment.
		if ( mapFragment == null ) return;
		switch ( mode ) {
			case R.id.action_hybrid:
				mapFragment.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			case R.id.action_satellite:
				mapFragment.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case R.id.action_terrain:
				mapFragment.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
			case R.id.action_standard:
				mapFragment.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return onMenuItemClick(item);
	}

	public void regenerateHam()
	{
		callPageData = generator.generateHam(qrzData);
	}

	//  Updates
	private void downloadUpdates()
	{
		new DownloadTask(this).execute(getString(R.string.update_url));
	}

	//  Login support

	private void doLogin(String U,String P) {
		String key = getApplicationContext().getString(R.string.qrz_secret);
		// A missing content_version is sent as "0".
		String ver_str = my_settings.getValue("content_version");
		if ( ver_str==null ) ver_str = "0";
		String encodedPassword = "";
		try {
			// The password is URL-encoded for the request. If encoding fails, an empty string is
			// sent, while the "s" value below still uses the raw password.
			encodedPassword = URLEncoder.encode(P,"UTF-8");
		} catch (Exception ignore) {}
		// "s" is the SHA-256 hex of the username, raw password, the qrz_secret resource and the
		// installation id, joined in that order. Mode 1 routes the reply to the login branch.
		myQuery(1, ImmutableMap.<String,String>builder()
				.put("username",U)
				.put("password",encodedPassword)
				.put("s",genKey(U+P+key+getUUID()))
				.put("u",	getUUID())
				.put("ver",ver_str)
				.build());
	}

	private void doLogout()
	{
		hideKeyboard();
		// Clearing the session maps removes the "Key", so isLoggedIn is false until the next
		// login.
		my_settings.putValue("username","");
		my_settings.putValue("password","");
		qrzData.clearMaps();
		loginPage();
	}

	public void doForgot(View v) {
		String url = getApplicationContext().getString(R.string.forgotURL);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		i.setPackage("com.android.chrome");
		startActivity(i);
	}

	public void doSignup( View v )
	{
		String url = getApplicationContext().getString(R.string.signupURL);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	public void doHelp()
	{
		viewPager.setCurrentItem(CALL_PAGE);
		callFragment.showHelp();
	}

	public void doCompass() {
		compassFragment.refresh();
	}

	public void doHam()
	{
		if ( callFragment!=null && callFragment.isVisible()) callFragment.displayCall();
	}

	public void pageLeft(View view)
	{
		// Clamped to CALL_PAGE, so pressing left on the first page stays there.
		current_page--;
		if ( current_page < CALL_PAGE ) current_page = CALL_PAGE;
		viewPager.setCurrentItem(current_page);
	}

	public void pageRight(View view)
	{
		current_page++;
		if ( current_page > SETTINGS_PAGE ) current_page = SETTINGS_PAGE;
		viewPager.setCurrentItem(current_page);
	}

	public void doSearch(View v)
	{
		String text = callBox.getText().toString();
		hideKeyboard();
		// Keywords in the box are matched case-insensitively and run as commands instead of
		// lookups; note that "clearMaps" clears the lookup history. Any other text, including
		// empty text, goes to fetchCallsign, which ignores empty input.
		if ( text.equalsIgnoreCase("logout"))
		{
			doLogout();
			return;
		}
		else if ( text.equalsIgnoreCase("end") ) {
			this.finish();
			return;
		}
		else if ( text.equalsIgnoreCase("share"))
		{
			uiClear();
			shareCall();
			return;
		}
		else if ( text.equalsIgnoreCase("clearMaps"))
		{
			uiClear();
			clearHistory();
			return;
		}
		else if ( text.equalsIgnoreCase("map"))
		{
			uiClear();
			doGoogleMap(true);
			return;
		}
		else if ( text.equalsIgnoreCase("qrz"))
		{
			showQRZ();
			uiClear();
			return;
		}
		else if ( text.equalsIgnoreCase("settings"))
		{
			goSettings();
			return;
		}
		else if ( text.equalsIgnoreCase("about"))
		{
			uiClear();
			about();
			return;
		}
		else if ( text.equalsIgnoreCase("help"))
		{
			uiClear();
			doHelp();
			return;
		}
		else if ( text.equalsIgnoreCase("update"))
		{
			uiClear();
			downloadUpdates();
			return;
		}
		else if ( text.equalsIgnoreCase("continue"))
		{
			uiClear();
			callFragment.showContinue();
			return;
		}
		fetchCallsign(callBox.getText().toString());
	}

	public void uiClear() {
		callBox.setText("");
		hideKeyboard();
	}

	public void addHistory(String callsign)
	{
		// Removing the callsign before inserting it keeps each callsign in the list once, at the
		// front.
		historyArray.remove(callsign);
		historyArray.insert(callsign,0);
		my_settings.putValue("lastcall",callsign);
		StringBuilder sb = new StringBuilder();
		int idx = historyArray.getCount();
	
		// truncate if necessary, dropping the oldest entries
		while (idx > MAX_HIST_SIZE) {
			Object obj = historyArray.getItem(idx - 1);
			if (null != obj) {
				String entry = obj.toString();
				historyArray.remove(entry);
				idx--;
			}
		}
			// build the string
		for (int i = idx; i > 0; i--)
		{
			Object obj = historyArray.getItem(i-1);
			if (null != obj) {
				String entry = obj.toString();
				if (entry.length() > 0) {
					if (sb.length() > 0)
						sb.append(":");
					sb.append(entry);
				}
			}
		}
		my_settings.putValue("history", sb.toString());
		historySpinner.setSelection(historyArray.getPosition(callsign));
		updating = false;
	}

	/**
	 * Runs a lookup for a chosen spinner entry only when logged in and only when it differs from
	 * currentCall, so re-selecting the shown callsign sends no query.
	 */
	public class historyListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, final View view, int pos, long id)
		{
			if ( !isLoggedIn() ) return;

			hideKeyboard();
			searchKey = parent.getItemAtPosition(pos).toString();

			if ( !searchKey.equals(currentCall)) {
				fetchCallsign(searchKey);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
		if ( compassFragment != null ) compassFragment.reload();
		checkWidth();
	}

	private void fetchCallsign(String callsign)
	{
		hideKeyboard();
		// Null or empty callsigns are ignored. When logged out, the callsign is parked in
		// pendingLookup and the login flow starts.
		if (callsign == null || callsign.length() < 1) return;
		String trunk = "";
		if (!isLoggedIn()) {
			pendingLookup = callsign;
			loginUI();
			return;
		}

		try {
			// The callsign is lowercased and URL-encoded; if encoding fails, an empty string is
			// sent.
			trunk = URLEncoder.encode(callsign.toLowerCase(), "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
		}
		if (isLoggedIn())
		{
			String ver_str = my_settings.getValue("content_version");
			// The session Key is sent as "s", and mode 2 routes the reply to the lookup branch of
			// onMyAsyncTaskFinished.
			myQuery(2, ImmutableMap.<String,String>builder().put("callsign",trunk).put("s",qrzData.Session("Key"))
					.put("u",getUUID())
					.put("app",getAppVersion())
					.put("ver",ver_str)
					.build());
			// The "lookups" counter goes up once per request sent, whether or not the lookup later
			// succeeds.
			my_settings.incr("lookups");
		}
		else
		{
			pendingLookup = callsign;
			loginPage();
		}
	}

	public void reload_call() {
		fetchCallsign(currentCall);
	}

	private boolean isLoggedIn()
	{
		// A non-empty session Key is the only test of being logged in.
		return qrzData.Session("Key").length() > 0;
	}

	private void loginPage()
	{
		// Send username and password if they exist
		Bundle b =  new Bundle();
		// The stored credentials are passed to the form as arguments so it can prefill them.
		b.putString("username",my_settings.getValue("username"));
		b.putString("password",my_settings.getValue("password"));
		mainView.setVisibility(View.INVISIBLE);
		loginFragment = new LoginFragment();
		loginFragment.setArguments(b);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.enter_from_top, R.anim.exit_to_top);
		// commitAllowingStateLoss lets this run even after the activity's state has been saved,
		// for example when a login reply arrives late.
		transaction.replace(R.id.utilFrame,loginFragment).commitAllowingStateLoss();
	}

	public void doGoogleMap(boolean callsign_mode)
	{
		FragmentManager fm = getSupportFragmentManager();
		// A new map fragment replaces the utility frame on every call. mapFragment always points
		// to the newest one, which mapView and mapDone use.
		mapFragment = new MapFragment();
		Bundle b = new Bundle();
		b.putBoolean("callsign_mode",callsign_mode);
		mapFragment.setArguments(b);
		FragmentTransaction tx = fm.beginTransaction();
		tx.setCustomAnimations(R.anim.enter_from_top, R.anim.exit_to_top);
		tx.replace(R.id.utilFrame,mapFragment).commit();
	}

	public void mapDone()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		tx.setCustomAnimations(R.anim.enter_from_top,R.anim.exit_to_top);
		tx.remove(mapFragment);
		tx.commit();
	}

	private String getUUID() {
		// Returns "" instead of null because ImmutableMap rejects null values, so a missing id
		// would otherwise make the query builder throw.
		return UUID == null ? "" : UUID;
	}

	private String getAppVersion()
	{
		return appVersion == null ? "" : appVersion;
	}

	private void about()
	{
		String versionName = "";
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ignore) {
		}

		String versionCode = String.format(Locale.US,"%d",pInfo.versionCode);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The title joins the app name, the version name and the version code, for example
		// "v1.2.34".
		builder.setTitle(getResources().getString(R.string.app_name) + " v" + getAppVersion() + "." + versionCode);
		builder.setMessage(
				"Created by Alex Example, N0CALL\n" +
						"Copyright (c) 2018 by Example Radio Software\n\n" +
						"https://www.app.example\n"
		)
				.setCancelable(false)
				.setIcon(R.drawable.qrz_launcher_icon)
				.setNeutralButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.setOnKeyListener(mListener);
		alert.show();
	}

	public void hideKeyboard() {
		View view = getCurrentFocus();
		// Only acts when some view has focus, since the keyboard is hidden through that view's
		// window token.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void shareCall() {
		sharePage(currentCall);
	}

	public void showQRZ()
	{
		// Opens a browser page for the loaded callsign; does nothing when no callsign is loaded.
		if (qrzData.hasCallsign()) {
			String url = "https://www.app.example/db/" + qrzData.Callsign("call");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
	}

	private String genKey(String input)
	{
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// An empty input returns "" and is never hashed.
		if (input.length() < 1) {
			return "";
		}
		md.update(input.getBytes());

		byte byteData[] = md.digest();

			//convert the byte to hex format
		StringBuilder sb = new StringBuilder();
		for (byte aByteData : byteData) {
			// Adding 0x100 and dropping the first character gives each byte exactly two lowercase
			// hex digits. For example, 0x0a becomes "10a" and then "0a". The result is 64
			// characters long, and the input is encoded with the platform default charset.
			sb.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	public void showToast(String message)
	{
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		int margin = -158;

		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, margin);
		toast.show();
	}

	public void showAlert(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("QRZ Assistant");
		builder.setMessage(message)
				.setCancelable(false)
				.setIcon(R.drawable.qrz_launcher_icon)
				.setNeutralButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.setOnKeyListener(mListener);
		// The dialog is always built but shown only while not paused; alerts raised while paused
		// are dropped, not queued.
		if ( !isPaused ) alert.show();
	}

	private void showHistoryDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("Clear the lookup history?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Clears history only on "Yes"; "No" and Back just dismiss the dialog.
						clearHistory();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.setOnKeyListener(mListener);
		alert.show();
	}

	public void goSettings()
	{
		uiClear();
		viewPager.setCurrentItem(SETTINGS_PAGE);
	}

	public void goCompass()
	{
		viewPager.setCurrentItem(COMPASS_PAGE);
	}

	private void clearHistory()
	{
		// Clears the adapter, the saved history, lastcall, both fragment caches and the call page,
		// then shows the continue view. It requires compassFragment and callFragment to be set.
		historyArray.clear();
		historyArray.notifyDataSetChanged();
		my_settings.putValue("history","");
		my_settings.putValue("lastcall","");
		compassFragment.clearCache();
		callFragment.clearCache();
		callFragment.clearPage();
		callPageData = "";
		callFragment.showContinue();
		currentCall = "";
	}

	private void sharePage( String callsign )
	{
		// On the compass page the compass view is captured; on any other page the call page's view
		// is captured.
		WebView targetView = current_page == COMPASS_PAGE ? compassFragment.compassView : callFragment.callsignView;
		if ( targetView == null ) return;
		// get a reference to the view
		Bitmap bitmap = screenShot(targetView);
		if ( bitmap != null )
			shareBitmap(bitmap,callsign);
	}

	private Bitmap screenShot(WebView view)
	{
		int orientation = getScreenOrientation();
		Bitmap bitmap = null;

		// Sharing is refused in landscape and returns null, so nothing is shared.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showAlert("Please hold the phone upright to share.");
			return null;
		}
		try
		{
			float scale = view.getScale(); //Get Scale
			int webViewHeight = view.getContentHeight(); //Get Height
			// Content height is scaled to screen pixels and rounded. For example, 1200 × 2.625
			// gives 3150. The bitmap takes the view's current width and the full content height,
			// not just the visible part.
			int total_height = (int) (webViewHeight * scale + .5);  // match scale to device's screen density
			bitmap = Bitmap.createBitmap(view.getWidth(), total_height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	private int getScreenOrientation()
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// A square display counts as landscape, because only width less than height is treated as
		// portrait.
		return size.x < size.y ? Configuration.ORIENTATION_PORTRAIT :
				Configuration.ORIENTATION_LANDSCAPE;
	}

	@SuppressLint("SetWorldReadable")
	private void shareBitmap(Bitmap bitmap,String callsign)
	{
		try
		{
			// The PNG goes into the cache directory under the callsign's name, so sharing the same
			// callsign again overwrites the earlier file.
			File file = new File(this.getCacheDir(), callsign + ".png");
			FileOutputStream fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
			file.setReadable(true, false);
			// The file is shared as a FileProvider content URI, and the read-permission flag lets
			// the receiving app open it.
			final Uri uri =
					FileProvider.getUriForFile(this,"com.pelvano.database.callsign.fileprovider",file);
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("image/png");
			startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean isNetworkAvailable()
	{
		ConnectivityManager cm =
				(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Reports false when there is no connectivity service or no active network, and true only
		// for a connected active network.
		NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
		return networkInfo != null && networkInfo.isConnected();
	}
}
