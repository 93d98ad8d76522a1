/*
 * Stand-in for the Maps SDK utility library's renderer: it draws each item as one marker, through
 * the hooks that a subclass uses to dress it, and knows which item each marker shows.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final GoogleMap map;
    private final Map<Marker, T> rendered = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /**
     * Replaces the markers drawn before with one marker for each item.
     */
    public void onClustersChanged(List<T> items) {
        for (Marker marker : rendered.keySet()) {
            marker.remove();
        }
        rendered.clear();
        for (T item : items) {
            MarkerOptions options = new MarkerOptions().position(item.getPosition());
            onBeforeClusterItemRendered(item, options);
            Marker marker = map.addMarker(options);
            rendered.put(marker, item);
            onClusterItemRendered(item, marker);
        }
    }

    public T getClusterItem(Marker marker) {
        return rendered.get(marker);
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle()).snippet(item.getSnippet());
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }
}
