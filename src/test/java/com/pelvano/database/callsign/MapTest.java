/*
 * Robolectric tests of the map screen that read back what the app drew: the GoogleMap's public
 * markers and polylines lists, its camera and its drag listener. Call mode is opened by typing the
 * map command after a lookup, and settings mode by the reference_map button on the settings page.
 * A drag is imitated by moving the marker with setPosition and then calling the listener directly.
 */
package com.pelvano.database.callsign;

import static com.pelvano.database.callsign.AppDriver.idle;
import static com.pelvano.database.callsign.AppDriver.lookUp;
import static com.pelvano.database.callsign.AppDriver.pickFromPopup;
import static com.pelvano.database.callsign.AppDriver.signedIn;
import static com.pelvano.database.callsign.AppDriver.tap;
import static com.pelvano.database.callsign.AppDriver.text;
import static com.pelvano.database.callsign.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map screen in call mode and in settings mode, with the markers' grid squares. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @Test
    public void callModeShowsBothStationsAndTheRoute() throws Exception {
        QRZAssistant app = signedIn("tester", "secret1");
        lookUp(app, "G4XYZ");
        type(app, "map");
        // idle runs the main looper, so the onMapReady callback that getMapAsync posts there has
        // run before the map is read.
        idle();
        GoogleMap map = app.mapFragment.myMap;
        assertEquals(2, map.markers.size());
        // Markers come in the order they were added: the user's QTH first, then the looked-up
        // station.
        Marker home = map.markers.get(0);
        Marker call = map.markers.get(1);
        assertEquals("My QTH", home.getTitle());
        assertEquals(41.714775, home.getPosition().latitude, 1e-6);
        assertEquals("G4XYZ", call.getTitle());
        assertEquals("QTH", call.getSnippet());
        assertEquals(51.752022, call.getPosition().latitude, 1e-6);
        // The route is one line holding only its two ends.
        assertEquals(2, map.polylines.get(0).getPoints().size());
        // The camera target has the called station's longitude.
        assertEquals(-1.257677, map.getCameraPosition().target.longitude, 1e-6);
        // The box's own text is the failure message, so a failed match shows it. The TX box gives
        // miles and the RX box gives kilometres.
        assertTrue(text(app, R.id.from_box), text(app, R.id.from_box).matches("K1ABC - TX BRG 5\\d\\.\\d\u00B0 +\\d+\\.\\d mi\\."));
        assertTrue(text(app, R.id.to_box), text(app, R.id.to_box).matches("G4XYZ - RX BRG 28\\d\\.\\d\u00B0 +\\d+\\.\\d km\\."));

        app.findViewById(R.id.viewButton).performClick();
        pickFromPopup("Satellite");
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // The choice is saved as 2, the MAP_TYPE_SATELLITE value.
        assertEquals("2", app.my_settings.getValue("maptype"));

        app.findViewById(R.id.doneButton).performClick();
        idle();
        // Done removes the map fragment, which leaves utilFrame empty.
        assertNull(app.getSupportFragmentManager().findFragmentById(R.id.utilFrame));
    }

    @Test
    public void settingsModeMovesTheReferencePoint() throws Exception {
        QRZAssistant app = signedIn("tester", "secret1");
        tap(app, "Next page");
        tap(app, "Next page");
        app.findViewById(R.id.reference_map).performClick();
        idle();
        GoogleMap map = app.mapFragment.myMap;
        assertEquals(1, map.markers.size());
        Marker marker = map.markers.get(0);
        assertTrue(marker.isDraggable());
        assertEquals(-72.72726, marker.getPosition().longitude, 1e-6);
        assertEquals(app.getString(R.string.marker_text), text(app, R.id.from_box));

        // setPosition comes before onMarkerDragStart, so the start handler already sees the new
        // point and takes the title and snippet from it.
        marker.setPosition(new LatLng(40, -75));
        map.markerDragListener.onMarkerDragStart(marker);
        assertEquals(0.5f, marker.getAlpha(), 0);
        // FN20ma is the Maidenhead square of 40°N 75°W. Longitude: 105° east of -180 gives field F
        // and square 2, with 1° left, and 1×12 gives subsquare m. Latitude: 130° north of -90
        // gives N, 0 and a.
        assertEquals("FN20ma", marker.getTitle());
        assertEquals("40.000000 -75.000000", marker.getSnippet());
        map.markerDragListener.onMarkerDragEnd(marker);
        assertEquals(1.0f, marker.getAlpha(), 0);
        assertEquals("40.000000", app.my_settings.getValue("reference_lat"));
        assertEquals("-75.000000", app.my_settings.getValue("reference_lon"));
        assertEquals("40.000000", text(app, R.id.lat_box));
        assertEquals("FN20ma", text(app, R.id.gridBox));
    }
}
