/*
 * Drives the login screen against the fake server that AppTest provides: the button's enablement,
 * a failed sign-in, a plain sign-in and the new-terms dialog shown to a user whose accepted
 * version is older. Each test goes through submit, which launches a fresh LoginActivity, fills
 * both fields and clicks the button, then waits for a dialog or the next activity. Stored results
 * are read back through the repository on the io scheduler, and the server's JSON is checked for
 * what an acceptance sent.
 */
package pe.com.zalmerix.certisat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pe.com.zalmerix.certisat.domain.Usuario;
import pe.com.zalmerix.certisat.view.login.LoginActivity;
import pe.com.zalmerix.certisat.view.main.MainActivity;

public class LoginActivityTest extends AppTest {

    /**
     * Set by submit or by the test itself, so the assertions that follow read the activity just
     * launched.
     */
    private LoginActivity login;

    private void submit(String username, String password) {
        login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /**
     * Polls until some AlertDialog has been shown and returns the latest one.
     */
    private AlertDialog waitForDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Blocks the test thread for the stored user, with the read subscribed on the io scheduler.
     */
    private Usuario storedUsuario() {
        return repository().loadUsuarioSingle().subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * The button is enabled only while both fields hold text; clearing the username disables it
     * again.
     */
    @Test
    public void buttonIsEnabledOnlyWithBothFields() {
        login = launch(LoginActivity.class);
        Button button = login.findViewById(R.id.email_sign_in_button);
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.email)).setText("ana");
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.password)).setText("clave123");
        assertTrue(button.isEnabled());
        ((EditText) login.findViewById(R.id.email)).setText("");
        assertFalse(button.isEnabled());
    }

    @Test
    public void wrongPasswordShowsErrorAndStoresNoToken() {
        // A rejected password ends in the login error dialog, and signedIn stays false.
        submit("ana", "wrong");
        AlertDialog dialog = waitForDialog();
        assertEquals(login.getString(R.string.login_error_dialog_message), shadowOf(dialog).getMessage().toString());
        assertFalse(signedIn());
    }

    @Test
    public void rightPasswordStoresTokenAndUserAndOpensMain() {
        // A right password starts MainActivity with no dialog, and stores both the user's full
        // name and a non-empty access token.
        submit("ana", "clave123");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Ana Torres Ruiz", storedUsuario().getNombreCompleto());
        assertTrue(repository().loadTokenFromDbOrRefresh().subscribeOn(Schedulers.io()).blockingGet().getAccessToken().length() > 0);
    }

    @Test
    public void acceptingNewTermsStoresTheVersionAndOpensMain() {
        // This user has newer terms to accept, so a dialog whose text mentions them comes up
        // instead of MainActivity.
        submit("luis", "clave456");
        AlertDialog dialog = waitForDialog();
        TextView text = (TextView) shadowOf(dialog).getView();
        assertTrue(text.getText().toString().contains("nuevas reglas de privacidad"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The second server record belongs to this user; accepting sets its accepted version to 2
        // and drops the pending new-version field, and the local row mirrors both.
        JsonObject luis = SERVER.data().getAsJsonArray("usuarios").get(1).getAsJsonObject();
        assertEquals("2", luis.get("verTerminosCondiciones").getAsString());
        assertFalse(luis.has("newVerTerminosCondicion"));
        assertEquals("2", storedUsuario().getAgreementVersionAccepted());
        assertNull(storedUsuario().getNewAgreementVersion());
    }

    @Test
    public void failedAcceptanceKeepsLoginOpenWithAnError() {
        submit("luis", "clave456");
        AlertDialog dialog = waitForDialog();
        // The record is removed under the SERVER lock, as other server edits made while the app
        // runs are, so the acceptance request finds no user and fails.
        synchronized (SERVER) {
            SERVER.data().getAsJsonArray("usuarios").remove(1);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failure shows a toast, while the form stays visible, the activity open and the
        // stored accepted version at 1.
        waitFor(() -> "Ocurrió un error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_login_form).getVisibility());
        assertFalse(login.isFinishing());
        assertEquals("1", storedUsuario().getAgreementVersionAccepted());
    }

    @Test
    public void rejectingNewTermsClosesLogin() {
        submit("luis", "clave456");
        // Declining the terms finishes LoginActivity without starting any other.
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(login::isFinishing);
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
