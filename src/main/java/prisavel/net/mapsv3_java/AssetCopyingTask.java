/*
 * Copies every entry that AssetManager lists directly under the map-gh asset folder into
 * filesDir/maps/map-gh, one file each. It returns true once all are written, and any I/O failure
 * is thrown out of call instead.
 */
package prisavel.net.mapsv3_java;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Copies the map folder shipped in assets (map-gh) to <filesDir>/maps/map-gh/. Without overwrite,
 * files already there are kept as they are.
 */
public class AssetCopyingTask implements Callable<Boolean> {
    /**
     * Names both the asset folder and the target subfolder; the Route tests delete files under
     * maps/map-gh to get a missing map or graph.
     */
    static final String MAP_FOLDER = "map-gh";
    private final Context context;
    private final boolean overwrite;

    public AssetCopyingTask(Context context, boolean overwrite) {
        this.context = context;
        this.overwrite = overwrite;
    }

    @Override
    public Boolean call() throws IOException {
        AssetManager assets = context.getAssets();
        File target = new File(context.getFilesDir(), "maps/" + MAP_FOLDER);
        // mkdirs is only tried when the folder is missing, because it returns false for a folder
        // that already exists.
        if (!target.isDirectory() && !target.mkdirs())
            throw new IOException("Cannot create " + target);
        for (String name : assets.list(MAP_FOLDER)) {
            File out = new File(target, name);
            if (!overwrite && out.exists())
                continue;
            try (InputStream in = assets.open(MAP_FOLDER + "/" + name);
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    os.write(buffer, 0, n);
            }
        }
        return true;
    }
}
