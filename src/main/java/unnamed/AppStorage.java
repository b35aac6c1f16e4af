/*
 * Resolved once, when the class loads, from the external storage directory at that moment.
 */
package unnamed;

import android.os.Environment;

import java.io.File;

public class AppStorage {

    /** The app's own folder on external storage. */
    public static File rootDirectory = new File(Environment.getExternalStorageDirectory(), "PhotoEditor");
}
