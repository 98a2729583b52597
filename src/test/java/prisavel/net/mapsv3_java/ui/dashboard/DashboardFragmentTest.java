/*
 * Tests the Route screen end to end: taps and searches set the start and end, the shipped graph
 * routes between them, and location fixes, permissions and settings steer the location display.
 * AsyncTask work is held on a paused executor, so graph loading and route calculation run only
 * inside settle(), which lets tests act while that work is still pending. Location comes from the
 * shadow LocationManager with GPS on and network off, and fix() and feed() deliver made-up fixes.
 * Markers, the route and the shown location are read back from the map's layers, and messages from
 * the newest snackbar or alert dialog.
 */
package prisavel.net.mapsv3_java.ui.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.lapism.searchview.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.vector.PathLayer;
import org.oscim.map.Map;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import prisavel.net.mapsv3_java.MainActivity;
import prisavel.net.mapsv3_java.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prisavel.net.mapsv3_java.MapScreens.*;

/** The Route screen's jobs (J8-J12), through MainActivity, the shipped map and graph. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
    /**
     * Two points inside the shipped map about 0.36 km apart in a straight line: 0.0020 degrees of
     * latitude is about 0.22 km, and 0.0030 degrees of longitude at this latitude about 0.28 km.
     */
    private static final GeoPoint A = new GeoPoint(33.5110, 36.3000);
    private static final GeoPoint B = new GeoPoint(33.5130, 36.3030);
    /**
     * Where the searches for "souq" and "pharm" put their markers; PHARMACY is the place that
     * OsmPoiTableTest reads.
     */
    private static final GeoPoint SOUQ = new GeoPoint(33.5112, 36.3040);
    private static final GeoPoint PHARMACY = new GeoPoint(33.5098, 36.3080);
    /**
     * Holds every AsyncTask submitted to it until runAll, so graph loading and routing stay
     * pending between steps.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Map map;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        // Set before launch, so no AsyncTask the app starts can get past the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = launchExplore();
        activity = controller.get();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS on and network off, matching the provider that fix() stamps on each location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void openRoute() {
        select(activity, R.id.navigation_dashboard);
        // The Route screen has its own map view, so the map is fetched again after the tab switch.
        map = map(activity);
    }

    /** Runs the background work (graph load, route) and what it posts back. */
    private void settle() {
        // Alternates between the main looper and the paused executor until a round runs no
        // background task, since each side can queue work for the other; the last idle delivers
        // what the final task posted.
        do {
            idle();
        } while (background.runAll() > 0);
        idle();
    }

    private boolean tapAt(GeoPoint p) {
        Point screen = new Point();
        map.viewport().toScreenPoint(p, false, screen);
        // True when a layer consumed the tap, which is how the tests tell an accepted tap from a
        // refused one.
        boolean consumed = tap(map, (float) screen.x, (float) screen.y);
        idle();
        return consumed;
    }

    private String snackbar() {
        List<TextView> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, texts);
        // The last snackbar text found in a depth-first walk of the decor view, or null when there
        // is none.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1).getText().toString();
    }

    private static void collect(View view, int id, List<TextView> found) {
        if (view.getId() == id)
            found.add((TextView) view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), id, found);
    }

    private List<GeoPoint> markers() {
        List<GeoPoint> points = new ArrayList<>();
        // Points of the first ItemizedLayer's items in list order, so index 0 is the start and
        // index 1 the end.
        for (MarkerInterface item : layer(map, ItemizedLayer.class).getItemList())
            points.add(item.getPoint());
        return points;
    }

    private static void assertNear(GeoPoint expected, GeoPoint actual) {
        // A tolerance of 1e-5 degrees is about a metre of latitude.
        assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-5);
        assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-5);
    }

    private PathLayer route() {
        return layer(map, PathLayer.class);
    }

    private Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Accuracy of 5 m, with both wall-clock and elapsed-realtime stamps set, as a real fix
        // carries them.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** A new fix from the GPS provider, a second after the last one. */
    private void feed(double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        shadowOf(locationManager).simulateLocation(fix(lat, lon));
        idle();
    }

    private SearchView start() {
        return activity.findViewById(R.id.searchView);
    }

    private SearchView end() {
        return activity.findViewById(R.id.searchViewDestination);
    }

    private void pick(SearchView field, String typed) {
        open(field);
        type(field, typed);
        RecyclerView suggestions = find(field, RecyclerView.class);
        // The place match is taken as the last suggestion row; other rows, such as My current
        // location at row 0, can come before it.
        row(suggestions, suggestions.getAdapter().getItemCount() - 1).itemView.performClick();
        idle();
    }

    private String text(SearchView field) {
        return find(field, EditText.class).getText().toString();
    }

    @Test
    public void theRouteScreenLoadsTheMapAndRefusesTapsUntilTheGraphIsReady() {
        grantLocation();
        openRoute();

        MapPosition position = map.getMapPosition();
        // The Route map opens at zoom 15 centred on latitude 33.5120 before any background work
        // has run.
        assertEquals(15, position.getZoomLevel());
        assertEquals(33.5120, position.getLatitude(), 1e-6);
        // The graph is still waiting on the paused executor, so the tap is refused with a message
        // and leaves no marker.
        assertFalse(tapAt(A));
        assertEquals("Preparation still in progress", snackbar());
        assertTrue(markers().isEmpty());

        settle();
        // Once settled, the first tap is accepted and becomes the start marker.
        assertTrue(tapAt(A));
        assertEquals(1, markers().size());
    }

    @Test
    public void aGraphThatFailsToLoadIsReportedOnTap() {
        grantLocation();
        // Without the copied graph's properties file, loading fails during settle, and the failure
        // only shows at the next tap.
        assertTrue(new File(activity.getFilesDir(), "maps/map-gh/properties").delete());
        openRoute();
        settle();

        assertFalse(tapAt(A));
        assertTrue(snackbar().startsWith("Prepare finished but routing not ready."));
    }

    @Test
    public void aMissingMapFileAlertLeadsBackToExplore() {
        // Deleting the copied map file makes the Route screen alert at once, with no background
        // work needed.
        assertTrue(new File(activity.getFilesDir(), "maps/map-gh/map.map").delete());
        openRoute();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Map file has not loaded correctly. Please switch to Explore tab and switch back here.",
                shadowOf(alert).getMessage().toString());
        // The alert's positive button takes the user back to navigation_home.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(R.id.navigation_home, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void twoTapsSetStartAndEndAndTheRouteIsDrawnWithItsDistance() {
        grantLocation();
        openRoute();
        settle();

        assertTrue(tapAt(A));
        assertTrue(tapAt(B));
        // The first tap sets the start and the second the end, and the marker order follows.
        assertEquals(2, markers().size());
        assertNear(A, markers().get(0));
        assertNear(B, markers().get(1));
        // While the route is being calculated, a further tap is refused.
        assertFalse(tapAt(A));
        assertEquals("Calculation still in progress", snackbar());

        settle();
        PathLayer path = route();
        assertNotNull(path);
        // One decimal place, as in "Distance: 1.2km"; the value must exceed 0.3 km, just under the
        // 0.36 km straight line from A to B, which no road route can undercut.
        assertTrue(snackbar(), snackbar().matches("Distance: \\d+\\.\\dkm"));
        // Stripping everything but digits and the point turns "Distance: 1.2km" into 1.2 for the
        // bound.
        assertTrue(Double.parseDouble(snackbar().replaceAll("[^0-9.]", "")) > 0.3);
    }

    /**
     * The view is destroyed during a calculation while the fragment stays (as on a back stack): the
     * result is dropped, and the new view gets the map and routes with the graph already loaded.
     */
    @Test
    public void aViewMadeAnewDropsTheOldRouteAndGetsTheMapAgain() {
        grantLocation();
        openRoute();
        settle();
        assertTrue(tapAt(A));
        assertTrue(tapAt(B));

        Fragment route = shownFragment(activity);
        // Detaching destroys the view but keeps the fragment; the settle then finishes the
        // calculation the two taps started, with no view left to draw on.
        route.getParentFragmentManager().beginTransaction().detach(route).commitNow();
        settle();
        route.getParentFragmentManager().beginTransaction().attach(route).commitNow();
        settle();
        // The attached fragment has a new map view, so the map is read again.
        map = map(activity);
        assertEquals(15, map.getMapPosition().getZoomLevel());
        assertTrue(tapAt(A));
        assertTrue(tapAt(B));
        settle();
        assertNotNull(route());
    }

    @Test
    public void anEndWithNoRoadToItReportsThatNoPathIsFound() {
        grantLocation();
        openRoute();
        settle();

        assertTrue(tapAt(A));
        // Moves the map so the far point 34.0, 37.0 is on screen; a scale of 1 << 15 is zoom 15.
        map.setMapPosition(34.0, 37.0, 1 << 15);
        assertTrue(tapAt(new GeoPoint(34.0, 37.0)));
        settle();

        // The failure is shown as a snackbar and leaves no PathLayer on the map.
        assertEquals("Error: Cannot find a path.", snackbar());
        assertNull(route());
        // The failed calculation does not lock the screen: the next tap is accepted again.
        assertTrue(tapAt(B));
    }

    @Test
    public void aSearchedStartReplacesTheTappedOneAndTheNextTapEndsTheRoute() {
        grantLocation();
        openRoute();
        settle();

        assertTrue(tapAt(A));
        // Picking a searched start replaces the tapped one, so there is still one marker, now at
        // the souq.
        pick(start(), "souq");
        assertEquals(1, markers().size());
        assertNear(SOUQ, markers().get(0));
        // A submitted text that matches no place leaves the start where it was and starts no
        // route.
        start().setText("Nowhere|at all");
        submit(start());
        assertNear(SOUQ, markers().get(0));
        assertNull(route());

        // With a start set, this tap becomes the end and the route is calculated.
        assertTrue(tapAt(B));
        settle();
        assertNotNull(route());
        assertNear(SOUQ, markers().get(0));
    }

    @Test
    public void pickingAStartAndAnEndInTheSearchFieldsRoutesAndTheNextOpeningClearsThem() {
        grantLocation();
        openRoute();
        settle();

        pick(start(), "souq");
        // Picking the end with a start already set starts the calculation, which settle runs.
        pick(end(), "pharm");
        settle();

        assertNear(SOUQ, markers().get(0));
        assertNear(PHARMACY, markers().get(1));
        assertNotNull(route());
        assertEquals("Souq Al-Hamidiyah", text(start()));
        assertEquals("Al-Sham Pharmacy", text(end()));
        // Opening the start field after a finished route empties both fields for a new search.
        open(start());
        assertEquals("", text(start()));
        assertEquals("", text(end()));
    }

    /** The shipped roads reach past every edge of the map, so its outermost places and corners route. */
    @Test
    public void placesAndCornersAtTheMapsEdgesAreRouted() {
        grantLocation();
        openRoute();
        settle();

        pick(start(), "museum");
        pick(end(), "sharqi");
        settle();
        assertNotNull(route());
        assertTrue(snackbar(), snackbar().matches("Distance: \\d+\\.\\dkm"));

        // Two opposite corners of the map, each brought on screen at zoom 17 (scale 1 << 17)
        // before its tap; both taps are accepted and a route between them follows.
        for (GeoPoint corner : new GeoPoint[]{new GeoPoint(33.5081, 36.2951), new GeoPoint(33.5159, 36.3099)}) {
            map.setMapPosition(corner.getLatitude(), corner.getLongitude(), 1 << 17);
            assertTrue(tapAt(corner));
        }
        settle();
        assertNotNull(route());
        assertTrue(snackbar(), snackbar().matches("Distance: \\d+\\.\\dkm"));
    }

    @Test
    public void anEndWithNoStartAsksForOneOrTakesTheFixInsideTheMap() {
        grantLocation();
        openRoute();
        settle();

        open(end());
        assertEquals("Please set the source location.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(markers().isEmpty());

        // Clears the recorded dialogs, so the null check below shows that no new alert appeared.
        ShadowAlertDialog.reset();
        // A fix inside the map, then a click on the location button, gives the start field a
        // current location to take.
        shadowOf(locationManager).simulateLocation(fix(33.5100, 36.3060));
        activity.findViewById(R.id.buttonLocation).performClick();
        idle();
        open(start());
        open(end());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Opening start and then end fills the start with the current location and puts the start
        // marker on the fix.
        assertEquals("My current location", text(start()));
        assertNear(new GeoPoint(33.5100, 36.3060), markers().get(0));
    }

    @Test
    public void theLocationButtonShowsTheLastFixAndAFixOutsideTheMapIsReported() {
        grantLocation();
        openRoute();
        settle();
        shadowOf(locationManager).simulateLocation(fix(33.5140, 36.2990));

        activity.findViewById(R.id.buttonLocation).performClick();
        idle();
        // The button turns the location layer on, centres the map on the last fix at zoom 17 and
        // switches its icon to outline_gps_fixed_24.
        assertTrue(layer(map, LocationTextureLayer.class).isEnabled());
        assertEquals(17, map.getMapPosition().getZoomLevel());
        assertEquals(33.5140, map.getMapPosition().getLatitude(), 1e-6);
        ImageButton button = activity.findViewById(R.id.buttonLocation);
        assertEquals(R.drawable.outline_gps_fixed_24, shadowOf(button.getDrawable()).getCreatedFromResId());

        // A fix at 33.70, 36.50 lies outside the map's area, so the next click alerts instead.
        shadowOf(locationManager).simulateLocation(fix(33.70, 36.50));
        button.performClick();
        idle();
        assertEquals("Your current position is located outside the map area.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Focusing and then unfocusing the start field is the gesture that starts location updates in
     * these tests.
     */
    private void startUpdatesFromTheStartField() {
        open(start());
        find(start(), EditText.class).clearFocus();
        idle();
    }

    private GeoPoint locationShown() {
        LocationTextureLayer layer = layer(map, LocationTextureLayer.class);
        // The location counts as shown only while the location layer is on; then the map's centre
        // is read as its position, since the map follows each fix.
        if (!layer.isEnabled())
            return null;
        MapPosition position = map.getMapPosition();
        return new GeoPoint(position.getLatitude(), position.getLongitude());
    }

    @Test
    public void continuousUpdatesMoveTheLocationStopOnPauseAndResumeOnResume() {
        grantLocation();
        openRoute();
        settle();
        startUpdatesFromTheStartField();

        feed(33.5100, 36.3000);
        assertNear(new GeoPoint(33.5100, 36.3000), locationShown());
        feed(33.5120, 36.3050);
        assertNear(new GeoPoint(33.5120, 36.3050), locationShown());

        // While paused, a new fix must not move the map.
        controller.pause();
        feed(33.5140, 36.3070);
        assertNear(new GeoPoint(33.5120, 36.3050), locationShown());

        // Resuming restarts updates, and settle runs any work the resume queued.
        controller.resume();
        settle();
        feed(33.5150, 36.3080);
        assertNear(new GeoPoint(33.5150, 36.3080), locationShown());
    }

    @Test
    public void openingTheStartFieldAgainWithNoFixTurnsUpdatesOff() {
        grantLocation();
        openRoute();
        settle();
        startUpdatesFromTheStartField();
        // A second open and close with no fix in between turns the updates off again, so the fix
        // below is not shown.
        startUpdatesFromTheStartField();

        feed(33.5100, 36.3000);
        assertNull(locationShown());
    }

    @Test
    public void theStartFieldStartsUpdatesOnlyOnceThePermissionIsGranted() {
        openRoute();
        settle();
        startUpdatesFromTheStartField();
        // Without the permission, the start field registers no location listener.
        assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());

        grantLocation();
        // 34 has to be the request code the fragment asked with, and grant result 0 is
        // PackageManager.PERMISSION_GRANTED.
        shownFragment(activity).onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        idle();
        feed(33.5100, 36.3000);
        assertNear(new GeoPoint(33.5100, 36.3000), locationShown());
    }

    @Test
    public void updatesAndTheLastFixSurviveRecreation() {
        grantLocation();
        openRoute();
        settle();
        startUpdatesFromTheStartField();
        feed(33.5100, 36.3000);

        // Recreation gives a new activity and map, and the fix fed before it must survive.
        controller.recreate();
        activity = controller.get();
        map = map(activity);
        settle();
        type(start(), "zzz");
        RecyclerView suggestions = find(start(), RecyclerView.class);
        // "zzz" matches no place, yet row 0 offers My current location, so the last fix outlived
        // the old activity.
        assertEquals("My current location", ((TextView) row(suggestions, 0).itemView.findViewById(R.id.textView_item_text)).getText().toString());
        feed(33.5130, 36.3060);
        assertNear(new GeoPoint(33.5130, 36.3060), locationShown());
    }

    @Test
    public void aDeniedPermissionOffersThisAppsSettingsAndALaterRequestExplainsFirst() {
        openRoute();
        settle();
        // Opening the Route screen without the permission asks for it.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // The system's answer: denied.
        shownFragment(activity).onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        idle();

        assertEquals(activity.getString(R.string.permission_denied_explanation), snackbar());
        // The snackbar's action opens this app's details page in the system settings.
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:net.prisavel.damascus_syria.offline.navigation", settings.getData().toString());

        // Once the system says a rationale is due, the next visit to Route shows the rationale
        // snackbar.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        select(activity, R.id.navigation_home);
        openRoute();
        assertEquals(activity.getString(R.string.permission_rationale), snackbar());
    }

    @Test
    public void decliningTheLocationSettingsTurnsUpdatesOff() {
        grantLocation();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openRoute();
        settle();
        startUpdatesFromTheStartField();
        // With GPS off, starting updates asks to change the location settings through an intent
        // sender with request code 1000.
        assertEquals(1000, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // The cancelled result goes through MainActivity.onActivityResult, which passes it on to
        // the Route fragment.
        shadowOf(activity).callOnActivityResult(1000, Activity.RESULT_CANCELED, null);
        idle();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Even with GPS back on and a pause and resume, the declined request keeps updates off.
        controller.pause().resume();
        settle();
        feed(33.5100, 36.3000);
        assertNull(locationShown());
    }

    @Test
    public void aSpokenPlaceFillsTheStartFieldAndIsSearched() {
        grantLocation();
        openRoute();
        settle();

        // The last child of the field's bar is the button that starts speech input.
        android.view.ViewGroup bar = (android.view.ViewGroup) start().getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> results = new ArrayList<>();
        results.add("Bakdash");
        // Robolectric hands the recognizer's result list back as if the user had said "Bakdash".
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        idle();

        assertEquals("Bakdash", text(start()));
        // The spoken text is searched, and its place becomes the start marker.
        assertNear(new GeoPoint(33.51105, 36.3045), markers().get(0));
    }
}
