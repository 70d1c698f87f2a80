/*
 * Checks screens reached after sign-in: the About list and its pages, the help page matching the
 * current screen, sign-out from the sidebar, and the form list no longer listening to
 * UserController once left. Each test signs in through AppJobs, builds the screens the app starts
 * from their recorded intents, and checks what the views and web views were given.
 */
package com.qualedex.naga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualedex.babbage.Babbage;
import com.qualedex.naga.controller.AboutActivity;
import com.qualedex.naga.controller.AboutSectionActivity;
import com.qualedex.naga.controller.FormListFragment;
import com.qualedex.naga.controller.HelpActivity;
import com.qualedex.naga.controller.LoginActivity;
import com.qualedex.naga.controller.MainActivity;
import com.qualedex.naga.task.UserController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class MainJobsTest {

    @Test
    public void aboutShowsTheVersionsAndThePages() throws Exception {
        MainActivity main = AppJobs.signInToMain(AppJobs.launch(false));
        main.findViewById(R.id.sidebar_about_button).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                AppJobs.started(AboutActivity.class)).setup().get();
        ListView sections = (ListView) about.findViewById(R.id.about_section_list);
        // Row 0 of the About list is the header row, and the app version is read from it.
        TextView version = (TextView) sections.getAdapter().getView(0, null, sections)
                .findViewById(R.id.about_header_row_app_version_field);
        assertTrue(version.getText().toString().contains("1.0"));

        // Row 1 opens a section page whose web view loads the bundled privacy page.
        shadowOf(sections).performItemClick(1);
        Intent privacy = AppJobs.started(AboutSectionActivity.class);
        AboutSectionActivity page = Robolectric.buildActivity(AboutSectionActivity.class, privacy).setup().get();
        WebView web = (WebView) page.findViewById(R.id.about_section_web_view);
        assertEquals("file:///android_asset/info/privacy.html", shadowOf(web).getLastLoadedUrl());

        // The device ID has no page: its text goes in a page made for it, '#' colours and all.
        shadowOf(sections).performItemClick(4);
        page = Robolectric.buildActivity(AboutSectionActivity.class, AppJobs.started(AboutSectionActivity.class)).setup().get();
        web = (WebView) page.findViewById(R.id.about_section_web_view);
        // The generated page is loaded as data, and the device ID ends a table cell in it.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(Babbage.getDeviceID() + "</td>"));
    }

    @Test
    public void helpShowsThePageOfTheScreenAndTheSubject() throws Exception {
        MainActivity main = AppJobs.signInToMain(AppJobs.launch(false));
        AppJobs.openStudy(main);
        shadowOf(main).clickMenuItem(R.id.main_help_item);
        Intent request = AppJobs.started(HelpActivity.class);
        // With a study open, the form list is the current screen, so its class name is sent as the
        // help screen extra and picks the help page checked below.
        assertEquals(FormListFragment.class.getName(),
                request.getStringExtra("naga.helpactivity.intent.extra.SCREEN_CLASS"));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, request).setup().get();
        // The help screen shows the signed-in subject's name, which comes from the demo data.
        assertTrue(((TextView) help.findViewById(R.id.help_subject_label)).getText().toString()
                .contains("Alex Morgan"));
        WebView web = (WebView) help.findViewById(R.id.help_help_view);
        assertEquals("file:///android_asset/help/SubjectTasksController.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void signOutReturnsToTheLoginScreen() throws Exception {
        LoginActivity login = AppJobs.launch(false);
        MainActivity main = AppJobs.signInToMain(login);
        main.findViewById(R.id.sidebar_log_out_button).performClick();
        // Sign-out only happens once the confirmation dialog's positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJobs.waitFor(() -> main.isFinishing());
        assertFalse(UserController.getInstance().isSignedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void formListLeftForTheStudiesHearsNoMore() throws Exception {
        MainActivity main = AppJobs.signInToMain(AppJobs.launch(false));
        AppJobs.openStudy(main);
        main.onBackPressed();
        // Running the main looper's pending work lets the fragment teardown from the back press
        // finish before the listeners are read.
        shadowOf(Looper.getMainLooper()).idle();
        // modeListeners is a private field of UserController, so it is read by reflection.
        List<?> modeListeners = ReflectionHelpers.getField(UserController.getInstance(), "modeListeners");
        // Listeners that FormListFragment made as inner or anonymous classes have it as their
        // enclosing class; none should be left after the fragment is gone.
        assertFalse(modeListeners.stream().anyMatch(l -> l.getClass().getEnclosingClass() == FormListFragment.class));
    }
}
