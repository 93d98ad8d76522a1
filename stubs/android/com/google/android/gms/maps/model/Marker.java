/*
 * Stand-in for the Google Maps SDK's marker: it keeps what its options gave it and whether its
 * info window is open.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean infoWindowShown;
    private boolean removed;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public void showInfoWindow() {
        infoWindowShown = !removed;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        removed = true;
        infoWindowShown = false;
    }

    public boolean isRemoved() {
        return removed;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
