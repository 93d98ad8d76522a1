/*
 * Exercises the main screen after a sign-in through open, after which main holds the activity: the
 * header, the vehicle list and its caption, the fleet spinner, the company switcher, map markers
 * and camera, permissions, the drawer and logout. Loading is asynchronous, so most checks poll
 * with waitFor until the screen shows the expected state. The fake server's JSON is edited before
 * open to set up the empty and unknown-type cases. markerTitles and listedPlates turn the map and
 * list into strings compared against List.of values.
 */
package pe.com.zalmerix.certisat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import pe.com.zalmerix.certisat.view.login.LoginActivity;
import pe.com.zalmerix.certisat.view.main.VehiculoDetailDialogFragment;
import pe.com.zalmerix.certisat.view.start.StartActivity;

public class MainActivityTest extends AppTest {

    /**
     * Titles in the order the map returns its markers; the tests compare them with ordered lists.
     */
    private List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map().getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void showsUserCompanyAndVehicles() {
        open("ana", "clave123");
        assertEquals("Ana Torres Ruiz", text(R.id.nombre_usuario));
        // Company and caption arrive after the first load, so they are polled, while the user's
        // name is checked at once.
        waitFor(() -> text(R.id.empresa_selected).equals("Transportes Andinos"));
        waitFor(() -> text(R.id.bottom_sheet_caption).equals("Mostrando 3 vehículos"));
        // one company: no company switcher
        assertEquals(0, ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().size());
        // The loading overlay is gone once data is shown.
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(List.of("ABC-101", "ABC-102", "ABC-103"), listedPlates());
    }

    @Test
    public void companyWithoutVehiclesSaysSo() {
        // Each remove(0) shifts the array, so three calls drop the first three vehicles, all that
        // the first user's company has.
        SERVER.data().getAsJsonArray("vehiculos").remove(0);
        SERVER.data().getAsJsonArray("vehiculos").remove(0);
        SERVER.data().getAsJsonArray("vehiculos").remove(0);
        open("ana", "clave123");
        assertEquals("No hay vehículos", text(R.id.bottom_sheet_caption));
        assertTrue(listedPlates().isEmpty());
    }

    @Test
    public void fleetFilterNarrowsListAndMap() {
        open("ana", "clave123");
        Spinner spinner = main.findViewById(R.id.fleet_spinner);
        // Three spinner entries, an all-fleets entry and two fleets, and two markers for three
        // listed vehicles, so one vehicle has no marker.
        waitFor(() -> spinner.getCount() == 3 && markerTitles().size() == 2);
        assertEquals("Todas las flotas", spinner.getItemAtPosition(0));
        assertEquals("Ejecutivos", spinner.getItemAtPosition(2));
        // Selecting the third entry leaves one vehicle listed, no markers and the fleet's name as
        // the sheet title; position 0 brings all three back.
        spinner.setSelection(2);
        waitFor(() -> listedPlates().equals(List.of("ABC-103")));
        waitFor(() -> markerTitles().isEmpty());
        assertEquals("Ejecutivos", text(R.id.bottom_sheet_title));
        spinner.setSelection(0);
        waitFor(() -> listedPlates().size() == 3 && markerTitles().size() == 2);
    }

    @Test
    public void switchingCompanyShowsItsFleetsAndVehicles() {
        open("luis", "clave456");
        map().dragCamera(new LatLng(0, 0));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_settings) != null);
        // The settings item goes straight to onOptionsItemSelected once the menu has it, which
        // opens the company dialog tagged empresa-dialog.
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_settings));
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("empresa-dialog") != null);
        RecyclerView empresas = main.getSupportFragmentManager().findFragmentByTag("empresa-dialog")
                .getView().findViewById(R.id.empresa_list);
        waitFor(() -> empresas.getAdapter() != null && empresas.getAdapter().getItemCount() == 2);
        // The dialog's list is measured and laid out by hand so its rows exist as children; child
        // 1 is the second company.
        empresas.measure(0, 0);
        empresas.layout(0, 0, 480, 800);
        TextView carga = (TextView) empresas.getChildAt(1);
        assertEquals("Carga Norte", carga.getText().toString());
        carga.performClick();
        waitFor(() -> text(R.id.empresa_selected).equals("Carga Norte"));
        Spinner spinner = main.findViewById(R.id.fleet_spinner);
        // After the switch the spinner has two entries, the all-fleets entry and one fleet, and a
        // single plate and marker remain.
        waitFor(() -> spinner.getCount() == 2 && "Norte".equals(spinner.getItemAtPosition(1)));
        waitFor(() -> listedPlates().equals(List.of("NOR-301")));
        waitFor(() -> markerTitles().equals(List.of("Furgón Norte - NOR-301")));
        // the new company's vehicles are framed again, though the user had moved the map
        waitFor(() -> new LatLng(-8.11, -79.03).equals(map().getCameraTarget()));
    }

    @Test
    public void mapShowsLocatedVehiclesAndOpensDetails() {
        open("ana", "clave123");
        GoogleMap map = map();
        // Marker titles join the vehicle name and plate with a dash, and each marker carries a
        // bitmap icon.
        waitFor(() -> markerTitles().size() == 2);
        assertEquals(List.of("Camión 1 - ABC-101", "Camión 2 - ABC-102"), markerTitles());
        Marker marker = map.getMarkers().get(0);
        assertNotNull(marker.getIcon().getBitmap());
        // The camera bounds enclose both located vehicles' positions.
        assertTrue(map.getCameraBounds().contains(new LatLng(-12.05, -77.04)));
        assertTrue(map.getCameraBounds().contains(new LatLng(-12.1, -77.0)));
        // once the user has moved the map, new data no longer moves it
        map.dragCamera(new LatLng(-12.2, -76.9));
        Spinner spinner = main.findViewById(R.id.fleet_spinner);
        waitFor(() -> spinner.getCount() == 3);
        // Choosing entry 1 narrows the list to two, yet the camera target stays where it was
        // dragged.
        spinner.setSelection(1);
        waitFor(() -> listedPlates().size() == 2);
        assertEquals(new LatLng(-12.2, -76.9), map.getCameraTarget());
        marker = map.getMarkers().get(0);
        // Clicking the marker and then its info window opens the details dialog, polled until its
        // plate is filled in.
        map.clickMarker(marker);
        map.clickInfoWindow(marker);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("vehiculo-dialog") != null);
        VehiculoDetailDialogFragment details = (VehiculoDetailDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("vehiculo-dialog");
        waitFor(() -> "ABC-101".equals(((TextView) details.getView().findViewById(R.id.vehiculo_placa)).getText().toString()));
    }

    @Test
    public void vehicleWithoutAnIconForItsTypeStillShows() {
        // A type with no icon still gets a marker, so the map keeps two.
        SERVER.data().getAsJsonArray("vehiculos").get(0).getAsJsonObject().addProperty("tipo", 9);
        open("ana", "clave123");
        waitFor(() -> markerTitles().size() == 2);
        assertTrue(markerTitles().contains("Camión 1 - ABC-101"));
    }

    @Test
    public void deniedLocationIsNotAskedAgainOnResume() {
        open("ana", "clave123");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull(request);
        // Both requested permissions are denied; after pause and resume the last request is still
        // the same object, so no new request was made.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        controller(main).pause().resume();
        assertSame(request, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void recreatedMapViewUpdatesOnce() {
        open("ana", "clave123");
        waitFor(() -> text(R.id.bottom_sheet_caption).equals("Mostrando 3 vehículos")
                && ((Spinner) main.findViewById(R.id.fleet_spinner)).getCount() == 3 && markerTitles().size() == 2);
        // Waits out pending work, so the camera moves counted below come only from the recreated
        // view.
        settle(500);
        Fragment mapFragment = main.getSupportFragmentManager().findFragmentById(R.id.frame_layout_content_main);
        // Detaching and attaching the main fragment recreates its view and the map inside it.
        main.getSupportFragmentManager().beginTransaction().detach(mapFragment).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(mapFragment).commitNow();
        // Counter incremented by the new map's camera-move listener.
        int[] moves = {0};
        ((SupportMapFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(map -> map.setOnCameraMoveStartedListener(reason -> moves[0]++));
        waitFor(() -> moves[0] > 0);
        // After the first move a further settle catches any repeat; a count of one means the
        // recreated map was updated once.
        settle(500);
        assertEquals(1, moves[0]);
    }

    @Test
    public void drawerOpensContacts() {
        open("ana", "clave123");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_contacts, 0);
        // Choosing the contacts item starts ContactActivity, checked by class name.
        assertEquals("pe.com.zalmerix.certisat.view.contact.ContactActivity",
                nextStarted(main).getComponent().getClassName());
    }

    /**
     * Opens the logout item from the drawer, waits for the confirmation dialog and presses the
     * given button.
     */
    private void chooseLogout(int button) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void logoutClearsSessionAndReturnsToLogin() {
        open("ana", "clave123");
        chooseLogout(DialogInterface.BUTTON_POSITIVE);
        // Confirming starts StartActivity and empties token, user, companies, fleets and vehicles;
        // blockingFirst takes each table's current list.
        Intent start = nextStarted(main);
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertFalse(signedIn());
        assertFalse(userStored());
        assertTrue(repository().loadEmpresas().subscribeOn(Schedulers.io()).blockingFirst().isEmpty());
        assertTrue(repository().loadFlotas().subscribeOn(Schedulers.io()).blockingFirst().isEmpty());
        assertTrue(repository().loadVehiculos().subscribeOn(Schedulers.io()).blockingFirst().isEmpty());
        // A fresh StartActivity with no session goes on to LoginActivity.
        StartActivity startActivity = launch(StartActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted(startActivity).getComponent().getClassName());
    }

    @Test
    public void declinedLogoutKeepsSession() {
        open("ana", "clave123");
        chooseLogout(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> true);
        // Declining leaves the activity open and the session in place.
        assertFalse(main.isFinishing());
        assertTrue(signedIn());
    }
}
