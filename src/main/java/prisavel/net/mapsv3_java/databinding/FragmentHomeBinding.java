/*
 * Inflates fragment_home and gives its CoordinatorLayout root and its text_home view as fields,
 * attaching to the parent only when asked.
 */
package prisavel.net.mapsv3_java.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import prisavel.net.mapsv3_java.R;

/** View binding of fragment_home, written as the generator would write it. */
public final class FragmentHomeBinding {
    private final CoordinatorLayout rootView;
    /**
     * The tests take this view turning GONE as the sign that the Explore map has loaded.
     */
    public final TextView textHome;

    private FragmentHomeBinding(CoordinatorLayout rootView, TextView textHome) {
        this.rootView = rootView;
        this.textHome = textHome;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false still gives the root the parent's layout params, while the
        // addView below decides on attaching.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent)
            parent.addView(root);
        return new FragmentHomeBinding((CoordinatorLayout) root, root.findViewById(R.id.text_home));
    }
}
