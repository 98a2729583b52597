/*
 * Dialog fragment that fills a shared layout with a fixed privacy-statement text and shows the
 * activity's support action bar, titled Privacy Policy, while it is started. onCreateView inflates
 * the layout, onViewCreated writes the text into its TextView, and onStart and onStop show and
 * hide the action bar as a pair, so the bar goes back to hidden when the fragment leaves the
 * screen. The host activity must be an AppCompatActivity with a support action bar, since both
 * lifecycle methods cast and dereference it without checks.
 */
package prisavel.net.mapsv3_java;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public class PrivacyPolicyFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Passes false for attachToRoot because the fragment manager adds the returned view to the
     * container itself, and attaching it here would add it twice.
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
        // The layout must contain a TextView with id textView; if it is missing, findViewById
        // returns null and setText throws.
        TextView textView = view.findViewById(R.id.textView);
        // The whole statement is one hard-coded string that uses line breaks for spacing, so any
        // change in wording needs a rebuild and is not localized through resources.
        textView.setText("Damascus Offline Map Data Usage Privacy Policy\n" +
                "Application Privacy Statement\n\n" +
                "Summary : This app DOES NOT COLLECT ANY DATA. This is an offline app.\n\n\n" +
                "This privacy statement (“Privacy Statement”) applies to the treatment of personally " +
                "identifiable information submitted by, or otherwise obtained from, you in connection " +
                "with the associated application (“Application”). The Application is provided by \"Example Games\" (and may " +
                "be provided by \"Example Games\" on behalf of a \"Example Games\" licensor or partner (“Application Partner”). " +
                "By using or otherwise accessing the Application, you acknowledge that you accept the " +
                "practices and policies outlined in this Privacy Statement.\n\n" +
                "WHAT PERSONAL INFORMATION DOES \"Example Games\" COLLECT?\n\n" +
                "This application works as an offline app. This app does not send any data to a " +
                "developer backend. All the location data collected from the app are only saved inside" +
                " the app. Thus, \"Example Games\" does not collect any data from this application. Every data collected " +
                "from user ( your location, your places search queries) are only saved inside " +
                "the application. All these data will be deleted when you uninstall the application.\n\n" +
                "APPLICATION PARTNER TREATMENT OF PERSONAL INFORMATION.\n\n" +
                "\"Example Games\" will not provide personal information to the applicable Application Partner.\n\n" +
                "WILL \"Example Games\" SHARE ANY OF THE PERSONAL INFORMATION IT RECEIVES?\n\n" +
                "\"Example Games\" will not provide any personal information it receives.\n\n" +
                "THIRD PARTY APPLICATIONS/WEBSITES.\n\n" +
                "The Application will not permit you to link to other applications or websites.\n\n" +
                "CHANGES TO THIS PRIVACY STATEMENT.\n\n" +
                "\"Example Games\" may amend this Privacy Statement from time to time. Use of information we " +
                "collect now is subject to the Privacy Statement in effect at the time such " +
                "information is used. If we make changes in the way we use personal information, " +
                "we will notify you by posting an announcement on our Site. Users are bound by any " +
                "changes to the Privacy Statement when he or she uses or otherwise accesses the " +
                "Application after such changes have been first posted.\n\n" +
                "QUESTIONS OR CONCERNS.\n\n" +
                "If you have any questions or concerns regarding privacy on our Website, please send " +
                "us a detailed message at contact@studio.example. We will make every effort to " +
                "resolve your concerns.\n\n" +
                "Effective Date: May 10, 2019");
    }

    /**
     * The action bar is shown and titled here, not in onCreateView, so that it appears only while
     * the fragment is visible; onStop undoes the show.
     */
    @Override
    public void onStart() {
        super.onStart();

        ((AppCompatActivity) this.getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle("Privacy Policy");

    }

    /**
     * Hides the bar again so that it is not left showing the Privacy Policy title after the
     * fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().hide();
    }

}
