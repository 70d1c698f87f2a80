/*
 * Shows the settings screen from an XML preference resource and puts a second step in front of
 * changes to two list preferences, mode and environment. Each change listener returns false, so
 * the stored value stays as it was. The mode is saved only after the user confirms a dialog. The
 * environment is saved only after a login against the chosen environment succeeds. After either is
 * saved, its summary is refreshed by looking the stored value up in paired value and name string
 * arrays.
 */
package com.qualedex.naga.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.qualedex.babbage.net.ApiException;
import com.qualedex.babbage.net.Client;
import com.qualedex.naga.AppSettings;
import com.qualedex.naga.DialogUtils;
import com.qualedex.naga.R;
import com.qualedex.naga.task.UserController;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends PreferenceFragment {

    private ListPreference modePreference;
    private ListPreference environmentPreference;
    /**
     * Created anew on each login attempt and cancelled by that attempt's login callback, which
     * reads it through this field.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_fragment);

        modePreference = (ListPreference) findPreference(getString(R.string.settings_mode_key));
        modePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange (Preference preference, Object newValue) {
                // A ListPreference hands its selected entry value to this listener as a String.
                confirmModeChange((String) newValue);
                // Note: return false to indicate that we'll set the preference's value after the
                // user confirms.
                return false;
            }
        });

        environmentPreference = (ListPreference) findPreference(getString(R.string.settings_environment_key));
        environmentPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange (Preference preference, Object newValue) {
                showEnvironmentLogin((String) newValue);
                // Note: return false to indicate that we'll set the preference's value after the
                // user logs in.
                return false;
            }
        });

        Activity activity = getActivity();
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();

        // Both summaries are filled from the stored values when the screen is created. When
        // nothing is stored yet, the default string resources are used instead.
        updateModeSummary(preferences.getString(activity.getString(R.string.settings_mode_key),
                         activity.getString(R.string.settings_mode_default)));

        updateEnvironmentSummary(preferences.getString(
                activity.getString(R.string.settings_environment_key),
                activity.getString(R.string.settings_environment_default)));
    }

    /**
     * Shows a dialog asking the user to confirm he really wants to switch modes.
     * @param mode the selected mode.
     */
    private void confirmModeChange(final String mode) {
        // Any value other than the personal value is named with the multi-user name.
        String modeName = mode.equals(getString(R.string.settings_mode_personal_value)) ?
                getString(R.string.settings_mode_personal_name) :
                getString(R.string.settings_mode_multiuser_name);

        AlertDialog.Builder alertDialogBuilder = DialogUtils.createBuilder(getActivity());

        alertDialogBuilder
                .setTitle(R.string.settings_mode_confirm_title)
                .setMessage(getString(R.string.settings_mode_confirm_message, modeName.toLowerCase()))
                .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Note: set mode value and summary to indicate that the user confirmed his
                        // choice, and the summary will be correctly updated when we return to the
                        // settings screen.
                        modePreference.setValue(mode);
                        updateModeSummary(mode);
                    }
                })
                .setNegativeButton(R.string.cancel_button, null);

        alertDialogBuilder.show();
    }

    /**
     * Shows a modal dialog requesting username and password for the new environment.
     * @param environmentValue the selected environment.
     */
    private void showEnvironmentLogin(final String environmentValue) {
        final Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View view = inflater.inflate(R.layout.settings_environment_authorization_alert, null);
        final EditText usernameField = (EditText) view.findViewById(
                R.id.settings_environment_authorization_username_field);

        final EditText passwordField = (EditText) view.findViewById(
                R.id.settings_environment_authorization_password_field);

        passwordField.setTypeface(Typeface.DEFAULT);

        // Right gravity lines up the typed text with right-to-left reading.
        if (RtlHelper.isRightToLeft()) {
            usernameField.setGravity(Gravity.RIGHT);
            passwordField.setGravity(Gravity.RIGHT);
        }

        AlertDialog.Builder alertDialogBuilder = DialogUtils.createBuilder(activity);

        alertDialogBuilder
                .setTitle(R.string.settings_environment_authorization_title)
                .setView(view)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.settings_environment_authorization_log_in_button,
                                   new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                progressDialog = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.settings_environment_authorization_progress_message));
                // Not cancelable, so the spinner stays up until the login callback cancels it.
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Both fields are trimmed, so leading or trailing spaces typed in the password are
                // not sent.
                String username = usernameField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();
                Client.Environment environment =
                        AppSettings.getEnvironmentFromValue(activity, environmentValue);

                // Functional-test builds stay on the local environment.
                if ("playStore".equals("functionalTests") &&
                        AppSettings.getEnvironment(activity) == Client.Environment.LOCALHOST) {
                    environment = Client.Environment.LOCALHOST;
                }
                // The login goes through the shared UserController. Only a null error counts as
                // success, and the spinner is closed first in either case.
                UserController.getInstance().login(username, password, environment, new UserController.LoginCallback() {
                    @Override
                    public void onLoginResult(ApiException error) {
                        progressDialog.cancel();

                        if (error == null) {
                            // Note: set environment value and summary to indicate that the user authorized
                            // the environment change, and the summary will be correctly updated when we
                            // return to the settings screen.
                            environmentPreference.setValue(environmentValue);
                            updateEnvironmentSummary(environmentValue);
                        }

                        // Prompt the user with the result of his attempted environment change.
                        AlertDialog.Builder alertDialogBuilder = DialogUtils.createBuilder(activity);

                        if (error != null) {
                            alertDialogBuilder.setTitle(R.string.settings_environment_failed_title);
                            alertDialogBuilder.setMessage(R.string.settings_environment_failed_message);
                        } else {
                            alertDialogBuilder.setTitle(R.string.settings_environment_succeeded_title);
                            alertDialogBuilder.setMessage(getString(
                                    R.string.settings_environment_succeeded_message,
                                    getEnvironmentName(environmentValue)));
                        }

                        alertDialogBuilder.setPositiveButton(R.string.ok_button, null);
                        alertDialogBuilder.show();
                    }
                });

            }
        });
        // show() returns the dialog, which is needed to reach its window and set the soft input
        // mode after it is displayed.
        AlertDialog dialog = alertDialogBuilder.show();
        // Show the keyboard right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Updates the mode preference's summary.
     * @param mode the new mode value.
     */
    private void updateModeSummary(String mode) {
        modePreference.setSummary(getModeName(mode));
    }

    /**
     * Updates the environment preference's summary.
     * @param environment the new environment value.
     */
    private void updateEnvironmentSummary(String environment) {
        environmentPreference.setSummary(getEnvironmentName(environment));
    }

    private String getModeName(String mode) {
        return lookupName(mode, R.array.settings_mode_values, R.array.settings_mode_names);
    }

    private String getEnvironmentName(String environment) {
        return lookupName(environment, R.array.settings_environment_values, R.array.settings_environment_names);
    }

    /**
     * Finds the value's index in the values array and returns the name at the same index, so both
     * arrays must list entries in the same order. For example, with values [a, b] and names [A,
     * B], value b gives index 1 and the name B. A value that is absent (index -1), or an index
     * beyond a shorter names array, gives null.
     */
    private String lookupName(String value, int valuesResId, int namesResId) {
        Resources resources = getResources();
        List<String> values = Arrays.asList(resources.getStringArray(valuesResId));
        int index = values.indexOf(value);
        String[] names = resources.getStringArray(namesResId);
        return index >= 0 && index < names.length ? names[index] : null;
    }

}
