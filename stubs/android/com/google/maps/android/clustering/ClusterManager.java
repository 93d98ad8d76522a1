/*
 * Stand-in for the Maps SDK utility library's cluster manager. It does not group items by
 * distance: cluster() has the renderer draw each item as one marker, and an info
 * window click on an item's marker reaches the item listener.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemInfoWindowClickListener<T> onClusterItemInfoWindowClickListener;

    /**
     * Both arguments are ignored and no default renderer is made, unlike the library; cluster()
     * needs setRenderer first.
     */
    public ClusterManager(Context context, GoogleMap map) {
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        this.onClusterItemInfoWindowClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        renderer.onClustersChanged(new ArrayList<>(items));
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item != null && onClusterItemInfoWindowClickListener != null) {
            onClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }
}
