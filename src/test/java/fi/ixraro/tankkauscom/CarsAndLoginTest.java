/*
 * Checks the car list screen and the saved login against an in-process ServiceStub, which the
 * Service rule starts fresh for each test. Each test places the device by the first station and
 * launches the main screen first, because that launch downloads and caches the cars. Tests then
 * clear or overwrite SharedPreferences files to decide whether the car screen reads the cache or
 * downloads, and which login the downloads use.
 */
package fi.ixraro.tankkauscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 6 and 8: my cars and the saved login, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarsAndLoginTest {

    @Rule
    public final Host.Service service = new Host.Service();

    @Before
    public void atTheKallioStation() {
        Host.device(60.1902, 24.9501);
    }

    /**
     * Opens the car screen from the drawer and runs the main looper until its list has an adapter.
     * It returns each row's texts joined by " | ".
     */
    private static List<String> cars(MainActivity app) {
        mycars screen = Robolectric.buildActivity(mycars.class, Host.fromDrawer(app, R.id.nav_mycars)).setup().get();
        ListView list = screen.findViewById(R.id.CarListView);
        Host.runUntil(() -> list.getAdapter() != null);
        return Host.rows(list);
    }

    @Test
    public void myCarsListsTheCachedCars() {
        MainActivity app = Host.launch();
        service.stop(); // the list comes from the cache
        List<String> rows = cars(app);
        assertEquals(2, rows.size());
        assertEquals("Family car | (ABC-123) | Volvo V70 | 7.4 | 152300", rows.get(0));
    }

    /**
     * Holds the background tasks so the test can run the car screen's cache read again after a
     * restart. It then checks that the old rows stay on screen until the main looper binds the
     * new, empty list.
     */
    @Test
    public void backOnMyCarsTheShownRowsStayUntilTheNewOnesAreBound() {
        MainActivity app = Host.launch();
        List<Runnable> tasks = Host.holdTasks();
        ActivityController<mycars> screen = Robolectric.buildActivity(mycars.class, Host.fromDrawer(app, R.id.nav_mycars)).setup();
        ListView list = screen.get().findViewById(R.id.CarListView);
        // The first held task is the first cache read; running it lets the first rows bind.
        tasks.remove(0).run();
        Host.runUntil(() -> list.getAdapter() != null);
        List<String> rows = Host.rows(list);
        screen.pause().stop();
        Host.prefs("UsersVehiclesJsonData").edit().putString("jsonString", "{\"UsersCars\":[]}").commit(); // a newer download
        screen.restart().resume();
        tasks.remove(0).run(); // the cache is read again, before the main thread binds it
        // The adapter is still the old one at this point, because the result of the read waits on
        // the main looper, which has not run yet.
        assertEquals(rows, Host.rows(list));
        // Idling the looper then binds the empty car list written above.
        Host.runUntil(() -> list.getAdapter().isEmpty());
    }

    /**
     * Saves a second login through the settings screen, then checks that both the start-up
     * downloads and the car screen's own download use it.
     */
    @Test
    public void savedLoginIsUsedForEveryDownload() {
        MainActivity app = Host.launch();
        settings screen = Robolectric.buildActivity(settings.class, Host.fromDrawer(app, R.id.nav_manage)).setup().get();
        EditText login = screen.findViewById(R.id.login);
        EditText password = screen.findViewById(R.id.password);
        assertEquals("user@service.example", login.getText().toString());
        assertEquals("salasana", password.getText().toString());
        login.setText("second@service.example");
        password.setText("toinen");
        screen.findViewById(R.id.SaveSettings).performClick();
        // Save returns RESULT_OK and finishes the settings screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertEquals("toinen", Host.prefs("loginSaved").getString("password", null));

        Host.prefs("jsonData").edit().putLong("timestamp", 0).commit(); // a start after five minutes downloads
        // This launch downloads with the new login. The cached cars are therefore the second
        // account's: its plate is in the cache and the first account's plate is not.
        app = Host.launch();
        String cached = Host.prefs("UsersVehiclesJsonData").getString("jsonString", "");
        assertTrue(cached, cached.contains("KLM-456"));
        assertFalse(cached.contains("ABC-123"));

        Host.prefs("UsersVehiclesJsonData").edit().clear().commit(); // nothing cached: my cars downloads
        // With the car cache cleared, the car screen downloads by itself and shows the second
        // account's first car.
        assertEquals("Runabout | (KLM-456) | Toyota Yaris | 5.2 | 41000", cars(app).get(0));
    }

    @Test
    public void refusedLoginGetsNoCars() {
        MainActivity app = Host.launch();
        Host.prefs("UsersVehiclesJsonData").edit().clear().commit();
        // A wrong password for the second account makes the download fail, and nothing is cached
        // to fall back on.
        Host.prefs("loginSaved").edit().putString("username", "second@service.example").putString("password", "wrong").commit();
        // Joining a one-element list with "|" gives that row unchanged, so this also checks that
        // only the single placeholder row is shown.
        assertEquals("No stations found |   |  |   | 0", String.join("|", cars(app)));
    }
}
