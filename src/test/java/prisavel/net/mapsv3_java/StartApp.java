/*
 * Launches MainActivity under Robolectric, waits for the Explore map and prints the activity
 * title, the status text, the tabs and the map's centre and zoom. Nothing is asserted, so it
 * passes whatever state the screen reached, and the printout is its only result.
 */
package prisavel.net.mapsv3_java;

import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Android's part, played by Robolectric. It launches MainActivity,
 * lets the Explore map load and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // At most 100 rounds of 50 ms, about 5 s, while text_home stays VISIBLE; each round runs
        // what the main looper has pending.
        for (int i = 0; i < 100 && activity.findViewById(R.id.text_home).getVisibility() == android.view.View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder tabs = new StringBuilder();
        // The checked tab's title is put in brackets so the printout shows which screen is open.
        for (int i = 0; i < menu.size(); i++)
            tabs.append(menu.getItem(i).isChecked() ? "[" + menu.getItem(i).getTitle() + "] " : menu.getItem(i).getTitle() + " ");
        MapPosition position = ((MapView) activity.findViewById(R.id.mapView)).map().getMapPosition();
        System.out.println("Title:  " + activity.getTitle());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.text_home)).getText());
        System.out.println("Tabs:   " + tabs.toString().trim());
        System.out.printf("Map:    centre %.5f, %.5f at zoom %d%n", position.getLatitude(), position.getLongitude(), position.getZoomLevel());
        // The rest of the lifecycle runs, so the screens' teardown code runs as on a real exit.
        controller.pause().stop().destroy();
    }
}
