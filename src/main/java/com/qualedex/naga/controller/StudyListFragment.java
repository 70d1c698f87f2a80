/*
 * Shows the user's studies as a list and reports which subject the user picks. onCreate loads the
 * user named by the arguments, onCreateView builds the list and registers a UserController
 * observer, and refreshSubjects fills two parallel lists, subjects and studies, where
 * studies.get(i) is subjects.get(i).getStudy(). StudyAdapter draws one status or header row, then
 * one row per study, then a footer, and a click on list position p selects subjects.get(p - 1).
 * The observer flips the loading flag while a sync runs and rebuilds the lists after subjects
 * load; onDestroyView removes it again.
 */
package com.qualedex.naga.controller;

import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;
import com.qualedex.babbage.net.ApiException;
import com.qualedex.naga.AppController;
import com.qualedex.naga.AppUtils;
import com.qualedex.naga.DialogUtils;
import com.qualedex.naga.R;
import com.qualedex.naga.task.UserController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StudyListFragment extends Fragment {

    /**
     * Loaded once in onCreate; refreshSubjects reads its subjects each time it runs.
     */
    private User user;
    private ListView studyList;
    private StudyAdapter adapter;
    /**
     * Parallel to studies and sorted the same way, so adapter row i + 1 and subjects.get(i) refer
     * to the same entry.
     */
    private List<Subject> subjects = new ArrayList<>();
    private List<Study> studies = new ArrayList<>();
    /**
     * Set through setSubjectSelectListener; it must be set before a study row is clicked, since
     * the click handler calls it without a null check.
     */
    private SubjectSelectListener listener;
    private StudyListUpdateListener updateListener;
    /**
     * When true, row 0 shows the loading wheel in place of the header or the no-studies message.
     */
    private boolean loading;

    // Loads the user named by the "userID" argument
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = AppController.getInstance().getDatastore().getUser(getArguments().getLong("userID"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.study_list_fragment, container, false);

        UserController controller = UserController.getInstance();
        // Starts from the controller's pending state, so a sync already under way when the view is
        // built shows the loader at once.
        loading = controller.isPending();

        studyList = (ListView) root.findViewById(R.id.study_list_list);
        studyList.setAdapter(adapter = new StudyAdapter());
        studyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long itemID) {
                // Position 0 is the header or status row; study rows start at 1, hence index - 1
                // below.
                if (index == 0)
                    return;

                // A study that fails the compatibility check is not selected; the user gets an
                // explanatory dialog with only an OK button instead.
                if(AppUtils.isStudyCompatible(subjects.get(index-1).getStudy(),getContext()))
                {
                    listener.onSubjectSelected(subjects.get(index - 1));
                }
                else
                {
                    AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                    builder.setMessage(getString(R.string.thank_you_for_using_patient_cloud_message) + "\n\n"
                            + getString(R.string.different_version_message) + "\n\n"
                            + getString(R.string.please_contact_study_admin_message));
                    builder.setPositiveButton(R.string.ok_button, null);
                    builder.show();
                }
            }
        });
        // The instance is kept so onDestroyView() can remove this same observer.
        controller.addObserverFor(user.getID(), updateListener = new StudyListUpdateListener());
        // Fills the lists before the first draw, since the adapter was attached while they were
        // still empty.
        refreshSubjects();

        //rtl
        if(RtlHelper.isRightToLeft())
            RtlHelper.flipHorizontally(root);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration in onCreateView; each new view registers a fresh observer, so
        // this stops callbacks from reaching a list that no longer exists.
        UserController.getInstance().removeObserver(updateListener);
    }

    void setSubjectSelectListener(SubjectSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Create the subject list indexes for the current study list.
     */
    private void refreshSubjects() {
        // Builds into local lists and copies them into the fields only at the end, so the fields
        // keep their previous contents until the new sorted lists are complete; the field lists
        // are cleared and refilled rather than replaced.
        List<Subject> subjects = new ArrayList<Subject>();
        List<Study> studies = new ArrayList<Study>();

        for (Subject subject : this.user.getSubjects()) {
            // Subjects without a study are dropped, because the comparator below calls
            // getStudy().getName() on every entry.
            if (subject.getStudy() != null) {
                subjects.add(subject);
            }
        }
        Collections.sort(subjects, new Comparator<Subject>() {
            @Override
            public int compare(Subject subject1, Subject subject2) {
                Study study1 = subject1.getStudy();
                Study study2 = subject2.getStudy();

                // Case-insensitive, so "alpha", "Beta" and "gamma" stay in that order.
                return study1.getName().compareToIgnoreCase(study2.getName());
            }
        });

        for (Subject subject : subjects) {
            studies.add(subject.getStudy());
        }

        this.subjects.clear();
        this.subjects.addAll(subjects);
        this.studies.clear();
        this.studies.addAll(studies);
    }

    // Row types: 0 loader, 1 no-studies message, 2 study, 3 section header, 4 section footer
    private class StudyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Example: 3 studies give 1 + 3 + 1 = 5 rows, with position 0 the header, 1 to 3 the
            // studies and 4 the footer. With no studies there is a single row, the loader or the
            // no-studies message, and no footer.
            int numSubjects = studies.size();
            int resultCount = 1 + numSubjects;
            if (numSubjects > 0) {
                resultCount += 1;
            }
            return resultCount;
        }

        @Override
        public Object getItem(int index) {
            switch (getItemViewType(index)) {
            case 2:
                int studyIndex = index - 1;
                // Only study rows return an item; every other row type gives null.
                return (studyIndex < studies.size() ? studies.get(studyIndex) : null);
            }
            return null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public int getItemViewType(int index) {
            if (index == 0) {
                // Loading wins over both other cases, so while a sync runs the header is replaced
                // by the loader even when studies exist.
                return (loading ? 0 : (
                        studies.isEmpty() ? 1 : 3));
            } else if (index - 1 < studies.size()) {
                return 2;
            } else {
                return 4;
            }
        }

        @Override
        public boolean isEnabled(int index) {
            // Only study rows are clickable; header, status and footer rows are not.
            return (getItemViewType(index) == 2);
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            switch (getItemViewType(index)) {
            case 0:
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.loading_row, viewGroup, false);

                    ImageView wheel = (ImageView)view.findViewById(R.id.loading_row_progress_wheel);
                    // The animation is attached only when the row is first inflated; a recycled
                    // row already carries it, and the lines below read it back from the
                    // background.
                    wheel.setBackgroundResource(R.drawable.loading_animation_list);
                }
                ImageView wheel = (ImageView)view.findViewById(R.id.loading_row_progress_wheel);
                AnimationDrawable loadAnimation = (AnimationDrawable)wheel.getBackground();

                UserController controller = UserController.getInstance();
                // The wheel spins only while the controller is online; offline it is hidden but
                // keeps its space in the row.
                if (controller.isOnline()) {
                    wheel.setVisibility(View.VISIBLE);
                    loadAnimation.start();
                } else {
                    wheel.setVisibility(View.INVISIBLE);
                    loadAnimation.stop();
                }
                break;

            case 1:
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.message_row, viewGroup, false);
                }

                TextView message = (TextView)view.findViewById(R.id.message_row_label);
                message.setText(R.string.study_list_no_studies_exist_message);
                break;

            case 3:
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.study_list_blank_section_header, viewGroup, false);
                }
                break;

            case 2:
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.study_list_row, viewGroup, false);
                }

                Study study = (Study)getItem(index);
                if (study != null) {
                    TextView label = (TextView)view.findViewById(R.id.study_list_row_label);

                    //rtl
                    if(RtlHelper.isRightToLeft())
                        label.setGravity(Gravity.RIGHT);

                    label.setText(study.getName());
                }
                break;

            case 4:
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.study_list_section_footer, viewGroup, false);
                }
                break;
            }
            return view;
        }
    }

    private class StudyListUpdateListener extends UserController.UserObserver {
        @Override
        public void onUserSyncStarted() {
            // Redraws so row 0 switches to the loader.
            loading = true;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onUserSyncFinished(ApiException exception) {
            // Cleared whether or not the sync failed, so row 0 returns to the header or the
            // no-studies message.
            loading = false;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onSubjectsLoaded(List<Long> synced, ApiException exception) {
            // Only a successful load rereads the datastore and rebuilds the lists; on failure the
            // current list stays as it is.
            if (exception == null) {
                AppController.getInstance().getDatastore().reread();
                refreshSubjects();
                adapter.notifyDataSetChanged();
            }
        }
    }

    interface SubjectSelectListener {
        public void onSubjectSelected(Subject subject);
    }
}
