/*
 * Stand-in for the Maps SDK utility library's renderer: it draws each item as one marker, through
 * the hooks that a subclass uses to dress it, keeps the marker of an item that it drew before, and
 * knows which item each marker shows.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final GoogleMap map;
    private Map<T, Marker> rendered = new IdentityHashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /**
     * Shows one marker for each item, and removes the markers of the items that are gone.
     */
    public void onClustersChanged(List<T> items) {
        // Markers change at once on the calling thread; the library renders on a background thread
        // and animates the change.
        Map<T, Marker> previous = rendered;
        rendered = new IdentityHashMap<>();
        for (T item : items) {
            Marker marker = previous.remove(item);
            if (marker == null) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                marker = map.addMarker(options);
                onClusterItemRendered(item, marker);
            }
            rendered.put(item, marker);
        }
        for (Marker marker : previous.values()) {
            marker.remove();
        }
    }

    public T getClusterItem(Marker marker) {
        for (Map.Entry<T, Marker> entry : rendered.entrySet()) {
            if (entry.getValue() == marker) {
                return entry.getKey();
            }
        }
        return null;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle()).snippet(item.getSnippet());
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }
}
