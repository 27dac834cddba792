/*
 * Stand-in for Google Maps' Marker (see GoogleMap): it keeps position, title, snippet and alpha;
 * setPosition is how a drag on the map moves it.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private String title;
    private String snippet;
    private float alpha;
    private final boolean draggable;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        alpha = options.alpha;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String text) {
        title = text;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String text) {
        snippet = text;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /**
     * Shows nothing, whereas the real Marker opens its info window.
     */
    public void showInfoWindow() {
    }
}
