/*
 * Combines the web service and the Room DAO: network results are written into the database, and
 * readers observe the DAO's Flowables. Each network call first gets an access token through
 * loadTokenFromDbOrRefresh, which refreshes an expired token and starts a logout when the refresh
 * fails. Refreshes replace whole tables, delete then insert, in a fixed order: user, then
 * companies, fleets and vehicles. Apart from that logout, nothing here picks a scheduler, so the
 * caller's subscribeOn decides where DAO and network work runs.
 */
package pe.com.zalmerix.certisat.service;

import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import pe.com.zalmerix.certisat.Common;
import pe.com.zalmerix.certisat.domain.Accion;
import pe.com.zalmerix.certisat.domain.Empresa;
import pe.com.zalmerix.certisat.domain.Flota;
import pe.com.zalmerix.certisat.domain.Ruta;
import pe.com.zalmerix.certisat.domain.RutaResponse;
import pe.com.zalmerix.certisat.domain.Token;
import pe.com.zalmerix.certisat.domain.Usuario;
import pe.com.zalmerix.certisat.domain.Vehiculo;
import pe.com.zalmerix.certisat.service.dao.CertisatDao;
import pe.com.zalmerix.certisat.service.ws.CertisatWebService;

public class CertisatRepository {

    //region Constants

    private static final String TAG = "CertisatRepository";

    //endregion

    //region Fields

    private final CertisatWebService webService;
    private final CertisatDao dao;

    //endregion

    //region Constructor

    CertisatRepository(CertisatWebService certisatWebService, CertisatDao certisatDao) {
        this.webService = certisatWebService;
        this.dao = certisatDao;
    }

    //endregion

    //region Public methods

    public Single<Token> loadTokenFromDbOrRefresh() {
        // Passes a stored token through unless it has expired, in which case it is swapped for a
        // refreshed one. If the DAO Single fails, for example with no stored token, the error
        // reaches the caller unchanged.
        return dao.loadToken(Token.ID).flatMap(token -> token.hasExpired() ? refreshToken(token) : Single.just(token));
    }

    public Single<Usuario> authenticate(String username, String password) {
        // Clears the old token before calling the login endpoint, then stores the new token and
        // uses its access token to fetch and persist the user. Login errors are logged and still
        // propagate.
        return deleteToken()
                .andThen(webService.authenticate(username, password, Common.OAUTH_CLIENT_CREDENTIALS))
                .doOnError(throwable -> Log.e(TAG, "onFailure: error in authenticate", throwable))
                .flatMap(this::insertTokenToDb)
                .map(Token::getAccessToken)
                .flatMap(this::fetchUsuario);
    }

    public Completable acceptAgreement(Usuario usuario) {
        // The server call must finish first; if it fails, the local user is never updated.
        return loadTokenFromDbOrRefresh()
                .flatMapCompletable(token -> webService.acceptAgreement(token.getAccessToken(), usuario.getAgreementVersionAccepted()))
                .andThen(updateUsuario(usuario));
    }

    public Single<Usuario> loadUsuarioSingle() {
        return dao.loadUsuarioSingle(Usuario.ID);
    }

    public Flowable<Usuario> loadUsuario() {
        return dao.loadUsuario(Usuario.ID);
    }

    public Flowable<List<Empresa>> loadEmpresas() {
        return dao.findAllEmpresas();
    }

    public Flowable<Empresa> loadEmpresaActual() {
        return dao.findEmpresaActual();
    }

    public Flowable<List<Flota>> loadFlotas() {
        return dao.findAllFlotas();
    }

    public Flowable<List<Vehiculo>> loadVehiculos() {
        return dao.findAllVehiculos();
    }

    public Flowable<Vehiculo> loadVehiculoById(Integer idVehiculo) {
        return dao.findVehiculoById(idVehiculo);
    }

    public Flowable<List<Ruta>> loadRuta(Integer idVehiculo) {
        return dao.loadRuta(idVehiculo);
    }

    public Completable deleteToken() {
        return Completable.fromAction(() -> dao.deleteToken(Token.DEFAULT));
    }

    public Completable deleteUsuario() {
        // A fresh Usuario has id Usuario.ID, the key of the only user row this class writes.
        return Completable.fromAction(() -> dao.deleteUsuario(new Usuario()));
    }

    public Completable deleteVehiculos() {
        return Completable.fromAction(dao::deleteVehiculos);
    }

    public Completable deleteEmpresas() {
        return Completable.fromAction(dao::deleteEmpresas);
    }

    public Completable deleteFlotas() {
        return Completable.fromAction(dao::deleteFlotas);
    }

    public Completable deleteRutas() {
        return Completable.fromAction(dao::deleteRutas);
    }

    public Completable updateUsuario(Usuario usuario) {
        return Completable.fromAction(() -> dao.updateUsuario(usuario));
    }

    public Completable fetchUsuarioData() {
        // Uses one token for the whole refresh, and the user is fetched first because its
        // empresaSelected picks the company. Companies, fleets and vehicles then follow in
        // sequence, stopping at the first failure. Example: stored selection 7 with server company
        // 3 loads fleets and vehicles for 7.
        return loadTokenFromDbOrRefresh()
                .map(Token::getAccessToken)
                .flatMapCompletable(accessToken -> fetchUsuario(accessToken)
                        .map(Usuario::getEmpresaSelected)
                        .flatMapCompletable(idEmpresa -> fetchEmpresas(accessToken)
                                .andThen(fetchFlotas(idEmpresa, accessToken))
                                .andThen(fetchVehiculos(idEmpresa, accessToken))));
    }

    public Completable fetchFlotasAndVehiculos(Integer idEmpresa) {
        // Reloads only fleets and vehicles for the given company, fleets first, leaving the user
        // and companies untouched.
        return loadTokenFromDbOrRefresh()
                .map(Token::getAccessToken)
                .flatMapCompletable(accessToken -> fetchFlotas(idEmpresa, accessToken)
                        .andThen(fetchVehiculos(idEmpresa, accessToken)));
    }

    public Completable fetchRutaData(Integer idVehiculo) {
        return loadTokenFromDbOrRefresh()
                .map(Token::getAccessToken)
                .flatMapCompletable(accessToken -> fetchRuta(idVehiculo, accessToken));
    }

    public Completable logout() {
        // Clears token, user, companies, fleets and vehicles in that order; stored routes are left
        // in place.
        return deleteToken()
                .andThen(deleteUsuario())
                .andThen(deleteEmpresas())
                .andThen(deleteFlotas())
                .andThen(deleteVehiculos());
    }

    /**
     * The four vehicle actions share one shape: get a valid token, then make one web call that
     * returns the Accion result. Nothing is stored locally.
     */
    public Single<Accion> executeAccionAbrirPuertas(Integer idVehiculo) {
        return loadTokenFromDbOrRefresh()
                .map(Token::getAccessToken)
                .flatMap(accessToken -> webService.abrirPuertasVehiculo(idVehiculo, accessToken));
    }

    public Single<Accion> executeAccionCerrarPuertas(Integer idVehiculo) {
        return loadTokenFromDbOrRefresh()
                .map(Token::getAccessToken)
                .flatMap(accessToken -> webService.cerrarPuertasVehiculo(idVehiculo, accessToken));
    }

    public Single<Accion> executeAccionBloquear(Integer idVehiculo) {
        return loadTokenFromDbOrRefresh()
                .map(Token::getAccessToken)
                .flatMap(accessToken -> webService.bloquearVehiculo(idVehiculo, accessToken));
    }

    public Single<Accion> executeAccionDesbloquear(Integer idVehiculo) {
        return loadTokenFromDbOrRefresh()
                .map(Token::getAccessToken)
                .flatMap(accessToken -> webService.desbloquearVehiculo(idVehiculo, accessToken));
    }

    //endregion

    //region Private methods

    private Single<Token> insertTokenToDb(Token token) {
        // Wraps the blocking insert so it runs at subscription, then re-emits the same token to
        // the next step.
        return Completable.fromAction(() -> dao.insertToken(token)).andThen(Single.just(token));
    }

    private Single<Token> refreshToken(Token oldToken) {
        // Drops the old token before requesting a new one with its refresh token. On failure the
        // error is logged and a full logout starts, and the error still reaches the caller.
        return deleteToken()
                .andThen(webService.refreshToken(oldToken.getRefreshToken(), Common.OAUTH_CLIENT_CREDENTIALS))
                .flatMap(this::insertTokenToDb)
                .doOnError(this::onTokenExpired);
    }

    private Single<Usuario> fetchUsuario(String accessToken) {
        // Runs the local lookup and the me call together, and a missing local user becomes an
        // empty Usuario so the zip does not fail. A stored empresaSelected wins over the server's
        // idEmpresa. idFlota always comes from the stored copy, so it is -1 when none existed.
        return Single.zip(
                loadUsuarioSingle().onErrorReturnItem(new Usuario()),
                webService.me(accessToken),
                (usuarioDb, usuarioWeb) -> {
                    if (usuarioDb.getEmpresaSelected() != null) {
                        usuarioWeb.setEmpresaSelected(usuarioDb.getEmpresaSelected());
                    } else {
                        usuarioWeb.setEmpresaSelected(usuarioWeb.getIdEmpresa());
                    }
                    usuarioWeb.setIdFlota(usuarioDb.getIdFlota());
                    return usuarioWeb;
                }).flatMap(this::replaceUsuario);
    }

    private Single<Usuario> replaceUsuario(Usuario usuario) {
        // Deletes then inserts, so the row is rewritten whole with the server data plus the
        // carried-over selections.
        return deleteUsuario()
                .andThen(Completable.fromAction(() -> dao.insertUsuario(usuario)))
                .andThen(Single.just(usuario));
    }

    private Completable fetchEmpresas(String accessToken) {
        return webService.loadEmpresas(accessToken).flatMapCompletable(this::replaceEmpresas);
    }

    private Completable replaceEmpresas(List<Empresa> empresas) {
        // Two separate DAO calls: first delete every company, then insert the new list.
        return deleteEmpresas()
                .andThen(Completable.fromAction(() -> dao.insertEmpresas(empresas)));
    }

    private Completable fetchFlotas(Integer idEmpresa, String accessToken) {
        return webService.loadFlotas(idEmpresa, accessToken).flatMapCompletable(this::replaceFlotas);
    }

    private Completable replaceFlotas(List<Flota> flotas) {
        return deleteFlotas().andThen(Completable.fromAction(() -> dao.insertFlotas(flotas)));
    }

    private Completable fetchVehiculos(Integer idEmpresa, String accessToken) {
        return webService.loadVehiculos(idEmpresa, accessToken).flatMapCompletable(this::replaceVehiculos);
    }

    private Completable replaceVehiculos(List<Vehiculo> vehiculos) {
        return deleteVehiculos().andThen(Completable.fromAction(() -> dao.insertVehiculos(vehiculos)));
    }

    private Completable fetchRuta(Integer idVehiculo, String accessToken) {
        return webService.obtenerRuta(idVehiculo, accessToken).flatMapCompletable(this::replaceRuta);
    }

    private Completable replaceRuta(RutaResponse response) {
        // A null route in the response clears every stored route.
        if (response.getRuta() == null) {
            return deleteRutas();
        } else {
            // One transaction, so that the route is never seen empty, as if it had ended
            return Completable.fromAction(() -> dao.replaceRuta(response.getRuta()));
        }
    }

    private void onTokenExpired(Throwable th) {
        Log.e(TAG, "loadTokenFromDbOrRefresh: Token expired?", th);
        // Subscribed on the io scheduler with no handlers, so this logout runs apart from the
        // chain whose refresh failed.
        logout().subscribeOn(Schedulers.io()).subscribe();
    }

    //endregion
}
