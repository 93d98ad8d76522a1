/*
 * Shows one vehicle's plate, model, name, lock state and latest position in a bottom sheet, with
 * buttons for remote commands, map display and navigation. newInstance stores the vehicle id in
 * the arguments. onCreateView gets MainViewModel through the hosting activity, and onViewCreated
 * reads the id back and observes that vehicle's LiveData. Each emission replaces
 * usuarioVehiculoRuta, which every click handler reads, and reveals the buttons and rows that the
 * user's active options allow. Command subscriptions collect in disposables, and the notification
 * service is started while serviceStarted is false; onDetach undoes both.
 */
package pe.com.zalmerix.certisat.view.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LifecycleRegistryOwner;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import pe.com.zalmerix.certisat.Common;
import pe.com.zalmerix.certisat.R;
import pe.com.zalmerix.certisat.ServicioConsultaNotificacion;
import pe.com.zalmerix.certisat.domain.Accion;
import pe.com.zalmerix.certisat.domain.Opcion;
import pe.com.zalmerix.certisat.domain.Resource;
import pe.com.zalmerix.certisat.domain.Ruta;
import pe.com.zalmerix.certisat.domain.Ubicacion;
import pe.com.zalmerix.certisat.domain.Usuario;
import pe.com.zalmerix.certisat.domain.UsuarioVehiculoRuta;
import pe.com.zalmerix.certisat.domain.Vehiculo;
import pe.com.zalmerix.certisat.view.BaseViewModel;

/**
 * Bottom sheet with one vehicle's details and the remote actions the user may run on it. Its
 * getLifecycle() returns the LifecycleRegistry that the fragment itself moves on.
 */
public class VehiculoDetailDialogFragment extends BottomSheetDialogFragment implements LifecycleRegistryOwner {

    /**
     * Log tag used by onRutaUpdate.
     */
    private static final String TAG = "VDetailDialogFragment";

    /**
     * Argument key for the vehicle id, also reused as the extra key in the intent that starts
     * ServicioConsultaNotificacion.
     */
    public static final String ID_VEHICULO_ARG = "id_vehiculo";
    /**
     * Action names serve as the confirmation dialog titles and are appended to the confirmation
     * message.
     */
    public static final String ACTION_BLOQUEAR = "Bloquear";
    public static final String ACTION_DESBLOQUEAR = "Desbloquear";
    public static final String ACTION_ABRIR_PUERTA_NAME = "Abrir Puertas";
    public static final String ACTION_CERRAR_PUERTA_NAME = "Cerrar Puertas";

    /**
     * True after this fragment started ServicioConsultaNotificacion; keeps
     * updateVehiculoDetailsView from starting it again on later emissions and tells onDetach
     * whether to stop it.
     */
    private boolean serviceStarted = false;
    private MainViewModel mainViewModel;
    /**
     * Latest non-null data from the observed LiveData; null until the first such emission, and
     * every click handler does nothing while it is null.
     */
    private UsuarioVehiculoRuta usuarioVehiculoRuta;
    /**
     * Holds the most recent progress dialog; showProgressDialog overwrites it, so
     * hideProgressDialog only closes the last one shown.
     */
    private ProgressDialog progressDialog;
    /**
     * Collects command subscriptions so onDetach can dispose them before their results arrive.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private TextView placaTextView;
    private TextView nombreTextView;
    private TextView marcaTextView;
    private TextView velocidadTextView;
    private TextView ultimaActualizacionTextView;
    private TextView estadoTextView;
    private TextView direccionTextView;

    private View bloquear;
    private View desbloquear;
    private View buttonabrir;
    private View buttoncerrar;
    private View ubicar;

    /**
     * Rows grouping the door, lock and navigation buttons; each is made visible once any button in
     * it has been enabled by an active option.
     */
    private View fila1;
    private View fila2;
    private View fila4;

    private Button destino;

    /**
     * Host callback for the locate button; showMap calls it only when set.
     */
    interface Listener {
        void onShowLocationButtonClicked(Vehiculo vehiculo);
    }

    private Listener listener;

    /**
     * Returns this so the call can chain after newInstance. The listener is a plain field, not
     * kept in the arguments, so it is not restored when the system recreates the fragment.
     */
    public VehiculoDetailDialogFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Stores idVehiculo in the arguments bundle; unboxing a null id throws NullPointerException.
     */
    public static VehiculoDetailDialogFragment newInstance(Integer idVehiculo) {
        VehiculoDetailDialogFragment fragment = new VehiculoDetailDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ID_VEHICULO_ARG, idVehiculo);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Resolved against the hosting activity before the view is inflated, so onViewCreated can
        // observe it.
        mainViewModel = BaseViewModel.get(MainViewModel.class, getActivity());
        return inflater.inflate(R.layout.activity_vehiculo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        placaTextView = view.findViewById(R.id.vehiculo_placa);
        ultimaActualizacionTextView = view.findViewById(R.id.vehiculo_ultactualizacion);
        velocidadTextView = view.findViewById(R.id.vehiculo_velocidad);
        marcaTextView = view.findViewById(R.id.vehiculo_marca);
        nombreTextView = view.findViewById(R.id.vehiculo_nombre);
        direccionTextView = view.findViewById(R.id.vehiculo_direccion);
        estadoTextView = view.findViewById(R.id.vehiculo_textoestado);

        bloquear = view.findViewById(R.id.bloquear);
        desbloquear = view.findViewById(R.id.desbloquear);
        buttonabrir = view.findViewById(R.id.buttonabrir);
        buttoncerrar = view.findViewById(R.id.buttoncerrar);
        destino = view.findViewById(R.id.destino);
        ubicar = view.findViewById(R.id.ubicar);

        fila1 = view.findViewById(R.id.fila1);
        fila2 = view.findViewById(R.id.fila2);
        fila4 = view.findViewById(R.id.fila4);

        // Method references route each button to its handler. Every handler checks
        // usuarioVehiculoRuta first, so taps before data arrives do nothing.
        bloquear.setOnClickListener(this::executeBloquear);
        desbloquear.setOnClickListener(this::executeDesbloquear);
        buttonabrir.setOnClickListener(this::executeAbrirPuertas);
        buttoncerrar.setOnClickListener(this::executeCerrarPuertas);
        destino.setOnClickListener(this::showNavigation);
        ubicar.setOnClickListener(this::showMap);

        // Reads the id stored by newInstance; getInt returns 0 if the key is missing.
        Integer idVehiculo = getArguments().getInt(ID_VEHICULO_ARG);

        // Bound to the view lifecycle owner, so the observer stops when the view is destroyed and
        // a new view registers its own.
        mainViewModel.getUsuarioVehiculoLiveData(idVehiculo).observe(getViewLifecycleOwner(), this::updateVehiculoDetailsView);

    }

    /**
     * Logs at error level with the throwable when status is ERROR, otherwise at debug level; both
     * include the data value.
     */
    private void onRutaUpdate(Resource<Boolean> booleanResource) {
        if (Resource.Status.ERROR.equals(booleanResource.status)) {
            Log.e(TAG, "onRutaUpdate: " + booleanResource.data, booleanResource.throwable);
        } else {
            Log.d(TAG, "onRutaUpdate: " + booleanResource.data);
        }
    }

    private void updateVehiculoDetailsView(Resource<UsuarioVehiculoRuta> usuarioVehiculoResource) {
        // Emissions whose data is null leave the current views and usuarioVehiculoRuta unchanged.
        if (usuarioVehiculoResource.data != null) {

            usuarioVehiculoRuta = usuarioVehiculoResource.data;

            Vehiculo vehiculo = usuarioVehiculoRuta.getVehiculo();
            Usuario usuario = usuarioVehiculoRuta.getUsuario();
            List<Ruta> ruta = usuarioVehiculoRuta.getRuta();

            // The first route, if any, supplies the destination text. With an empty list this
            // stays null and the button shows the no-destination string.
            Ruta primeraRuta = null;
            if (ruta.size() > 0) {
                primeraRuta = ruta.get(0);
            }

            placaTextView.setText(vehiculo.getPlaca());
            marcaTextView.setText(vehiculo.getModelo().getDisplayName());
            nombreTextView.setText(vehiculo.getNombre());
            estadoTextView.setText(vehiculo.getBloqueadoString());

            Ubicacion ubicacionActual = vehiculo.getUbicacionActual();

            // Without a current position the time, speed and address views keep whatever text they
            // had before.
            if (ubicacionActual != null) {
                ultimaActualizacionTextView.setText(ubicacionActual.getFechaTransmisionString());
                velocidadTextView.setText(ubicacionActual.getVelocidadString());
                direccionTextView.setText(ubicacionActual.getDireccion());
            }

            // Show only the actions whose option is active for this user
            final List<Opcion> opciones = usuario.getOpciones();
            // Flags record whether any button of a row was enabled, so that row is shown as well.
            boolean puertas = false;
            boolean bloqueo = false;
            boolean navegacion = false;
            for (Opcion opcion : opciones) {
                Integer idOpcion = opcion.getIdOpcion();
                // Buttons are only ever made visible here and never hidden again, so an option
                // that later turns inactive leaves its button showing.
                if (opcion.getEstOpcion().equalsIgnoreCase(Common.OPCION_IS_ACTIVE)) {
                    if (idOpcion == Common.COD_BLOQUEO_INT) {
                        bloquear.setVisibility(View.VISIBLE);
                        bloqueo = true;
                    }
                    if (idOpcion == Common.COD_DESBLOQUEO_INT) {
                        desbloquear.setVisibility(View.VISIBLE);
                        bloqueo = true;
                    }
                    if (idOpcion == Common.COD_ABRIR_PUERTAS_INT) {
                        buttonabrir.setVisibility(View.VISIBLE);
                        puertas = true;
                    }
                    if (idOpcion == Common.COD_CERRAR_PUERTAS_INT) {
                        buttoncerrar.setVisibility(View.VISIBLE);
                        puertas = true;
                    }
                    if (idOpcion == Common.COD_DESTINAR_INT) {
                        destino.setVisibility(View.VISIBLE);
                        navegacion = true;
                    }
                }
                // These checks run after each option inside the loop, so a row turns visible as
                // soon as one of its buttons has been enabled.
                if (puertas) {
                    fila1.setVisibility(View.VISIBLE);
                }
                if (bloqueo) {
                    fila2.setVisibility(View.VISIBLE);
                }
                if (navegacion) {
                    fila4.setVisibility(View.VISIBLE);
                    if (primeraRuta != null) {
                        destino.setText(primeraRuta.getDireccion());
                    } else {
                        destino.setText(R.string.sin_destino_programado);
                    }

                    // The service receives the vehicle id under ID_VEHICULO_ARG and starts only
                    // once until onDetach resets the flag.
                    if (!serviceStarted) {
                        serviceStarted = true;
                        Intent intent = new Intent(getActivity(), ServicioConsultaNotificacion.class);
                        intent.putExtra(ID_VEHICULO_ARG, vehiculo.getId());
                        getActivity().startService(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Disposing pending commands stops showAccionMessage and showErrorMessage from running
        // once the sheet is gone.
        disposables.clear();
        hideProgressDialog();
        // Stops the service only if this fragment started it, and clears the flag so a later
        // attach can start it again.
        if (serviceStarted) {
            serviceStarted = false;
            Intent intent = new Intent(getActivity(), ServicioConsultaNotificacion.class);
            getActivity().stopService(intent);
        }
    }

    /**
     * Each action asks for confirmation first. On "Si" a progress dialog is shown, and the command
     * result or error closes it and reports back. Once the sheet is detached, onDetach drops the
     * answer and closes the progress dialog.
     */
    public  void executeAbrirPuertas(View v) {
        // The vehicle id is read when Si is pressed, from whatever usuarioVehiculoRuta holds at
        // that moment.
        if (usuarioVehiculoRuta != null) {
            new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(ACTION_ABRIR_PUERTA_NAME)
                    .setMessage("Esta seguro que desea ejecutar la acción: " + ACTION_ABRIR_PUERTA_NAME)
                    .setPositiveButton("Si", (dialog, which) -> {
                        showProgressDialog();
                        disposables.add(mainViewModel.executeAccionAbrirPuertas(usuarioVehiculoRuta.getVehiculo().getId())
                                .subscribe(this::showAccionMessage, this::showErrorMessage));
                    }).setNegativeButton("No", null).show();
        }
    }

    /**
     * Same confirm-then-send flow as executeAbrirPuertas, calling executeAccionCerrarPuertas.
     */
    public void executeCerrarPuertas(View v) {
        if (usuarioVehiculoRuta != null) {
            new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(ACTION_CERRAR_PUERTA_NAME)
                    .setMessage("Esta seguro que desea ejecutar la acción: " + ACTION_CERRAR_PUERTA_NAME)
                    .setPositiveButton("Si", (dialog, which) -> {
                        showProgressDialog();
                        disposables.add(mainViewModel.executeAccionCerrarPuertas(usuarioVehiculoRuta.getVehiculo().getId())
                                .subscribe(this::showAccionMessage, this::showErrorMessage));
                    }).setNegativeButton("No", null).show();
        }
    }

    /**
     * Same confirm-then-send flow as executeAbrirPuertas, calling executeAccionBloquear.
     */
    public void executeBloquear(View v) {
        if (usuarioVehiculoRuta != null) {
            new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(ACTION_BLOQUEAR)
                    .setMessage("Esta seguro que desea ejecutar la acción: " + ACTION_BLOQUEAR)
                    .setPositiveButton("Si", (dialog, which) -> {
                        showProgressDialog();
                        disposables.add(mainViewModel.executeAccionBloquear(usuarioVehiculoRuta.getVehiculo().getId())
                                .subscribe(this::showAccionMessage, this::showErrorMessage));
                    }).setNegativeButton("No", null).show();
        }
    }

    /**
     * Same confirm-then-send flow as executeAbrirPuertas, calling executeAccionDesbloquear.
     */
    public void executeDesbloquear(View v) {
        if (usuarioVehiculoRuta != null) {
            new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(ACTION_DESBLOQUEAR)
                    .setMessage("Esta seguro que desea ejecutar la acción: " + ACTION_DESBLOQUEAR)
                    .setPositiveButton("Si", (dialog, which) -> {
                        showProgressDialog();
                        disposables.add(mainViewModel.executeAccionDesbloquear(usuarioVehiculoRuta.getVehiculo().getId())
                                .subscribe(this::showAccionMessage, this::showErrorMessage));
                    }).setNegativeButton("No", null).show();
        }
    }

    public void showMap(View v) {
        // Needs both data and a listener. With no listener the tap does nothing and the sheet
        // stays open; otherwise it is dismissed after the listener is told.
        if (usuarioVehiculoRuta != null && listener != null) {
            listener.onShowLocationButtonClicked(usuarioVehiculoRuta.getVehiculo());
            dismiss();
        }
    }

    public void showNavigation(View v) {

        if (usuarioVehiculoRuta != null) {
            // Navigation targets the first route's coordinates, and with no routes the tap does
            // nothing. For example, coordinates printing as -12.05 and -77.04 give
            // google.navigation:q=-12.05,-77.04.
            if (usuarioVehiculoRuta.getRuta().size() > 0) {
                Ruta primeraRuta = usuarioVehiculoRuta.getRuta().get(0);
                Uri gmmIntentUri = Uri.parse(String.format("google.navigation:q=%s,%s", primeraRuta.getLatitude(), primeraRuta.getLongitude()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricting the intent to the maps package lets resolveActivity tell whether
                // that app is installed. If it is not, an alert asks the user to install it
                // instead of starting the intent.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("Por favor, instale Google Maps para la navegación paso a paso.")
                            .setTitle("Mensaje").setPositiveButton("OK", null).create().show();
                }
            }
        }
    }

    /**
     * Success path of a command: closes the progress dialog and shows the message carried by the
     * Accion.
     */
    private void showAccionMessage(Accion accion) {
        hideProgressDialog();
        messageBox(accion.getMensaje());
    }

    private void showErrorMessage(Throwable throwable) {
        hideProgressDialog();
        showErrorHappenedToast(throwable);
    }

    /**
     * Shows a generic error toast; the throwable itself is neither shown nor logged.
     */
    private void showErrorHappenedToast(Throwable throwable) {
        Toast.makeText(getContext(), R.string.error_happened, Toast.LENGTH_SHORT).show();
    }

    private void showProgressDialog() {
        // Indeterminate dialog with an empty title. Its reference is kept so hideProgressDialog
        // can close it.
        progressDialog = ProgressDialog.show(getContext(), "",
                "Enviando comando al servidor... Por favor espere.", true);
    }

    /**
     * Does nothing before any dialog has been shown. The field is not cleared, so later calls
     * dismiss the same dialog again.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Cancelable single-button alert titled Mensaje, used for command results.
     */
    public void messageBox(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle("Mensaje");
        alertDialogBuilder.setPositiveButton("OK", null);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.create().show();
    }

    /**
     * Narrows the return type to LifecycleRegistry as LifecycleRegistryOwner requires. The cast
     * depends on the fragment's lifecycle object being a LifecycleRegistry.
     */
    @Override
    public LifecycleRegistry getLifecycle() {
        return (LifecycleRegistry) super.getLifecycle();
    }

}
