/*
 * Reports a device as rooted when the build tags contain test-keys or when any listed su path
 * exists. It checks the tags first and stops at the first hit.
 */
package app.security;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells a rooted device by its su binaries or a build signed with test keys.
 */
public class RootChecker {

    public static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/system/bin/su", "/system/xbin/su",
            "/sbin/su", "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};

    public Context context;

    public RootChecker(Context context) {
        this.context = context;
    }

    public boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // File.exists only checks that the file is present; it does not need to be readable or
        // executable to count.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
