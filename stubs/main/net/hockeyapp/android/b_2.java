// Stand-in for HockeyApp's CrashManager, under the name the app's code uses. HockeyApp is a crash
// report service that is not part of this build: nothing is registered and nothing is sent.
package net.hockeyapp.android;

import android.content.Context;

public class b_2 {

    /**
     * register: does nothing here.
     */
    public static void a(Context context, String appIdentifier, c_2 listener) {
    }
}
