/*
 * Presents a single Client that tries each account, form, subject and study operation on the
 * network first and falls back to local handling when the network is unreachable. Each such
 * operation sets mode to NETWORK and delegates to networkClient. On OfflineException it sets mode
 * to OFFLINE and repeats the same call, with the same arguments, on offlineClient. Other
 * exceptions from the network client reach the caller without fallback, as does anything the
 * offline client throws. Environment, API version and base URL come from the network client alone.
 */
package com.qualedex.babbage.net;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;

import java.net.URL;
import java.util.List;

/**
 * A hybrid implementation of the Client abstract class. Wraps both the <code>NetworkClient</code> and
 * <code>OfflineClient</code> implementations to provide a single easily-accessable transport mechanism.
 */
public class HybridClient extends Client {

    /**
     * Records which client handled, or is handling, the latest delegated call. Every delegated
     * call first resets it to NETWORK, so an OFFLINE value never carries into the next attempt.
     */
    private ClientType mode = ClientType.NETWORK;

    /**
     * Both clients are built once in the constructor and reused for every call.
     */
    private NetworkClient networkClient;
    private OfflineClient offlineClient;

    public HybridClient() {
        networkClient = new NetworkClient();
        offlineClient = new OfflineClient();
    }

    @Override
    void applyEnvironment(Environment env) {
        // Only the network client receives the environment here; the offline client gets an
        // environment only as a call argument, as in activateAccount.
        networkClient.applyEnvironment(env);
    }

    @Override
    public ClientType getClientType() {
        // Reports HYBRID whichever client served the last call; mode holds that distinction.
        return ClientType.HYBRID;
    }

    @Override
    public String getApiVersion() {
        return networkClient.getApiVersion();
    }

    @Override
    public URL getBaseUrl() {
        return networkClient.getBaseUrl();
    }

    @Override
    public void activateAccount(String username, String password, Environment env) throws ApiException {
        try {
            this.mode = ClientType.NETWORK;
            networkClient.activateAccount(username, password, env);
        } catch (OfflineException oex) {
            this.mode = ClientType.OFFLINE;
            offlineClient.activateAccount(username, password, env);
        }
    }

    @Override
    public User login(Datastore datastore, String username, String password) throws ApiException {
        User result;
        try {
            this.mode = ClientType.NETWORK;
            result = networkClient.login(datastore, username, password);
        } catch (OfflineException oex) {
            this.mode = ClientType.OFFLINE;
            result = offlineClient.login(datastore, username, password);
        }
        return result;
    }

    @Override
    public String getPasswordHint(String username) throws ApiException {
        String result;
        try {
            this.mode = ClientType.NETWORK;
            result = networkClient.getPasswordHint(username);
        } catch (OfflineException oex) {
            this.mode = ClientType.OFFLINE;
            result = offlineClient.getPasswordHint(username);
        }
        return result;
    }

    @Override
    public void verifySecondaryPassword(String username, String secondaryPassword) throws ApiException {
        try {
            this.mode = ClientType.NETWORK;
            networkClient.verifySecondaryPassword(username, secondaryPassword);
        } catch (OfflineException oex) {
            this.mode = ClientType.OFFLINE;
            offlineClient.verifySecondaryPassword(username, secondaryPassword);
        }
    }

    @Override
    public void registerUser(Datastore datastore, String username, String email, String password) throws ApiException {
        try {
            this.mode = ClientType.NETWORK;
            networkClient.registerUser(datastore, username, email, password);
        } catch (OfflineException oex) {
            this.mode = ClientType.OFFLINE;
            offlineClient.registerUser(datastore, username, email, password);
        }
    }

    @Override
    public void resetPassword(String username) throws ApiException {
        try {
            this.mode = ClientType.NETWORK;
            networkClient.resetPassword(username);
        } catch (OfflineException oex) {
            this.mode = ClientType.OFFLINE;
            offlineClient.resetPassword(username);
        }
    }

    @Override
    public List<Form> loadForms(Subject subject) throws ApiException {
        List<Form> result;
        try {
            this.mode = ClientType.NETWORK;
            result = networkClient.loadForms(subject);
        } catch (OfflineException oex) {
            this.mode = ClientType.OFFLINE;
            result = offlineClient.loadForms(subject);
        }
        return result;
    }

    @Override
    public void syncForm(Form form) throws ApiException {
        try {
            this.mode = ClientType.NETWORK;
            networkClient.syncForm(form);
        } catch (OfflineException oex) {
            this.mode = ClientType.OFFLINE;
            offlineClient.syncForm(form);
        }
    }

    @Override
    public S3CredentialsProvider getSubjectDetails(Subject subject) throws ApiException {
        S3CredentialsProvider result;
        try {
            this.mode = ClientType.NETWORK;
            result = networkClient.getSubjectDetails(subject);
        } catch (OfflineException oex) {
            this.mode = ClientType.OFFLINE;
            result = offlineClient.getSubjectDetails(subject);
        }
        return result;
    }

    @Override
    public void loadSubjects(User user) throws ApiException {
        try {
            this.mode = ClientType.NETWORK;
            networkClient.loadSubjects(user);
        } catch (OfflineException oex) {
            this.mode = ClientType.OFFLINE;
            offlineClient.loadSubjects(user);
        }
    }

    @Override
    public void syncStudyConfiguration(Study study, User user) throws ApiException {
        try {
            this.mode = ClientType.NETWORK;
            networkClient.syncStudyConfiguration(study, user);
        } catch (OfflineException oex) {
            this.mode = ClientType.OFFLINE;
            offlineClient.syncStudyConfiguration(study, user);
        }
    }

}
