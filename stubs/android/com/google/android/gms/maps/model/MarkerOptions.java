/*
 * Stand-in for the Google Maps SDK's marker options.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    String title;
    BitmapDescriptor icon;

    /**
     * Where the marker stands: it matters only to drawing, which this stand-in does not.
     */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        // The snippet is dropped here, while the SDK keeps it.
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Where the icon sits on the position: it matters only to drawing too.
     */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
