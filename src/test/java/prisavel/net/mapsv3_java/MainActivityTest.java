/*
 * Drives MainActivity through the bottom navigation with the MapScreens helpers and checks which
 * destination, fragment or dialog each tap leads to. The dialog test reads the newest fragment in
 * the nav host and the action bar around it. The settings test changes two preferences and then
 * inspects the Explore map's tile layer theme and its places list after a tap. Each step idles the
 * main looper so navigation commits before the checks.
 */
package prisavel.net.mapsv3_java;

import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeLoader;
import org.oscim.theme.VtmThemes;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import prisavel.net.mapsv3_java.ui.dashboard.DashboardFragment;
import prisavel.net.mapsv3_java.ui.home.HomeFragment;
import prisavel.net.mapsv3_java.ui.home.PoiListAdapter;
import prisavel.net.mapsv3_java.ui.home.PoiListItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static prisavel.net.mapsv3_java.MapScreens.*;

/** J1, the start and the bottom navigation; J13 and J14, the dialogs; J15, Settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnExploreAndEachTabReachesItsScreen() {
        MainActivity activity = launch().get();
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);

        // The app starts on navigation_home with the action bar hidden, as onCreate leaves it.
        assertEquals(R.id.navigation_home, nav.getCurrentDestination().getId());
        assertTrue(shownFragment(activity) instanceof HomeFragment);
        assertFalse(activity.getSupportActionBar().isShowing());
        select(activity, R.id.navigation_dashboard);
        assertTrue(shownFragment(activity) instanceof DashboardFragment);
        select(activity, R.id.navigation_settings);
        assertTrue(shownFragment(activity) instanceof SettingsFragment);
        // Privacy policy and credits open as dialogs, so the check is on the destination id and
        // not on a shown fragment type.
        select(activity, R.id.navigation_privacy_policy);
        assertEquals(R.id.navigation_privacy_policy, nav.getCurrentDestination().getId());
        select(activity, R.id.navigation_credits);
        assertEquals(R.id.navigation_credits, nav.getCurrentDestination().getId());
        select(activity, R.id.navigation_home);
        assertTrue(shownFragment(activity) instanceof HomeFragment);
    }

    @Test
    public void eachDialogShowsItsTextUnderATitledActionBarThatHidesOnClose() {
        MainActivity activity = launch().get();
        int[] items = {R.id.navigation_privacy_policy, R.id.navigation_credits};
        String[] titles = {"Privacy Policy", "Credits"};
        String[] texts = {"This app DOES NOT COLLECT ANY DATA", "Open Street Maps"};
        for (int i = 0; i < items.length; i++) {
            select(activity, items[i]);
            List<Fragment> shown = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                    .getChildFragmentManager().getFragments();
            // The dialog just opened is the last fragment that the nav host's child manager holds.
            DialogFragment dialog = (DialogFragment) shown.get(shown.size() - 1);
            ActionBar bar = activity.getSupportActionBar();

            assertTrue(((TextView) dialog.requireView().findViewById(R.id.textView)).getText().toString().contains(texts[i]));
            assertTrue(bar.isShowing());
            assertEquals(titles[i], bar.getTitle().toString());
            dialog.dismiss();
            // Dismissal and the hiding of the action bar run on the main looper, so it is idled
            // before the last check.
            idle();
            assertFalse(bar.isShowing());
        }
    }

    @Test
    public void aThemeAndLanguageChosenInSettingsAreWhatTheExploreMapGets() {
        MainActivity activity = launchExplore().get();
        select(activity, R.id.navigation_settings);
        // The theme preference is keyed "reply" and the label language "home_time_zone"; they are
        // set to TRONRENDER and ar.
        SettingsFragment settings = (SettingsFragment) shownFragment(activity);
        ((ListPreference) settings.findPreference("reply")).setValue("TRONRENDER");
        ((ListPreference) settings.findPreference("home_time_zone")).setValue("ar");

        select(activity, R.id.navigation_home);
        // Back on Explore, the map view and its VectorTileLayer may not exist yet, so the test
        // waits for both before reading the theme.
        await(() -> activity.findViewById(R.id.mapView) != null && layer(map(activity), VectorTileLayer.class) != null);

        IRenderTheme theme = layer(map(activity), VectorTileLayer.class).getTheme();
        IRenderTheme tronrender = ThemeLoader.load(VtmThemes.TRONRENDER);
        // Comparing backgrounds with both TRONRENDER and DEFAULT shows that the theme changed, not
        // just that two themes share a background.
        assertEquals(tronrender.getMapBackground(), theme.getMapBackground());
        assertNotEquals(ThemeLoader.load(VtmThemes.DEFAULT).getMapBackground(), theme.getMapBackground());
        // A tap at the map view's centre fills the places list, whose first row must carry the
        // given Arabic name among its tags.
        tap(map(activity), map(activity).getWidth() / 2f, map(activity).getHeight() / 2f);
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerViewPoiList);
        PoiListItem first = ((PoiListAdapter) list.getAdapter()).getCurrentList().get(0);
        assertTrue(first.getPointOfInterest().tags.toString().contains("الجامع الأموي"));
    }
}
