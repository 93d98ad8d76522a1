/*
 * Stand-in for the Google Maps SDK's marker options.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Where the icon sits on the position: it matters only to drawing, which this stand-in does not.
     */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
