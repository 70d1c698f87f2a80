/*
 * Builds HttpURLConnection requests for three services (EPRO, WWW and SHIELD), whose host names
 * hostFor picks per environment. configureHosts stores them together with the scheme, and can be
 * called again later to switch environment. Every public request method builds a URL with buildUrl
 * and opens the connection through openConnection. That helper sets the timeouts, the User-Agent,
 * the device-id header and, when a User is given, Basic auth. POST methods write their whole body
 * before returning, so the caller only has to read the response. uploadOdm streams an encrypted
 * form file taken from FileBlobUtility.
 */
package com.qualedex.babbage.net;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.qualedex.babbage.Babbage;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.User;
import com.qualedex.babbage.model.internal.FileBlobUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ImedidataApi {
    /**
     * Chooses which host hostFor returns for an environment.
     */
    enum Service {
        WWW,
        EPRO,
        SHIELD
    }
    
    /**
     * "http" for LOCALHOST and "https" for every other environment; it is used by every request
     * except loginToEnvironment.
     */
    private String scheme;
    private String shieldHost;
    private String eproHost;
    private String wwwHost;
    private String deviceId;
    private String userAgentCache;
    private FileBlobUtility blobUtility;
    private String cachedLocale = "";

    public ImedidataApi(Client.Environment environment, String deviceId, FileBlobUtility blobUtility) {
        this.deviceId = deviceId;
        configureHosts(environment);
        this.blobUtility = blobUtility;
    }
    
    /**
     * Called by the constructor and again by NetworkClient.applyEnvironment, so an existing
     * instance can be pointed at another environment. With LOCALHOST, all three hosts get the same
     * host:port value from preferences.
     */
    final void configureHosts(Client.Environment environment) {
        eproHost = hostFor(environment, Service.EPRO);
        wwwHost = hostFor(environment, Service.WWW);
        shieldHost = hostFor(environment, Service.SHIELD);
        scheme = (environment == Client.Environment.LOCALHOST) ? "http" : "https";
    }

    /**
     * Rebuilds the cached agent string when none exists or when the current locale differs from
     * cachedLocale. Without an Application it uses "no-agent". If the app's own package cannot be
     * found, it throws IllegalStateException rather than sending a partial agent.
     */
    public String getUserAgent() {
        String currentLocale = Babbage.getLocale();
        if (userAgentCache == null || !cachedLocale.equals(currentLocale)) {
            Application application = Babbage.getApplication();
            if (application == null) {
                userAgentCache = "no-agent";
            } else {
                PackageInfo packageInfo;
                try {
                    packageInfo =
                            application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException ignore) {
                    throw new IllegalStateException("getPackageInfo failed");
                }

                // Produces "PatientCloud/<package>/<versionName> Babbage/<library version>
                // (<brand>/<device>/<model>/<build id>; <sdk int>/<release>/<incremental>;
                // <locale>)".
                userAgentCache = String.format(
                        "%s/%s/%s %s/%s (%s/%s/%s/%s; %s/%s/%s; %s)",
                        "PatientCloud", packageInfo.packageName, packageInfo.versionName,
                        "Babbage", Babbage.getLibraryVersionName(), Build.BRAND, Build.DEVICE,
                        Build.MODEL, Build.ID, Build.VERSION.SDK_INT, Build.VERSION.RELEASE,
                        Build.VERSION.INCREMENTAL, Babbage.getLocale());
            }
        }
        return userAgentCache;
    }

    public URL getHomepageUrl() throws MalformedURLException {
        String locale = Babbage.getWorkbenchLocale();
        // Builds the homepage URL from the SHIELD host and passes the workbench locale as a query
        // parameter, not the plain locale.
        return buildUrl(scheme, shieldHost, "/?language_code=" + locale);
    }

    /**
     * Resolves the EPRO host and scheme for the given environment instead of the stored ones, so a
     * login can target another environment without calling configureHosts.
     */
    public HttpURLConnection loginToEnvironment(String login, String password, Client.Environment environment) throws IOException {
        String host = hostFor(environment, Service.EPRO);
        return postLogin((environment == Client.Environment.LOCALHOST) ? "http" : "https", login, password, host);
    }

    public HttpURLConnection login(String login, String password) throws IOException {
        return postLogin(scheme, login, password, eproHost);
    }

    public HttpURLConnection getSecurityQuestion(String userName) throws IOException {
        String locale = Babbage.getLocale();
        URL url = buildUrl(scheme, eproHost, "/api/users/" + userName +
                "/security_question.json?locale=" + locale);
        // Sends no user, so the request carries no Authorization header.
        return openConnection("GET", url, null);
    }

    public HttpURLConnection verifySecurityQuestion(String userName, String answer) throws IOException {
        URL url = buildUrl(scheme, eproHost, "/api/users/" + userName +
                "/verify_security_question.json");
        // Unauthenticated POST; the answer goes in the JSON body as "secondary_password", the same
        // attribute name ApiException matches for BAD_SECURITY_ANSWER.
        HttpURLConnection connection = openConnection("POST", url, null);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setDoOutput(true);

        try {
            JSONObject body = new JSONObject();
            body.put("secondary_password", answer);

            OutputStreamWriter writer = null;
            try {
                // Writing and closing the stream sends the body. The connection goes back to the
                // caller already sent, and the caller only reads the reply.
                writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(body.toString());
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        } catch (JSONException e) {
            // Wraps JSONException so that callers only have to handle IOException.
            throw new IOException(e);
        }

        return connection;
    }

    public HttpURLConnection changePassword(String userName, String oldPassword, String newPassword) throws IOException {
        URL url = buildUrl(scheme, eproHost, "/api/users/" + userName +
                "/change_password.json");
        // Unauthenticated POST; the user is identified by the path, and the old and new passwords
        // go in the JSON body.
        HttpURLConnection connection = openConnection("POST", url, null);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setDoOutput(true);

        try {
            JSONObject body = new JSONObject();
            body.put("old_password", oldPassword);
            body.put("new_password", newPassword);

            OutputStreamWriter writer = null;
            try {
                writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(body.toString());
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return connection;
    }

    public HttpURLConnection getForgotPasswordForm() throws IOException {
        // Fetches the forgot-password page from the WWW host under a locale path segment. The
        // cookies, utf8 value and authenticity token that submitForgotPassword needs are supplied
        // by its caller.
        URL url = buildUrl(scheme, wwwHost, "/" + Babbage.getWorkbenchLocale() + "/forgot_password/new");

        return openConnection("GET", url, null);
    }

    public HttpURLConnection submitForgotPassword(Map<String, String> cookies, String utf8, String authenticityToken, String emailAddress) throws IOException {
        URL url = buildUrl(scheme, wwwHost, "/" + Babbage.getWorkbenchLocale() + "/forgot_password");
        HttpURLConnection connection = openConnection("POST", url, null);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // addRequestProperty adds each cookie as its own Cookie header. setRequestProperty would
        // keep only the last one.
        for (String key : cookies.keySet()) {
            connection.addRequestProperty("Cookie", key + "=" + cookies.get(key));
        }
        connection.setDoOutput(true);

        OutputStreamWriter writer = null;
        try {
            // Only the values are URL-encoded, as UTF-8; the bracketed field name is sent
            // literally. For example, an email "a b@x" is sent as "a+b%40x".
            String postBody = "utf8=" + urlEncode(utf8) + "&"
                    + "authenticity_token=" + urlEncode(authenticityToken) + "&"
                    + "forgot_password_token[user][email]=" + urlEncode(emailAddress);
            writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(postBody);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        return connection;
    }

    public HttpURLConnection getSubjectApps(Subject subject) throws IOException {
        URL url = buildUrl(scheme, eproHost, "/api/v2/studies/" + subject.getStudyUUID() +
                "/apps.json?app_instance_uuid=YOUR_APPS_APP_INSTANCE_UUID");
        return openConnection("GET", url, subject.getUser());
    }

    public HttpURLConnection getSubjectDataset(Subject subject,Study study) throws IOException {
        // new URL throws MalformedURLException, which is an IOException, when the study's base URL
        // cannot be parsed.
        URL studyUrl = new URL(study.getBaseURL());
        // The host of the study's base URL becomes the first path segment on the EPRO host. For
        // example, a base URL with host "rave.example" gives
        // "/rave.example/RaveWebServices/datasets/eproSubject.psv?...".
        URL url = buildUrl(scheme, eproHost, "/" + studyUrl.getHost() +
                "/RaveWebServices/datasets/eproSubject.psv?" +
                "SubjectUUID=" + subject.getUUID() +
                "&StudyUUID="+ subject.getStudyUUID() +
                "&locale="+ Babbage.getWorkbenchLocale() +
                "&app_instance_uuid=YOUR_RAVE_APP_INSTANCE_UUID"
                );
        return openConnection("GET", url, subject.getUser());
    }

    public HttpURLConnection getEproDataset(Subject subject, Study study) throws IOException {
        URL studyUrl = new URL(study.getBaseURL());
        URL url = buildUrl(scheme, eproHost, "/" + studyUrl.getHost() + "/RaveWebServices/datasets/ePRO.json?subjectUUID=" + subject.getUUID() + "&locale="+ Babbage.getWorkbenchLocale() + "&app_instance_uuid=YOUR_RAVE_APP_INSTANCE_UUID");
        HttpURLConnection connection = openConnection("GET", url, subject.getUser());
        // Unlike the other dataset requests, this one also sends the study name and UUID as
        // headers.
        connection.setRequestProperty("X-PatientCloud-StudyName", study.getName());
        connection.setRequestProperty("X-PatientCloud-StudyUUID", study.getUUID());
        return connection;
    }

    public HttpURLConnection getEproFormChecks(Subject subject, Study study) throws IOException{
        URL studyUrl = new URL(study.getBaseURL());
        URL url = buildUrl(scheme, eproHost, "/" + studyUrl.getHost() + "/RaveWebServices/datasets/ePROFormChecks.json?subjectUUID="+ subject.getUUID() +"&locale="+ Babbage.getWorkbenchLocale() +"&app_instance_uuid=YOUR_RAVE_APP_INSTANCE_UUID");
        return openConnection("GET", url, subject.getUser());
    }

    /**
     * Copies the form's encrypted data file into the request body as avro/binary, 2048 bytes at a
     * time. The method declares no checked exceptions, yet any failure, including IOException,
     * reaches the caller unchanged through sneakyThrow. Callers therefore have to be ready for
     * IOException.
     */
    public HttpURLConnection uploadOdm(Form form) {
        try {
            URL url = buildUrl(scheme, eproHost, "/api/odm.avro");
            HttpURLConnection connection = openConnection("POST", url, form.getParentSubject().getUser());
            connection.setRequestProperty("Content-Type", "avro/binary");
            connection.setDoOutput(true);
            BufferedOutputStream out = null;
            BufferedInputStream internalFileBlobStream = null;
            try {
                out = new BufferedOutputStream(connection.getOutputStream());
                internalFileBlobStream = new BufferedInputStream(
                        new FileInputStream(blobUtility.getEncryptedDataFilePath(form)));
                int b;
                byte[] buffer = new byte[2048];
                while ((b = internalFileBlobStream.read(buffer)) != -1) {
                    out.write(buffer, 0, b);
                }
            } finally {
                // Closing the output stream finishes the request body before the file stream is
                // released.
                if (out != null) {
                    out.close();
                }
                if (internalFileBlobStream != null) {
                    internalFileBlobStream.close();
                }
            }
            return connection;
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends.
            throw sneakyThrow(t);
        }
    }

    public HttpURLConnection getIngestionEndpoints(Subject subject) throws IOException {
        URL url = buildUrl(scheme, eproHost, "/api/v2/ingestion_endpoints.json?subject_uuid=" + subject.getUUID());
        return openConnection("GET", url, subject.getUser());
    }
    
    public HttpURLConnection getUserAssignments(User user) throws IOException {
        URL url = buildUrl(scheme, eproHost, "/api/v2/patient_cloud_user_assignments.json?user_uuid=" + user.getUUID());
        return openConnection("GET", url, user);
    }

    public HttpURLConnection getMobileConfig(Study study, User user) throws IOException {
        URL url = buildUrl(scheme, eproHost, "/api/v2/mobile_configs/" + study.getUUID());
        return openConnection("GET", url, user);
    }

    static String hostFor(Client.Environment environment, Service service) {
        switch (environment) {
            case LOCALHOST:
                // Unlike getUserAgent, this path needs Babbage.getApplication() to be non-null.
                SharedPreferences preferences =
                        Babbage.getApplication().getSharedPreferences(
                                "functional_test_properties", Context.MODE_PRIVATE);
                return preferences.getString("host_address", "127.0.0.1:3000");
            case SANDBOX:
                switch (service) {
                    case EPRO:
                        return "epro-sandbox.portal.example";
                    case WWW:
                        return "sandbox.portal.example";
                    case SHIELD:
                        return "shield-sandbox.portal.example";
                }
                break;
            case VALIDATION:
                switch (service) {
                    case EPRO:
                        return "epro-validation.portal.example";
                    case WWW:
                        return "validation.portal.example";
                    case SHIELD:
                        return "shield-validation.portal.example";
                }
            case INNOVATE:
                switch (service) {
                    case EPRO:
                        return "epro-innovate.portal.example";
                    case WWW:
                        return "innovate.portal.example";
                    case SHIELD:
                        return "shield-innovate.portal.example";
                }
            case PRODUCTION:
                switch (service) {
                    case EPRO:
                        return "epro.portal.example";
                    case WWW:
                        return "www.portal.example";
                    case SHIELD:
                        return "shield.portal.example";
                }
                break;
        }
        throw new IllegalArgumentException("Environment or host not set");
    }

    /**
     * Sends Basic auth built from the login and password, plus a JSON body
     * {"password":{"primary_password":...}} that gets a "token" key only when
     * Babbage.getAPIToken() is non-empty. The token must not be null, because isEmpty would fail
     * on it.
     */
    private HttpURLConnection postLogin(String scheme, String login, String password, String host) throws IOException {
        URL url = buildUrl(scheme, host, "/api/" + login + "/authenticate.json");
        HttpURLConnection connection = openConnection("POST", url, null);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setRequestProperty("Authorization", basicAuthHeader(login, password));
        // Set after openConnection, so this 15-second read timeout replaces the 300-second default
        // for logins.
        connection.setReadTimeout(15000 /* milliseconds */);

        try {
            JSONObject passwordJson = new JSONObject();
            passwordJson.put("primary_password", password);

            JSONObject body = new JSONObject();
            body.put("password", passwordJson);

            String token = Babbage.getAPIToken();
            if (!token.isEmpty()) {
                body.put("token", token);
            }

            connection.setDoOutput(true);

            OutputStreamWriter writer = null;
            try {
                writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(body.toString());
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return connection;
    }

    private URL buildUrl(String scheme, String hostAndPort, String path) throws MalformedURLException {
        URL url;
        int portPos = hostAndPort.indexOf(':');
        if (portPos < 0) {
            url = new URL(scheme, hostAndPort, path);
        } else {
            int port = Integer.valueOf(hostAndPort.substring(portPos + 1));
            url = new URL(scheme, hostAndPort.substring(0, portPos), port, path);
        }

        return url;
    }

    /**
     * Only configures the connection; nothing is sent until the caller writes a body or reads the
     * response. The connect timeout is 60 s and the read timeout 300 s. A null user means no
     * Authorization header.
     */
    private HttpURLConnection openConnection(String method, URL url, User user) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(60000 /* milliseconds */);
        connection.setReadTimeout(300000 /* milliseconds */);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", getUserAgent());
        connection.setRequestProperty("X-PatientCloud-DeviceID", deviceId);
        if (user != null) {
            connection.setRequestProperty("Authorization", basicAuthHeader(user.getUserName(), user.getPassword()));
        }

        return connection;
    }

    /**
     * Base64 of "user:password" in UTF-8. NO_WRAP keeps the value on one line, because a header
     * value cannot contain line breaks.
     */
    private String basicAuthHeader(String userName, String password) throws UnsupportedEncodingException {
        String token = userName + ":" + password;
        byte[] tokenBytes = token.getBytes("UTF-8");

        return "Basic " + Base64.encodeToString(tokenBytes, Base64.NO_WRAP);
    }

    private String urlEncode(String value) throws UnsupportedEncodingException  {
        // Form encoding: spaces become "+" and reserved characters become %XX escapes.
        return URLEncoder.encode(value, "UTF-8");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, and the cast is erased at run time,
        // so the original throwable is rethrown unchanged.
        throw (T) thrown;
    }
}
