/*
 * Uploads one envelope's file to S3 through the AWS transfer utility and later reports the
 * outcome, keyed by envelope ID, to an UploadListener. It builds a client from the given
 * credentials and their region. It tags the object with AES-256 server-side encryption, an avro
 * content type and the envelope's MD5, and stores it under the credentials' key prefix plus the
 * envelope's file UUID. The method returns once the transfer starts, and the result arrives later
 * through the transfer listener.
 */
package com.qualedex.babbage.net;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.qualedex.babbage.Babbage;
import com.qualedex.babbage.model.SubjectDataEnvelope;

import java.io.File;

public class S3Uploader {

    public void upload(final SubjectDataEnvelope envelope, S3CredentialsProvider credentials, final UploadListener listener) {
        // Read once here so the callbacks can report the ID after upload() has returned.
        final long envelopeId = envelope.getID();

        AmazonS3 s3Client = new AmazonS3Client(credentials);
        s3Client.setRegion(credentials.getRegion().toAWSRegion());
        // Set after the region, which resets it: the local environment's server stands in for S3.
        if (Babbage.getEnvironment() == Client.Environment.LOCALHOST) {
            s3Client.setEndpoint("http://" + ImedidataApi.hostFor(Client.Environment.LOCALHOST, ImedidataApi.Service.EPRO));
        }
        TransferUtility transferUtility = new TransferUtility(s3Client, Babbage.getApplication());

        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        objectMetadata.setContentType("avro/binary");
        objectMetadata.setContentMD5(envelope.getContentMD5());

        // For example, prefix "p1" and file UUID "u1" give the key "p1/u1".
        String uploadKey = credentials.getObjectKeyPrefix() + "/" + envelope.getFileUUID();
        TransferObserver transferObserver = transferUtility.upload(credentials.getBucketName(), uploadKey, new File(envelope.getFilePath()), objectMetadata);
        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED reports success, with an empty body; other state changes report
                // nothing.
                if (state == TransferState.COMPLETED) {
                    listener.onUploadSuccess(envelopeId, "");
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {}

            @Override
            public void onError(int id, Exception ex) {
                // The exception message stands in for the response body and can be null.
                listener.onUploadFailure(envelopeId, ex.getMessage());
            }
        });
    }

}
