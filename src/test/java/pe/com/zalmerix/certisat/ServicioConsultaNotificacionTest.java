/*
 * Tests the route-notification service for vehicle 1000 by changing the fake server's route
 * between polls and checking the notification that follows. startService signs in, routes RxJava's
 * computation scheduler to a TestScheduler and starts the service with the vehicle id. poll then
 * moves that clock 30 seconds at a time until the stored route shows the server's change, and
 * awaitNotification runs due work until a notification with the wanted title is posted. Clock
 * moves all run on one single-thread scheduler, and server edits made while the service runs are
 * done under the SERVER lock.
 */
package pe.com.zalmerix.certisat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;

import pe.com.zalmerix.certisat.domain.Ruta;

/**
 * The service's 30-second polls run on a test clock, which a background thread moves on.
 */
public class ServicioConsultaNotificacionTest extends AppTest {

    /**
     * Replaces the computation scheduler in startService, so time passes only when the test
     * advances it.
     */
    private final TestScheduler clock = new TestScheduler();
    private final Scheduler clockThread = Schedulers.single();

    /** Runs the action on the one thread that moves the clock, as the service's worker is one. */
    private void onBackground(Runnable action) {
        Completable.fromRunnable(action).subscribeOn(clockThread).blockingAwait();
    }

    /**
     * Each check first runs actions already due on the clock, then compares the first posted
     * notification's title; the text returned is EXTRA_TEXT, or null if absent.
     */
    private String awaitNotification(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            onBackground(clock::triggerActions);
            List<Notification> all = shadowOf(manager).getAllNotifications();
            return !all.isEmpty() && title.equals(all.get(0).extras.getString(Notification.EXTRA_TITLE));
        });
        CharSequence text = shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    /**
     * Lets 30 seconds pass, until the service has stored the server's route: once more only when
     * no fetch came of it, so that no two fetches overlap, as no two 30-second polls do.
     */
    private void poll(Predicate<List<Ruta>> fetched) throws InterruptedException {
        for (int tries = 0; tries < 5; tries++) {
            onBackground(() -> clock.advanceTimeBy(30, TimeUnit.SECONDS));
            // Within each try the stored route is read every 20 ms for up to two seconds of real
            // time; five tries without a match fail the test.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
                // Vehicle 1000 is the id passed to the service in startService.
                if (fetched.test(repository().loadRuta(1000).subscribeOn(Schedulers.io()).blockingFirst())) {
                    return;
                }
                Thread.sleep(20);
            }
        }
        fail("the route was not fetched");
    }

    private static Predicate<List<Ruta>> firstArrival(String fechaLlegada) {
        // Objects.equals lets a null arrival time be matched, as the second test needs.
        return stored -> !stored.isEmpty() && Objects.equals(fechaLlegada, stored.get(0).getFechaLlegada());
    }

    private void startService() {
        signIn("ana", "clave123");
        // Set before the service is built, so computation work it schedules afterwards lands on
        // the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Intent intent = new Intent(app, ServicioConsultaNotificacion.class).putExtra("id_vehiculo", 1000);
        Robolectric.buildService(ServicioConsultaNotificacion.class, intent).create().startCommand(0, 1);
        // Runs whatever was already due at time zero before the tests start advancing the clock.
        onBackground(clock::triggerActions);
    }

    private JsonArray route() {
        return SERVER.data().getAsJsonObject("rutas").getAsJsonArray("1000");
    }

    @Test
    public void notifiesNextPointArrivalChangeAndEndOfRoute() throws InterruptedException {
        startService();
        poll(firstArrival("2026-12-12 10:30:00"));
        // The text is the address, a newline, then the arrival's time of day after Hora llegada.
        assertEquals("Av. Javier Prado 500\nHora llegada 10:30:00", awaitNotification("Certisat - Siguiente punto"));

        synchronized (SERVER) {
            route().get(0).getAsJsonObject().addProperty("fechaLlegada", "2026-12-12 10:45:00");
        }
        poll(firstArrival("2026-12-12 10:45:00"));
        // Same point with a new time is titled as a changed arrival.
        assertEquals("Av. Javier Prado 500\nHora llegada 10:45:00", awaitNotification("Certisat - Cambio hora llegada"));

        synchronized (SERVER) {
            route().remove(0);
        }
        // With the first point gone, the next one is announced with its own address and time.
        poll(firstArrival("2026-12-12 11:15:00"));
        assertEquals("Jr. de la Unión 200\nHora llegada 11:15:00", awaitNotification("Certisat - Siguiente punto"));

        synchronized (SERVER) {
            SERVER.data().getAsJsonObject("rutas").remove("1000");
        }
        // With the vehicle's route removed from the server, the stored route empties and the
        // end-of-route notification follows.
        poll(List::isEmpty);
        awaitNotification("Certisat - Finalizó Ruta");
    }

    @Test
    public void notifiesArrivalTimeGivenToAPointThatHadNone() throws InterruptedException {
        // Set before startService, so the first fetch already sees a point without an arrival
        // time.
        route().get(0).getAsJsonObject().add("fechaLlegada", JsonNull.INSTANCE);
        startService();
        poll(firstArrival(null));
        // With no time the text is just the address and a newline; giving the point a time later
        // counts as a changed arrival.
        assertEquals("Av. Javier Prado 500\n", awaitNotification("Certisat - Siguiente punto"));

        synchronized (SERVER) {
            route().get(0).getAsJsonObject().addProperty("fechaLlegada", "2026-12-12 10:30:00");
        }
        poll(firstArrival("2026-12-12 10:30:00"));
        assertEquals("Av. Javier Prado 500\nHora llegada 10:30:00", awaitNotification("Certisat - Cambio hora llegada"));
    }
}
