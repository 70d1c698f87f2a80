package com.qualedex.babbage;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import com.qualedex.babbage.crypto.SharedKeyHolder;
import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.DatastoreFactory;
import com.qualedex.babbage.model.DatastoreMigrationException;
import com.qualedex.babbage.net.Client;
import com.qualedex.babbage.net.UploadQueue;

import java.io.File;
import java.util.Locale;

/**
 * Provides access to the native library's top-level configuration settings.
 */
public class Babbage {

    protected static Application application;
    private static String deviceId;

    static {
        // Loaded before the babbage library, which depends on it, so its symbols are available
        // when babbage loads.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("babbage");
    }

    /**
     * Configures the library and runs the datastore migration if needed.
     *
     * @param application      Android app application instance.
     * @param environment      Environment to use.
     * @param apiToken         API token. Can be null.
     * @param publicDirectory  Base directory to use for public files.
     * @param privateDirectory Base directory to use for files accessible only to the app.
     * @param encryptionKey    Key to use for encrypting Datastore files.
     * @param callback         Notified of the datastore migration result. Can be null.
     */
    public static void initialize(Application application, Client.Environment environment, String apiToken,
                                  File publicDirectory, File privateDirectory,
                                  byte[] encryptionKey, final MigrationCallback callback) {
        // Every required argument is checked before any static state changes, so a rejected call
        // leaves nothing partly configured.
        if (application == null) {
            throw new IllegalArgumentException("Application context cannot be null");
        }

        if (environment == null) {
            throw new IllegalArgumentException("Environment cannot be null");
        }

        if (publicDirectory == null) {
            throw new IllegalArgumentException("Public directory cannot be null");
        }

        if (privateDirectory == null) {
            throw new IllegalArgumentException("Private directory cannot be null");
        }

        if (encryptionKey == null) {
            throw new IllegalArgumentException("Encryption key cannot be null");
        }

        // Stored first so getApplication() returns it for every step that follows.
        Babbage.application = application;
        installLogListener();

        // The shared key is set before the datastore migration runs.
        SharedKeyHolder.setKey(encryptionKey);
        // The Java holder and the Datastore receive the same key bytes.
        Datastore.setSharedKey(encryptionKey);

        // Disk storage under the private directory must be chosen before migrateIfNeeded runs
        // below.
        DatastoreFactory.useDiskStorage(privateDirectory);

        setPublicDirectory(publicDirectory.getAbsolutePath());
        setPrivateDirectory(privateDirectory.getAbsolutePath());

        // The environment is set before the token, because the token is registered against the
        // environment's name.
        configureEnvironment(environment);
        if (apiToken != null) {
            configureApiToken(apiToken, environment);
        }

        // With no content resolver the device ID is never read or passed to the native library,
        // and deviceId keeps its previous value.
        ContentResolver cr = application.getContentResolver();
        if (cr != null) {
            deviceId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
            setDeviceID(deviceId);
        }

        // The failure path runs both when migrateIfNeeded returns false and when the callback
        // reports a non-null exception. A null exception still reaches the caller's onFailure.
        if (!Datastore.migrateIfNeeded(new MigrationCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(DatastoreMigrationException exception) {
                if (exception != null) {
                    handleMigrationFailure();
                }
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        })) {
            handleMigrationFailure();
        }
    }

    /**
     * Retrieve the Android app application instance used to configure the library.
     *
     * @return Android app application instance used to configure the library.
     */
    public static Application getApplication() {
        return application;
    }

    /**
     * Sets the environment used by the client and the native library.
     *
     * @param environment Environment to use.
     */
    public static void configureEnvironment(Client.Environment environment) {
        Client.setEnvironment(environment);
        setEnvironment(environment.name());
    }

    /**
     * Passes the API token for the given environment to the native library.
     *
     * @param apiToken    API token.
     * @param environment Environment the token belongs to.
     */
    public static void configureApiToken(String apiToken, Client.Environment environment) {
        setAPIToken(apiToken, environment.name());
    }

    /**
     * Get the internally used language code for the current device.
     *
     * @return long language code with country ('en-US') or language code only if empty
     * country code ('en')
     */
    public static String getLocale() {
        // Worked example: language "en" and country "US" give "en-US". An empty country gives just
        // "en".
        Locale locale = Locale.getDefault();
        String localeStr;
        String language = locale.getLanguage();
        String country = locale.getCountry();

        if (!country.isEmpty()) {
            localeStr = language + "-" + country;
        } else {
            localeStr = language;
        }

        return localeStr;
    }

    /**
     * @return The locale to be used when translating workbench.
     */
    public static String getWorkbenchLocale() {
        return getRaveTranslationWorkbenchLocale(getLocale());
    }

    /**
     * Called when the datastore migration fails; runs the upload queue if an API token is set.
     */
    private static void handleMigrationFailure() {
        // A null or empty token skips enqueueing, so nothing is uploaded before a token is
        // configured.
        if (getAPIToken() != null && !getAPIToken().isEmpty()) {
            UploadQueue.enqueueCollected();
        }
    }

    public static native String getLibraryVersionName();

    public static native String getDeviceID();

    public static native void setDeviceID(String deviceId);

    public static native Client.Environment getEnvironment();

    private static native void setEnvironment(String environmentName);

    private static native String getRaveTranslationWorkbenchLocale(String appLocale);

    private static native void setPublicDirectory(String directoryPath);

    private static native void setPrivateDirectory(String directoryPath);

    private static native void setAPIToken(String token, String environmentName);

    public static native String getAPIToken();

    private static native void installLogListener();


    /**
     * Both methods default to no-ops, so callers override only the outcome they care about.
     */
    public static class MigrationCallback {
        /**
         * Database migration successful.
         */
        public void onSuccess() {
        }

        /**
         * Database migration failed.
         */
        public void onFailure(DatastoreMigrationException exception) {
        }
    }
}
