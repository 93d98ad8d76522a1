/*
 * Starts the app as its launcher does, under Robolectric, its host here: the stand-in server starts
 * on a loopback port with stubs/data/fleet.json (unless the system property
 * certisat.rest.base.url names a server), StartActivity runs, and the screen it opens is printed.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import fleetserver.FleetServer;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pe.com.zalmerix.certisat.view.start.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty("certisat.rest.base.url") == null) {
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/fleet.json"))) {
                System.setProperty("certisat.rest.base.url", FleetServer.start(0, FleetServer.readData(reader)).baseUrl());
            }
        }
        System.out.println("Server: " + System.getProperty("certisat.rest.base.url"));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent opened = null;
        for (long end = System.currentTimeMillis() + 30_000; opened == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(start).getNextStartedActivity();
        }
        System.out.println(opened == null ? "No screen opened" : "Opened: " + opened.getComponent().getShortClassName());
    }
}
