package com.qualedex.naga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.net.ApiException;
import com.qualedex.naga.controller.AboutActivity;
import com.qualedex.naga.controller.AboutSectionActivity;
import com.qualedex.naga.controller.FormActivity;
import com.qualedex.naga.controller.FormListFragment;
import com.qualedex.naga.controller.HelpActivity;
import com.qualedex.naga.controller.LoginActivity;
import com.qualedex.naga.controller.MainActivity;
import com.qualedex.naga.task.UserController;
import com.qualedex.naga.view.ScaleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class MainJobsTest {

    @Test
    public void aboutShowsTheVersionsAndThePages() throws Exception {
        MainActivity main = AppJobs.signInToMain(AppJobs.launch(false));
        main.findViewById(R.id.sidebar_about_button).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                AppJobs.started(AboutActivity.class)).setup().get();
        ListView sections = (ListView) about.findViewById(R.id.about_section_list);
        TextView version = (TextView) sections.getAdapter().getView(0, null, sections)
                .findViewById(R.id.about_header_row_app_version_field);
        assertTrue(version.getText().toString().contains("1.0"));

        shadowOf(sections).performItemClick(1);
        Intent privacy = AppJobs.started(AboutSectionActivity.class);
        AboutSectionActivity page = Robolectric.buildActivity(AboutSectionActivity.class, privacy).setup().get();
        WebView web = (WebView) page.findViewById(R.id.about_section_web_view);
        assertEquals("file:///android_asset/info/privacy.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void helpShowsThePageOfTheScreenAndTheSubject() throws Exception {
        MainActivity main = AppJobs.signInToMain(AppJobs.launch(false));
        ListView studies = (ListView) main.findViewById(R.id.study_list_list);
        AppJobs.waitFor(() -> studies.getAdapter().getCount() > 1);
        shadowOf(studies).performItemClick(1);
        AppJobs.waitFor(() -> main.findViewById(R.id.form_list_list) != null);

        shadowOf(main).clickMenuItem(R.id.main_help_item);
        Intent request = AppJobs.started(HelpActivity.class);
        assertEquals(FormListFragment.class.getName(),
                request.getStringExtra("naga.helpactivity.intent.extra.SCREEN_CLASS"));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, request).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.help_subject_label)).getText().toString()
                .contains("Alex Morgan"));
        WebView web = (WebView) help.findViewById(R.id.help_help_view);
        assertEquals("file:///android_asset/help/SubjectTasksController.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aFormIsAnsweredPageByPageAndSubmitted() throws Exception {
        MainActivity main = AppJobs.signInToMain(AppJobs.launch(false));
        ListView studies = (ListView) main.findViewById(R.id.study_list_list);
        AppJobs.waitFor(() -> studies.getAdapter().getCount() > 1);
        shadowOf(studies).performItemClick(1);
        AppJobs.waitFor(() -> main.findViewById(R.id.form_list_list) != null);
        ListView forms = (ListView) main.findViewById(R.id.form_list_list);
        AppJobs.waitFor(() -> forms.getAdapter().getCount() > 3);
        // The pain diary has an NRS page, two VAS pages and a Wong-Baker page.
        int row = 0;
        while (!(forms.getAdapter().getItem(row) instanceof Form)
                || !((Form) forms.getAdapter().getItem(row)).getName().equals("Abdominal Pain Diary")) {
            row++;
        }
        shadowOf(forms).performItemClick(row);
        Intent[] start = new Intent[1];
        AppJobs.waitFor(() -> (start[0] = AppJobs.started(FormActivity.class)) != null);
        FormActivity form = Robolectric.buildActivity(FormActivity.class, start[0]).setup().get();

        View forward = form.findViewById(R.id.form_forward_button);
        for (int page = 0; page < 4; page++) {
            AppJobs.settle();
            assertFalse(forward.isEnabled());
            View shown = null;
            for (Fragment fragment : form.getFragmentManager().getFragments()) {
                shown = fragment.getView() != null && fragment.getView().isShown() ? fragment.getView() : shown;
            }
            View face = shown.findViewById(R.id.wong_baker_field_level_4_button);
            if (face != null) {
                face.performClick();
            } else {
                ScaleView scale = (ScaleView) shown.findViewById(page == 0 ? R.id.nrs_scale_field_scale : R.id.vas_scale_field_scale);
                scale.setValue(3);
                scale.getValueChangeListener().onValueChanged(scale, null, 3);
            }
            assertTrue(forward.isEnabled());
            forward.performClick();
        }
        AppJobs.settle();
        long formId = form.getForm().getID();
        List<Long> uploaded = new ArrayList<>();
        UserController.getInstance().addObserver(new UserController.UserObserver() {
            @Override
            public void onItemsLoaded(List<Long> items, Map<Long, ApiException> errors) {
                uploaded.addAll(items);
            }
        });
        form.findViewById(R.id.form_submit_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJobs.waitFor(() -> form.isFinishing() && uploaded.contains(formId));
    }

    @Test
    public void signOutReturnsToTheLoginScreen() throws Exception {
        LoginActivity login = AppJobs.launch(false);
        MainActivity main = AppJobs.signInToMain(login);
        main.findViewById(R.id.sidebar_log_out_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJobs.waitFor(() -> main.isFinishing());
        assertFalse(UserController.getInstance().isSignedIn());
        assertFalse(login.isFinishing());
    }
}
