/*
 * Shows an offline vector map read from a map file in the app's files folder, with a location
 * button, a search box fed by a POI table, a bottom sheet that lists the points and areas around a
 * chosen point, and a banner ad. onViewCreated wires the sheet and the location button, then asks
 * HomeViewModel to load the map and waits for its loaded flag. Once that flag is true, loadMap
 * opens the tile source, stacks the map layers, picks a theme and centres the view. It then
 * requests a location fix and sets up search, ads and the location layer. The fields mapView,
 * tileSource, itemizedLayer, mapDatabase and mCurrentLocation are shared by the tap, search and
 * location paths, and onDestroyView releases them.
 */
package prisavel.net.mapsv3_java.ui.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lapism.searchview.SearchAdapter;
import com.lapism.searchview.SearchItem;
import com.lapism.searchview.SearchView;

import prisavel.net.mapsv3_java.R;
import prisavel.net.mapsv3_java.databinding.FragmentHomeBinding;
import prisavel.net.mapsv3_java.ui.StorageViewModel;
import prisavel.net.mapsv3_java.ui.StorageViewModelFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.GeometryBuffer;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;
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
import org.oscim.map.Map;
import org.oscim.renderer.LocationCallback;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapDatabase;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.PointOfInterest;
import org.oscim.tiling.source.mapfile.Way;
import org.oscim.utils.GeoPointUtils;
import org.oscim.utils.IOUtils;

/**
 * Most fields stay null until the map has loaded, so lifecycle callbacks that touch them check for
 * null first.
 */
public class HomeFragment extends Fragment {
    private ConstraintLayout mBottomSheetLayout;
    private BottomSheetBehavior sheetBehavior;
    private MapView mapView;
    private FragmentHomeBinding binding;
    private HomeViewModel homeViewModel;
    private LocationTextureLayer locationLayer;
    /**
     * Touch radius before screen scaling; at a scale of 2 it becomes 32 pixels, used both to widen
     * the tile read and to filter POIs by screen distance.
     */
    private static final int TOUCH_RADIUS = 16;
    /**
     * Holds at most one marker at a time, because both marker helpers clear the layer before
     * adding.
     */
    private ItemizedLayer itemizedLayer;
    private IRenderTheme theme;
    private TextView textViewPoiDetails;
    private String mapsFolder;
    /**
     * Opened in loadMap and shared with the MapDatabase and the bounding-box checks; closed and
     * nulled in onDestroyView.
     */
    MapFileTileSource tileSource;
    private final String currentArea = "map";
    /**
     * Last fix from the fused provider; read by the arrow rotation callback, the "my location"
     * suggestion and updateUIVtm.
     */
    protected Location mCurrentLocation;
    private FusedLocationProviderClient fusedLocationClient;
    private FloatingActionButton buttonLocation;
    private ActivityResultLauncher<String> requestPermissionLauncher;
    private SearchView searchViewFirst;
    /**
     * Rebuilt from scratch on every query text change.
     */
    List<SearchItem> suggestionsList;
    private StorageViewModelFactory storageViewModelFactory;
    private StorageViewModel storageViewModel;
    RecyclerView recyclerViewPoiList;
    SearchAdapter searchAdapter;
    /**
     * Static, so the value taken from the map file's language preference is seen by every
     * instance.
     */
    public static String langString = "en";
    /**
     * Becomes true the first time the fix falls outside the map area, so that alert is raised at
     * most once per fragment instance.
     */
    boolean isOutsideMapAreaAlertShown = false;
    /**
     * Created lazily by the first detail lookup, reused after that, and disposed in onDestroyView.
     */
    MapDatabase mapDatabase = null;



    /**
     * The launcher is registered in the constructor because a result contract must be registered
     * before the fragment is created.
     */
    public HomeFragment() {


        // A granted permission fetches a fix right away; a denial does nothing.
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                    if (granted) {

                        updateLocation();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so its map-loaded state lasts only as long as the fragment.
        homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        // The binding is kept until onDestroyView, where it is cleared.
        binding = FragmentHomeBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //set up bottom sheet
        mBottomSheetLayout = view.findViewById(R.id.bottom_sheet_layout);
        // Disabling fit-to-contents lets the sheet stop at the half-expanded height, half the
        // parent at ratio 0.5, which every detail lookup uses.
        sheetBehavior = BottomSheetBehavior.from(mBottomSheetLayout);
        sheetBehavior.setFitToContents(false);
        sheetBehavior.setHalfExpandedRatio(0.5f);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The location button is hidden while the sheet is fully open or moving, and shown
                // again in the collapsed, half-expanded or hidden states.
                if ((newState == BottomSheetBehavior.STATE_EXPANDED) ||
                        (newState == BottomSheetBehavior.STATE_DRAGGING) ||
                        (newState == BottomSheetBehavior.STATE_SETTLING)) {
                    buttonLocation.setVisibility(View.INVISIBLE);
                } else {
                    buttonLocation.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        textViewPoiDetails = view.findViewById(R.id.textViewPoiDetails);

        // database
        storageViewModelFactory = new StorageViewModelFactory(requireActivity().getApplicationContext());
        // Scoped to the activity, so other fragments of the same activity get the same instance
        // with its history database and POI table.
        storageViewModel = new ViewModelProvider(this.requireActivity(), storageViewModelFactory).get(StorageViewModel.class);

        final TextView textView = binding.textHome;
        homeViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                textView.setText(s);
            }
        });
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());
        buttonLocation = view.findViewById(R.id.buttonLocation);
        // Starts with the not-fixed icon; updateLocation switches it to the fixed icon once a fix
        // arrives.
        buttonLocation.setImageResource(R.drawable.outline_gps_not_fixed_24);
        buttonLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the sheet first so the fix can be seen, then fetches a fix or asks for
                // permission.
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    updateLocation();
                } else {
                    requestPermissionLauncher.launch(
                            Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        });


        // All map setup waits for this flag; when it is false nothing is set up and the
        // placeholder text stays visible.
        homeViewModel.getIsMapLoaded().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {

                if (loaded) {
                    textView.setText("Map Loaded");
                    textView.setVisibility(View.GONE);
                    mapView = view.findViewById(R.id.mapView);
                    mapView.setClickable(true);
                    // The maps folder sits under the app's private files directory, and mkdirs
                    // creates any missing parents.
                    mapsFolder = requireActivity().getApplicationContext().getFilesDir() + "/maps/";
                    File folder = new File(mapsFolder);
                    if (!folder.exists()) {
                        new File(mapsFolder).mkdirs();
                    }

                    initFiles(view);
                }
            }
        });
        // Loading starts only after the observer is attached, so the loaded state is not missed.
        homeViewModel.loadMap(requireActivity().getApplicationContext());
    }


    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {


        super.onStop();

    }

    @Override
    public void onResume() {

        super.onResume();
        // mapView is null until the map has loaded, so earlier resume and pause calls are not
        // forwarded to it.
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause() {

        // The map view pauses before the fragment itself does.
        if (mapView != null)
            mapView.onPause();

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        // Resources are released in order: tile source, database, map, view and theme. Each is
        // nulled so later callbacks such as onResume skip it.
        System.gc();

        if (tileSource != null) {
            tileSource.close();
            tileSource = null;
        }

        if (mapDatabase != null) {
            mapDatabase.dispose();
            mapDatabase = null;
        }

        if (mapView != null && mapView.map() != null) {
            mapView.map().destroy();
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

    /**
     * Delegates to loadMap and always returns false.
     */
    private boolean initFiles(View view) {

        loadMap(view);
        return false;
    }

    private void loadMap(View view) {
        logUser("loading map", view);

        // The map file path is fixed: the maps folder plus "map-gh/map.map".
        String fileName = mapsFolder + "map-gh/map.map";
        File file = new File(fileName);
        tileSource = new MapFileTileSource();
        tileSource.setMapFile(file.getAbsolutePath());

        TileSource.OpenResult result = tileSource.open();
        // When the map file cannot be opened, only an alert is shown and setup stops here. Taps,
        // search, location layer and ads are never set up in that case.
        if (!result.isSuccess()) {
            String msg = result.getErrorMessage();
            if(msg==null) msg = "Map loading failed. Please restart the application.";
            // Its only button just dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setMessage(msg);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // The tap receiver is added before the base map; the update listener takes no action on
        // any event type.
        mapView.map().layers().add(new MapEventsReceiver(mapView.map()));
        mapView.map().layers().add(new MapUpdateListener(mapView.map()));

        // The label language comes from the "home_time_zone" preference, defaulting to "en". It is
        // set before the base map layer is created from this source.
        String lang = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getString("home_time_zone", "en");
        tileSource.setPreferredLanguage(lang);

        VectorTileLayer baseLayer = mapView.map().setBaseMap(tileSource);

        // Overwrites the static langString only when the map file declares a language preference.
        if (tileSource.getMapInfo() != null)
            if (tileSource.getMapInfo().languagesPreference != null)
                langString = tileSource.getMapInfo().languagesPreference;

        // The theme comes from the "reply" preference, and any unknown name falls back to DEFAULT.
        // The returned theme is kept so onDestroyView can dispose of it.
        String themeName = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getString("reply", "DEFAULT");
        if (themeName.equals("DEFAULT"))
            this.theme = mapView.map().setTheme(VtmThemes.DEFAULT);
        else if (themeName.equals("MAPZEN"))
            this.theme = mapView.map().setTheme(VtmThemes.MAPZEN);
        else if (themeName.equals("OSMAGRAY"))
            this.theme = mapView.map().setTheme(VtmThemes.OSMAGRAY);
        else if (themeName.equals("NEWTRON"))
            this.theme = mapView.map().setTheme(VtmThemes.NEWTRON);
        else if (themeName.equals("OPENMAPTILES"))
            this.theme = mapView.map().setTheme(VtmThemes.OPENMAPTILES);
        else if (themeName.equals("OSMARENDER"))
            this.theme = mapView.map().setTheme(VtmThemes.OSMARENDER);
        else if (themeName.equals("TRONRENDER"))
            this.theme = mapView.map().setTheme(VtmThemes.TRONRENDER);
        else
            this.theme = mapView.map().setTheme(VtmThemes.DEFAULT);


        // add buildings layer
        mapView.map().layers().add(new BuildingLayer(mapView.map(), baseLayer));

        // add labels layer
        mapView.map().layers().add(new LabelLayer(mapView.map(), baseLayer));

        // add marker layer
        itemizedLayer = new ItemizedLayer(mapView.map(), (MarkerSymbol) null);
        // The layer is built with no default symbol, because each item from createMarkerItem
        // carries its own symbol.
        mapView.map().layers().add(itemizedLayer);

        GeoPoint mapCenter = null;
        if (tileSource.getMapInfo() != null)
            mapCenter = tileSource.getMapInfo().boundingBox.getCenterPoint();
        if (mapCenter != null) {
            // The scale is 1 << 15 = 32768, zoom level 15, centred on the map file's bounding box;
            // without map info the initial view is left unchanged.
            mapView.map().setMapPosition(mapCenter.getLatitude(), mapCenter.getLongitude(), 1 << 15);
        }

        // The fix is fetched asynchronously, so search, ads and the location layer are set up
        // before it arrives.
        loadInitialLocation();
        loadSearch(view);
        loadLocationLayer(mapView.map(), view);

    }

    private void loadLocationLayer(Map map, View view) {
        Bitmap arrow = null;
        Bitmap marker = null;

        InputStream resourceAsStream = null;
        try {
            resourceAsStream = this.getResources().openRawResource(R.raw.arrow);
            // The SVG is decoded at 48 pixels times the screen scale, 96 by 96 at scale 2. If
            // decoding throws, the bitmap stays null, and finally still closes the stream.
            arrow = CanvasAdapter.decodeSvgBitmap(resourceAsStream, (int) (48 * CanvasAdapter.getScale()), (int) (48 * CanvasAdapter.getScale()), 100);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(resourceAsStream);
        }

        try {
            resourceAsStream = this.getResources().openRawResource(R.raw.marker);
            marker = CanvasAdapter.decodeSvgBitmap(resourceAsStream, (int) (48 * CanvasAdapter.getScale()), (int) (48 * CanvasAdapter.getScale()), 100);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(resourceAsStream);
        }

        locationLayer = new LocationTextureLayer(map);
        locationLayer.locationRenderer.setBitmapArrow(arrow);
        locationLayer.locationRenderer.setBitmapMarker(marker);

        // The arrow turns only when the fix has a bearing; otherwise the rotation is reported as
        // 0.
        locationLayer.locationRenderer.setCallback(new LocationCallback() {
            @Override
            public boolean hasRotation() {
                return mCurrentLocation != null && mCurrentLocation.hasBearing();
            }

            @Override
            public float getRotation() {
                return mCurrentLocation != null && mCurrentLocation.hasBearing() ? mCurrentLocation.getBearing() : 0;
            }
        });
        // The layer starts disabled and is turned on only by updateUIVtm for a fix inside the
        // map's bounding box.
        locationLayer.setEnabled(false);
        map.layers().add(locationLayer);

    }

    /**
     * Same permission check as the location button: fetch if granted, otherwise ask and let the
     * launcher fetch on grant.
     */
    private void loadInitialLocation() {
        // Update location
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            updateLocation();
        } else {

            requestPermissionLauncher.launch(
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * getLastLocation may return no cached fix. In that case mCurrentLocation and the icon stay as
     * they are.
     */
    private void updateLocation() {


        if (fusedLocationClient != null) {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            mCurrentLocation = location;
                            // The UI update is posted to a Handler on the current thread's looper,
                            // so it runs in a later turn of that loop.
                            new Handler().post(() -> {
                                updateUIVtm();
                                if (buttonLocation != null) {
                                    buttonLocation.setImageResource(R.drawable.outline_gps_fixed_24);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Sets up the search view, its query and open/close listeners and its suggestion adapter, then
     * starts the ad.
     */
    private void loadSearch(View view) {

        suggestionsList = new ArrayList<>();
        searchViewFirst = view.findViewById(R.id.searchView);
        if (searchViewFirst != null) {

            searchViewFirst.setVersion(1000);
            searchViewFirst.setVersionMargins(2001);
            searchViewFirst.setTextSize(16);
            searchViewFirst.setHint("Search here");
            searchViewFirst.setDivider(false);
            searchViewFirst.setAnimationDuration(300);
            searchViewFirst.setShadowColor(ContextCompat.getColor(requireActivity(), R.color.search_shadow_layout));

        }
        searchViewFirst.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // The search view closes before the query is handled, so the map and bottom sheet
                // can be seen.
                searchViewFirst.close(false);
                if (!TextUtils.isEmpty(query)) {
                    // A query of five "|" separated fields is taken as an encoded suggestion:
                    // index 2 is parsed as latitude, index 3 as longitude and index 4 is the
                    // label. For example "N|n100000|52.5|13.4|my location" centres on 52.5, 13.4
                    // and is not stored in history.
                    String[] split = query.split("\\|");
                    if (split.length > 4) {
                        // selected suggestion carries its coordinates
                        if (!split[4].equals("my location"))
                            storageViewModel.getmHistoryDatabase().addItem(new SearchItem(split[4]));
                        // Fields 2 and 3 must be numeric text, because parseDouble accepts nothing
                        // else.
                        double lat = Double.parseDouble(split[2]);
                        double lng = Double.parseDouble(split[3]);
                        GeoPoint searchedLocation = new GeoPoint(lat, lng);
                        // Zoom 17 with update_zoom true moves the map to the result at scale
                        // 131072.
                        onMapTapVtm(searchedLocation, 17, true);
                        showPoiWayDetailsOnBottomLayer(mapView.map(), searchedLocation, null);
                    } else {
                        // A plain query uses the text before any "|". Only the first matching row
                        // is used, with columns 2, 3 and 4 read as latitude, longitude and name.
                        query = split[0];
                        if (!TextUtils.isEmpty(query) && query.length() > 0) {
                            Cursor c = storageViewModel.getOsmPoiTable().getWordMatches(query, null);

                            if (c != null) {
                                c.moveToFirst();
                                if (!c.isAfterLast()) {
                                    String rawLat = c.getString(2);
                                    String rawLong = c.getString(3);
                                    String name = c.getString(4);
                                    Log.d("", c.getString(2));
                                    // The name of the matched row is stored in the search history.
                                    storageViewModel.getmHistoryDatabase().addItem(new SearchItem(name));
                                    double lat = Double.parseDouble(rawLat);
                                    double lng = Double.parseDouble(rawLong);
                                    GeoPoint searchedLocation = new GeoPoint(lat, lng);
                                    onMapTapVtm(searchedLocation, 17, true);
                                    showPoiWayDetailsOnBottomLayer(mapView.map(), searchedLocation, null);
                                }
                                c.close();
                            }
                            searchAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // When a fix is known, the "my location" entry always comes first, encoded in the
                // five-field form that submit decodes.
                suggestionsList.clear();
                if(mCurrentLocation!=null)
                    suggestionsList.add(new SearchItem("my location","N|n100000|" + Double.toString(mCurrentLocation.getLatitude()) +  "|" + Double.toString(mCurrentLocation.getLongitude())+ "|my location"));

                // For an empty query the adapter is not updated, so it keeps showing its previous
                // list.
                if (!TextUtils.isEmpty(query)&&query.length()>0) {
                    Cursor c = storageViewModel.getOsmPoiTable().getWordMatches(query, null);

                    if (c != null) {
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            String osmType = c.getString(0);
                            String osmId = c.getString(1);
                            String rawLat = c.getString(2);
                            String rawLong = c.getString(3);
                            String name = c.getString(4);
                            Log.d("", c.getString(2));
                            // The encoding is column0|column1|column2|column3|column4. Submit
                            // parses columns 2 and 3 as coordinates.
                            suggestionsList.add(new SearchItem(name, osmType+"|"+osmId+"|"+rawLat+"|"+rawLong+"|"+name));
                            c.moveToNext();
                        }
                        c.close();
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
                buttonLocation.setVisibility(View.INVISIBLE);
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            @Override
            public void onClose() {
                buttonLocation.setVisibility(View.VISIBLE);
            }
        });
        // The three placeholder entries are copied into a separate list for the adapter and stay
        // there until the first non-empty query replaces them.
        suggestionsList.add(new SearchItem("search1"));
        suggestionsList.add(new SearchItem("search2"));
        suggestionsList.add(new SearchItem("search3"));
        ArrayList<SearchItem> newItems = new ArrayList<SearchItem>(suggestionsList);
        searchAdapter = new SearchAdapter(requireContext(), newItems);
        // A click fills the query with the callback text, or with the row's own text if that is
        // empty, and then also sets the visible text to the row's text.
        searchAdapter.setOnItemClickListener(new SearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String text) {
                TextView tv = view.findViewById(R.id.textView_item_text);
                if (TextUtils.isEmpty(text))
                    text = "";
                if (!TextUtils.isEmpty(text)) {
                    searchViewFirst.setQuery(text);
                } else {
                    if (!TextUtils.isEmpty(tv.getText().toString()))
                        searchViewFirst.setQuery(tv.getText().toString());
                }

                String itemText = tv.getText().toString();
                if (!TextUtils.isEmpty(itemText)) {
                    searchViewFirst.setText(itemText);
                }
            }
        });

        searchViewFirst.setAdapter(searchAdapter);
        loadAds(view);
    }

    /**
     * The SDK is initialised without waiting for completion, and the banner is requested right
     * away. The adFrameLayout view must be a FrameLayout for the cast to succeed.
     */
    void loadAds(View view)
    {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(requireContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        View adContainer = view.findViewById(R.id.adFrameLayout);
        AdView mAdView = new AdView(requireContext());
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        ((FrameLayout)adContainer).addView(mAdView);
        mAdView.loadAd(adRequest);
    }

    /**
     * Replaces the single marker with a red location icon at p and redraws. Only when update_zoom
     * is true does it move the map, to scale 1 << zoomLevel, so 17 gives 131072.
     */
    protected boolean onMapTapVtm(GeoPoint p, int zoomLevel, boolean update_zoom) {
        // Clear marker layer.
        itemizedLayer.removeAllItems();
        itemizedLayer.addItem(createMarkerItem(p, R.drawable.ic_my_location_red_24dp));
        mapView.map().updateMap(true);

        if (update_zoom) {
            mapView.map().setMapPosition(p.getLatitude(), p.getLongitude(), (1 << zoomLevel));
        }
        return true;
    }
    /**
     * Same as onMapTapVtm, but the marker uses the given drawable resource.
     */
    protected boolean onMapTapVtmAddAdditionalItem(GeoPoint p, int zoomLevel, boolean update_zoom, int iconID) {
        // Clear marker layer.
        itemizedLayer.removeAllItems();
        itemizedLayer.addItem(createMarkerItem(p, iconID));
        mapView.map().updateMap(true);

        if (update_zoom) {
            mapView.map().setMapPosition(p.getLatitude(), p.getLongitude(), (1 << zoomLevel));
        }
        return true;
    }

    /**
     * Does nothing unless both the map view and a fix exist. It also needs the map's bounding box,
     * and without map info it returns quietly.
     */
    private void updateUIVtm() {
        if (mapView == null || mCurrentLocation == null)
            return;
        GeoPoint currentLocation = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        if (tileSource != null && tileSource.getMapInfo() != null) {
            // Inside the map area, the fix is shown with its accuracy radius, the map jumps to
            // zoom 17, and the sheet lists what lies at the fix.
            if (tileSource.getMapInfo().boundingBox.contains(
                    currentLocation)) {
                locationLayer.setEnabled(true);
                locationLayer.setPosition(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), mCurrentLocation.getAccuracy());
                mapView.map().setMapPosition(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 1 << 17);

                showPoiWayDetailsOnBottomLayer(mapView.map(), new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), null);

            } else {
                // getContext is null when the fragment is detached. The flag is still set then, so
                // the alert is skipped for good.
                if (!isOutsideMapAreaAlertShown)
                    if (getContext() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setMessage("Your current position is located outside the map area.");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                isOutsideMapAreaAlertShown = true;
            }
        }
    }


    private void log(String msg) {
        Log.i("GH", msg);
    }

    private void log(String msg, Throwable t) {
        Log.i("GH", msg, t);
    }

    private void logUser(String str, View view) {
        log(str);
    }

    /**
     * Converts p to world pixels at the current zoom and widens it by radius on every side. The
     * tile range covering that box is then read for labels. When radius is smaller than a tile, at
     * most 2 by 2 tiles are read, and a point far from tile edges reads a single tile.
     */
    private MapReadResult readMap(Map map, MapDatabase mapDatabase, float radius, GeoPoint p) {

        long mapSize = MercatorProjection.getMapSize((byte) map.getMapPosition().getZoomLevel());
        double pixelX = MercatorProjection.longitudeToPixelX(p.getLongitude(), mapSize);
        double pixelY = MercatorProjection.latitudeToPixelY(p.getLatitude(), mapSize);

        int tx1 = MercatorProjection.pixelXToTileX(pixelX - radius, (byte) map.getMapPosition().getZoomLevel());
        int tx2 = MercatorProjection.pixelXToTileX(pixelX + radius, (byte) map.getMapPosition().getZoomLevel());
        int ty1 = MercatorProjection.pixelYToTileY(pixelY - radius, (byte) map.getMapPosition().getZoomLevel());
        int ty2 = MercatorProjection.pixelYToTileY(pixelY + radius, (byte) map.getMapPosition().getZoomLevel());

        Tile upperLeft = new Tile(tx1, ty1, (byte) map.getMapPosition().getZoomLevel());
        Tile lowerRight = new Tile(tx2, ty2, (byte) map.getMapPosition().getZoomLevel());

        return mapDatabase.readLabels(upperLeft, lowerRight);
    }

    /**
     * Each POI is projected to screen space and kept only if it lies within radius of the event
     * position. With a null event every POI is kept, and each call in this class passes null.
     * Returns null rather than an empty list when there is no read result or nothing matches.
     */
    private List<PointOfInterest> getPointOfInterestsForMotionEvent(MotionEvent e, MapReadResult mapReadResult, Map map,
                                                                    float radius) {

        if (mapReadResult == null)
            return null;

        List<PointOfInterest> ret = null;
        Point tapXY = null;

        for (PointOfInterest poi : mapReadResult.pointOfInterests) {
            Point poiXY = new Point();
            map.viewport().toScreenPoint(poi.position, false, poiXY);

            if (e != null) {
                tapXY = new Point(e.getX(), e.getY());

                double dist = poiXY.distance(tapXY);
                if (dist > radius)
                    continue;
            }
            if (ret == null)
                ret = new ArrayList<>();
            ret.add(poi);
        }
        return ret;
    }

    /**
     * Keeps only polygon ways whose first ring contains the point. Returns null when there is no
     * read result or no match.
     */
    private List<Way> getWays(MapReadResult mapReadResult, GeoPoint geoPoint) {
        if (mapReadResult == null)
            return null;

        List<Way> ret = null;
        for (Way way : mapReadResult.ways) {
            if (way.geometryType == GeometryBuffer.GeometryType.POLY && GeoPointUtils.contains(way.geoPoints[0], geoPoint)) {
                if (ret == null)
                    ret = new ArrayList<Way>();
                ret.add(way);
            }
        }
        return ret;
    }

    /**
     * Lazily opens the database from the tile source, reads the tiles around geoPoint, and fills
     * the bottom-sheet list with the POIs first and then the ways.
     */
    private void showPoiWayDetailsOnBottomLayer(Map map, GeoPoint geoPoint, MotionEvent e) {
        float radius = TOUCH_RADIUS * CanvasAdapter.getScale();

        try {
            if (mapDatabase == null)
                mapDatabase = new MapDatabase(tileSource);
        } catch (Exception ex) {
            // Without a database there is nothing to list.
            ex.printStackTrace();
            // If the database cannot be created, the list and sheet are left as they were.
            return;
        }
        MapReadResult mapReadResult = readMap(map, mapDatabase, radius, geoPoint);
        List<PointOfInterest> pointOfInterests = getPointOfInterestsForMotionEvent(e, mapReadResult, map, radius);
        List<Way> ways = getWays(mapReadResult, geoPoint);

        List<PoiListItem> listItems = new ArrayList<>();

        recyclerViewPoiList = getView().findViewById(R.id.recyclerViewPoiList);
        StringBuilder builder = new StringBuilder();
        // Each time an added item brings the list to size 3 or 7, a filler row with no POI or way
        // is inserted, flagged true with index 1 or 2. With five items, for example, the rows are
        // item, item, item, filler 1, item, item. The ways loop continues the same count.
        if (pointOfInterests != null) {
            for (PointOfInterest poi : pointOfInterests) {
                listItems.add(new PoiListItem(poi, null, false, -1));
                if (listItems.size() == 3)
                    listItems.add(new PoiListItem(null, null, true, 1));
                else if (listItems.size() == 7) listItems.add(new PoiListItem(null, null, true, 2));
            }
        }

        // Ways
        if (ways != null) {
            for (Way way : ways) {
                listItems.add(new PoiListItem(null, way, false, -1));
                if (listItems.size() == 3) listItems.add(new PoiListItem(null, null, true, 1));
                else if (listItems.size() == 7) listItems.add(new PoiListItem(null, null, true, 2));

            }
        }

        // Selecting a row moves the marker to the POI position, or to the way's label position,
        // without moving the map.
        PoiListAdapter recyclerViewAdapter = new PoiListAdapter(new PoiListAdapter.OnSelectPoiListItemListener() {
            @Override
            public void onSelectPoiListItem(int position, PoiListItem listItem) {
                PointOfInterest poi = listItem.getPointOfInterest();
                Way way = listItem.getWay();
                GeoPoint locationToCenter = null;

                if (poi != null)
                    locationToCenter = poi.position;
                else if (way != null)
                    locationToCenter = way.labelPosition;

                if (locationToCenter != null)
                    onMapTapVtm(locationToCenter, 17, false);
            }
        });
        recyclerViewPoiList.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.submitList(listItems);
        // The sheet opens to half height; that state leaves the location button visible.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        if (builder.length() > 0) {
            Context context = getContext();
        }
    }

    /**
     * Anchor (0.5, 1) centres the bitmap horizontally with its bottom edge on p, so the icon's tip
     * marks the point; title and description are empty.
     */
    private MarkerItem createMarkerItem(GeoPoint p, int resource) {
        Drawable drawable = getResources().getDrawable(resource);
        Bitmap bitmap = AndroidGraphics.drawableToBitmap(drawable);
        MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, 0.5f, 1f);
        MarkerItem markerItem = new MarkerItem("", "", p);
        markerItem.setMarker(markerSymbol);
        return markerItem;
    }

    // Map events receiver
    class MapEventsReceiver extends Layer implements GestureListener {
        MapEventsReceiver(Map map) {
            super(map);
        }

        @Override
        public boolean onGesture(Gesture g, MotionEvent e) {
            if (g instanceof Gesture.Tap) {
                // The screen position is converted to geographic coordinates through the current
                // viewport before the lookup.
                GeoPoint p = mMap.viewport().fromScreenPoint(e.getX(), e.getY());
                showPoiWayDetailsOnBottomLayer(mMap, p, null);
                onMapTapVtm(p, mMap.getMapPosition().getZoomLevel(), false);

                return true;
            } else if (g instanceof Gesture.LongPress) {


            }
            return false;
        }
    }

    /**
     * Registers for map position, move, scale, rotate and tilt events, but every branch is empty.
     */
    class MapUpdateListener extends Layer implements Map.UpdateListener {
        MapUpdateListener(Map map) {
            super(map);
        }

        @Override
        public void onMapEvent(Event e, MapPosition mapPosition) {
            if (e == Map.POSITION_EVENT) {
            } else if (e == Map.MOVE_EVENT) {
            } else if (e == Map.SCALE_EVENT) {
            } else if (e == Map.ROTATE_EVENT) {
            } else if (e == Map.TILT_EVENT) {
            }
        }
    }
}
