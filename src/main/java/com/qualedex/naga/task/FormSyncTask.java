/*
 * Syncs a list of form ids one at a time through the client and posts progress to every observer
 * the ListenerSource returns. Each posted runnable asks for the listeners at the moment it runs,
 * so observers added or removed between posts are reflected. A failure on one form is recorded and
 * the loop moves on; only non-API exceptions end the run early.
 */
package com.qualedex.naga.task;

import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.net.ApiException;
import com.qualedex.babbage.net.Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This task syncs the given forms with the API
 * It notifies listener with three steps:
 * 1. When task is started it notifies about all form ids
 * 2. Iterating through forms it notifies about each form start and each form result
 * 3. At the end it notifies about the succeeded form ids and the failed forms with their errors
 */
public class FormSyncTask extends BaseTask {

    /**
     * Kept by reference and passed as-is to onFormsSyncStarted, so later changes by the caller show up
     * in both places.
     */
    private List<Long> formIds;
    /**
     * Queried inside each posted runnable rather than once, so the observer list is read at
     * delivery time.
     */
    private ListenerSource listenerSource;

    /**
     * Package-private; all three arguments are required, and none is copied.
     */
    FormSyncTask(Client client, List<Long> formIds, ListenerSource listenerSource) {

        super(client);

        if (client == null) {
            throw new IllegalArgumentException("client can't be null");
        }
        if (formIds == null) {
            throw new IllegalArgumentException("formIDs can't be null");
        }
        if (listenerSource == null) {
            throw new IllegalArgumentException("listenerSource can't be null");
        }

        this.formIds = formIds;
        this.listenerSource = listenerSource;
    }

    @Override
    protected void execute() {
        // For example, ids [1, 2] with form 2 failing post these notices in order: started [1, 2],
        // start 1, finish 1 with null, start 2, finish 2 with its error, then synced [1] and
        // failed {2}.
        notifyFormIdsLoaded(listenerSource, formIds);
        // syncedFormIds collects the form ids whose sync succeeded. Duplicate ids in formIds appear
        // here once per success.
        List<Long> syncedFormIds = new ArrayList<>();
        // Iteration order does not follow formIds. A duplicate id keeps only its last error; for
        // example, [5, 5] failing twice gives one entry.
        Map<Long, ApiException> failedForms = new HashMap<>();
        // Unboxes each element, so a null id throws NullPointerException before any per-form
        // notice.
        for (long formId : formIds) {

            // Outside the try block, so a runtime exception here ends the task without posting
            // onFormsSynced.
            Form model = getDatastore().getForm(formId);
            ApiException error = null;
            try {
                // Inside the try, so the started notice always precedes that form's finished
                // notice in posting order.
                notifyFormStarted(listenerSource, formId);
                getClient().syncForm(model);
                // Reached only when syncForm returns without throwing.
                syncedFormIds.add(formId);
            } catch (ApiException e) {
                error = e;
                failedForms.put(formId, error);
            } finally {
                // Posted for every form, with a null error on success, so each onFormSyncStarted is
                // paired with one onFormSyncFinished.
                notifyFormFinished(listenerSource, formId, error);
            }
        }
        // Both collections are complete before this post and are never changed afterwards.
        notifyResults(listenerSource, syncedFormIds, failedForms);
    }

    /**
     * Shares the caller's list object, not a snapshot.
     */
    private void notifyFormIdsLoaded(final ListenerSource listenerSource, final List<Long> formIds) {
        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : listenerSource.getListeners()) {
                    listener.onFormsSyncStarted(formIds);
                }
            }
        });
    }

    /**
     * Every observer receives the same list and map instances.
     */
    private void notifyResults(final ListenerSource listenerSource, final List<Long> syncedFormIds, final Map<Long, ApiException> failedForms) {
        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : listenerSource.getListeners()) {
                    listener.onFormsSynced(syncedFormIds, failedForms);
                }
            }
        });
    }

    private void notifyFormStarted(final ListenerSource listenerSource, final long formId) {
        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : listenerSource.getListeners()) {
                    listener.onFormSyncStarted(formId);
                }
            }
        });
    }

    /**
     * error is null when the form synced.
     */
    private void notifyFormFinished(final ListenerSource listenerSource, final long formId, final ApiException error) {
        post(new Runnable() {
            @Override
            public void run() {
                for (UserController.UserObserver listener : listenerSource.getListeners()) {
                    listener.onFormSyncFinished(formId, error);
                }
            }
        });
    }
}
