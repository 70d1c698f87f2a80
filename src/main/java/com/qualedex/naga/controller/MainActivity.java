/*
 * Hosts the signed-in user's screens in one content container, swapping a study list for a form
 * list and back, beside a sidebar fragment declared in the layout. Every content fragment gets its
 * listener through listenTo, both when shown and when restored after recreation. listenTo also
 * tells the sidebar whether to offer the study list. Back from a form list returns to the studies,
 * and from the studies it sends the task to the background.
 */
package com.qualedex.naga.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;
import com.qualedex.naga.AppController;
import com.qualedex.naga.R;
import com.qualedex.naga.task.UserController;

/**
 * The signed-in user's home: the studies, then the forms of the study picked, with the sidebar
 * menu shown from the action bar.
 */
public class MainActivity extends BaseActivity {

    private User user;
    private View sidebarPanel;
    private SidebarFragment sidebar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity closes the screen when nobody is signed in.
        if (isFinishing()) {
            // Stopping here leaves a finishing screen without a user lookup or layout.
            return;
        }

        long userId = getIntent().getLongExtra("naga.mainactivity.intent.extra.USER_ID", -1);
        // The user is read once per creation, then given to the sidebar and, as its ID, to each
        // list's arguments.
        user = AppController.getInstance().getDatastore().getUser(userId);
        setTitle(AppController.getInstance().getDisplayName(user));

        View root = getLayoutInflater().inflate(R.layout.main_activity, null);
        setContentView(root);
        // The lists flip their own roots in right-to-left languages, so their container is flipped
        // too.
        if (RtlHelper.isRightToLeft()) {
            RtlHelper.flipHorizontally(root.findViewById(R.id.main_content));
        }

        sidebarPanel = root.findViewById(R.id.main_sidebar_panel);
        sidebar = (SidebarFragment) getFragmentManager().findFragmentById(R.id.main_sidebar);
        // The sidebar comes from the layout and is recreated with the activity, so its listener
        // and user are set on every creation.
        sidebar.setListener(new MenuListener());
        sidebar.setUser(user);

        // A list restored by the system is a new instance that needs its listener again.
        Fragment content = (Fragment) getFragmentManager().findFragmentById(R.id.main_content);
        // No content means a first creation, which starts on the study list.
        if (content == null) {
            showStudies();
        } else {
            listenTo(content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.main_sidebar_item:
                // This menu item toggles the panel, while the sidebar's dismiss request only hides
                // it.
                sidebarPanel.setVisibility(sidebarPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                handled = true;
                break;
            case R.id.main_help_item:
                showHelp();
                handled = true;
                break;
            case R.id.main_settings_item:
                AppController.getInstance().startSettings(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back from the forms goes to the study list instead of leaving.
        if (getFragmentManager().findFragmentById(R.id.main_content) instanceof FormListFragment) {
            showStudies();
        } else {
            // The login screen below would be of no use while the user stays signed in.
            moveTaskToBack(true);
        }
    }

    private void showStudies() {
        StudyListFragment studies = new StudyListFragment();
        Bundle args = new Bundle();
        // IDs go in the arguments, which the system keeps when it recreates the fragment.
        args.putLong("userID", user.getID());
        studies.setArguments(args);
        showContent(studies);
    }

    private void showForms(Subject subject) {
        FormListFragment forms = new FormListFragment();
        Bundle args = new Bundle();
        args.putLong("userID", user.getID());
        args.putLong("subjectID", subject.getID());
        forms.setArguments(args);
        showContent(forms);
    }

    private void showContent(Fragment content) {
        // The listener is attached and the sidebar updated before the commit, so the new list can
        // report a selection as soon as it runs.
        listenTo(content);
        getFragmentManager().beginTransaction().replace(R.id.main_content, content).commit();
    }

    private void listenTo(Fragment content) {
        if (content instanceof StudyListFragment) {
            ((StudyListFragment) content).setSubjectSelectListener(new StudyListFragment.SubjectSelectListener() {
                @Override
                public void onSubjectSelected(Subject subject) {
                    showForms(subject);
                }
            });
        } else if (content instanceof FormListFragment) {
            ((FormListFragment) content).setStudyListener(new StudyUnavailableListener() {
                // A form list whose study can no longer be shown falls back to the study list.
                @Override
                public void onStudyUnavailable() {
                    showStudies();
                }
            });
        }
        // Studies are offered in the sidebar only while a study's forms are shown.
        sidebar.setStudiesVisible(content instanceof FormListFragment);
    }

    private void showHelp() {
        Fragment content = (Fragment) getFragmentManager().findFragmentById(R.id.main_content);
        Subject subject = null;
        if (content instanceof SubjectProvider) {
            subject = ((SubjectProvider) content).getSubject();
        }
        // Help receives the class of the list on screen and, from a list that provides one, its
        // subject; otherwise subject stays null.
        AppController.getInstance().startHelp(this, content.getClass(), subject);
    }

    private class MenuListener implements SidebarFragment.SidebarListener {
        @Override
        public void onStudiesSelected() {
            showStudies();
        }

        @Override
        public void onReloadRequested() {
            // Reload refreshes the session through the shared UserController rather than through
            // the lists.
            UserController.getInstance().refreshSession();
        }

        @Override
        public void onDismissRequested() {
            sidebarPanel.setVisibility(View.GONE);
        }
    }
}
