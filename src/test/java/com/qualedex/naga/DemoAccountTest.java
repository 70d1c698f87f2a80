package com.qualedex.naga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.qualedex.babbage.model.DiscreteField;
import com.qualedex.babbage.model.Form;
import com.qualedex.naga.controller.FormActivity;
import com.qualedex.naga.controller.LoginActivity;
import com.qualedex.naga.controller.MainActivity;
import com.qualedex.naga.task.UserController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class DemoAccountTest {

    @Test
    public void demoAccountFillsAndSubmitsAFormOffline() throws Exception {
        LoginActivity login = AppJobs.launch(false);
        AppJobs.logIn(login, AppJobs.DEMO_USER, "demo1234");
        AppJobs.settle();
        assertFalse(UserController.getInstance().isSignedIn());
        assertEquals(login.getString(R.string.login_login_failed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        MainActivity main = AppJobs.signInToMain(login);
        ListView studies = (ListView) main.findViewById(R.id.study_list_list);
        AppJobs.waitFor(() -> studies.getAdapter().getCount() > 1);
        shadowOf(studies).performItemClick(1);
        AppJobs.waitFor(() -> main.findViewById(R.id.form_list_list) != null);
        ListView forms = (ListView) main.findViewById(R.id.form_list_list);
        AppJobs.waitFor(() -> forms.getAdapter().getItem(1) instanceof Form);
        Form diary = (Form) forms.getAdapter().getItem(1);
        assertEquals("Bowel Movement Diary", diary.getName());

        shadowOf(forms).performItemClick(1);
        Intent[] start = new Intent[1];
        AppJobs.waitFor(() -> (start[0] = AppJobs.started(FormActivity.class)) != null);
        FormActivity page = Robolectric.buildActivity(FormActivity.class, start[0]).setup().get();
        page.findViewById(R.id.bristol_field_type_4_button).performClick();
        page.findViewById(R.id.form_forward_button).performClick();
        AppJobs.settle();
        page.findViewById(R.id.form_submit_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJobs.waitFor(() -> page.isFinishing() && diary.getLastSyncSuccess());
        assertEquals(Integer.valueOf(4), ((DiscreteField) diary.getFields().get(0))
                .getSubjectResponse());

        // A reload from the sidebar brings the demo client's events, e.g. the study's new
        // configuration, which the form list checks the app's version against.
        long[] configured = {-1};
        UserController.getInstance().addObserver(new UserController.UserObserver() {
            @Override
            public void onLocked(long studyId) {
                configured[0] = studyId;
            }
        });
        main.findViewById(R.id.sidebar_reload_button).performClick();
        AppJobs.waitFor(() -> configured[0] == diary.getParentSubject().getStudy().getID());
    }
}
