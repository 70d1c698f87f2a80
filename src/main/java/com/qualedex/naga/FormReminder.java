/*
 * Schedules and delivers form reminders through one app-wide instance: a completion reminder after
 * a form is paused, and availability and time-remaining reminders derived from each form's open
 * and close dates. Form lifecycle and sync events feed two managers: CompletionReminderManager
 * sets one alarm per form through a DelayedTaskRunner, and TimeReminderManager rebuilds the whole
 * set of time alarms on its own thread, keeping the MAX_PENDING earliest. A fired alarm reaches
 * DelayedAlarmReceiver and then handleReminder, which for an unexpired reminder shows an in-app
 * alert in the foreground or, in the background, queues an entry for NotificationDispatcher, whose
 * thread posts one combined notification per user. create must run before getInstance, and start
 * attaches the listeners.
 */
package com.qualedex.naga;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.net.ApiException;
import com.qualedex.naga.task.UserController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FormReminder {

    /**
     * Set once by create; getInstance and both broadcast receivers reach the running reminder
     * logic through it.
     */
    private static FormReminder instance;

    private Context context;
    private AppController appController;
    private UserController syncClient;
    private CompletionReminderManager completionManager;
    private TimeReminderManager timeReminderManager;
    private NotificationDispatcher notificationDispatcher;

    /**
     * Synchronized so two callers can't both see null; a second call throws instead of replacing
     * the instance, which would start another set of threads.
     */
    public synchronized static FormReminder create(Application app, AppController appController, UserController syncClient) {
        if (instance != null) {
            throw new IllegalStateException("FormReminder instance already exists");
        }
        instance = new FormReminder(app, appController, syncClient);
        return instance;
    }

    public static FormReminder getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FormReminder instance not created");
        }
        return instance;
    }

    FormReminder(Context context, AppController appController, UserController syncClient) {
        this.context = context;
        this.appController = appController;
        this.syncClient = syncClient;
        completionManager = new CompletionReminderManager();
        notificationDispatcher = new NotificationDispatcher();
        timeReminderManager = new TimeReminderManager();
        // The dispatcher thread runs from construction, but no form or sync events arrive until
        // start registers the listeners.
        notificationDispatcher.startThread();
    }

    public void start() {
        syncClient.addObserver(new ReminderSyncListener());
        registerFormListener(FormController.getInstance());
    }

    private void registerFormListener(FormController formController) {
        formController.addListener(new FormListener());
    }

    /**
     * Clears every notification the app has shown plus the dispatcher's queued users and counters;
     * alarms already set are left in place.
     */
    public void cancelAll() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        notificationDispatcher.clearAll();
    }

    private void cancelNotification(long userId) {
        notificationDispatcher.cancelUserNotifications(userId);
    }

    /**
     * Sets a completion reminder 10 minutes (600000 ms) after the form is paused, keyed by form
     * id, so pausing again replaces the pending one. A null form is ignored.
     */
    private void scheduleFormReminder(Form form) {
        if (form != null) {
            completionManager.scheduleReminder(form.getID(), // formId
                    form.getParentSubject().getUser().getID(), // userId
                    COMPLETION_NOTICE, // reminderType
                    10 * 60 * 1000, //delayMs
                    form.getCloseAt()); // closeAt
        }

    }

    /**
     * Goes through the same runner as scheduling, so a cancel replaces a schedule task that hasn't
     * run yet instead of racing it.
     */
    private void scheduleCancelAlarm(long formId) {
        completionManager.cancelReminder(formId, COMPLETION_NOTICE);
    }

    /**
     * A null closeAt counts as never expired. In the background an expired reminder is dropped. In
     * the foreground it rebuilds the time reminders from every incomplete form, since
     * updateReminders replaces the whole scheduled set. FORM_AVAILABLE always reaches syncClient,
     * whatever the foreground state or expiry.
     */
    private void handleReminder(long formId, int reminderType, long userId, Date closeAt) {
        // Expiry is judged when the alarm is handled, not when it was set: any close date already
        // in the past counts.
        boolean expired = closeAt != null  && closeAt.before(new Date());
        if (appController.isInForeground()) {
            if (expired) {
                scheduleCancelAlarm(formId);
                List<FormWindow> formWindows = new ArrayList<FormWindow>();
                Datastore datastore = AppController.getInstance().getDatastore();
                for (Form form : datastore.getIncompleteForms()) {
                    formWindows.add(new FormWindow(form.getID(), form.getParentSubject().getUser().getID(),
                            form.getOpenAt(), form.getCloseAt(), form.isAnytime()));
                }
                // Unlike onFormCompleted, this rebuild covers the incomplete forms of all users.
                timeReminderManager.updateReminders(formWindows);
            } else {
                String text = getReminderText(context, reminderType);
                // In the foreground the alert takes the place of a system notification; nothing is
                // queued.
                AppController.getInstance().showEproAlert(userId, formId, text);
            }
        } else {
            if (!expired) {
                queueNotification(formId, reminderType, userId);
            }
        }
        if (reminderType == FORM_AVAILABLE) {
            syncClient.onSessionChanged(userId, formId, true);
        }
    }

    void queueNotification(long formId, int reminderType, long userId) {
        notificationDispatcher.enqueue(userId, formId, reminderType);
    }

    /**
     * Maps a reminder type to its text; any other value, such as -1, yields null.
     * TIME_REMAINING_25 fires at 75% of the window, that is, with 25% left.
     */
    private static String getReminderText(Context context, int reminderType) {
        String text = null;
        switch (reminderType) {
            case COMPLETION_NOTICE:
                text = context.getString(R.string.form_reminder_completion_notice);
                break;
            case FORM_AVAILABLE:
                text = context.getString(R.string.form_reminder_form_available);
                break;
            case TIME_REMAINING_50:
                text = context.getString(R.string.form_reminder_50_percent_time_remaining);
                break;
            case TIME_REMAINING_25:
                text = context.getString(R.string.form_reminder_25_percent_time_remaining);
                break;
            case TIME_REMAINING_10:
                text = context.getString(R.string.form_reminder_10_percent_time_remaining);
                break;
        }
        return text;
    }

    /**
     * delayMs is counted from the current clock. A PendingIntent matches on receiver and request
     * code, not extras, so FLAG_UPDATE_CURRENT rewrites the extras of an existing one and the
     * alarm for that code moves to the new time.
     */
    private void scheduleAlarm(int requestCode, long formId, long userId, int reminderType, long delayMs, Date closeAt) {
        Intent intent = new Intent(context, DelayedAlarmReceiver.class);
        intent.putExtra(Keys.FormId, formId);
        intent.putExtra(Keys.UserId, userId);
        intent.putExtra(Keys.ReminderType, reminderType);
        // Date is Serializable; a null closeAt is stored as null and read back as null by
        // DelayedAlarmReceiver.
        intent.putExtra(Keys.CloseAt, closeAt);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat set() may be deferred and batched, so setExact keeps the time; RTC uses
        // wall-clock time and does not wake the device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, alarmIntent);
        else
            alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + delayMs, alarmIntent);
    }

    /**
     * The intent carries no extras, yet it still matches the one built by scheduleAlarm because
     * extras take no part in matching; only requestCode picks the alarm.
     */
    private void cancelAlarm(int requestCode) {
        Intent intent = new Intent(context, DelayedAlarmReceiver.class);
        PendingIntent alarmIntent =
                PendingIntent.getBroadcast(context, requestCode, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Queues users waiting for a notification and, per user, the latest reminder type for each
     * form; its own thread takes users in order and posts one combined notification each. All
     * state is guarded by this object's monitor.
     */
    private class NotificationDispatcher {

        private Thread thread;
        /**
         * Per user, form id mapped to its latest reminder type; entries build up until clearAll or
         * cancelUserNotifications, so a later notification still counts forms already shown.
         */
        private android.support.v4.util.LongSparseArray<ReminderCounter> userReminders;
        /**
         * FIFO of user ids, each held at most once because enqueue checks before adding.
         */
        private ArrayList<Long> queuedUserIds;

        private NotificationDispatcher() {
            queuedUserIds = new ArrayList<Long>();
            userReminders = new android.support.v4.util.LongSparseArray<ReminderCounter>();
        }

        public void startThread() {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (thread == Thread.currentThread()) {
                        synchronized (NotificationDispatcher.this) {
                            // Checked under the lock, so a notify from enqueue can't come between
                            // the check and the wait.
                            if (queuedUserIds.size() == 0) {
                                try {
                                    // An interrupt is rethrown unchecked, which ends this
                                    // dispatcher thread.
                                    NotificationDispatcher.this.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                        long userId;
                        synchronized (NotificationDispatcher.this) {
                            // Emptied meanwhile by clearAll or cancelUserNotifications, or woken
                            // spuriously: wait again.
                            if (queuedUserIds.size() == 0) {
                                continue;
                            }
                            userId = queuedUserIds.get(0);
                            queuedUserIds.remove(0);
                        }
                        if (userId >= 0) {
                            // Called outside the dequeue block; it locks the dispatcher itself, so
                            // enqueue waits while the notification is built.
                            showUserNotification(userId);
                        }
                    }
                }
            });
            thread.start();
        }

        /**
         * Creates and stores an empty counter on first use, so it never returns null.
         */
        private synchronized ReminderCounter getUserReminders(long userId) {
            ReminderCounter reminders;
            reminders = userReminders.get(userId);
            if (reminders == null) {
                reminders = new ReminderCounter();
                userReminders.put(userId, reminders);
            }
            return reminders;
        }

        /**
         * A later reminder for the same form overwrites the earlier type. Example: form 3 queued
         * as FORM_AVAILABLE and then TIME_REMAINING_50 before display leaves {3:
         * TIME_REMAINING_50}, one reminder. notify wakes the dispatcher thread if it is waiting.
         */
        public synchronized void enqueue(long userId, long formId, int reminderType) {
            ReminderCounter reminders = getUserReminders(userId);
            reminders.put(formId, reminderType);
            if (!queuedUserIds.contains(userId)) {
                queuedUserIds.add(userId);
            }
            this.notify();
        }

        public synchronized void clearAll() {
            queuedUserIds.clear();
            userReminders.clear();
        }

        public synchronized void cancelUserNotifications(long userId) {
            // A long can't narrow to the index overload, so this boxes and removes the user id by
            // value.
            queuedUserIds.remove(userId);
            ReminderCounter reminders = getUserReminders(userId);
            if (reminders != null) {
                reminders.clear();
            }
        }

        /**
         * sends a combined notification for user. The notification is different depending on the number of
         * reminders:
         *   * 1 reminder - displays text of the reminder
         *   * >1 reminders - displays number of reminders
         * In both cases the user ID is provided in extras and the
         * notification triggers a broadcast to relaunch the app on click.
         */
        private synchronized void showUserNotification(long userId) {
            String appName = context.getString(R.string.app_epro_name);
            Intent baseIntent = new Intent(context, NotificationClickReceiver.class);
            baseIntent.putExtra(Keys.UserId, userId);
            // The request code is the user id, giving each user a separate PendingIntent whose
            // extras FLAG_UPDATE_CURRENT keeps current.
            PendingIntent launchIntent = PendingIntent.getBroadcast(context, (int)userId,
                                                    baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setContentIntent(launchIntent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle(appName);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.mipmap.app_icon);
            }
            else {
                mBuilder.setSmallIcon(R.drawable.notification_icon)
                        .setColor(context.getResources().getColor(R.color.colorPrimary));
            }

            // show combined notif
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            ReminderCounter reminders = getUserReminders(userId);
            // LongSparseArray keeps keys sorted, so valueAt(size - 1) is the reminder of the
            // highest form id, not the last one queued: with forms 3 and 9 pending, the text comes
            // from form 9. The raw type needs the Integer cast.
            String reminderText = getReminderText(
                    context,
                    (Integer) reminders.valueAt(reminders.size() - 1));
            style.bigText(reminderText);
            style
                    .setBigContentTitle(appName);

            final int numReminders = reminders.size();
            // Example: three forms pending give the text "3 " followed by the reminders string,
            // shown as both content text and summary.
            if (numReminders == 1) {
                mBuilder.setContentText(reminderText);
            } else {
                String countText = numReminders + " " +
                        context.getString(R.string.form_reminder_reminders);
                mBuilder.setContentText(countText);
                style.setSummaryText(countText);
            }

            mBuilder.setStyle(style);
            final Notification notification = mBuilder.build();
            // Auto-cancel dismisses the notification when it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // One notification per user, under the same id as its click intent's request code.
            NotificationManagerCompat.from(context).notify((int) userId, notification);
        }
    }

    /**
     * Resuming or completing a form cancels its completion alarm; pausing sets one. Completion
     * also rebuilds time reminders from the same user's incomplete forms, and since
     * updateReminders replaces the whole set, the new set holds only that user's windows.
     */
    private class FormListener extends FormController.FormListener {
        /**
         * Called when a form has been resumed.
         */
        @Override
        public void onFormResumed(Form form) {
            scheduleCancelAlarm(form.getID());
        }

        /**
         * Called when a form has been paused.
         */
        @Override
        public void onFormPaused(Form form) {
            scheduleFormReminder(form);
        }

        /**
         * Called when a form has been quit.
         */
        @Override
        public void onFormQuit(Form form) {
        }

        /**
         * Called when a form has been completed.
         */
        @Override
        public void onFormCompleted(Form form) {
            scheduleCancelAlarm(form.getID());
            Datastore datastore = AppController.getInstance().getDatastore();
            long userId = form.getParentSubject().getUser().getID();
            List<Form> incompleteForms = datastore.getIncompleteForms();
            List<FormWindow> formWindows = new ArrayList<FormWindow>();
            for (Form incompleteForm : incompleteForms) {
                if (incompleteForm.getParentSubject().getUser().getID() == userId) {
                    formWindows.add(
                        new FormWindow(incompleteForm.getID(), userId, incompleteForm.getOpenAt(), incompleteForm.getCloseAt(), incompleteForm.isAnytime()));
                }
            }
            timeReminderManager.updateReminders(formWindows);
        }
    }

    public static class NotificationClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra reads as -1 and is ignored. The click clears that user's queue and
            // counters, so the next notification counts from zero, then calls reopenApp.
            long userId = intent.getLongExtra(Keys.UserId, -1);
            if (userId >= 0) {
                FormReminder.getInstance().cancelNotification(userId);
                AppController.getInstance().reopenApp();
            }
        }
    }


    public static class DelayedAlarmReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra defaults to -1, so an alarm missing its form id, reminder type or user id
            // is dropped; closeAt may be null.
            long formId = intent.getLongExtra(Keys.FormId, -1);
            if (formId >= 0) {
                int reminderType = intent.getIntExtra(Keys.ReminderType, -1);
                if (reminderType >= 0) {
                    long userId = intent.getLongExtra(Keys.UserId, -1);
                    if (userId >= 0) {
                        Date closeAt = (Date)intent.getSerializableExtra(Keys.CloseAt);
                        FormReminder.getInstance().handleReminder(formId, reminderType, userId, closeAt);
                    }
                }
            }
        }
    }

    /**
     * Raw LongSparseArray keyed by form id, holding boxed Integer reminder types; its size is the
     * number of distinct forms with a reminder.
     */
    private static class ReminderCounter extends android.support.v4.util.LongSparseArray {

    }

    /**
     * Rebuilds all time-based alarms from form windows. Each update replaces pendingReminders, and
     * only a call that finds no batch waiting posts the worker, which takes whatever list is
     * newest; quick successive updates collapse into one rebuild with the last list.
     */
    class TimeReminderManager {
        List<ScheduledReminder> pendingReminders;
        private HandlerThread handlerThread;
        private Handler handler;

        public TimeReminderManager() {
            handler = new Handler();
            handlerThread = new HandlerThread("TimeReminderManager");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        public synchronized void updateReminders(List<FormWindow> formWindows) {
            List<ScheduledReminder> newPendingReminders = new ArrayList<ScheduledReminder>();
            if (formWindows != null) {
                for (FormWindow formWindow : formWindows) {
                    Date openAt = formWindow.openAt;
                    Date closeAt = formWindow.closeAt;
                    // Windows lacking either date get no reminders.
                    if (openAt != null && closeAt != null) {
                        final long formId = formWindow.formId;
                        long userId = formWindow.userId;
                        // Delays are relative to now. Example: opening in 1 h and closing in 5 h
                        // gives a 4 h window and delays of 1 h, 3 h, 4 h and 4 h 36 min. Opened 3
                        // h ago and closing in 1 h gives -3 h, -1 h, 0 and 36 min, so only
                        // TIME_REMAINING_10 is set.
                        long windowTime = closeAt.getTime() - openAt.getTime();
                        long delayMs = openAt.getTime() - System.currentTimeMillis();
                        long delayMs50 = (long) (delayMs + 0.5 * windowTime);
                        long delayMs75 = (long) (delayMs + 0.75 * windowTime);
                        long delayMs90 = (long) (delayMs + 0.90 * windowTime);
                        // Availability is set only while the form has yet to open.
                        if (delayMs > 0) {
                            newPendingReminders.add(
                                    new ScheduledReminder(formId, userId, FORM_AVAILABLE, delayMs, closeAt));
                        }
                        // Anytime forms get only the availability reminder.
                        if (!formWindow.anytime) {
                            if (delayMs50 > 0) {
                                newPendingReminders.add(
                                    new ScheduledReminder(formId, userId, TIME_REMAINING_50, delayMs50, closeAt));
                            }
                            if (delayMs75 > 0) {
                                newPendingReminders.add(
                                        new ScheduledReminder(formId, userId, TIME_REMAINING_25, delayMs75, closeAt));
                            }
                            if (delayMs90 > 0) {
                                newPendingReminders.add(
                                        new ScheduledReminder(formId, userId, TIME_REMAINING_10, delayMs90, closeAt));
                            }
                        }
                    }
                }
            }
            // pendingReminders is null only when no worker is waiting; a non-null value means one
            // is already posted and will pick up this list.
            boolean noPendingTasks = pendingReminders == null;
            pendingReminders = newPendingReminders;
            if (noPendingTasks) {  // schedule the task to run now
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // take the pending reminders
                        List<ScheduledReminder> pending;
                        synchronized (TimeReminderManager.this) {
                            pending = pendingReminders;
                            pendingReminders = null;
                        }
                        if (pending != null) {
                            // cancel all the currently pending alarms
                            for (int i = 0; i < MAX_PENDING; i += 1) {
                                cancelAlarm(i);
                            }
                            // sort the list ascending
                            Collections.sort(pending, new Comparator<ScheduledReminder>() {
                                    @Override
                                    public int compare(ScheduledReminder lhs, ScheduledReminder rhs) {
                                        // Returns the sign of the difference instead of casting it
                                        // to int, which could overflow.
                                        long diff = lhs.triggerTime - rhs.triggerTime;
                                        return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
                                    }
                            });
                            // schedule new reminders
                            for (int i = 0; i < MAX_PENDING && i < pending.size(); i += 1) {
                                ScheduledReminder reminder = pending.get(i);
                                scheduleAlarm(i, reminder.formId, reminder.userId, reminder.reminderType,
                                        reminder.triggerTime, reminder.closeAt);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * triggerTime holds a delay from when updateReminders ran, which scheduleAlarm adds to the
     * clock when the worker runs.
     */
    private static class ScheduledReminder {
        private long formId;
        private long userId;
        private int reminderType;
        private long triggerTime;
        private Date closeAt;

        public ScheduledReminder(long formId, long userId, int reminderType, long triggerTime, Date closeAt) {
            this.formId = formId;
            this.userId = userId;
            this.reminderType = reminderType;
            this.triggerTime = triggerTime;
            this.closeAt = closeAt;
        }
    }


    /**
     * Sets and cancels per-form completion alarms through one DelayedTaskRunner keyed by request
     * code, so the latest call for a form replaces a task that hasn't run yet. The alarm calls
     * happen on the runner's thread.
     */
    class CompletionReminderManager {
        DelayedTaskRunner scheduler;

        public CompletionReminderManager() {
            scheduler = new DelayedTaskRunner("CompletionReminderManager");
        }

        private long toRequestCode(long formId) {
            // Example: form 5 maps to 133. Starting at 128 keeps these codes apart from the codes
            // 0 to 63 used by time reminders, for non-negative form ids.
            return FormReminder.REQUEST_CODE_OFFSET + formId;
        }

        /** NOTE! Schedules a reminder with given ID. If given ID is already scheduled it gets cancelled and
         * only the new one is scheduled in its place!
         * @param delayMs
         */
        public void scheduleReminder(final long formId, final long userId, final int reminderType,
                                     final long delayMs, final Date closeAt) {
            final long requestCode = toRequestCode(formId);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    scheduleAlarm((int)requestCode, formId, userId, reminderType, delayMs, closeAt);
                }
            };
            scheduler.reschedule(requestCode, task);
        }

        /** cancels scheduled reminder with given IDs
         *
         */
        public void cancelReminder(final long formId, final int reminderType) {
            final long requestCode = toRequestCode(formId);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    cancelAlarm((int)requestCode);
                }
            };
            scheduler.reschedule(requestCode, task);
        }
    }


    /**
     * Snapshot of a form's ids, open and close dates and anytime flag, used as input to
     * updateReminders.
     */
    static class FormWindow {
        private long formId;
        private long userId;
        private Date openAt;
        private Date closeAt;
        private boolean anytime;

        public FormWindow(long formId, long userId, Date openAt, Date closeAt, boolean anytime) {
            this.formId = formId;
            this.userId = userId;
            this.openAt = openAt;
            this.closeAt = closeAt;
            this.anytime = anytime;
        }
    }

    private class ReminderSyncListener extends UserController.UserObserver {

        @Override
        public void onSignIn(final long userId, ApiException exception) {
            if (exception == null) {
                // signin worked: clean up any leftover reminders/notifications
                cancelAll();
            }
        }

        @Override
        public void onSubjectFormsLoaded(final long userId, final List<Long> formIds, ApiException exception) {
            if (exception == null) {
                // Datastore reads and the rebuild start on the main thread instead of the
                // observer's calling thread. The rebuilt set holds only the loaded forms, since
                // updateReminders replaces the whole set.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Datastore datastore = AppController.getInstance().getDatastore();
                        List<FormWindow> formWindows = new ArrayList<FormWindow>();
                        for (Long formId : formIds) {
                            Form form = datastore.getForm(formId);
                            if (form != null) {
                                formWindows.add(
                                        new FormWindow(form.getID(), form.getParentSubject().getUser().getID(),
                                            form.getOpenAt(), form.getCloseAt(), form.isAnytime()));
                            }
                        }
                        timeReminderManager.updateReminders(formWindows);
                    }
                });
            }
        }

        @Override
        public void onFormWillBeRemoved(final long formId) {
            // The event carries the ID of a form about to be removed.
            scheduleCancelAlarm(formId);
        }
    }

    /**
     * Reminder types carried as alarm extras. All are positive, so they pass the receiver's
     * non-negative check, where -1 means missing.
     */
    public static final int FORM_AVAILABLE = 2;
    private static final int COMPLETION_NOTICE = 1;
    private static final int TIME_REMAINING_50 = 3;
    private static final int TIME_REMAINING_25 = 4;
    private static final int TIME_REMAINING_10 = 5;

    private static final long REQUEST_CODE_OFFSET = 128;
    // code must not be larger than this, otherwise alarms get merged
    private static final int MAX_PENDING = 64;

    private static class Keys {
        public static final String FormId = "FormReminder.Key.Form.ID";
        private static final String User = "FormReminder.Key.User";
        private static final String UserId = User + ".ID";
        private static final String ReminderType = "FormReminder.Key.ReminderType";
        private static final String CloseAt = "FormReminder.Key.Form.CloseAt";
    }
}
