/*
 * Holds both table helpers for as long as this ViewModel lives, so every screen that gets it from
 * the same owner works on the same instances.
 */
package prisavel.net.mapsv3_java.ui;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.lapism.searchview.SearchHistoryTable;

/**
 * The activity-wide storage that both map screens share: the search history and the table of
 * named places.
 */
public class StorageViewModel extends ViewModel {
    private final SearchHistoryTable mHistoryDatabase;
    private final OsmPoiTable osmPoiTable;

    /**
     * SQLiteOpenHelper opens its database lazily, so the places table is created and filled on the
     * first query, not here.
     */
    public StorageViewModel(Context context) {
        mHistoryDatabase = new SearchHistoryTable(context);
        osmPoiTable = new OsmPoiTable(context);
    }

    public SearchHistoryTable getmHistoryDatabase() {
        return mHistoryDatabase;
    }

    public OsmPoiTable getOsmPoiTable() {
        return osmPoiTable;
    }
}
