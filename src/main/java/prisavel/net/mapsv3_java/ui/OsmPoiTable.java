/*
 * Keeps the shipped map's named places in the SQLite database osm_poi.db and answers substring
 * searches on their names. The database is built the first time it is opened: onCreate makes the
 * table and inserts one row per places.tsv line, so the file is read once and later openings use
 * the stored rows. All columns are TEXT, so coordinates come back as strings that callers parse.
 */
package prisavel.net.mapsv3_java.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The named places of the shipped map, filled from assets/map-gh/places.tsv when first created. Its
 * columns, in order: OSM type, OSM id, latitude, longitude, name.
 */
public class OsmPoiTable extends SQLiteOpenHelper {
    private static final String TABLE = "places";
    /**
     * This order must match the field order of places.tsv, which onCreate relies on, and is the
     * column order a null columns argument returns.
     */
    private static final String[] COLUMNS = {"osm_type", "osm_id", "latitude", "longitude", "name"};
    private final Context context;

    public OsmPoiTable(Context context) {
        super(context, "osm_poi.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (osm_type TEXT, osm_id TEXT, latitude TEXT, longitude TEXT, name TEXT)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("map-gh/places.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line such as N, n108, 33.5098, 36.3080, Al-Sham Pharmacy, separated by tabs,
                // splits into five fields that go to the columns in order.
                String[] fields = line.split("\t");
                ContentValues values = new ContentValues();
                for (int i = 0; i < COLUMNS.length; i++)
                    values.put(COLUMNS[i], fields[i]);
                db.insert(TABLE, null, values);
            }
        } catch (IOException e) {
            // Thrown out of onCreate, so opening the database fails instead of leaving a table
            // without places.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the places whose name contains the query, or null when none does.
     */
    public Cursor getWordMatches(String query, String[] columns) {
        // The query "pharm" becomes the pattern "%pharm%", which matches anywhere in the name, and
        // SQLite's LIKE ignores ASCII case, so it finds "Al-Sham Pharmacy"; rows come sorted by
        // name.
        Cursor cursor = getReadableDatabase().query(TABLE, columns == null ? COLUMNS : columns,
                "name LIKE ?", new String[]{"%" + query + "%"}, null, null, "name");
        // On a match the cursor is returned already on its first row, and the caller must close
        // it.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }
}
