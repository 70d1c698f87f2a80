// Stand-in for HockeyApp's CrashManagerListener, under the name the app's code uses; nothing asks
// it anything here (see b_2).
package net.hockeyapp.android;

public abstract class c_2 {

    /**
     * shouldAutoUploadCrashes
     */
    public boolean a() {
        return false;
    }
}
