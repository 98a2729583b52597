/*
 * Subclasses put their work in saveDoInBackground; doInBackground catches anything it throws,
 * Errors included, and returns null in its place, so a null result means a failure or a real null
 * and only hasError tells which.
 */
package prisavel.net.mapsv3_java;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background work may throw: the exception is kept and hasError() reports it.
 */
public abstract class GHAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private Throwable error;

    protected abstract Result saveDoInBackground(Params... params) throws Exception;

    @Override
    protected Result doInBackground(Params... params) {
        try {
            return saveDoInBackground(params);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    public boolean hasError() {
        return error != null;
    }
}
