/*
 * Turns account, study, subject and form operations into HTTP exchanges obtained from the api
 * field, then passes successful response bodies to a DataConverter, jsoup or org.json so the
 * results land in a Datastore or come back to the caller. Each request method follows one path:
 * take a connection, read its status, throw ApiException with the server's error text for any
 * status outside 200–299, and otherwise read the body when one is needed. Every I/O failure
 * becomes an OfflineException carrying the last status read, or -1 if none was read, while JSON
 * and PSV parse failures become ApiException. Each DataConverter lives for a single call and is
 * disposed in a finally block.
 */
package com.qualedex.babbage.net;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;
import com.qualedex.babbage.model.internal.DataConverter;
import com.qualedex.babbage.model.internal.DataConverter.DataConverterListener;
import com.qualedex.babbage.model.internal.FileBlobUtility;
import com.qualedex.babbage.model.internal.PSVException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * A helper class for abstracting away low-level HTTP request logic.
 *
 */
class HttpRequester {

    /**
     * Supplies the HttpURLConnection for each request; this class only reads the status and the
     * streams of what it returns.
     */
    private ImedidataApi api;
    /**
     * Used only by uploadForm, to record on the form how each upload ended.
     */
    private FileBlobUtility blobUtility;

    public HttpRequester(ImedidataApi api, FileBlobUtility blobUtility) {
        this.api = api;
        this.blobUtility = blobUtility;
    }

    /**
     * On a 2xx status this returns without reading the body or storing anything, so callers learn
     * of failure only through the exception. Empty credentials are rejected before any network
     * call, with status -1.
     */
    public void login(String username, String password, Client.Environment env) throws ApiException {
        // Stays -1 when the connection fails before a status is read, so the OfflineException then
        // carries -1.
        int responseCode = -1;
        if (username.isEmpty() || password.isEmpty()) {
            throw new ApiException(-1, null);
        }
        try {
            HttpURLConnection connection = this.api.loginToEnvironment(username, password, env);
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
        } catch (IOException ex) {
            throw new OfflineException(responseCode, ex);
        }
    }

    public User fetchUser(Datastore datastore, String username, String password) throws ApiException {
        int responseCode = -1;
        if (username.isEmpty() || password.isEmpty()) {
            throw new ApiException(-1, null);
        }
        DataConverter converter = null;
        try {
            HttpURLConnection connection = this.api.login(username, password);
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            else {
                String data = HttpRequester.readResponse(connection);
                converter = new DataConverter(datastore);
                User user = converter.importUser(data);
                // The password is set on the User only after the import succeeded, so the
                // in-memory user holds the credentials just used to sign in.
                user.setPassword(password);
                // Runs only after a successful import, so a failed login leaves stored incomplete
                // form responses untouched.
                datastore.purgeExpiredIncompleteFormResponses();
                return user;
            }
        } catch (IOException ex) {
            throw new OfflineException(responseCode, ex);
        } catch (JSONException ex) {
            // A JSON failure inside importUser is reported with the 2xx status that had already
            // been received.
            throw new ApiException(responseCode, ex);
        }
        finally {
            // converter is still null when the request or the status check failed, so dispose runs
            // only on a converter that was built.
            if (converter != null) {
                converter.dispose();
            }
        }
    }

    public String fetchSecurityQuestion(String username) throws ApiException {
        int responseCode = -1;
        try {
            HttpURLConnection connection = this.api.getSecurityQuestion(username);
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            else {
                // The body text is returned as is, with no JSON or HTML parsing.
                return HttpRequester.readResponse(connection);
            }

        } catch (IOException ex) {
            throw new OfflineException(responseCode, ex);
        }
    }

    public void verifySecurityQuestion(String username, String answer) throws ApiException {
        int responseCode = -1;
        try {
            HttpURLConnection connection = this.api.verifySecurityQuestion(username, answer);
            responseCode = connection.getResponseCode();
            // A rejected answer shows up only as an error status and so as an ApiException; any
            // 2xx status means it was accepted.
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
        } catch (IOException ex) {
            throw new OfflineException(responseCode, ex);
        }
    }

    public void changeUserPassword(Datastore datastore, String username, String oldPassword, String newPassword) throws ApiException {
        int responseCode = -1;
        try {
            HttpURLConnection connection = this.api.changePassword(username, oldPassword, newPassword);
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            // The local password changes only after the server accepted the change; a username
            // with no User in the datastore is skipped without error.
            User user = datastore.getUser(username);
            if (user != null)
                user.setPassword(newPassword);
        } catch (IOException ex) {
            throw new OfflineException(responseCode, ex);
        }
    }

    public void requestPasswordReset(String email) throws ApiException {
        int responseCode = -1;
        try {
            // Two requests are made: the first fetches the forgot-password HTML page for its
            // hidden form fields and session cookies, and the second submits them with the email.
            // Success is judged by the HTML of the second response, not by its status alone.
            HttpURLConnection connection = this.api.getForgotPasswordForm();
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            Document doc = Jsoup.parse(HttpRequester.readResponse(connection));
            // Parse html form for utf8 and authenticity_token values
            String utf8Val = null;
            // A missing input gives an empty selection, so first() is null and the value stays
            // null.
            Elements e = doc.select("input[name=utf8]");
            if (e != null && e.first() != null)
                utf8Val = e.first().val();
            String authTokenVal = null;
            e = doc.select("input[name=authenticity_token]");
            if (e != null && e.first() != null)
                authTokenVal = e.first().val();
            // Both hidden values are needed for the submit, so the request stops here rather than
            // posting an incomplete form.
            if (utf8Val == null || authTokenVal == null)
                throw new ApiException(responseCode, "unable to parse html form", null);
            // Parse Set-Cookie headers into a name/value map
            Map<String,String> cookieMap = new HashMap<String, String>();
            // Keeps only the first ;-separated segment of each Set-Cookie header, split at its
            // first '='. For example, sid=a=b; Path=/ becomes key sid with value a=b. Attributes
            // such as Path are dropped, and a later header with the same name overwrites an
            // earlier one.
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            if (cookies != null) {
                for (String c : cookies) {
                    StringTokenizer st = new StringTokenizer(c, ";");
                    if (st.hasMoreTokens()) {
                        String token = st.nextToken().trim();
                        int eqIndex = token.indexOf('=');
                        if (eqIndex != -1) {
                            String key = token.substring(0, eqIndex);
                            String value = token.substring(eqIndex + 1);
                            cookieMap.put(key, value);
                        }
                    }
                }
            }
            // If this second request fails with an I/O error, responseCode still holds the first
            // request's status until the new one is read.
            connection = this.api.submitForgotPassword(cookieMap, utf8Val, authTokenVal, email);
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            String response = HttpRequester.readResponse(connection);
            // A 2xx page without the flash-success marker is treated as the server rejecting the
            // email.
            if (!response.contains("flash-success"))
                throw new ApiException(responseCode, "invalid or unrecognized email address", null);
        } catch (IOException ex) {
            throw new OfflineException(responseCode, ex);
        }
    }

    public void importStudyData(Study study, Subject subject) throws ApiException {
        int responseCode = -1;
        DataConverter converter = null;
        try {
            Datastore datastore = subject.getDatastore();
            // The subject supplies both the request and the datastore that receives the imported
            // study data.
            HttpURLConnection connection = this.api.getSubjectApps(subject);
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            else {
                String data = HttpRequester.readResponse(connection);
                converter = new DataConverter(datastore);
                converter.importStudyData(data, study);
            }
        } catch (IOException ex) {
            throw new OfflineException(responseCode, ex);
        } catch (JSONException ex) {
            throw new ApiException(responseCode, ex);
        }
        finally {
            if (converter != null) {
                converter.dispose();
            }
        }
    }

    /**
     * The only parse failure caught here is PSVException, not JSONException, and it is mapped to
     * ApiException.
     */
    public void importSubjectData(Subject subject, Study study, DataConverterListener listener) throws ApiException {
        int responseCode = -1;
        DataConverter converter = null;
        try {
            Datastore datastore = subject.getDatastore();
            HttpURLConnection connection = this.api.getSubjectDataset(subject, study);
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            else {
                String data = HttpRequester.readResponse(connection);
                converter = new DataConverter(datastore);
                // The listener is attached before the import starts, so it is in place for the
                // whole conversion.
                converter.setListener(listener);
                converter.importSubjectData(data, subject);
            }
        } catch (IOException ex) {
            throw new OfflineException(responseCode, ex);
        } catch (PSVException ex) {
            throw new ApiException(responseCode, ex);
        }
        finally {
            if (converter != null) {
                converter.dispose();
            }
        }
    }

    public List<Form> importForms(Subject subject, DataConverterListener listener) throws ApiException {
        int responseCode = -1;
        DataConverter converter = null;
        try {
            Datastore datastore = subject.getDatastore();
            Study study = subject.getStudy();
            // Both the dataset and the form checks must arrive with a success status before any
            // conversion starts, so a failure on the second request imports nothing.
            HttpURLConnection connection = this.api.getEproDataset(subject, study);
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            String data = HttpRequester.readResponse(connection);
            // The first connection is replaced, and responseCode now follows the checks request
            // for error reporting.
            connection = this.api.getEproFormChecks(subject, study);
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            String checks = HttpRequester.readResponse(connection);
            converter = new DataConverter(datastore);
            converter.setListener(listener);
            return converter.importForms(data, checks, subject);
        } catch (IOException ex) {
            throw new OfflineException(responseCode, ex);
        } catch (JSONException ex) {
            throw new ApiException(responseCode, ex);
        }
        finally {
            if (converter != null) {
                converter.dispose();
            }
        }
    }

    /**
     * The sync status is recorded on every outcome, stamped with the current time. A success
     * stores the response body, and a failure stores the exception message.
     */
    public void uploadForm(Form form) throws ApiException {
        int responseCode = -1;
        try {
            // An ApiException thrown in this try for an error status, and any I/O failure, both
            // pass through a catch that records a failed sync before rethrowing.
            HttpURLConnection connection = this.api.uploadOdm(form);
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            String response = HttpRequester.readResponse(connection);
            this.blobUtility.updateFormSyncStatus(form, true, new Date(), response);
        } catch (IOException ex) {
            this.blobUtility.updateFormSyncStatus(form, false, new Date(), ex.getMessage());
            // An exception thrown from this catch clause is not caught by the ApiException clause
            // below, so the failure is recorded once.
            throw new OfflineException(responseCode, ex);
        } catch (ApiException ex) {
            this.blobUtility.updateFormSyncStatus(form, false, new Date(), ex.getMessage());
            throw ex;
        }
    }

    public S3CredentialsProvider fetchIngestionTarget(Subject subject) throws ApiException{
      // Built before the request and returned even when no endpoint has type s3; in that case
      // updateCredentials is never called on it.
      S3CredentialsProvider s3Provider = new S3CredentialsProvider();
      int responseCode = -1;
        try {
          HttpURLConnection connection = this.api.getIngestionEndpoints(subject);
          responseCode = connection.getResponseCode();
          if (this.isErrorStatus(responseCode)) {
            throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
          }
          String data = HttpRequester.readResponse(connection);
          JSONObject response = new JSONObject(data);
          JSONArray credentials = response.getJSONArray("ingestion_endpoints");
          // Only the first entry whose type is s3 is applied. For example, with types x, s3, s3,
          // index 1 is used and the loop stops. An entry lacking ingestion_endpoint_type makes
          // getString throw JSONException.
          for (int i = 0; i < credentials.length(); i++) {
            if (credentials.getJSONObject(i)
                           .getString("ingestion_endpoint_type")
                           .equals("s3")) {
              s3Provider.updateCredentials(credentials.getJSONObject(i));
              break;
            }
          }
        } catch (IOException ex) {
          throw new OfflineException(responseCode, ex);
        } catch (ParseException | JSONException ex) {
          throw new ApiException(responseCode, ex);
        }
        return s3Provider;
    }

    public void importRoleAssignments(User user, DataConverterListener listener) throws ApiException {
        int responseCode = -1;
        DataConverter converter = null;
        try {
            HttpURLConnection connection = this.api.getUserAssignments(user);
            responseCode = connection.getResponseCode();
            // The status is checked before the user's datastore is fetched, so an error response
            // touches no storage.
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            else {
                Datastore datastore = user.getDatastore();
                String data = HttpRequester.readResponse(connection);
                converter = new DataConverter(datastore);
                converter.setListener(listener);
                converter.importRoleAssignments(data, user);
            }
        } catch (IOException ex) {
            throw new OfflineException(responseCode, ex);
        } catch (JSONException ex) {
            throw new ApiException(responseCode, ex);
        }
        finally {
            if (converter != null) {
                converter.dispose();
            }
        }
    }

    public void importStudyConfigurations(Study study, User user, DataConverterListener listener) throws ApiException {
        int responseCode = -1;
        DataConverter converter = null;
        try {
            HttpURLConnection connection = this.api.getMobileConfig(study, user);
            responseCode = connection.getResponseCode();
            if (this.isErrorStatus(responseCode)) {
                throw new ApiException(responseCode, HttpRequester.readErrorMessage(connection), null);
            }
            // Data goes into the study's datastore, not the user's; the user only shapes the
            // request.
            Datastore datastore = study.getDatastore();
            String json = HttpRequester.readResponse(connection);
            converter = new DataConverter(datastore);
            converter.setListener(listener);
            converter.importStudyConfigurations(json, study);
        } catch (IOException ex) {
            throw new OfflineException(responseCode, ex);
        } catch (JSONException ex) {
            throw new ApiException(responseCode, ex);
        }
        finally {
            if (converter != null) {
                converter.dispose();
            }
        }
    }

    // Helpers

    private static String readResponse(HttpURLConnection connection) throws IOException {
        // HttpURLConnection.getInputStream throws IOException for 4xx and 5xx statuses, which is
        // why every caller checks the status first and uses readErrorMessage for errors.
        return readStream(connection.getInputStream());
    }

    /**
     * Never throws. It returns the JSON error string when the error body is a JSON object with
     * that key, and the raw body when the body is not JSON or lacks the key. It returns null when
     * there is no error stream or reading fails. For example, {"error":"locked"} gives locked,
     * while a plain Bad Gateway page is returned whole.
     */
    private static String readErrorMessage(HttpURLConnection connection) {
        String result = null;
        try {
            result = readStream(connection.getErrorStream());
            if (result != null) {
                JSONObject json = new JSONObject(result);
                result = json.optString("error", result);
            }
        } catch (IOException | JSONException e) {
            // IO or JSON exception occurred while trying to read error message
        }
        return result;
    }

    private static String readStream(InputStream stream) throws IOException {
        // Returns null for a null stream. Otherwise it decodes the whole stream with the platform
        // default charset, 128 chars at a time, and closing the reader also closes the stream,
        // even when a read fails.
        String result = null;
        if (stream != null) {
            BufferedReader reader = null;
            try {
                StringBuilder builder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(stream));
                char[] buffer = new char[128];
                int bytesRead;
                while ((bytesRead = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, bytesRead);
                }
                result = builder.toString();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return result;
    }

    private boolean isErrorStatus(int statusCode) {
        // Anything outside 200–299 counts as an error. For example, 204 passes, while 199, 302 and
        // 404 fail, so a redirect that reaches this check is treated as an error.
        return (statusCode < HttpURLConnection.HTTP_OK || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE);
    }
}
