package pe.com.zalmerix.certisat.view.start;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import pe.com.zalmerix.certisat.view.BaseViewModel;

/**
 * Decides the start screen from whether a token is available.
 */
public class StartViewModel extends BaseViewModel {

    // Authenticated when a token can be loaded or refreshed; any error means not authenticated.
    Single<Boolean> isAuthenticated() {
        // Runs on the io scheduler and delivers on the main thread, so the activity can start
        // screens from the result.
        return repository.loadTokenFromDbOrRefresh()
                .map(it -> true)
                .onErrorReturnItem(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
