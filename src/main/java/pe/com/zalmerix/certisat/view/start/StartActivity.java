/*
 * Routes the user on launch: it asks its view model whether a token can be loaded or refreshed,
 * then opens the main screen if so or the login screen otherwise, and finishes itself.
 */
package pe.com.zalmerix.certisat.view.start;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.disposables.Disposable;

import pe.com.zalmerix.certisat.view.BaseViewModel;
import pe.com.zalmerix.certisat.view.login.LoginActivity;
import pe.com.zalmerix.certisat.view.main.MainActivity;

public class StartActivity extends AppCompatActivity {

    /**
     * Kept so onDestroy can cancel the check if it is still pending.
     */
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartViewModel vm = BaseViewModel.get(StartViewModel.class, this);
        disposable = vm.isAuthenticated()
                .subscribe(isAuthenticated -> {
                    Intent intent;
                    // Comparing against Boolean.TRUE avoids unboxing the emitted value.
                    if (Boolean.TRUE.equals(isAuthenticated)) {
                        intent = new Intent(this, MainActivity.class);
                    } else {
                        intent = new Intent(this, LoginActivity.class);
                    }
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so pressing back from the
                    // opened screen does not return here.
                    finish();
                });
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed before the check ends opens nothing; a recreated one checks again.
        disposable.dispose();
        super.onDestroy();
    }
}
