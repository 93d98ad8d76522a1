package pe.com.zalmerix.certisat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
}
