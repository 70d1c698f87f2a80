/*
 * Stands in for Amazon S3 as the app's upload of collected data uses it (aws-android-sdk-s3's
 * PutObject through TransferUtility): one bucket, served under /{bucket}/ on StandInServer's port,
 * taking only the temporary credentials that StandInServer's ingestion endpoints issue here, each
 * for its subject's key prefix and until its expiration. Bodies come aws-chunked; the decoded body
 * is checked against Content-MD5 and kept.
 */
package com.qualedex.stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves every bucket request and holds all credentials and objects; handle,
 * issueCredentials and getObjects lock it, so the server issuing credentials and a test reading
 * objects see one consistent state.
 */
public class S3StandIn implements HttpHandler {
    /** An AWS4 authorization: access key, scope (date/region/service/aws4_request), signed headers, signature. */
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/([^,]+), ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]+)");

    private final String bucketName;
    private final String region;
    private final int credentialSeconds;
    /** The issued credentials (as the ingestion endpoint gave them), by access key. */
    private final Map<String, JSONObject> credentials = new HashMap<>();
    /**
     * Decoded bodies by key, the path after /{bucket}/; a later PUT to the same key replaces the
     * earlier body. Credentials are never removed from the map above, so a stale key fails as
     * ExpiredToken, not as unknown.
     */
    private final Map<String, byte[]> objects = new HashMap<>();

    S3StandIn(String bucketName, String region, int credentialSeconds) {
        this.bucketName = bucketName;
        this.region = region;
        this.credentialSeconds = credentialSeconds;
    }

    /** The objects stored, by key. */
    public synchronized Map<String, byte[]> getObjects() {
        // A copy of the map; the byte arrays in it are the stored ones.
        return new HashMap<>(objects);
    }

    /** New credentials for the subject's key prefix, as an "s3" ingestion endpoint. */
    synchronized JSONObject issueCredentials(String subjectUuid) throws JSONException {
        // The 1000L makes the product long: 3600 seconds gives 3,600,000 ms, while in int
        // arithmetic anything past 2,147,483 seconds would wrap.
        Date expiration = new Date(System.currentTimeMillis() + credentialSeconds * 1000L);
        // randomHex gives 32 hex digits, so the access key is "ASIA" and 16 upper-case digits, 20
        // characters in all; the secret has 32 digits and the session token 64.
        JSONObject endpoint = new JSONObject()
                .put("ingestion_endpoint_type", "s3")
                .put("access_key_id", "ASIA" + randomHex().substring(0, 16).toUpperCase())
                .put("secret_access_key", randomHex())
                .put("session_token", randomHex() + randomHex())
                .put("aws_region", region)
                .put("bucket_name", bucketName)
                .put("object_key_prefix", "subjects/" + subjectUuid)
                .put("expiration", StandInServer.dateFormat().format(expiration));
        // Filed under its access key, the one lookup checkCredentials makes from the Authorization
        // header; the same object is stored and returned.
        credentials.put(endpoint.getString("access_key_id"), endpoint);
        return endpoint;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        // Set first so error replies, too, carry the XML type.
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        try {
            // The context is "/{bucket}/", so the path starts with it and the +2 skips both
            // slashes: for bucket "b", "/b/subjects/x/f" gives key "subjects/x/f". The key is the
            // decoded path; the signature is computed over the raw one.
            String key = exchange.getRequestURI().getPath().substring(bucketName.length() + 2);
            // Any query string, as S3's multipart and other sub-resource requests use, is refused
            // along with every method but PUT.
            if (!exchange.getRequestMethod().equals("PUT") || exchange.getRequestURI().getQuery() != null) {
                throw new S3Error(405, "MethodNotAllowed", "Only a single PutObject is served here.");
            }
            // Read before the credentials are checked, so the body is consumed whatever the
            // outcome.
            byte[] body = exchange.getRequestBody().readAllBytes();
            checkCredentials(exchange, key);
            // Only a streaming-signed PUT has an aws-chunked body; any other is kept as sent.
            if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
                body = decodeChunks(body);
            }
            String decodedLength = exchange.getRequestHeaders().getFirst("x-amz-decoded-content-length");
            // Compared after decoding, against the length of the data alone, not of the chunk
            // framing.
            if (decodedLength != null && Long.parseLong(decodedLength) != body.length) {
                throw new S3Error(400, "IncompleteBody", "The body is not as long as x-amz-decoded-content-length.");
            }
            // One MD5 of the decoded body serves both the Content-MD5 check, skipped when that
            // header is absent, and the ETag.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
            String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
            if (contentMd5 != null && !Arrays.equals(md5, decodeMd5(contentMd5))) {
                throw new S3Error(400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
            }
            objects.put(key, body);
            // Quoted lowercase hex MD5, S3's ETag for a single PUT; setHeader keeps the "ETag"
            // spelling.
            StandInServer.setHeader(exchange, "ETag", "\"" + hex(md5) + "\"");
            // An empty body makes send declare no body at all.
            StandInServer.send(exchange, 200, new byte[0]);
        } catch (S3Error e) {
            StandInServer.send(exchange, e.status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + e.code
                    + "</Code><Message>" + e.getMessage() + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            StandInServer.send(exchange, 400, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidRequest"
                    + "</Code><Message>" + e + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The request must be signed (AWS Signature Version 4, the seed signature of the headers) with
     * credentials issued here, unexpired, for a key under their prefix.
     */
    private void checkCredentials(HttpExchange exchange, String key) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        // String.valueOf turns an absent header into the text "null", which does not match, so a
        // missing or malformed Authorization reads as an unknown access key.
        Matcher authorization = AUTHORIZATION.matcher(String.valueOf(headers.getFirst("Authorization")));
        JSONObject issued = authorization.matches() ? credentials.get(authorization.group(1)) : null;
        if (issued == null) {
            throw new S3Error(403, "InvalidAccessKeyId", "The AWS access key Id you provided does not exist in our records.");
        }
        // The token must equal the issued one exactly; an absent header gives null and fails.
        if (!issued.getString("session_token").equals(headers.getFirst("x-amz-security-token"))) {
            throw new S3Error(403, "InvalidToken", "The provided token is malformed or otherwise invalid.");
        }
        // Checks run in this order: key, token, expiry, signature, then prefix, so AccessDenied is
        // reached only with a valid signature.
        if (StandInServer.dateFormat().parse(issued.getString("expiration")).before(new Date())) {
            throw new S3Error(400, "ExpiredToken", "The provided token has expired.");
        }
        // The canonical request: method, raw path, an empty query line (queries were refused
        // above), one "name:value" line per signed header, a blank line, the signed-header list,
        // then the payload hash header, which for aws-chunked is the STREAMING marker.
        StringBuilder canonical = new StringBuilder(exchange.getRequestMethod() + "\n"
                + exchange.getRequestURI().getRawPath() + "\n\n");
        for (String name : authorization.group(3).split(";")) {
            // Headers.getFirst ignores case; values are trimmed but inner spaces are kept. A
            // listed header that is absent gives a NullPointerException, which handle reports as
            // InvalidRequest.
            canonical.append(name).append(':').append(headers.getFirst(name).trim()).append('\n');
        }
        canonical.append('\n').append(authorization.group(3)).append('\n').append(headers.getFirst("x-amz-content-sha256"));
        String scope = authorization.group(2);
        // String to sign: algorithm, the x-amz-date header, the scope, and the hex SHA-256 of the
        // canonical request.
        String stringToSign = "AWS4-HMAC-SHA256\n" + headers.getFirst("x-amz-date") + "\n" + scope + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] signingKey = ("AWS4" + issued.getString("secret_access_key")).getBytes(StandardCharsets.UTF_8);
        // The signing key is HMAC-chained from "AWS4" plus the secret through each scope part in
        // order: date, region, service, "aws4_request".
        for (String part : scope.split("/")) {
            signingKey = hmac(signingKey, part);
        }
        // hex gives lowercase digits and the pattern accepts only lowercase, so the two compare as
        // plain strings.
        if (!hex(hmac(signingKey, stringToSign)).equals(authorization.group(4))) {
            throw new S3Error(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
        // The trailing "/" keeps prefix "subjects/ab" from admitting "subjects/abc/f".
        if (!key.startsWith(issued.getString("object_key_prefix") + "/")) {
            throw new S3Error(403, "AccessDenied", "Access Denied");
        }
    }

    /**
     * A new Mac for each call, keyed with the given bytes.
     */
    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** Decodes an aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n", until size 0. */
    private static byte[] decodeChunks(byte[] encoded) throws S3Error {
        // Example: "5;chunk-signature=...\r\nhello\r\n0;chunk-signature=...\r\n\r\n" decodes to
        // "hello".
        ByteArrayInputStream in = new ByteArrayInputStream(encoded);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            StringBuilder header = new StringBuilder();
            int c;
            // A header runs up to '\n'; the '\r' before it stays in the text but falls after the
            // ';' or is trimmed.
            while ((c = in.read()) != '\n') {
                if (c == -1) {
                    throw new S3Error(400, "IncompleteBody", "The aws-chunked body ends before its last chunk.");
                }
                header.append((char) c);
            }
            // The size is hex: "400" is 1024 bytes. A size that is not hex throws
            // NumberFormatException, which handle reports.
            int size = Integer.parseInt(header.toString().split(";")[0].trim(), 16);
            byte[] chunk = new byte[size];
            // && binds before ||. ByteArrayInputStream hands over all it has in one read, so fewer
            // than size bytes means the body ended; for size 0 the read can give -1, which size >
            // 0 excuses. Every chunk, the last empty one too, must then end in CRLF.
            if (in.read(chunk, 0, size) != size && size > 0 || in.read() != '\r' || in.read() != '\n') {
                throw new S3Error(400, "IncompleteBody", "A chunk of the aws-chunked body is cut short.");
            }
            // The zero-size chunk ends the body; bytes after its CRLF are ignored.
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(chunk, 0, size);
        }
    }

    private static byte[] decodeMd5(String contentMd5) throws S3Error {
        try {
            // Invalid Base64 and a digest that is not 16 bytes long both end at the InvalidDigest
            // below.
            byte[] md5 = Base64.getDecoder().decode(contentMd5);
            if (md5.length == 16) {
                return md5;
            }
        } catch (IllegalArgumentException e) {
            // reported below
        }
        throw new S3Error(400, "InvalidDigest", "The Content-MD5 you specified was invalid.");
    }

    private static String randomHex() {
        // 32 lowercase hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Carries the HTTP status and S3 error code to handle's catch.
     */
    private static class S3Error extends Exception {
        final int status;
        final String code;

        S3Error(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
