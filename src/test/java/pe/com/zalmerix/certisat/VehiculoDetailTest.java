/*
 * Runs the vehicle detail sheet end to end under Robolectric against the in-process fleet server.
 * Each test signs in, taps a plate in the vehicle list and reads the dialog fragment tagged
 * "vehiculo-dialog". openDetails stores that fragment's view in `details`, so detail, shown and
 * command work only after it has run. A command goes through a confirmation AlertDialog, and the
 * server's reply comes back as a second AlertDialog whose message starts with "Comando". Tests
 * read or change the server's data only while holding the lock on SERVER, which the server's
 * request handler also takes; one test holds that lock on purpose so the server cannot answer yet.
 */
package pe.com.zalmerix.certisat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pe.com.zalmerix.certisat.view.main.VehiculoDetailDialogFragment;

public class VehiculoDetailTest extends AppTest {

    /**
     * Root view of the open detail sheet, set by openDetails and read by every helper below; it
     * refers to a dismissed sheet once the sheet closes.
     */
    private View details;

    /** Taps the vehicle's row in the list and waits for its details. */
    private void openDetails(String username, String password, String placa) {
        open(username, password);
        // The list fills only after sign-in and a server round trip, so the plate is awaited
        // before its row is looked up.
        waitFor(() -> listedPlates().contains(placa));
        // The plate's index in listedPlates is used as the RecyclerView child index, which works
        // only while that row is laid out as a child.
        int row = listedPlates().indexOf(placa);
        ((RecyclerView) main.findViewById(R.id.vehiculo_list)).getChildAt(row).performClick();
        // The sheet opens through a fragment transaction, so the fragment is awaited before its
        // view is read.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("vehiculo-dialog") != null);
        details = main.getSupportFragmentManager().findFragmentByTag("vehiculo-dialog").getView();
        // The fields fill in after the sheet shows, so the plate appearing marks the sheet as
        // loaded.
        waitFor(() -> placa.equals(detail(R.id.vehiculo_placa)));
    }

    private String detail(int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return details.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a command and confirms it with "Si". */
    private void command(int button) {
        details.findViewById(button).performClick();
        // The confirmation is the newest AlertDialog, and its positive button is the "Si" answer.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String awaitMessage() {
        // Right after command returns, the newest dialog can still be the confirmation, which is
        // also an AlertDialog, so only a message starting with "Comando" counts as the server's
        // reply.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Comando"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    private boolean bloqueadoOnServer() {
        synchronized (SERVER) {
            // Index 0 is taken to be ABC-101, the vehicle that the command tests lock and unlock.
            return SERVER.data().getAsJsonArray("vehiculos").get(0).getAsJsonObject().get("bloqueado").getAsBoolean();
        }
    }

    @Test
    public void showsVehicleAndAllActiveOptions() {
        openDetails("ana", "clave123", "ABC-101");
        assertEquals("Volvo - FH", detail(R.id.vehiculo_marca));
        assertEquals("Camión 1", detail(R.id.vehiculo_nombre));
        assertEquals("No", detail(R.id.vehiculo_textoestado));
        // The expected text is built the same way: %tF %<tT renders one Date as yyyy-MM-dd
        // HH:mm:ss in the JVM's default time zone, so the check does not depend on the zone the
        // test runs in.
        assertEquals(String.format(Locale.US, "%tF %<tT", new Date(1765530000000L)), detail(R.id.vehiculo_ultactualizacion));
        assertEquals("43 km/h", detail(R.id.vehiculo_velocidad));
        assertEquals("Av. Arequipa 100", detail(R.id.vehiculo_direccion));
        // For ana every row and every command button is visible.
        for (int id : new int[]{R.id.fila1, R.id.fila2, R.id.fila4, R.id.buttonabrir, R.id.buttoncerrar,
                R.id.bloquear, R.id.desbloquear, R.id.destino}) {
            assertTrue(shown(id));
        }
    }

    @Test
    public void showsOnlyTheUsersActiveOptions() {
        openDetails("luis", "clave456", "SUR-201");
        assertTrue(shown(R.id.fila2) && shown(R.id.bloquear) && shown(R.id.desbloquear));
        // luis gets only some options, so the rows and buttons he lacks must be hidden, not just
        // disabled.
        assertFalse(shown(R.id.fila1) || shown(R.id.buttonabrir) || shown(R.id.fila4) || shown(R.id.destino));
    }

    @Test
    public void commandsReachTheServerAndShowItsMessage() {
        openDetails("ana", "clave123", "ABC-101");
        // Locking and then unlocking checks that the server's flag moves both ways: bloquear sets
        // bloqueado to true and desbloquear sets it back to false.
        command(R.id.bloquear);
        assertEquals("Comando Bloquear enviado al vehículo ABC-101", awaitMessage());
        assertTrue(bloqueadoOnServer());
        command(R.id.desbloquear);
        assertEquals("Comando Desbloquear enviado al vehículo ABC-101", awaitMessage());
        assertFalse(bloqueadoOnServer());
        // Opening and closing the doors changes no server data, so only the reply message is
        // checked.
        command(R.id.buttonabrir);
        assertEquals("Comando Abrir Puertas enviado al vehículo ABC-101", awaitMessage());
        command(R.id.buttoncerrar);
        assertEquals("Comando Cerrar Puertas enviado al vehículo ABC-101", awaitMessage());
    }

    @Test
    public void failingCommandShowsErrorToast() {
        openDetails("ana", "clave123", "ABC-101");
        synchronized (SERVER) {
            // With vehicle 0 gone, the server finds no vehicle for the command and answers 404,
            // which the app must show as an error toast.
            SERVER.data().getAsJsonArray("vehiculos").remove(0);
        }
        command(R.id.buttonabrir);
        waitFor(() -> "Ocurrió un error".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void closingDetailsBeforeTheServerAnswersDropsTheAnswer() {
        openDetails("ana", "clave123", "ABC-101");
        VehiculoDetailDialogFragment sheet = (VehiculoDetailDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("vehiculo-dialog");
        List<Throwable> errors = new ArrayList<>();
        // Any error that RxJava cannot deliver after the call is disposed lands here, so an empty
        // list at the end shows the late answer was dropped quietly.
        RxJavaPlugins.setErrorHandler(errors::add);
        Dialog progress;
        // While this lock is held the server cannot answer the bloquear request, so the sheet is
        // dismissed while the call is still pending.
        synchronized (SERVER) {
            command(R.id.bloquear);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            progress = ShadowDialog.getLatestDialog();
            sheet.dismiss();
            main.getSupportFragmentManager().executePendingTransactions();
        }
        // Once the lock is released the answer arrives; the progress dialog closing and a 500 ms
        // settle give any late reply dialog time to appear.
        waitFor(() -> !progress.isShowing());
        settle(500);
        // No newer dialog means the "Comando" reply was never shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(List.of(), errors);
    }

    @Test
    public void destinationShowsFirstRoutePointAndNavigates() {
        signIn("ana", "clave123");
        // Route data is loaded into the repository and awaited before the sheet opens, so the
        // destination can come from the stored route.
        repository().fetchRutaData(1000).subscribeOn(Schedulers.io()).blockingAwait();
        openDetails("ana", "clave123", "ABC-101");
        // The destination shows the address of the route's first point.
        waitFor(() -> detail(R.id.destino).equals("Av. Javier Prado 500"));

        details.findViewById(R.id.destino).performClick();
        // No installed app resolves the navigation intent yet, so the app asks for Google Maps to
        // be installed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Por favor, instale Google Maps para la navegación paso a paso.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Navigation";
        // Registering a resolver for exactly this intent, with this data and package, makes the
        // second tap start navigation to the first route point.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=-12.06,-77.03")).setPackage(maps.activityInfo.packageName), maps);
        details.findViewById(R.id.destino).performClick();
        Intent navigation;
        // Other activities may have started earlier, so they are skipped until the ACTION_VIEW
        // intent; if none is found, navigation becomes null and the test fails with a
        // NullPointerException.
        do {
            navigation = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(navigation.getAction()));
        assertEquals("google.navigation:q=-12.06,-77.03", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }

    @Test
    public void withoutRouteSaysNoDestination() {
        // ABC-102 has no route data, so the placeholder text is expected.
        openDetails("ana", "clave123", "ABC-102");
        assertEquals("Sin destino programado", detail(R.id.destino));
    }

    @Test
    public void locateClosesDetailsAndShowsVehicleOnMap() {
        openDetails("ana", "clave123", "ABC-101");
        // The map is fetched while the sheet is still open, so its camera and markers can be
        // checked after the sheet closes.
        GoogleMap map = map();
        details.findViewById(R.id.ubicar).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("vehiculo-dialog") == null);
        // Locating centres the camera on the vehicle at zoom 16.
        assertEquals(new LatLng(-12.05, -77.04), map.getCameraTarget());
        assertEquals(16f, map.getCameraZoom(), 0f);
        for (Marker marker : map.getMarkers()) {
            // Exactly the marker whose title ends in the plate has its info window open; every
            // other marker's window is closed.
            assertEquals(marker.getTitle().endsWith("ABC-101"), marker.isInfoWindowShown());
        }
    }
}
