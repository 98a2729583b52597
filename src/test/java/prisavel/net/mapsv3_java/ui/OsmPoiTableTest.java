/*
 * Checks OsmPoiTable against the places.tsv shipped in the app's assets, read through
 * Robolectric's application context.
 */
package prisavel.net.mapsv3_java.ui;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The places table that both search fields read. */
@RunWith(RobolectricTestRunner.class)
public class OsmPoiTableTest {
    private final OsmPoiTable table = new OsmPoiTable(RuntimeEnvironment.getApplication());

    @Test
    public void aMatchGivesTypeIdLatitudeLongitudeAndName() {
        // Only one shipped name contains "pharm" in any case, and the cursor comes back already on
        // that row, so fields are read without moving it; with null columns they arrive in COLUMNS
        // order.
        try (Cursor cursor = table.getWordMatches("pharm", null)) {
            assertEquals(1, cursor.getCount());
            assertEquals("N", cursor.getString(0));
            assertEquals("n108", cursor.getString(1));
            assertEquals(33.5098, Double.parseDouble(cursor.getString(2)), 1e-9);
            assertEquals(36.3080, Double.parseDouble(cursor.getString(3)), 1e-9);
            assertEquals("Al-Sham Pharmacy", cursor.getString(4));
        }
    }

    @Test
    public void noMatchGivesNull() {
        assertNull(table.getWordMatches("Eiffel", null));
    }
}
