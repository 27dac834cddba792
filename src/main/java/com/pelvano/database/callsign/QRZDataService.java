/*
 * Builds a query URL from a mode and parameters, then fetches and parses the XML answer on an
 * AsyncTask. The parsed maps are swapped into this service on the main thread before the listener
 * is told. Session, Callsign and Member read single fields, and the location helpers turn the
 * call's lat and lon into bearing and distance. Until onMyAsyncTaskFinished runs, every getter
 * still sees the previous answer.
 */
package com.pelvano.database.callsign;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Xml;

import com.google.common.collect.ImmutableMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Talks to the callsign server: a GET on qrz_url with mode and the caller's parameters, answered
 * in XML. Each answer replaces all that was held: the Session, Callsign and Member fields and the
 * award list.
 */
public class QRZDataService {
	private HashMap<String, String> session = new HashMap<>();
	private HashMap<String, String> callsign = new HashMap<>();
	private HashMap<String, String> member = new HashMap<>();
	private ArrayList<HashMap<String, String>> awards = new ArrayList<>();

	/**
	 * The listener is the activity, which gives the server's address.
	 */
	public void doQuery(int mode, ImmutableMap<String, String> params, ATask.myAsyncTaskListener listener)
	{
		// The listener must also be a Context, or this cast throws ClassCastException. Parameter
		// keys and values are appended exactly as given, in the map's iteration order.
		StringBuilder url = new StringBuilder(((Context) listener).getString(R.string.qrz_url));
		url.append("?mode=").append(mode);
		for (Map.Entry<String, String> param : params.entrySet())
			url.append('&').append(param.getKey()).append('=').append(param.getValue());
		new ATask(this, listener).execute(url.toString());
	}

	public String Session(String name) { return value(session, name); }

	public String Callsign(String name) { return value(callsign, name); }

	public String Member(String name) { return value(member, name); }

	private static String value(HashMap<String, String> map, String name)
	{
		String v = map.get(name);
		return v == null ? "" : v;
	}

	public boolean hasCallsign() { return !callsign.isEmpty(); }

	public boolean hasMember() { return !member.isEmpty(); }

	public boolean hasAwards() { return !awards.isEmpty(); }

	public ArrayList<HashMap<String, String>> getAwardsList() { return awards; }

	public HashMap<String, String> getCallsignMap() { return callsign; }

	/**
	 * Fresh objects replace the maps instead of the old ones being emptied, so maps and lists
	 * handed out earlier by getAwardsList or getCallsignMap keep their contents.
	 */
	public void clearMaps()
	{
		session = new HashMap<>();
		callsign = new HashMap<>();
		member = new HashMap<>();
		awards = new ArrayList<>();
	}

	/**
	 * The call's position; throws NumberFormatException when there is no call or no usable lat/lon.
	 */
	public Location getLocation()
	{
		Location loc = new Location("QRZ");
		loc.setLatitude(Double.parseDouble(Callsign("lat")));
		loc.setLongitude(Double.parseDouble(Callsign("lon")));
		return loc;
	}

	/** Initial bearing from 'from' to the call, whole degrees 0..359. */
	public String getBearing(Location from)
	{
		// bearingTo gives -180..180 degrees, and adding 360 then taking the remainder folds the
		// result into 0..359. For example, -45.4 rounds to -45, and (-45 + 360) % 360 = 315.
		return String.format(Locale.US, "%d", (Math.round(from.bearingTo(getLocation())) + 360) % 360);
	}

	public String getDistMiles(Location from)
	{
		// distanceTo gives metres, and a mile is 1609.344 metres. For example, 5000 m is 3.1 miles
		// and prints as 3.
		return String.format(Locale.US, "%d", Math.round(from.distanceTo(getLocation()) / 1609.344));
	}

	public String getDistKm(Location from)
	{
		return String.format(Locale.US, "%d", Math.round(from.distanceTo(getLocation()) / 1000.0));
	}

	/**
	 * Fetches and reads one answer off the main thread, then hands it to the service and tells the
	 * listener on the main thread.
	 */
	public static class ATask extends AsyncTask<String, Void, QRZDataService>
	{
		public interface myAsyncTaskListener {
			void onMyAsyncTaskFinished();
		}

		private final QRZDataService service;
		private final myAsyncTaskListener listener;

		ATask(QRZDataService service, myAsyncTaskListener listener)
		{
			this.service = service;
			this.listener = listener;
		}

		@Override
		protected QRZDataService doInBackground(String... urls)
		{
			// Parsing fills a fresh instance off the main thread, so the live service is never
			// written from the background. onPostExecute then swaps the result in.
			QRZDataService answer = new QRZDataService();
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				InputStream in = connection.getInputStream();
				answer.read(in);
				in.close();
			} catch (Exception e) {
				// On any failure, in the connection or in the parse, the partial answer is
				// dropped. The exception text becomes the Session status, so callers learn of the
				// error through Session("status") and not through a thrown exception.
				answer.clearMaps();
				answer.session.put("status", e.toString());
			} finally {
				if (connection != null) connection.disconnect();
			}
			return answer;
		}

		@Override
		protected void onPostExecute(QRZDataService answer)
		{
			service.session = answer.session;
			service.callsign = answer.callsign;
			service.member = answer.member;
			service.awards = answer.awards;
			listener.onMyAsyncTaskFinished();
		}
	}

	/**
	 * Reads a QRZDatabase answer: each leaf element of Session, Callsign, Member and award is a
	 * field of that part.
	 */
	private void read(InputStream in) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		HashMap<String, String> part = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("Session")) part = session;
			else if (name.equals("Callsign")) part = callsign;
			else if (name.equals("Member")) part = member;
			else if (name.equals("award")) awards.add(part = new HashMap<>());
			else if (name.equals("QRZDatabase") || name.equals("Awards")) part = null;
			else if (part != null) part.put(name, parser.nextText());
		}
	}
}
