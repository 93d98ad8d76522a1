/*
 * Stand-in for the Google Maps SDK's map, whose renderer needs Google Play services on a device.
 * It draws nothing: it keeps the markers, the camera and the listeners that the app hands it,
 * ends each camera move at once with the callbacks that the SDK makes, and lets a caller act as
 * the user's gesture or tap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom;
    private LatLngBounds cameraBounds;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap() {
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update, OnCameraMoveStartedListener.REASON_API_ANIMATION, callback);
    }

    /**
     * Acts as the user dragging the map to the given place.
     */
    public void dragCamera(LatLng target) {
        moveCamera(new CameraUpdate(target, cameraZoom, null), OnCameraMoveStartedListener.REASON_GESTURE, null);
    }

    private void moveCamera(CameraUpdate update, int reason, CancelableCallback callback) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        cameraTarget = update.target;
        cameraBounds = update.bounds;
        // A negative zoom, as newLatLngBounds gives, keeps the old zoom; the SDK fits its zoom to
        // the bounds.
        if (update.zoom >= 0) {
            cameraZoom = update.zoom;
        }
        // onFinish comes at once here, while the SDK calls it when the animation ends.
        if (callback != null) {
            callback.onFinish();
        }
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Acts as the user's tap on a marker: unless the listener consumes it, the marker's info
     * window opens.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    /**
     * Acts as the user's tap on a marker's open info window.
     */
    public void clickInfoWindow(Marker marker) {
        if (marker.isInfoWindowShown() && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public List<Marker> getMarkers() {
        markers.removeIf(Marker::isRemoved);
        return new ArrayList<>(markers);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }

    /**
     * Shows the device's location layer: it matters only to drawing, which this stand-in does not.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.onCameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }
}
