package pe.com.zalmerix.certisat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;

import io.reactivex.Completable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import pe.com.zalmerix.certisat.domain.Ruta;

/**
 * The service's 30-second polls run on a test clock, which a background thread moves on.
 */
public class ServicioConsultaNotificacionTest extends AppTest {

    private final TestScheduler clock = new TestScheduler();

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    private void onBackground(Runnable action) {
        Completable.fromRunnable(action).subscribeOn(Schedulers.io()).blockingAwait();
    }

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

    /** Lets 30 seconds pass until the stored route of the vehicle is the server's. */
    private void poll(String firstArrival) {
        waitFor(() -> {
            onBackground(() -> clock.advanceTimeBy(30, TimeUnit.SECONDS));
            List<Ruta> stored = repository().loadRuta(1000).subscribeOn(Schedulers.io()).blockingFirst();
            return stored.isEmpty() ? firstArrival == null : stored.get(0).getFechaLlegada().equals(firstArrival);
        });
    }

    private JsonArray route() {
        return SERVER.data().getAsJsonObject("rutas").getAsJsonArray("1000");
    }

    @Test
    public void notifiesNextPointArrivalChangeAndEndOfRoute() {
        signIn("ana", "clave123");
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Intent intent = new Intent(app, ServicioConsultaNotificacion.class).putExtra("id_vehiculo", 1000);
        Robolectric.buildService(ServicioConsultaNotificacion.class, intent).create().startCommand(0, 1);
        onBackground(clock::triggerActions);

        poll("2026-12-12 10:30:00");
        assertEquals("Av. Javier Prado 500\nHora llegada 10:30:00", awaitNotification("Certisat - Siguiente punto"));

        synchronized (SERVER) {
            route().get(0).getAsJsonObject().addProperty("fechaLlegada", "2026-12-12 10:45:00");
        }
        poll("2026-12-12 10:45:00");
        assertEquals("Av. Javier Prado 500\nHora llegada 10:45:00", awaitNotification("Certisat - Cambio hora llegada"));

        synchronized (SERVER) {
            route().remove(0);
        }
        poll("2026-12-12 11:15:00");
        assertEquals("Jr. de la Unión 200\nHora llegada 11:15:00", awaitNotification("Certisat - Siguiente punto"));

        synchronized (SERVER) {
            SERVER.data().getAsJsonObject("rutas").remove("1000");
        }
        poll(null);
        awaitNotification("Certisat - Finalizó Ruta");
    }
}
