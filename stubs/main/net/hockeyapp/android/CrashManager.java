// Stand-in for HockeyApp's CrashManager. HockeyApp is a crash report service that is not part of
// this build: nothing is registered and nothing is sent.
package net.hockeyapp.android;

import android.content.Context;

/**
 * HockeyApp's register installs its own handler for uncaught exceptions and looks for saved crash
 * reports; this one leaves the app's default handler as it was.
 */
public class CrashManager {

    /**
     * Does nothing here.
     */
    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
