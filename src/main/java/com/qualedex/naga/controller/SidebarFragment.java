/*
 * Builds the drawer menu from six buttons. Each click handler asks the listener to close the
 * drawer when a listener is set. Studies and reload tell the listener their choice just before
 * that request. About, reset password, reset PIN and log out start their action through
 * AppController after it. A CredentialManager created with the view decides whether the PIN button
 * reads as set or reset for the current user, and a stored PIN relabels it through the credential
 * listener. setUser and setStudiesVisible touch views and the store, so they need onCreateView to
 * have run.
 */
package com.qualedex.naga.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.qualedex.babbage.model.User;
import com.qualedex.naga.AppController;
import com.qualedex.naga.R;
import com.qualedex.naga.security.CredentialManager;
import com.qualedex.naga.security.SecurityPolicy;

/**
 * A drawer menu.
 */
public class SidebarFragment extends android.support.v4.app.Fragment {

    private Button studiesButton;
    private Button aboutButton;
    private Button resetPasswordButton;
    private Button resetPinButton;
    private Button reloadButton;
    private Button logOutButton;
    /**
     * Created with the view and shut down in onDestroyView(), so any use after that runs against a shut-down
     * store.
     */
    private CredentialManager pinStore;

    private SidebarListener listener;
    /**
     * Null until setUser is called; while null the PIN button shows the set label.
     */
    private User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sidebar_fragment, container);

        studiesButton = (Button) view.findViewById(R.id.sidebar_studies_button);
        studiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStudiesClicked();
            }
        });

        aboutButton = (Button) view.findViewById(R.id.sidebar_about_button);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAboutClicked();
            }
        });

        resetPasswordButton = (Button) view.findViewById(R.id.sidebar_reset_password_button);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResetPasswordClicked();
            }
        });

        resetPinButton = (Button) view.findViewById(R.id.sidebar_reset_pin_button);
        resetPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResetPinClicked();
            }
        });

        reloadButton = (Button) view.findViewById(R.id.sidebar_reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReloadClicked();
            }
        });

        logOutButton = (Button) view.findViewById(R.id.sidebar_log_out_button);
        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLogOutClicked();
            }
        });

        // When a PIN is stored, the store calls back here and the button is relabelled at once.
        pinStore = new CredentialManager(getActivity());
        pinStore.setCredentialListener(new CredentialManager.CredentialListener() {
            @Override
            public void onPinSet (String username) {
                updatePinButtonText();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the store that onCreateView opened, so each view gets its own store.
        pinStore.shutdown();
    }

    /**
     * Sets a callback to be notified of UI events in the sidebar fragment.
     * @param listener the callback, or null if you don't care.
     */
    void setListener(SidebarListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the relevant user information that the sidebar needs to know.
     * @param user the user, or null to clear.
     */
    void setUser(User user) {
        this.user = user;
        // The label is refreshed immediately, because the credential check depends on which user
        // name is set.
        updatePinButtonText();
    }

    /**
     * Sets whether the "Studies" button in the sidebar menu is visible.
     * @param visible true is visible, false otherwise.
     */
    void setStudiesVisible(boolean visible) {
        studiesButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updatePinButtonText() {
        // The reset label needs both a user and a stored credential for that user name. A null
        // user or no credential gives the set label.
        if (user != null && pinStore.hasCredential(user.getUserName())) {
            resetPinButton.setText(R.string.sidebar_reset_pin_button);
        } else {
            resetPinButton.setText(R.string.sidebar_set_pin_button);
        }
    }

    private void onStudiesClicked() {
        if (listener != null) {
            // The choice is reported before the dismiss request. Without a listener, studies does
            // nothing at all.
            listener.onStudiesSelected();
            listener.onDismissRequested();
        }
    }

    private void onAboutClicked() {
        if (listener != null) {
            listener.onDismissRequested();
        }
        // About starts even when no listener is set; only the dismiss request depends on the
        // listener.
        AppController.getInstance().startAbout(getActivity());
    }

    private void onResetPasswordClicked() {
        if (listener != null) {
            listener.onDismissRequested();
        }
        // The user name is read here, so setUser must have supplied a non-null user before this
        // button is clicked.
        AppController.getInstance().startResetPassword(
                getActivity(), user.getUserName(), null, SecurityPolicy.createPinPolicy());
    }

    private void onResetPinClicked() {
        if (listener != null) {
            listener.onDismissRequested();
        }
        AppController.getInstance().startResetPin(getActivity());
    }

    private void onReloadClicked() {
        if (listener != null) {
            // Reload, like studies, reports to the listener before asking for dismissal and does
            // nothing without one.
            listener.onReloadRequested();
            listener.onDismissRequested();
        }
    }

    private void onLogOutClicked() {
        if (listener != null) {
            listener.onDismissRequested();
        }
        // Log out is passed to AppController's confirmLogOut after the drawer has been asked to
        // close.
        AppController.getInstance().confirmLogOut();
    }

    /**
     * A callback to notify the outside world of UI events in the sidebar fragment.
     */
    interface SidebarListener {
        void onStudiesSelected();
        void onReloadRequested();
        /**
         * Sent after every menu button click when a listener is set.
         */
        void onDismissRequested();
    }

}
