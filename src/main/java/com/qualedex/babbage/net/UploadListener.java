/*
 * Callbacks reporting the outcome of a single envelope upload, keyed by envelope ID.
 */
package com.qualedex.babbage.net;

interface UploadListener {
    void onUploadSuccess(long envelopeId, String responseBody);
    void onUploadFailure(long envelopeId, String responseBody);
}
