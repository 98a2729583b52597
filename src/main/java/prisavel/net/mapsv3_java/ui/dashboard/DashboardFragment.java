/*
 * Shows an offline vector map and computes a route between a start point and an end point, which
 * the user picks by tapping the map or through two search boxes, then draws the route as a line.
 * When the view is created it opens a map file from the app's files folder, adds event, building,
 * label, marker and location layers, and loads a routing graph on a background task; isReady
 * refuses routing until that graph is present. Map taps, search submissions and the destination
 * box's opening all go through onMapTapVtm, which keeps the start and end and hands each complete
 * pair to calcPathVtm. The device position comes from the fused location client, either once
 * through the last known location or continuously through a callback, after permission and
 * settings checks, and updateUIVtm moves the map and the location marker to it. The graph outlives
 * the view and is closed only in onDestroy, while the map, tile source and theme are released in
 * onDestroyView.
 */
package prisavel.net.mapsv3_java.ui.dashboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.PointList;
import com.graphhopper.util.StopWatch;
import com.lapism.searchview.SearchAdapter;
import com.lapism.searchview.SearchItem;
import com.lapism.searchview.SearchView;

import prisavel.net.mapsv3_java.GHAsyncTask;
import prisavel.net.mapsv3_java.R;
import prisavel.net.mapsv3_java.databinding.FragmentDashboardBinding;
import prisavel.net.mapsv3_java.ui.StorageViewModel;
import prisavel.net.mapsv3_java.ui.StorageViewModelFactory;
import prisavel.net.mapsv3_java.ui.home.HomeFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapDatabase;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.utils.IOUtils;

/**
 * a {@link Fragment} subclass that shows the best route between two points
 */
public class DashboardFragment extends Fragment  {
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000; // Update frequency in milliseconds
    /**
     * Equals UPDATE_INTERVAL_IN_MILLISECONDS, so both the normal and the fastest interval are 1000
     * ms.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 1;
    /**
     * Starts true and becomes false only when the location permission is denied in
     * onRequestPermissionsResult. From then on startFusedLocationUpdatesWithPermission returns at
     * once and onResume asks no more. It is not saved in the state Bundle, so a new fragment
     * instance starts at true again.
     */
    protected boolean isUserGivenPermissionForLocationUpdates=true;
    protected static final String TAG = "location-updates-sample";
    protected static final int REQUEST_CHECK_SETTINGS = 1000;// Request code used when resolving location settings
    // Keys for storing activity state in the Bundle.
    protected final static String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    protected final static String LOCATION_KEY = "location-key";
    protected final static String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
    View rootView;
    private FloatingActionButton buttonLocation;
    private static final int TOUCH_RADIUS = 16;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34; // This is the constant that is used to identify the permission request when requesting permissions.
    // Tracks the status of the location updates request.
    protected boolean mRequestingLocationUpdates;
    private FragmentDashboardBinding binding;
    private DashboardViewModel dashboardViewModel;
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient; // Provides access to the Location Settings API.
    private LocationRequest mLocationRequest; // Stores the types of location services the client is interested in using and the accuracy requirements.
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback; // Callback for Location events.
    protected Location mCurrentLocation; // Represents a geographical location.
    protected String mLastUpdateTime; // Time when the location was updated represented as a String.
    /**
     * True from the moment initFiles begins a load until finishPrepare runs, which happens after a
     * map file error in loadMap or after the graph task posts its result.
     */
    private volatile boolean prepareInProgress = false;
    /**
     * Set in onMapTapVtm when a route calculation starts and cleared in every branch of
     * calcPathVtm's onPostExecute. While it is true, further taps and searches are refused with a
     * message, so only one route is computed at a time.
     */
    private volatile boolean shortestPathRunning = false;
    /**
     * Name of the area whose files are loaded. initFiles replaces it before any loading, and
     * loadMap and loadGraphStorage build every file path from it.
     */
    private String currentArea = "berlin";
    private String mapsFolder;
    private MapView mapView;
    /**
     * Opened in loadMap and closed in onDestroyView. Its map info bounding box decides whether a
     * location lies inside the map.
     */
    MapFileTileSource tileSource;
    /**
     * Render theme returned by setTheme in loadMap and disposed in onDestroyView.
     */
    private IRenderTheme theme;
    /**
     * Tells the shared adapter's item click which search box the picked suggestion belongs to.
     * Opening the first box sets it true and opening the second sets it false, while closing the
     * first sets it false and closing the second sets it true.
     */
    private Boolean isFirstSearchViewSelected=false ;
    /**
     * Set after a route is drawn. The next opening of either search box clears both box texts and
     * resets this flag.
     */
    private Boolean isLocationCalculated=false ;
    /**
     * Set when onMapTapVtm places a start point and cleared after a route is found. While it is
     * false, opening the destination box tries the current location as the start, or else asks the
     * user to set one.
     */
    private Boolean isSourceLocationSet=false ;
    private SearchView searchViewFirst;
    private SearchView searchViewSecond;
    /**
     * One list shared by both search boxes. Each text change clears and refills it, so suggestions
     * built for one box replace those of the other.
     */
    List<SearchItem> suggestionsList;
    SearchAdapter searchAdapter;
    private StorageViewModelFactory storageViewModelFactory;
    private StorageViewModel storageViewModel;
    private LocationTextureLayer locationLayer;
    private MarkerItem myLocationMarkerItem;
    private ItemizedLayer itemizedLayer;
    private PathLayer pathLayer;
    /**
     * Route endpoints chosen through onMapTapVtm. When only start is set, the next eligible tap or
     * destination search completes the pair. Both are nulled after a route is found.
     */
    private GeoPoint start;
    private GeoPoint end;
    /**
     * Loaded routing graph. It is assigned on the background task and kept across view recreation
     * until onDestroy, so a new view reuses it through initFiles instead of loading it again.
     * isReady uses a non-null value as its test.
     */
    private GraphHopper hopper;
    /**
     * Set at the end of a successful loadMap and cleared in onPause, so only the first onResume
     * after loading schedules the delayed location request.
     */
    protected boolean locationLockNeeded;
    Handler handler;

    public DashboardFragment() {
    }
    /**
     * Lets the outside-map alert in updateUIVtm() appear at most once per fragment instance. The
     * three-argument overload does not check it.
     */
    boolean isOutsideMapAreaAlertShown=false;
    MapDatabase mapDatabase = null;

    // this enum is used to determine the source of the invocation of the onMapTapVtm
    public enum TAPSOURCE {
        /**
         * Each value changes how onMapTapVtm treats the point. SEARCHSOURCE always sets a new
         * start, and SEARCHDESTINATION can only complete a pair, otherwise just moving the map.
         * MAPTAP does one or the other, depending on whether a start is waiting.
         */
        MAPTAP,
        SEARCHSOURCE,
        SEARCHDESTINATION
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This view model is scoped to the fragment. Its text is observed only to hide the text
        // view whenever a value arrives.
        dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);

        binding = FragmentDashboardBinding.inflate(inflater, container, false);
        rootView = binding.getRoot();

        final TextView textView = binding.textDashboard;

        dashboardViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                textView.setText(s);
                textView.setVisibility(View.GONE);
            }
        });
        return rootView;
    }
    // initialize the maps and the location update
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The storage view model is scoped to the activity, so any fragment of the same activity
        // that uses the same provider gets the same history database and point table.
        storageViewModelFactory = new StorageViewModelFactory(requireActivity().getApplicationContext());
        storageViewModel = new ViewModelProvider(requireActivity(), storageViewModelFactory).get(StorageViewModel.class);

        /* this is related to the GPS location updates (Frequent) ------------------------------------------------------------------ */
        mRequestingLocationUpdates = false;
        mLastUpdateTime = "";
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        mSettingsClient = LocationServices.getSettingsClient(requireActivity());
        // createLocationRequest must run before buildLocationSettingsRequest, which adds
        // mLocationRequest to the settings request. The callback is created first, so it exists
        // before any update is requested.
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();

        /* this is related to the location button-----------------------------------------------*/
        buttonLocation = view.findViewById(R.id.buttonLocation);
        buttonLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button asks for a one-shot last known location, checking the permission
                // first, rather than toggling continuous updates.
                startFusedLocationUpdatesWithPermission();
            }
        });
        // Runs after buttonLocation is looked up, so the restored update state shows on it. Its
        // updateUIVtm call does nothing yet because mapView is still null.
        updateValuesFromBundle(savedInstanceState);

        /* this is related to the source search_control--------------------------------------------*/
        suggestionsList = new ArrayList<>();
        searchViewFirst = view.findViewById(R.id.searchView);
        if (searchViewFirst != null) {
            searchViewFirst.setVersion(1000);
            searchViewFirst.setVersionMargins(2001);
            searchViewFirst.setTextSize(16F);
            searchViewFirst.setHint("Start location");
            searchViewFirst.setDivider(false);
            searchViewFirst.setAnimationDuration(300);
            searchViewFirst.setShadowColor(ContextCompat.getColor(requireActivity(), R.color.search_shadow_layout));
        }

        searchViewFirst.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!TextUtils.isEmpty(query)) {
                    // A picked suggestion arrives as a '|' separated string of five fields. A typed
                    // query has fewer and takes the else branch. Fields 2 and 3 are parsed as
                    // latitude and longitude, and field 4 is the label. For the current-location
                    // entry "N|n100000|52.5|13.4|My current location" this gives lat 52.5 and lon
                    // 13.4.
                    String[] str = query.split("\\|");
                    if (str.length > 4) { // handle the case that the user selects a suggestion
                        // The current-location entry is not written to the search history. Every
                        // other picked suggestion is stored under its label.
                        if (!str[4].equals("My current location")) {
                            storageViewModel.getmHistoryDatabase().addItem(new SearchItem(str[4]));
                        }
                        double lat = Double.parseDouble(str[2]);
                        double lon = Double.parseDouble(str[3]);
                        GeoPoint geoPoint = new GeoPoint(lat,lon);
                        onMapTapVtm(geoPoint,TAPSOURCE.SEARCHSOURCE);
                    } else { // when the user selects Submit
                        // Without five fields, the text before the first '|' is used as a search
                        // term against the point table.
                        String query_ = str[0];
                        if (!TextUtils.isEmpty(query_) && query_.length() > 0) {
                            Cursor mCursor = storageViewModel.getOsmPoiTable().getWordMatches(query_, null);
                            if (mCursor != null) {
                                mCursor.moveToFirst();
                                // The break ends the loop after the first row, so only that row is
                                // stored and used as the start. An empty cursor skips the loop.
                                while (!mCursor.isAfterLast()) {
                                    // add to a previous search to the SqlTable
                                    String pointLatitude = mCursor.getString(2);
                                    String pointLongitude = mCursor.getString(3);
                                    String displayName = mCursor.getString(4);
                                    Log.d("", mCursor.getString(2));
                                    storageViewModel.getmHistoryDatabase().addItem(new SearchItem(displayName));
                                    double lat = Double.parseDouble(pointLatitude);
                                    double lon = Double.parseDouble(pointLongitude);
                                    GeoPoint geoPoint = new GeoPoint(lat,lon);
                                    onMapTapVtm(geoPoint,TAPSOURCE.SEARCHSOURCE);
                                    break;
                                }
                                mCursor.close();
                            }
                            searchAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            @SuppressLint("DefaultLocale")
            @Override
            public boolean onQueryTextChange(String newText) {
                // Rebuilds the shared suggestion list on each text change. When a location is
                // known, the current-location entry goes first, in the five-field form that
                // onQueryTextSubmit parses. Each query row then becomes an item whose label is the
                // display name and whose value is type|id|lat|lon|name.
                suggestionsList.clear();
                if (mCurrentLocation!=null) {
                    suggestionsList.add(new SearchItem("My current location", "N|n100000|" + Double.toString(mCurrentLocation.getLatitude()) + "|" + Double.toString(mCurrentLocation.getLongitude())+"|" + "My current location"));
                }
                // For empty text the list is cleared but not passed to the adapter, so the adapter
                // keeps the items it had.
                if (!TextUtils.isEmpty(newText) && newText.length() > 0) {
                    Cursor mCursor = storageViewModel.getOsmPoiTable().getWordMatches(newText, null);
                    if (mCursor != null) {
                        mCursor.moveToFirst();
                        while (!mCursor.isAfterLast()) {
                            // add to a previous search to the SqlTable
                            String osmType = mCursor.getString(0);
                            String osmId = mCursor.getString(1);
                            String pointLatitude = mCursor.getString(2);
                            String pointLongitude = mCursor.getString(3);
                            String displayName = mCursor.getString(4);
                            Log.d("", mCursor.getString(2));
                            suggestionsList.add(new SearchItem(displayName, osmType + "|" + osmId + "|" + pointLatitude  + '|' + pointLongitude + '|' + displayName));
                            mCursor.moveToNext();
                        }
                        mCursor.close();
                    }
                    searchAdapter.setSuggestionsList(suggestionsList);
                    searchAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        searchViewFirst.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
            @Override
            public void onOpen() {
                // Opening the first box with no known location toggles continuous updates through
                // buttonHandlerMethod, which turns them on when they are off, so the
                // current-location suggestion can appear once a location arrives. The location
                // button stays hidden while a box is open.
                if (mCurrentLocation==null) {
                    buttonHandlerMethod();
                }
                buttonLocation.setVisibility(View.INVISIBLE);
                isFirstSearchViewSelected = true;
                if (isLocationCalculated) {
                    searchViewFirst.setText("");
                    searchViewSecond.setText("");
                    isLocationCalculated = false;
                }
            }
            @Override
            public void onClose() {
                buttonLocation.setVisibility(View.VISIBLE);
                isFirstSearchViewSelected =false;
            }
        });

        suggestionsList.add(new SearchItem("search1"));
        suggestionsList.add(new SearchItem("search2"));
        suggestionsList.add(new SearchItem("search3"));
        // The adapter gets a new ArrayList copied from the list at this point, holding the three
        // seed items. Later setSuggestionsList calls pass the shared list itself.
        searchAdapter= new SearchAdapter(requireContext(), new ArrayList<>(suggestionsList));
        searchAdapter.setOnItemClickListener(new SearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String text) {
                // change query, set and hide suggestions
                TextView textView = view.findViewById(R.id.textView_item_text);
                // If the click carries no text, the query is taken from the text shown in the
                // clicked row.
                if (TextUtils.isEmpty(text)) {
                    text = "";
                }
                if (!TextUtils.isEmpty(text)) {
                    if (isFirstSearchViewSelected) {
                        searchViewFirst.setQuery(text);
                    } else {
                        searchViewSecond.setQuery(text);
                    }
                } else {
                    if (!TextUtils.isEmpty(textView.getText().toString())) {
                        if (isFirstSearchViewSelected) {
                            searchViewFirst.setQuery(textView.getText().toString());
                        } else {
                            searchViewSecond.setQuery(textView.getText().toString());
                        }
                    }
                }
                // setText always uses the row's displayed label, so the box shows the name even
                // when the query set above came from the click text.
                text = textView.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    if (isFirstSearchViewSelected) {
                        searchViewFirst.setText(text);
                    } else {
                        searchViewSecond.setText(text);
                    }
                }
                // Hidden last: closing a view runs its onClose, which changes isFirstSearchViewSelected.
                if (isFirstSearchViewSelected) {
                    searchViewFirst.close(false);
                } else {
                    searchViewSecond.close(false);
                }
            }
        });
        searchViewFirst.setAdapter(searchAdapter);

        /* this is related to the destination search_control------------------------------------------------------*/
        searchViewSecond= view.findViewById(R.id.searchViewDestination);

        if (searchViewSecond !=null) {
            searchViewSecond.setVersion(1000);
            searchViewSecond.setVersionMargins(2001);
            searchViewSecond.setTextSize(16F);
            searchViewSecond.setHint("End location");
            searchViewSecond.setDivider(false);
            searchViewSecond.setAnimationDuration(300);
            searchViewSecond.setShadowColor(ContextCompat.getColor(requireContext(), R.color.search_shadow_layout));
        }

        searchViewSecond.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!TextUtils.isEmpty(query)) {
                    String[] str = query.split("\\|");
                    // Same parsing as the start box, but points go to onMapTapVtm as
                    // SEARCHDESTINATION, which starts a route only when a start is already
                    // waiting.
                    if (str.length > 4) {
                        if (!str[4].equals("My current location")) {
                            storageViewModel.getmHistoryDatabase().addItem(new SearchItem(str[4]));
                        }
                        double lat = Double.parseDouble(str[2]);
                        double lon = Double.parseDouble(str[3]);
                        GeoPoint geoPoint = new GeoPoint(lat,lon);
                        onMapTapVtm(geoPoint,TAPSOURCE.SEARCHDESTINATION);
                    } else {
                        String query_ = str[0];
                        if (!TextUtils.isEmpty(query_) && query_.length() > 0) {
                            Cursor mCursor = storageViewModel.getOsmPoiTable().getWordMatches(query_, null);
                            if (mCursor != null) {
                                mCursor.moveToFirst();
                                while (!mCursor.isAfterLast()) {
                                    // add to a previous search to the SqlTable
                                    String pointLatitude = mCursor.getString(2);
                                    String pointLongitude = mCursor.getString(3);
                                    String displayName = mCursor.getString(4);
                                    Log.d("", mCursor.getString(2));
                                    storageViewModel.getmHistoryDatabase().addItem(new SearchItem(displayName));
                                    double lat = Double.parseDouble(pointLatitude);
                                    double lon = Double.parseDouble(pointLongitude);
                                    GeoPoint geoPoint = new GeoPoint(lat,lon);
                                    onMapTapVtm(geoPoint,TAPSOURCE.SEARCHDESTINATION);
                                    break;
                                }
                                mCursor.close();
                            }
                            searchAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            @SuppressLint("DefaultLocale")
            @Override
            public boolean onQueryTextChange(String newText) {
                // Same rebuild as in the start box, into the same shared list and adapter.
                suggestionsList.clear();

                if (mCurrentLocation!=null ) {
                    suggestionsList.add(new SearchItem("My current location", "N|n100000|" + Double.toString(mCurrentLocation.getLatitude()) + "|" + Double.toString(mCurrentLocation.getLongitude())+"|" + "My current location"));
                }

                if (!TextUtils.isEmpty(newText) && newText.length() > 0) {
                    Cursor mCursor = storageViewModel.getOsmPoiTable().getWordMatches(newText, null);
                    if (mCursor != null) {
                        mCursor.moveToFirst();
                        while (!mCursor.isAfterLast()) {
                            // add to a previous search to the SqlTable
                            String osmType = mCursor.getString(0);
                            String osmId = mCursor.getString(1);
                            String pointLatitude = mCursor.getString(2);
                            String pointLongitude = mCursor.getString(3);
                            String displayName = mCursor.getString(4);
                            Log.d("", mCursor.getString(2));
                            suggestionsList.add(new SearchItem(displayName, osmType + "|" + osmId + "|" + pointLatitude  + '|' + pointLongitude + '|' + displayName));
                            mCursor.moveToNext();
                        }
                        mCursor.close();
                    }
                    searchAdapter.setSuggestionsList(suggestionsList);
                    searchAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        searchViewSecond.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
            @Override
            public void onOpen() {
                // Opening the destination box makes it the target of adapter clicks and, as with
                // the start box, clears both texts after a finished route.
                buttonLocation.setVisibility(View.INVISIBLE);
                isFirstSearchViewSelected = false;
                if (isLocationCalculated) {
                    searchViewFirst.setText("");
                    searchViewSecond.setText("");
                    isLocationCalculated = false;
                }
                // With no start set, the current location becomes the start when it lies inside
                // the map's bounding box. Otherwise a dialog asks for a start and, on Ok, focuses
                // the start box. Example: a location at 52.5, 13.4 inside the bounds calls
                // onMapTapVtm as SEARCHSOURCE and labels the start box "My current location".
                if (!isSourceLocationSet){
                    boolean shouldShow = true;
                    if (mapView!=null){
                        if (mCurrentLocation!=null) {
                            GeoPoint geoPoint = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                            if (tileSource!=null && tileSource.getMapInfo()!=null && tileSource.getMapInfo().boundingBox.contains(geoPoint)) {
                                onMapTapVtm(geoPoint,TAPSOURCE.SEARCHSOURCE);
                                if (searchViewFirst!=null){
                                    searchViewFirst.setText("My current location");
                                }
                                shouldShow=false;
                            }
                        }
                    }

                    if (getContext()!=null && shouldShow) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setMessage("Please set the source location.");
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        searchViewFirst.requestFocus();
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }

            @Override
            public void onClose() {
                buttonLocation.setVisibility(View.VISIBLE);
                isFirstSearchViewSelected = true;
            }
        });

        searchViewSecond.setOnMenuClickListener(new SearchView.OnMenuClickListener() {
            @Override
            public void onMenuClick() {
            }
        });
        searchViewSecond.setAdapter(searchAdapter);

        /* this is related to the maps -----------------------------------------------------------------------------------*/
        mapView= view.findViewById(R.id.mapView);
        mapView.setClickable(true);
        // Maps live under a maps folder in the app's private files directory, which is created
        // when absent. loadMap expects each area in a subfolder named area + "-gh".
        mapsFolder = requireActivity().getApplicationContext().getFilesDir() + "/maps/";
        if (!new File(mapsFolder).exists()) {
            new File(mapsFolder).mkdirs();
        }
        // Loads the area named "map", so the expected file is maps/map-gh/map.map, or map1.map in
        // the same folder when that file exists.
        initFiles("map",view);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the continuous-update flag, the last location and its time. updateValuesFromBundle
        // restores them under the same keys.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        savedInstanceState.putString(LAST_UPDATED_TIME_STRING_KEY, mLastUpdateTime);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView!=null) {
            mapView.onResume();
        }
        if (getContext() != null) { // resume location updates if user had given permission before and they are switched off
            // Continuous updates resume only if they were on and the permission holds. If the
            // permission is missing and has not been denied here before, it is requested again.
            // Nothing starts when updates were off and the permission is present.
            if (isUserGivenPermissionForLocationUpdates && mRequestingLocationUpdates && checkPermissions()) {
                startLocationUpdates();
            } else if (isUserGivenPermissionForLocationUpdates && !checkPermissions()) {
                requestPermissions();
            }
        }
        // Requests the position one second after the first resume that follows loadMap. The
        // handler is created on first use and then kept.
        if (locationLockNeeded) {
            if (handler==null){
                handler= new Handler();
            }
            handler.postDelayed(new Runnable() {
                public void run() {
                    startFusedLocationUpdatesWithPermission();
                }
            }, 1000);
        }
    }
    @Override
    public void onPause() {
        // Continuous updates are removed here, but mRequestingLocationUpdates keeps its value,
        // which lets onResume start them again.
        locationLockNeeded = false;
        stopLocationUpdates();
        mapDatabase = null;
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is destroyed before its tile source is closed, and then the view and the render
        // theme are released. The routing graph is not touched here, so it lasts until onDestroy.
        binding = null;
        System.gc();
        if (mapView != null) {
            if (mapView.map() != null) {
                mapView.map().destroy();
            }
        }
        if (tileSource != null) {
            tileSource.close();
            tileSource = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (theme != null) {
            theme.dispose();
            theme = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the routing graph, which has outlived every view of this fragment.
        if (hopper != null) {
            hopper.close();
        }
        hopper = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // REQUEST_CHECK_SETTINGS results come from the resolution dialog started in
        // startFusedLocationUpdates or startLocationUpdates. A refusal turns continuous updates
        // off, while an acceptance only logs, so updates are not restarted from here.
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        mRequestingLocationUpdates = false;
                        updateUIVtm();
                        break;
                }
                break;
            // Request code 4000 carries speech recognition results. The first recognized phrase
            // becomes both the query and the text of the start box.
            case 4000: { // this is used to return the result of the speech to text
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> result = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (result != null) {
                        if (result.size() > 0) {
                            String query = result.get(0);
                            if (!TextUtils.isEmpty(query)) {
                                searchViewFirst.setQuery(query);
                                searchViewFirst.setText(query);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns true if hopper is loaded and ready to be used.
     */
    boolean isReady() {
        // only return true if already loaded
        if (hopper != null)return true;
        if (prepareInProgress) {
            logUser("Preparation still in progress");
            return false;
        }
        logUser("Prepare finished but routing not ready. "+ "This happens when there was an error while loading the files");
        return false;
    }

    /**
     * Returns true only when the graph is already loaded, and in that case loadMap sets up the new
     * view's map without loading the graph again. Returns false both while a load is running and
     * when this call starts one.
     */
    private boolean initFiles(String selectedMap, View view) {
        if (hopper != null) {
            loadMap(view);
            return true;
        }
        if (prepareInProgress) {
            logUser("Preparation still in progress");
            return false;
        }
        prepareInProgress = true;
        // The area name must be set before loadMap, which derives every path from it. When the
        // graph is already loaded, the name stays as it was.
        currentArea = selectedMap;
        loadMap(view);
        return false;
    }

    /**
     * Loads the map file, sets up the map layers and starts loading the graph in the background.
     */
    void loadMap(View view) {
        // The tap receiver and the movement listener are added before the file checks, so they are
        // present even when loading stops early. Taps then reach onMapTapVtm, which refuses them
        // through isReady while no graph is loaded.
        mapView.map().layers().add(new MapEventsReceiver(mapView.map()));
        mapView.map().layers().add(new MapUpdateListener(mapView.map()));

        // For area "map" this builds maps/map-gh/map.map. When the file is missing, the dialog
        // leads back to the home destination and the preparation ends.
        String mapFilePath= mapsFolder + currentArea + "-gh/" + currentArea+".map";
        if (!new File(mapFilePath).exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setMessage("Map file has not loaded correctly. Please switch to Explore tab and switch back here.");
            builder.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Navigation.findNavController(view).navigate(R.id.action_navigation_dashboard_to_navigation_home);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            finishPrepare();
            return ;
        }
        String mapFile1Path= mapsFolder  + currentArea + "-gh/" + currentArea+"1.map";
        // The file with a trailing 1 in the same folder takes precedence. map.map itself must
        // exist, but it is used only when map1.map is absent.
        File mapFile = new File(mapFile1Path).exists() ? new File(mapFile1Path) : new File(mapFilePath);

        tileSource = new MapFileTileSource();
        tileSource.setMapFile(mapFile.getAbsolutePath());

        // On failure the method returns early. No theme, location layer or graph is set up, and
        // locationLockNeeded stays false. The preparation ends, so a later view can try again.
        TileSource.OpenResult result = tileSource.open();
        if (!result.isSuccess()) {
            String errorMessage= result.getErrorMessage();
            if (errorMessage==null){
                errorMessage ="Map loading failed. Please restart the application.";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setMessage(errorMessage);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing but close the dialog
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            finishPrepare();
            return;
        }

        // The tile language comes from the preference "home_time_zone", with "en" as the default.
        // The render theme comes from the preference "reply", and any unknown name falls back to
        // DEFAULT.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        String preferredLanguage = sharedPref.getString("home_time_zone", "en");
        tileSource.setPreferredLanguage(preferredLanguage);
        // setBaseMap returns the vector tile layer that the building and label layers below are
        // built on.
        VectorTileLayer mapLayer = mapView.map().setBaseMap(tileSource);
        if (tileSource.getMapInfo()!=null ){
            // When the map file declares a language preference, that value is written to the
            // static HomeFragment.langString.
            String mapLanguage=tileSource.getMapInfo().languagesPreference;
            if (mapLanguage!=null){
                HomeFragment.langString = mapLanguage;
            }
        }

        // Select the render theme from the preferences.
        String themeName = sharedPref.getString("reply", "DEFAULT");
        if (themeName.equals("DEFAULT")) {
            theme= mapView.map().setTheme(VtmThemes.DEFAULT);
        } else if (themeName.equals("MAPZEN")) {
            theme= mapView.map().setTheme(VtmThemes.MAPZEN);
        } else if (themeName.equals("OSMAGRAY")) {
            theme= mapView.map().setTheme(VtmThemes.OSMAGRAY);
        } else if (themeName.equals("NEWTRON")) {
            theme= mapView.map().setTheme(VtmThemes.NEWTRON);
        } else if (themeName.equals("OPENMAPTILES")) {
            theme= mapView.map().setTheme(VtmThemes.OPENMAPTILES);
        } else if (themeName.equals("OSMARENDER")) {
            theme= mapView.map().setTheme(VtmThemes.OSMARENDER);
        } else if (themeName.equals("TRONRENDER")) {
            theme= mapView.map().setTheme(VtmThemes.TRONRENDER);
        } else {
            theme= mapView.map().setTheme(VtmThemes.DEFAULT);
        }
        BuildingLayer buildingLayer = new BuildingLayer(mapView.map(), mapLayer);
        mapView.map().layers().add(buildingLayer);
        LabelLayer labelLayer = new LabelLayer(mapView.map(), mapLayer);
        mapView.map().layers().add(labelLayer);

        GeoPoint mapCenter = null;

        // Markers for the start, the end and the own location share this layer. It is created with
        // no default symbol, and each item gets its own symbol from createMarkerItem.
        itemizedLayer = new ItemizedLayer(mapView.map(), (MarkerSymbol) null);
        mapView.map().layers().add(itemizedLayer);

        // The map starts at the last location when it lies inside the map bounds, and otherwise at
        // the center of the bounds. With no map info, the map position is left unchanged.
        if (mCurrentLocation!=null){
            GeoPoint currentLocationGeoPoint = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            if (tileSource.getMapInfo()!=null && tileSource.getMapInfo().boundingBox.contains(currentLocationGeoPoint)) {
                mapCenter=currentLocationGeoPoint;
            } else if (tileSource.getMapInfo()!=null ){
                mapCenter=tileSource.getMapInfo().boundingBox.getCenterPoint();
            }

        } else if (tileSource.getMapInfo()!=null ){
            mapCenter=tileSource.getMapInfo().boundingBox.getCenterPoint();
        }

        if (mapCenter!=null){
            // 1 << 15 is a scale of 32768, which is zoom level 15. Taps and location updates use 1
            // << 17, which is zoom 17.
            mapView.map().setMapPosition(mapCenter.getLatitude(), mapCenter.getLongitude(), 1 << 15);
        }

        // The location layer is added after the marker layer and starts disabled until a location
        // inside the bounds arrives.
        loadLocationLayer(mapView.map());

        // The graph is loaded only when none exists. In that case the preparation ends in the
        // graph task's onPostExecute rather than here.
        if (hopper == null) {
            loadGraphStorage();
        }
        // show our position
        locationLockNeeded = true;
        // Setting locationLockNeeded lets the next onResume ask again after a delay. The immediate
        // request here shows the last known position once.
        startFusedLocationUpdatesWithPermission();
    }

    /**
     * Loads the graph folder area + "-gh" through GHAsyncTask and assigns hopper only after load
     * returns, so isReady stays false until the graph is complete. onPostExecute calls hasError
     * and then finishPrepare.
     */
    void loadGraphStorage() {
        new GHAsyncTask<Void, Void, Path>() {
            @Override
            protected Path saveDoInBackground(Void... v) throws Exception {
                GraphHopper tmpHopper = new GraphHopper().forMobile();
                tmpHopper.load(mapsFolder  + currentArea + "-gh");
                log("found graph " + tmpHopper.getGraphHopperStorage().toString() + ", nodes:" + tmpHopper.getGraphHopperStorage().getNodes());
                hopper = tmpHopper;
                return null;
            }

            @Override
            protected void onPostExecute(Path aVoid) {
                hasError();
                finishPrepare();
            }
        }.execute();
    }

    private void finishPrepare() {
        prepareInProgress = false;
    }

    /**
     * Replaces the single own-location marker with one at the given point, and refuses while the
     * graph isn't ready. onMapTapVtm nulls myLocationMarkerItem after clearing the layer, so an
     * item already removed is not removed again here.
     */
    protected boolean onMyLocationVtm(GeoPoint locationPressed) {
        if (!isReady())
            return false;
        if (myLocationMarkerItem != null) {
            itemizedLayer.removeItem(myLocationMarkerItem);
        }
        myLocationMarkerItem = createMarkerItem(locationPressed, R.drawable.outline_gps_fixed_24);
        itemizedLayer.addItem(myLocationMarkerItem);
        mapView.map().updateMap(true);

        return true;
    }

    private PathLayer createPathLayer(PathWrapper response) {
        // The stroke is 4 density-independent pixels converted to screen pixels, so at density 2.0
        // the line is 8 px wide. Every route point is then copied into a GeoPoint list for the
        // path layer.
        Style style = Style.builder()
                .fixed(true)
                .generalization(1)
                .strokeColor(0x9900CC33)
                .strokeWidth(4 * getResources().getDisplayMetrics().density)
                .build();
        PathLayer pathLayer = new PathLayer(mapView.map(), style);
        List<GeoPoint> geoPoints = new ArrayList<>();
        PointList pointList = response.getPoints();
        for (int i = 0; i < pointList.getSize(); i++) {
            geoPoints.add(new GeoPoint(pointList.getLatitude(i), pointList.getLongitude(i)));
        }
        pathLayer.setPoints(geoPoints);
        return pathLayer;
    }

    private MarkerItem createMarkerItem(GeoPoint p, int resource) {
        Drawable drawable = getResources().getDrawable(resource);
        Bitmap bitmap = AndroidGraphics.drawableToBitmap(drawable);
        // The anchor 0.5, 1.0 puts the bottom center of the icon on the point.
        MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, 0.5f, 1.0f);
        MarkerItem markerItem = new MarkerItem("", "", p);
        markerItem.setMarker(markerSymbol);
        return markerItem;
    }

    /**
     * Routes on the loaded graph in a background task, using the bidirectional Dijkstra algorithm
     * with turn instructions off, and times the call. An empty list of answers yields null, which
     * onPostExecute reports as no path found. The caller sets shortestPathRunning beforehand, and
     * onPostExecute clears it.
     */
    public void calcPathVtm(final double fromLat, final double fromLon, final double toLat, final double toLon) {
        log("calculating path ...");
        new AsyncTask<Void, Void, PathWrapper>() {
            float time;

            protected PathWrapper doInBackground(Void... v) {
                StopWatch sw = new StopWatch().start();
                GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).setAlgorithm("dijkstrabi");
                req.getHints().put("instructions", "false");
                GHResponse resp = hopper.route(req);
                time = sw.stop().getSeconds();
                if (resp.getAll().size() == 0) {
                    resp.addError(new Throwable());
                    return null;
                }
                return resp.getBest();
            }

            @Override
            protected void onPostExecute(PathWrapper response) {
                if (mapView == null) {
                    // The view was destroyed during the calculation, so there is nothing to draw on.
                    shortestPathRunning = false;
                    return;
                }
                // On success the path is added as a new layer and both endpoints are cleared, so
                // the next tap starts a fresh pair. On failure start and end stay set, and because
                // end is non-null, the next map tap begins a new start.
                if (response != null && !response.hasErrors()) {
                    log("from:" + fromLat + "," + fromLon + " to:" + toLat + "," + toLon
                            + " found path with distance:" + response.getDistance() / 1000f
                            + ", nodes:" + response.getPoints().getSize()
                            + ", time:" + time + " " + response.getDebugInfo());
                    // Distance is shown in km with one decimal, truncated. For example, 12345 m
                    // gives 123, which is shown as 12.3 km.
                    logUserSnackBar("Distance: " + ((int) (response.getDistance() / 100)) / 10f + "km");
                    pathLayer = createPathLayer(response);
                    mapView.map().layers().add(pathLayer);
                    mapView.map().updateMap(true);
                    // unselect the current location
                    start = null;
                    end = null;
                    // This makes the next opening of a search box clear both texts. The cleared
                    // source flag makes the destination box ask for a start again.
                    isLocationCalculated = true;
                    isSourceLocationSet=false;
                } else if (response!=null) {
                    logUser("Error:" + response.getErrors());
                }else{
                    logUser("Error: Cannot find a path.");
                }
                shortestPathRunning = false;
            }
        }.execute();
    }

    /**
     * Handles points from map taps and search boxes, refusing them while the graph isn't loaded or
     * a route is running. A waiting start plus a point that is not a source becomes the end: it
     * gets a marker and routing starts. A source point, or a map tap with no waiting start,
     * becomes a new start after the old path layer and all markers are removed. Every accepted
     * point recenters the map at zoom 17.
     */
    protected boolean onMapTapVtm(GeoPoint geoPoint, TAPSOURCE tapsource) {
            if (!isReady())
                return false;

            if (shortestPathRunning) {
                logUser("Calculation still in progress");
                return false;
            }
            // Example: tap A with nothing set gives start A, then tap B gives end B and routes
            // from A to B, and a tap C after the route gives a new start C.
            if (start != null && end == null && tapsource!=TAPSOURCE.SEARCHSOURCE) {
                end = geoPoint;
                shortestPathRunning = true;
                // this is needed to show the end point on the map
                MarkerItem markerItemEnd = createMarkerItem(geoPoint, R.drawable.ic_my_location_red_24dp);
                itemizedLayer.addItem(markerItemEnd);
                mapView.map().updateMap(true);

                calcPathVtm(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude());
            } else if(tapsource!=TAPSOURCE.SEARCHDESTINATION) {
                start = geoPoint;
                end = null;
                // The previous route layer is taken off the map before the new start marker is
                // placed.
                mapView.map().layers().remove(pathLayer);

                // clear the itemized layer
                itemizedLayer.removeAllItems();

                // this is needed to show the start point on the map
                MarkerItem markerItemStart = createMarkerItem(start, R.drawable.ic_my_location_green_24dp);
                itemizedLayer.addItem(markerItemStart);
                mapView.map().updateMap(true);

                // The own-location marker went with all the other items, so its reference is
                // dropped.
                myLocationMarkerItem = null;
                isSourceLocationSet =true;
            }
            mapView.map().setMapPosition(geoPoint.getLatitude(), geoPoint.getLongitude(), 1 << 17);
            return true;
    }

    /**
     * Called after each continuous location update and after settings or state changes. Inside the
     * map bounds it enables the location layer, places it with the reading's accuracy and centers
     * the map at zoom 17, and outside the bounds it shows the outside-map alert once. It does
     * nothing before loadMap sets mapView and tileSource, or while no location is known.
     */
    private void updateUIVtm() {
        if (mapView!=null && mCurrentLocation!=null) {
            GeoPoint currentLocation = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            if (tileSource!=null  && tileSource.getMapInfo()!=null ) {
                if ( tileSource.getMapInfo().boundingBox.contains(currentLocation)) {
                    locationLayer.setEnabled(true);
                    locationLayer.setPosition(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), mCurrentLocation.getAccuracy());
                    mapView.map().setMapPosition(currentLocation.getLatitude(), currentLocation.getLongitude(), 1 << 17);
                } else {
                    if (!isOutsideMapAreaAlertShown && getContext() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setMessage("Your current position is located outside the map area.");
                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing but close the dialog
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    // The flag is set even when no context was available to show the dialog, so
                    // the alert stays skipped for the rest of the fragment's life.
                    isOutsideMapAreaAlertShown = true;
                }
            }
        }
        return;
    }

    /**
     * Variant used for the one-shot last location. It also switches the button to the fixed icon,
     * zooms to 1 << defaultZoom and shows the outside alert on every call. The bounds test uses
     * location while the layer is placed from mCurrentLocation, so the caller assigns the location
     * to mCurrentLocation first, as getFusedLocation does.
     */
    private void updateUIVtm(Location location, int defaultZoom, boolean centerPosition) {
        if (mapView!=null && location!=null) {
            GeoPoint currentLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
            if (tileSource!=null ) {
                if ( tileSource.getMapInfo()!=null && tileSource.getMapInfo().boundingBox.contains(currentLocation)) {
                    buttonLocation.setImageResource(R.drawable.outline_gps_fixed_24);
                    locationLayer.setEnabled(true);
                    locationLayer.setPosition(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), mCurrentLocation.getAccuracy());
                    mapView.map().setMapPosition(currentLocation.getLatitude(), currentLocation.getLongitude(), 1 << defaultZoom);
                } else {
                    if (getContext() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setMessage("Your current position is located outside the map area.");
                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing but close the dialog
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }
        return;
    }

    /**
     * Shows the not-fixed icon while continuous updates are requested and the off icon otherwise.
     * The one-shot update and the map movement listener also change this icon.
     */
    private void setButtonsEnabledState() {
        // this condition means that the updating is on
        if (mRequestingLocationUpdates) {
            try{
                buttonLocation.setImageResource(R.drawable.outline_gps_not_fixed_24);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            try{
                buttonLocation.setImageResource(R.drawable.outline_gps_off_24);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * A single toggle for continuous updates. The flag is set before the start call and cleared
     * after the stop call, which does nothing while it is false. The start call waits for the
     * location permission.
     */
    private void buttonHandlerMethod(){
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates=true;
            setButtonsEnabledState();
            // Without the permission the updates start once it is granted, in
            // onRequestPermissionsResult.
            if (checkPermissions()) {
                startLocationUpdates();
            }
        } else {
            stopLocationUpdates();
            mRequestingLocationUpdates = false;
            setButtonsEnabledState();
        }
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {

        // Only fine location counts here, while getFusedLocation also accepts coarse location.
        int permissionState = ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }
    private void requestPermissions() {
        // When the system says a rationale should be shown, the request waits behind an indefinite
        // snackbar whose Ok button asks. Otherwise the system dialog is shown at once. The answer
        // arrives in onRequestPermissionsResult.
        boolean shouldProvideRationale =
                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        // this condition means that the denial was before
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            showSnackbar(R.string.permission_rationale, android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { // Request permission
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    }
            );
        } else {
            Log.i(TAG, "Requesting permission");
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission granted.
                // A grant starts continuous updates when they were requested, and otherwise a
                // one-shot last known location.
                if (mRequestingLocationUpdates) {
                    Log.i(TAG, "Permission granted, updates requested, starting location updates");
                    startLocationUpdates();
                } else {
                    startFusedLocationUpdates();
                }
            } else {// Permission denied.
                // A denial also stops further automatic requests from this fragment instance. The
                // snackbar leads to the app's settings screen.
                isUserGivenPermissionForLocationUpdates=false;
                // Notify the user via a SnackBar that they have rejected a core permission.
                // A permission might have been rejected without asking the user (device policy or
                // "Never ask again" prompts), so the SnackBar offers a way to the app settings.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) { // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", requireContext().getPackageName(), null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }
    /**
     * Gets the last known location and shows it on the map.
     * The permissions are checked at the start of the method, so the MissingPermission warning is suppressed.
     */
    @SuppressWarnings("MissingPermission")
    private void getFusedLocation() {
        // Returns without asking when neither fine nor coarse location is granted. The callers ask
        // for the permission beforehand.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            return ;
        }
        // The listener is bound to the activity, so it is dropped when the activity stops. A null
        // last location leaves the map as it is.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(requireActivity(), new OnSuccessListener<Location>() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onSuccess(Location location) { // Got last known location. In some rare situations this can be null.
                if (location!=null){
                    mCurrentLocation = location;
                    updateUIVtm(location, 17, false);
                }
            }
        });
    }
    /**
     * Entry point for a one-shot position, used by the location button, loadMap and the delayed
     * request in onResume. It stops if the permission was denied before or the fragment has no
     * context. Otherwise it either fetches the position or asks for the permission, and a grant
     * resumes the flow in onRequestPermissionsResult.
     */
    protected void startFusedLocationUpdatesWithPermission(){
        if (!isUserGivenPermissionForLocationUpdates){ // do not trouble the user with requests if he has denied it before
            return ;
        }
        if (getContext()==null) return;
        if (checkPermissions()) {
            startFusedLocationUpdates();
        } else {
            requestPermissions();
        }
    }
    /**
     * Checks the device's location settings against the high-accuracy request before reading the
     * last known location.
     */
    protected void startFusedLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(requireActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.i(TAG, "All location settings are satisfied.");
                getFusedLocation();
            }
        }).addOnFailureListener(requireActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failures are cast to ApiException to read a status code. RESOLUTION_REQUIRED
                // opens the system dialog, whose answer arrives in onActivityResult with
                // REQUEST_CHECK_SETTINGS. SETTINGS_CHANGE_UNAVAILABLE turns continuous updates
                // off, and any other code is ignored.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");
                        try { //  startResolutionForResult(), and check the result in onActivityResult().
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(requireActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                        Log.e(TAG, errorMessage);
                        mRequestingLocationUpdates = false;
                }
            }
        });
    }
    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(requireActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.i(TAG, "All location settings are satisfied.");
                // Updates are delivered on the looper of the thread running this listener. Each
                // one reaches onLocationResult in the callback built by createLocationCallback.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                updateUIVtm();
            }
        }).addOnFailureListener(requireActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");
                        try { //  startResolutionForResult(), and check the result in onActivityResult().
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(requireActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                        Log.e(TAG, errorMessage);
                        mRequestingLocationUpdates = false;
                }
                // Unlike the one-shot variant, this one refreshes the map after any failure code.
                updateUIVtm();
            }
        });
    }
    protected void stopLocationUpdates() {
        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        if (!mRequestingLocationUpdates) {
            Log.d(TAG, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }
        // Removal completes asynchronously, and the button icon is refreshed only when it
        // finishes. The flag itself is left unchanged.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback).addOnCompleteListener(requireActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                setButtonsEnabledState();
            }
        });
    }
    /**
     * Restores the values written in onSaveInstanceState, reading each key only if it is present.
     * A null Bundle, as on first creation, leaves the defaults.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        Log.i(TAG, "Updating values from bundle");
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY);
                setButtonsEnabledState();
            }
            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }
            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_STRING_KEY)) {
                mLastUpdateTime = savedInstanceState.getString(LAST_UPDATED_TIME_STRING_KEY);
            }
            updateUIVtm();
        }
    }
    /**
     * Sets up the location request. Android has two location request settings:
     * ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION. These settings control
     * the accuracy of the current location. This uses ACCESS_FINE_LOCATION.
     * <p>
     * When the ACCESS_FINE_LOCATION setting is specified, combined with a fast update
     * interval (1 second), the Fused Location Provider API returns location updates that are
     * accurate to within a few feet.
     * <p>
     * These settings are appropriate for mapping applications that show real-time location
     * updates.
     */
    private void createLocationRequest() {
        // Interval and fastest interval are both 1000 ms, so updates come at most once a second,
        // at high-accuracy priority.
        mLocationRequest = new LocationRequest();
        // Sets the desired interval for active location updates. This interval is inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS); // 1000 milliseconds
        // Sets the fastest rate for active location updates. This interval is exact, and your application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS); // 1000 milliseconds
        // What the possbile high accuracy is , but it consume lot of power,
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }/**
     * Creates a callback for receiving location events.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Keeps only the newest location of the batch, stamps the current time in the
                // default time format, and moves the map and marker there. While updates are on,
                // the map recenters at zoom 17 on every location.
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                updateUIVtm();
            }
        };
    }
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }
    private void log(String str) {
        android.util.Log.i("GH", str);
    }

    private void log(String str, Throwable t) {
        android.util.Log.i("GH", str, t);
    }
    /**
     * logUser shows a short snackbar and logUserSnackBar a long one. Both also write to the log
     * and anchor the snackbar above the location button.
     */
    private void logUser(String str) {
        log(str);
        Snackbar snackbar = Snackbar.make(rootView,str,Snackbar.LENGTH_SHORT);
        snackbar.setAnchorView(rootView.findViewById(R.id.buttonLocation));
        snackbar.show();
    }
    private void logUserSnackBar(String str) {
        log(str);
        Snackbar snackbar = Snackbar.make(rootView,str,Snackbar.LENGTH_LONG);
        snackbar.setAnchorView(rootView.findViewById(R.id.buttonLocation));
        snackbar.show();
    }
    /**
     * An indefinite snackbar with one action, used for permission messages. It stays until its
     * action is pressed or it is dismissed.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId, View.OnClickListener listener) {
        Snackbar snackbar=Snackbar.make( rootView, getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE).setAction(getString(actionStringId), listener);
        snackbar.setAnchorView(rootView.findViewById(R.id.buttonLocation));
        snackbar.show();
    }
    /**
     * Map layer that turns a tap into a geographic point through the current viewport and hands it
     * to onMapTapVtm as MAPTAP, clearing both search texts first. The result of onMapTapVtm
     * decides whether the tap is consumed.
     */
    class MapEventsReceiver extends Layer implements GestureListener {

        MapEventsReceiver(Map map) {
            super(map);
        }
        @Override
        public boolean onGesture(Gesture g, MotionEvent e) {
            if (g instanceof Gesture.Tap) {
                GeoPoint p = mMap.viewport().fromScreenPoint(e.getX(), e.getY());
                searchViewFirst.setText("");
                searchViewSecond.setText("");
                return onMapTapVtm(p, TAPSOURCE.MAPTAP);
            } else if (g instanceof Gesture.Press) {
                // Long presses and every other gesture return false, so they are not consumed
                // here.
                return false;
            }
            return false;
        }
    }
    /**
     * Switches the location button to the not-fixed icon whenever the map moves, scales, rotates
     * or tilts. Position events change nothing.
     */
    class MapUpdateListener extends Layer implements Map.UpdateListener {

        MapUpdateListener(Map map) {
            super(map);
        }

        @Override
        public void onMapEvent(Event e, MapPosition mapPosition) {
            if (e == Map.POSITION_EVENT){

            }
            else if (e == Map.MOVE_EVENT){
                buttonLocation.setImageResource(R.drawable.outline_gps_not_fixed_24);
            }
            else if (e == Map.SCALE_EVENT){
                buttonLocation.setImageResource(R.drawable.outline_gps_not_fixed_24);
            }
            else if (e == Map.ROTATE_EVENT){
                buttonLocation.setImageResource(R.drawable.outline_gps_not_fixed_24);
            }
            else if (e == Map.TILT_EVENT){
                buttonLocation.setImageResource(R.drawable.outline_gps_not_fixed_24);
            }
        }
    }

    /**
     * Decodes two SVG resources into square bitmaps of 48 times the canvas scale, such as 96 px at
     * scale 2.0: one for the heading arrow and one for the plain marker. A failed decode is only
     * printed, and that bitmap stays null.
     */
    private void loadLocationLayer(Map map) {
        int w = (int) (48 * CanvasAdapter.getScale());
        int h = (int) (48 * CanvasAdapter.getScale());
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = getResources().openRawResource(R.raw.arrow);
            bitmap = CanvasAdapter.decodeSvgBitmap(inputStream, w, h, 100);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        Bitmap bitmapArrow = bitmap;

        w = (int) (48 * CanvasAdapter.getScale());
        h = (int) (48 * CanvasAdapter.getScale());
        bitmap = null;
        try {
            inputStream = getResources().openRawResource(R.raw.marker);
            bitmap = CanvasAdapter.decodeSvgBitmap(inputStream, w, h, 100);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        Bitmap bitmapMarker = bitmap;

        locationLayer = new LocationTextureLayer(map);
        locationLayer.locationRenderer.setBitmapArrow(bitmapArrow);
        locationLayer.locationRenderer.setBitmapMarker(bitmapMarker);
        // The renderer asks this callback for the heading. The arrow turns by the current
        // location's bearing only when it has one, and otherwise the rotation is 0.
        locationLayer.locationRenderer.setCallback(new org.oscim.renderer.LocationCallback() {
            @Override
            public boolean hasRotation() {
                return mCurrentLocation != null && mCurrentLocation.hasBearing();
            }
            @Override
            public float getRotation() {
                return mCurrentLocation != null && mCurrentLocation.hasBearing() ? mCurrentLocation.getBearing() : 0;
            }
        });
        // Stays disabled until updateUIVtm places it at a location inside the map bounds.
        locationLayer.setEnabled(false);

        map.layers().add(locationLayer);
    }
}
