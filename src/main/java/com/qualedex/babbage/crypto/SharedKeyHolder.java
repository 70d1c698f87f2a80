package com.qualedex.babbage.crypto;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the shared AES key set during library initialisation.
 */
public class SharedKeyHolder {
    private static SecretKey key;

    /**
     * Null or empty bytes clear the key. Any other bytes are wrapped as an AES key without a
     * length check.
     */
    public static void setKey(byte[] keyBytes) {
        if (keyBytes == null || keyBytes.length == 0) {
            key = null;
        } else {
            key = new SecretKeySpec(keyBytes, "AES");
        }
    }
}
