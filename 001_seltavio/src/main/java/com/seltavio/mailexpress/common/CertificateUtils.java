package com.seltavio.mailexpress.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads X.509 certificates and PKCS#8 private keys from PEM files.
 */
public final class CertificateUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateUtils.class);
    /**
     * Only the first key block is found. Traditional "RSA PRIVATE KEY" files do not match. Group 1
     * alone decides whether the key is encrypted; the END label is not checked against it. The
     * body stops at the first '-', which Base64 never contains.
     */
    private static final Pattern PEM_KEY =
            Pattern.compile("-----BEGIN (ENCRYPTED )?PRIVATE KEY-----([^-]*)-----END (ENCRYPTED )?PRIVATE KEY-----");
    /**
     * This is the order in which key factories are tried; the first to accept the encoding wins.
     */
    private static final String[] KEY_ALGORITHMS = {"RSA", "EC", "DSA"};

    private CertificateUtils() {
    }

    /**
     * Reads a PKCS#8 private key from a PEM file, plain ("PRIVATE KEY") or password-protected
     * ("ENCRYPTED PRIVATE KEY").
     *
     * @param pPath The PEM file.
     * @param pPassword The key's password, or null for a plain key.
     * @return The key, with its public key when it can be derived from it (RSA); null on failure.
     */
    public static KeyPair readPrivateKey(String pPath, String pPassword) {
        try {
            // Non-ASCII bytes decode to replacement characters, which only matters outside the key
            // block.
            String _pem = new String(Files.readAllBytes(Paths.get(pPath)), StandardCharsets.US_ASCII);
            Matcher _matcher = PEM_KEY.matcher(_pem);
            if (!_matcher.find()) {
                LOGGER.error("No PKCS#8 private key in \"" + pPath + "\".");
                return null;
            }
            // The MIME decoder skips the line breaks inside the body.
            byte[] _der = Base64.getMimeDecoder().decode(_matcher.group(2).trim());
            PKCS8EncodedKeySpec _spec;
            if (_matcher.group(1) == null) {
                _spec = new PKCS8EncodedKeySpec(_der);
            }
            else {
                if (pPassword == null) {
                    LOGGER.error("The private key in \"" + pPath + "\" is encrypted and no password is set.");
                    return null;
                }
                _spec = decrypt(new EncryptedPrivateKeyInfo(_der), pPassword);
            }
            PrivateKey _key = toPrivateKey(_spec);
            PublicKey _public = null;
            // Only RSA CRT keys yield a public key. EC and DSA keys give a KeyPair whose public
            // key is null, so callers must not rely on getPublic.
            if (_key instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey _rsa = (RSAPrivateCrtKey) _key;
                _public = KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(_rsa.getModulus(), _rsa.getPublicExponent()));
            }
            return new KeyPair(_public, _key);
        } catch (IOException | GeneralSecurityException e) {
            LOGGER.error("Failed to read the private key from \"" + pPath + "\".", e);
            return null;
        }
    }

    /**
     * Reads the first certificate of a PEM (or DER) file.
     *
     * @param pPath The file.
     * @param pLogError Whether a failure is logged as an error.
     * @return The certificate, or null on failure.
     */
    public static Certificate readCertificateFromFile(String pPath, boolean pLogError) {
        try (InputStream _in = new FileInputStream(pPath)) {
            // generateCertificate accepts a Base64 block with PEM headers or DER, and returns the
            // first certificate.
            return CertificateFactory.getInstance("X.509").generateCertificate(_in);
        } catch (IOException | GeneralSecurityException e) {
            if (pLogError) {
                LOGGER.error("Failed to read the certificate from \"" + pPath + "\".", e);
            }
            return null;
        }
    }

    /**
     * Reads every certificate of a PEM file, in file order.
     *
     * @param pPath The file.
     * @param pChain Receives the certificates.
     * @return True on success.
     */
    public static boolean readCertificateChain(String pPath, List<Certificate> pChain) {
        try (InputStream _in = new FileInputStream(pPath)) {
            // addAll runs only after every certificate has been parsed, so on failure pChain is
            // left unchanged.
            pChain.addAll(CertificateFactory.getInstance("X.509").generateCertificates(_in));
            return true;
        } catch (IOException | GeneralSecurityException e) {
            LOGGER.error("Failed to read the certificate chain from \"" + pPath + "\".", e);
            return false;
        }
    }

    /**
     * Checks that a private key belongs to a certificate: data signed with the key must verify
     * with the certificate's public key.
     *
     * @param pKeyPair The key.
     * @param pCertificate The certificate.
     * @return True if they match.
     */
    public static boolean verify(KeyPair pKeyPair, Certificate pCertificate) {
        PublicKey _public = pCertificate.getPublicKey();
        // Keys of different algorithms, for example an EC key with an RSA certificate, cannot
        // match and are rejected without signing.
        if (!_public.getAlgorithm().equals(pKeyPair.getPrivate().getAlgorithm())) {
            return false;
        }
        try {
            // "RSA" gives SHA256withRSA, "EC" gives SHA256withECDSA, and "DSA" gives
            // SHA256withDSA.
            String _algorithm = "SHA256with" + ("EC".equals(_public.getAlgorithm()) ? "ECDSA" : _public.getAlgorithm());
            // Fresh random data is signed on each call, so a match depends only on the key pair.
            byte[] _data = new byte[32];
            new SecureRandom().nextBytes(_data);
            Signature _signer = Signature.getInstance(_algorithm);
            _signer.initSign(pKeyPair.getPrivate());
            _signer.update(_data);
            byte[] _signature = _signer.sign();
            Signature _verifier = Signature.getInstance(_algorithm);
            _verifier.initVerify(_public);
            _verifier.update(_data);
            return _verifier.verify(_signature);
        } catch (GeneralSecurityException e) {
            // A failure is logged at debug level only; callers just see false.
            LOGGER.debug("Key and certificate could not be verified.", e);
            return false;
        }
    }

    /**
     * Decrypts an encrypted PKCS#8 key; PBES2 keys (openssl's default) name their cipher in
     * their parameters.
     */
    private static PKCS8EncodedKeySpec decrypt(EncryptedPrivateKeyInfo pInfo, String pPassword)
            throws GeneralSecurityException {
        String _algorithm = pInfo.getAlgName();
        // Depending on the provider, getAlgName returns the PBES2 name or its object identifier.
        if ("PBES2".equals(_algorithm) || "1.2.840.113549.1.5.13".equals(_algorithm)) {
            // For PBES2 the name does not say which cipher is used. The string form of the
            // parameters names both the transformation and the key factory.
            _algorithm = pInfo.getAlgParameters().toString();
        }
        Cipher _cipher = Cipher.getInstance(_algorithm);
        // The same parameters supply the salt and iteration count to the cipher.
        _cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance(_algorithm).generateSecret(new PBEKeySpec(pPassword.toCharArray())),
                pInfo.getAlgParameters());
        // A wrong password surfaces here as a GeneralSecurityException, so readPrivateKey logs it
        // and returns null.
        return pInfo.getKeySpec(_cipher);
    }

    private static PrivateKey toPrivateKey(PKCS8EncodedKeySpec pSpec) throws GeneralSecurityException {
        // A factory that rejects the encoding throws, and that exception is discarded so the next
        // algorithm can be tried.
        for (String _algorithm : KEY_ALGORITHMS) {
            try {
                return KeyFactory.getInstance(_algorithm).generatePrivate(pSpec);
            } catch (GeneralSecurityException e) {
                // try the next algorithm
            }
        }
        // This is reached only after all of KEY_ALGORITHMS have rejected the key.
        throw new GeneralSecurityException("Unsupported private key algorithm");
    }
}
