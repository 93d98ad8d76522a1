package pe.com.zalmerix.certisat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fleetserver.FleetServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pe.com.zalmerix.certisat.domain.Usuario;
import pe.com.zalmerix.certisat.service.CertisatRepository;
import pe.com.zalmerix.certisat.service.ServiceLocator;
import pe.com.zalmerix.certisat.view.main.MainActivity;

/**
 * Runs the app in Robolectric against the stand-in server, which starts once on a loopback port
 * and gets fresh data before each test; the app reaches it through certisat.rest.base.url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Started once, when the class loads, so the property is set before any test builds the app's
     * services. Each test resets the server's data instead of restarting it.
     */
    protected static final FleetServer SERVER = startServer();

    private static final List<ActivityController<?>> LAUNCHED = new ArrayList<>();

    protected Application app;

    private static FleetServer startServer() {
        try {
            // Port 0 takes any free port; baseUrl() reports the one in use.
            FleetServer server = FleetServer.start(0, freshData());
            System.setProperty("certisat.rest.base.url", server.baseUrl());
            return server;
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions; a failure here fails every
            // test of the class.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Read anew on each call, so one test's edits to the data never reach the next test.
     */
    protected static JsonObject freshData() {
        return FleetServer.readData(new InputStreamReader(
                AppTest.class.getResourceAsStream("/fleet.json"), StandardCharsets.UTF_8));
    }

    @Before
    public void resetApp() throws Exception {
        SERVER.reset(freshData());
        // Drops the locator's instance, so nothing built for an earlier Application is reused.
        locatorField("INSTANCE").set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void closeAppAndDatabase() throws Exception {
        // Destroyed here so that no activity keeps observing into the next test.
        for (ActivityController<?> controller : LAUNCHED) {
            controller.pause().stop().destroy();
        }
        LAUNCHED.clear();
        // Removes any scheduler or error hooks that a test installed.
        RxJavaPlugins.reset();
        // Null if the test never reached the repository; then there is no database to close.
        Object locator = locatorField("INSTANCE").get(null);
        if (locator != null) {
            ((androidx.room.RoomDatabase) locatorField("certisatDaoFactory").get(locator)).close();
        }
    }

    /** A private field of ServiceLocator, which keeps the app's database for the whole process. */
    private static Field locatorField(String name) throws NoSuchFieldException {
        Field field = ServiceLocator.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected CertisatRepository repository() {
        return ServiceLocator.instance(app).certisatRepository();
    }

    protected Usuario signIn(String username, String password) {
        // Room refuses queries on the main thread, which the test runs on, so the work is moved to
        // io() and awaited.
        return repository().authenticate(username, password).subscribeOn(Schedulers.io()).blockingGet();
    }

    /** Whether a token is stored, or refreshed in place of an expired one. */
    protected boolean signedIn() {
        // Any failure, such as no stored token or a failed refresh, counts as signed out.
        return repository().loadTokenFromDbOrRefresh().map(token -> true).onErrorReturnItem(false)
                .subscribeOn(Schedulers.io()).blockingGet();
    }

    protected boolean userStored() {
        return repository().loadUsuarioSingle().map(u -> true).onErrorReturnItem(false)
                .subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Runs the main thread's queue until the condition holds, while the app's background work
     * goes on.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The limit is 10 s. With a 20 ms sleep, that is about 500 rounds.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs what the background work has posted to the main thread since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The next screen of the app that the given activity started, once it has started one.
     */
    protected static Intent nextStarted(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Intents without a component are drained and skipped. Each intent read is consumed,
            // so later calls do not see it again.
            while ((started[0] = shadowOf(activity).getNextStartedActivity()) != null) {
                if (started[0].getComponent() != null) {
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    protected static <T extends Activity> T launch(Class<T> activityClass) {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        LAUNCHED.add(controller);
        return controller.get();
    }

    /** The controller that runs a launched activity through its lifecycle. */
    protected static ActivityController<?> controller(Activity activity) {
        // Throws NoSuchElementException for an activity that was not started through launch().
        return LAUNCHED.stream().filter(controller -> controller.get() == activity).findFirst().get();
    }

    /** Runs the main thread's queue for the given time, so that late work shows. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Built on waitFor, so any millis beyond 10000 fail as a timeout.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    protected MainActivity main;

    protected void open(String username, String password) {
        signIn(username, password);
        main = launch(MainActivity.class);
        waitFor(() -> main.findViewById(R.id.bottom_sheet_layout).getVisibility() == View.VISIBLE);
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Lays the list out on a tall screen, so that its rows exist as child views. */
    protected static void layOut(RecyclerView list) {
        // Exactly 480 × 2000 px. Only rows that fit within 2000 px become child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** The plates of the rows that the vehicle list shows. */
    protected List<String> listedPlates() {
        RecyclerView list = main.findViewById(R.id.vehiculo_list);
        layOut(list);
        List<String> plates = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.vehiculo_list_item_name)).getText().toString();
            // Takes the text after the last space: "X - ABC-101" gives "ABC-101". A name with no
            // space is kept whole.
            plates.add(name.substring(name.lastIndexOf(' ') + 1));
        }
        return plates;
    }

    protected GoogleMap map() {
        Fragment mapFragment = main.getSupportFragmentManager().findFragmentById(R.id.frame_layout_content_main);
        SupportMapFragment support = (SupportMapFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        // The callback may come later, so its map is stored and waited for.
        support.getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null);
        return map[0];
    }
}
