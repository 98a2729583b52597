/*
 * Hosts the app's screens in one nav host, ties the bottom navigation to its NavController and
 * passes activity results on to the fragments the host shows.
 */
package prisavel.net.mapsv3_java;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The dialogs show the action bar while open and hide it again.
        getSupportActionBar().hide();
        // The layout must hold a NavHostFragment under nav_host_fragment, or this cast fails and
        // the activity cannot start.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHostFragment.getNavController();
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // From here a bottom item opens the destination with the same id, which is how the tests
        // reach screens through setSelectedItemId.
        NavigationUI.setupWithNavController(navView, navController);
    }

    /**
     * Results of what the activity started for its fragments (location settings, speech) go on to
     * the fragments shown in the nav host.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment navHost = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Every child fragment receives every result, so each must check requestCode itself; the
        // Route tests send 1000 for the location settings.
        for (Fragment fragment : navHost.getChildFragmentManager().getFragments())
            fragment.onActivityResult(requestCode, resultCode, data);
    }
}
