package com.seltavio.mailexpress.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets the program stores, with AES under a key made from a crux (a random value
 * stored beside the secrets) and the name of the value, and hashes passwords salted with the crux.
 */
public class CryptHelper {

    /**
     * 16 bytes serves as the crux length, the IV length and the AES key length (AES-128). The IV
     * must equal the AES block size of 16, so the value cannot change alone.
     */
    private static final int CRUX_LENGTH = 16;
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String crux;

    /**
     * Creates a helper with a new random crux.
     */
    public CryptHelper() {
        byte[] _bytes = new byte[CRUX_LENGTH];
        RANDOM.nextBytes(_bytes);
        // The crux is the 24-character Base64 text of 16 random bytes, and that text, not the
        // bytes, goes into the digests.
        this.crux = Base64.getEncoder().encodeToString(_bytes);
    }

    /**
     * Creates a helper with a stored crux.
     *
     * @param pCrux The crux, as {@link #getCrux()} gave it.
     */
    public CryptHelper(String pCrux) {
        this.crux = pCrux;
    }

    /**
     * @return The crux, to be stored beside what this helper encrypts or hashes.
     */
    public String getCrux() {
        return crux;
    }

    /**
     * Encrypts a value.
     *
     * @param pValue The plain value.
     * @param pName The value's name; decrypting needs the same name.
     * @return The encrypted value, in Base64.
     */
    public String encrypt(String pValue, String pName) {
        try {
            // A fresh IV per call makes equal values encrypt differently.
            byte[] _iv = new byte[CRUX_LENGTH];
            RANDOM.nextBytes(_iv);
            Cipher _cipher = Cipher.getInstance(CIPHER);
            _cipher.init(Cipher.ENCRYPT_MODE, key(pName), new IvParameterSpec(_iv));
            byte[] _encrypted = _cipher.doFinal(pValue.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by the ciphertext. For example, "abc" pads to 16
            // bytes, giving 32 bytes or 44 Base64 characters.
            byte[] _result = Arrays.copyOf(_iv, _iv.length + _encrypted.length);
            System.arraycopy(_encrypted, 0, _result, _iv.length, _encrypted.length);
            return Base64.getEncoder().encodeToString(_result);
        } catch (GeneralSecurityException pGSE) {
            throw new IllegalStateException("Failed to encrypt " + pName, pGSE);
        }
    }

    /**
     * Decrypts a value that {@link #encrypt(String, String)} gave under the same crux and name.
     *
     * @throws IllegalArgumentException If the value was not encrypted under this crux and name.
     */
    public String decrypt(String pEncrypted, String pName) {
        try {
            // Bad Base64, or input shorter than 16 bytes in IvParameterSpec, throws
            // IllegalArgumentException uncaught, which matches the documented exception.
            byte[] _bytes = Base64.getDecoder().decode(pEncrypted);
            Cipher _cipher = Cipher.getInstance(CIPHER);
            _cipher.init(Cipher.DECRYPT_MODE, key(pName), new IvParameterSpec(_bytes, 0, CRUX_LENGTH));
            return new String(_cipher.doFinal(_bytes, CRUX_LENGTH, _bytes.length - CRUX_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException pGSE) {
            throw new IllegalArgumentException("Failed to decrypt " + pName, pGSE);
        }
    }

    /**
     * Hashes a value with SHA-256, salted with the crux.
     *
     * @return The hash, in Base64.
     */
    public String hashString(String pValue) {
        // The crux text is prepended with no separator. Equal crux and value always give the same
        // hash, so hashes are compared by equality.
        return Base64.getEncoder().encodeToString(digest(crux + pValue));
    }

    private SecretKeySpec key(String pName) {
        // The key is the first 16 bytes of SHA-256 over crux, ':' and name. A different name gives
        // a different key, so decrypting under it fails or yields garbage.
        return new SecretKeySpec(Arrays.copyOf(digest(crux + ':' + pName), CRUX_LENGTH), "AES");
    }

    private static byte[] digest(String pValue) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(pValue.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException pGSE) {
            // Every Java platform must provide SHA-256, so this is not expected.
            throw new IllegalStateException(pGSE);
        }
    }
}
