/*
 * Robolectric tests of the first map load on the Explore screen. They check when the shipped map
 * assets are copied into files/maps/map-gh, which depends on the app version saved in shared
 * preferences. They also check what the screen shows when the map file is broken or the copy
 * fails. The helpers set up these conditions before launch: lastCopiedVersion writes the saved
 * version, and junkMapFile writes a map file that is not a map.
 */
package prisavel.net.mapsv3_java.ui.home;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import prisavel.net.mapsv3_java.BuildConfig;
import prisavel.net.mapsv3_java.Constants;
import prisavel.net.mapsv3_java.MainActivity;
import prisavel.net.mapsv3_java.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prisavel.net.mapsv3_java.MapScreens.*;

/** J2: the Explore map load, from the shipped assets to the map on screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeViewModelTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The folder the assets are copied into, which each test inspects or prepares.
     */
    private final File mapFolder = new File(context.getFilesDir(), "maps/map-gh");

    /**
     * Uses commit rather than apply, so the value is written before the activity launches and
     * reads it.
     */
    private void lastCopiedVersion(int version) {
        context.getSharedPreferences(Constants.MAIN_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putInt(Constants.LAST_MAP_UPDATED_APP_VERSION, version).commit();
    }

    private byte[] junkMapFile() throws Exception {
        // The assertion fails if the folder already exists, so each test starts with no copied
        // map.
        assertTrue(mapFolder.mkdirs());
        byte[] junk = "not a map".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(mapFolder, "map.map").toPath(), junk);
        return junk;
    }

    /**
     * Starts with no saved version, so the assets are copied. The map then opens at zoom 15 on
     * (33.5120, 36.3025), and the current version code is saved.
     */
    @Test
    public void theMapIsCopiedAndOpensOnTheCentreOfItsBoundingBox() {
        MainActivity activity = launchExplore().get();

        MapPosition position = map(activity).getMapPosition();
        assertEquals(15, position.getZoomLevel());
        assertEquals(33.5120, position.getLatitude(), 1e-6);
        assertEquals(36.3025, position.getLongitude(), 1e-6);
        assertTrue(new File(mapFolder, "map.map").isFile());
        assertTrue(new File(mapFolder, "nodes_ch_fastest_car_node").isFile());
        assertEquals(BuildConfig.VERSION_CODE, context.getSharedPreferences(Constants.MAIN_SHARED_PREF, Context.MODE_PRIVATE)
                .getInt(Constants.LAST_MAP_UPDATED_APP_VERSION, 0));
    }

    /**
     * The saved version equals the current one, so nothing is copied and the junk file stays byte
     * for byte. Opening that file raises an alert, and the map does not handle taps.
     */
    @Test
    public void aCopyForThisVersionKeepsWhatIsThereAndABrokenMapFileGivesTheAlert() throws Exception {
        byte[] junk = junkMapFile();
        lastCopiedVersion(BuildConfig.VERSION_CODE);

        MainActivity activity = launch().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertArrayEquals(junk, Files.readAllBytes(new File(mapFolder, "map.map").toPath()));
        assertTrue(new File(mapFolder, "nodes").isFile());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().length() > 0);
        assertFalse(tap(map(activity), 100, 100));
    }

    /**
     * A saved version one lower forces a new copy over the junk file. The copy must then match the
     * size of the asset, and no alert is shown.
     */
    @Test
    public void aNewerVersionCopiesTheMapAgain() throws Exception {
        junkMapFile();
        lastCopiedVersion(BuildConfig.VERSION_CODE - 1);

        launchExplore();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getAssets().open("map-gh/map.map").available(), new File(mapFolder, "map.map").length());
    }

    @Test
    public void aFailedCopyShowsItsMessageInTheStatusText() {
        // A directory named map.map makes the copy fail. The status text must then name that file
        // and stay visible.
        assertTrue(new File(mapFolder, "map.map").mkdirs());

        MainActivity activity = launch().get();
        TextView status = activity.findViewById(R.id.text_home);
        await(() -> !status.getText().toString().equals("Loading map..."));

        assertTrue(status.getText().toString(), status.getText().toString().contains("map.map"));
        assertEquals(View.VISIBLE, status.getVisibility());
    }
}
