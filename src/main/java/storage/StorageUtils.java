package storage;

import android.content.Context;

import java.io.File;

import app.priridor.caremother.activities.HomeActivity;

public class StorageUtils {
    /**
     * The folder of recorded transfers: HomeActivity's dataPath, created when missing.
     */
    public static File getRecordDir() {
        return created(new File(HomeActivity.dataPath));
    }

    /**
     * A folder under the app's files, created when missing.
     */
    public static File getDirectory(Context context, String relativePath) {
        return created(new File(context.getFilesDir(), relativePath));
    }

    private static File created(File dir) {
        dir.mkdirs();
        return dir;
    }
}
