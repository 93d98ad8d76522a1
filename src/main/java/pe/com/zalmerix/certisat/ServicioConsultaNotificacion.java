/*
 * Runs as a started, unbound service that watches the route of one vehicle, whose id comes from
 * the starting intent. A subscription to the repository's route stream passes each emitted list to
 * evaluateNotification, and a 30-second timer asks the repository to fetch that route's data.
 * evaluateNotification compares the first point with the one kept from the previous list and posts
 * a notification when the route ends, a new point appears or the arrival time changes. Both
 * subscriptions are held in one CompositeDisposable, which is cleared when the service is
 * destroyed.
 */
package pe.com.zalmerix.certisat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import pe.com.zalmerix.certisat.domain.Resource;
import pe.com.zalmerix.certisat.domain.Ruta;
import pe.com.zalmerix.certisat.service.CertisatRepository;
import pe.com.zalmerix.certisat.service.ServiceLocator;
import pe.com.zalmerix.certisat.view.main.MainActivity;
import pe.com.zalmerix.certisat.view.main.VehiculoDetailDialogFragment;

public class ServicioConsultaNotificacion extends Service {

    private static final String TAG = "SConsultaNotificacion";

    private static final String NOTIFICATION_CHANNEL = "certisat-notifications";
    private static final int NOTIFICATION_ID = 1234;
    private CompositeDisposable disposables;
    private CertisatRepository repository;
    /**
     * The first list received only sets the baseline, so starting the service never raises a
     * notification by itself.
     */
    private boolean firstTime = true;
    private Ruta ruta;

    @Override
    public void onCreate() {
        super.onCreate();
        repository = ServiceLocator.instance(getBaseContext()).certisatRepository();
        disposables = new CompositeDisposable();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Integer idVehiculo = intent.getIntExtra(VehiculoDetailDialogFragment.ID_VEHICULO_ARG, -1);
        // Results are observed on the computation scheduler, so evaluateNotification and the
        // fields it updates run off the main thread.
        disposables.add(repository.loadRuta(idVehiculo)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(
                        this::evaluateNotification
                        , e -> Log.e(TAG, "onStartCommand: error in loadRuta", e)
                )
        );

        // Fetch errors from each tick become Resource.error inside flatMap, so a failed request is
        // logged as an error status and the interval keeps running.
        disposables.add(Flowable.interval(30, TimeUnit.SECONDS)
                .flatMap(l -> repository.fetchRutaData(idVehiculo)
                        .andThen(Single.just(true))
                        .toFlowable()
                        .map(ok -> Resource.success(ok))
                        .onErrorReturn(err -> Resource.error(err))
                )
                .doOnError(e -> Log.e(TAG, "onStartCommand: error in fetchRutaData", e))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(
                        resource -> Log.d(TAG, "onStartCommand: " + resource.status)
                )
        );
        // If the system kills the service, it is not restarted until something starts it again.
        return Service.START_NOT_STICKY;
    }

    private void evaluateNotification(List<Ruta> rutas) {
        Ruta newRuta = null;
        if (rutas.size() > 0) {
            newRuta = rutas.get(0);
        }
        if (firstTime) {
            firstTime = false;
        } else if (this.ruta != null || newRuta != null) {
            // Example: a previous point followed by an empty list gives "Finalizó Ruta", while no
            // previous point followed by a new one gives "Siguiente punto". If both are null,
            // nothing is posted.
            if (newRuta == null) {
                createNotification("Certisat - Finalizó Ruta", null);
            } else if (this.ruta == null) {
                createNotification("Certisat - Siguiente punto", newRuta);
            } else if (!this.ruta.equals(newRuta)) {
                // same point: only the arrival time may have changed
                if (this.ruta.getLatitude().equals(newRuta.getLatitude()) && this.ruta.getLongitude().equals(newRuta.getLongitude())) {
                    // Objects.equals treats two null arrival times as equal without dereferencing
                    // them.
                    if (!Objects.equals(this.ruta.getFechaLlegada(), newRuta.getFechaLlegada())) {
                        createNotification("Certisat - Cambio hora llegada", newRuta);
                    }
                } else {
                    createNotification("Certisat - Siguiente punto", newRuta);
                }
            }
        }
        // Stored on every call, including the baseline call, so the next comparison always uses
        // the latest list.
        this.ruta = newRuta;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }

    public void createNotification(String aMessage, Ruta ruta) {
        final Intent intent = new Intent(getBaseContext(), MainActivity.class);
        // Tapping the notification opens MainActivity. FLAG_ONE_SHOT lets the pending intent fire
        // once, and FLAG_UPDATE_CURRENT refreshes an existing one with the same request code.
        final PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(aMessage)
                .setSmallIcon(R.drawable.car_rental)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        if (ruta != null) {
            String fechaLlegada = ruta.getFechaLlegada();
            // The text is the address, a newline, then "Hora llegada " followed by fechaLlegada
            // from index 11 onward. A null, empty or literal "null" value drops the time part, and
            // a value shorter than 11 characters makes substring throw. BigTextStyle shows the
            // same text in full when the notification is expanded.
            notificationBuilder.setContentText(
                    ruta.getDireccion().concat("\n").concat(
                            fechaLlegada == null || fechaLlegada.isEmpty() || fechaLlegada.equals("null")
                                    ? ""
                                    : "Hora llegada ".concat(fechaLlegada.substring(11))
                    )
            ).setStyle(
                    new NotificationCompat.BigTextStyle()
                            .bigText(
                                    ruta.getDireccion().concat("\n").concat(
                                            fechaLlegada == null || fechaLlegada.isEmpty() || fechaLlegada.equals("null")
                                                    ? ""
                                                    : "Hora llegada ".concat(fechaLlegada.substring(11))
                                    )
                            )
            );
        }
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancelling first removes the earlier notification with this id, so the service shows
            // at most one at a time.
            notificationManager.cancel(NOTIFICATION_ID);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.setContentIntent(pendingIntent).build());
        }
    }
}
