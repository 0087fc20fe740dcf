package fi.ixraro.tankkauscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen opens as Android starts it: its layout, resources and library classes are there. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void everyScreenOpens() {
        Context context = RuntimeEnvironment.getApplication();
        // InsertFill reads the caches that the station download leaves.
        context.getSharedPreferences("jsonData", 0).edit().putString("jsonString", "{\"StationData\":[]}").commit();
        context.getSharedPreferences("FuelTypesJsonData", 0).edit().putString("jsonString", "{\"FuelTypes\":[]}").commit();
        context.getSharedPreferences("UsersVehiclesJsonData", 0).edit().putString("jsonString", "{\"UsersCars\":[]}").commit();

        assertNotNull(open(InsertFill.class, null).findViewById(R.id.sendFill));
        assertNotNull(open(mycars.class, null).findViewById(R.id.CarListView));
        assertNotNull(open(settings.class, null).findViewById(R.id.SaveSettings));

        Intent row = new Intent(context, stationdetails.class)
                .putExtra("stationID", "1")
                .putExtra("stationName", "Station")
                .putExtra("stationAddressShort", "Street 1")
                .putExtra("stationMunicipality", "Town")
                .putExtra("chainLogo", "/img/station_logos/ilves.png")
                .putExtra("fuel95e10", "1.659");
        Activity details = open(stationdetails.class, row);
        assertEquals("1.659", ((TextView) details.findViewById(R.id.fuel95e10)).getText().toString());
        assertNotNull(open(MainActivity.class, null).findViewById(R.id.StationList));
    }
}
