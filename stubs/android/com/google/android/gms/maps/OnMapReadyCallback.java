/*
 * Stand-in for the Google Maps SDK, whose renderer needs Google Play services on a device.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
