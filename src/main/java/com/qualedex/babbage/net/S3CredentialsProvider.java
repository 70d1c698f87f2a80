/*
 * Holds temporary AWS session credentials and the S3 target (bucket, key prefix and region), all
 * filled from one JSON object by updateCredentials. isValid and getSecondsUntilRefresh both count
 * from the expiration minus a 300-second margin. Until updateCredentials succeeds, the credentials
 * are null, isValid is false, and getSecondsUntilRefresh and getRegion fail.
 */
package com.qualedex.babbage.net;

import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.model.Region;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class S3CredentialsProvider implements AWSCredentialsProvider {
    private String accessKeyId;
    private String secretAccessKey;
    private String sessionToken;
    private String region;
    private String bucketName;
    private String objectKeyPrefix;
    private Date expiration;

    public S3CredentialsProvider() {}

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKeyPrefix() {
        return objectKeyPrefix;
    }

    public void updateCredentials(JSONObject jsonData) throws ParseException, JSONException {
        // 'Z' is a literal here, so the text is taken as UTC only because of the time zone set
        // next.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Every key is required; a missing one throws JSONException. Fields already assigned
        // before the failing key keep their new values.
        accessKeyId = jsonData.getString("access_key_id");
        secretAccessKey = jsonData.getString("secret_access_key");
        sessionToken = jsonData.getString("session_token");
        region = jsonData.getString("aws_region");
        bucketName = jsonData.getString("bucket_name");
        objectKeyPrefix = jsonData.getString("object_key_prefix");
        expiration = dateFormat.parse(jsonData.getString("expiration"));

        Log.d("S3CredentialsProvider", "Credentials updated, expiration : " + expiration.toString());
    }

    /**
     * False before any update. For example, with expiration at 12:10:00 UTC the cutoff is
     * 12:05:00, so the credentials are valid at 12:04 and not at 12:06.
     */
    public boolean isValid() {
        if (expiration == null) {
            return false;
        }

        final long S3_CREDENTIAL_REFRESH_AHEAD_IN_SECONDS = 300L;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(expiration);
        calendar.add(Calendar.SECOND, (int) -S3_CREDENTIAL_REFRESH_AHEAD_IN_SECONDS);
        return calendar.getTime().after(new Date());
    }

    public long getSecondsUntilRefresh() {
        final long S3_CREDENTIAL_REFRESH_AHEAD_IN_SECONDS = 300L;
        final long S3_CREDENTIAL_MAX_REFRESH_INTERVAL_IN_SECONDS = 600L;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(expiration);
        calendar.add(Calendar.SECOND, (int) -S3_CREDENTIAL_REFRESH_AHEAD_IN_SECONDS);
        Date today = new Date();
        // Whole seconds from now until five minutes before expiration; the value is negative once
        // that point has passed. For example, an expiration 20 minutes away gives 1200 - 300 =
        // 900.
        long difference = (calendar.getTime().getTime() - today.getTime()) / 1000;

        return Math.min(difference, S3_CREDENTIAL_MAX_REFRESH_INTERVAL_IN_SECONDS * 1000);
    }

    public Region getRegion() {
        // Any region starting with "us-east", such as "us-east-1", maps to US_Standard; all
        // others, such as "eu-west-1", go through Region.fromValue.
        if(this.region.startsWith("us-east")){
            return Region.US_Standard;
        }
        return Region.fromValue(this.region);
    }

    @Override
    public AWSCredentials getCredentials() {
       // Builds a new credentials object from the current fields on each call, so it picks up any
       // later updateCredentials.
       return new BasicSessionCredentials(this.accessKeyId, this.secretAccessKey, this.sessionToken);
    }

    /**
     * No-op; credentials are set through updateCredentials.
     */
    @Override
    public void refresh() {}
}
