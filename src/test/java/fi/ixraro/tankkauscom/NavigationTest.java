/*
 * Checks navigation around the main screen. Drawer items and the toolbar's settings item must
 * start the right screens. Back must close an open drawer before it finishes the activity. Each
 * secondary screen must show its title and an Up icon, and name MainActivity as its parent. The
 * drawer's slide only moves when the looper clock advances and computeScroll runs, so settle
 * drives both before any check that the drawer is closed.
 */
package fi.ixraro.tankkauscom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the drawer, the options menu, Back and each screen's toolbar. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Rule
    public final Host.Service service = new Host.Service();

    private MainActivity app;
    private DrawerLayout drawer;

    @Before
    public void startApp() {
        Host.device(60.1902, 24.9501);
        app = Host.launch();
        drawer = app.findViewById(R.id.drawer_layout);
    }

    /** Lets the drawer's slide run its frames to the end. */
    private void settle() {
        // 60 steps of 16 ms cover about 0.96 s of clock time, and computeScroll after each step
        // applies the drawer's current scroll position.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerAndMenuOpenTheScreens() {
        int[] items = {R.id.nav_insert_fill, R.id.nav_mycars, R.id.nav_manage};
        Class<?>[] screens = {InsertFill.class, mycars.class, settings.class};
        for (int i = 0; i < items.length; i++) {
            // Opened without animation, so the drawer is open straight away; the close that the
            // item triggers still needs settle.
            drawer.openDrawer(GravityCompat.START, false);
            Intent intent = Host.fromDrawer(app, items[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            settle();
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
        Toolbar toolbar = app.findViewById(R.id.toolbar);
        // The settings action in the toolbar's options menu opens the settings screen as well.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheDrawerFirst() {
        drawer.openDrawer(GravityCompat.START, false);
        // The first Back only closes the drawer and leaves the activity running; the second one
        // finishes it.
        app.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void eachScreenShowsItsTitleAndGoesUpToTheList() {
        ListView list = app.findViewById(R.id.StationList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The row click's intent is read first, before the drawer presses record further started
        // activities, because getNextStartedActivity hands them out in order.
        Intent[] intents = {shadowOf(app).getNextStartedActivity(), Host.fromDrawer(app, R.id.nav_insert_fill),
                Host.fromDrawer(app, R.id.nav_mycars), Host.fromDrawer(app, R.id.nav_manage)};
        int[] titles = {R.string.station_details_title, R.string.insert_fill_title, R.string.mycars_title, R.string.settings_title};
        Class<?>[] screens = {stationdetails.class, InsertFill.class, mycars.class, settings.class};
        int[] toolbars = {R.id.stationDetailsToolbar, R.id.insertFillToolbar, R.id.myCarsToolbar, R.id.settingsToolbar};
        for (int i = 0; i < intents.length; i++) {
            @SuppressWarnings("unchecked")
            AppCompatActivity screen = Robolectric.buildActivity((Class<AppCompatActivity>) screens[i], intents[i]).setup().get();
            assertEquals(app.getString(titles[i]), screen.getSupportActionBar().getTitle());
            assertNotNull(((Toolbar) screen.findViewById(toolbars[i])).getNavigationIcon());
            // Up is taken, to the parent that the manifest names; Robolectric does not carry out
            // Activity.navigateUpTo itself.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            // getParentActivityIntent reads the parent from the manifest, so this checks the
            // declaration and not an actual navigation.
            assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
        }
    }
}
