/*
 * Stand-in for the Google Maps SDK's map fragment, whose renderer needs Google Play services on a
 * device. It draws no tiles: its view is a plain area, and its GoogleMap only keeps what the app
 * hands it.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
        return view;
    }

    /**
     * Hands the map to the callback on the main thread, once the current work there is done, as
     * the SDK does once its map is ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
