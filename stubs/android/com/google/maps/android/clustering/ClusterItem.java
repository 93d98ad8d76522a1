/*
 * Stand-in for the Maps SDK utility library's clustering: an item that the map shows.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
