/*
 * End-to-end tests of the form screens, run under Robolectric on the demo account. Every test
 * first calls openFormList, which signs in, opens the study and fills the screen, datastore and
 * subject fields the test then works with. Forms are opened and filled through AppJobs, and
 * screens the app starts are built by hand from their intents. Some tests write form rows or field
 * attributes straight into Store before opening a form. Tests that complete forms wait for the
 * upload loop afterwards, so none of their work crosses into the next test.
 */
package com.qualedex.naga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Field;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.FormTest;
import com.qualedex.babbage.model.Store;
import com.qualedex.babbage.model.Subject;
import com.qualedex.naga.controller.FormActivity;
import com.qualedex.naga.controller.LoginActivity;
import com.qualedex.naga.controller.MainActivity;
import com.qualedex.naga.controller.SignatureActivity;
import com.qualedex.naga.task.UserController;
import com.qualedex.naga.view.ScaleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class FormJobsTest {
    /**
     * These fields are set only by openFormList, so each test must call it before it uses any of
     * them.
     */
    private ActivityController<LoginActivity> login;
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    private Datastore datastore;
    private Subject subject;

    /** Signs the demo user in and opens the list of its subject's forms, once they are synced. */
    private void openFormList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The multi-user mode is committed before LoginActivity is built, so the login screen
        // starts in that mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.settings_mode_key),
                app.getString(R.string.settings_mode_multiuser_value)).commit();
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        AppJobs.logIn(login.get(), AppJobs.DEMO_USER, AppJobs.DEMO_PASSWORD);
        Intent[] started = new Intent[1];
        AppJobs.waitFor(() -> (started[0] = AppJobs.started(MainActivity.class)) != null);
        mainScreen = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        main = mainScreen.get();
        ListView studies = (ListView) main.findViewById(R.id.study_list_list);
        // Besides waiting for the study rows, waits until the user controller is no longer
        // pending, so the sign-in sync is done before the study is opened.
        AppJobs.waitFor(() -> studies.getAdapter().getCount() > 1 && !UserController.getInstance().isPending());
        AppJobs.openStudy(main);
        datastore = AppController.getInstance().getDatastore();
        // The subject is read from the app's own datastore, the same one the forms, reminders and
        // uploads use.
        subject = datastore.getUser(AppJobs.DEMO_USER).getSubjects().get(0);
    }

    /** Waits until the upload loop has sent every completed form, so that none reaches the next test. */
    private void awaitUploads() throws Exception {
        // A syncing form ID of -1 means no upload is in progress; the settle afterwards lets
        // anything posted on the way run its course.
        AppJobs.waitFor(() -> datastore.getCompletedForms().isEmpty()
                && UserController.getInstance().getSyncingFormId() == -1);
        AppJobs.settle();
    }

    /** Confirms the submission; the form screen closes. */
    private static void confirmSubmission(ActivityController<FormActivity> formScreen) {
        // The positive button of the latest dialog confirms the submission. The looper is idled so
        // the screen acts on it before finishing is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(formScreen.get().isFinishing());
        // The form screen's lifecycle is run to its end, so it leaves no live screen behind for
        // the steps that follow.
        formScreen.pause().stop().destroy();
    }

    @Test
    public void formsOfEveryFieldTypeAreFilledSignedCompletedAndSynced() throws Exception {
        openFormList();
        List<Form> completed = new ArrayList<Form>();
        // Between them, these demo forms hold a field of every type; the weekly review needs a signature.
        for (String name : new String[] {"Daily Symptom Diary", "Abdominal Pain Diary", "Weekly Wellbeing Review"}) {
            ActivityController<FormActivity> formScreen = AppJobs.fill(main, name);
            FormActivity screen = formScreen.get();
            Form form = screen.getForm();
            completed.add(form);
            screen.findViewById(R.id.form_submit_button).performClick();
            // Only forms that require a signature open the signature screen, which the submit
            // click starts for a result.
            if (form.isSignatureRequired()) {
                Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
                ActivityController<SignatureActivity> signatureScreen =
                        Robolectric.buildActivity(SignatureActivity.class, request).setup();
                SignatureActivity signature = signatureScreen.get();
                EditText password = (EditText) signature.findViewById(R.id.signature_method_password_field);
                // A wrong password must leave the signature screen open; only the demo password
                // finishes it.
                password.setText("wrong");
                signature.findViewById(R.id.signature_method_password_sign_button).performClick();
                assertFalse(signature.isFinishing());
                password.setText(AppJobs.DEMO_PASSWORD);
                signature.findViewById(R.id.signature_method_password_sign_button).performClick();
                assertTrue(signature.isFinishing());
                signatureScreen.pause().stop().destroy();
                // The finished signature screen's result is not passed on by itself here, so code
                // 2 with no data is delivered to the form screen by hand before the submission is
                // confirmed.
                shadowOf(screen).receiveResult(request, 2, null);
            }
            confirmSubmission(formScreen);
            assertNotNull(form.getCompletedAt());
        }
        // The uploads mark them synced, and they leave the completed lists.
        awaitUploads();
        assertTrue(completed.get(0).getLastSyncSuccess() && completed.get(1).getLastSyncSuccess()
                && completed.get(2).getLastSyncSuccess());
        // None of the three forms may still be listed among the subject's completed forms once
        // they have synced.
        assertTrue(Collections.disjoint(completed, datastore.getCompletedFormsForSubject(subject.getID())));
    }

    @Test
    public void pagesAreAnsweredThroughTheirControls() throws Exception {
        openFormList();
        // The pain diary has an NRS page, two VAS pages and a Wong-Baker page; Forward waits for the answer.
        FormActivity form = AppJobs.open(main, "Abdominal Pain Diary").get();
        View forward = form.findViewById(R.id.form_forward_button);
        // The first page is answered on the NRS scale; every later page uses the VAS scale unless
        // it shows the level-4 Wong-Baker face.
        for (int page = 0; page < 4; page++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling first lets the new page show; Forward must stay disabled until the page is
            // answered.
            assertFalse(forward.isEnabled());
            View shown = shownPage(form);
            View face = shown.findViewById(R.id.wong_baker_field_level_4_button);
            if (face != null) {
                face.performClick();
            } else {
                ScaleView scale = (ScaleView) shown.findViewById(page == 0 ? R.id.nrs_scale_field_scale : R.id.vas_scale_field_scale);
                scale.setValue(3);
                // The change listener is called directly after setValue, so the change is reported
                // whether or not setValue reports it itself.
                scale.getValueChangeListener().onValueChanged(scale, null, 3);
            }
            assertTrue(forward.isEnabled());
            forward.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After four answered pages the review is shown, and the submit button comes with it.
        assertTrue(form.findViewById(R.id.form_submit_button).isShown());
    }

    /** The page of the form screen that is on show. */
    private static View shownPage(FormActivity form) {
        View shown = null;
        for (Fragment fragment : form.getFragmentManager().getFragments()) {
            // Keeps the last fragment whose view is shown, or null if no view is shown.
            shown = fragment.getView() != null && fragment.getView().isShown() ? fragment.getView() : shown;
        }
        return shown;
    }

    @Test
    public void aRowOfTheReviewOpensItsPageAndDoneReturnsWithTheNewAnswer() throws Exception {
        openFormList();
        FormActivity form = AppJobs.fill(main, "Bowel Movement Diary").get();
        // Tapping row 1 of the review opens that answer's page for editing, which shows the Done
        // button instead of the usual flow.
        shadowOf((ListView) shownPage(form).findViewById(R.id.review_list)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.findViewById(R.id.form_done_editing_button).isShown());
        shownPage(form).findViewById(R.id.bristol_field_type_6_button).performClick();
        form.findViewById(R.id.form_done_editing_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView review = (ListView) shownPage(form).findViewById(R.id.review_list);
        // Row 1 of the review must now show the type-6 answer, whose content description is B6.
        assertEquals("B6", review.getAdapter().getView(1, null, review)
                .findViewById(R.id.bristol_review_row_type_button).getContentDescription());
        assertTrue(form.findViewById(R.id.form_submit_button).isShown());
    }

    @Test
    public void aFormThatOpensLaterIsRemindedOfByANotification() throws Exception {
        openFormList();
        long now = System.currentTimeMillis();
        // A form that opens in one hour and closes in five is written straight into the forms
        // table; its ID is the one the next reminder must carry.
        ContentValues later = new ContentValues();
        later.put("subject_id", subject.getID());
        later.put("oid", "LATER");
        later.put("name", "Later");
        later.put("open_at", now + 3600000);
        later.put("close_at", now + 5 * 3600000);
        long laterID = Store.insert("forms", later);
        // A completion sets the reminders of the user's incomplete forms anew.
        ActivityController<FormActivity> formScreen = AppJobs.fill(main, "Bowel Movement Diary");
        // Submitting a form is what makes the reminders be set again, the new form among them.
        formScreen.get().findViewById(R.id.form_submit_button).performClick();
        confirmSubmission(formScreen);

        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        AppJobs.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm available = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(laterID,
                shadowOf(available.operation).getSavedIntent().getLongExtra("FormReminder.Key.Form.ID", -1));
        // The reminder must be due when the form opens, one hour from now, give or take a minute.
        assertEquals(now + 3600000, available.triggerAtTime, 60000);

        // An alarm of a form that has closed meanwhile leaves the other forms' reminders set.
        ContentValues closed = new ContentValues();
        closed.put("subject_id", subject.getID());
        closed.put("oid", "CLOSED");
        closed.put("name", "Closed");
        // This form opened two hours ago and closed an hour ago. Its alarm is sent straight to the
        // delayed alarm receiver with reminder type 1, and it must not displace the reminder of
        // the form that opens later.
        closed.put("open_at", now - 7200000);
        closed.put("close_at", now - 3600000);
        app.sendBroadcast(new Intent(app, FormReminder.DelayedAlarmReceiver.class)
                .putExtra("FormReminder.Key.Form.ID", Store.insert("forms", closed))
                .putExtra("FormReminder.Key.ReminderType", 1)
                .putExtra("FormReminder.Key.User.ID", subject.getUser().getID())
                .putExtra("FormReminder.Key.Form.CloseAt", new Date(now - 3600000)));
        AppJobs.settle();
        available = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(laterID,
                shadowOf(available.operation).getSavedIntent().getLongExtra("FormReminder.Key.Form.ID", -1));

        // Both screens are stopped so that the app is in the background, where a fired reminder
        // becomes a notification rather than an alert.
        login.pause().stop();
        mainScreen.pause().stop();
        shadowOf(alarms).fireAlarm(available);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under the user's ID cast to int, which is why the lookup uses
        // the same number.
        int userId = (int) subject.getUser().getID();
        AppJobs.waitFor(() -> shadowOf(notifications).getNotification(userId) != null);
        Notification notification = shadowOf(notifications).getNotification(userId);
        assertEquals(app.getString(R.string.form_reminder_form_available), shadowOf(notification).getContentText());
        // The diary completed above is still uploading; waiting here keeps that upload from
        // reaching the next test.
        awaitUploads();
    }

    @Test
    public void aFormClosedHalfFilledIsRemindedOfAndTheNotificationReopensTheApp() throws Exception {
        openFormList();
        ActivityController<FormActivity> formScreen = AppJobs.open(main, "Abdominal Pain Diary");
        FormActivity screen = formScreen.get();
        // The main screen is paused while the form screen is in front, as it would be on a device.
        mainScreen.pause();
        FormTest.answer(FormController.getInstance().getCurrentField(screen.getForm()));
        screen.findViewById(R.id.form_forward_button).performClick();
        List<String> events = new ArrayList<String>();
        // Records the form events in the order they arrive, so the close can be checked to send
        // quit and nothing else.
        FormController.getInstance().addListener(new FormController.FormListener() {
            @Override
            public void onFormQuit(Form form) {
                events.add("quit");
            }

            @Override
            public void onFormPaused(Form form) {
                events.add("paused");
            }
        });
        shadowOf(screen).clickMenuItem(R.id.form_close_item);
        // The confirm dialog's positive button closes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The close quits the form; the screen's own pause pauses it.
        assertEquals(Collections.singletonList("quit"), events);
        // The form screen is paused before the main screen resumes, and stopped and destroyed only
        // after that, matching the usual order of a screen returning to the one beneath it.
        formScreen.pause();
        mainScreen.resume();
        formScreen.stop().destroy();

        // The paused form's completion notice is set for ten minutes on.
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        AppJobs.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm completion = shadowOf(alarms).peekNextScheduledAlarm();
        // Fired in the foreground it becomes an alert; one cancelled with Back lets the next one show.
        Intent reminder = shadowOf(completion.operation).getSavedIntent();
        // The saved reminder intent is broadcast while the main screen is resumed, so it shows as
        // an alert dialog.
        app.sendBroadcast(reminder);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.form_reminder_completion_notice), shadowOf(alert).getMessage());
        alert.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(reminder);
        shadowOf(Looper.getMainLooper()).idle();
        // After the first alert is cancelled, the same reminder must bring up a new dialog rather
        // than being held back.
        assertNotSame(alert, ShadowAlertDialog.getLatestAlertDialog());

        assertEquals(screen.getForm().getID(),
                shadowOf(completion.operation).getSavedIntent().getLongExtra("FormReminder.Key.Form.ID", -1));
        // The completion notice is due 600000 ms, or ten minutes, from now, give or take a minute.
        assertEquals(System.currentTimeMillis() + 600000, completion.triggerAtTime, 60000);

        // Its row tells that it was started; a form not started yet is told as new.
        AppJobs.settle();
        ListView forms = (ListView) main.findViewById(R.id.form_list_list);
        for (String name : new String[] {"Abdominal Pain Diary(Started)", "Daily Symptom Diary(New)"}) {
            // The text before the opening parenthesis is the form name used to find the row; the
            // row label's content description must be the name followed by its state, such as
            // Abdominal Pain Diary(Started).
            View row = forms.getAdapter().getView(AppJobs.formRows(forms).get(name.substring(0, name.indexOf('('))), null, forms);
            assertEquals(name, row.findViewById(R.id.form_list_form_row_label).getContentDescription());
        }

        // With the app in the background it becomes a notification, whose tap brings the app back.
        mainScreen.pause().stop();
        login.pause().stop();
        shadowOf(alarms).fireAlarm(completion);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int userId = (int) subject.getUser().getID();
        AppJobs.waitFor(() -> shadowOf(notifications).getNotification(userId) != null);
        Notification notification = shadowOf(notifications).getNotification(userId);
        assertEquals(app.getString(R.string.form_reminder_completion_notice), shadowOf(notification).getContentText());
        notification.contentIntent.send();
        Intent[] reopened = new Intent[1];
        AppJobs.waitFor(() -> (reopened[0] = AppJobs.started(MainActivity.class)) != null);
        // Only the reorder-to-front bit is checked, so other flags on the intent don't matter.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, reopened[0].getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Test
    public void boxScalesFromOneToTenMarkFiveAsTheirMiddle() throws Exception {
        openFormList();
        // Sets the minimum of these two fields to 1 before the form opens, so that the pages and
        // review are built from the changed attributes.
        setAttribute("BLOATING", "min", 1);
        setAttribute("URGENCY", "min", 1);
        FormActivity form = AppJobs.open(main, "Daily Symptom Diary").get();
        List<String> middles = new ArrayList<String>();
        Field field;
        while ((field = FormController.getInstance().getCurrentField(form.getForm())) != null) {
            // The page is idled into view before its middle label is read; pages with no box scale
            // add nothing.
            shadowOf(Looper.getMainLooper()).idle();
            TextView middle = (TextView) shownPage(form).findViewById(R.id.vas_box_scale_field_mid_label);
            if (middle != null) {
                middles.add(middle.getText().toString());
            }
            FormTest.answer(field);
            form.findViewById(R.id.form_forward_button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView review = (ListView) shownPage(form).findViewById(R.id.review_list);
        // The review rows are read from row 1 on; a row may show either the plain or the updated
        // middle label.
        for (int i = 1; i < review.getAdapter().getCount(); i++) {
            View row = review.getAdapter().getView(i, null, review);
            for (int id : new int[] {R.id.vas_box_scale_review_row_mid_label, R.id.vas_box_scale_updated_review_row_mid_label}) {
                if (row.findViewById(id) != null) {
                    middles.add(((TextView) row.findViewById(id)).getText().toString());
                }
            }
        }
        // Two labels from the pages and two from the review rows are expected, and every one must
        // read 5.
        assertEquals(Arrays.asList("5", "5", "5", "5"), middles);
    }

    @Test
    public void aDecimalDeletedBackToZeroIsClearedWhereTheLocaleWritesAComma() throws Exception {
        openFormList();
        Locale locale = Locale.getDefault();
        // In the German locale the decimal separator is a comma; the default locale is restored in
        // the finally block so it doesn't carry over to other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            FormActivity form = AppJobs.open(main, "Weekly Wellbeing Review").get();
            shadowOf(Looper.getMainLooper()).idle();
            EditText weight = (EditText) shownPage(form).findViewById(R.id.numeric_field_field);
            weight.getText().append("5");
            // Typing 5 into the empty field gives 0,5; deleting the last character must then clear
            // the field completely rather than leave 0,.
            assertEquals("0,5", weight.getText().toString());
            weight.getText().delete(weight.length() - 1, weight.length());
            assertEquals("", weight.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aLineGroupsScaleOfFewerThanTenPointsIsDrawn() throws Exception {
        openFormList();
        // Gives the PAIN_24H fields the LINE_GROUPS style with a maximum of 5 before the form
        // opens, so the scale has fewer than ten points.
        setAttribute("PAIN_24H", "bar_style", "LINE_GROUPS");
        setAttribute("PAIN_24H", "max", 5);
        FormActivity form = AppJobs.open(main, "Abdominal Pain Diary").get();
        // The first page is answered so that Forward leads to the page with the VAS scale drawn
        // below.
        FormTest.answer(FormController.getInstance().getCurrentField(form.getForm()));
        form.findViewById(R.id.form_forward_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ScaleView scale = (ScaleView) shownPage(form).findViewById(R.id.vas_scale_field_scale);
        // The scale is drawn on its own daemon thread onto a 400 by 200 bitmap, so a draw that
        // never returns fails the test after 30 seconds instead of hanging it, and doesn't keep
        // the JVM alive.
        Thread draw = new Thread(() -> scale.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888))));
        draw.setDaemon(true);
        draw.start();
        draw.join(30000);
        assertFalse(draw.isAlive());
    }

    /** Sets one attribute of the demo fields with the given OID, as the server's forms would. */
    private static void setAttribute(String oid, String name, Object value) throws Exception {
        for (long id : Store.ids("SELECT id FROM fields WHERE oid = ?", oid)) {
            // Each field row with this OID has its attrs JSON read, the single attribute added or
            // replaced, and the JSON written back, leaving all other attributes as they were.
            Store.set("fields", id, "attrs", new JSONObject(Store.text("fields", id, "attrs")).put(name, value).toString());
        }
    }
}
