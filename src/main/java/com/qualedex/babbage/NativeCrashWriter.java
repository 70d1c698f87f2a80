package com.qualedex.babbage;

import android.util.Log;

import java.io.File;

/**
 * Communicates with Babbage native library to enable native crash capture.
 */
public final class NativeCrashWriter {
    /**
     * Native capture is initialized only when the directory exists or can be created and is
     * writable. Otherwise the error is only logged and capture stays off.
     */
    public static void setCrashDirectory(String crashDirectoryPath) {
        File crashDir = new File(crashDirectoryPath);
        if (!crashDir.exists() && !crashDir.mkdirs()) {
            Log.e("NativeCrashWriter", "Permission denied to create " + crashDir.getAbsolutePath());
        } else if (!crashDir.canWrite()) {
            Log.e("NativeCrashWriter", "Cannot write to " + crashDir.getAbsolutePath());
        } else {
            initializeNative(crashDir.getAbsolutePath());
        }
    }

    private static void initializeNative(String crashDirectoryPath) {
        // The engine is Java code now, with no native crash to capture.
    }
}
