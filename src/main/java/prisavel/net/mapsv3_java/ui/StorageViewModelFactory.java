/*
 * Lets a ViewModelProvider build StorageViewModel with a Context, which the provider's default
 * factory cannot pass.
 */
package prisavel.net.mapsv3_java.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class StorageViewModelFactory implements ViewModelProvider.Factory {
    private final Context context;

    public StorageViewModelFactory(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is ignored: every request gets a StorageViewModel, so asking for another type
        // fails at the caller's cast.
        return (T) new StorageViewModel(context);
    }
}
