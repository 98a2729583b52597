/*
 * Robolectric tests that launch MainActivity on the Explore screen and work it as a user would:
 * tapping the map, clicking list rows, typing or submitting searches, and pressing the location
 * button with a simulated GPS fix. Each test then checks the results on screen. These are the
 * single marker in the ItemizedLayer, the rows of the POI list adapter, the search history
 * database, the map position and the location layer. setUp gives every test a fresh activity and
 * its map, so no state carries over between tests. The private helpers turn what the screen shows
 * into plain values the assertions can compare.
 */
package prisavel.net.mapsv3_java.ui.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lapism.searchview.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Tag;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.map.Map;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import prisavel.net.mapsv3_java.MainActivity;
import prisavel.net.mapsv3_java.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prisavel.net.mapsv3_java.MapScreens.*;

/** The Explore screen's jobs (J3-J7), through MainActivity and the shipped map. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Where the marker must land after the Souq row or its search suggestion is picked.
     */
    private static final GeoPoint SOUQ = new GeoPoint(33.5112, 36.3040);
    /**
     * Where the marker must land after the Citadel polygon row is picked.
     */
    private static final GeoPoint CITADEL_LABEL = new GeoPoint(33.511699, 36.302);
    private MainActivity activity;
    private Map map;

    /**
     * Runs before every test, so each test starts from a new Explore screen and reads the map of
     * that same activity.
     */
    @Before
    public void setUp() {
        activity = launchExplore().get();
        map = map(activity);
    }

    /**
     * Fails unless exactly one marker exists, so a tap or pick that adds a second marker instead
     * of moving the first one is caught here.
     */
    private GeoPoint marker() {
        List<MarkerInterface> items = layer(map, ItemizedLayer.class).getItemList();
        assertEquals(1, items.size());
        return items.get(0).getPoint();
    }

    /**
     * Compares each axis to within 1e-5 degrees, which is about a metre of latitude.
     */
    private static void assertNear(GeoPoint expected, GeoPoint actual) {
        assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-5);
        assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-5);
    }

    /**
     * Reads the rows the adapter currently holds, in display order, including ad rows. The cast
     * fails if the list uses any other adapter.
     */
    private List<PoiListItem> listed() {
        RecyclerView list = activity.findViewById(R.id.recyclerViewPoiList);
        return ((PoiListAdapter) list.getAdapter()).getCurrentList();
    }

    /**
     * Ad rows become "ad" plus their id, e.g. "ad1". Other rows use the name tag of their POI, or
     * of their way when there is no POI, and give null when no name tag exists.
     */
    private static List<String> names(List<PoiListItem> items) {
        List<String> names = new ArrayList<>();
        for (PoiListItem item : items)
            names.add(item.isAd() ? "ad" + item.getAdId()
                    : name(item.getPointOfInterest() != null ? item.getPointOfInterest().tags : item.getWay().tags));
        return names;
    }

    /**
     * Returns the value of the first tag keyed "name", or null when the list has none.
     */
    private static String name(List<Tag> tags) {
        for (Tag tag : tags)
            if (tag.key.equals("name"))
                return tag.value;
        return null;
    }

    /**
     * Taps the exact middle of the map view, e.g. (240, 400) on a 480 by 800 map. It fails if the
     * tap is not handled, then idles so the work it queues has run.
     */
    private void tapCentre() {
        assertTrue(tap(map, map.getWidth() / 2f, map.getHeight() / 2f));
        idle();
    }

    /**
     * Grants the permission and enables the GPS provider before the fix is simulated. The fix
     * carries a 10 m accuracy and the current time.
     */
    private void setLastFix(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
    }

    /**
     * Idles twice, so that work queued while the first round runs also finishes before the
     * assertions.
     */
    private void pressLocationButton() {
        activity.findViewById(R.id.buttonLocation).performClick();
        idle();
        idle();
    }

    /**
     * The centre tap leaves the marker at (33.512, 36.3025), the map's opening centre. The list
     * starts with the POI and ends with the polygon that contains the point. A place outside the
     * searched area is left out.
     */
    @Test
    public void tapListsThePlacesAroundAndThePolygonsThatHoldThePoint() {
        tapCentre();

        assertNear(new GeoPoint(33.512, 36.3025), marker());
        View sheet = activity.findViewById(R.id.bottom_sheet_layout);
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        List<String> names = names(listed());
        assertEquals("Umayyad Mosque", names.get(0));
        assertTrue(names.contains("Souq Al-Hamidiyah"));
        assertEquals("Citadel of Damascus", names.get(names.size() - 1));
        assertFalse(names.contains("Al-Marjeh Garden"));
    }

    /**
     * The twelve rows are ten places plus two ads, at indices 3 and 7. No ad ever loads, so the ad
     * row hides both the ad template and the POI layout.
     */
    @Test
    public void adRowsStandAfterTheThirdAndSeventhEntriesAndHideWithoutAnAd() {
        tapCentre();

        List<String> names = names(listed());
        assertEquals(12, names.size());
        assertEquals("ad1", names.get(3));
        assertEquals("ad2", names.get(7));
        assertEquals(2, names.stream().filter(name -> name.startsWith("ad")).count());
        RecyclerView.ViewHolder adRow = row(activity.findViewById(R.id.recyclerViewPoiList), 3);
        assertEquals(View.GONE, adRow.itemView.findViewById(R.id.my_template).getVisibility());
        assertEquals(View.GONE, adRow.itemView.findViewById(R.id.poiLayout).getVisibility());
    }

    /**
     * The details text lists every tag except the name as key=value followed by a newline. Row 11,
     * the last one, is the Citadel polygon.
     */
    @Test
    public void poiAndPolygonRowsShowTheirNameAndOtherTags() {
        tapCentre();
        RecyclerView list = activity.findViewById(R.id.recyclerViewPoiList);

        View poiRow = row(list, 0).itemView;
        assertEquals("Umayyad Mosque", ((TextView) poiRow.findViewById(R.id.textViewPoiName)).getText().toString());
        assertEquals("amenity=place_of_worship\n", ((TextView) poiRow.findViewById(R.id.textViewPoiDetails)).getText().toString());
        assertEquals(View.VISIBLE, poiRow.findViewById(R.id.poiLayout).getVisibility());
        View wayRow = row(list, 11).itemView;
        assertEquals("Citadel of Damascus", ((TextView) wayRow.findViewById(R.id.textViewPoiName)).getText().toString());
        assertEquals("building=yes\nhistoric=castle\n", ((TextView) wayRow.findViewById(R.id.textViewPoiDetails)).getText().toString());
    }

    /**
     * marker() still expects a single marker after each click, so picking a row must move the
     * marker and not add one.
     */
    @Test
    public void pickingARowMovesTheMarkerToThatPlace() {
        tapCentre();
        RecyclerView list = activity.findViewById(R.id.recyclerViewPoiList);

        row(list, 1).itemView.performClick();
        assertNear(SOUQ, marker());
        row(list, 11).itemView.performClick();
        assertNear(CITADEL_LABEL, marker());
    }

    /**
     * Opens the search history database read-only, so the checks cannot change it.
     */
    private SQLiteDatabase history() {
        return SQLiteDatabase.openDatabase(activity.getDatabasePath("search_history.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Looks for an exact match in the text column. Try-with-resources closes both the cursor and
     * the database.
     */
    private boolean inHistory(String text) {
        try (SQLiteDatabase db = history(); Cursor c = db.rawQuery("SELECT 1 FROM history WHERE text = ?", new String[]{text})) {
            return c.moveToFirst();
        }
    }

    /**
     * "souq" must match exactly one suggestion. Clicking it places the marker and centres the map
     * at zoom 17. It also puts the place in the list and stores its name in the history.
     */
    @Test
    public void searchSuggestsPlacesAndAPickedOneIsMarkedListedAndRemembered() {
        SearchView search = activity.findViewById(R.id.searchView);
        type(search, "souq");
        RecyclerView suggestions = find(search, RecyclerView.class);
        assertEquals(1, suggestions.getAdapter().getItemCount());
        View suggestion = row(suggestions, 0).itemView;
        assertEquals("Souq Al-Hamidiyah", ((TextView) suggestion.findViewById(R.id.textView_item_text)).getText().toString());

        suggestion.performClick();

        assertNear(SOUQ, marker());
        MapPosition position = map.getMapPosition();
        assertEquals(17, position.getZoomLevel());
        assertEquals(SOUQ.getLatitude(), position.getLatitude(), 1e-6);
        assertTrue(names(listed()).contains("Souq Al-Hamidiyah"));
        assertTrue(inHistory("Souq Al-Hamidiyah"));
    }

    /**
     * A name that is found moves the marker and is stored in the history. A name with no match,
     * with or without a '|', leaves the marker where it was and is not stored.
     */
    @Test
    public void aSubmittedNameIsFoundAndOneWithNoMatchChangesNothing() {
        SearchView search = activity.findViewById(R.id.searchView);
        search.setText("Bakdash");
        submit(search);
        assertNear(new GeoPoint(33.51105, 36.3045), marker());
        assertTrue(inHistory("Bakdash"));

        search.setText("Nowhere at all");
        submit(search);
        assertNear(new GeoPoint(33.51105, 36.3045), marker());
        assertFalse(inHistory("Nowhere at all"));
        search.setText("Nowhere|at all");
        submit(search);
        assertNear(new GeoPoint(33.51105, 36.3045), marker());
    }

    /**
     * A fix inside the map turns the location layer on and centres the map on the fix at zoom 17.
     * The list fills and the button shows the fixed icon. Typing "bak" then gives two suggestions,
     * with "my location" first.
     */
    @Test
    public void myLocationCentresOnTheFixListsItAndOffersItInSearch() {
        setLastFix(33.5115, 36.3060);
        pressLocationButton();

        LocationTextureLayer locationLayer = layer(map, LocationTextureLayer.class);
        assertTrue(locationLayer.isEnabled());
        MapPosition position = map.getMapPosition();
        assertEquals(17, position.getZoomLevel());
        assertEquals(33.5115, position.getLatitude(), 1e-6);
        assertEquals(36.3060, position.getLongitude(), 1e-6);
        assertFalse(listed().isEmpty());
        FloatingActionButton button = activity.findViewById(R.id.buttonLocation);
        assertEquals(R.drawable.outline_gps_fixed_24, shadowOf(button.getDrawable()).getCreatedFromResId());

        SearchView search = activity.findViewById(R.id.searchView);
        type(search, "bak");
        RecyclerView suggestions = find(search, RecyclerView.class);
        assertEquals(2, suggestions.getAdapter().getItemCount());
        assertEquals("my location", ((TextView) row(suggestions, 0).itemView.findViewById(R.id.textView_item_text)).getText().toString());
    }

    /**
     * The fix at (33.60, 36.40) lies outside the map. Pressing the button twice must still show
     * only one alert, and the location layer stays off.
     */
    @Test
    public void aFixOutsideTheMapIsReportedOnce() {
        setLastFix(33.60, 36.40);
        pressLocationButton();
        pressLocationButton();

        assertEquals("Your current position is located outside the map area.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
        assertFalse(layer(map, LocationTextureLayer.class).isEnabled());
    }

    /**
     * No permission is granted here, so the click asks for it. The answer -1 is
     * PackageManager.PERMISSION_DENIED. After the denial the map position text, the layer state
     * and the icon must all be unchanged.
     */
    @Test
    public void deniedLocationPermissionChangesNothing() {
        String before = map.getMapPosition().toString();
        activity.findViewById(R.id.buttonLocation).performClick();
        idle();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        idle();

        assertFalse(layer(map, LocationTextureLayer.class).isEnabled());
        assertEquals(before, map.getMapPosition().toString());
        FloatingActionButton button = activity.findViewById(R.id.buttonLocation);
        assertEquals(R.drawable.outline_gps_not_fixed_24, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /**
     * The ad frame holds a single AdView, and no ad is ever added into it.
     */
    @Test
    public void theBannerSitsInTheAdFrameAndStaysEmpty() {
        ViewGroup frame = activity.findViewById(R.id.adFrameLayout);
        assertEquals(1, frame.getChildCount());
        assertTrue(frame.getChildAt(0) instanceof AdView);
        assertEquals(0, ((ViewGroup) frame.getChildAt(0)).getChildCount());
    }
}
