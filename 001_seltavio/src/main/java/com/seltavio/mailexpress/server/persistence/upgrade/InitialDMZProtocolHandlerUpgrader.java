/*
 * Edits the server configuration in two passes over the Service.Connector entries, run in a fixed
 * order by updateXMLConfiguration. The first pass finds the first connector whose key file ends in
 * MailExpress.key and gives it a certificate chain file attribute if it has none. The second pass
 * takes certificate, key, chain and password values from the first SSL-enabled port-443 connector,
 * falling back to built-in defaults for each missing value. It then writes a new connector after
 * the existing ones, using the fixed DMZ_PROPERTIES plus those four values.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The InitalDMZProtocolHandlerUpgrader will add a DMZ protocol handler to the server.xml configuration file. If present, it will
 * look in the server.xml file for a connector that uses the default MailExpress SSL key. If found, it will add the
 * "sslCertificateChainFile" setting to the configuration. If not such connector is found, the "sslCertificateChainFile"
 * configuration will not be added.
 *
 * If a 443 SSL connector is found, that connector's settings will be used to determine the values for the sslCertificateFile,
 * sslCertificateKeyFile, sslCertificateChainFile, and sslPassword settings. If no such settings are present for 443 SSL connector,
 * defaults will be assumed.
 */
public class InitialDMZProtocolHandlerUpgrader extends AbstractServerXMLUpgrader {

    private static final Logger LOGGER = LoggerFactory.getLogger(InitialDMZProtocolHandlerUpgrader.class);
    private static final String RESOURCE_BUNDLE = "com.seltavio.mailexpress.server.persistence.upgrade.InitialDMZProtocolHandlerUpgrader";
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    /**
     * Each row is an attribute name and its value, written in row order onto the new connector;
     * none of these values are taken from existing connectors.
     */
    private static final String[][] DMZ_PROPERTIES = {
        {"protocol", "com.seltavio.protocolhandler.DMZProtocolHandler"},
        {"SSLEnabled", "true"},
        {"scheme", "https"},
        {"secure", "true"},
        {"compressableMimeType", "text/html,text/xml,text/plain"},
        {"compression", "off"},
        {"connectionLinger", "-1"},
        {"connectionTimeout", "20000"},
        {"keepAliveTimeout", "-1"},
        {"disableUploadTimeout", "true"},
        {"maxHttpHeaderSize", "8192"},
        {"maxKeepAliveRequests", "100"},
        {"maxThreads", "200"},
        {"socketBuffer", "9000"},
        {"tcpNoDelay", "true"},
        {"threadPriority", "5"},
        {"daemon", "true"},
        {"algorithm", "SunX509"},
        {"clientAuth", "false"},
        {"keystoreFile", "${catalina.home}\\conf\\MailExpressKeyStore.jks"},
        {"keystorePass", "mailexpress"},
        {"keystoreType", "JKS"},
        {"sslProtocol", "TLS"},
        {"sslProtocols", "TLSv1.2"},
        {"ciphers", "TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA,"
                  + "TLS_DHE_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_RSA_WITH_AES_256_CBC_SHA,TLS_DHE_DSS_WITH_AES_128_CBC_SHA,TLS_DHE_DSS_WITH_AES_256_CBC_SHA"},
        {"keyAlias", "mailexpress-server"},
        {"sessionCacheSize", "0"},
        {"sessionTimeout", "86400"},
        {"allowUnsafeLegacyRenegotiation", "false"},
        {"reconnectionInterval", "15000"},
        {"pingInterval","30000"},
        {"maxResponseWaitTime", "10000"},
        {"clientAddressResolutionEnabled", "true"},
        {"keystoreAutoUpdateEnabled", "true"}
    };

    /**
     * Constructor
     */
    public InitialDMZProtocolHandlerUpgrader() {
        super(resourceBundle);
    }

    /**
     * Updates the server.xml file to do two things.
     *
     * 1) Add the SSLCertificateChainFile setting to the connector that uses the default MailExpress.key.
     * 2) Append a new connector node configured for the DMZ protocol handler.
     */
    boolean updateXMLConfiguration(XMLConfiguration pConfiguration) {
        // Runs first so that, when the MailExpress.key connector is also the SSL 443 one, the
        // chain file added here is the value the second pass picks up.
        addSSLCertificateChainFileSetting(pConfiguration);
        addDMZConnector(pConfiguration);
        // The helpers' results are not checked, so this reports success even when the first pass
        // found no connectors.
        return true;
    }

    private boolean addSSLCertificateChainFileSetting(XMLConfiguration pConfiguration) {
        // Edits made through these sub-configurations reach the node tree of pConfiguration, which
        // is how the setProperty below changes the file.
        List<?> _connectorConfigurations = pConfiguration.configurationsAt("Service.Connector");
        // An empty list ends this pass with false, but addDMZConnector still runs afterwards.
        if (_connectorConfigurations.size() <= 0) {
            LOGGER.error("Failed to locate any connectors in server configuration file.");
            return false;
        }

        // Entries that are not HierarchicalConfiguration are logged and skipped; the loop stops at
        // the first matching key file.
        for (int i = 0; i < _connectorConfigurations.size(); ++i) {
            Object _tempConfig = _connectorConfigurations.get(i);
            if (!(_tempConfig instanceof HierarchicalConfiguration)) {
                LOGGER.error("Encountered unexpected object type in XMLConfiguration: " + _tempConfig);
            } else {
                HierarchicalConfiguration _connectorConfiguration = (HierarchicalConfiguration)_tempConfig;

                String _keyFile = _connectorConfiguration.getString("[@SSLCertificateKeyFile]");
                if (_keyFile == null) {
                    LOGGER.debug("SSLCertificateKeyFile is null, skipping connector.");
                } else if (_keyFile.endsWith("MailExpress.key")) {
                    String _tempString = _connectorConfiguration.getString("[@SSLCertificateChainFile]");
                    // A non-empty existing value is kept; an empty string counts as missing and is
                    // overwritten.
                    if (_tempString != null && !_tempString.isEmpty()) {
                        LOGGER.debug("SSLCertificateChainFile setting is already present and set to \"" + _tempString + "\"");
                    } else {
                        LOGGER.debug("Adding SSLCertificateChainFile setting.");
                        _connectorConfiguration.setProperty("[@SSLCertificateChainFile]", "${catalina.home}\\conf\\MailExpressCAChain.crt");
                    }
                    // Returns after the first matching connector whether or not it changed
                    // anything, so later connectors are never examined.
                    return true;
                }
            }
        }

        LOGGER.warn("Unable to locate 443 connector that uses default MailExpress.key SSL Key. The \"SSLCertificateChainFile\" setting " +
            "will not be added.");
        return true;
    }

    private boolean addDMZConnector(XMLConfiguration pConfiguration) {

        // Re-read rather than reused; the first pass only adds attributes, so the count matches
        // the earlier one.
        List<?> _connectorConfigurations = pConfiguration.configurationsAt("Service.Connector");

        // Defaults used when no connector qualifies or a qualifying connector lacks a given
        // attribute.
        String _sslCertificateFile = "${catalina.home}\\conf\\MailExpress.crt";
        String _sslCertificateKeyFile = "${catalina.home}\\conf\\MailExpress.key";
        String _sslCertificateChainFile = "${catalina.home}\\conf\\MailExpressCAChain.crt";
        String _sslPassword = "mailexpress";

        // Only logged: with no connectors the loop is skipped and the new connector gets index 0
        // with all the defaults.
        if (_connectorConfigurations.size() <= 0) {
            LOGGER.debug("Failed to locate any connectors in server configuration file.");
        }

        for (int i = 0; i < _connectorConfigurations.size(); ++i) {
            Object _tempConfig = _connectorConfigurations.get(i);
            if (!(_tempConfig instanceof HierarchicalConfiguration)) {
                LOGGER.error("Encountered unexpected object type in XMLConfiguration: " + _tempConfig);
            } else {
                HierarchicalConfiguration _connectorConfiguration = (HierarchicalConfiguration)_tempConfig;
                String _port = _connectorConfiguration.getString("[@port]");
                // Exact string comparison, so a port written with surrounding spaces does not
                // count as 443.
                if (_port == null || !_port.equals("443")) {
                    LOGGER.debug("Port is not 443, skipping connector.");
                } else {
                    String _sslEnabled = _connectorConfiguration.getString("[@SSLEnabled]");
                    // Case-insensitive, so SSLEnabled="TRUE" qualifies.
                    if (_sslEnabled == null || !_sslEnabled.equalsIgnoreCase("true")) {
                        LOGGER.debug("SSLEnabled is not true, skipping connector.");
                    } else {
                        _sslCertificateFile = resolveDefault(_connectorConfiguration, "SSLCertificateFile", _sslCertificateFile);
                        _sslCertificateKeyFile = resolveDefault(_connectorConfiguration, "SSLCertificateKeyFile", _sslCertificateKeyFile);
                        _sslCertificateChainFile = resolveDefault(_connectorConfiguration, "SSLCertificateChainFile", _sslCertificateChainFile);
                        _sslPassword = resolveDefault(_connectorConfiguration, "SSLPassword", _sslPassword);
                        // Only the first qualifying connector supplies values; any later 443
                        // connectors are ignored.
                        break;
                    }
                }
            }
        }

        // Append the DMZ connector node after the existing connectors
        String _connectorNodeID = "Service.Connector(" + _connectorConfigurations.size() + ")";
        // The index equals the current count, e.g. "Service.Connector(2)" when two connectors
        // exist, so the first setProperty creates the new node and the rest add attributes to it.
        for (int i = 0; i < DMZ_PROPERTIES.length; ++i) {
            pConfiguration.setProperty(_connectorNodeID + "[@" + DMZ_PROPERTIES[i][0] + "]", DMZ_PROPERTIES[i][1]);
        }

        // Written after the fixed table, so these resolved values are set on the same new node
        // alongside it.
        pConfiguration.setProperty(_connectorNodeID + "[@SSLCertificateFile]", _sslCertificateFile);
        pConfiguration.setProperty(_connectorNodeID + "[@SSLCertificateKeyFile]", _sslCertificateKeyFile);
        pConfiguration.setProperty(_connectorNodeID + "[@SSLCertificateChainFile]", _sslCertificateChainFile);
        pConfiguration.setProperty(_connectorNodeID + "[@SSLPassword]", _sslPassword);

        return true;
    }

    /**
     * Returns the attribute named pKey from the connector, or pDefault when the attribute is
     * missing or empty.
     */
    private String resolveDefault(HierarchicalConfiguration pConfiguration, String pKey, String pDefault) {
        String _tempString = pConfiguration.getString("[@" + pKey + "]");
        // password values are masked in the log output
        boolean _secret = pKey.contains("Password");
        // Any key containing "Password" is masked in both log lines; other values are logged as
        // is, including null.
        LOGGER.debug("Value for key \"" + pKey + "\" is \"" + (_secret ? "****" : _tempString) + "\"");
        if (_tempString == null || _tempString.isEmpty()) {
            _tempString = pDefault;
        }
        LOGGER.debug("Resolved value for key \"" + pKey + "\" is \"" + (_secret ? "****" : _tempString) + "\"");
        return _tempString;
    }

}
