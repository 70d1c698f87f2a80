/*
 * Stores the app's preferences in the default shared preferences, taking every key and stored
 * value from string resources. Environment and mode values are mapped between resource strings and
 * types. Per-user values (PIN, attempt counts, disable times) live under a key made of a resource
 * prefix followed by the username. Every per-user write goes through writePreference, which also
 * keeps a stored set of usernames in step: any write adds the user, and the user is dropped only
 * once none of their per-user values remain. Writes use apply, so the in-memory preferences change
 * at once and the disk write happens later.
 */
package com.qualedex.naga;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualedex.babbage.net.Client;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Encapsulation of preferences for the app.  Values of the {@link AppSettings.CredentialType}
 * enumeration select whether PIN- or password-specific preference keys are used.
 */
public class AppSettings {
    /**
     * Picks which key family getAttemptCount, setAttemptCount, getDisableTime and setDisableTime
     * use; the PIN value itself always uses the PIN prefix.
     */
    public enum CredentialType {
        PASSWORD,
        PIN
    }

    /**
     * Maps a stored resource value back to an environment, and value must be non-null. Anything
     * that matches none of the four checked values, whether the production value or an unknown
     * string, yields PRODUCTION.
     */
    public static Client.Environment getEnvironmentFromValue(
            Context context, String value) {
        if (value.equals(context.getString(R.string.settings_environment_develop_value))) {
            return Client.Environment.LOCALHOST;
        }
        if (value.equals(context.getString(R.string.settings_environment_sandbox_value))) {
            return Client.Environment.SANDBOX;
        }
        if (value.equals(context.getString(R.string.settings_environment_validation_value))) {
            return Client.Environment.VALIDATION;
        }
        if (value.equals(context.getString(R.string.settings_environment_innovate_value))) {
            return Client.Environment.INNOVATE;
        }
        return Client.Environment.PRODUCTION;
    }

    public static Client.Environment getEnvironment(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key falls back to the default resource string, which then goes through the
        // same mapping.
        String value = preferences.getString(
                context.getString(R.string.settings_environment_key),
                context.getString(R.string.settings_environment_default)
        );
        return getEnvironmentFromValue(context, value);
    }

    public static void setEnvironment(Context context, Client.Environment env) {
        String value;
        // The inverse of getEnvironmentFromValue, so a value written here reads back as the same
        // environment; for example, SANDBOX stores the sandbox value, which getEnvironment maps to
        // SANDBOX again.
        switch (env) {
            case INNOVATE:
                value = context.getString(R.string.settings_environment_innovate_value);
                break;

            case VALIDATION:
                value = context.getString(R.string.settings_environment_validation_value);
                break;

            case PRODUCTION:
                value = context.getString(R.string.settings_environment_production_value);
                break;

            case LOCALHOST:
                value = context.getString(R.string.settings_environment_develop_value);
                break;

            case SANDBOX:
                value = context.getString(R.string.settings_environment_sandbox_value);
                break;

            default:
                value = context.getString(R.string.settings_environment_production_value);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(context.getString(R.string.settings_environment_key), value).apply();
    }

    public static boolean isPersonalMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String mode = preferences.getString(
                context.getString(R.string.settings_mode_key),
                context.getString(R.string.settings_mode_default)
        );
        // True only when the stored mode, or the default when none is stored, equals the personal
        // value; any other string means not personal.
        return mode.equals(context.getString(R.string.settings_mode_personal_value));
    }

    public static String getLastUsername(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no username was ever stored or it was cleared by setLastUsername(null).
        return preferences.getString(context.getString(R.string.settings_last_username_key), null);
    }

    public static void setLastUsername(Context context, String username) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String usernameKey = context.getString(R.string.settings_last_username_key);

        // Null removes the key instead of storing a value, so getLastUsername then returns null.
        if (username != null) {
            preferences.edit().putString(usernameKey, username).apply();
        } else {
            preferences.edit().remove(usernameKey).apply();
        }
    }

    /**
     * Lists the users who have at least one per-user value stored, as kept by writePreference;
     * with nothing stored, a new empty set is returned.
     */
    public static Set<String> getUsernames(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getStringSet(context.getString(R.string.settings_usernames_key), new HashSet<String>());
    }

    public static String getPin(Context context, String username) {
        // Reads the key made of the PIN prefix followed by the username, giving null when no PIN
        // is stored; passing a null PIN to setPin removes that key.
        return readPreference(context, context.getString(R.string.settings_pin_prefix_key), username);
    }

    public static void setPin(Context context, String username, String pin) {
        writePreference(context, context.getString(R.string.settings_pin_prefix_key), username, pin);
    }

    public static int getAttemptCount(Context context, String username, CredentialType type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }

        String keyValue;
        if (type == CredentialType.PASSWORD) {
            keyValue = context.getString(R.string.settings_password_attempt_count_prefix_key);
        } else {
            keyValue = context.getString(R.string.settings_pin_attempt_count_prefix_key);
        }

        String count = readPreference(context, keyValue, username);

        // A missing value and a value that is not an integer both count as zero attempts.
        if (count == null) {
            return 0;
        }

        try {
            return Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setAttemptCount(Context context, String username, CredentialType type, int count) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }

        String keyValue;
        if (type == CredentialType.PASSWORD) {
            keyValue = context.getString(R.string.settings_password_attempt_count_prefix_key);
        } else {
            keyValue = context.getString(R.string.settings_pin_attempt_count_prefix_key);
        }

        // A count of zero or less removes the key instead of storing it, so it reads back as 0 and
        // may let writePreference drop the user from the username set; for example, 3 stores "3"
        // and 0 deletes the key.
        writePreference(context, keyValue, username, count > 0 ? String.valueOf(count) : null);
    }

    public static Date getDisableTime(Context context, String username, CredentialType type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }

        String keyValue;
        if (type == CredentialType.PASSWORD) {
            keyValue = context.getString(R.string.settings_password_disable_time_prefix_key);
        } else {
            keyValue = context.getString(R.string.settings_pin_disable_time_prefix_key);
        }

        // The time is stored as epoch milliseconds in decimal text; a missing or unparseable value
        // gives null, meaning no disable time.
        String timeString = readPreference(context, keyValue, username);

        if (timeString == null) {
            return null;
        }

        try {
            return new Date(Long.parseLong(timeString));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void setDisableTime(Context context, String username, CredentialType type, Date time) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }

        String keyValue;
        if (type == CredentialType.PASSWORD) {
            keyValue = context.getString(R.string.settings_password_disable_time_prefix_key);
        } else {
            keyValue = context.getString(R.string.settings_pin_disable_time_prefix_key);
        }

        // A null time removes the key; otherwise the value of getTime is stored, so the Date read
        // back compares equal to the one passed in.
        writePreference(context, keyValue, username, time != null ? String.valueOf(time.getTime()) : null);
    }

    public static void registerPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The listener hears about every change to the default preferences, not only keys written
        // here, and the same instance must be passed to unregisterPreferenceListener to stop the
        // calls.
        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    private static String readPreference(Context context, String prefix, String userIdentifier) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is built by plain concatenation, so a null userIdentifier yields the prefix
        // followed by the text "null".
        return prefs.getString(prefix + userIdentifier, null);
    }

    private static void writePreference(Context context, String prefix, String userIdentifier, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor carries both the per-user change and the username-set update, so the single
        // apply at the end writes them together.
        SharedPreferences.Editor editor = prefs.edit();
        if (value != null) {
            editor.putString(prefix + userIdentifier, value);
        } else {
            editor.remove(prefix + userIdentifier);
        }

        String usernamesKey = context.getString(R.string.settings_usernames_key);
        // Copy the stored set; the instance returned by getStringSet must not be modified
        Set<String> usernames = new HashSet<String>(prefs.getStringSet(usernamesKey, new HashSet<String>()));
        if (value != null) {
            usernames.add(userIdentifier);
        } else {
            // The user stays listed while another of their preferences, such as the PIN, is stored
            boolean stored = false;
            for (int key : new int[] {R.string.settings_pin_prefix_key,
                    R.string.settings_pin_attempt_count_prefix_key, R.string.settings_pin_disable_time_prefix_key,
                    R.string.settings_password_attempt_count_prefix_key,
                    R.string.settings_password_disable_time_prefix_key}) {
                String other = context.getString(key);
                // prefs reflects only committed values, so the key being removed in this call
                // would still be found; skipping the current prefix stops that key from keeping
                // the user listed. For example, clearing user1's PIN attempt count while a PIN is
                // stored keeps user1 in the set, but if nothing else is stored, user1 is removed.
                stored |= !other.equals(prefix) && prefs.contains(other + userIdentifier);
            }
            if (!stored) {
                usernames.remove(userIdentifier);
            }
        }
        // The set is always rewritten as a fresh instance, even when its contents did not change.
        editor.putStringSet(usernamesKey, usernames);

        editor.apply();
    }
}
