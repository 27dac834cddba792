/*
 * Shows a map in one of two modes chosen by the "callsign_mode" argument. In call mode it marks
 * the user's location and a looked-up station, joins them with a geodesic line, and fills two text
 * boxes with the bearing and distance each way. In settings mode it shows one draggable marker
 * whose final position becomes the new reference location. The map arrives asynchronously in
 * onMapReady, which restores the saved map type and then hands off to the chosen mode. The view
 * button's popup clicks are handled by the host activity, and setMapType applies and saves a map
 * type. MapView lifecycle calls are forwarded from the fragment's own callbacks.
 */
package com.pelvano.database.callsign;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MapFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MapFragment extends Fragment implements GoogleMap.OnMarkerDragListener, OnMapReadyCallback {
    private View rootView;
    /**
     * The host activity, cast in onCreate; hosting this fragment in any other activity fails there
     * with a ClassCastException.
     */
    private QRZAssistant main;
    /**
     * Key-value settings store taken from the host, used here only for the "maptype" entry.
     */
    private databaseOpenHelper my_settings;
    /**
     * True selects call mode; it stays true when no arguments are given.
     */
    private boolean callMode = true;
    private PopupMenu mapPopup = null;
    /**
     * Kept in step with the map, so the popup can pre-check the current type.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;    // Default map type.
    MapView mMapView;
    /**
     * Null until onMapReady runs.
     */
    GoogleMap myMap;

    public MapFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method for this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MapFragment.
     */
    public static MapFragment newInstance(String param1, String param2) {
        return new MapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main = (QRZAssistant) getActivity();
        my_settings = main.my_settings;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle map_args = this.getArguments();
        if (map_args != null) {
            try {
                // Bundle.getBoolean returns false for a missing key, so arguments without
                // "callsign_mode" select settings mode rather than the default.
                callMode = map_args.getBoolean("callsign_mode");
            } catch (Exception e) {
                callMode = true;
            }
        }
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        // Gets the MapView from the XML layout and creates it
        mMapView = rootView.findViewById(R.id.mapView);
        // Passing the saved state lets MapView restore its own state.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume(); // needed to get the map to display immediately
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onMapReady is called once the map is ready, so everything that needs the map waits until
        // then.
        mMapView.getMapAsync(this);
        // Enable button event
        Button b = rootView.findViewById(R.id.doneButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endMap();
            }
        });
        // View button
        b = rootView.findViewById(R.id.viewButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sel_item;
                mapPopup = new PopupMenu(main, v);
                // Item clicks go to the host activity, not to this fragment.
                mapPopup.setOnMenuItemClickListener(main);
                mapPopup.inflate(R.menu.map_menu);
                // Preset menu selections.
                switch (mapType) {
                    // default shares the standard branch, so an unrecognised mapType still checks
                    // the standard item.
                    default:
                    case GoogleMap.MAP_TYPE_NORMAL:
                        sel_item = R.id.action_standard;
                        break;
                    case GoogleMap.MAP_TYPE_SATELLITE:
                        sel_item = R.id.action_satellite;
                        break;
                    case GoogleMap.MAP_TYPE_TERRAIN:
                        sel_item = R.id.action_terrain;
                        break;
                    case GoogleMap.MAP_TYPE_HYBRID:
                        sel_item = R.id.action_hybrid;
                        break;
                }
                mapPopup.show();
                // Checks the item that matches mapType once the popup is showing; for example, a
                // satellite map opens with the satellite entry checked.
                mapPopup.getMenu().findItem(sel_item).setChecked(true);
            }
        });
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // We have a map to use. We can now manipulate the map however we like.
        myMap = map;
        myMap.setOnMarkerDragListener(this);
        try {
            // A missing or non-numeric "maptype" value throws, and the code falls back to the
            // normal map.
            mapType = Integer.parseInt(my_settings.getValue("maptype"));
        } catch (Exception e) {
            mapType = GoogleMap.MAP_TYPE_NORMAL;
        }
        map.setMapType(mapType);
        // The my-location layer is enabled only when fine location permission is already granted;
        // nothing here requests it.
        if (ContextCompat.checkSelfPermission(main, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        if (callMode) showCallMode(map, rootView);
        else showSettingsMode(map, rootView);
    }

    public void setMapType(int m) {
        mapType = m;
        if (myMap == null) return;      // Map not instantiated, exit
        myMap.setMapType(mapType);
        // The value is saved only once the map exists. Before that it is held in mapType alone and
        // is replaced by the stored value in onMapReady.
        my_settings.putValue("maptype", String.format(Locale.US, "%d", mapType));
    }

    public void showCallMode(GoogleMap map, View rootView) {
        Location here, qth = new Location("QRZ Assistant");
        String callsign = "";
        // The observer position comes either from GPS or from the stored reference location,
        // depending on the host's use_gps flag.
        if (main.use_gps) {
            here = main.LocService.getLocation();
        } else {
            here = main.LocService.getReferenceLocation();
        }
        // Without a station location there is nothing to plot, so the map is closed.
        try {
            qth = main.qrzData.getLocation();
        } catch (Exception e) {
            endMap();
            return;
        }
        // A failed callsign lookup leaves the label empty but still draws the map.
        try {
            callsign = main.qrzData.Callsign("call");
        } catch (Exception e) {
            // Do Nothing
        }
        LatLng tx = new LatLng(qth.getLatitude(), qth.getLongitude());
        LatLng rx = new LatLng(here.getLatitude(), here.getLongitude());
        MarkerOptions options = new MarkerOptions().position(rx).title("My QTH");
        map.addMarker(options);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.target_board2);
        // Decoded resource bitmaps are immutable, so a mutable ARGB_8888 copy is needed before a
        // Canvas can draw the callsign onto it.
        Bitmap bmp2 = bmp.copy(Bitmap.Config.ARGB_8888, true);  // mutable copy
        Canvas canvas = new Canvas(bmp2);
        Paint textPaint = new Paint();
        textPaint.setTextSize(36.0f);
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(bmp2, 0, 0, textPaint);
        // With 36-pixel text and a baseline at y 36, the callsign runs along the top edge of the
        // icon, 10 pixels in from the left.
        canvas.drawText(callsign, 10f, 36f, textPaint);
        LatLng tx_adj = new LatLng(qth.getLatitude(), qth.getLongitude());
        // Anchor (0.5, 0.92) puts the map point at the horizontal centre of the icon, near its
        // bottom. Alpha 0.8 lets the map show slightly through it.
        options = new MarkerOptions().position(tx).anchor(0.5f, 0.92f).icon(BitmapDescriptorFactory.fromBitmap(bmp2)).alpha(0.8f)
                .title(callsign).snippet("QTH");
        map.addMarker(options);
        // draw the route of the signal
        PolylineOptions polyOptions = new PolylineOptions()
                .add(rx)
                .add(tx)
                .color(Color.BLUE)
                .geodesic(true);
        // Because the line is geodesic, it follows the great circle between the two points rather
        // than a straight line on the projection.
        map.addPolyline(polyOptions);
        // enable zoom controls
        UiSettings mapSettings = map.getUiSettings();
        mapSettings.setZoomControlsEnabled(true);

        // The camera centres on the station, not on the user, at zoom 10.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(tx_adj).zoom(10f).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        //----------------------------
        TextView dp_from = rootView.findViewById(R.id.from_box);
        // distanceTo gives metres; bearingTo gives degrees east of true north in the range -180 to
        // 180.
        float d = here.distanceTo(qth);
        float b = here.bearingTo(qth);
        // Maps negative bearings onto 0 to 360, so -90 becomes 270.
        if (b < 0) {
            b = 360f - Math.abs(b);
        }
        // The same distance appears twice: in miles in the from box and in kilometres in the to
        // box. For d = 16093.44 m this gives " 10.0" mi and " 16.1" km, each padded to width five.
        String distance_from_km = String.format(Locale.US, "%5.1f", d / 1000f);
        String distance_from_mi = String.format(Locale.US, "%5.1f", d * 0.000621371192);
        String bearing_from = String.format(Locale.US, "%3.1f", b) + "\u00B0";
        dp_from.setText(main.myCall + " - TX BRG " + bearing_from + "   " + distance_from_mi + " mi.");
        TextView dp_to = rootView.findViewById(R.id.to_box);
        // The return bearing is computed separately because, on a great circle, it is not simply
        // the outbound bearing plus 180.
        b = qth.bearingTo(here);
        if (b < 0) {
            b = 360f - Math.abs(b);
        }
        String bearing_to = String.format(Locale.US, "%3.1f", b) + "\u00B0";
        // Labels the station line with the looked-up callsign, while the from box uses the user's
        // own call.
        dp_to.setText(main.qrzData.Callsign("call") + " - RX BRG " + bearing_to + "   " + distance_from_km + " km.");
    }

    private void showSettingsMode(GoogleMap map, View rootView) {
        // Settings mode always starts from the stored reference location, whatever use_gps says.
        Location marker_location = main.LocService.getReferenceLocation();
        LatLng qth = new LatLng(marker_location.getLatitude(), marker_location.getLongitude());
        MarkerOptions options = new MarkerOptions().position(qth)
                .title("My QTH").draggable(true);
        map.addMarker(options);
        // enable zoom controls
        UiSettings mapSettings = map.getUiSettings();
        mapSettings.setZoomControlsEnabled(true);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(qth).zoom(10f).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Populate top text box.
        TextView dp_from = rootView.findViewById(R.id.from_box);
        dp_from.setText(R.string.marker_text);
    }

    public void endMap() {
        main.mapDone();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView does not follow the fragment lifecycle on its own, so each callback is forwarded
        // to it.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    /**
     * Refreshes the marker's info window text: the snippet shows latitude and longitude to six
     * decimals, and the title shows the grid square.
     */
    private void markerPos(Marker marker) {
        LatLng loc = marker.getPosition();
        marker.setSnippet(String.format(Locale.US, "%2.6f %3.6f", loc.latitude, loc.longitude));
        String gridSquare = "";
        // Updates grid square on the map.
        try {
            // Coordinates are narrowed to float for the conversion; if it throws, the title
            // becomes empty.
            gridSquare = main.LocService.latLonToGridSquare((float) loc.latitude, (float) loc.longitude);
        } catch (Exception e) {
            // Do Nothing
        }
        marker.setTitle(gridSquare);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        markerPos(marker);
        marker.showInfoWindow();
        // Half transparency marks the marker as being dragged; onMarkerDragEnd restores full
        // opacity.
        marker.setAlpha(0.5f);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        markerPos(marker);
        marker.showInfoWindow();
        marker.setAlpha(0.5f);
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        markerPos(marker);
        marker.showInfoWindow();
        marker.setAlpha(1.0f);
        LatLng loc = marker.getPosition();
        // The dropped position becomes the new reference location and is pushed to the settings
        // page, so its display matches.
        main.LocService.setReferenceLatitude(loc.latitude);
        main.LocService.setReferenceLongitude(loc.longitude);
        main.settingsFragment.updateReferenceLocation(main.LocService.getReferenceLocation());
    }

    /**
     * Draws the source onto a new ARGB_8888 bitmap of the target size through a scale matrix. For
     * example, 100x50 into 200x200 scales x by 2 and y by 4, so the aspect ratio is not kept.
     * FILTER_BITMAP_FLAG smooths the result.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        Bitmap outBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float scaleX = (float) newWidth / bitmapToScale.getWidth();
        float scaleY = (float) newHeight / bitmapToScale.getHeight();
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, 0, 0);
        Canvas canvas = new Canvas(outBmp);
        canvas.setMatrix(scaleMatrix);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmapToScale, 0, 0, p);
        return outBmp;
    }
}
