/*
 * Dialog fragment that shows a fixed credits text and shows the activity's support action bar,
 * titled Credits, while started, then hides it when stopped. The host must be an AppCompatActivity
 * with a support action bar, or the casts and calls in onStart and onStop fail.
 */
package prisavel.net.mapsv3_java;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public class CreditsFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Reuses the privacy-policy layout, and only the text set in onViewCreated differs, so that
     * layout must keep a TextView with id textView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText("Damascus Offline Map Credits \n\n\n" +
                "Open Street Maps\n\n" +
                "Graphhopper\n\n" +
                "mapsforge\n");
    }

    @Override
    public void onStart() {
        super.onStart();

        ((AppCompatActivity) this.getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle("Credits");

    }

    @Override
    public void onStop() {
        super.onStop();
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().hide();
    }

}
