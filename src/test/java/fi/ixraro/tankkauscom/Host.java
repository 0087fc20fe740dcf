/*
 * Shared test fixture for the Robolectric device. It grants location, drives the main looper,
 * opens screens from the drawer and reads list rows. It reaches the in-process ServiceStub either
 * through the app's downloadJson or with a raw POST. Its static initializer replaces the JVM's
 * HTTP auth cache before any test connects, so every login challenge reaches the current
 * Authenticator. Tests use Service as a per-test JUnit rule, call device before launch, and call
 * holdTasks before creating the screen whose background tasks they want to step through.
 */
package fi.ixraro.tankkauscom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.ServiceStub;

/** The host's part in the tests and the start: the device, its looper and the web service stand-in. */
final class Host {

    static {
        // Android's HttpURLConnection asks the Authenticator at each login challenge; the JVM's
        // caches a login that passed and sends it again, so a changed login would not be used.
        try {
            Class<?> cache = Class.forName("sun.net.www.protocol.http.AuthCache");
            // A dynamic proxy of AuthCache whose handler answers null to every call, so the cache
            // never hands back a stored login.
            Object none = Proxy.newProxyInstance(cache.getClassLoader(), new Class<?>[] {cache}, (proxy, method, args) -> null);
            Class.forName("sun.net.www.protocol.http.AuthCacheValue").getMethod("setAuthCache", cache).invoke(null, none);
        } catch (ReflectiveOperationException e) {
            // A failure here fails the class load, and with it every test that uses Host.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts the web service stand-in in-process, or null when one already listens on its address. */
    static ServiceStub startService() throws IOException {
        URI url = URI.create(app().getString(R.string.service_url));
        try (Socket ignored = new Socket(url.getHost(), url.getPort())) {
            return null;
        } catch (IOException notListening) {
            return ServiceStub.start(Path.of("."));
        }
    }

    /** The web service stand-in, started in-process for each test. */
    static final class Service extends ExternalResource {
        /**
         * Null before the rule starts and after stop, so a test may call stop and after can call
         * it again without effect.
         */
        private ServiceStub stub;

        @Override
        protected void before() throws IOException {
            stub = ServiceStub.start(Path.of("."));
        }

        @Override
        protected void after() {
            stop();
        }

        void stop() {
            if (stub != null) {
                stub.stop();
                stub = null;
            }
        }
    }

    /** Grants the location permission and, unless latitude is null, gives the device that last location. */
    static void device(Double latitude, Double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A null latitude leaves no last known location, and the main screen then uses its
        // fallback coordinates.
        if (latitude != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
    }

    /** Starts the app as Android does and runs it until the station list is bound. */
    static MainActivity launch() {
        // setup takes the activity through create, start and resume. The list's adapter stays null
        // until the first rows are bound.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = app.findViewById(R.id.StationList);
        runUntil(() -> list.getAdapter() != null);
        return app;
    }

    /** Presses an item of MainActivity's drawer and gives the intent that it started. */
    static Intent fromDrawer(MainActivity app, int item) {
        NavigationView drawer = app.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(item, 0);
        // The shadow records the startActivity call instead of launching the screen, so the test
        // builds the screen itself from this intent.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Downloads a path of the web service with the default login, through the app's downloadJson. */
    static String get(String path) {
        // getJSON installs this default login as the process-wide authenticator, which replaces
        // whatever login the app installed last.
        downloadJson download = new downloadJson();
        download.setServerURL(app().getString(R.string.service_url) + path);
        download.setUsername(app().getString(R.string.login_account));
        download.setPassword(app().getString(R.string.login_password));
        return download.getJSON();
    }

    /**
     * Holds each background task that the app starts from now on, until the test runs it on its own
     * thread; the task's result then waits on the main looper, so a test can act between the two.
     */
    static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        // From here on, each task the app executes is added to this list instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the main looper, while background tasks go on, until the condition holds. */
    static void runUntil(BooleanSupplier condition) {
        // A 30-second limit, so a condition that never holds fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            // idle runs whatever is queued on the main looper. The 20 ms sleep lets background
            // threads finish and post their results before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs anything that was queued along with the change that met the condition,
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of each row that the list shows, its fields joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // Passing null as convertView makes the adapter build a fresh view for the row.
            collect(adapter.getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /**
     * Walks the view tree depth first, so texts come in layout order. Views that are neither a
     * TextView nor a ViewGroup add nothing.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Posts a form to the web service with the default login, as another user of it would. */
    static int post(int path, String form) throws IOException {
        URL url = new URL(app().getString(R.string.service_url) + app().getString(path));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Sends the Basic Authorization header up front, so the POST needs neither a challenge nor
        // an Authenticator.
        String login = app().getString(R.string.login_account) + ":" + app().getString(R.string.login_password);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
        // Output enabled on a connection left at GET turns the request into a POST once the body
        // is written.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes());
        // The status is returned as it is, so a refused login or a rejected form shows up as a
        // code other than 200 rather than as an exception.
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }
}
