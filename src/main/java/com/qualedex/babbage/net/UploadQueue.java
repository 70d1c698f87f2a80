package com.qualedex.babbage.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualedex.babbage.model.Datastore;
import com.qualedex.babbage.model.DatastoreFactory;
import com.qualedex.babbage.model.Subject;
import com.qualedex.babbage.model.SubjectDataEnvelope;
import com.qualedex.babbage.model.internal.Provider;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

/**
 * Serialises uploads for one subject. At most one envelope is in flight and at most one
 * credentials request runs at a time. Envelopes leave the queue only after a successful upload.
 */
public class UploadQueue implements UploadListener {

    /**
     * Base for the retry backoff. Each retry waits between this and twice this many seconds.
     */
    public static int retryDelaySeconds = 10;

    /**
     * This Provider should be set to return a singleton instance,
     * otherwise serial uploads within the same process will not be enforced.
     */
    public static Provider<UploadQueue> factory = createFactory();
    /**
     * Keyed by subject UUID. Entries are never removed, so a queue lives as long as the process.
     */
    private static Hashtable<String, UploadQueue> instances = new Hashtable<>();

    private S3Uploader uploader;
    private S3CredentialsProvider credentials;
    private final String subjectUuid;
    private final long subjectId;
    private boolean waitingForCredentials;
    private ArrayDeque<Long> pendingEnvelopeIds = new ArrayDeque<>();
    private boolean uploading = false;

    public static Provider<UploadQueue> createFactory() {
        return new Provider<UploadQueue>() {
            @Override
            public UploadQueue get(Object... params) {
                return create(params);
            }

            public UploadQueue create(Object... params) {
                // We expect it to set up to return a singleton, use the SubjectUUID as the context
                SubjectDataEnvelope envelope = (SubjectDataEnvelope) params[0];
                String uuid = envelope.getSubject().getUUID();
                // This check-then-put is atomic only while callers hold the class lock, as
                // getInstance does.
                if (!instances.containsKey(uuid)) {
                    // The subject ID comes from whichever envelope first creates the queue for
                    // this UUID.
                    UploadQueue queue = new UploadQueue(envelope.getSubject().getID(), uuid);
                    instances.put(uuid, queue);
                }
                return instances.get(uuid);
            }
        };
    }

    /**
     * Get the {@code UploadQueue} instance for the given {@code SubjectDataEnvelope}.
     * Instances are singletons per subject and process.
     * @param envelope Envelope to get instance for.
     * @return The relevant instance.
     */
    synchronized public static UploadQueue getInstance(SubjectDataEnvelope envelope) {
        return factory.get(envelope);
    }

    private UploadQueue(long subjectId, String subjectUuid) {
        this.subjectId = subjectId;
        this.subjectUuid = subjectUuid;
        this.uploader = new S3Uploader();
    }

    /**
     * Add a {@code SubjectDataEnvelope} to the upload queue for this subject.
     * The envelope will be uploaded when credentials are next available
     * for this subject, otherwise the credentials will be requested.
     * @param envelope Envelope to queue for upload.
     */
    synchronized public void enqueue(SubjectDataEnvelope envelope) {
        // Deduplicated by envelope ID, so running enqueueCollected again does not queue the same
        // envelope twice. The check is linear in the queue length.
        if (!pendingEnvelopeIds.contains(envelope.getID())) {
            pendingEnvelopeIds.add(envelope.getID());
            processQueue();
        }
    }

    /**
     * Add all currently collected {@code SubjectDataEnvelopes} to their respective upload queues.
     */
    public static void enqueueCollected() {
        Datastore datastore = DatastoreFactory.create();
        for (SubjectDataEnvelope envelope : datastore.getCollectedData()) {
            getInstance(envelope).enqueue(envelope);
        }
        datastore.dispose();
    }

    @Override
    synchronized public void onUploadSuccess(long envelopeId, String responseBody) {
        // Cleared first so that the processQueue call below can start the next envelope.
        uploading = false;
        Datastore datastore = DatastoreFactory.create();
        SubjectDataEnvelope envelope = datastore.getEnvelope(envelopeId);
        Log.d("S3UploadQueue", "Subject data upload completed for : " + envelope.getSubject().getUUID());
        envelope.logLastUploadAttempt(true, new Date(), responseBody);
        envelope.deleteFile();
        datastore.dispose();
        // Now remove it and carry on
        pendingEnvelopeIds.remove(envelopeId);
        processQueue();
    }

    @Override
    synchronized public void onUploadFailure(long envelopeId, String responseBody) {
        // The envelope stays at the head, so the retry sends the same one again and later
        // envelopes wait behind it.
        uploading = false;
        Datastore datastore = DatastoreFactory.create();
        SubjectDataEnvelope envelope = datastore.getEnvelope(envelopeId);
        Log.d("S3UploadQueue", "Subject data upload failed for : " + envelope.getSubject().getUUID() + " with error: " + responseBody);
        envelope.logLastUploadAttempt(false, new Date(), responseBody);
        datastore.dispose();
        scheduleRetry();
    }

    synchronized private void processQueue() {
        // Check if there is already something in the queue being uploaded or covered by queue
        if (uploading || waitingForCredentials || pendingEnvelopeIds.isEmpty()) {
            return;
        }

        // Check to see if the credentials work and go then
        if (credentials == null || !credentials.isValid()) {
            // If invalid, request credentials
            waitingForCredentials = true;
            requestCredentials();
            return;
        }
        // Log the uuid in question for debugging purposes
        uploading = true;
        Datastore datastore = DatastoreFactory.create();
        // Always takes the oldest pending envelope, so uploads keep enqueue order.
        SubjectDataEnvelope envelope = datastore.getEnvelope(pendingEnvelopeIds.getFirst());
        Log.d("S3UploadQueue", "Valid credentials for subject : " + envelope.getSubject().getUUID() + " expire in " + credentials.getSecondsUntilRefresh() + " seconds.");
        Log.d("S3UploadQueue", "Initiating envelope send for subject : " + envelope.getSubject().getUUID());
        uploader.upload(envelope, credentials, this);
        datastore.dispose();
    }

    /**
     * Called from the credentials thread. The lock orders it against processQueue.
     */
    synchronized private void onCredentialsError() {
        waitingForCredentials = false;
        scheduleRetry();
    }

    synchronized private void onCredentialsReceived(S3CredentialsProvider credentials) {
        waitingForCredentials = false;
        this.credentials = credentials;
        processQueue();
    }

    /**
     * With the default of 10, nextInt(11) yields 0 to 10, giving 10000 to 20000 ms. The jitter
     * spreads out retries from different subjects' queues.
     */
    private int nextRetryDelay() {
        // Random delay of one to two times retryDelaySeconds, in milliseconds
        return (retryDelaySeconds + new Random().nextInt(retryDelaySeconds + 1)) * 1000;
    }

    /**
     * processQueue runs later on the main thread. The caller has already cleared its flag, so the
     * retry can proceed.
     */
    private void scheduleRetry() {
        int retryDelayMs = nextRetryDelay();
        Log.d("S3UploadQueue", "Subject data upload queue for subject: " + subjectUuid + " paused, will resume in " + retryDelayMs + " ms.");
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        };
        handler.postDelayed(retryRunnable, retryDelayMs);
    }

    // Note Android's forbidden from performing HTTP operations on the main thread. Hence a new one.
    private void requestCredentials() {
        Log.d("S3UploadQueue", "Requesting credentials for subject: " + subjectUuid);
        // This thread calls back into synchronized methods, so it blocks until the current holder
        // releases the lock. On success or ApiException, waitingForCredentials is cleared. The
        // datastore is disposed either way.
        Thread newThread = new Thread() {
            @Override
            public void run() {
                Datastore datastore = DatastoreFactory.create();
                Subject subject = datastore.getSubject(subjectId);
                ClientFactory factory = ClientFactory.getInstance();
                Client client = factory.getClient(Client.ClientType.NETWORK);
                try {
                    S3CredentialsProvider newCredentials = client.getSubjectDetails(subject);
                    Log.d("S3UploadQueue", "New credentials received for subject: " + subject.getUUID());
                    onCredentialsReceived(newCredentials);
                } catch (ApiException e) {
                    Log.d("S3UploadQueue", "Error refreshing credentials: " + e.getLocalizedMessage() + " for subject: " + subject.getUUID());
                    onCredentialsError();
                } finally {
                    datastore.dispose();
                }
            }
        };
        newThread.start();
    }

}
