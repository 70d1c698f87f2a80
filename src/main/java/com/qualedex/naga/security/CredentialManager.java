/*
 * Keeps per-user PIN state and failed-attempt locks in AppSettings, and runs two kinds of task on
 * one shared Timer. Lock expiries clear a user's failures once the lock period is over. Idle
 * timeouts notify a TimeoutListener on the main thread. Settings changes come back through
 * PreferenceListener, which updates the registeredUsers cache, schedules or cancels lock expiries
 * and forwards each change to the CredentialListener. Failures are counted, and stored locks
 * resumed, only after setEnabled(true). shutdown unregisters the listener, cancels every task and
 * stops the Timer, so the instance can't schedule anything afterwards.
 */
package com.qualedex.naga.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.DatastoreFactory;
import com.qualedex.babbage.model.User;
import com.qualedex.babbage.net.Client;
import com.qualedex.naga.AppSettings;
import com.qualedex.naga.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages user credentials, including PINs.  Also observes application timeouts.
 */
public class CredentialManager {
    /**
     * This constant is null, so registerCredential compares it by reference. Passing it hands null
     * to AppSettings.setPin and removes the user from registeredUsers.
     */
    public static final String NO_VALUE = null;
    /**
     * Marks a PIN still to be chosen. hashCredential stores it with the current time appended, so
     * the stored value never equals the marker exactly, and every reader tests it with startsWith.
     */
    private static final String UNDECIDED_VALUE = "undecided";

    private Context context;
    private Datastore datastore;
    /**
     * Usernames whose stored PIN is neither null nor undecided, including the empty value of a
     * declined PIN. The constructor fills it, and registerCredential and onPinChanged keep it
     * current.
     */
    private List<String> registeredUsers = new ArrayList<>();
    /**
     * Length of a password lock, counted from the stored disable time written on the fifth
     * failure.
     */
    private long passwordLockMillis = 60000;
    /**
     * Two minutes by default; the constructor lowers it to 40 seconds in the LOCALHOST
     * environment.
     */
    private long pinLockMillis = 2 * 60 * 1000;
    /**
     * Idle period before a timeout fires, 20 seconds in the LOCALHOST environment. A pending task
     * reads it again when it runs.
     */
    private long timeoutMillis = 2 * 60 * 1000;
    /**
     * Written only by setEnabled. While it is false, no failures are counted and recordSignIn
     * doesn't reset them.
     */
    private boolean enabled;
    /**
     * Time of the last recordActivity call. It stays 0 until the first call, so a timeout started
     * before any activity fires at its first check.
     */
    private long lastActivityMillis;
    /**
     * Runs every lock-expiry and timeout task on one background thread. This is why the task
     * bodies synchronize on the manager before touching the maps.
     */
    private Timer timer = new Timer();
    private PreferenceListener preferenceListener;
    /**
     * At most one pending expiry per username and credential type, because scheduleLockExpiry
     * returns early when the key is present.
     */
    private Map<String, TimerTask> passwordLockTasks = new HashMap<>();
    private Map<String, TimerTask> pinLockTasks = new HashMap<>();
    /**
     * At most one pending idle-timeout task per TimeoutType; an entry is removed when its task
     * fires or is cancelled.
     */
    private Map<TimeoutType, TimerTask> timeoutTasks = new EnumMap<>(TimeoutType.class);
    private CredentialListener credentialListener;
    private TimeoutListener timeoutListener;

    /**
     * Every method is a no-op, so a caller overrides only the events it needs. PreferenceListener
     * makes the calls, from the preference-change callback.
     */
    public static class CredentialListener {
        public void onEnabledChanged(boolean enabled) {
        }

        public void onPinUndecided(String username) {
        }

        public void onPinSet(String username) {
        }

        public void onPinCleared(String username) {
        }

        public void onPasswordLocked(String username) {
        }

        public void onPasswordUnlocked(String username) {
        }

        public void onPinLocked(String username) {
        }

        public void onPinUnlocked(String username) {
        }
    }

    /**
     * Also no-op by default. scheduleTimeout posts these callbacks to the main looper, not the
     * Timer thread.
     */
    public static class TimeoutListener {
        public void onPinRegistrationTimeout() {
        }

        public void onSiteAuthenticationTimeout() {
        }
    }

    public enum TimeoutType {
        PIN_REGISTRATION, SITE_AUTHENTICATION
    }

    public CredentialManager(Context context) {
        // The datastore built here is the one getStoredPassword reads the saved password from.
        this(context, DatastoreFactory.create());
    }

    public CredentialManager(Context context, Datastore datastore) {
        this.context = context;
        this.datastore = datastore;
        // Seeds the cache from the stored PINs of every known username before the listener starts
        // tracking changes.
        for (String existingUsername : AppSettings.getUsernames(context)) {
            if (isRegistered(existingUsername)) {
                registeredUsers.add(existingUsername);
            }
        }
        preferenceListener = new PreferenceListener();
        // Preference changes reach PreferenceListener from here until shutdown unregisters it.
        AppSettings.registerPreferenceListener(context, preferenceListener);
        // Only the PIN lock and the idle timeout are shortened here; the password lock keeps its
        // default length.
        if (AppSettings.getEnvironment(context) == Client.Environment.LOCALHOST) {
            pinLockMillis = 40 * 1000;
            timeoutMillis = 20 * 1000;
        }
    }

    public synchronized void shutdown() {
        AppSettings.unregisterPreferenceListener(context, preferenceListener);
        // The keys are copied first because cancelLockExpiry removes entries from the maps being
        // walked.
        Set<String> usernamesToClear = new HashSet<>();
        usernamesToClear.addAll(passwordLockTasks.keySet());
        usernamesToClear.addAll(pinLockTasks.keySet());
        for (String username : usernamesToClear) {
            cancelLockExpiry(username, null);
        }

        for (TimeoutType timeout : new HashSet<>(timeoutTasks.keySet())) {
            cancelTimeout(timeout);
        }
        // a timeout already posted to the main thread is not delivered, nor started again
        timeoutListener = null;
        // Cancelling the Timer ends its thread. A later schedule call on this instance, through
        // startTimeout or a lock change, throws IllegalStateException.
        timer.cancel();
    }

    /**
     * Returns whether security features such as PIN and timeout are in use (personal mode).
     */
    public boolean isLockEnabled() {
        return AppSettings.isPersonalMode(context);
    }

    /**
     * Returns the username of the last signed-in user when locking is enabled, or null otherwise.
     */
    public String getCurrentUser() {
        if (isLockEnabled()) {
            return AppSettings.getLastUsername(context);
        } else {
            return null;
        }
    }

    /**
     * The user is remembered only in personal mode. Failures and disable times for both credential
     * types are cleared only while locking is enabled, after which getRemainingLock reports 0.
     */
    public void recordSignIn(String username) {
        if (isLockEnabled()) {
            AppSettings.setLastUsername(context, username);
        }
        if (enabled) {
            resetFailures(username, null);
        }
    }

    public void registerCredential(String username, String credential) {
        if (username == null) {
            throw new IllegalArgumentException("Username can't be null");
        }

        // A real PIN can be written only for a user who isn't registered. Null and the undecided
        // marker may always be written, and they are what take a user out of the cache. Example:
        // clearPin followed by storePin succeeds, but a second storePin throws. A user who
        // declined has the empty value and is registered, so that user must be cleared first too.
        if (credential != NO_VALUE && !credential.equals(UNDECIDED_VALUE) &&
                registeredUsers.contains(username)) {
            throw new IllegalStateException("Username already registered: " + username);
        }

        // A real PIN is stored as a digest and the undecided marker gets a timestamp; null and
        // empty values pass through unchanged.
        String hashedCredential = hashCredential(credential);
        AppSettings.setPin(context, username, hashedCredential);
        // Updates the cache at once instead of waiting for the preference callback. That callback
        // later adds or removes the same name without creating a duplicate.
        if (credential != NO_VALUE && !credential.equals(UNDECIDED_VALUE)) {
            registeredUsers.add(username);
        } else {
            registeredUsers.remove(username);
        }
    }

    /**
     * Returns whether the user has a PIN set.
     */
    public boolean hasCredential(String username) {
        boolean result = false;
        if (username != null) {
            String credential = AppSettings.getPin(context, username);
            // null means no PIN is registered, a value starting with undecided means the PIN is
            // still to be chosen, and an empty string means the user declined to use a PIN
            if (credential != null && !credential.startsWith(UNDECIDED_VALUE) &&
                    !credential.equals("")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True for any stored value other than null or the undecided marker, including the empty value
     * of a declined PIN. The registeredUsers cache mirrors this test. hasCredential, by contrast,
     * treats the empty value as no PIN.
     */
    public boolean isRegistered(String username) {

        String credential = AppSettings.getPin(context, username);
        return credential != null && !credential.startsWith(UNDECIDED_VALUE);
    }


    public boolean isUndecided(String username) {

        String credential = AppSettings.getPin(context, username);
        return credential != null && credential.startsWith(UNDECIDED_VALUE);
    }

    /**
     * Hashes the input the same way registerCredential did, so equal PINs give equal stored
     * strings. A null input is refused before hashing.
     */
    public boolean checkCredential(String username, String credential) {

        if (credential == null) {
            return false;
        }
        credential = hashCredential(credential);

        return credential.equals(AppSettings.getPin(context, username));
    }

    public String getStoredPassword(String username, String credential) {

        // Only a matching PIN gives out the password held in the datastore.
        if (credential != null && checkCredential(username, credential)) {
            User user = datastore.getUser(username);
            if (user != null)
                return user.getPassword();
        }

        // Reached on a null or wrong PIN, and also when the PIN matches but the datastore has no
        // such user. Each such call counts one PIN failure while locking is enabled.
        if (enabled) {
            incrementFailures(username, AppSettings.CredentialType.PIN);
        }
        return null;
    }


    /**
     * Counts a rejected password toward the password lock, only while locking is enabled.
     */
    public void recordPasswordFailure(String username) {
        if (enabled) {
            incrementFailures(username, AppSettings.CredentialType.PASSWORD);
        }
    }

    /**
     * Enables or disables locking and timeout.
     */
    public synchronized void setEnabled(boolean enabled) {
        // The flag is set before any scheduling, so failures recorded from now on count. Disable
        // times live in settings, so a lock stored earlier is picked up here and expires after
        // whatever time is left.
        this.enabled = enabled;
        if (enabled) {
            // if there are active locks, schedule a timer for when to check and release the lock
            for (String username : AppSettings.getUsernames(context)) {
                // if there is an active password lock, continue it until the time runs out
                long remaining = getRemainingLock(username, AppSettings.CredentialType.PASSWORD);
                if (remaining > 0) {
                    scheduleLockExpiry(username, AppSettings.CredentialType.PASSWORD, remaining);
                }
                // if there is an active PIN lock, continue it until the time runs out
                remaining = getRemainingLock(username, AppSettings.CredentialType.PIN);
                if (remaining > 0) {
                    scheduleLockExpiry(username, AppSettings.CredentialType.PIN, remaining);
                }
            }
        } else {
            // cancel all pending lock expiries
            Set<String> usernamesToClear = new HashSet<>();
            usernamesToClear.addAll(passwordLockTasks.keySet());
            usernamesToClear.addAll(pinLockTasks.keySet());
            for (String username : usernamesToClear) {
                // Stored disable times are left in place, so isPasswordUnlocked and isPinUnlocked
                // go on reporting a lock until its period has passed.
                cancelLockExpiry(username, null);
            }
        }
    }

    /**
     * Returns true if the username has no active password lock.
     */
    public boolean isPasswordUnlocked(String username) {
        // Works from the stored disable time alone, whether or not locking is enabled and whether
        // or not an expiry task is pending.
        return getRemainingLock(username, AppSettings.CredentialType.PASSWORD) == 0;
    }

    /**
     * Returns true if the username has no active PIN lock.
     */
    public boolean isPinUnlocked(String username) {
        return getRemainingLock(username, AppSettings.CredentialType.PIN) == 0;
    }

    /**
     * Does nothing while a timeout of this type is pending, so a repeated call doesn't restart the
     * count. Call cancelTimeout first to restart it.
     */
    public void startTimeout(TimeoutType type) {
        scheduleTimeout(type, timeoutMillis);
    }

    public synchronized void cancelTimeout(TimeoutType type) {
        TimerTask task = timeoutTasks.remove(type);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Reschedules nothing. A pending timeout that fires sees the newer time and waits out the rest
     * of the idle period.
     */
    public void recordActivity() {
        lastActivityMillis = System.currentTimeMillis();
    }

    public void setCredentialListener(CredentialListener credentialListener) {
        this.credentialListener = credentialListener;
    }

    public void setTimeoutListener(TimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
    }

    private String hashCredential(String credential) {
        if (credential != null && !credential.equals("")) {
            // Example: at 1000 ms the marker is stored as undecided1000. This is why isUndecided
            // and the other readers match by prefix.
            if (credential.equals(UNDECIDED_VALUE)) {
                credential = UNDECIDED_VALUE + System.currentTimeMillis();
            } else {
                try {
                    // Any other non-empty value is replaced by the MD5 digest of its UTF-8 bytes,
                    // turned back into a String.
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(credential.getBytes("UTF-8"));
                    credential = new String(md.digest(), "UTF-8");
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                }
            }
        }

        return credential;
    }

    /**
     * Counts failures up to 5. The count stops rising there, so the disable time is written once
     * per lock. Example: going from 3 to 4 stores only the count, and going from 4 to 5 also
     * stores the current time.
     */
    private void incrementFailures(String username, AppSettings.CredentialType type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }
        int attempts = AppSettings.getAttemptCount(context, username, type);
        // if already at max attempts allowed, user is disabled, so do nothing
        if ((type == AppSettings.CredentialType.PASSWORD && attempts == 5) ||
                (type == AppSettings.CredentialType.PIN && attempts == 5)) {
            return;
        }

        // increment the number of failed attempts
        ++attempts;
        AppSettings.setAttemptCount(context, username, type, attempts);

        // check if user should now be disabled, and disable them if so
        if ((type == AppSettings.CredentialType.PASSWORD && attempts == 5) ||
                (type == AppSettings.CredentialType.PIN && attempts == 5)) {
            // getRemainingLock measures the lock from this moment.
            AppSettings.setDisableTime(context, username, type, new Date());
        }
    }

    /**
     * A null type resets both credential types, which is how recordSignIn calls it. An expiry task
     * passes only the type whose lock ended.
     */
    private void resetFailures(String username, AppSettings.CredentialType type) {
        if (type == null || type == AppSettings.CredentialType.PASSWORD) {
            AppSettings.setAttemptCount(context, username, AppSettings.CredentialType.PASSWORD, 0);
            AppSettings.setDisableTime(context, username, AppSettings.CredentialType.PASSWORD, null);
        }
        if (type == null || type == AppSettings.CredentialType.PIN) {
            AppSettings.setAttemptCount(context, username, AppSettings.CredentialType.PIN, 0);
            AppSettings.setDisableTime(context, username, AppSettings.CredentialType.PIN, null);
        }
    }

    /**
     * Returns the number of milliseconds in the current lock period that remain before it
     * expires, or 0 if the lock has already expired.
     */
    private long getRemainingLock(String username, AppSettings.CredentialType type) {
        long result = 0;
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }

        // if the user was never locked, return no time remaining
        Date disableTime = AppSettings.getDisableTime(context, username, type);
        if (disableTime == null) {
            return 0;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(disableTime);
        // Example: a PIN disabled at time t, checked at t + 90000 ms with the two-minute lock,
        // gives 120000 − 90000 = 30000 ms. At t + 130000 ms the difference is negative and is
        // clamped to 0.
        if (type == AppSettings.CredentialType.PASSWORD) {
            calendar.add(Calendar.MILLISECOND, (int) passwordLockMillis);
        } else {
            calendar.add(Calendar.MILLISECOND, (int) pinLockMillis);
        }
        result = calendar.getTimeInMillis() - System.currentTimeMillis();
        if (result <= 0) {
            result = 0;
        }
        return result;
    }

    private synchronized void scheduleLockExpiry(final String username, final AppSettings.CredentialType type,
                                                 long waitMillis) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }
        // if there is already a timer task in place, don't add another one
        if (type == AppSettings.CredentialType.PASSWORD && passwordLockTasks.containsKey(username)) {
            return;
        } else if (type == AppSettings.CredentialType.PIN && pinLockTasks.containsKey(username)) {
            return;
        }

        // add the task in the correct map and to the internal timer
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // remove the task from (password's or PIN's) active list of tasks, unless it was
                // cancelled or replaced while starting
                synchronized (CredentialManager.this) {
                    Map<String, TimerTask> tasks = type == AppSettings.CredentialType.PASSWORD ?
                            passwordLockTasks : pinLockTasks;
                    if (tasks.get(username) != this) {
                        return;
                    }
                    tasks.remove(username);
                }

                // remove all locks or failed attempts for the user now that the lock time has passed
                resetFailures(username, type);
            }
        };
        if (type == AppSettings.CredentialType.PASSWORD) {
            passwordLockTasks.put(username, task);
        } else {
            pinLockTasks.put(username, task);
        }
        // waitMillis is the full lock length when PreferenceListener sees a new disable time, or
        // the time left when setEnabled resumes a lock.
        timer.schedule(task, waitMillis);
    }

    /**
     * A null type cancels both kinds. Removing the entry before cancelling also makes a task that
     * is already running stop at its identity check.
     */
    private synchronized void cancelLockExpiry(String username, AppSettings.CredentialType type) {
        if (type == null || type == AppSettings.CredentialType.PASSWORD) {
            TimerTask task = passwordLockTasks.remove(username);
            if (task != null) {
                task.cancel();
            }
        }

        if (type == null || type == AppSettings.CredentialType.PIN) {
            TimerTask task = pinLockTasks.remove(username);
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * Only the first call for a type schedules anything. The task checks the idle time when it
     * fires, then either notifies or reschedules itself for the rest. Example: with a 120000 ms
     * timeout and activity 30000 ms before firing, elapsed is 30000, so it waits 90000 ms more.
     */
    private synchronized void scheduleTimeout(final TimeoutType type, final long delayMillis) {
        if (type == null) {
            throw new IllegalArgumentException("Timeout cannot be null");
        }
        // if there is already a timer task in place, don't add another one
        if (!timeoutTasks.containsKey(type)) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    synchronized (CredentialManager.this) {
                        // remove the expired task from the map of active timeouts, unless it was
                        // cancelled or replaced while starting
                        if (timeoutTasks.get(type) != this) {
                            return;
                        }
                        // The entry must be removed before any rescheduling. Otherwise the
                        // recursive scheduleTimeout call below would find the key and return
                        // without adding a task.
                        timeoutTasks.remove(type);

                        // check if the user has been idle the entire time
                        long elapsed = System.currentTimeMillis() - lastActivityMillis;
                        if (elapsed >= timeoutMillis) {
                            // run the callback, forwarding it to the main thread
                            if (timeoutListener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (timeoutListener == null) {
                                            return;
                                        }
                                        switch (type) {
                                            case PIN_REGISTRATION:
                                                timeoutListener.onPinRegistrationTimeout();
                                                break;
                                            case SITE_AUTHENTICATION:
                                                timeoutListener.onSiteAuthenticationTimeout();
                                                break;
                                        }
                                    }
                                });
                            }
                        } else {
                            // there was activity, so wait for the remaining amount of idle time
                            scheduleTimeout(type, timeoutMillis - elapsed);
                        }
                    }
                }
            };
            timeoutTasks.put(type, task);
            timer.schedule(task, delayMillis);
        }
    }

    /**
     * Turns per-user key changes into cache updates, lock-expiry scheduling and CredentialListener
     * events. Keys with no matching prefix are ignored.
     */
    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // per-user settings use keys made of a prefix followed by the username, so they are
            // matched with startsWith() and mapped back to the user account

            if (key.startsWith(context.getString(R.string.settings_mode_key))) {
                // Any value other than the personal-mode string counts as disabled. The listener
                // is told, but setEnabled is not called from here.
                String mode = sharedPreferences.getString(key, context.getString(R.string.settings_mode_default));
                onModeChanged(mode.equals(context.getString(R.string.settings_mode_personal_value)));
            } else if (key.startsWith(context.getString(R.string.settings_pin_prefix_key))) {
                String username = key.substring(
                        context.getString(R.string.settings_pin_prefix_key).length());
                // A removed key reads as the default, so set is false. An undecided value is never
                // reported as set. The empty value of a declined PIN is present, so it counts as
                // set.
                String pin = sharedPreferences.getString(key, "");
                boolean undecided = pin.startsWith(UNDECIDED_VALUE);
                onPinChanged(username, undecided, sharedPreferences.contains(key) && !undecided);
            } else if (key.startsWith(
                    context.getString(R.string.settings_password_disable_time_prefix_key))) {
                // Example: a key made of the password disable-time prefix followed by user1 yields
                // the username user1.
                String username = key.substring(
                        context.getString(R.string.settings_password_disable_time_prefix_key).length());
                onPasswordTimeoutChanged(username, sharedPreferences.contains(key));
            } else if (key.startsWith(
                    context.getString(R.string.settings_pin_disable_time_prefix_key))) {
                String username = key.substring(
                        context.getString(R.string.settings_pin_disable_time_prefix_key).length());
                onPinTimeoutChanged(username, sharedPreferences.contains(key));
            }
        }

        private void onModeChanged(boolean enabled) {
            if (credentialListener != null) {
                credentialListener.onEnabledChanged(enabled);
            }
        }

        /**
         * Undecided takes precedence over set when choosing the event. The name is added only if
         * it is missing, so it appears in the cache once.
         */
        private void onPinChanged(String username, boolean undecided, boolean set) {
            if (set) {
                if (!registeredUsers.contains(username)) {
                    registeredUsers.add(username);
                }
            } else {
                registeredUsers.remove(username);
            }
            if (credentialListener != null) {
                if (undecided) {
                    credentialListener.onPinUndecided(username);
                } else if (set) {
                    credentialListener.onPinSet(username);
                } else {
                    credentialListener.onPinCleared(username);
                }
            }
        }

        /**
         * A disable time that appears schedules an expiry for the full passwordLockMillis, whether
         * or not locking is enabled. scheduleLockExpiry ignores the call if an expiry is already
         * pending. A disable time that disappears cancels only the password expiry.
         */
        private void onPasswordTimeoutChanged(String username, boolean locked) {
            if (locked) {
                scheduleLockExpiry(username, AppSettings.CredentialType.PASSWORD, passwordLockMillis);
            } else {
                cancelLockExpiry(username, AppSettings.CredentialType.PASSWORD);
            }
            if (credentialListener != null) {
                if (locked) {
                    credentialListener.onPasswordLocked(username);
                } else {
                    credentialListener.onPasswordUnlocked(username);
                }
            }
        }

        /**
         * Mirrors the password case, using pinLockMillis and the PIN maps and events.
         */
        private void onPinTimeoutChanged(String username, boolean locked) {
            if (locked) {
                scheduleLockExpiry(username, AppSettings.CredentialType.PIN, pinLockMillis);
            } else {
                cancelLockExpiry(username, AppSettings.CredentialType.PIN);
            }
            if (credentialListener != null) {
                if (locked) {
                    credentialListener.onPinLocked(username);
                } else {
                    credentialListener.onPinUnlocked(username);
                }
            }
        }
    }
}
