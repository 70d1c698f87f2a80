/*
 * Client that works over the network: each operation is passed to an HttpRequester, which sends
 * its requests through one shared ImedidataApi. The API starts out on Babbage's current
 * environment and device id; applyEnvironment points the same instance at other hosts later.
 */
package com.qualedex.babbage.net;

import com.qualedex.babbage.Babbage;
import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;
import com.qualedex.babbage.model.internal.FileBlobUtility;

import java.io.IOException;
import java.net.URL;
import java.util.List;

class NetworkClient extends Client {

    private HttpRequester dataClient;
    /**
     * Field initializers run before the constructor body, so api already exists when the
     * HttpRequester is built around it.
     */
    private ImedidataApi api = new ImedidataApi(Babbage.getEnvironment(), Babbage.getDeviceID(), new FileBlobUtility());
    
    public NetworkClient() {
        dataClient = new HttpRequester(api, new FileBlobUtility());
    }

    @Override
    void applyEnvironment(Environment environment) {
        api.configureHosts(environment);
    }

    @Override
    public ClientType getClientType() {
        return ClientType.NETWORK;
    }

    @Override
    public String getApiVersion() {
        // The API version reported is the full User-Agent string.
        return api.getUserAgent();
    }

    @Override
    public URL getBaseUrl() {
        URL url = null;
        try {
            url = api.getHomepageUrl();
        } catch (IOException ignore) {}
        // Returns null when the homepage URL cannot be built.
        return url;
    }

    @Override
    public void activateAccount(String userName, String password,Environment environment) throws ApiException {
       // Passes the environment explicitly, so activation can use hosts other than the configured
       // ones.
       dataClient.login(userName, password, environment);
    }

    @Override
    public User login(Datastore datastore, String userName, String password) throws ApiException {
        return dataClient.fetchUser(datastore, userName, password);
    }

    @Override
    public String getPasswordHint(String userName) throws ApiException {
        return dataClient.fetchSecurityQuestion(userName);
    }

    @Override
    public void verifySecondaryPassword(String userName, String answer) throws ApiException {
        dataClient.verifySecurityQuestion(userName, answer);
    }

    @Override
    public void registerUser(Datastore datastore, final String userName,
                             String oneTimePassword, String newPassword) throws ApiException {
        // Registration is a password change: the one-time password is sent as the old password.
        dataClient.changeUserPassword(datastore, userName, oneTimePassword, newPassword);
    }

    @Override
    public void resetPassword(final String userName) throws ApiException {
        dataClient.requestPasswordReset(userName);
    }

    @Override
    public List<Form> loadForms(Subject subject) throws ApiException {
        Study study = subject.getStudy();
        // Runs in a fixed order: study data, then subject data, then forms, each step with a fresh
        // listener adapter. An ApiException from any step skips the rest, and only the last step's
        // forms are returned.
        dataClient.importStudyData(study, subject);
        dataClient.importSubjectData(subject, study, new ConverterListenerAdapter());
        return dataClient.importForms(subject, new ConverterListenerAdapter());
    }

    @Override
    public void syncForm(Form form) throws ApiException {
        dataClient.uploadForm(form);
    }

    @Override
    public S3CredentialsProvider getSubjectDetails(Subject subject) throws ApiException {
        return dataClient.fetchIngestionTarget(subject);
    }

    @Override
    public void loadSubjects(User user) throws ApiException {
        dataClient.importRoleAssignments(user, new ConverterListenerAdapter());
    }

    @Override
    public void syncStudyConfiguration(Study study, User user) throws ApiException {
        dataClient.importStudyConfigurations(study, user, new ConverterListenerAdapter());
    }
}
