/*
 * Holds the home screen's loading state as read-only LiveData: a status text that starts as
 * "Loading map..." and a flag that starts false. loadMap compares the stored map version with the
 * app's version code and runs an AssetCopyingTask through the TaskRunner. On success it records
 * the current version code and sets the flag true; on failure it replaces the status text with the
 * error message.
 */
package prisavel.net.mapsv3_java.ui.home;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import prisavel.net.mapsv3_java.AssetCopyingTask;
import prisavel.net.mapsv3_java.BuildConfig;
import prisavel.net.mapsv3_java.Constants;
import prisavel.net.mapsv3_java.TaskRunner;

public class HomeViewModel extends ViewModel {
    TaskRunner taskRunner = new TaskRunner();
    private MutableLiveData<String> mText;
    private MutableLiveData<Boolean> isMapLoaded;

    public HomeViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("Loading map...");
        isMapLoaded = new MutableLiveData<>();
        isMapLoaded.setValue(false);
    }

    public LiveData<String> getText() {
        return mText;
    }

    public LiveData<Boolean> getIsMapLoaded() {
        return isMapLoaded;
    }

    public void loadMap(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                Constants.MAIN_SHARED_PREF, Context.MODE_PRIVATE);
        int lastMapVersion = sharedPref.getInt(Constants.LAST_MAP_UPDATED_APP_VERSION, 0);
        // On first run the stored value defaults to 0, so 316 > 0 picks this branch with true.
        // Once 316 is saved, later launches take the else branch with false until a build raises
        // VERSION_CODE.
        if (BuildConfig.VERSION_CODE > lastMapVersion) {
            taskRunner.executeAsync(new AssetCopyingTask(context, true), new TaskRunner.Callback<Boolean>() {
                @Override
                public void onComplete(Boolean result) {
                    sharedPref.edit().putInt(Constants.LAST_MAP_UPDATED_APP_VERSION, BuildConfig.VERSION_CODE).apply();
                    // setValue requires the main thread, so this callback must be delivered there.
                    isMapLoaded.setValue(true);
                }

                @Override
                public void onError(Exception e) {
                    mText.setValue(e.getMessage());
                }
            });
        } else {
            taskRunner.executeAsync(new AssetCopyingTask(context, false), new TaskRunner.Callback<Boolean>() {
                @Override
                public void onComplete(Boolean result) {
                    sharedPref.edit().putInt(Constants.LAST_MAP_UPDATED_APP_VERSION, BuildConfig.VERSION_CODE).apply();
                    isMapLoaded.setValue(true);
                }

                @Override
                public void onError(Exception e) {
                    mText.setValue(e.getMessage());
                }
            });
        }
    }
}
