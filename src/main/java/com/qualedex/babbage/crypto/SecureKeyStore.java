/*
 * Keeps secret keys in the "BabbageKeys" preferences, each encrypted with an RSA key pair
 * generated in the Android Key Store under a fixed alias. getMasterKey loads the key under
 * "MasterSecretKey" or, when there is none, generates a 256-bit AES key and saves it. loadKey
 * first checks LegacyKeyStore's preferences and, if the alias is there, migrates it: it decrypts
 * with the legacy AES scheme, saves it here, then deletes the legacy entry. Encryption and
 * decryption both go through getOrCreateKeyPair, which probes for encryption-required key
 * generation and records the outcome as bit flags. The instance from getInstance is a
 * LegacyKeyStore, whose overrides replace this RSA path.
 */
package com.qualedex.babbage.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyChain;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

/**
 * Stores keys in SharedPreferences, encrypted with an RSA key pair kept in the Android Key Store.
 */
public class SecureKeyStore {

    /**
     * Because the singleton is a LegacyKeyStore, getMasterKey called on it dispatches to that
     * subclass's AES-based saveKey and loadKey.
     */
    private static SecureKeyStore instance = new LegacyKeyStore();

    public static SecureKeyStore getInstance() {
        return instance;
    }

    SecureKeyStore() {
    }

    /**
     * Turns every checked failure into a RuntimeException, so callers in this class get an
     * exception, not a null key, when crypto fails.
     */
    protected synchronized void handleError(Exception e) {
        throw new RuntimeException(e);
    }

    public synchronized byte[] getMasterKey(Context c) {
        String masterKeyAlias = "MasterSecretKey";

        byte[] dbEncryptionKey = null;

        try {
            dbEncryptionKey = loadKey(c, masterKeyAlias);

            // A missing or empty key triggers generation, and the new key is saved before it is
            // returned, so the next call loads the same bytes.
            if (dbEncryptionKey == null || dbEncryptionKey.length == 0) {
                SecretKey secretKey = generateAesKey(32);
                dbEncryptionKey = secretKey.getEncoded();
                saveKey(c, masterKeyAlias, dbEncryptionKey);
            }
        } catch (GeneralSecurityException e) {
            handleError(e);
            dbEncryptionKey = null;
        }

        return dbEncryptionKey;
    }

    public void removeKey(Context context, String alias) {
        // Removes only from this instance's preference file; on a LegacyKeyStore that is the
        // legacy file.
        getPreferences(context).edit().remove(alias).apply();
    }

    public void saveKey(Context context, String alias, byte[] key) {
        try {
            byte[] encrypted = encryptData(context, key);

            SharedPreferences prefs = getPreferences(context);
            String encryptedBase64 = Base64.encodeToString(encrypted, Base64.NO_PADDING | Base64.NO_WRAP);

            prefs.edit().putString(alias, encryptedBase64).apply();
        } catch (GeneralSecurityException | IOException ex) {
            handleError(ex);
        }
    }

    public byte[] loadKey(Context context, String alias) {
        byte[] key = null;
        try {
            SharedPreferences prefs = getPreferences(context);
            LegacyKeyStore legacyKeyStore = new LegacyKeyStore();
            // A legacy entry takes priority over any copy here, because migrateKey overwrites this
            // store's entry with it.
            String oldEncryptedKey = legacyKeyStore.getPreferences(context).getString(alias, null);

            // Check for a legacy key, which lives in different preferences to the keys we retrieve after this.
            if (oldEncryptedKey != null && oldEncryptedKey.length() > 0) {
                key = migrateKey(context, legacyKeyStore, alias);
            } else {
                String encryptedKey = prefs.getString(alias, null);
                if (encryptedKey != null && encryptedKey.length() != 0) {
                    byte[] encrypted = Base64.decode(encryptedKey, Base64.NO_PADDING | Base64.NO_WRAP);
                    key = decryptData(context, encrypted);
                }
            }

        } catch (KeyMismatchException | GeneralSecurityException | IOException e) {
            handleError(e);
        }
        return key;
    }

    private byte[] migrateKey(Context context, LegacyKeyStore legacyKeyStore, String alias) {
        // If the legacy decrypt fails, handleError throws before anything is saved or removed, so
        // the legacy entry stays for a later attempt; saving comes before removal for the same
        // reason.
        byte[] decrypted = legacyKeyStore.loadKey(context, alias);

        // Save the key with this store so it can be retrieved next time.
        saveKey(context, alias, decrypted);

        // Remove the legacy copy so it is not migrated again.
        legacyKeyStore.getPreferences(context).edit().remove(alias).apply();
        return decrypted;
    }

    byte[] encryptData(Context context, byte[] dataToEncrypt) throws
            IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Each call may probe the Key Store and can replace the pair; see getOrCreateKeyPair.
        KeyPair keyPair = getOrCreateKeyPair(context);

        SecureRandom random = new SecureRandom();
        byte[] byteArray = new byte[16];
        random.nextBytes(byteArray);
        IvParameterSpec iv = new IvParameterSpec(byteArray);

        // The RSA cipher is initialised with the key alone; the 16 random bytes are only
        // prepended, giving the same prefix-plus-ciphertext layout that decryptData strips.
        byte[] encrypted = createCipher(keyPair.getPublic(), "RSA", CipherMode.ENCRYPT, byteArray).doFinal(dataToEncrypt);

        byte[] combined = new byte[iv.getIV().length + encrypted.length];
        System.arraycopy(iv.getIV(), 0, combined, 0, iv.getIV().length);
        System.arraycopy(encrypted, 0, combined, iv.getIV().length, encrypted.length);

        return combined;
    }

    byte[] decryptData(Context context, byte[] data) throws KeyMismatchException,
            IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        KeyPair keyPair = getOrCreateKeyPair(context);
        Key privateKey = keyPair.getPrivate();

        // If no public key is stored it is recorded now; a different stored key throws
        // KeyMismatchException, which loadKey passes to handleError.
        verifyPublicKey(context, keyPair);

        byte[] ivBytes = new byte[16]; //AES block size
        // A payload shorter than 16 bytes makes this copy throw ArrayIndexOutOfBoundsException,
        // which is not among the exceptions loadKey catches.
        System.arraycopy(data, 0, ivBytes, 0, ivBytes.length);
        IvParameterSpec iv = new IvParameterSpec(ivBytes);

        Cipher cipher = createCipher(privateKey, "RSA", CipherMode.DECRYPT, iv.getIV());

        byte[] withoutIv = new byte[data.length - iv.getIV().length];
        System.arraycopy(data, iv.getIV().length, withoutIv, 0, withoutIv.length);
        return cipher.doFinal(withoutIv);
    }

    private void verifyPublicKey(Context context, KeyPair keyPair) throws KeyMismatchException {
        SharedPreferences prefs = getPreferences(context);
        String storedPublicKey = prefs.getString("MasterKeyPairPublic", null);
        if (storedPublicKey == null || storedPublicKey.length() == 0) {
            prefs.edit().putString("MasterKeyPairPublic", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_PADDING | Base64.NO_WRAP)).apply();
        } else {
            String publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_PADDING | Base64.NO_WRAP);
            if (!publicKey.equals(storedPublicKey)) {
                throw new KeyMismatchException();
            }
        }
    }

    public class KeyMismatchException extends Exception {
    }

    private KeyPair getOrCreateKeyPair(Context context) throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException {

        KeyStore keyStore = getKeyStore();

        KeyPair rsaKeyPair;

        // Probe whether a key pair requiring encryption can be generated, using a throwaway alias.
        boolean hardwareBacked = true;
        // The probe creates and deletes a throwaway pair with encryption required. Any exception,
        // including one from deleteEntry, marks this call as not hardware-backed.
        try {
            String dummyAlias = "DummyQualedexNaga";
            // delete the dummy key if we already have one in the key store.
            keyStore.deleteEntry(dummyAlias);

            generateKeyPair(context, keyStore, dummyAlias, /*hardwareBacked*/ true);

            keyStore.deleteEntry(dummyAlias); // If no exception, remove the dummy key.
        }
        catch (Exception ex) {
            hardwareBacked = false;
        }

        String alias = "QualedexNaga";

        // An existing pair is reused when the stored strategy has bit 4 or the probe failed. The
        // default -1 has every bit set, so with no strategy stored the test passes. A pair saved
        // with strategy 9 (1|8), while the probe now succeeds, gives 9 & 4 = 0 and is replaced by
        // a new pair.
        if (keyStore.containsAlias(alias) &&
                ((getPreferences(context).getInt("KeyProtectionStrategy", -1) & 4) == 4 ||
                        !hardwareBacked)) {

            // Data was encrypted with this Keypair.
            rsaKeyPair = loadKeyPair(keyStore, alias);

            storeProtectionStrategy(context, hardwareBacked);
        } else {
            rsaKeyPair = generateKeyPair(context, keyStore, alias, hardwareBacked);

            storeProtectionStrategy(context, hardwareBacked);
            // The new public key is stored at once so that verifyPublicKey accepts this pair on
            // the next decrypt.
            getPreferences(context).edit().putString("MasterKeyPairPublic", Base64.encodeToString(rsaKeyPair.getPublic().getEncoded(), Base64.NO_PADDING | Base64.NO_WRAP)).apply();
        }
        return rsaKeyPair;
    }

    enum CipherMode {
        ENCRYPT,
        DECRYPT
    }

    private KeyStore getKeyStore() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    private KeyPair loadKeyPair(KeyStore keyStore, String alias) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
        // The public key is read from the self-signed certificate that the Key Store keeps with
        // the private key entry.
        RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
        return new KeyPair(publicKey, privateKey);
    }

    @TargetApi(18)
    private KeyPair generateKeyPair(Context context, KeyStore keyStore, String alias, boolean hardwareBacked) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator generator = null;
        // Generate a key pair for encryption
        final Calendar start = Calendar.getInstance();
        final Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 10);

            KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, "ExampleOrgUnit")))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime());


            // Encryption is required only when the probe showed such a pair can be generated, so
            // the real generation does not repeat a failure the probe already hit.
            if (hardwareBacked) {
                builder.setEncryptionRequired();
            }

            KeyPairGeneratorSpec spec = builder.build();

            generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            return generator.generateKeyPair();
    }

    private void storeProtectionStrategy(Context context, boolean isHardwareBacked) {
        // Example: with a successful probe on a device where RSA is a bound algorithm, 1|4|8 = 13
        // is stored; with neither, 1 is stored.
        int strategy = buildStrategy(false /*isSoftwareBacked*/, isRsaBound(), isHardwareBacked);

        getPreferences(context).edit().putInt("KeyProtectionStrategy", strategy).apply();
    }

    SecretKey generateAesKey(int lengthBytes) throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();

        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // The key is always 256 bits, 32 bytes, drawn from the KeyGenerator with a fresh
        // SecureRandom.
        keyGen.init(256, secureRandom);
        return keyGen.generateKey();
    }

    Cipher createCipher(Key key, String algorithmName, CipherMode mode, byte[] ivBytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {

        Cipher cipher = null;

        // Only "RSA" and "AES" are handled, and any other name returns null. RSA uses PKCS#1
        // padding from the AndroidOpenSSL provider and does not use ivBytes; AES uses CBC with
        // PKCS5 padding and needs the same 16-byte IV in both directions.
        if (algorithmName.equals("RSA")) {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");

            if (mode == CipherMode.ENCRYPT) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
        } else if (algorithmName.equals("AES")) {
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            if (mode == CipherMode.ENCRYPT) {
                cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
            }
        }

        return cipher;
    }


    /**
     * LegacyKeyStore overrides this, so every preference access here (keys, strategy, stored
     * public key) goes to the file of the runtime class.
     */
    protected SharedPreferences getPreferences(Context c) {
        return c.getSharedPreferences("BabbageKeys", Context.MODE_PRIVATE);
    }

    // Builds the key protection strategy bit flags that are persisted in the preferences.
    protected static int buildStrategy(boolean isSoftwareBacked, boolean isRsaBound,
                                       boolean isHardwareBacked) {
        // Bit 1 is always set, so a stored strategy is never 0; bits 2, 4 and 8 mark
        // software-backed, hardware-backed and RSA-bound.
        int flags = 1;
        if (isSoftwareBacked) {
            flags |= 2;
        }
        if (isHardwareBacked) {
            flags |= 4;
        }
        if (isRsaBound) {
            flags |= 8;
        }
        return flags;
    }

    @TargetApi(18)
    private static boolean isRsaBound() {
        // Asks KeyChain whether RSA private keys are bound to this device; the answer sets bit 8
        // of the strategy.
        return KeyChain.isBoundKeyAlgorithm("RSA");
    }


}
