/*
 * Client used without a network: login checks the password against the local Datastore, and
 * loadForms reads stored forms. Every other operation throws an ApiException whose text "User is
 * offline" makes getErrorType return OFFLINE.
 */
package com.qualedex.babbage.net;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

class OfflineClient extends Client {

    @Override
    public ClientType getClientType() {
        return ClientType.OFFLINE;
    }

    @Override
    public String getApiVersion() {
        return "";
    }

    @Override
    public URL getBaseUrl() {
        return null;
    }

    @Override
    public void activateAccount(String userName, String password,Environment environment) throws ApiException {
        // Uses 401, unlike the 404 of the other offline failures; the error type is OFFLINE either
        // way.
        throw new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, "User is offline", null);
    }

    @Override
    public User login(Datastore datastore, String userName, String providedPassword) throws ApiException {
        // Only users already saved in the local Datastore can sign in offline.
        User user = datastore.getUser(userName);

        if (user == null) {
            throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, "User is offline", null);
        }

        String userPassword = user.getPassword();
        if (userPassword == null || !userPassword.equals(providedPassword)) {
            // A null response text gives ErrorType.UNKNOWN, so a wrong or missing stored password
            // is told apart from an unknown user, which gives OFFLINE. The check is a plain equals
            // on the stored password.
            throw new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, null);
        }

        // Runs only after the password matches, so a failed login leaves stored responses alone.
        datastore.purgeExpiredIncompleteFormResponses();

        return user;
    }

    @Override
    public String getPasswordHint(String userName) throws ApiException {
        throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, "User is offline", null);
    }

    @Override
    public void verifySecondaryPassword(String userName, String answer) throws ApiException {
        throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, "User is offline", null);
    }

    @Override
    public void registerUser(Datastore datastore, final String userName,
            String oneTimePassword, String newPassword) throws ApiException {
        throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, "User is offline", null);
    }

    @Override
    public void resetPassword(final String userName) throws ApiException {
        throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, "User is offline", null);
    }

    @Override
    public List<Form> loadForms(Subject subject) {
        // Returns the forms stored for the subject's ID, with no server fetch.
        return subject.getDatastore().getForms(subject.getID());
    }

    @Override
    public void syncForm(Form form) throws ApiException {
        throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, "User is offline", null);
    }

    @Override
    public S3CredentialsProvider getSubjectDetails(Subject subject) throws ApiException {
        throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, "User is offline", null);
    }

    @Override
    public void loadSubjects(User user) throws ApiException {
        throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, "User is offline", null);
    }

    @Override
    public void syncStudyConfiguration(Study study, User user) throws ApiException {
        throw new ApiException(HttpURLConnection.HTTP_NOT_FOUND, "User is offline", null);
    }
}
