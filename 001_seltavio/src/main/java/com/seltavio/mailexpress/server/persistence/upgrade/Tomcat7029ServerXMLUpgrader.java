/*
 * Finds the first Service.Connector whose protocol attribute equals the DMZProtocolHandler class
 * name and sets its port attribute to 0, working on the XMLConfiguration the base class passes to
 * updateXMLConfiguration. Entries that are not HierarchicalConfiguration are logged as errors and
 * skipped. Later matching connectors keep their port. updateXMLConfiguration returns true even
 * when no connector matches.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tomcat7029ServerXMLUpgrader extends AbstractServerXMLUpgrader {

	private static final Logger LOGGER =
			LoggerFactory.getLogger( Tomcat7029ServerXMLUpgrader.class );
	private static final String RESOURCE_BUNDLE =
			Tomcat7029ServerXMLUpgrader.class.getName();
	private static ResourceBundle resourceBundle =
			ResourceBundle.getBundle( RESOURCE_BUNDLE );

	private static final String PORT_KEY = "[@port]";
	private static final int PORT_VALUE = 0;

	public Tomcat7029ServerXMLUpgrader() {
		super( resourceBundle );
	}

	@Override
	boolean updateXMLConfiguration( XMLConfiguration pConfiguration ) {
		addDMZConnectorPort( pConfiguration );
		return true;
	}

	private void addDMZConnectorPort( XMLConfiguration pConfiguration ) {
		List<?> _connectorConfigurations =
				pConfiguration.configurationsAt( "Service.Connector" );
		// An empty list is only logged; the loop below then runs zero times and nothing changes.
		if ( _connectorConfigurations.size() <= 0 ) {
			LOGGER.debug(
					"Failed to locate any connectors in server configuration file."
			);
		}
		for ( int i = 0; i < _connectorConfigurations.size(); i++ ) {
			Object _tempConfig = _connectorConfigurations.get( i );
			if ( !( _tempConfig instanceof HierarchicalConfiguration ) ) {
				LOGGER.error(
						"Encountered unexpected object type in XMLConfiguration: " +
								_tempConfig
				);
			} else {
				HierarchicalConfiguration _connectorConfiguration =
						( HierarchicalConfiguration )_tempConfig;

				if ( "com.seltavio.protocolhandler.DMZProtocolHandler"
						.equals( _connectorConfiguration.getString(
								"[@protocol]"
						) ) ) {
					// Clearing first removes every existing port value, so after setProperty the
					// attribute holds exactly the single value 0.
					_connectorConfiguration.clearProperty( PORT_KEY );
					_connectorConfiguration.setProperty(
							PORT_KEY,
							PORT_VALUE
					);
					LOGGER.info(
							"Added key[{}] value[{}] to DMZProtocolHandler connector.",
							PORT_KEY,
							PORT_VALUE
					);
					// Only the first connector using the protocol handler is updated.
					return;
				}
			}
		}
	}
}
