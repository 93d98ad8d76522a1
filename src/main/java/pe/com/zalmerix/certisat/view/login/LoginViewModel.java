/*
 * Runs repository calls for the login screen, subscribing on the IO scheduler and delivering
 * results on the Android main thread.
 */
package pe.com.zalmerix.certisat.view.login;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import pe.com.zalmerix.certisat.Common;
import pe.com.zalmerix.certisat.domain.Usuario;
import pe.com.zalmerix.certisat.view.BaseViewModel;

public class LoginViewModel extends BaseViewModel {
    private static final String TAG = "LoginViewModel";

    Single<Usuario> authenticate(String username, String password) {
        return repository.authenticate(username, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Changes the given Usuario in place before sending it: it marks the user active, copies the
     * new version into the accepted version and clears the new version. These changes stay on the
     * object even if the request fails.
     */
    Completable acceptAgreement(Usuario usuario) {
        usuario.setActive(Common.USER_IS_ACTIVE);
        usuario.setAgreementVersionAccepted(usuario.getNewAgreementVersion());
        usuario.setNewAgreementVersion(null);
        return repository.acceptAgreement(usuario)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
