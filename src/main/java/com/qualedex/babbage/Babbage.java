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
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Provides access to the native library's top-level configuration settings.
 */
public class Babbage {

    protected static Application application;
    private static String deviceId;

    private static final String LIBRARY_VERSION_NAME = "1.0";
    private static Client.Environment environment = Client.Environment.PRODUCTION;
    /** API tokens by environment name. */
    private static final Map<String, String> apiTokens = new Hashtable<String, String>();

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
        // reports a non-null exception.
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

    public static String getLibraryVersionName() {
        return LIBRARY_VERSION_NAME;
    }

    /**
     * The device ID given to setDeviceID(), or a generated one for this run when there is none
     * (no content resolver, or no ANDROID_ID).
     */
    public static synchronized String getDeviceID() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    public static synchronized void setDeviceID(String deviceId) {
        Babbage.deviceId = deviceId;
    }

    public static synchronized Client.Environment getEnvironment() {
        return environment;
    }

    private static synchronized void setEnvironment(String environmentName) {
        environment = Client.Environment.valueOf(environmentName);
    }

    /**
     * The locale in the form the workbench takes in URLs: the app locale ("en-US" or "en"), or
     * "en" when there is none.
     */
    private static String getRaveTranslationWorkbenchLocale(String appLocale) {
        return appLocale == null || appLocale.isEmpty() ? "en" : appLocale;
    }

    private static void setPublicDirectory(String directoryPath) {
        // The library writes no public files.
    }

    private static void setPrivateDirectory(String directoryPath) {
        // The library's files live beside its store, in the directory given to useDiskStorage().
    }

    private static void setAPIToken(String token, String environmentName) {
        apiTokens.put(environmentName, token);
    }

    /** The API token of the current environment, or "" if none was set. */
    public static String getAPIToken() {
        String token = apiTokens.get(getEnvironment().name());
        return token == null ? "" : token;
    }

    private static void installLogListener() {
        // The library logs through android.util.Log directly, so there is nothing to install.
    }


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
