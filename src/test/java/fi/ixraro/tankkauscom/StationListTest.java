/*
 * Checks the main screen's station list against a fresh in-process ServiceStub for each test. It
 * covers what the screen downloads and caches, when it shows the cache instead, what it shows
 * offline or without a location, and how refresh and resume behave. The caches are
 * SharedPreferences files. cache writes the station cache with a chosen age, and that age,
 * together with the network state, decides whether start-up downloads. Tests that must see the
 * list between a background result and its binding hold the tasks and run them one at a time.
 */
package fi.ixraro.tankkauscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2 and 3: the nearby stations, the refresh and the caches, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    /**
     * A one-station answer in the same shape as the service's station list, which cache writes
     * into the station cache. Its distinct name makes rows read from the cache easy to tell apart
     * from downloaded ones.
     */
    private static final String CACHED = "{\"StationData\":[{\"Station\":{\"id\":\"9\",\"name\":\"Cached station\","
            + "\"address\":\"Old road 1\",\"latitude\":\"60\",\"longitude\":\"25\",\"distance\":\"1.0\"},"
            + "\"Chain\":{\"id\":\"1\",\"logo\":\"x\",\"name\":\"Ilves\",\"url\":\"u\"},"
            + "\"Country\":{\"id\":\"1\",\"name\":\"Finland\",\"name_short\":\"FI\"},"
            + "\"Municipality\":{\"id\":\"1\",\"name\":\"Town\"},\"StationType\":{\"id\":\"1\",\"name\":\"t\"},"
            + "\"fuelPrices\":[{\"name\":\"95E10\",\"price\":\"1.500\"}]}]}";

    @Rule
    public final Host.Service service = new Host.Service();

    /**
     * Set by start, so shownAfter watches the list of the most recently started screen.
     */
    private ListView list;

    private MainActivity start() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = app.findViewById(R.id.StationList);
        return app;
    }

    /** Waits for the list to be bound anew. */
    private List<String> shownAfter(ListAdapter before) {
        // Comparing with the earlier adapter makes the wait end at a new binding, not at any
        // adapter at all.
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter() != before);
        return Host.rows(list);
    }

    private List<String> shown() {
        start();
        return shownAfter(null);
    }

    /**
     * The timestamp is now minus age, so age 0 is a brand-new cache and 360000 is one six minutes
     * old.
     */
    private static void cache(String json, long age) {
        Host.prefs("jsonData").edit().putString("jsonString", json)
                .putLong("timestamp", System.currentTimeMillis() - age).commit();
    }

    @Test
    public void showsNearestStationsAndCachesTheDownloads() {
        Host.device(60.1902, 24.9501); // at the Kallio station
        List<String> rows = shown();
        assertEquals(4, rows.size());
        // The nearest station comes first. Its row shows the name, street, chain, three prices and
        // a distance of 0.0km, since the device stands at that station.
        assertEquals("Kettu Kallio | Sturenkatu 12 | Kettu | 1.659 | 1.749 | 1.599 | 0.0km", rows.get(0));
        assertTrue(rows.get(3).startsWith("Ilves Tikkurila"));
        // The device coordinates are saved as text in the coordinates file.
        assertEquals("60.1902", Host.prefs("coordinates").getString("latitude", null));
        assertTrue(Host.prefs("jsonData").getString("jsonString", "").contains("Kettu Kallio"));
        // A timestamp within the last minute shows that this download was just cached.
        assertTrue(System.currentTimeMillis() - Host.prefs("jsonData").getLong("timestamp", 0) < 60000);
        // Start-up also caches the fuel types and the cars.
        assertTrue(Host.prefs("FuelTypesJsonData").getString("jsonString", "").contains("\"min_price\":\"1.649\""));
        assertTrue(Host.prefs("UsersVehiclesJsonData").getString("jsonString", "").contains("ABC-123"));
    }

    @Test
    public void withoutLocationUsesFallbackCoordinatesAndSaysSo() {
        // No last known location, so start-up uses the coordinates from the app's resources and
        // shows the no_location_detected toast.
        Host.device(null, null);
        List<String> rows = shown();
        assertEquals(Host.app().getString(R.string.no_location_detected), ShadowToast.getTextOfLatestToast());
        assertEquals(Host.app().getString(R.string.latitude), Host.prefs("coordinates").getString("latitude", null));
        assertEquals(Host.app().getString(R.string.longitude), Host.prefs("coordinates").getString("longitude", null));
        assertTrue(rows.get(0), rows.get(0).startsWith("Ilves Kamppi"));
    }

    @Test
    public void swipeDownDownloadsAgain() throws Exception {
        Host.device(60.1902, 24.9501);
        MainActivity app = start();
        shownAfter(null);
        ListAdapter first = list.getAdapter();
        // Another user posts a new price for station 2. The first row shows that price after the
        // refresh, so the first row is station 2.
        assertEquals(200, Host.post(R.string.add_prices_url, "station_id=2&fuel95=1.555&fuel98=0&fueldiesel=0"));
        SwipeRefreshLayout swipe = app.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true); // as the swipe does before it calls onRefresh
        // onRefresh is called directly, in place of the gesture.
        app.onRefresh();
        assertEquals("Kettu Kallio | Sturenkatu 12 | Kettu | 1.555 | 1.749 | 1.599 | 0.0km", shownAfter(first).get(0));
        // The refresh indicator stops once the new rows are bound.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void refreshKeepsTheShownRowsUntilTheNewOnesAreBound() {
        Host.device(60.1902, 24.9501);
        cache(CACHED, 0);
        List<Runnable> tasks = Host.holdTasks();
        MainActivity app = start();
        // Waits until start-up has queued its first task.
        Host.runUntil(() -> !tasks.isEmpty());
        tasks.remove(0).run(); // the rows of the cache
        List<String> cached = shownAfter(null);
        app.onRefresh();
        tasks.remove(0).run(); // the station download; the fuel types and cars downloads stay held
        // Waits for the station download to queue its follow-up as the third held task.
        Host.runUntil(() -> tasks.size() == 3);
        tasks.remove(2).run(); // the new rows, before the main thread binds them
        // The rows stay unchanged while the new ones wait on the main looper.
        assertEquals(cached, Host.rows(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A click still opens the cached station, so the click uses the rows that are shown and
        // not the ones waiting.
        assertEquals("Cached station", shadowOf(app).getNextStartedActivity().getStringExtra("stationName"));
        // Idling then binds the four downloaded stations.
        assertEquals(4, shownAfter(list.getAdapter()).size());
    }

    @Test
    public void resumeConnectsTheLocationClientAgain() {
        Host.device(60.1902, 24.9501);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        list = screen.get().findViewById(R.id.StationList);
        shownAfter(null);
        ListAdapter first = list.getAdapter();
        screen.pause().resume(); // a dialog over the screen, as the permission request shows
        shadowOf(Looper.getMainLooper()).idle();
        // A refresh after resume still brings new rows, which needs the location client connected
        // again.
        screen.get().onRefresh();
        assertEquals(4, shownAfter(first).size());
    }

    @Test
    public void cacheYoungerThanFiveMinutesIsShownWithoutDownload() {
        Host.device(60.1902, 24.9501);
        // Four minutes old, under five: shown as it is, with its empty price fields and the 1.0km
        // distance taken straight from the cached JSON.
        cache(CACHED, 240000);
        assertEquals("Cached station | Old road 1 | Ilves | 1.500 |  |  | 1.0km", shown().get(0));

        // Six minutes old: start-up downloads, and the nearest real station comes first.
        cache(CACHED, 360000);
        assertTrue(shown().get(0).startsWith("Kettu Kallio"));
    }

    @Test
    public void offlineShowsTheCacheOrNoStations() {
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so start-up does not download.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.device(60.1902, 24.9501);
        // An empty cache while offline gives a single placeholder row.
        assertEquals("No stations found |   |   |  |  |  |  ", shown().get(0));

        // Even an hour-old cache is shown while offline.
        cache(CACHED, 3600000);
        assertTrue(shown().get(0).startsWith("Cached station"));
    }

    @Test
    public void failedDownloadShowsTheCache() {
        // A wrong password for the saved login makes the download fail.
        Host.prefs("loginSaved").edit().putString("username", "user@service.example").putString("password", "wrong").commit();
        cache(CACHED, 3600000);
        long timestamp = Host.prefs("jsonData").getLong("timestamp", 0);
        Host.device(60.1902, 24.9501);
        assertTrue(shown().get(0).startsWith("Cached station"));
        // After the failed download, the progress dialog is closed, and the cache text and
        // timestamp are left exactly as they were.
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        assertEquals(CACHED, Host.prefs("jsonData").getString("jsonString", null));
        assertEquals(timestamp, Host.prefs("jsonData").getLong("timestamp", 0));
    }

    /**
     * Uses downloadJson on its own: a good login gives a body, while a wrong password or a stopped
     * service gives null.
     */
    @Test
    public void downloadJsonGivesTheBodyOrNull() {
        downloadJson download = new downloadJson();
        download.setServerURL(Host.app().getString(R.string.service_url) + Host.app().getString(R.string.fuel_types_url));
        download.setUsername("second@service.example");
        download.setPassword("toinen");
        assertNotNull(download.getJSON());
        // Same instance with a changed password: the next call installs the new login, and Host's
        // empty auth cache keeps the earlier successful login from being sent again.
        download.setPassword("wrong");
        assertNull(download.getJSON());
        download.setPassword("toinen");
        service.stop();
        assertNull(download.getJSON());
    }
}
