/*
 * Shows the vehicles on a map, grouping nearby ones into clusters. Each vehicle is drawn as a
 * rotated icon for its type and status, with its plate label below. onCreate gets the view model
 * and the location client, and onViewCreated asks the child map fragment for the map. onMapReady
 * then sets up the ClusterManager, observes the vehicle list and tries to center on the user.
 * Showing the user's location needs both the map and the location permission, either of which may
 * come first. So onResume, onMapReady and the permission callback all go through
 * getCurrentLocation, which checks flags kept in fields. Each new vehicle list rebuilds all
 * cluster items and fits the camera to them, unless the user has moved the camera by gesture since
 * the last resetZoom.
 */
package pe.com.zalmerix.certisat.view.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pe.com.zalmerix.certisat.R;
import pe.com.zalmerix.certisat.domain.Resource;
import pe.com.zalmerix.certisat.domain.Ubicacion;
import pe.com.zalmerix.certisat.domain.Vehiculo;
import pe.com.zalmerix.certisat.view.BaseViewModel;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Camera target, at zoom 10, when the last known location is null or its lookup fails.
     */
    private static final LatLng DEFAULT_LAT_LNG = new LatLng(-12.0975207, -77.0235681);

    /**
     * Null until onMapReady. showVehiculo and getCurrentLocation check for null, and the camera
     * helpers run only from getCurrentLocation's callbacks.
     */
    private GoogleMap mMap;
    /**
     * Owns every vehicle marker. updateMarkers runs only from the observer added in onMapReady,
     * after this is set.
     */
    private ClusterManager<Vehiculo> mClusterManager;
    private MainViewModel mainViewModel;

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MapFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gets the view model through BaseViewModel.get for the hosting activity.
        mainViewModel = BaseViewModel.get(MainViewModel.class, getActivity());

        // Created here, before the map exists, so the renderer always has a map to record markers
        // into.
        currentMarkers = new HashMap<>();
        locationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a map child in the layout, onMapReady never runs and no markers or location are
        // shown.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_main, container, false);
    }

    /**
     * Makes the next vehicle list fit the camera to all vehicles again.
     */
    public void resetZoom() {
        userHasChangedCamera = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a permission granted in the system settings is picked up when
        // the user returns.
        tryToGetCurrentLocation();
    }

    /**
     * Zooms to level 16 on the vehicle. The marker is looked up only after the animation finishes.
     * It is found only if the renderer has already drawn this vehicle as its own marker and not
     * inside a cluster; otherwise no info window opens.
     */
    public void showVehiculo(Vehiculo vehiculo) {
        Log.e(TAG, "showVehiculo: " );
        if (mMap == null || vehiculo.getUbicacionActual() == null) {
            return;
        }
        //acercar la cámara al vehículo seleccionado y desplegar su información
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(vehiculo.getPosition(), 16), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                //recuperar el marker del vehiculo
                final Marker marker = currentMarkers.get(vehiculo.getId());
                if (marker != null) {
                    marker.showInfoWindow();
                }
            }

            @Override
            public void onCancel() {
                //do nothing
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mClusterManager = new ClusterManager<>(getContext(), mMap);
        VehiculoClusterRenderer renderer = new VehiculoClusterRenderer(getContext(), mMap, mClusterManager);
        mClusterManager.setRenderer(renderer);

        // The cluster manager reclusters when the camera stops, so zoom changes split or merge
        // clusters.
        mMap.setOnCameraIdleListener(mClusterManager);
        // Listens separately so that user gestures can be told apart from the camera moves this
        // fragment makes.
        mMap.setOnCameraMoveStartedListener(this::onCameraChange);

        // The cluster manager receives marker and info-window clicks so it can pass them on to the
        // matching Vehiculo item.
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        // Opening the detail dialog from an info window lets the dialog call showVehiculo back to
        // zoom onto a vehicle.
        mClusterManager.setOnClusterItemInfoWindowClickListener(vehiculo -> {
            VehiculoDetailDialogFragment.newInstance(vehiculo.getId())
                .setListener(this::showVehiculo)
                .show(getActivity().getSupportFragmentManager(), "vehiculo-dialog");
        });

        // Observing ties the subscription to this map's view, so a recreated view does not add a
        // second observer. Each emission rebuilds all markers.
        mainViewModel.getVehiculosLiveData()
            .observe(getViewLifecycleOwner(), this::updateMarkers);
        // Needed here as well as in onResume, since permission may already be granted before the
        // map is ready. A new map, as after the view is recreated, needs its own location layer.
        currentLocationEnabled = false;
        getCurrentLocation();
    }

    private void tryToGetCurrentLocation() {
        // The request is made only when both fine and coarse permissions are denied. Either one
        // alone counts as permitted. Once the user has denied it, resuming does not ask again.
        if (ActivityCompat.checkSelfPermission(getContext(),
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(getContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!accessLocationDenied) {
                // Uses the fragment's requestPermissions, so the answer comes to
                // onRequestPermissionsResult below with this request code.
                requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {
            // If the map is not ready yet, getCurrentLocation returns at once, and onMapReady
            // calls it again.
            accessLocationIsPermitted = true;
            getCurrentLocation();
        }
    }

    private void getCurrentLocation() {
        // Runs at most once for each map. It also waits for both the map and the permission, since
        // either may arrive first.
        if (this.mMap == null || !accessLocationIsPermitted || currentLocationEnabled) {
            return;
        }

        this.mMap.setMyLocationEnabled(true);
        // getLastLocation is asynchronous and may succeed with a null location, which
        // updateLocation handles.
        locationProviderClient.getLastLocation()
            .addOnSuccessListener(this::updateLocation)
            .addOnFailureListener(this::showDefaultLocation);

        // Set once the request starts, not when it succeeds, so a failed lookup is not retried for
        // this map.
        currentLocationEnabled = true;
    }

    private void onCameraChange(int reason) {
        // Only gestures set the flag. The animations from updateMarkers and showVehiculo start
        // with other reasons and leave it unchanged.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            userHasChangedCamera = true;
        }
    }

    /**
     * The exception is ignored; a failed lookup is handled like a null location.
     */
    private void showDefaultLocation(Exception e) {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LAT_LNG , 10));
    }

    private void updateLocation(Location location) {
        if (location != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 10));
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LAT_LNG , 10));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            // Only the first result, the fine location permission, is checked. If the result
            // arrays are empty, as when the request is interrupted, both flags stay false and the
            // next onResume asks again.
            accessLocationIsPermitted = grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED;
            accessLocationDenied = grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_DENIED;
            getCurrentLocation();
        }
    }

    /**
     * A Resource with no data, such as an error, leaves the current markers as they are. Vehicles
     * without a valid location are left off the map.
     */
    private void updateMarkers(Resource<List<Vehiculo>> vehiculosResource) {
        if (vehiculosResource.data != null) {
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean hasAnyLocation = false;
            //limpiar los marcadores anteriores
            currentMarkers.clear();
            // Items and recorded markers are cleared together, since the renderer records markers
            // again as it draws the new items.
            mClusterManager.clearItems();

            for (Vehiculo vehiculo : vehiculosResource.data) {
                Ubicacion ubicacion = vehiculo.getUbicacionActual();
                if (ubicacion != null && ubicacion.isValid()) {
                    LatLng position = new LatLng(ubicacion.getLatitud(), ubicacion.getLongitud());
                    builder.include(position);
                    hasAnyLocation = true;
                    vehiculo.setPosition(position);
                    mClusterManager.addItem(vehiculo);
                }
            }
            //si el usuario no movió la cámara, encuadrar todos los vehículos
            if (userHasChangedCamera || !hasAnyLocation) {
                mClusterManager.cluster();
            } else {
                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
            }
        }
    }

    class VehiculoClusterRenderer extends DefaultClusterRenderer<Vehiculo> {
        private final IconGenerator mIconGenerator;

        public VehiculoClusterRenderer(Context context, GoogleMap map, ClusterManager<Vehiculo> clusterManager) {
            super(context, map, clusterManager);
            // setRotation(180) turns the bubble so its tail points up toward the vehicle icon
            // above it. The content rotation of 180 turns the plate text back upright.
            mIconGenerator = new IconGenerator(context);
            mIconGenerator.setRotation(180);
            mIconGenerator.setContentRotation(180);
            mIconGenerator.setColor(Color.BLACK);
            mIconGenerator.setTextAppearance(R.style.AppTheme_ToolTipTextAppearance);
            // The dimension values are cast to int, so any fraction of a pixel is dropped.
            int padding = (int) getResources().getDimension(R.dimen.tooltip_padding_h);
            int paddingv = (int) getResources().getDimension(R.dimen.tooltip_padding_v);
            mIconGenerator.setContentPadding(padding, paddingv, padding, paddingv);
        }

        @Override
        protected void onClusterItemRendered(@NonNull Vehiculo clusterItem, @NonNull Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            // Records the marker under the vehicle id, replacing any earlier one. A vehicle drawn
            // inside a cluster has no entry.
            currentMarkers.put(clusterItem.getId(), marker);
        }

        @Override
        protected void onBeforeClusterItemRendered(@NonNull Vehiculo vehiculo, @NonNull MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(vehiculo, markerOptions);

            // Only vehicles with a valid current location are added as items, so
            // getUbicacionActual is not null here.
            final Double rotation = vehiculo.getUbicacionActual().getGrados();
            final Integer tipoVehiculo = vehiculo.getTipo();
            final Integer statusVehiculo = vehiculo.getSituacion();
            final Integer estadoMantenimiento = vehiculo.getEstadoMantenimiento();

            // en mantenimiento (4) el icono depende del estado de mantenimiento
            final Integer estado = statusVehiculo == 4 && estadoMantenimiento != null
                ? estadoMantenimiento == 11
                    ? 5
                    : 6
                : statusVehiculo;
            // The drawable name is built as "estado" plus tipo plus estado plus "0", for example
            // tipo 2 and estado 5 give estado250. getIdentifier returns 0 when no drawable has
            // that name, and the decode below then gives null.
            final int resId = getActivity().getResources()
                .getIdentifier("estado"+tipoVehiculo+ estado +"0", "drawable", getActivity().getPackageName());

            Bitmap icon = BitmapFactory.decodeResource(getResources(),resId);
            if (icon == null) {
                // no drawable for this type and status: the marker keeps its default icon
                return;
            }

            // The plate label is drawn as a bubble by the generator set up in the constructor.
            Bitmap plate = mIconGenerator.makeIcon(vehiculo.getPlaca());

            Matrix matrix = new Matrix();

            // Turns the icon by the heading in degrees. createBitmap with a rotation grows the
            // bitmap to hold the rotated bounds, so a 40x40 icon turned 45 degrees becomes about
            // 57x57.
            matrix.postRotate(rotation.floatValue());

            //rotamos el bitmap
            Bitmap rotatedBitmap = Bitmap.createBitmap(icon, 0, 0,
                icon.getWidth(),
                icon.getHeight(),
                matrix, true);
            rotatedBitmap = overlay(rotatedBitmap, plate, icon);
            // Anchors the marker at the center of the icon area, not at the bottom of the whole
            // image. For example, an icon 40 high with a plate 20 high gives a combined height of
            // 60 and an anchor of 20/60, about 0.33.
            float anchorY = (icon.getHeight() / 2f) / rotatedBitmap.getHeight();

            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(rotatedBitmap))
                .anchor(0.5f, anchorY);
        }

        /**
         * The canvas is as wide as the wider of icon and plate, and as tall as the two stacked.
         * The rotated icon is centered on the unrotated icon's area, so its offsets can be
         * negative and its corners clipped. For example, a 57-pixel rotated image over a 40-pixel
         * icon gets top -8.5. Its lower edge then runs into the plate area, where the plate is
         * drawn over it.
         */
        private Bitmap overlay(Bitmap rotatedIcon, Bitmap plate, Bitmap icon) {

            final int baseWidth = icon.getWidth();
            final int baseHeight = icon.getHeight();
            final int rotatedWidth = rotatedIcon.getWidth();
            final int rotatedHeight = rotatedIcon.getHeight();
            final int plateWidth = plate.getWidth();
            final int plateHeight = plate.getHeight();


            // Uses the rotated icon's pixel config so both images draw onto a bitmap of the same
            // format.
            final Bitmap overlayedBitmap = Bitmap.createBitmap(Math.max(baseWidth, plateWidth), baseHeight + plateHeight, rotatedIcon.getConfig());
            final int canvasWidth =  overlayedBitmap.getWidth();
            final int canvasHeight = overlayedBitmap.getHeight();

            final Canvas canvas = new Canvas(overlayedBitmap);

            //pintar cada una de las imagenes con el tamaño que le corresponde
            float left = (canvasWidth - rotatedWidth) / 2f;
            float top = (baseHeight - rotatedHeight) / 2f;
            canvas.drawBitmap(rotatedIcon, left, top, null);

            float plateLeft = (canvasWidth - plateWidth) / 2f;
            float plateTop = baseHeight; //debajo de la imagen rotada
            // Drawn after the icon so the plate stays on top where the two overlap.
            canvas.drawBitmap(plate, plateLeft, plateTop, null);
            return overlayedBitmap;
        }

        private void drawDebuggingBorders(int baseWidth, int baseHeight, int plateWidth, int plateHeight, int canvasWidth, int canvasHeight, Canvas canvas) {
            final Paint paint = new Paint();

            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);

            paint.setColor(Color.RED);
            float rectLeft = (canvasWidth - baseWidth) / 2f;
            canvas.drawRect(rectLeft, 0, rectLeft + baseWidth, +baseHeight, paint);

            paint.setColor(Color.BLUE);
            float plateRectLeft = (canvasWidth - plateWidth) / 2f;
            canvas.drawRect(plateRectLeft, 0, plateRectLeft + plateWidth, plateHeight, paint);

            paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, canvasWidth, canvasHeight, paint);
        }
    }

    /**
     * Maps a vehicle id to its marker as drawn now. It is filled by the renderer and cleared on
     * each new vehicle list.
     */
    private Map<Integer, Marker> currentMarkers;
    /**
     * Set by a camera gesture and cleared by resetZoom. While set, new vehicle lists recluster
     * without moving the camera.
     */
    private boolean userHasChangedCamera = false;
    /**
     * Whether the location layer and the last-location request have been done for the current map.
     * onMapReady resets it for each new map.
     */
    private boolean currentLocationEnabled = false;
    private FusedLocationProviderClient locationProviderClient;

    /**
     * Request code that onRequestPermissionsResult matches to recognize this fragment's location
     * request.
     */
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 1234;
    private boolean accessLocationIsPermitted = false;
    /**
     * Set only when the user explicitly denies the permission, and it stops
     * tryToGetCurrentLocation from asking again.
     */
    private boolean accessLocationDenied = false;
}
