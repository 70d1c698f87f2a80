/*
 * Keeps keys in the "BabbageKeysPre18" preferences. Each key is AES-CBC encrypted under a 32-byte
 * key derived from a random 128-byte super key stored in the same file. saveKey and loadKey
 * override the RSA path of SecureKeyStore and run through encryptData and decryptData. Those get
 * the AES key from getAesKey, whose first call derives it with deriveAesKey, creating the super
 * key if needed. SecureKeyStore.loadKey also builds an instance of this class to read legacy
 * entries, then deletes them once they are migrated.
 */
package com.qualedex.babbage.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class LegacyKeyStore extends SecureKeyStore
{
    /**
     * Static, so the key is derived once per process and shared by every instance, including the
     * throwaway ones SecureKeyStore creates during migration.
     */
    private static SecretKey cachedAesKey = null;

    @Override
    public void saveKey(Context context, String alias, byte[] key) {
        try {
            byte[] encrypted = encryptData(context, key);

            SharedPreferences prefs = getPreferences(context);
            // Flags 1|2 give strategy 3, marking the key as software-protected; it is written to
            // this class's preference file.
            int strategy = SecureKeyStore.buildStrategy(true, false, false);
            String encryptedBase64 = Base64.encodeToString(encrypted, Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString(alias, encryptedBase64).putInt("KeyProtectionStrategy", strategy).apply();
        } catch (GeneralSecurityException e) {
            handleError(e);
        }
    }

    @Override
    public byte[] loadKey(Context context, String alias) {
        byte[] key = null;
        try {
            SharedPreferences prefs = getPreferences(context);
            String encryptedKey = prefs.getString(alias, null);
            // A missing or empty entry returns null, which getMasterKey takes as the cue to
            // generate and save a new key.
            if (encryptedKey != null && encryptedKey.length() != 0) {
                byte[] encrypted = Base64.decode(encryptedKey, Base64.NO_PADDING | Base64.NO_WRAP);
                key = decryptData(context, encrypted);
            }
        } catch (GeneralSecurityException e) {
            // The inherited handleError throws a RuntimeException, so a decryption failure
            // surfaces as an exception rather than a null key.
            handleError(e);
        }
        return key;
    }

    @Override
    byte[] encryptData(Context context, byte[] dataToEncrypt) throws
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom random = new SecureRandom();
        byte[] byteArray = new byte[16];
        random.nextBytes(byteArray);
        IvParameterSpec iv = new IvParameterSpec(byteArray);
        // Stored layout is the 16-byte IV followed by the ciphertext; a 32-byte key pads to 48
        // bytes under PKCS5, so 64 bytes are stored before Base64.
        byte[] encrypted = createCipher(getAesKey(context), "AES", SecureKeyStore.CipherMode.ENCRYPT, iv.getIV()).doFinal(dataToEncrypt);
        byte[] combined = new byte[iv.getIV().length + encrypted.length];
        System.arraycopy(iv.getIV(), 0, combined, 0, iv.getIV().length);
        System.arraycopy(encrypted, 0, combined, iv.getIV().length, encrypted.length);
        return combined;
    }

    @Override
    byte[] decryptData(Context context, byte[] data) throws
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] ivBytes = new byte[16]; //AES block size
        // Input shorter than 16 bytes makes arraycopy throw ArrayIndexOutOfBoundsException, which
        // loadKey does not catch because it is not a GeneralSecurityException.
        System.arraycopy(data, 0, ivBytes, 0, ivBytes.length);
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        Cipher cipher = createCipher(getAesKey(context), "AES", SecureKeyStore.CipherMode.DECRYPT, iv.getIV());
        byte[] withoutIv = new byte[data.length - iv.getIV().length];
        System.arraycopy(data, iv.getIV().length, withoutIv, 0, withoutIv.length);
        return cipher.doFinal(withoutIv);
    }

    @Override
    protected SharedPreferences getPreferences(Context c) {
        return c.getSharedPreferences("BabbageKeysPre18", Context.MODE_PRIVATE);
    }

    private synchronized SecretKey getAesKey(Context context) {
        if (cachedAesKey == null) {
            byte[] pre18SuperKey = deriveAesKey(context);
            cachedAesKey = new SecretKeySpec(pre18SuperKey, "AES");
        }
        return cachedAesKey;
    }

    // Derives the 32-byte AES key from the stored (or newly created) 128-byte super key.
    synchronized byte[] deriveAesKey(Context context) {
        SharedPreferences prefs = getPreferences(context);

        String pre18BabbageSuperKeyBase64 = prefs.getString("Pre18SuperKey", null);
        byte[] pre18BabbageSuperKey;

        // No stored super key means first use: a new one is generated and persisted before the
        // derivation below runs.
        if (pre18BabbageSuperKeyBase64 == null || pre18BabbageSuperKeyBase64.length() == 0) {
            pre18BabbageSuperKey = createSuperKey(prefs);
        } else {
            pre18BabbageSuperKey = Base64.decode(pre18BabbageSuperKeyBase64, Base64.NO_PADDING | Base64.NO_WRAP);
        }

        // Folds the decoded copy in place, so byte i of the first half becomes s[i]^s[64+i]; the
        // stored string keeps the original bytes, and every call derives the same key.
        xorRegions(pre18BabbageSuperKey, pre18BabbageSuperKey, 0, 64, 64);

        byte[] aesKey = new byte[32];
        // aesKey[i] = s'[i]^s'[32+i]; for example aesKey[0] = s[0]^s[32]^s[64]^s[96], so each of
        // the 128 super-key bytes feeds exactly one key byte.
        xorRegions(aesKey, pre18BabbageSuperKey, 0, 32, 32);

        return aesKey;
    }


    private synchronized byte[] createSuperKey(SharedPreferences prefs) {
        byte[] bytesArray = new byte[128];
        SecureRandom random = new SecureRandom();
        random.nextBytes(bytesArray);
        // The array is encoded before deriveAesKey folds it, so the preferences hold the unfolded
        // 128 bytes.
        prefs.edit().putString("Pre18SuperKey", Base64.encodeToString(bytesArray, Base64.NO_PADDING | Base64.NO_WRAP)).apply();
        return bytesArray;
    }

    private void xorRegions(byte[] dest, byte[] source, int srcOffset, int xorOffset, int xorLength) {
        // Rejects a region past the end of source, overlapping source and xor ranges, or a dest
        // shorter than xorLength; the 0/64 and 0/32 folds pass all three checks.
        if (srcOffset + xorLength - 1 > source.length || xorOffset + xorLength - 1 > source.length) {
            throw new RuntimeException("parameters not correct");
        } else if ((srcOffset < xorOffset && srcOffset + xorLength - 1 > xorOffset)
                || (xorOffset < srcOffset && xorOffset + xorLength - 1 > srcOffset)) {
            throw new RuntimeException("xor regions cannot overlap with each other");
        } else if (dest.length < xorLength) {
            throw new RuntimeException("dest not big enough");
        }

        for (int i = 0; i < xorLength; i++) {
            // In-place use works because dest[i] overwrites source[srcOffset+i] only after reading
            // it, while the xor region is never written.
            dest[i] = (byte) (source[srcOffset + i] ^ source[xorOffset + i]);
        }
    }
}
