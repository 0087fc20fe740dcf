/*
 * Exercises the station details screen, its price update and the InsertFill form, each against a
 * fresh in-process ServiceStub. Every test starts with the device at the first station and a
 * launched main screen, so the station, fuel type and car caches are filled before the screens
 * under test read them. Results are checked in three ways: through what the service returns on
 * later downloads, through InsertFill's totalPrice and literPrice fields, and through the text of
 * the latest toast. Tests that need a gap between a background task and its result hold the tasks
 * with Host.holdTasks.
 */
package fi.ixraro.tankkauscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5 and 7: station details, the price update and the fill, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FillAndPricesTest {

    @Rule
    public final Host.Service service = new Host.Service();

    private MainActivity app;

    @Before
    public void startApp() {
        Host.device(60.1902, 24.9501); // at the Kallio station, first in the list
        app = Host.launch();
    }

    private static void type(View screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String text(View screen, int field) {
        return ((TextView) screen.findViewById(field)).getText().toString();
    }

    /**
     * Clicks the first row of the list, which for this location is the nearest station. It then
     * builds the details screen from the intent that the click started.
     */
    private stationdetails openFirstRow() {
        ListView list = app.findViewById(R.id.StationList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent row = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(stationdetails.class, row).setup().get();
    }

    @Test
    public void rowOpensDetailsAndSendsPrices() {
        stationdetails details = openFirstRow();
        View screen = details.getWindow().getDecorView();
        assertEquals("Kettu Kallio", text(screen, R.id.stationName));
        assertEquals("Sturenkatu 12\nHelsinki", text(screen, R.id.stationAddress));
        // The logo is compared by the drawable resource it was created from, not by its pixels.
        assertEquals(R.drawable.kettu, shadowOf(((android.widget.ImageView) details.findViewById(R.id.chainLogo))
                .getDrawable()).getCreatedFromResId());
        assertEquals("1.599", text(screen, R.id.fueldiesel));

        type(screen, R.id.fuel95e10, "1.444");
        // An emptied field: the service still reports the earlier price for that fuel afterwards,
        // as the last assertion checks.
        type(screen, R.id.fuel98e5, "");
        details.findViewById(R.id.sendPriceUpdate).performClick();
        // The button stays disabled while the update is being sent.
        assertFalse(details.findViewById(R.id.sendPriceUpdate).isEnabled());
        String stations = "?latitude=60.1902&longitude=24.9501";
        // The update goes out in the background, so the test keeps downloading the station list
        // for the same coordinates until the new price appears.
        Host.runUntil(() -> Host.get(app.getString(R.string.stations_url) + stations).contains("\"price\":\"1.444\""));
        // Element 1 after splitting on "Station" is the text of the first station, from its
        // Station key up to the next one.
        String kallio = Host.get(app.getString(R.string.stations_url) + stations).split("\"Station\"")[1];
        assertTrue(kallio, kallio.contains("{\"name\":\"98E05\",\"price\":\"1.749\"}"));
    }

    /** Opens InsertFill from the drawer. */
    private ActivityController<InsertFill> fillScreen() {
        return Robolectric.buildActivity(InsertFill.class, Host.fromDrawer(app, R.id.nav_insert_fill)).setup();
    }

    /** Opens InsertFill from the drawer and waits for its spinners to fill from the caches. */
    private InsertFill openFill() {
        InsertFill fill = fillScreen().get();
        Spinner fuels = fill.findViewById(R.id.fuelTypeSelectSpinner);
        // A count of three fuel types shows that the cached fuel type list has been read and
        // bound.
        Host.runUntil(() -> fuels.getAdapter().getCount() == 3);
        return fill;
    }

    /** Fills in the form, presses Send and gives the toast that follows. */
    private static String send(InsertFill fill, String litres, String total, String litrePrice) {
        View screen = fill.getWindow().getDecorView();
        type(screen, R.id.odo, "152800");
        type(screen, R.id.fill_amount, litres);
        type(screen, R.id.price, total);
        type(screen, R.id.price_liter, litrePrice);
        // The toast count is taken before the click, so the wait below ends at the toast from this
        // send and not at an earlier one.
        int toasts = ShadowToast.shownToastCount();
        fill.findViewById(R.id.sendFill).performClick();
        Host.runUntil(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void fillIsSentForTheCar() {
        InsertFill fill = openFill();
        Spinner cars = fill.findViewById(R.id.carSelectSpinner);
        assertEquals("Family car / ABC-123", cars.getSelectedItem());
        assertEquals("Kettu / Kettu Kallio (0.0km)", ((Spinner) fill.findViewById(R.id.stationSelectSpinner)).getSelectedItem());
        assertTrue(text(fill.getWindow().getDecorView(), R.id.fill_date).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));

        // 40 litres at 1.5 per litre with no total given: InsertFill works out totalPrice as 40 ×
        // 1.5 = 60.
        assertEquals(fill.getString(R.string.sending_fill), send(fill, "40", "", "1.5"));
        assertEquals(60f, fill.totalPrice, 0.001);
        // The cars download then carries the odometer reading that was sent with the fill.
        assertTrue(Host.get(app.getString(R.string.users_cars_url)).contains("\"odo\":\"152800\""));
    }

    @Test
    public void fillWorksOutTheLitrePriceFromTheTotal() {
        InsertFill fill = openFill();
        String sent = fill.getString(R.string.sending_fill);
        // A total of 60 over 40 litres with no litre price gives 60 / 40 = 1.5 per litre.
        assertEquals(sent, send(fill, "40", "60", ""));
        assertEquals(1.5f, fill.literPrice, 0.001);
        assertEquals(60f, fill.totalPrice, 0.001);

        // With neither price given, both stay 0 and the fill is still sent.
        assertEquals(sent, send(fill, "40", "", ""));
        assertEquals(0f, fill.literPrice, 0.001);
        assertEquals(0f, fill.totalPrice, 0.001);

        // A decimal comma counts as a point; an empty amount as 0, which the service refuses.
        assertEquals(sent, send(fill, "40,0", "", "1,5"));
        // "40,0" and "1,5" are read as 40 and 1.5, so the total is again 60.
        assertEquals(60f, fill.totalPrice, 0.001);
        assertEquals(fill.getString(R.string.sending_failed), send(fill, "", "60", ""));
    }

    @Test
    public void failedSendsSaySo() {
        stationdetails details = openFirstRow();
        InsertFill fill = openFill();
        // The service stops only after both screens have opened, so their lists are already filled
        // and only the sends fail.
        service.stop();
        details.findViewById(R.id.sendPriceUpdate).performClick();
        // The button becoming enabled again marks the end of the failed send.
        Host.runUntil(() -> details.findViewById(R.id.sendPriceUpdate).isEnabled());
        assertEquals(details.getString(R.string.sending_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(fill.getString(R.string.sending_failed), send(fill, "40", "60", ""));
    }

    @Test
    public void fillWithoutCachedCarsCannotBeSent() {
        // With no cached cars, the fill screen's car list stays empty.
        Host.prefs("UsersVehiclesJsonData").edit().clear().commit();
        List<Runnable> tasks = Host.holdTasks();
        InsertFill fill = fillScreen().get();
        // Runs the fill screen's list read against the empty cache; idling the looper then binds
        // its result.
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        fill.findViewById(R.id.sendFill).performClick();
        // The toast is read right after the click, with no wait, so the refusal comes before
        // anything is sent.
        assertEquals(fill.getString(R.string.fill_lists_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnTheFillScreenItsListsAreNotRepeated() {
        List<Runnable> tasks = Host.holdTasks();
        ActivityController<InsertFill> screen = fillScreen();
        tasks.remove(0).run();
        // A full stop and restart makes the screen queue a second list read as a second held task.
        screen.pause().stop().restart().resume();
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Three entries show that the restarted read replaced the bound fuel list instead of
        // adding to it.
        assertEquals(3, ((Spinner) screen.get().findViewById(R.id.fuelTypeSelectSpinner)).getCount());
    }
}
