/*
 * Gives the Robolectric tests one vocabulary for the app: launching, stepping the main looper,
 * tapping tabs and the map, finding views and typing into search fields. Android work only runs
 * when the main looper is idled, so every action here ends with idle() before the caller checks
 * anything. await adds real sleeps for work on other threads. The finders return null where
 * nothing matches and leave the assertion to the test.
 */
package prisavel.net.mapsv3_java;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import androidx.recyclerview.widget.RecyclerView;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: drives MainActivity and its map screens as Android and a user would. */
public final class MapScreens {
    private MapScreens() {
    }

    public static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void await(BooleanSupplier condition) {
        // At most 400 rounds of 25 ms, about 10 s; each sleep gives background threads time, and
        // each idle runs what they posted.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition reached in the last round still passes.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app and waits until the Explore map has loaded. */
    public static ActivityController<MainActivity> launchExplore() {
        ActivityController<MainActivity> controller = launch();
        // text_home turning GONE is taken as the sign that the Explore map has loaded.
        await(() -> controller.get().findViewById(R.id.text_home).getVisibility() == View.GONE);
        return controller;
    }

    /** A tap on a bottom navigation item. */
    public static void select(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(item);
        // Lets the navigation that the selection started commit before the caller looks.
        idle();
    }

    /**
     * The nav host's primary navigation fragment is the screen it currently shows.
     */
    public static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public static Map map(MainActivity activity) {
        return ((MapView) activity.findViewById(R.id.mapView)).map();
    }

    public static <T extends Layer> T layer(Map map, Class<T> type) {
        // Layers are searched in map order and the first match wins; null when none matches.
        for (Layer layer : map.layers())
            if (type.isInstance(layer))
                return type.cast(layer);
        return null;
    }

    /** The first view of the given type in the tree under root, breadth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            // The root itself is checked first and children join the back of the queue, so
            // shallower views win over deeper ones.
            if (type.isInstance(view))
                return type.cast(view);
            if (view instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                    queue.add(((android.view.ViewGroup) view).getChildAt(i));
        }
        return null;
    }

    /** Binds the row at the position, as the list would show it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder is created and bound on every call, so its clicks run the handlers the
        // adapter binds without the list laying it out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Types text into a search field, key by key as far as the field can tell. */
    public static void type(View searchView, String text) {
        // setText puts the whole string in at once, so text watchers see a single change.
        find(searchView, EditText.class).setText(text);
        idle();
    }

    /** Focuses a search field, which opens it. */
    public static void open(View searchView) {
        find(searchView, EditText.class).requestFocus();
        idle();
    }

    /** The keyboard's search action on a search field. */
    public static void submit(View searchView) {
        // onEditorAction runs the field's editor action listener as the keyboard's search key
        // would.
        find(searchView, EditText.class).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** A tap on the map at the given screen point, delivered as VTM's input delivers it. */
    public static boolean tap(Map map, float x, float y) {
        // Returns whether a layer consumed the tap; the event is one pointer lifted at the point
        // with time 0, and since it never changes, copy can return itself.
        return map.handleGesture(Gesture.TAP, new MotionEvent() {
            public long getTime() { return 0; }
            public int getAction() { return ACTION_UP; }
            public float getX() { return x; }
            public float getY() { return y; }
            public float getX(int i) { return x; }
            public float getY(int i) { return y; }
            public int getPointerCount() { return 1; }
            public MotionEvent copy() { return this; }
            public void recycle() { }
        });
    }
}
