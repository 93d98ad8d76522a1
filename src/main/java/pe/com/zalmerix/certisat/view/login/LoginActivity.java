/*
 * Runs the sign-in screen. A shared text watcher enables the button only when both fields hold
 * text. A click shows a progress view and subscribes to the view model's authenticate call. On
 * success, a user with a newer agreement version sees the agreement dialog: accepting saves it and
 * opens the main screen, and rejecting closes the screen. Otherwise the user goes straight to the
 * main screen. Every subscription goes into one CompositeDisposable, which is cleared in
 * onDestroy.
 */
package pe.com.zalmerix.certisat.view.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.disposables.CompositeDisposable;

import pe.com.zalmerix.certisat.ApplicationUserAgreement;
import pe.com.zalmerix.certisat.R;
import pe.com.zalmerix.certisat.domain.Usuario;
import pe.com.zalmerix.certisat.view.BaseViewModel;
import pe.com.zalmerix.certisat.view.main.MainActivity;

public class LoginActivity extends AppCompatActivity {

	private LoginViewModel loginViewModel;

	private EditText mUsernameView;
	private EditText mPasswordView;
	private View mProgressView;
	private View mLoginFormView;
	private Button mSignInButton;
	/**
	 * clear() in onDestroy disposes every pending call, so no callback runs after the screen is
	 * gone.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setupLoginForm();

        // The view model is assigned after the form is wired, which is fine because attemptLogin
        // only runs from a click after onCreate returns.
        loginViewModel = BaseViewModel.get(LoginViewModel.class, this);
	}

	private void setupLoginForm() {
		mUsernameView = findViewById(R.id.email);

        mSignInButton = findViewById(R.id.email_sign_in_button);
		mPasswordView = findViewById(R.id.password);

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Both fields are read because the same watcher is attached to each of them.
				String username = mUsernameView.getText().toString();
				String password = mPasswordView.getText().toString();

				if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    mSignInButton.setEnabled(false);
                    mSignInButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    mSignInButton.setBackgroundColor(getResources().getColor(R.color.primaryLightColor));
                } else {
                    mSignInButton.setEnabled(true);
                    mSignInButton.setTextColor(getResources().getColor(R.color.primaryTextColor));
                    mSignInButton.setBackgroundColor(getResources().getColor(R.color.primaryColor));
                }
			}
		};
		mUsernameView.addTextChangedListener(textWatcher);
		mPasswordView.addTextChangedListener(textWatcher);

		mSignInButton.setOnClickListener(view -> attemptLogin());
		mLoginFormView = findViewById(R.id.email_login_form);
		mProgressView = findViewById(R.id.login_progress);
	}

	private void attemptLogin() {
		String username = mUsernameView.getText().toString();
		String password = mPasswordView.getText().toString();
		// Repeats the button's enable rule, so an empty field never reaches authenticate.
		if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			return;
		}
		showProgress(true);

        // The view model delivers results on the main thread, so both callbacks can touch views
        // directly. The subscription is disposed when the screen is destroyed.
        disposables.add(loginViewModel.authenticate(username, password).subscribe(this::onAuthenticationSuccess, this::onAuthenticationError));
	}

	@Override
	protected void onDestroy() {
		disposables.clear();
		super.onDestroy();
	}

	private void onAuthenticationSuccess(Usuario usuario) {
		String newVersion = usuario.getNewAgreementVersion();
		String currentVersion = usuario.getAgreementVersionAccepted();
		// If newVersion is "2" and currentVersion is "1", the dialog shows. If newVersion is null,
		// or equal to currentVersion, the user goes straight to the main screen.
		boolean hasNewVersion = newVersion != null && !newVersion.equals(currentVersion);
		if(hasNewVersion) {
			new ApplicationUserAgreement(this, usuario.getAgreementText())
				.show((dialog, which) -> onAgreementAccepted(usuario, dialog), this::onAgreementRejected);
		} else {
			goToMainActivity();
		}
	}

	/**
	 * The dialog closes on the click. On failure the sign-in form comes back with an error, and
	 * signing in again shows the agreement again.
	 */
	private void onAgreementAccepted(Usuario usuario, DialogInterface dialog) {
		disposables.add(loginViewModel.acceptAgreement(usuario).subscribe(() -> {
			// Navigation starts before the dialog is dismissed, and goToMainActivity also finishes
			// this activity.
			goToMainActivity();
			dialog.dismiss();
		}, e -> {
			// Restores the form that attemptLogin hid behind the progress view.
			showProgress(false);
			Toast.makeText(this, R.string.error_happened, Toast.LENGTH_SHORT).show();
		}));
	}

	private void onAgreementRejected(DialogInterface dialog, int which) {
		// Rejecting the agreement leaves the app's sign-in without opening the main screen.
		finish();
	}

	private void goToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the login screen from the back stack, so pressing back does not return
		// to it.
		finish();
	}

    private void onAuthenticationError(Throwable error) {
        showProgress(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.login_error_dialog_message)
                .setTitle(R.string.login_error_dialog_title)
                .setPositiveButton(R.string.login_error_dialog_button, (dialog, id) -> mPasswordView.requestFocus());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

	private void showProgress(final boolean show) {
		// The fade uses View.animate, so older versions only toggle visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Visibility is set before the fade and again when it ends, so each view ends in the
			// requested state after its alpha animation.
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			// Same final state as the animated branch, without the fade.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
}
