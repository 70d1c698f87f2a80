/*
 * Sets up the application at launch: it prepares the data library and crash reporting, registers a
 * settings listener, builds the controllers, and starts form pushing and reminders. On devices
 * with a no-backup directory, it first moves the database there out of ordinary files storage.
 * Startup UI depends on two signals, the controller reporting ready and the library's migration
 * callback, and maybeStartApp runs after each to pick the migration dialog or an init failure.
 * Changing the environment setting reconfigures the client and wipes the datastore.
 */
package com.qualedex.naga;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.qualedex.babbage.Babbage;
import com.qualedex.babbage.NativeCrashWriter;
import com.qualedex.babbage.crypto.SecureKeyStore;
import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.DatastoreMigrationException;
import com.qualedex.naga.task.UserController;

import java.io.File;
import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;

public class App extends Application {

    private boolean controllerReady;
    private boolean babbageReady;
    private DatastoreMigrationException migrationError;
    private SettingsListener settingsListener;


    @Override
    public void onCreate() {
        super.onCreate();
        // app setup

        final String hockeyAppId = getString(R.string.hockey_app_id);
        setupBabbage(hockeyAppId);
        // Returning true sends stored crash reports without asking the user.
        net.hockeyapp.android.CrashManager.register(this, hockeyAppId, new net.hockeyapp.android.CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });

        // controller setup
        AppSettings.registerPreferenceListener(this, (settingsListener = new SettingsListener()));
        configureClient();
        UserController userController = UserController.create(this);
        FormController formController = FormController.getInstance();
        AppController controller = AppController.create(this, userController, formController);
        // form poster setup
        FormPusher.create(userController, formController).start();
        // reminders setup
        FormReminder.create(this, controller, userController).start();

        // Once onReady sets controllerReady, maybeStartApp stops returning early.
        controller.addListener(new ControllerListener());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AppController.getInstance().dispose();
        FormPusher.getInstance().stop();
    }

    private void setupBabbage(String appId) {
        File filesDir = getFilesDir();
        // Stays null below Lollipop, where getNoBackupFilesDir is unavailable, so the files
        // directory is used instead.
        File noBackupDir = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            noBackupDir = getNoBackupFilesDir();
        }

        if (noBackupDir != null) {
            migrateDatabase(filesDir, noBackupDir);
        } else {
            noBackupDir = filesDir;
        }

        SecureKeyStore keyStore = SecureKeyStore.getInstance();
        byte[] masterKey = keyStore.getMasterKey(this);
        // The same directory is passed for both directory arguments.
        Babbage.initialize(this, AppSettings.getEnvironment(this), "", noBackupDir, noBackupDir,
                masterKey, new BabbageListener());

        // The crash reporter and the native crash writer are given the same directory.
        String nativeCrashesDir = noBackupDir.getAbsolutePath() + "/native_crashes";
        CrashReporter.init(this, new DefaultHttpClient(), appId, nativeCrashesDir);
        NativeCrashWriter.setCrashDirectory(nativeCrashesDir);
    }

    private void migrateDatabase(File filesDir, File noBackupDir) {
        // Stays true when no copy is needed, so the old file is also deleted when a copy already
        // exists at the new location.
        boolean migratedOk = true;

        File dbFile = new File(filesDir, "babbage.sqlite3");
        File newDbFile = new File(noBackupDir, "babbage.sqlite3");

        // No old file: nothing happens. Old file but no new one: copy, then delete the old. Both
        // exist: the old one is deleted and the new one is kept.
        if (dbFile.exists()) {
            if (!newDbFile.exists()) {
                try {
                    AppUtils.copyFile(dbFile, newDbFile);
                } catch (IOException e) {
                    migratedOk = false;
                    // A partial copy would pass for a finished one on the next launch.
                    newDbFile.delete();

                    Log.i("App", "Unable to move Babbage DB to no-backup location, " +
                            "will continue using old location");
                }
            }

            // After a failed copy the old file is left in place, so the app keeps using it.
            if (migratedOk) {
                if (!dbFile.delete()) {
                    Log.i("App", "Unable to delete Babbage DB from old location");
                }
            }
        }
    }

    private void configureClient() {
        Babbage.configureEnvironment(AppSettings.getEnvironment(this));
    }

    /**
     * Runs after each readiness callback. Until the controller is ready it does nothing, and the
     * flags set meanwhile are read once onReady arrives, so the callbacks may come in either
     * order.
     */
    private void maybeStartApp() {
        if (!controllerReady) {
            return;
        }

        // The dialog stays up only while a migration runs, until it succeeds or fails.
        if (babbageReady || migrationError != null || !Datastore.isMigrationRequired()) {
            AppController.getInstance().hideMigrationDialog();
        } else {
            AppController.getInstance().showMigrationDialog();
        }

        // This comes on top of hiding the dialog, because a set migrationError also makes the
        // branch above hide it.
        if (migrationError != null) {
            AppController.getInstance().showInitFailed(migrationError);
        }
    }

    private class ControllerListener extends AppController.ForegroundHooks {
        @Override
        public void onReady() {
            controllerReady = true;
            maybeStartApp();
        }
    }

    private class BabbageListener extends Babbage.MigrationCallback {
        @Override
        public void onSuccess() {
            babbageReady = true;
            maybeStartApp();
        }

        @Override
        public void onFailure(DatastoreMigrationException e) {
            babbageReady = false;
            // Kept in a field so a later onReady can still show the failure.
            migrationError = e;
            maybeStartApp();
        }
    }

    private class SettingsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Other preference keys are ignored.
            if (key.equals(getString(R.string.settings_environment_key))) {
                App.this.configureClient();
                // Wiping the datastore leaves no data from the previous environment.
                AppController.getInstance().getDatastore().nuke();
            }
        }
    }
}
