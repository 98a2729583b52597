/*
 * Runs each callable on a background thread and hands its result, or the Exception it threw, to
 * the callback on the main looper.
 */
package prisavel.net.mapsv3_java;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a callable off the main thread and reports its result, or its exception, on the main
 * thread.
 */
public class TaskRunner {
    /**
     * One thread for all calls, so callables run one at a time in the order executeAsync received
     * them.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback<R> {
        void onComplete(R result);

        void onError(Exception e);
    }

    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            try {
                R result = callable.call();
                handler.post(() -> callback.onComplete(result));
            } catch (Exception e) {
                // Only Exceptions are caught here; an Error from the callable reaches neither
                // callback.
                handler.post(() -> callback.onError(e));
            }
        });
    }
}
