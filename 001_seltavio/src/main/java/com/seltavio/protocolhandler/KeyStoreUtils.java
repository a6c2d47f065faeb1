package com.seltavio.protocolhandler;

import com.seltavio.mailexpress.common.CertificateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to manage certificates in a KeyStore.
 */
public final class KeyStoreUtils
{
   private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreUtils.class);

   private KeyStoreUtils()
   {
   }

   
   /**
    * Updates a Java Key Store with the given public keys.
    * @param pKeyStorePath
    *           the path and file name of the keystore.
    * @param pKeyStorePass
    *           the password for the keystore.
    * @param pKeyStoreType
    *           the type of the keystore.
    * @param pKeyStoreCertAlias
    *           the name of the key alias in the keystore.
    * @param pPublicKeyPath
    *           the path to the public key to add to the keystore.
    * @param pPrivateKeyPath
    *           the path to the private key to add to the keystore.
    * @param pPrivateKeyPass
    *           the private key password to add to the keystore.
    * @param pPublicKeyChainPath
    *           the path to the public key chain
    *           (zero or more certs, may be null)
    * @return true on success, false otherwise.
    */
   public static boolean updateCertificates(String pKeyStorePath, String pKeyStorePass, String pKeyStoreType, 
         String pKeyStoreCertAlias, String pPublicKeyPath, String pPrivateKeyPath, String pPrivateKeyPass, 
         String pPublicKeyChainPath)
   {
      // Each step returns false on the first failure, so the keystore file is only written once
      // every input has been read and loaded.
      KeyPair keyPair = CertificateUtils.readPrivateKey(pPrivateKeyPath, pPrivateKeyPass);
      if (null == keyPair)
      {
         return false;
      }

      Certificate cert = CertificateUtils.readCertificateFromFile(pPublicKeyPath, true);
      if (null == cert)
      {
         return false;
      }
      // A failed match is only logged; the pair is still stored.
      if (CertificateUtils.verify(keyPair, cert))
      {
         LOGGER.debug("Private key matches public certificate.");
      }
      else
      {
         LOGGER.warn("The private key/public certificate pair failed verification. The configured key pair may not operate correctly.");
      }
      List<Certificate> certChain = new ArrayList<Certificate>();
      // A null or empty chain path means the stored chain holds only the server certificate.
      if ( (pPublicKeyChainPath != null) && !pPublicKeyChainPath.isEmpty())
      {
         // Unlike an empty path, a chain file that cannot be read aborts the whole update.
         if ( !CertificateUtils.readCertificateChain(pPublicKeyChainPath, certChain))
         {
            return false;
         }
      }
      else
      {
         LOGGER.debug("Specified pSSLCertificateChainFile parameter is empty, skipping certificate chain processing.");
      }

      KeyStore ks = loadKeyStore(pKeyStorePath, pKeyStorePass, pKeyStoreType);
      if (null == ks)
      {
         return false;
      }
      // The server certificate always comes first, followed by the chain in file order; for
      // example two chain certificates give an array of three.
      Certificate [] thisServersChain = new Certificate [ certChain.size() + 1 ];
      thisServersChain[0] = cert;
      for (int ii = 0; ii < certChain.size(); ++ii)
      {
         thisServersChain[ 1 + ii] = certChain.get(ii);
      }
      // The keystore password also protects the key entry, so the private key password is not
      // reused here.
      if ( !updateKeyStore(ks, pKeyStoreCertAlias, keyPair.getPrivate(), pKeyStorePass, thisServersChain))
      {
         return false;
      }
      // Saving overwrites the file at the load path, replacing any entry with the same alias.
      if ( !saveKeyStore(ks, pKeyStorePath, pKeyStorePass))
      {
         return false;
      }
      return true;
   }

   
   /**
    * Updates a KeyStore object with the given key-pair infomration.
    * Note this DOES NOT save the keystore.
    *
    * @param pKeyStore
    * @param pKeyAlias
    * @param pPrivateKey
    * @param pPassword
    * @param pThisServersChain
    *
    * @return True on success, false otherwise.
    */
   protected static boolean updateKeyStore (KeyStore pKeyStore, String pKeyAlias, 
         Key pPrivateKey, String pPassword, Certificate [] pThisServersChain)
   {
      LOGGER.debug("Updating KeyStore with current Private Key/Public Cert pair.");
      try
      {
         // An existing entry under the same alias is replaced.
         pKeyStore.setKeyEntry(pKeyAlias, pPrivateKey, pPassword.toCharArray(), 
               pThisServersChain);
      }
      catch (KeyStoreException e)
      {
         LOGGER.error("Failed to update KeyStore with Private Key/Public Cert pair.", e);
         return false;
      }

      return true;
   }


   /**
    * Loads a keystore object of the given type, reading the data from the path provided.
    *
    * If the path provided does not exist, the keystore is created and initialized with
    * no contents and a KeyStore instance is returned.
    *
    * Should an exception occur loading the existing file, we immediately return
    * null indicating the keystore cannot be loaded, so that existing data is
    * not overwritten.
    *
    * @param pKeyStorePath
    * @param pStorePass
    * @param pType
    *
    * @return a valid keystore or null if the file could not be loaded.
    */
   protected static KeyStore loadKeyStore (String pKeyStorePath, String pStorePass, String pType)
   {
      LOGGER.debug("Attempting to load KeyStore from path \"" + pKeyStorePath + "\"");

      KeyStore ks = null;
      try
      {
         // An unknown type fails here, before the file is touched.
         ks = KeyStore.getInstance(pType);
      }
      catch (KeyStoreException e)
      {
         LOGGER.error("Failed to load KeyStore instance for type: " + pType, e);
         return null;
      }

      // Does keystore exist?  If not, return a new empty instance.
      File kf = new File(pKeyStorePath);
      // A missing file yields an empty keystore, but a file that exists and fails to load returns
      // null, so a wrong password or type never leads to overwriting it.
      if (kf.exists())
      {
         LOGGER.debug("Loading KeyStore from existing file \"" + kf.getAbsolutePath() + "\"");

         BufferedInputStream kis = null;
         try
         {
            kis = new BufferedInputStream( new FileInputStream(pKeyStorePath));
            ks.load(kis, pStorePass.toCharArray());
         }
         catch (Exception e)
         {
            LOGGER.error("Failed to load KeyStore from file \"" + pKeyStorePath + "\"", e);

            return null;
         }

         finally
         {
            try
            {
               // If the stream could not be opened, kis is still null here; the exception this
               // raises is swallowed by the catch.
               kis.close();
            }
            catch (Exception e)
            {
               // do nothing.
            }

         }
         return ks;
      }

      // File does not exist, return empty keystore.
      LOGGER.debug("KeyStore file does not exist \"" + kf.getAbsolutePath() + "\". Creating new KeyStore.");
      try
      {
         // Loading from a null stream initializes an empty keystore.
         ks.load (null, pStorePass.toCharArray());
      }
      catch (Exception e)
      {
         LOGGER.error("Failed to create new KeyStore.", e);
         return null;
      }
      return ks;
   }


   /**
    * Save the key store to the file
    *
    * @param pKeyStore
    * @param pKeyStorePath
    * @param pPassword
    *
    * @return True on success, false otherwise.
    */
   protected static boolean saveKeyStore (KeyStore pKeyStore,
         String pKeyStorePath, String pPassword)
   {
      LOGGER.debug("Attempting to save KeyStore to path \"" + pKeyStorePath + "\"");

      BufferedOutputStream kos = null;

      try
      {
         // Opening the stream truncates the file first, so a failure in store can leave it empty
         // or partial.
         kos = new BufferedOutputStream(new FileOutputStream(pKeyStorePath));
         pKeyStore.store(kos, pPassword.toCharArray());
      }
      catch (Exception e)
      {
         LOGGER.error("Failed to save KeyStore to file \"" + pKeyStorePath + "\"", e);
         return false;
      }
      finally 
      {
         try 
         {
            // kos is null if the file could not be opened; that exception is swallowed.
            kos.close();
         } 
         catch (Exception e) 
         {
            // do nothing.
         }
      }
      return true;
   }
}
