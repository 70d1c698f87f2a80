/*
 * Checks that reloading a study on the demo account applies the study's minimum app version again,
 * signing in through the launcher in multi-user mode.
 */
package com.qualedex.naga;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.qualedex.naga.controller.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DemoAccountTest {

    @Test
    public void aDemoReloadChecksTheStudysMinimumVersionAgain() throws Exception {
        MainActivity main = AppJobs.signInToMain(AppJobs.launch(false));
        AppJobs.openStudy(main);

        // The study asks for 1.0 at least: an older app is sent back to the studies once the
        // reload brings the study's configuration.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "0.9";
        main.findViewById(R.id.sidebar_reload_button).performClick();
        // Leaving the form list is what signals that the reload turned the app away; the study
        // list must then be shown again.
        AppJobs.waitFor(() -> main.findViewById(R.id.form_list_list) == null);
        assertNotNull(main.findViewById(R.id.study_list_list));
    }
}
