/*
 * Turns repository data into LiveData of Resource for the main screen, and passes user actions
 * back to the repository as Completable or Single. Each LiveData stream follows one pattern. The
 * repository stream's values become Resource.success, and an error becomes one Resource.error. The
 * work is subscribed on the io scheduler and delivered on the main thread. LiveDataReactiveStreams
 * subscribes while the LiveData has an active observer and cancels when it has none. Each getter
 * call builds a new pipeline, so a caller should observe the LiveData it gets back rather than
 * call the getter again. The action methods return cold streams that do nothing until the caller
 * subscribes.
 */
package pe.com.zalmerix.certisat.view.main;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.LiveDataReactiveStreams;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import pe.com.zalmerix.certisat.domain.Accion;
import pe.com.zalmerix.certisat.domain.Empresa;
import pe.com.zalmerix.certisat.domain.Resource;
import pe.com.zalmerix.certisat.domain.Usuario;
import pe.com.zalmerix.certisat.domain.UsuarioFlotas;
import pe.com.zalmerix.certisat.domain.UsuarioVehiculoRuta;
import pe.com.zalmerix.certisat.domain.Vehiculo;
import pe.com.zalmerix.certisat.view.BaseViewModel;

/**
 * Reads and writes through the repository inherited from BaseViewModel, which init sets up through
 * the super call.
 */
public class MainViewModel extends BaseViewModel {
    private static final String TAG = "MainViewModel";

    @Override
    protected void init(Context applicationContext) {
        super.init(applicationContext);
    }

    /**
     * Emits a new success each time loadVehiculos emits. onErrorReturn emits one error Resource
     * and then completes, so after an error this LiveData gets no further lists.
     */
    LiveData<Resource<List<Vehiculo>>> getVehiculosLiveData() {
        return LiveDataReactiveStreams.fromPublisher(
            repository.loadVehiculos()
                .map(Resource::success)
                .onErrorReturn(Resource::error)
                .doOnError(e -> Log.e(TAG, "getVehiculosLiveData: error", e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * combineLatest emits only after all three sources have each emitted once. After that it emits
     * whenever any one of them emits, paired with the latest values of the other two. An error
     * from any source ends the combined stream with a single error Resource.
     */
    LiveData<Resource<UsuarioVehiculoRuta>> getUsuarioVehiculoLiveData(Integer vehiculoId) {
        Log.e(TAG, "getUsuarioVehiculoLiveData: "+vehiculoId );
        return LiveDataReactiveStreams.fromPublisher(
            Flowable.combineLatest(
                repository.loadUsuario(),
                repository.loadVehiculoById(vehiculoId),
                repository.loadRuta(vehiculoId),
                UsuarioVehiculoRuta::new)
                .map(Resource::success)
                .onErrorReturn(Resource::error)
                .doOnError(e -> Log.e(TAG, "getUsuarioVehiculoLiveData: error", e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * interval emits its first tick after 30 seconds, not at once, and keeps ticking until the
     * LiveData goes inactive. onErrorReturn sits inside the flatMap, so a failed fetch gives an
     * error Resource for that tick only. For example, if the fetch fails at 60 s, the tick at 90 s
     * still fetches. flatMap does not wait for a previous fetch, so a fetch slower than 30 s can
     * overlap the next one.
     */
    LiveData<Resource<Boolean>> fetchRutaData(Integer vehiculoId) {
        return LiveDataReactiveStreams.fromPublisher(
            Flowable.interval(30, TimeUnit.SECONDS)
                .flatMap(l ->
                    repository.fetchRutaData(vehiculoId)
                       .andThen(Single.just(true))
                       .toFlowable()
                       .map(Resource::success)
                       .onErrorReturn(Resource::error))
                .doOnError(e -> Log.e(TAG, "fetchRutaData: error", e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    LiveData<Resource<Vehiculo>> getVehiculoLiveData(Integer vehiculoId) {
        return LiveDataReactiveStreams.fromPublisher(
            repository.loadVehiculoById(vehiculoId)
                .map(Resource::success)
                .onErrorReturn(Resource::error)
                .doOnError(e -> Log.e(TAG, "getVehiculoLiveData: error", e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * The order of the sources, fleets then user, has to match the parameter order of the
     * UsuarioFlotas constructor.
     */
    LiveData<Resource<UsuarioFlotas>> getUsuarioFlotasLiveData() {
        return LiveDataReactiveStreams.fromPublisher(
            Flowable.combineLatest(
                repository.loadFlotas(),
                repository.loadUsuario(),
                UsuarioFlotas::new)
                .map(Resource::success)
                .onErrorReturn(Resource::error)
                .doOnError(e -> Log.e(TAG, "getUsuarioFlotasLiveData: error", e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    LiveData<Resource<Usuario>> getUsuarioLiveData() {
        return LiveDataReactiveStreams.fromPublisher(
            repository.loadUsuario()
                .map(Resource::success)
                .onErrorReturn(Resource::error)
                .doOnError(e -> Log.e(TAG, "getUsuarioLiveData: error", e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    LiveData<Resource<List<Empresa>>> getEmpresas() {
        return LiveDataReactiveStreams.fromPublisher(
            repository.loadEmpresas()
                .map(Resource::success)
                .onErrorReturn(Resource::error)
                .doOnError(e -> Log.e(TAG, "getEmpresas: error", e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    LiveData<Resource<Empresa>> getEmpresaActual() {
        return LiveDataReactiveStreams.fromPublisher(
            repository.loadEmpresaActual()
                .map(Resource::success)
                .onErrorReturn(Resource::error)
                .doOnError(e -> Log.e(TAG, "getEmpresaActual: error", e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Nothing is logged out until the caller subscribes. Errors reach the subscriber as they are
     * and are not wrapped in a Resource.
     */
    Completable onUsuarioLoggedOut() {
        return repository.logout()
            .doOnError(e -> Log.e(TAG, "onUsuarioLoggedOut: error", e))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Reads the user once, changes the selection on that object, and saves it back through
     * updateUsuario. The Completable finishes when the save finishes.
     */
    Completable onNewEmpresaSelected(Integer empresaId) {
        return repository.loadUsuarioSingle()
            .map(usuario -> {
                usuario.setEmpresaSelected(empresaId);
                // al cambiar de empresa se deselecciona la flota
                usuario.setIdFlota(-1);
                return usuario;
            })
            .flatMapCompletable(repository::updateUsuario)
            .doOnError(e -> Log.e(TAG, "onNewEmpresaSelected: error", e))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    Completable onEmpresaRefreshRequested() {
        return null;
    }

    /**
     * Triggers come from two streams, merged. One is the 30-second tick. The other fires for each
     * first-seen selected company, because distinct with a key drops any user whose company id has
     * appeared before. Switching back to an earlier company therefore fires nothing. The mapper
     * runs on the main thread and turns each trigger into Booleans. true fetches user data and
     * then emits success, and false emits success without fetching. Only fetch errors become a
     * Resource; an error from the triggers or the mapper ends the stream.
     */
    LiveData<Resource<Boolean>> fetchUsuarioData(Function<? super Long, ? extends Publisher<Boolean>> mapper) {
        // The time value only makes this stream a Flowable<Long> so it can merge with the tick
        // counts. The mapper therefore cannot tell a tick number from a timestamp.
        final Flowable<Long> empresaSelectedFlowable = repository.loadUsuario()
            .distinct(Usuario::getEmpresaSelected)
            .map(u -> System.currentTimeMillis());
        return LiveDataReactiveStreams.fromPublisher(
            Flowable.merge(
                    Flowable.interval(30, TimeUnit.SECONDS),
                    empresaSelectedFlowable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(mapper)
                .observeOn(Schedulers.io())
                .flatMap(refresh -> (refresh
                        ? repository.fetchUsuarioData().andThen(Single.just(true))
                        : Single.just(true))
                        .toFlowable()
                        .map(Resource::success)
                        .onErrorReturn(Resource::error))
                .doOnError(e -> Log.e(TAG, "fetchUsuarioData: error", e))
                .observeOn(AndroidSchedulers.mainThread()));
    }

    Completable onVehiculoAndFlotaRefreshRequested() {
        return null;
    }

    Completable onUsuarioRefreshRequested() {
        return null;
    }

    /**
     * Only the fleet changes here; the selected company stays as stored.
     */
    Completable onNewFlotaSelected(Integer flotaId) {
        return repository.loadUsuarioSingle()
            .map(usuario -> {
                usuario.setIdFlota(flotaId);
                return usuario;
            })
            .flatMapCompletable(repository::updateUsuario)
            .doOnError(e -> Log.e(TAG, "onNewFlotaSelected: error", e))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The result of the door command reaches the subscriber once on the main thread. A failure
     * reaches it as an error, not as a Resource.
     */
    Single<Accion> executeAccionAbrirPuertas(Integer vehiculoId) {
        return repository.executeAccionAbrirPuertas(vehiculoId)
            .doOnError(e -> Log.e(TAG, "executeAccionAbrirPuertas: error", e))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    Single<Accion> executeAccionCerrarPuertas(Integer vehiculoId) {
        return repository.executeAccionCerrarPuertas(vehiculoId)
            .doOnError(e -> Log.e(TAG, "executeAccionCerrarPuertas: error", e))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    Single<Accion> executeAccionBloquear(Integer vehiculoId) {
        return repository.executeAccionBloquear(vehiculoId)
            .doOnError(e -> Log.e(TAG, "executeAccionBloquear: error", e))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());    }

    Single<Accion> executeAccionDesbloquear(Integer vehiculoId) {
        return repository.executeAccionDesbloquear(vehiculoId)
            .doOnError(e -> Log.e(TAG, "executeAccionDesbloquear: error", e))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());    }

}
