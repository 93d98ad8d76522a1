/*
 * Gives every view model a CertisatRepository, fetched lazily from ServiceLocator the first time
 * init runs on an instance.
 */
package pe.com.zalmerix.certisat.view;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import pe.com.zalmerix.certisat.service.CertisatRepository;
import pe.com.zalmerix.certisat.service.ServiceLocator;

public abstract class BaseViewModel extends ViewModel {
    protected CertisatRepository repository;

    /**
     * ViewModelProviders returns the same activity-scoped instance on repeated calls, so init may
     * run many times on one instance.
     */
    public static <T extends BaseViewModel> T get(Class<T> modelClass, FragmentActivity activity) {
        T viewModel = ViewModelProviders.of(activity).get(modelClass);
        viewModel.init(activity);
        return viewModel;
    }

    protected void init(Context context) {
		// The null check makes repeated init calls keep the first repository.
		if(repository == null) {
			repository = ServiceLocator.instance(context).certisatRepository();
		}
	}
}
