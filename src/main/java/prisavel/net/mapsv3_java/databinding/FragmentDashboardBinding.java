/*
 * Inflates fragment_dashboard and keeps its CoordinatorLayout root and its text_dashboard view, so
 * callers get both without looking them up.
 */
package prisavel.net.mapsv3_java.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import prisavel.net.mapsv3_java.R;

/** View binding of fragment_dashboard, written as the generator would write it. */
public final class FragmentDashboardBinding {
    private final CoordinatorLayout rootView;
    public final TextView textDashboard;

    private FragmentDashboardBinding(CoordinatorLayout rootView, TextView textDashboard) {
        this.rootView = rootView;
        this.textDashboard = textDashboard;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static FragmentDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root gets layout params that fit it; attaching happens
        // below, and a true attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
        if (attachToParent)
            parent.addView(root);
        return new FragmentDashboardBinding((CoordinatorLayout) root, root.findViewById(R.id.text_dashboard));
    }
}
