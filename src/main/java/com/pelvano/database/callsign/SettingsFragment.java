/*
 * Shows the device's current position and magnetic declination, and edits a reference position
 * plus three flags: GPS use, heading lock and auto image loading. onCreate must run first, because
 * onCreateView takes the location service, compass fragment and settings store from the
 * QRZAssistant host it sets there. Reference coordinates typed by the user go through a character
 * filter and then two TextWatchers, which check them, store them and apply them to the service and
 * compass. Code that fills the boxes itself detaches the watchers first, and the tw_ignore flag
 * and the two skip counters decide which text events the watchers act on.
 */
package com.pelvano.database.callsign;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

public class SettingsFragment extends Fragment {

    /**
     * Set in onCreate, which also hands this fragment to the activity's settingsFragment field.
     */
    QRZAssistant main;
    private LocationService locationService;
    private TextView current_lat;
    private TextView current_lon;
    private TextView current_dec;
    private EditText reference_lat;
    private EditText reference_lon;
    private CompoundButton use_gpsCheckbox;

    private databaseOpenHelper mSettings;
    private TextView grid_box;
    private CompassFragment compassFragment;
    private boolean heading_lock = false;
    private boolean auto_load = false;
    /**
     * While true, both watchers return at once; it is raised only around their own resets of a box
     * to "0.0".
     */
    private boolean tw_ignore = false;

    private ConstraintLayout latLongLayout;

    /**
     * While a counter is below 1, the next afterTextChanged of its box is counted and skipped
     * instead of checked.
     */
    private int tlat_count;
    private int tlon_count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host activity is not a QRZAssistant.
        this.main = (QRZAssistant) getActivity();
        if (main != null)
            main.settingsFragment = this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // These reads need main from onCreate and the activity's fields already built, or they
        // throw NullPointerException.
        compassFragment = main.compassFragment;
        locationService = main.LocService;
        mSettings = main.my_settings;

        use_gpsCheckbox = view.findViewById(R.id.use_gps_checkbox);
        CompoundButton headingFix = view.findViewById(R.id.headingFix);
        CompoundButton autoLoadCheckbox = view.findViewById(R.id.auto_load_pics);

        latLongLayout = view.findViewById(R.id.ll_constraint);
        current_lat = view.findViewById(R.id.current_lat);
        current_lon = view.findViewById(R.id.current_lon);
        current_dec = view.findViewById(R.id.current_dec);
        reference_lat = view.findViewById(R.id.lat_box);
        reference_lon = view.findViewById(R.id.lon_box);
        // The filter only drops characters, so text such as "1-2..3" still reaches the watchers,
        // where parseDouble rejects it.
        reference_lat.setFilters(new InputFilter[]{filter});
        reference_lon.setFilters(new InputFilter[]{filter});
        grid_box = view.findViewById(R.id.gridBox);

        Button current_call;
        Button current_location;
        ImageButton reference_map;

        /* Buttons */
        current_call = view.findViewById(R.id.button_current_call);
        current_call.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                current_callPressed();
            }
        });

        current_location = view.findViewById(R.id.button_current_location);
        current_location.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                current_locationPressed();
            }
        });

        reference_map = view.findViewById(R.id.reference_map);

        // fill in the fragment with data
        use_gpsCheckbox.setChecked(main.use_gps);
        // getValue returns "" for a key it doesn't hold, so a missing entry reads as false.
        heading_lock = mSettings.getValue("heading_lock").equals("true");
        headingFix.setChecked(heading_lock);

        auto_load = mSettings.getValue("auto_load").equals("true");
        autoLoadCheckbox.setChecked(auto_load);

        reference_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_referenceMap();
            }
        });

        // An OnClickListener fires only on user taps, so refresh's setChecked does not store the
        // flag or start or stop GPS.
        use_gpsCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (use_gpsCheckbox.isChecked()) {
                    mSettings.putValue("use_gps", "true");
                    main.use_gps=true;
                    main.startGPS();
                } else {
                    mSettings.putValue("use_gps", "false");
                    main.use_gps=false;
                    main.stopGPS();
                }
                setTextColors(use_gpsCheckbox.isChecked());
                compassFragment.updateLocation();
                main.currentCall = "";
                setDec();
            }
        });

        // This listener is set after setChecked above, so loading the saved state does not call
        // lockHeading or write the store again.
        headingFix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heading_lock = isChecked;
                if (heading_lock)
                    compassFragment.lockHeading();
                else
                    compassFragment.unlockHeading();

                mSettings.putValue("heading_lock", heading_lock ? "true" : "false");
            }
        });

        autoLoadCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                auto_load = isChecked;
                main.auto_load = auto_load;
                mSettings.putValue("auto_load", auto_load ? "true" : "false");
            }
        });

        // Each watcher skips the afterTextChanged of a rebuilt view restoring its box's text.
        // Resetting the counters here makes a rebuilt view skip that event again;
        // onViewStateRestored ends the skipping, so the user's first edit is checked and stored.
        tlon_count = 0;
        tlat_count = 0;
        tw_ignore = true;
        reference_lat.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consuming Enter on key-down hides the keyboard and keeps the key from reaching
                // the EditText.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    main.hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        reference_lon.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    main.hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        tw_ignore = false;
        TextView my_label = view.findViewById(R.id.user_name_box);
        my_label.setText(getResources().getString(R.string.label_user,main.myCall));

        // This attaches both watchers and fills the grid box from the service's reference
        // location.
        textWatchersOn();

        // refresh then detaches and reattaches the watchers around loading the stored reference
        // text, so each watcher stays attached once.
        refresh();

        return view;
    }

    /**
     * Each call adds the watchers again, so it has to follow textWatchersOff or first setup to
     * avoid double callbacks.
     */
    private void textWatchersOn() {
        reference_lat.addTextChangedListener(mLatWatcher);
        reference_lon.addTextChangedListener(mLonWatcher);
        setGrid();
    }
    private void textWatchersOff() {
        reference_lat.removeTextChangedListener(mLatWatcher);
        reference_lon.removeTextChangedListener(mLonWatcher);
    }

    /**
     * Locale.US keeps '.' as the decimal separator, so the text parses back with parseDouble;
     * "%2.6f" turns 51.5 into "51.500000".
     */
    public void refresh() {
        String dis = String.format(Locale.US, "%2.6f", locationService.getLatitude());
        current_lat.setText(dis);
        dis = String.format(Locale.US, "%3.6f", locationService.getLongitude());
        current_lon.setText(dis);

        setDec();
        // With the watchers off, loading the stored strings is not checked, counted or stored
        // again.
        textWatchersOff();
        String ref_lat = mSettings.getValue("reference_lat");
        reference_lat.setText(ref_lat);
        String ref_lon = mSettings.getValue("reference_lon");
        reference_lon.setText(ref_lon);
        textWatchersOn();

        Boolean use_gps = main.use_gps;
        use_gpsCheckbox.setChecked(use_gps);
        setTextColors(use_gps);
    }
    /**
     * With GPS on, the manual latitude/longitude layout is hidden and the current readings are
     * black; with GPS off, the layout shows and the readings turn red.
     */
    private void setTextColors(Boolean use_gps) {
        if (use_gps) {
            latLongLayout.setVisibility(View.GONE);
            current_lat.setTextColor(getResources().getColor(R.color.black));
            current_lon.setTextColor(getResources().getColor(R.color.black));
        } else {
            latLongLayout.setVisibility(View.VISIBLE);
            current_lat.setTextColor(getResources().getColor(R.color.red));
            current_lon.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Any exception from the looked-up call's location falls back to the device's location, and
     * the result becomes the reference point in the boxes, the store, the service and the compass.
     */
    public void current_callPressed() {
        Location loc;
        try {
            loc = main.qrzData.getLocation();
        } catch (Exception e) {
            loc = locationService.getLocation();
        }
        try {
            // If loc is null this throws before the watchers are detached, and the empty catch
            // leaves every box and stored value as it was.
            String dis = String.format(Locale.US, "%2.6f", loc.getLatitude());
            String dis2 = String.format(Locale.US, "%3.6f", loc.getLongitude());
            // The values are stored explicitly below, so the watchers are detached to stop setText
            // from checking and storing them a second time.
            textWatchersOff();
            reference_lat.setText(dis);
            reference_lon.setText(dis2);
            mSettings.putValue("reference_lat", dis);
            mSettings.putValue("reference_lon", dis2);

            locationService.setReferenceLatitude(loc.getLatitude());
            locationService.setReferenceLongitude(loc.getLongitude());
            compassFragment.updateLocation();
            textWatchersOn();
            setDec();
        } catch(Exception e) { }
    }

    /**
     * Same steps as current_callPressed, but always taken from the device's location.
     */
    public void current_locationPressed() {
        Location loc = locationService.getLocation();
        try {
            String dis = String.format(Locale.US, "%2.6f", loc.getLatitude());
            String dis2 = String.format(Locale.US, "%3.6f", loc.getLongitude());
            textWatchersOff();
            reference_lat.setText(dis);
            reference_lon.setText(dis2);
            mSettings.putValue("reference_lat", dis);
            mSettings.putValue("reference_lon", dis2);

            locationService.setReferenceLatitude(loc.getLatitude());
            locationService.setReferenceLongitude(loc.getLongitude());
            compassFragment.updateLocation();
            textWatchersOn();
            setDec();
        } catch(Exception e) { }
    }

    public void show_referenceMap() {
        main.doGoogleMap(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the current position once the host activity has finished creating.
        updateLocation();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        tlat_count = 1;
        tlon_count = 1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Uses the device location's declination when GPS is on and the reference point's otherwise;
     * "%2.2f" turns -3.456 into "-3.46". On any exception the previous text stays.
     */
    public void setDec() {
        try {
            float mDec;
            if (main.use_gps) {
                mDec = main.LocService.getDeclination();
            } else {
                mDec = main.LocService.getReferenceDeclination();
            }
            String dis = String.format(Locale.US, "%2.2f", mDec);
            current_dec.setText(dis);
        } catch (Exception e) { }
    }

    /**
     * A null reference location or a failed conversion leaves grid as "", so the box is cleared
     * rather than left stale.
     */
    private void setGrid() {
        Location ref = locationService.getReferenceLocation();
        String grid="";
        try {
            grid = locationService.latLonToGridSquare((float) ref.getLatitude(), (float) ref.getLongitude());
        } catch (Exception e) { }
        grid_box.setText(grid);
    }

    /**
     * A null location keeps the old coordinate text, but declination is still refreshed.
     */
    public void updateLocation() {
        Location loc = main.LocService.getLocation();
        try {
            String dis = String.format(Locale.US, "%2.6f", loc.getLatitude());
            current_lat.setText(dis);
            dis = String.format(Locale.US, "%3.6f", loc.getLongitude());
            current_lon.setText(dis);
        } catch (Exception e) { }

        setDec();
    }

    /**
     * Writes the boxes with the watchers off, then stores whatever text the boxes hold; if loc is
     * null that is the previous text. It does not set the service's reference coordinates.
     */
    public void updateReferenceLocation(Location loc) {
        textWatchersOff();
        try {
            String dis = String.format(Locale.US, "%2.6f", loc.getLatitude());
            reference_lat.setText(dis);
            dis = String.format(Locale.US, "%3.6f", loc.getLongitude());
            reference_lon.setText(dis);
        } catch (Exception e) { }
        textWatchersOn();
        setDec();
        try {
            mSettings.putValue("reference_lat", reference_lat.getText().toString());
            mSettings.putValue("reference_lon", reference_lon.getText().toString());
        } catch (Exception e) { }

        main.currentCall = "";
        compassFragment.updateLocation();
    }

    protected TextWatcher mLatWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Steps in order: the ignore flag, the skip counter, partial input, parsing, the range
            // check, then store, service, compass and grid.
            if (tw_ignore) return;
            if (tlat_count < 1) {
                tlat_count++;
                return;
            }
            String ref_lat = s.toString();
            if (ref_lat.length() == 0) {
                return;
            }
            // An empty box or a lone "-" is left alone so a negative value can be typed; typing
            // "-12.5" stores "-1", "-12", "-12." and "-12.5" in turn.
            if (ref_lat.equals("-")) {
                return;
            }
            Double dref_lat;
            try {
                dref_lat = Double.parseDouble(ref_lat);
            } catch (Exception e) {
                main.showAlert("Sorry, but '" + ref_lat + "' is not valid.");
                // tw_ignore keeps the watcher from storing this reset; the stored value stays.
                tw_ignore = true;
                reference_lat.setText("0.0");
                tw_ignore = false;
                return;
            }
            // For example -95 gives 95, which is over 90: an alert shows and the box becomes
            // "0.0", while the store and service keep the last valid latitude.
            Double tref_lat = Math.abs(dref_lat);
            if (tref_lat > 90) {
                main.showAlert("Error: the latitude value\nmust be between -90 and 90 degrees");
                tw_ignore = true;
                reference_lat.setText("0.0");
                tw_ignore = false;
                return;
            }
            // The raw typed text is stored, not a reformatted number, so "45." is saved as "45.".
            mSettings.putValue("reference_lat", ref_lat);

            locationService.setReferenceLatitude(dref_lat);
            try {
                compassFragment.updateLocation();
            } catch (Exception e) {
                tw_ignore = false;
            }
            setGrid();
        }
    };
        protected TextWatcher mLonWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Works like mLatWatcher but allows magnitudes up to 180 and writes reference_lon.
        @Override
        public void afterTextChanged(Editable s) {
            if (tw_ignore) return;
            if (tlon_count < 1) {
                tlon_count++;
                return;
            }
            String ref_lon = s.toString();
            if (ref_lon.length() == 0) {
                return;
            }
            if (ref_lon.equals("-")) {
                return;
            }
            Double dref_lon;
            try {
                dref_lon = Double.parseDouble(ref_lon);
            } catch (Exception e) {
                main.showAlert("Sorry, but '" + ref_lon + "' is not valid.");
                tw_ignore = true;
                reference_lon.setText("0.0");
                tw_ignore = false;
                return;
            }
            Double tref_lon = Math.abs(dref_lon);
            // Both bounds are inclusive: 180 and -180 pass. A rejected value is reset to "0.0",
            // which this watcher ignores.
            if (tref_lon > 180) {
                main.showAlert("Error: the longitude value\nmust be between -180 and 180 degrees");
                tw_ignore = true;
                reference_lon.setText("0.0");
                tw_ignore = false;
                return;
            }
            mSettings.putValue("reference_lon", ref_lon);
            locationService.setReferenceLongitude(dref_lon);
            try {
                compassFragment.updateLocation();
            } catch(Exception e) {
                tw_ignore = false;
            }
            setGrid();
        }
    };

    // Input filter that keeps only digits, '.' and '-'
    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                   int dend) {
            StringBuilder builder = new StringBuilder(end - start);
            boolean keepOriginal = true;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharAllowed(c)) {
                    builder.append(c);
                } else {
                    keepOriginal = false;
                }
            }
            // Returning null tells the EditText to accept the input unchanged; otherwise the
            // shorter copy replaces it, so pasting "12,5N" inserts "125".
            if (keepOriginal) {
                return null;
            } else {
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(builder);
                    // Carries the source's spans over to the filtered text so that styled input
                    // keeps its spans.
                    TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                    return sp;
                } else {
                    return builder;
                }
            }
        }

        private boolean isCharAllowed(char ch) {
            if (Character.isDigit(ch)) return true;
            if (ch == '.') return true;
            if (ch == '-') return true;
            return false;
        }
    };
}
