/* Stand-in for Google Maps' PolylineOptions (see GoogleMap): the points of a line. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    /**
     * Ignored here, as is geodesic, whereas the real class keeps both.
     */
    public PolylineOptions color(int value) {
        return this;
    }

    public PolylineOptions geodesic(boolean value) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
