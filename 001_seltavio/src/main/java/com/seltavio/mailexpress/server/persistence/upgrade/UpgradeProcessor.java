/*
 * Registers a chain of database upgraders, each keyed by the version it upgrades from, and walks
 * that chain to move a database from its current version to a target version. At class load, the
 * static block fills the map, takes the highest target version as the required version, and checks
 * that every registered starting version reaches it; a broken chain makes class initialization
 * fail with IllegalStateException. upgrade first walks the chain without running anything, to size
 * the progress meter and to fail before any change if a step is missing. It then runs each
 * upgrader in turn and records the new version in the environment and in the database after every
 * step.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.common.progress.IProgressMeter;
import com.seltavio.mailexpress.server.persistence.PersistentStorageErrorType;
import com.seltavio.mailexpress.server.persistence.PersistentStorageException;
import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static members are used; the private constructor keeps the class from being instantiated.
 */
public final class UpgradeProcessor {

   private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeProcessor.class);
   private static final String RESOURCE_BUNDLE = "com.seltavio.mailexpress.server.persistence.upgrade.UpgradeProcessor";
   /**
    * Loaded during class initialization, so a missing bundle or description key throws
    * MissingResourceException and the class fails to initialize.
    */
   private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
   /**
    * Keyed by upgradesFrom, so the order of registration in the static block does not decide the
    * order of execution; the chain is followed through each upgrader's upgradesTo.
    */
   private static final Map<PersistentStorageVersion, IUpgrader> UPGRADER_MAP = new HashMap<PersistentStorageVersion, IUpgrader>();
   /**
    * Floor for the required version and the first starting point that validateUpgradePaths checks.
    */
   private static final PersistentStorageVersion INITIAL_DATABASE_VERSION = new PersistentStorageVersion("1.0");
   /**
    * Assigned once by calculateRequiredVersion in the static block and only read afterwards.
    */
   private static PersistentStorageVersion requiredVersion;

   static {
      // Populate the map with all upgraders, keyed by the version they upgrade from.
      addUpgrader(new NoOpUpgrader(resourceBundle.getString("PreReleaseUpgraderDescription"), "1.0", "2.0"));
      // These no-op steps link 1.0 to 2.0 to 3.0 to 4.0 to 5.0, so a database at any of these
      // versions has a next step.
      addUpgrader(new NoOpUpgrader(resourceBundle.getString("PreReleaseUpgraderDescription"), "2.0", "3.0"));
      addUpgrader(new NoOpUpgrader(resourceBundle.getString("PreReleaseUpgraderDescription"), "3.0", "4.0"));
      addUpgrader(new NoOpUpgrader(resourceBundle.getString("PreReleaseUpgraderDescription"), "4.0", "5.0"));
      // The versions of these upgraders come from the upgrader objects, not from this block. Each
      // from-version may appear only once, and each upgradesTo must be another entry's
      // upgradesFrom or the required version, or validation below throws.
      addUpgrader(SimpleDDLUpgrader.local("ChunkToBitfield"));
      addUpgrader(SimpleDDLUpgrader.local("ExpandDocketRecipient"));
      addUpgrader(SimpleDDLUpgrader.local("SmtpImplicitTrust"));
      addUpgrader(SimpleDDLUpgrader.local("DocketDocumentForeignKey"));
      addUpgrader(SimpleDDLUpgrader.local("LdapConfigCACert"));
      addUpgrader(SimpleDDLUpgrader.local("SnapshotIsolation"));
      addUpgrader(SimpleDDLUpgrader.local("SmtpConfigCACert"));
      addUpgrader(SimpleDDLUpgrader.local("IntegrityCheckToggle"));
      addUpgrader(SimpleDDLUpgrader.local("InternalPortal"));
      addUpgrader(SimpleDDLUpgrader.local("MailboxSettings"));
      addUpgrader(SimpleDDLUpgrader.local("ProxyConfiguration"));
      addUpgrader(SimpleDDLUpgrader.local("RecipientTypes"));
      addUpgrader(SimpleDDLUpgrader.local("PackageOrigin"));
      addUpgrader(SimpleDDLUpgrader.local("OriginOfLogAuditEvents"));
      addUpgrader(new SetupLicenseTable());
      addUpgrader(SimpleDDLUpgrader.local("DMZGatewayConfig")); // Adds support for a DMZ Gateway
      addUpgrader(SimpleDDLUpgrader.local("EnforceRtfConversion"));
      addUpgrader(SimpleDDLUpgrader.local("RegistrationPersistence"));
      addUpgrader(SimpleDDLUpgrader.local("ProxiedThroughDmzGateway"));
      addUpgrader(SimpleDDLUpgrader.local("ProductCodes"));
      addUpgrader(SimpleDDLUpgrader.local("LicenseModuleTypeAllowNull"));
      addUpgrader(new InitialDMZProtocolHandlerUpgrader());
      addUpgrader(SimpleDDLUpgrader.local("UpdateAbstractSingletonLog"));
      addUpgrader(SimpleDDLUpgrader.local("FileConfigPurging"));
      addUpgrader(SimpleDDLUpgrader.local("AccountInviteEnabled"));
      addUpgrader(SimpleDDLUpgrader.local("ReplyInviteBehavior"));
      addUpgrader(SimpleDDLUpgrader.local("ReplyConfig"));
      addUpgrader(SimpleDDLUpgrader.local("RecipientsAndInvitations"));
      addUpgrader(SimpleDDLUpgrader.local("UserLevelInvitePermissions"));
      addUpgrader(SimpleDDLUpgrader.local("PackageCacheAndReplyAll"));
      addUpgrader(new Rfc822AddressUpgrader());
      addUpgrader(SimpleDDLUpgrader.local("ResetPasswordBid"));
      addUpgrader(SimpleDDLUpgrader.local("RepliesCanHaveMultipleOutcomes"));
      addUpgrader(SimpleDDLUpgrader.local("UpdatePackageDocumentCount"));
      addUpgrader(SimpleDDLUpgrader.local("InternalUsersAccountInviteEnabled"));
      addUpgrader(SimpleDDLUpgrader.local("DatabaseCollation"));
      addUpgrader(new ClusteringSupportUpgrader());
      addUpgrader(new Tomcat6032Upgrader());
      addUpgrader(new DefineDeployedWebappsUpgrader());
      addUpgrader(SimpleDDLUpgrader.local("EmailRetryCount"));
      addUpgrader(new TomcatMemoryLeakListenerUpgrader());
      addUpgrader(new DBOSchemaUpgrader());
      addUpgrader(SimpleDDLUpgrader.local("LocaleSupport"));
      addUpgrader(SimpleDDLUpgrader.local("DocketDispatchesPK"));
      addUpgrader(new SSLProtocolsUpgrader());
      addUpgrader(new Tomcat7ServerXMLUpgrader());
      addUpgrader(SimpleDDLUpgrader.local("LocaleConfig"));
      addUpgrader(SimpleDDLUpgrader.local("MaxMessageSize"));
      addUpgrader(SimpleDDLUpgrader.local("PackageChunkSize"));
      addUpgrader(SimpleDDLUpgrader.local("OracleSupport"));
      addUpgrader(SimpleDDLUpgrader.local("AppletConfig"));
      addUpgrader(new MultiIpPortBindingUpgrader());
      addUpgrader(SimpleDDLUpgrader.local("SocketEndpoints"));
      addUpgrader(SimpleDDLUpgrader.local("EftConfig"));
      addUpgrader(SimpleDDLUpgrader.local("EftMessage"));
      addUpgrader(SimpleDDLUpgrader.local("EftSync"));
      addUpgrader(SimpleDDLUpgrader.local("FixStringBindings"));
      addUpgrader(SimpleDDLUpgrader.local("AccountExpiration"));
      addUpgrader(new EftCommunication());
      addUpgrader(SimpleDDLUpgrader.local("CertInstallDate"));
      addUpgrader(SimpleDDLUpgrader.local("UploadCapable"));
      addUpgrader(SimpleDDLUpgrader.local("ManifestPickupAuth"));
      addUpgrader(SimpleDDLUpgrader.local("PickupConfigAuth"));
      addUpgrader(new Tomcat7029ServerXMLUpgrader());
      addUpgrader(SimpleDDLUpgrader.local("EmailVerificationBid"));
      addUpgrader(SimpleDDLUpgrader.local("AlterEftConfigStrings"));
      addUpgrader(SimpleDDLUpgrader.local("DontAuditStamps"));
      addUpgrader(SimpleDDLUpgrader.local("EmailVerificationBidLocale"));
      addUpgrader(SimpleDDLUpgrader.local("ExternalUserLastSignIn"));// Add support for tracking last sign-in date for external users
      addUpgrader(SimpleDDLUpgrader.local("SupportZBPackages"));
      addUpgrader(SimpleDDLUpgrader.local("InternalMaxPackageSize"));

      // Must run before validateUpgradePaths, whose walks stop only on reaching requiredVersion;
      // with requiredVersion still null, the walk would run off the end of the chain into the
      // missing-upgrader error.
      calculateRequiredVersion();
      validateUpgradePaths();
   }

   private UpgradeProcessor() {
   }

   /**
    * Highest upgradesTo among all registered upgraders, never lower than 1.0.
    */
   public static PersistentStorageVersion getRequiredVersion() {
      return requiredVersion;
   }

   /**
    * The environment's intermediate version is the starting point and is advanced in place after
    * each step. If it is already at or above the ending version, both loops are skipped, the meter
    * is initialized to a range of zero, and nothing runs.
    */
   public static void upgrade(IUpgradeEnvironment pUpgradeEnvironment, IProgressMeter pProgressMeter) throws PersistentStorageException {
      
      // The first pass only counts steps, so a gap in the chain is reported before any upgrader
      // has touched the database.
      int _effectiveUpgraderCount = 0;
      IUpgrader _upgrader;
      PersistentStorageVersion _tempVersion = pUpgradeEnvironment.getIntermediateVersion();
      // Example: intermediate 3.0 and ending 5.0 follow 3.0 to 4.0, then 4.0 to 5.0, giving a
      // count of 2. The loop ends once the version is at or past the ending version.
      while (_tempVersion.compareTo(pUpgradeEnvironment.getEndingVersion()) < 0) {
         _upgrader = getUpgrader(_tempVersion);
         if (_upgrader == null) {
            String _message = "Failed to locate IUpgrader capable of upgrading from version " + _tempVersion;
            LOGGER.error(_message);
            throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_UPGRADE_FAILED, _message);
         }
         _effectiveUpgraderCount++;
         _tempVersion = _upgrader.getUpgradesTo();
      }
      LOGGER.debug("Number of upgraders to run: " + _effectiveUpgraderCount);
      pProgressMeter.initialize(0, _effectiveUpgraderCount);
      
      // Re-reads the intermediate version on each pass, because setIntermediateVersion below
      // advances it and this is the loop's only progress.
      while (pUpgradeEnvironment.getIntermediateVersion().compareTo(pUpgradeEnvironment.getEndingVersion()) < 0) {
         PersistentStorageVersion _upgradesFrom = pUpgradeEnvironment.getIntermediateVersion();
         _upgrader = getUpgrader(_upgradesFrom);
         if (_upgrader == null) {
            String _message = "Failed to locate IUpgrader capable of upgrading from version " + _upgradesFrom;
            LOGGER.error(_message);
            throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_UPGRADE_FAILED, _message);
         }
         PersistentStorageVersion _upgradesTo = _upgrader.getUpgradesTo();

         String _message = MessageFormat.format(resourceBundle.getString("ExecutingUpgraderMessage"), _upgradesFrom, _upgradesTo, _upgrader.getDescription());
         LOGGER.info(_message);
         pProgressMeter.setMessage(_message);
         
         // A false result aborts the whole upgrade; steps that have already completed keep their
         // recorded versions.
         if (!_upgrader.upgrade(pUpgradeEnvironment)) {
            _message = "Failed to upgrade configuration from version " + _upgradesFrom + " to version " + _upgradesTo;
            LOGGER.error(_message);
            throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_UPGRADE_FAILED, _message);
         }
         // The next iteration looks up its upgrader from this new value.
         pUpgradeEnvironment.setIntermediateVersion(_upgradesTo);

         try {
            Connection _connection = pUpgradeEnvironment.getConnection();
            IDBHandler _dbHandler = pUpgradeEnvironment.getDBHandler();
            // Persists the reached version after every step, using the handler's database type and
            // default schema, so the stored version matches the last step that succeeded.
            PersistentStorageVersion.setDatabaseVersion(_connection, _dbHandler.getDBType(), _upgradesTo, _dbHandler.getDefaultSchema(_connection));
         } catch (SQLException pSQLE) {
            _message = "Failed to update database version to: " + _upgradesTo;
            LOGGER.error(_message, pSQLE);
            throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_UPGRADE_FAILED, _message, pSQLE);
         }
         // One increment per completed step, matching the count passed to initialize.
         pProgressMeter.increment();
      }
   }

   /**
    * Fails class initialization on a second upgrader with the same upgradesFrom, because a map key
    * can hold only one next step.
    */
   private static void addUpgrader(IUpgrader pUpgrader) {
      PersistentStorageVersion _upgradesFrom = pUpgrader.getUpgradesFrom();
      if (UPGRADER_MAP.containsKey(_upgradesFrom)) {
         throw new IllegalStateException("Encountered upgrader with duplicate upgrade from value " + _upgradesFrom);
      }
      UPGRADER_MAP.put(_upgradesFrom, pUpgrader);
   }

   /**
    * Returns null for any version without a registered upgrader, including the required version
    * itself, which ends the chain.
    */
   private static IUpgrader getUpgrader(PersistentStorageVersion pVersion) {
      return UPGRADER_MAP.get(pVersion);
   }

   /**
    * Keeps the largest upgradesTo found, regardless of the map's iteration order. Example:
    * upgraders ending at 2.0, 5.0 and 3.0 give 5.0; starting from 1.0 means the result is at least
    * 1.0.
    */
   private static void calculateRequiredVersion() {
      requiredVersion = INITIAL_DATABASE_VERSION;
      Iterator<IUpgrader> _iter = UPGRADER_MAP.values().iterator();
      IUpgrader _upgrader;
      while (_iter.hasNext()) {
         _upgrader = _iter.next();
         if (requiredVersion.compareTo(_upgrader.getUpgradesTo()) < 0) {
            requiredVersion = _upgrader.getUpgradesTo();
         }
      }
      LOGGER.debug("Required database version: " + requiredVersion);
   }

   /**
    * This method validates that the upgraders will always provide a valid upgrade path. Validations consists of ensuring that each existing configuration version can be upgraded to a valid configuration version.
    * This method throws an <code>IllegalStateException</code> if it encounters a non-valid configuration.
    */
   private static void validateUpgradePaths() {
      // Checked explicitly as the starting point of a database at the initial version, in addition
      // to every registered upgradesFrom.
      validateUpgradePath(INITIAL_DATABASE_VERSION);
      Iterator<PersistentStorageVersion> _iter = UPGRADER_MAP.keySet().iterator();
      PersistentStorageVersion _version;
      while (_iter.hasNext()) {
         _version = _iter.next();
         validateUpgradePath(_version);
      }
      LOGGER.debug("Validated all upgrade paths.");
   }

   /**
    * Follows upgradesTo links from the given version until it equals requiredVersion, and throws
    * as soon as a version has no upgrader. Example: from 3.0 the walk goes 3.0, 4.0, 5.0 and
    * onward until it reaches the required version.
    */
   private static void validateUpgradePath(PersistentStorageVersion pVersion) {
      PersistentStorageVersion _version = new PersistentStorageVersion(pVersion);
      IUpgrader _upgrader;
      // Because requiredVersion is the largest upgradesTo, a step never lands above it; a chain
      // that stops short of it ends at a version with no upgrader and throws.
      while (!_version.equals(requiredVersion)) {
         _upgrader = getUpgrader(_version);
         if (_upgrader == null) {
            LOGGER.error("Detected invalid upgrade path. Failed to locate upgrader capable of upgrading from version: " + _version);
            throw new IllegalStateException("Detected invalid upgrade path. Failed to locate upgrader capable of upgrading from version: " + _version);
         } else {
            _version = _upgrader.getUpgradesTo();
         }
      }
   }
}
