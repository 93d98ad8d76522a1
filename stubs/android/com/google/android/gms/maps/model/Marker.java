/*
 * Stand-in for the Google Maps SDK's marker: it keeps what its options gave it and whether its
 * info window is open.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final String title;
    private final BitmapDescriptor icon;
    private boolean infoWindowShown;
    private boolean removed;

    public Marker(MarkerOptions options) {
        title = options.title;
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

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
