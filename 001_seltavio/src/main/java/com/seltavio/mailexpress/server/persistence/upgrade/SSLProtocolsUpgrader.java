/*
 * Renames the sslProtocols attribute on the DMZ protocol handler connector of the server
 * configuration file to sslEnabledProtocols, keeping its values. It walks every Service.Connector
 * entry, skipping entries that are not HierarchicalConfiguration and connectors of any other
 * protocol. The attribute's values are joined with commas and written under the new name. Missing
 * connectors or a missing attribute are only logged, and the method reports success in every case.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Upgrader updates the server configuration file to use a new property for enabling and disabling enabled protocols.
 */
public class SSLProtocolsUpgrader extends AbstractServerXMLUpgrader {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSLProtocolsUpgrader.class);
    private static final String RESOURCE_BUNDLE = "com.seltavio.mailexpress.server.persistence.upgrade.SSLProtocolsUpgrader";
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    public SSLProtocolsUpgrader() {
        super(resourceBundle);
    }

    @Override
    boolean updateXMLConfiguration(XMLConfiguration pConfiguration) {

        // ugh, iteration and casting...
        List<?> _connectorConfigurations = pConfiguration.configurationsAt("Service.Connector");
        // An empty connector list is only logged; the loop below then does nothing and true is
        // returned.
        if (_connectorConfigurations.size() <= 0) {
            LOGGER.debug("Failed to locate any connectors in server configuration file.");
        }

        for (int _i = 0; _i < _connectorConfigurations.size(); _i++) {
            // the way the xml file is put together, the object type within the list should be
            // a HierarchicalConfiguration. If it isn't, then let's just assume it isn't anything
            // we can make any adjustments to.

            Object _tempConfig = _connectorConfigurations.get(_i);
            if (!(_tempConfig instanceof HierarchicalConfiguration)) {
                LOGGER.error("Encountered unexpected object type in XMLConfiguration: " + _tempConfig);
            } else {
                HierarchicalConfiguration _connectorConfiguration = (HierarchicalConfiguration) _tempConfig;
                String _protocol = _connectorConfiguration.getString("[@protocol]");

                // A connector without a protocol attribute yields null here and is skipped.
                if (_protocol != null && _protocol.equals("com.seltavio.protocolhandler.DMZProtocolHandler")) {
                    // The attribute may come back split into several elements on the
                    // configuration's list delimiter; joining with commas restores a single
                    // string, e.g. elements TLSv1.1 and TLSv1.2 become "TLSv1.1,TLSv1.2".
                    String[] _sslProtocolsArray = _connectorConfiguration.getStringArray("[@sslProtocols]");
                    if (_sslProtocolsArray.length > 0) {
                        String _sslProtocols = StringUtils.join(_sslProtocolsArray, ",");
                        // The old attribute is cleared before the new one is set, so only
                        // sslEnabledProtocols remains on the connector.
                        _connectorConfiguration.clearProperty("[@sslProtocols]");
                        _connectorConfiguration.setProperty("[@sslEnabledProtocols]", _sslProtocols);
                        LOGGER.debug("Set property \"sslEnabledProtocols\" to \"" + _sslProtocols + "\"");
                        // Returns right after the first converted connector, so later connectors
                        // are never examined.
                        return true;
                    } else {
                        LOGGER.debug("sslProtocols is not present, skipping connector.");
                    }
                } else {
                    LOGGER.debug("Connector is not the DMZProtocolHandler, skipping connector.");
                }
            }
        }
        return true;
    }
}
