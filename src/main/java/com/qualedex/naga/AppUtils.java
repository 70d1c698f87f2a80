/*
 * Helpers for the app as a whole: text describing the app and babbage library versions, a check of
 * a study's minimum version against the installed app, a way to switch off system animations, and
 * a file copy. The version helpers share getPackageInfo, which returns null on failure, so each
 * caller falls back to "??" or false. Disabling animations first checks a permission, then reaches
 * hidden window-manager methods by reflection and reports any failure as false.
 */
package com.qualedex.naga;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.qualedex.babbage.Babbage;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.StudyConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppUtils {
    public static String describeApp(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);

        // Builds the app name, the version name and, in parentheses, the version code joined by a
        // hyphen to the commit string resource; gives "??" when package info cannot be loaded.
        return packageInfo == null
                ? "??"
                : context.getString(R.string.app_epro_name)
                + " "
                + packageInfo.versionName
                + " ("
                + String.valueOf(packageInfo.versionCode)
                + "-"
                + context.getString(R.string.git_commit)
                + ")";
    }

    public static String describeBabbage(Context context) {
        // The package info only decides whether "??" is returned; otherwise the text is the
        // library name resource followed by the version reported by Babbage.
        return getPackageInfo(context) == null
                ? "??"
                : context.getString(R.string.app_babbage_name)
                + " "
                + Babbage.getLibraryVersionName();
    }

    /**
     * Determine if the version of ePRO being run is compatible with the min version defined
     * in the study.
     *
     * Returns true on a study with no defined min version, false if the package info
     * cannot be loaded.
     */
    public static boolean isStudyCompatible(Study study, Context context) {
        PackageInfo packageInfo = getPackageInfo(context);

        if (packageInfo == null) {
            return false;
        }

        String appVersion = packageInfo.versionName;

        // Looks up the configuration under a fixed app name. With no such configuration the study
        // counts as compatible; otherwise the comparison against the installed version name
        // decides. study must be non-null.
        StudyConfiguration studyConfiguration = study.getConfigurationForApp("Patient Cloud ePRO Android");
        return studyConfiguration == null || studyConfiguration.isMinVersionLessThanOrEqualToVersion(appVersion);
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks for no optional details, since callers read only versionName and
            // versionCode; a NameNotFoundException is logged and turned into null.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Util", "Failed to load package info", e);
        }

        return packageInfo;
    }

    /**
     * Attempt to disable the animations reflectively if running with the
     * android.permission.SET_ANIMATION_SCALE permission.
     *
     * @return
     *      true if the animations were successfully disabled, or false if the permission is
     *      missing or we failed to disable the animations.
     */
    public static boolean ensureAnimationsDisabled(Context context) {
        // The && short-circuits, so the reflection runs only when the permission is granted to
        // this process or its caller.
        return context.checkCallingOrSelfPermission("android.permission.SET_ANIMATION_SCALE")
                == PackageManager.PERMISSION_GRANTED && disableAnimationsReflectively();
    }

    private static boolean disableAnimationsReflectively() {
        try {
            // Obtain the IWindowManager service through ServiceManager and set every
            // animation scale it reports to zero.
            Class<?> stubClass = Class.forName("android.view.IWindowManager$Stub");
            Method asInterface = stubClass.getDeclaredMethod("asInterface", IBinder.class);
            Class<?> svcManager = Class.forName("android.os.ServiceManager");
            Method getService = svcManager.getDeclaredMethod("getService", String.class);
            Class<?> windowManager = Class.forName("android.view.IWindowManager");
            Method setAnimationScales = windowManager.getDeclaredMethod(
                    "setAnimationScales",
                    float[].class
            );
            Method getAnimationScales = windowManager.getDeclaredMethod("getAnimationScales");

            // getService is asked for the "window" binder, and asInterface wraps it in an
            // IWindowManager object on which the hidden methods are then invoked.
            Object wmService = asInterface.invoke(null, (IBinder) getService.invoke(null, "window"));
            // The current scales are read first so the array written back has as many entries as
            // the service reports, each set to 0 before writing.
            float[] scales = (float[])getAnimationScales.invoke(wmService);
            for (int i = 0; i < scales.length; i++) {
                scales[i] = 0.0f;
            }
            setAnimationScales.invoke(wmService, new Object[]{scales});

            return true;
        } catch (ClassNotFoundException e) {
            Log.w("reflectivelyDisableAnimation", "Cannot disable animations reflectively.", e);
        } catch (NoSuchMethodException e) {
            Log.w("reflectivelyDisableAnimation", "Cannot disable animations reflectively.", e);
        } catch (SecurityException e) {
            Log.w("reflectivelyDisableAnimation", "Cannot disable animations reflectively.", e);
        } catch (InvocationTargetException e) {
            Log.w("reflectivelyDisableAnimation", "Cannot disable animations reflectively.", e);
        } catch (IllegalAccessException e) {
            Log.w("reflectivelyDisableAnimation", "Cannot disable animations reflectively.", e);
        } catch (RuntimeException e) {
            Log.w("reflectivelyDisableAnimation", "Cannot disable animations reflectively.", e);
        }

        return false;
    }

    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        // Check parameters
        if (!sourceFile.exists() || !sourceFile.isFile()) {
            throw new IllegalArgumentException("Source file does not exist or is not a file: " + sourceFile);
        }
        if (!sourceFile.canRead()) {
            throw new IllegalStateException("Unable to read from source file: " + sourceFile);
        }
        // An existing destination is never overwritten. A missing source, a directory or an
        // existing destination throws IllegalArgumentException, while an unreadable source throws
        // IllegalStateException.
        if (destinationFile.exists()) {
            throw new IllegalArgumentException("Destination file already exists: " + destinationFile);
        }

        // Start copying
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
            input = new BufferedInputStream(new FileInputStream(sourceFile));
            output = new BufferedOutputStream(new FileOutputStream(destinationFile));

            // Copies in 1 KB chunks. read returns -1 only at end of input and may return fewer
            // bytes than the buffer holds, so only the bytes read are written; a 2,500-byte file
            // copies as 1024, 1024 and 452.
            byte[] buffer = new byte[1024];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }

                output.write(buffer, 0, read);
            }
            // Closed here too, so a failure of the final flush reaches the caller.
            output.close();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Ignore, don't want to mask original exception
                }
            }

            // On success this repeats the close already done in the try block; when copying fails
            // partway, this is the close that releases the output file.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // Ignore, don't want to mask original exception
                }
            }
        }
    }
}
