/*
 * Stands in for the app's servers, which can't be reached here: the ePRO API (sign-in, security
 * question, password change, role assignments, mobile configurations, study apps, ODM upload,
 * ingestion endpoints), the Rave datasets (subject PSV, ePRO forms and edit checks) and the web
 * pages (forgot password, registration homepage). S3StandIn serves the S3 bucket on the same port.
 * Its users, studies, subjects and forms come from server-data.json, in the shapes that
 * DataConverter's javadoc defines. Plain HTTP, bound to the loopback address only.
 */
package com.qualedex.stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request but the bucket's goes through handle, which locks the instance, as do the getters,
 * so data (changed in place by changePassword), sessions and uploads change one request at a time.
 * A handler ends a request by returning or throwing a Reply; handle turns either into the
 * response.
 */
public class StandInServer {
    /** The keys of a user that the sign-in response carries (DataConverter's User shape). */
    private static final String[] USER_KEYS =
            {"uuid", "name", "email", "first_name", "last_name", "salt", "password_expiration"};
    /**
     * Set by forgotPasswordForm and looked for by forgotPassword.
     */
    private static final String SESSION_COOKIE = "_portal_session";
    private static final String NOT_FOUND = "The page you were looking for doesn't exist.";
    /**
     * Group 1 is the first path segment, later matched against the host of the study's base_url;
     * group 2 is one of the three dataset names.
     */
    private static final Pattern RAVE_PATH =
            Pattern.compile("/([^/]+)/RaveWebServices/datasets/(eproSubject\\.psv|ePRO\\.json|ePROFormChecks\\.json)");

    private final HttpServer server;
    /**
     * server-data.json parsed once; password changes are made in this object and last until the
     * process ends, never written back.
     */
    private final JSONObject data;
    private final S3StandIn s3;
    /** Authenticity tokens of the forgot-password form, by session cookie value. */
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String> passwordResetEmails = new ArrayList<>();
    /**
     * ODM bodies by user name, each list in order of arrival.
     */
    private final Map<String, List<byte[]>> odmUploads = new HashMap<>();

    /** Starts serving the data of the resource server-data.json on the port (0: a free one). */
    public StandInServer(int port) throws IOException, JSONException {
        // Resolved beside this class, in com/qualedex/stubs/server; an absent resource gives null
        // and readAllBytes throws.
        try (InputStream dataStream = StandInServer.class.getResourceAsStream("server-data.json")) {
            data = new JSONObject(new String(dataStream.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject bucket = data.getJSONObject("s3");
        s3 = new S3StandIn(bucket.getString("bucket_name"), bucket.getString("aws_region"),
                bucket.getInt("credential_seconds"));
        // Bound to the loopback address only; backlog 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // HttpServer hands a request to the context with the longest matching path, so
        // /{bucket}/... goes to s3 and all else to handle. With no executor set, requests run one
        // at a time on the thread start() creates.
        server.createContext("/", this::handle);
        server.createContext("/" + bucket.getString("bucket_name") + "/", s3);
        server.start();
    }

    /** Argument: the port (default 3000, 0 for a free one). */
    public static void main(String[] args) throws Exception {
        // Without an argument it listens on 3000.
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        // The bound port, also when 0 was asked for.
        return server.getAddress().getPort();
    }

    public void stop() {
        // 0: stops at once, without waiting for exchanges under way.
        server.stop(0);
    }

    public S3StandIn getS3() {
        return s3;
    }

    /** The bodies of the ODM uploads received from the user, oldest first. */
    public synchronized List<byte[]> getOdmUploads(String userName) {
        // A copy; the byte arrays are the stored ones. A user with no upload gets an empty list.
        return new ArrayList<>(odmUploads.getOrDefault(userName, new ArrayList<byte[]>()));
    }

    /** The e-mail addresses that a password reset was accepted for, oldest first. */
    public synchronized List<String> getPasswordResetEmails() {
        return new ArrayList<>(passwordResetEmails);
    }

    /** A reply that ends the handling of a request. */
    private static class Reply extends Exception {
        /**
         * Sent as the HTTP status; body is sent as UTF-8 and its first character decides the
         * Content-Type in handle.
         */
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            // getPath is decoded, so the patterns in route see decoded names.
            reply = route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        } catch (Reply r) {
            reply = r;
        } catch (JSONException | RuntimeException e) {
            reply = new Reply(500, error("We're sorry, but something went wrong (500)"));
        }
        // The type is read from the first character: "{" JSON, "<" HTML, else plain text, as for
        // empty bodies, the security question, the ODM receipt and the PSV.
        String type = reply.body.startsWith("{") ? "application/json" : reply.body.startsWith("<") ? "text/html" : "text/plain";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        send(exchange, reply.status, reply.body.getBytes(StandardCharsets.UTF_8));
    }

    private Reply route(HttpExchange exchange, String method, String path) throws Reply, IOException, JSONException {
        // Parsed from the raw query, so parseForm decodes each value exactly once; no query gives
        // an empty map.
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        // The leading "/" makes segments[0] empty: in "/api/users/{name}/security_question.json"
        // segments[3] is the name; segments[2] is the name in authenticate, segments[4] the UUID
        // in the v2 study paths, segments[1] the locale.
        String[] segments = path.split("/");
        Matcher rave = RAVE_PATH.matcher(path);
        // Branches are tried in order, each on method and path together; a known path with another
        // method falls through to 404.
        if (method.equals("POST") && path.matches("/api/[^/]+/authenticate\\.json")) {
            JSONObject user = authorizedUser(exchange);
            // The Basic credentials must be those of the user the path names.
            if (!user.getString("name").equals(segments[2])) {
                throw new Reply(401, error("Unauthorized"));
            }
            // Only USER_KEYS are copied, and a key the user lacks is left out, so the password,
            // the security answer and the studies never leave.
            return new Reply(200, new JSONObject(user, USER_KEYS).toString());
        } else if (method.equals("GET") && path.matches("/api/users/[^/]+/security_question\\.json")) {
            // The question itself is the body, not JSON. Like the two branches below, it needs no
            // authorization.
            return new Reply(200, knownUser(segments[3]).getString("security_question"));
        } else if (method.equals("POST") && path.matches("/api/users/[^/]+/verify_security_question\\.json")) {
            JSONObject user = knownUser(segments[3]);
            // A missing field gives ""; the answer is trimmed and compared ignoring case, so "
            // BLUE " matches a stored "blue".
            String answer = new JSONObject(readBody(exchange)).optString("secondary_password").trim();
            if (!answer.equalsIgnoreCase(user.getString("security_answer"))) {
                throw new Reply(422, error("Invalid User Data for Attribute secondary_password"));
            }
            return new Reply(200, "");
        } else if (method.equals("POST") && path.matches("/api/users/[^/]+/change_password\\.json")) {
            return changePassword(knownUser(segments[3]), new JSONObject(readBody(exchange)));
        } else if (method.equals("GET") && path.equals("/api/v2/patient_cloud_user_assignments.json")) {
            JSONObject user = authorizedUser(exchange);
            // Only the caller's own UUID is served; a missing user_uuid gives null and 403.
            if (!user.getString("uuid").equals(query.get("user_uuid"))) {
                throw new Reply(403, error("No User Access"));
            }
            return new Reply(200, new JSONObject().put("studies", user.getJSONArray("studies")).toString());
        } else if (method.equals("GET") && path.matches("/api/v2/mobile_configs/[^/]+")) {
            JSONObject study = userStudy(authorizedUser(exchange), segments[4]);
            return new Reply(200, new JSONObject().put("configurations", study.getJSONArray("configurations")).toString());
        } else if (method.equals("GET") && path.matches("/api/v2/studies/[^/]+/apps\\.json")) {
            JSONObject study = userStudy(authorizedUser(exchange), segments[4]);
            // Only base_url and rave_enabled are copied from the server's study.
            return new Reply(200, new JSONObject(study, new String[] {"base_url", "rave_enabled"}).toString());
        } else if (method.equals("GET") && path.equals("/api/v2/ingestion_endpoints.json")) {
            // Called for its check alone: it throws 403 unless the subject is in one of the user's
            // studies. Each call then issues new credentials, and earlier ones stay valid until
            // they expire.
            subjectOf(authorizedUser(exchange), query.get("subject_uuid"));
            JSONArray endpoints = new JSONArray().put(s3.issueCredentials(query.get("subject_uuid")));
            return new Reply(200, new JSONObject().put("ingestion_endpoints", endpoints).toString());
        } else if (method.equals("POST") && path.equals("/api/odm.avro")) {
            // Kept as raw bytes, never parsed.
            return uploadOdm(authorizedUser(exchange), exchange.getRequestBody().readAllBytes());
        } else if (method.equals("GET") && rave.matches()) {
            return raveDataset(authorizedUser(exchange), rave.group(1), rave.group(2), query);
        } else if (method.equals("GET") && path.matches("/[^/]+/forgot_password/new")) {
            return forgotPasswordForm(exchange, segments[1]);
        } else if (method.equals("POST") && path.matches("/[^/]+/forgot_password")) {
            return forgotPassword(exchange);
        } else if (method.equals("GET") && path.equals("/")) {
            // The lang attribute is language_code as given, the text "null" when it is absent.
            return new Reply(200, "<!DOCTYPE html><html lang=\"" + query.get("language_code")
                    + "\"><body><h1>Registration</h1><p>Register with the code your study site gave you.</p></body></html>");
        }
        throw new Reply(404, error(NOT_FOUND));
    }

    /** Old password checked; the new one must differ from the last three; the expiry moves on. */
    private Reply changePassword(JSONObject user, JSONObject body) throws Reply, JSONException {
        // optString gives "" for a missing field, so missing and empty fail alike.
        String oldPassword = body.optString("old_password");
        String newPassword = body.optString("new_password");
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            throw new Reply(400, error("params are missing or their values are empty"));
        }
        if (!oldPassword.equals(user.getString("password"))) {
            throw new Reply(422, error("Invalid User Data for Attribute password"));
        }
        JSONArray previous = user.getJSONArray("previous_passwords");
        // The history is the current password then up to two earlier ones, three at most: current
        // p3 with previous [p2, p1, p0] gives [p3, p2, p1], so p0 is accepted and p1 refused. It
        // becomes the new previous_passwords, newest first; a user without that array fails with
        // 500.
        JSONArray history = new JSONArray().put(user.getString("password"));
        for (int i = 0; i < previous.length() && history.length() < 3; i++) {
            history.put(previous.getString(i));
        }
        for (int i = 0; i < history.length(); i++) {
            if (history.getString(i).equals(newPassword)) {
                throw new Reply(422, error("The new password must differ from your last three password changes"));
            }
        }
        // The user object is data's own, so the new password works from the next request.
        user.put("password", newPassword);
        user.put("previous_passwords", history);
        // 24L makes the product long: 90 days is 7,776,000,000 ms, beyond int.
        long lifetime = data.getInt("password_lifetime_days") * 24L * 60 * 60 * 1000;
        // Written in the UTC pattern authorizedUser parses.
        user.put("password_expiration", dateFormat().format(new Date(System.currentTimeMillis() + lifetime)));
        return new Reply(200, "");
    }

    private Reply uploadOdm(JSONObject user, byte[] body) throws Reply, JSONException {
        if (body.length == 0) {
            throw new Reply(400, error("params are missing or their values are empty"));
        }
        String name = user.getString("name");
        // A user's list is made at the first upload.
        if (!odmUploads.containsKey(name)) {
            odmUploads.put(name, new ArrayList<byte[]>());
        }
        odmUploads.get(name).add(body);
        // The receipt: the OID under which the upload is kept.
        return new Reply(200, "ODM-" + UUID.randomUUID());
    }

    /** The Rave datasets of a subject, on the Rave site (host) of the subject's study. */
    private Reply raveDataset(JSONObject user, String host, String dataset, Map<String, String> query)
            throws Reply, IOException, JSONException {
        // Both spellings of the subject parameter are accepted; SubjectUUID wins when both are
        // present.
        String subjectUuid = query.containsKey("SubjectUUID") ? query.get("SubjectUUID") : query.get("subjectUUID");
        JSONObject[] studyAndSubject = subjectOf(user, subjectUuid);
        // studyAndSubject[0] is the user's assignment; base_url and edit_checks come from the
        // server's own study of the same UUID.
        JSONObject study = data.getJSONObject("studies").getJSONObject(studyAndSubject[0].getString("uuid"));
        // A Rave site other than the study's gives the plain 404; a base_url that is not a URL
        // throws MalformedURLException out of route.
        if (!new URL(study.getString("base_url")).getHost().equals(host)) {
            throw new Reply(404, error(NOT_FOUND));
        }
        JSONObject subject = studyAndSubject[1];
        if (dataset.equals("eproSubject.psv")) {
            // The PSV also needs a StudyUUID equal to the subject's study.
            if (!studyAndSubject[0].getString("uuid").equals(query.get("StudyUUID"))) {
                throw new Reply(404, error(NOT_FOUND));
            }
            return new Reply(200, "SubjectUUID|SubjectID|SubjectName|CRFVersion\n" + subject.getString("uuid") + "|"
                    + subject.getString("subject_id") + "|" + subject.getString("subject_name") + "|"
                    + subject.getString("crf_version") + "\n");
        } else if (dataset.equals("ePRO.json")) {
            // Forms are kept by subject UUID; a subject with none gets an empty list.
            JSONArray forms = data.getJSONObject("forms").optJSONArray(subjectUuid);
            return new Reply(200, new JSONObject().put("forms", forms == null ? new JSONArray() : forms).toString());
        }
        // The pattern admits only three names, so this is ePROFormChecks.json: the study's
        // edit_checks as stored.
        return new Reply(200, study.getJSONObject("edit_checks").toString());
    }

    /** The form's hidden fields carry a token tied to a new session, set as a cookie. */
    private Reply forgotPasswordForm(HttpExchange exchange, String locale) {
        // Both values are random; the token is the Base64 of a 36-character UUID text, 48
        // characters.
        String session = UUID.randomUUID().toString();
        String token = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        sessions.put(session, token);
        // setHeader keeps the "Set-Cookie" spelling; path=/ sends the cookie back with the POST to
        // /{locale}/forgot_password.
        setHeader(exchange, "Set-Cookie", SESSION_COOKIE + "=" + session + "; path=/; HttpOnly");
        return new Reply(200, "<!DOCTYPE html><html><body><form action=\"/" + locale + "/forgot_password\" method=\"post\">"
                + "<input name=\"utf8\" type=\"hidden\" value=\"&#x2713;\">"
                + "<input name=\"authenticity_token\" type=\"hidden\" value=\"" + token + "\">"
                + "<input name=\"forgot_password_token[user][email]\" type=\"email\">"
                + "<input type=\"submit\" value=\"Send\"></form></body></html>");
    }

    private Reply forgotPassword(HttpExchange exchange) throws Reply, IOException, JSONException {
        String session = null;
        // Every Cookie header, each split on ";"; if the session cookie appears more than once,
        // the last one counts.
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    session = pair[1];
                }
            }
        }
        Map<String, String> form = parseForm(readBody(exchange));
        String token = sessions.get(session);
        // No cookie leaves session null, which no entry has, so the post is rejected as with a
        // wrong token.
        if (token == null || !token.equals(form.get("authenticity_token"))) {
            throw new Reply(422, "<!DOCTYPE html><html><body><h1>The change you wanted was rejected.</h1></body></html>");
        }
        // Removed before the e-mail is looked up, so one accepted post uses the token up whether
        // or not the address is known.
        sessions.remove(session);
        String email = form.get("forgot_password_token[user][email]");
        for (JSONObject user : users()) {
            // Matched ignoring case; the address recorded is the stored one. A form without the
            // field gives null, which matches no one.
            if (user.getString("email").equalsIgnoreCase(email)) {
                passwordResetEmails.add(user.getString("email"));
                return new Reply(200, "<!DOCTYPE html><html><body><div class=\"flash-success\">"
                        + "Instructions to reset your password have been sent.</div></body></html>");
            }
        }
        return new Reply(200, "<!DOCTYPE html><html><body><div class=\"flash-error\">"
                + "No account has that e-mail address.</div></body></html>");
    }

    /** The user of the Basic authorization, with a right password that has not expired. */
    private JSONObject authorizedUser(HttpExchange exchange) throws Reply, JSONException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            throw new Reply(401, error("Unauthorized"));
        }
        // Bad Base64 throws IllegalArgumentException, a 500 through handle. "name:password" splits
        // at the first colon, so a password may hold colons; no colon means no user.
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        JSONObject user = colon < 0 ? null : findUser(credentials.substring(0, colon));
        if (user == null || !user.getString("password").equals(credentials.substring(colon + 1))) {
            throw new Reply(401, error("Unauthorized"));
        }
        try {
            // Checked only after the password matched, so a wrong password gets plain Unauthorized
            // and a right, expired one gets "Expired User Data". An unreadable date is passed on
            // as JSONException, a 500.
            if (dateFormat().parse(user.getString("password_expiration")).before(new Date())) {
                throw new Reply(401, error("Expired User Data"));
            }
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }
        return user;
    }

    private JSONObject knownUser(String name) throws Reply, JSONException {
        JSONObject user = findUser(name);
        if (user == null) {
            throw new Reply(404, error("No User Exists"));
        }
        return user;
    }

    private JSONObject findUser(String name) throws JSONException {
        // Names compare exactly, case included; the first match wins.
        for (JSONObject user : users()) {
            if (user.getString("name").equals(name)) {
                return user;
            }
        }
        return null;
    }

    private List<JSONObject> users() throws JSONException {
        // A new list each call, but of data's own user objects, so changes to them stay.
        List<JSONObject> users = new ArrayList<>();
        JSONArray array = data.getJSONArray("users");
        for (int i = 0; i < array.length(); i++) {
            users.add(array.getJSONObject(i));
        }
        return users;
    }

    /** The server's data of a study the user has a subject in. */
    private JSONObject userStudy(JSONObject user, String studyUuid) throws Reply, JSONException {
        JSONArray studies = user.getJSONArray("studies");
        // The user must be assigned the study; its data then comes from data.studies, which must
        // hold that UUID.
        for (int i = 0; i < studies.length(); i++) {
            if (studies.getJSONObject(i).getString("uuid").equals(studyUuid)) {
                return data.getJSONObject("studies").getJSONObject(studyUuid);
            }
        }
        throw new Reply(403, error("No User Access"));
    }

    /** The user's study (as assigned) and subject of a subject UUID. */
    private JSONObject[] subjectOf(JSONObject user, String subjectUuid) throws Reply, JSONException {
        JSONArray studies = user.getJSONArray("studies");
        for (int i = 0; i < studies.length(); i++) {
            JSONArray subjects = studies.getJSONObject(i).getJSONArray("subjects");
            // A null subjectUuid matches no subject and ends in 403.
            for (int j = 0; j < subjects.length(); j++) {
                if (subjects.getJSONObject(j).getString("uuid").equals(subjectUuid)) {
                    return new JSONObject[] {studies.getJSONObject(i), subjects.getJSONObject(j)};
                }
            }
        }
        throw new Reply(403, error("No User Access"));
    }

    static SimpleDateFormat dateFormat() {
        // A new instance each call, so no formatter is shared between threads; UTC, with a literal
        // Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String error(String message) {
        try {
            // JSONObject escapes the message, so quotes in it keep the JSON valid.
            return new JSONObject().put("error", message).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        // No text gives an empty map; "a=1&b" gives a=1 and b=""; a repeated name keeps its last
        // value; URLDecoder turns "+" into a space.
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameAndValue[0], "UTF-8"),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
        }
        return values;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Sets a response header under its name as written. The JDK's Headers would send "Set-cookie"
     * or "Etag", which the JDK's HttpURLConnection (the app's, and the S3 SDK's, on this host)
     * files under that spelling, so lookups of "Set-Cookie" or "ETag" would miss them.
     * Needs --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED.
     */
    @SuppressWarnings("unchecked")
    static void setHeader(HttpExchange exchange, String name, String value) {
        try {
            Field map = Headers.class.getDeclaredField("map");
            // Putting into the map skips Headers' normalizing of the name, and replaces any value
            // already under exactly this spelling.
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(exchange.getResponseHeaders())).put(name, Collections.singletonList(value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // -1 declares no body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        // Closing the body stream ends the exchange.
        out.write(body);
        out.close();
    }
}
