/*
 * Generates certificates and keys with the openssl command line in a temporary folder and passes
 * them to KeyStoreUtils.updateCertificates. Each test then reloads the JKS keystore and checks the
 * key and chain stored under alias tomcat. The first test covers a plain and a password-protected
 * PKCS#8 key, with and without a chain file. The second covers a key that cannot be decrypted and
 * a key that belongs to a different certificate. The package-private openssl helper is also used
 * by the end-to-end test.
 */
package com.seltavio.protocolhandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The handler's keystore is updated from PEM files made with openssl, and left alone when the key
 * cannot be read.
 */
public class KeyStoreUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keystoreTakesThePemKeyPlainOrEncryptedWithItsCertificateAndChain() throws Exception {
        String _cert = pemCertificateAndKey("cert.pem", "key.pem");
        openssl("pkcs8", "-topk8", "-in", path("key.pem"), "-out", path("encrypted.pem"), "-passout", "pass:secret");
        String _keystore = path("dmz.keystore");

        // The certificate file is also given as the chain file, so the stored chain holds it
        // twice.
        assertTrue(KeyStoreUtils.updateCertificates(_keystore, "changeit", "JKS", "tomcat", _cert, path("key.pem"),
                null, _cert));
        KeyStore _store = load(_keystore);
        Certificate[] _chain = _store.getCertificateChain("tomcat");
        assertEquals("the certificate, then the chain file's", 2, _chain.length);
        assertEquals(_chain[0], _chain[1]);

        // The encrypted key with its password, and an empty chain name. The chain shrinks to the
        // certificate alone, and the stored key bytes stay those of the same key.
        assertTrue(KeyStoreUtils.updateCertificates(_keystore, "changeit", "JKS", "tomcat", _cert,
                path("encrypted.pem"), "secret", ""));
        KeyStore _updated = load(_keystore);
        assertEquals(1, _updated.getCertificateChain("tomcat").length);
        assertArrayEquals(_store.getKey("tomcat", "changeit".toCharArray()).getEncoded(),
                _updated.getKey("tomcat", "changeit".toCharArray()).getEncoded());
    }

    @Test
    public void aKeyThatCannotBeReadLeavesTheKeystoreAsItWasOneThatDoesNotMatchIsStillStored() throws Exception {
        String _cert = pemCertificateAndKey("cert.pem", "key.pem");
        pemCertificateAndKey("other.pem", "otherkey.pem");
        openssl("pkcs8", "-topk8", "-in", path("key.pem"), "-out", path("encrypted.pem"), "-passout", "pass:secret");
        String _keystore = path("dmz.keystore");
        assertTrue(KeyStoreUtils.updateCertificates(_keystore, "changeit", "JKS", "tomcat", _cert, path("key.pem"),
                null, null));
        // Byte snapshot of the keystore, taken before the call that must fail.
        byte[] _before = Files.readAllBytes(new File(_keystore).toPath());

        // A wrong password makes the call return false and leaves the file byte for byte as it
        // was.
        assertFalse(KeyStoreUtils.updateCertificates(_keystore, "changeit", "JKS", "tomcat", _cert,
                path("encrypted.pem"), "wrong", null));
        assertArrayEquals(_before, Files.readAllBytes(new File(_keystore).toPath()));

        // otherkey.pem does not belong to the certificate, yet the call returns true and stores
        // it.
        assertTrue(KeyStoreUtils.updateCertificates(_keystore, "changeit", "JKS", "tomcat", _cert,
                path("otherkey.pem"), null, null));
        // Removing the PEM armor lines and all whitespace leaves the base64 body. Decoded, it must
        // equal the stored key's encoding, that is, the unencrypted PKCS#8 bytes.
        String _otherKey = new String(Files.readAllBytes(new File(path("otherkey.pem")).toPath()), "US-ASCII")
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        assertArrayEquals(Base64.getDecoder().decode(_otherKey),
                load(_keystore).getKey("tomcat", "changeit".toCharArray()).getEncoded());
    }

    /**
     * Makes a self-signed certificate and its unencrypted PKCS#8 key, as the README does.
     */
    private String pemCertificateAndKey(String pCert, String pKey) throws Exception {
        openssl("req", "-x509", "-newkey", "rsa:2048", "-noenc", "-days", "1", "-subj", "/CN=localhost",
                "-keyout", path(pKey), "-out", path(pCert));
        return path(pCert);
    }

    private String path(String pName) {
        return new File(folder.getRoot(), pName).getPath();
    }

    /**
     * Runs openssl with pArgs, merging stderr into stdout and sending both to this JVM's output.
     * It fails with the subcommand's name unless the exit status is 0, and it needs openssl on the
     * PATH.
     */
    static void openssl(String... pArgs) throws Exception {
        String[] _command = new String[pArgs.length + 1];
        _command[0] = "openssl";
        System.arraycopy(pArgs, 0, _command, 1, pArgs.length);
        Process _process = new ProcessBuilder(_command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        assertEquals("openssl " + pArgs[0], 0, _process.waitFor());
    }

    /**
     * Uses the store password that every updateCertificates call in this class passes.
     */
    private static KeyStore load(String pPath) throws Exception {
        KeyStore _store = KeyStore.getInstance("JKS");
        try (InputStream _in = new FileInputStream(pPath)) {
            _store.load(_in, "changeit".toCharArray());
        }
        return _store;
    }
}
