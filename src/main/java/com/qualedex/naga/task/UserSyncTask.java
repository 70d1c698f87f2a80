/*
 * Background task that refreshes one stored user: it loads the user's subjects, syncs each
 * subject's study, then loads each subject's forms, posting a notification to every observer
 * before and after each step. All posts share the main-thread handler, so observers see
 * onUserSyncStarted, onSubjectsLoadStarted, onSubjectsLoaded, then a pair of
 * onSubjectFormsLoadStarted and onSubjectFormsLoaded per subject, and finally onUserSyncFinished.
 * A single error variable carries the subject-load failure or the first form-load failure into the
 * final notification.
 */
package com.qualedex.naga.task;

import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;
import com.qualedex.babbage.net.ApiException;
import com.qualedex.babbage.net.Client;

import java.util.ArrayList;
import java.util.List;

/**
 * This background task loads the subjects of a user, the study of each subject and the forms
 * of each subject from API, and reports every step to the listeners
 * The forms loading stops at the first failure
 */
public class UserSyncTask extends BaseTask {

    private ListenerSource listenerSource;

    UserSyncTask(Client client, long userID, ListenerSource listenerSource) {

        super(client, userID);

        if (client == null) {
            throw new IllegalArgumentException("client can't be null");
        }
        // Zero and negative IDs are rejected; the check follows super because a constructor must
        // call super first.
        if (userID <= 0) {
            throw new IllegalArgumentException("userID can't be <= 0");
        }
        if (listenerSource == null) {
            throw new IllegalArgumentException("listenerSource can't be null");
        }

        this.listenerSource = listenerSource;
    }

    @Override
    protected void execute() {

        User user = getDatastore().getUser(getUserId());
        // A user missing from the datastore ends the task with no notification at all, not even
        // onUserSyncStarted or onUserSyncFinished.
        if (user == null) {
            return;
        }

        long userID = getUserId();
        notifyStarted(listenerSource, userID);

        List<Subject> subjects = null;
        ApiException error = null;
        try {
            notifySubjectsLoadStarted(listenerSource, userID);
            getClient().loadSubjects(user);
            // Stays null when loadSubjects throws, which makes subjectIds null and skips the form
            // loop.
            subjects = user.getSubjects();

        } catch (ApiException e) {
            error = e;

        } finally {
            List<Long> subjectIds = null;
            // Each subject's study sync runs before its ID is added, so the ID list reaches
            // observers only after every study has been tried.
            if (subjects != null) {
                subjectIds = new ArrayList<>();
                for (Subject subject : subjects) {
                    // A subject is reported even when its study fails to load
                    try {
                        getClient().syncStudyConfiguration(subject.getStudy(), user);
                    } catch (ApiException ignored) {
                    }
                    subjectIds.add(subject.getID());
                }
            }
            notifySubjectsResult(listenerSource, userID, subjectIds, error);
        }

        // Load the forms of each subject, stopping at the first failure
        if (subjects != null) {
            // With three subjects where loadForms fails on the second, observers get started and
            // then loaded with form IDs for the first, started then loaded with null IDs and the
            // error for the second, nothing for the third, and onUserSyncFinished with that error.
            for (Subject subject : subjects) {

                List<Form> forms = null;
                try {
                    notifySubjectStarted(listenerSource, userID, subject.getID());
                    forms = getClient().loadForms(subject);

                } catch (ApiException e) {
                    // break runs the finally block first, so the failing subject still gets
                    // onSubjectFormsLoaded, with null formIds and this error.
                    error = e;
                    break;

                } finally {
                    List<Long> formIds = null;
                    if (forms != null) {
                        formIds = new ArrayList<>();
                        for (Form form : forms) {
                            formIds.add(form.getID());
                        }
                    }
                    // For subjects that load fine, error is still null here, since this loop is
                    // reached only when loadSubjects did not throw.
                    notifySubjectResult(listenerSource, userID, subject.getID(), formIds, error);
                }
            }
        }

        // Receives null when every step succeeded; study sync failures never reach it.
        notifyFinished(listenerSource, userID, error);
    }

    /**
     * Each notify helper captures its arguments in final parameters so the posted runnable can use
     * them after execute has moved on.
     */
    private void notifyStarted(final ListenerSource source, final long userID) {
        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : source.getListeners()) {
                    listener.onUserSyncStarted();
                }
            }
        });
    }

    private void notifyFinished(final ListenerSource source, final long userID, final ApiException error) {
        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : source.getListeners()) {
                    listener.onUserSyncFinished(error);
                }
            }
        });
    }

    private void notifySubjectStarted(final ListenerSource source, final long userID, final long subjectID) {
        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : source.getListeners()) {
                    listener.onSubjectFormsLoadStarted(subjectID);
                }
            }
        });
    }

    private void notifySubjectsResult(final ListenerSource source,
                                      final long userID,
                                      final List<Long> subjectIds,
                                      final ApiException error) {

        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : source.getListeners()) {
                    listener.onSubjectsLoaded(subjectIds, error);
                }
            }
        });
    }

    private void notifySubjectResult(final ListenerSource source,
                                     final long userID,
                                     final long subjectId,
                                     final List<Long> formIds,
                                     final ApiException error) {

        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : source.getListeners()) {
                    listener.onSubjectFormsLoaded(subjectId, formIds, error);
                }
            }
        });
    }

    private void notifySubjectsLoadStarted(final ListenerSource source, final long userID) {
        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : source.getListeners()) {
                    listener.onSubjectsLoadStarted();
                }
            }
        });
    }
}
