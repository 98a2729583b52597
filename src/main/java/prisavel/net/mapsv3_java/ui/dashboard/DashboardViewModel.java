/*
 * Holds the dashboard's text, starting as "Route", and gives it out only as read-only LiveData.
 */
package prisavel.net.mapsv3_java.ui.dashboard;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DashboardViewModel extends ViewModel {
    private final MutableLiveData<String> mText = new MutableLiveData<>("Route");

    public LiveData<String> getText() {
        return mText;
    }
}
