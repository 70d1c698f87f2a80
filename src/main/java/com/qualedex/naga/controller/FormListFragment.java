/*
 * Shows one subject's forms as a single sectioned list and keeps that list current. onCreate looks
 * up the user and subject from the arguments. onCreateView builds the adapter over three shared
 * lists (available, anytime and completed). It also registers data, form and mode listeners that
 * reload or patch those lists and then notify the adapter, and it starts a timer that drops forms
 * whose window has closed. Tapping a form may first show a resume or cooldown dialog before
 * FormController starts it. onDestroyView unregisters everything onCreateView registered, so the
 * two methods must stay paired.
 */
package com.qualedex.naga.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;
import com.qualedex.babbage.net.ApiException;
import com.qualedex.naga.AppController;
import com.qualedex.naga.AppUtils;
import com.qualedex.naga.DialogUtils;
import com.qualedex.naga.FormController;
import com.qualedex.naga.R;
import com.qualedex.naga.task.UserController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fragment responsible for showing a list of subject forms.
 */
public class FormListFragment extends android.support.v4.app.Fragment implements SubjectProvider {

    /**
     * Looked up in onCreate from the userID argument; its id selects which user's data events
     * reach this fragment.
     */
    private User user;

    /**
     * Subject whose forms are listed, looked up in onCreate from the subjectID argument; the
     * listeners compare incoming subject ids against it before changing the lists.
     */
    private Subject subject;

    /**
     * Forms that are not anytime, sorted soonest-closing first. The adapter reads this same list
     * object, so it is refilled in place and never reassigned.
     */
    private List<Form> availableForms = new ArrayList<>();

    /**
     * Anytime forms sorted by name; like the other lists, it is shared with the adapter and edited
     * in place.
     */
    private List<Form> anytimeForms = new ArrayList<>();

    /**
     * Completed forms, earliest completion first after a reload; moveToCompleted appends to the
     * end, and a successful form sync drops entries.
     */
    private List<Form> completedForms = new ArrayList<>();

    /**
     * Datastore total for the subject; when all three lists are empty it decides between the
     * no-forms-exist and no-forms-available messages.
     */
    private int totalFormCount;

    private ListView listView;

    private FormListAdapter adapter;

    /**
     * Form whose confirmation dialog is showing. It is kept so onFormWillBeRemoved can dismiss the
     * dialog when that form's session ends, and it is cleared by every button handler.
     */
    private Form pendingForm;

    /**
     * Ids of forms waiting to be cleared. onFormSyncFinished only acts on ids in this list;
     * duplicates are not added.
     */
    private List<Long> pendingFormIds = new ArrayList<>();

    /**
     * True while a user sync runs; it makes row 0 the loading row instead of the empty message or
     * the blank header.
     */
    private boolean syncing;

    /**
     * Dialog currently showing for pendingForm, or null once one of its buttons has been pressed.
     */
    private AlertDialog dialog;

    private DataEventListener dataListener;

    private FormListener formListener;

    UserController.ModeListener refreshListener;

    StudyUnavailableListener studyListener;

    private Handler handler;

    private Runnable pruneRunnable;

    /**
     * Period of the prune timer: every 5000 ms, forms whose closing time has passed are removed.
     */
    private static final long refreshIntervalMillis = TimeUnit.SECONDS.toMillis(5);

    /**
     * An anytime form tapped within 60000 ms of its latest completion asks for confirmation before
     * starting again.
     */
    private static final long anytimeCooldownMillis = TimeUnit.MINUTES.toMillis(1);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry userID and subjectID, because the looked-up user and subject
        // are dereferenced later without checks.
        Bundle args = getArguments();
        Datastore ds = AppController.getInstance().getDatastore();

        user = ds.getUser(args.getLong("userID"));
        subject = ds.getSubject(args.getLong("subjectID"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.form_list_fragment, container, false);
        // Exposes the fragment's live fields to the static adapter. The getters return the list
        // objects themselves, so in-place edits show on the next notifyDataSetChanged.
        FormListAdapter.FormListData data = new FormListAdapter.FormListData() {

            @Override
            public boolean isSyncing() {
                return syncing;
            }

            @Override
            public int getTotalFormCount() {
                return totalFormCount;
            }

            @Override
            public List<Form> getAvailableForms() {
                return availableForms;
            }

            @Override
            public List<Form> getAnytimeForms() {
                return anytimeForms;
            }

            @Override
            public List<Form> getCompletedForms() {
                return completedForms;
            }
        };

        listView = (ListView) layout.findViewById(R.id.form_list_list);
        listView.setAdapter((adapter = new FormListAdapter(getActivity(), data)));
        // Clicks reach only enabled rows, which isEnabled limits to available and anytime forms,
        // so getItem yields a Form here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFormSelected((Form) adapter.getItem(position));
            }

        });

        // These observers are removed again in onDestroyView(). The prune runnable is cancelled there too.
        UserController.getInstance().addObserverFor(user.getID(), (dataListener = new DataEventListener()));
        FormController.getInstance().addListener((formListener = new FormListener()));
        UserController.getInstance().addModeListener((refreshListener = new RefreshListener()));
        reloadForms();

        // A form sync may already be running before this view existed; recording its id lets
        // onFormSyncFinished clear that form when the sync ends.
        long syncingFormId = UserController.getInstance().getSyncingFormId();
        if (syncingFormId >= 0) {
            pendingFormIds.add(syncingFormId);
        }

        // Created on the main thread, so the prune runnable edits the lists on the same thread
        // that the adapter reads them from.
        handler = new Handler();

        // The runnable reposts itself after every run, so it keeps running until removeCallbacks
        // in onDestroyView().
        handler.postDelayed(
            (pruneRunnable = new Runnable() {

                @Override
                public void run() {
                    /* remove forms whose windows have now closed */
                    Date now = new Date();

                    // Removal goes through the iterator so the list can shrink while it is walked.
                    // Forms without a closeAt never expire here, and completed forms are never
                    // pruned. Example: a form that closed 2 s ago is removed, while one closing in
                    // 1 s stays until a later run.
                    for (Iterator<Form> iter = availableForms.iterator(); iter.hasNext();) {
                        Form form = iter.next();
                        if (form.getCloseAt() != null && (form.getCloseAt().before(now))) {
                            iter.remove();
                        }
                    }

                    for (Iterator<Form> iter = anytimeForms.iterator(); iter.hasNext();) {
                        Form form = iter.next();
                        if (form.getCloseAt() != null && (form.getCloseAt().before(now))) {
                            iter.remove();
                        }
                    }

                    /* update adapter */
                    adapter.notifyDataSetChanged();

                    /* schedule next refresh */
                    handler.postDelayed(this, refreshIntervalMillis);
                }

            }),
            refreshIntervalMillis);

        if (RtlHelper.isRightToLeft()) {
            RtlHelper.flipHorizontally(layout);
        }

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes each registration made in onCreateView and stops the prune timer, so none of
        // these callbacks runs against the destroyed view.
        UserController.getInstance().removeObserver(dataListener);
        FormController.getInstance().removeListener(formListener);
        UserController.getInstance().removeModeListener(refreshListener);
        handler.removeCallbacks(pruneRunnable);
    }

    /**
     * Must be set before a study configuration update arrives, because onStudyConfigurationUpdated
     * calls the listener without a null check.
     */
    void setStudyListener(StudyUnavailableListener listener) {
        this.studyListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the sync state directly, because the flag otherwise changes only through the sync
        // start and finish events.
        syncing = UserController.getInstance().isPending();

        adapter.notifyDataSetChanged();
    }

    /**
     * Chooses how to open a tapped form. A resumable form asks whether to continue or start over,
     * and an anytime form completed less than anytimeCooldownMillis ago asks whether to start
     * another. Any other form starts fresh at once. Example: a latest completion at time t gives
     * safeToOpen t + 60000 ms, so a tap 30 s later shows the dialog and a tap 90 s later starts
     * directly.
     */
    private void onFormSelected(final Form form) {
        if (form.canResume()) {
            AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
            builder.setTitle(R.string.form_list_resume_form_title);
            builder.setMessage(R.string.form_list_resume_form_message);
            builder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startForm(form, true);
                    FormListFragment.this.dialog = null;
                    pendingForm = null;
                }

            });
            builder.setNegativeButton(R.string.form_list_resume_form_start_over_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startForm(form, false);
                    FormListFragment.this.dialog = null;
                    pendingForm = null;
                }

            });
            // Recorded so that onFormWillBeRemoved can dismiss this dialog if the form disappears
            // while it is showing.
            pendingForm = form;
            dialog = builder.create();
            dialog.show();
        } else if (form.isAnytime() && form.getMostRecentAnytimeCompletion() != null) {
            Form mostRecentCompletion = form.getMostRecentAnytimeCompletion();
            Date safeToOpen = new Date(mostRecentCompletion.getCompletedAt().getTime() + anytimeCooldownMillis);
            if (new Date().before(safeToOpen)) {
                AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                builder.setTitle(R.string.form_list_resume_form_title);
                builder.setMessage(R.string.form_list_start_another_form_message);
                builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startForm(form, false);
                        FormListFragment.this.dialog = null;
                        pendingForm = null;
                    }

                });
                builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FormListFragment.this.dialog = null;
                        pendingForm = null;
                    }

                });
                // Same bookkeeping as the resume dialog: the form and dialog are kept until a
                // button clears them or the form is removed.
                pendingForm = form;
                dialog = builder.create();
                dialog.show();
            } else {
                startForm(form, false);
            }
        } else {
            startForm(form, false);
        }
    }

    /**
     * FormController returns false when the form has nothing to fill out; in that case the user
     * gets an informational dialog instead.
     */
    private void startForm(Form form, boolean resume) {
        if (!FormController.getInstance().startForm(form, resume)) {
            /* inform user that this form has nothing to fill out */
            DialogUtils.showDialogWithResIds(getActivity(),
                R.string.form_list_empty_form_title, R.string.form_list_empty_form_message, R.string.ok_button, null);
        }
    }

    /**
     * Rebuilds all three lists and the total from the datastore. The locals shadow the fields, so
     * only the this-prefixed calls change what the adapter shows. Callers must call
     * notifyDataSetChanged afterwards.
     */
    private void reloadForms() {
        long subjectId = subject.getID();
        Datastore ds = AppController.getInstance().getDatastore();

        List<Form> forms = ds.getAvailableFormsForSubject(subjectId);
        List<Form> completedForms = ds.getCompletedFormsForSubject(subjectId);
        int totalFormCount = ds.getTotalFormCountForSubject(subjectId);

        /* partition forms into those that are anytime and those that are not */
        List<Form> availableForms = new ArrayList<Form>();
        List<Form> anytimeForms = new ArrayList<Form>();
        for (Form form : forms) {
            if (form.isAnytime()) {
                anytimeForms.add(form);
            } else {
                availableForms.add(form);
            }
        }

        /* sort with least time left to fill out first, and break ties alphabetically */
        Comparator<Form> freshnessComparator = new Comparator<Form>() {

            @Override
            public int compare(Form lhs, Form rhs) {
                Date lhsCloseAt = lhs.getCloseAt();
                Date rhsCloseAt = rhs.getCloseAt();
                int diff;
                if (lhsCloseAt != null && rhsCloseAt != null) {
                    diff = lhsCloseAt.compareTo(rhsCloseAt);
                    if (diff != 0) {
                        return diff;
                    }
                } else if (lhsCloseAt != null) {
                    return -1;
                } else if (rhsCloseAt != null) {
                    return 1;
                }

                /* tie! break on form name (ascending) */
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }

        };

        /* sort by form name */
        Comparator<Form> nameComparator = new Comparator<Form>() {

            @Override
            public int compare(Form lhs, Form rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }

        };

        /* sort with earliest completed first */
        Comparator<Form> completedAtComparator = new Comparator<Form>() {

            @Override
            public int compare(Form lhs, Form rhs) {
                Date lhsCompletedAt = lhs.getCompletedAt();
                Date rhsCompletedAt = rhs.getCompletedAt();
                int diff;
                if (lhsCompletedAt != null && rhsCompletedAt != null) {
                    diff = lhsCompletedAt.compareTo(rhsCompletedAt);
                    if (diff != 0) {
                        return diff;
                    }
                } else if (lhsCompletedAt != null) {
                    return -1;
                } else if (rhsCompletedAt != null) {
                    return 1;
                }

                return 0;
            }

        };

        /* setup available and anytime forms */
        this.availableForms.clear();
        this.availableForms.addAll(availableForms);
        Collections.sort(this.availableForms, freshnessComparator);

        this.anytimeForms.clear();
        this.anytimeForms.addAll(anytimeForms);
        Collections.sort(this.anytimeForms, nameComparator);

        /* setup completed forms */
        this.completedForms.clear();
        this.completedForms.addAll(completedForms);
        Collections.sort(this.completedForms, completedAtComparator);

        /* setup misc */
        this.totalFormCount = totalFormCount;
    }

    /**
     * An anytime form stays in the anytime list because it can be filled out again; only its
     * latest completion record is appended. Any other form leaves the available list. Appended
     * entries go to the end and are not re-sorted.
     */
    private void moveToCompleted(Form form) {
        if (form.isAnytime()) {
            Form latest = form.getMostRecentAnytimeCompletion();
            if (latest != null) {
                completedForms.add(latest);
            }
        } else {
            availableForms.remove(form);
            completedForms.add(form);
        }
    }

    /**
     * List.remove matches by equals, so the Form read back from the datastore must compare equal
     * to the stored entry for the row to disappear.
     */
    private void removeFromCompleted(Form form) {
        completedForms.remove(form);
    }

    /**
     * Drops the form from whichever of the three lists holds it; lists that do not contain it are
     * unchanged.
     */
    private void removeForm(Form form) {
        availableForms.remove(form);
        anytimeForms.remove(form);
        completedForms.remove(form);
    }

    @Override
    public Subject getSubject() {
        return subject;
    }

    /**
     * Receives UserController events for this fragment's user. Handlers that concern a particular
     * subject or form check it against this fragment's subject before touching the lists.
     */
    private class DataEventListener extends UserController.UserObserver {

        @Override
        public void onUserSyncStarted() {
            syncing = true;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onUserSyncFinished(ApiException error) {
            syncing = false;
            adapter.notifyDataSetChanged();
        }

        /**
         * On error the lists are kept as they were, but the adapter is still notified so row 0 can
         * change.
         */
        @Override
        public void onSubjectFormsLoaded(long subjectId, List<Long> formIds, ApiException error) {
            if (subjectId == subject.getID()) {

                if (error == null) {
                    reloadForms();
                }

                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Only forms of this subject are tracked. The contains check keeps each id once, so a
         * single removal later clears it.
         */
        @Override
        public void onFormSyncStarted(final long pendingFormId) {
            Form form = AppController.getInstance().getDatastore().getForm(pendingFormId);
            if (form.getParentSubject().getID() == subject.getID()) {
                if (!pendingFormIds.contains(pendingFormId)) {
                    pendingFormIds.add(pendingFormId);
                }

                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Ids that were not recorded by onFormSyncStarted or onCreateView are ignored. A failed
         * sync forgets the id at once and leaves the form in the completed list. A successful one
         * waits 3000 ms and then drops both the id and the form, so the row stays visible briefly
         * after submitting.
         */
        @Override
        public void onFormSyncFinished(final long pendingFormId, ApiException error) {
            if (pendingFormIds.contains(pendingFormId)) {
                if (error != null) {
                    pendingFormIds.remove(pendingFormId);
                    adapter.notifyDataSetChanged();
                } else {
                    // wait a few seconds before removing the item from the completed list
                    listView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            pendingFormIds.remove(pendingFormId);
                            Form form = AppController.getInstance().getDatastore().getForm(pendingFormId);
                            removeFromCompleted(form);
                            adapter.notifyDataSetChanged();
                        }

                    }, 3000);
                }
            }
        }

        /**
         * Account changes alter which forms the datastore returns, so the whole list is rebuilt
         * instead of patched.
         */
        @Override
        public void onAccountChanged(long deselected) {
            reloadForms();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onAccountSwitched(long selected) {
            reloadForms();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCrfVersionChanged() {
            /* reload the datastore before rebuilding the list */
            AppController.getInstance().getDatastore().reread();

            reloadForms();
            adapter.notifyDataSetChanged();
        }

        /**
         * The form is looked up before removal so it can be matched in the lists. An open dialog
         * for it is dismissed first, so none of that dialog's buttons can start the removed form.
         */
        @Override
        public void onFormWillBeRemoved(long formId) {
            Form form = AppController.getInstance().getDatastore().getForm(formId);

            if (dialog != null && pendingForm != null && pendingForm.getID() == formId) {
                dialog.dismiss();
                pendingForm = null;
            }

            removeForm(form);
            adapter.notifyDataSetChanged();
        }

        /**
         * The listener fires only when the updated study is this subject's study and AppUtils
         * reports that study as incompatible with the current context.
         */
        @Override
        public void onStudyConfigurationUpdated(long studyId) {
            /* reload the datastore before checking the study */
            AppController.getInstance().getDatastore().reread();

            Study study = subject.getStudy();
            if (study.getID() == studyId && !AppUtils.isStudyCompatible(study, getContext())) {
                studyListener.onStudyUnavailable();
            }
        }

    }

    /**
     * Receives FormController events for forms of any subject; each handler filters them down to
     * this subject.
     */
    private class FormListener extends FormController.FormListener {

        @Override
        public void onFormStarted(Form form) {
            if (form.getParentSubject().getID() == subject.getID()) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * The form is read again from the datastore by id, so its completion state and parent
         * subject come from stored data rather than from the object passed in.
         */
        @Override
        public void onFormCompleted(Form form) {
            Datastore ds = AppController.getInstance().getDatastore();
            Form realForm = ds.getForm(form.getID());

            if (realForm.getParentSubject().getID() == subject.getID()) {
                /* only show this as being "completed" if it cannot be filled out again */
                moveToCompleted(realForm);

                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Connectivity changes decide whether progress wheels animate, so the visible rows are
     * redrawn.
     */
    private class RefreshListener implements UserController.ModeListener {

        @Override
        public void onModeChanged(boolean online) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Flattens the three lists into one ListView with nine view types: 0 loading, 1 empty message,
     * 2 top header, 3 available form, 4 available/anytime header, 5 anytime form, 6 submitted
     * header, 7 completed form and 8 bottom padding. getCount, getItemViewType and getItem must
     * agree on this order, so changing a section means changing all three.
     */
    static class FormListAdapter extends BaseAdapter {

        public interface FormListData {

            boolean isSyncing();

            int getTotalFormCount();

            List<Form> getAvailableForms();
            List<Form> getAnytimeForms();

            List<Form> getCompletedForms();

        }

        private Activity activity;

        private FormListData data;

        public FormListAdapter(Activity activity, FormListData data) {
            this.activity = activity;
            this.data = data;
        }

        /**
         * Example: 2 available, 1 anytime and 1 completed give 2 + 1 (row 0) + 1 (header) + 1 + 1
         * (submitted header) + 1 + 1 (padding) = 8 rows. With all lists empty, only row 0 remains.
         */
        @Override
        public int getCount() {
            int count = data.getAvailableForms().size();
            /* + 1 => loading row, if loading OR empty list row */
            count++;

            if (!data.getAnytimeForms().isEmpty() && !data.getAvailableForms().isEmpty()) {
                /* + 1 => available/anytime header row */
                count++;
            }

            count += data.getAnytimeForms().size();

            if (!data.getCompletedForms().isEmpty()) {
                /* + 1 => submitted header row */
                count++;
            }

            count += data.getCompletedForms().size();

            if (!data.getAvailableForms().isEmpty() || !data.getAnytimeForms().isEmpty() || !data.getCompletedForms().isEmpty()) {
                /* + 1 => bottom padding row */
                count++;
            }

            return count;
        }

        /**
         * Maps the position back to a list index by subtracting the rows before each section.
         * Example with 2 available, 1 anytime and 1 completed: position 6 gives 6 - 1 - 2 = 3,
         * minus 1 for the available/anytime header gives 2, and minus 1 anytime row and 1
         * submitted header gives 0, the first completed form. Header and padding rows return null.
         */
        @Override
        public Object getItem(int position) {
            switch (getItemViewType(position)) {
            case 3: /* available form row */
                int nontopPadding = position - 1;

                if (nontopPadding < data.getAvailableForms().size()) {
                    return data.getAvailableForms().get(nontopPadding);
                }

                break;

            case 5: /* anytime form row */
                int anytimeIndex = position - 1 - data.getAvailableForms().size();

                if (!data.getAnytimeForms().isEmpty() && !data.getAvailableForms().isEmpty()) {
                    --anytimeIndex;
                }

                if (anytimeIndex < data.getAnytimeForms().size()) {
                    return data.getAnytimeForms().get(anytimeIndex);
                }

                break;

            case 7: /* completed form row */
                int completedIndex = position - 1 - data.getAvailableForms().size();
                if (!data.getAnytimeForms().isEmpty() && !data.getAvailableForms().isEmpty()) {
                    --completedIndex;
                }

                // The extra 1 is the submitted header row, which always precedes the completed
                // rows whenever they exist.
                completedIndex -= (data.getAnytimeForms().size() + /* pad row */1);

                if (completedIndex < data.getCompletedForms().size()) {
                    return data.getCompletedForms().get(completedIndex);
                }

                break;
            }

            return null;
        }

        /**
         * Ids are plain positions, so they change whenever rows shift.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values that getItemViewType returns, 0 through 8,
            // for ListView's per-type view recycling.
            return 9;
        }

        /**
         * Walks the sections in order, subtracting each section's rows from the offset. With the
         * same 2/1/1 example, position 3 leaves offset 0 after the available rows, which is the
         * available/anytime header (4). Position 7 leaves offset 1 after the submitted header,
         * which is past the single completed form, so it is the padding row (8).
         */
        @Override
        public int getItemViewType(int position) {
            // Syncing takes priority over the empty message, so an empty list shows the loading
            // row until the sync finishes.
            if (position == 0) {
                /* 0 => loading row, 1 => empty list message row, 2 => blank header row */
                return (data.isSyncing() ? 0
                        : ((data.getAvailableForms().isEmpty() && data.getAnytimeForms().isEmpty() && data.getCompletedForms().isEmpty()) ? 1 : 2));
            } else {
                int nontopPadding = position - 1;

                if (nontopPadding < data.getAvailableForms().size()) {
                    return 3;
                }

                nontopPadding -= data.getAvailableForms().size();

                if (!data.getAnytimeForms().isEmpty() && !data.getAvailableForms().isEmpty()) {
                    if (nontopPadding == /* anytime offset */0) {
                        return 4;
                    }
                    --nontopPadding;
                }

                if (nontopPadding < data.getAnytimeForms().size()) {
                    return 5;
                }

                nontopPadding -= data.getAnytimeForms().size();

                if (!data.getCompletedForms().isEmpty()) {
                    if (nontopPadding == /* submitted offset */0) {
                        return 6;
                    }
                    --nontopPadding;
                }

                if (nontopPadding < data.getCompletedForms().size()) {
                    return 7;
                }

                return 8;
            }
        }

        /**
         * Only available and anytime form rows can be tapped; completed forms, headers and padding
         * are inert.
         */
        @Override
        public boolean isEnabled(int position) {
            int itemViewType = getItemViewType(position);
            return (itemViewType == 3 || itemViewType == 5);
        }

        /**
         * ListView passes a convertView only of the same view type, so each case can assume its
         * own layout when reusing it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            switch (getItemViewType(position)) {
            case 0: /* loading row */
                // The animation background is set only on first inflation; recycled rows already
                // carry it.
                if ((v = convertView) == null) {
                    v = activity.getLayoutInflater().inflate(R.layout.loading_row, parent, false);
                    ((ImageView) v.findViewById(R.id.loading_row_progress_wheel)).setBackgroundResource(R.drawable.loading_animation_list);
                }

                ImageView progressWheel = (ImageView) v.findViewById(R.id.loading_row_progress_wheel);
                AnimationDrawable animationDrawable = (AnimationDrawable) progressWheel.getBackground();
                // The wheel spins only while online and is hidden while offline.
                if (UserController.getInstance().isOnline()) {
                    progressWheel.setVisibility(View.VISIBLE);
                    animationDrawable.start();
                } else {
                    progressWheel.setVisibility(View.INVISIBLE);
                    animationDrawable.stop();
                }

                break;

            case 1: /* empty list message row */
                if ((v = convertView) == null) {
                    v = activity.getLayoutInflater().inflate(R.layout.message_row, parent, false);
                }

                TextView label = (TextView) v.findViewById(R.id.message_row_label);
                // Distinguishes a subject that has no forms at all from one whose forms are all
                // unavailable right now.
                if (data.getTotalFormCount() == 0) {
                    label.setText(R.string.form_list_no_forms_exist_message);
                } else {
                    label.setText(R.string.form_list_no_forms_available_message);
                }
                break;

            case 3: /* available form row */
            case 5: /* anytime form row */
            case 7: /* completed form row */
                if ((v = convertView) == null) {
                    v = activity.getLayoutInflater().inflate(R.layout.form_list_form_row, parent, false);
                }

                // The root of the form_list_form_row layout must be a FormListFormRow, because the
                // row is cast to that class to bind the form.
                Form form = (Form) getItem(position);
                if (form != null) {
                    ((FormListFormRow) v).bindForm(form);
                }
                break;

            case 2: /* top header row */
            case 4: /* available/anytime header row */
            case 8: /* bottom padding row */
                if ((v = convertView) == null) {
                    v = activity.getLayoutInflater().inflate(R.layout.form_list_blank_section_header, parent, false);
                }
                break;

            case 6: /* submitted header row */
                if ((v = convertView) == null) {
                    v = activity.getLayoutInflater().inflate(R.layout.form_list_completed_form_header, parent, false);
                    ((ImageView) v.findViewById(R.id.form_list_completed_form_header_progress_wheel)).setBackgroundResource(R.drawable.loading_animation_list);
                }

                ImageView formProgressWheel = (ImageView) v.findViewById(R.id.form_list_completed_form_header_progress_wheel);
                AnimationDrawable formAnimationDrawable = (AnimationDrawable) formProgressWheel.getBackground();
                if (UserController.getInstance().isOnline()) {
                    formProgressWheel.setVisibility(View.VISIBLE);
                    formAnimationDrawable.start();
                } else {
                    formProgressWheel.setVisibility(View.INVISIBLE);
                    formAnimationDrawable.stop();
                }

                break;

            default:
                v = convertView;
                break;
            }

            return v;
        }

    }

}
