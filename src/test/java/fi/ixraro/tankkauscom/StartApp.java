/*
 * Runs as a test only to print the station list for a chosen location. It starts a ServiceStub
 * unless one is already listening, places the device at the latitude and longitude system
 * properties, launches the main screen and prints each row. It asserts nothing, and stops the
 * service only when it started it itself.
 */
package fi.ixraro.tankkauscom;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ServiceStub;

/**
 * Starts the app as Android does, under Robolectric, and prints the rows of the station list:
 * mvn -q test -Dtest=StartApp, or with -Dlatitude=60.29 -Dlongitude=25.04 for another location.
 * The web service stand-in is started in-process unless one already listens on its address.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServiceStub service = Host.startService();
        // The defaults apply when the properties are not given; a non-numeric value makes
        // Double.valueOf throw, and the run fails.
        Host.device(Double.valueOf(System.getProperty("latitude", "60.1712")),
                Double.valueOf(System.getProperty("longitude", "24.9410")));
        ListView list = Host.launch().findViewById(R.id.StationList);
        for (String row : Host.rows(list)) {
            System.out.println(row);
        }
        if (service != null) {
            service.stop();
        }
    }
}
