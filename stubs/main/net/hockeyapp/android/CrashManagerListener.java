// Stand-in for HockeyApp's CrashManagerListener; nothing asks it anything here (see CrashManager).
package net.hockeyapp.android;

public abstract class CrashManagerListener {

    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
