/*
 * Steps that drive the app the way a user would, under Robolectric, shared by the app's tests.
 * Each helper idles the main looper itself and waits through waitFor for work the app does on its
 * own threads, so callers can chain the helpers in order: launch, logIn or signInToMain,
 * openStudy, then open or fill. Intents for new screens are taken from the application's queue of
 * started activities, and the helpers then build the matching screen themselves.
 */
package com.qualedex.naga;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.qualedex.babbage.model.Field;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.FormTest;

import com.qualedex.naga.controller.FormActivity;
import com.qualedex.naga.controller.LoginActivity;
import com.qualedex.naga.controller.MainActivity;
import com.qualedex.naga.view.PINView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as a user does, from the launcher, for the tests. The demo account comes from
 * assets/demo_accounts.json.
 */
public class AppJobs {
    public static final String DEMO_USER = "demo";
    public static final String DEMO_PASSWORD = "Demo1234";

    /** Runs the main thread until the condition holds, while the app's own threads work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each call gets a 60-second real-time limit; if the condition is still false after that,
        // the wait ends in an AssertionError.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Runs 300 ms of the main looper's time before each check, so that results posted back
            // by background threads reach the UI.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // A short real sleep gives the app's background threads time to make progress between
            // idle rounds.
            Thread.sleep(20);
        }
    }

    /** Gives the app's threads a second to do what they would. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        // The condition only becomes true after one real second has passed, so the main looper
        // keeps being idled the whole time instead of the thread just sleeping.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Starts the launcher in personal (PIN) or multi-user mode. */
    public static LoginActivity launch(boolean personalMode) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Multi-user mode is the second entry of the mode values array. The mode is committed
        // before LoginActivity is built, so the screen reads it while it is being created.
        String mode = personalMode ? app.getString(R.string.settings_mode_personal_value)
                : app.getResources().getStringArray(R.array.settings_mode_values)[1];
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_mode_key), mode).commit();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Runs whatever the screen posted during setup before the caller starts using it.
        shadowOf(Looper.getMainLooper()).idle();
        return login.get();
    }

    /** Types the user name and password on the login page and taps Log In. */
    public static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_password_username_field)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_field)).setText(password);
        // Nothing is idled after the click here; callers wait for the result themselves.
        login.findViewById(R.id.login_log_in_button).performClick();
    }

    /**
     * Taps a PIN field, if it is shown, once its boxes are empty; then types the PIN digit by digit
     * through the input method of the view that has the focus, as the keyboard does.
     */
    public static void typePin(Activity activity, int pinFieldId, String pin) throws Exception {
        PINView field = (PINView) activity.findViewById(pinFieldId);
        // Waits until the field's boxes are empty, so the digits typed below start at the first
        // box.
        waitFor(() -> field.getPIN().length() == 0);
        // The focus is only requested when the field is shown; otherwise the digits go to
        // whichever view already has the focus.
        if (field.isShown()) {
            field.requestFocus();
        }
        for (char digit : pin.toCharArray()) {
            // Each digit is committed through an input connection of the focused view, and the
            // looper is idled after it, so the field handles every digit before the next one
            // arrives.
            activity.getWindow().getDecorView().findFocus().onCreateInputConnection(new EditorInfo()).commitText(String.valueOf(digit), 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The next activity the app started, if it is of the given class; else null. */
    public static Intent started(Class<? extends Activity> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Each call takes the next intent off the queue of started activities, so an intent of
        // another class is used up and lost. A null intent also gives null.
        return intent != null && intent.getComponent().getClassName().equals(screen.getName()) ? intent : null;
    }

    /** Signs the demo user in and opens the main screen it leads to (in multi-user mode). */
    public static MainActivity signInToMain(LoginActivity login) throws Exception {
        logIn(login, DEMO_USER, DEMO_PASSWORD);
        // The intent is written into a one-element array from inside the lambda, because a lambda
        // can only capture effectively final locals.
        final Intent[] main = new Intent[1];
        waitFor(() -> (main[0] = started(MainActivity.class)) != null);
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
    }

    /** Opens the study of the list's first row; returns the list of its forms. */
    public static ListView openStudy(MainActivity main) throws Exception {
        ListView studies = (ListView) main.findViewById(R.id.study_list_list);
        // The click is at position 1, so the list must hold at least two rows before it can be
        // made.
        waitFor(() -> studies.getAdapter().getCount() > 1);
        shadowOf(studies).performItemClick(1);
        waitFor(() -> main.findViewById(R.id.form_list_list) != null);
        return (ListView) main.findViewById(R.id.form_list_list);
    }

    /** Taps the form in the list; the form screen opens. */
    public static ActivityController<FormActivity> open(MainActivity main, String name) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.form_list_list);
        // A name with no matching row gives a null index, and unboxing it throws a
        // NullPointerException here.
        shadowOf(list).performItemClick(formRows(list).get(name));
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = started(FormActivity.class)) != null);
        return Robolectric.buildActivity(FormActivity.class, started[0]).setup();
    }

    /** Opens the form, then answers each page of the form screen up to its review. */
    public static ActivityController<FormActivity> fill(MainActivity main, String name) throws Exception {
        ActivityController<FormActivity> formScreen = open(main, name);
        FormActivity screen = formScreen.get();
        FormController controller = FormController.getInstance();
        Field field;
        // A null current field marks the end of the pages, which is where the review begins.
        while ((field = controller.getCurrentField(screen.getForm())) != null) {
            FormTest.answer(field);
            screen.findViewById(R.id.form_forward_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Fails at once if Forward did not move to another field, rather than answering the
            // same field again and again.
            assertNotEquals(field, controller.getCurrentField(screen.getForm()));
        }
        return formScreen;
    }

    /** The rows of the forms in the list, by form name. */
    public static Map<String, Integer> formRows(ListView forms) {
        // Rows whose item is not a Form are skipped. If two forms share a name, the later row
        // wins.
        Map<String, Integer> rows = new HashMap<String, Integer>();
        for (int i = 0; i < forms.getAdapter().getCount(); i++) {
            if (forms.getAdapter().getItem(i) instanceof Form) {
                rows.put(((Form) forms.getAdapter().getItem(i)).getName(), i);
            }
        }
        return rows;
    }
}
