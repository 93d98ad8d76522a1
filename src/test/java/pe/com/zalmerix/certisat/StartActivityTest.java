package pe.com.zalmerix.certisat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;

import pe.com.zalmerix.certisat.domain.Token;

import pe.com.zalmerix.certisat.view.login.LoginActivity;
import pe.com.zalmerix.certisat.view.main.MainActivity;
import pe.com.zalmerix.certisat.view.start.StartActivity;

public class StartActivityTest extends AppTest {

    @Test
    public void withoutTokenOpensLogin() {
        StartActivity start = launch(StartActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());
    }

    @Test
    public void withStoredTokenOpensMain() {
        signIn("ana", "clave123");
        StartActivity start = launch(StartActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted(start).getComponent().getClassName());
    }

    private Token storedToken() {
        return repository().loadTokenFromDbOrRefresh().subscribeOn(Schedulers.io()).blockingGet();
    }

    @Test
    public void expiredTokenIsRefreshedAndOpensMain() throws InterruptedException {
        // The first token lasts 1 second, and the refreshed one gets 3600 seconds.
        SERVER.data().addProperty("expiresIn", 1);
        signIn("ana", "clave123");
        SERVER.data().addProperty("expiresIn", 3600);
        // 1100 ms outlasts the 1-second token, so the launch finds it expired.
        Thread.sleep(1100);
        StartActivity start = launch(StartActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        // The refreshed token must be stored as well as used.
        assertFalse(storedToken().hasExpired());
    }

    @Test
    public void refusedRefreshLogsOutAndOpensLogin() throws InterruptedException {
        SERVER.data().addProperty("expiresIn", 1);
        signIn("ana", "clave123");
        Thread.sleep(1100);
        // The server gets fresh data after sign-in, and the refresh is then expected to be
        // refused.
        SERVER.reset(freshData());
        StartActivity start = launch(StartActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        // Clearing the user may finish after Login opens, so the test waits for it.
        waitFor(() -> !userStored());
    }
}
