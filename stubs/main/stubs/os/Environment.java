/*
 * Stand-in for the phone maker's additions to android.os.Environment: the microSD
 * ("2nd external") and OTG USB storage calls that AOSP does not have.
 * The folders come from the system properties fm.microsd.dir and fm.otg.dir.
 * A folder that exists is mounted; otherwise, or when unset, the storage is removed.
 */
package stubs.os;

import java.io.File;

public class Environment extends android.os.Environment {

    public static File get2ndExternalStorageDirectory() {
        return new File(System.getProperty("fm.microsd.dir", "/storage/extSdCard"));
    }

    public static String get2ndExternalStorageState() {
        return stateOf(get2ndExternalStorageDirectory());
    }

    public static File getOTGStorageDirectory() {
        return new File(System.getProperty("fm.otg.dir", "/storage/otg_storage"));
    }

    public static String getOTGStorageState() {
        return stateOf(getOTGStorageDirectory());
    }

    private static String stateOf(File dir) {
        return dir.isDirectory() ? MEDIA_MOUNTED : MEDIA_REMOVED;
    }
}
