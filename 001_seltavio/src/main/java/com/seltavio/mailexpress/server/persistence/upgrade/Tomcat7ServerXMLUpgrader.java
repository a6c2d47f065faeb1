/*
 * Adjusts the server configuration in three passes that updateXMLConfiguration runs in order. The
 * first pass removes the first top-level Listener whose className is the ServerLifecycleListener.
 * The second removes the first Service.Connector whose protocol is AJP/1.3, and the third edits
 * the first Service.Engine.Host named localhost. Each pass walks the list from configurationsAt,
 * logs and skips entries that are not HierarchicalConfiguration or do not match, and stops after
 * its first match. updateXMLConfiguration returns true whether or not any pass found its element.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tomcat7ServerXMLUpgrader extends AbstractServerXMLUpgrader {

	private static final Logger LOGGER = LoggerFactory.getLogger( Tomcat7ServerXMLUpgrader.class );
	private static final String RESOURCE_BUNDLE = Tomcat7ServerXMLUpgrader.class.getName();
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle( RESOURCE_BUNDLE );

	public Tomcat7ServerXMLUpgrader() {
		super( resourceBundle );
	}

	@Override
	boolean updateXMLConfiguration( XMLConfiguration pConfiguration ) {
		removeServerLifecycleListener( pConfiguration );
		removeAJPConnector( pConfiguration );
		updateHostElement( pConfiguration );
		return true;
	}

	private void removeServerLifecycleListener( XMLConfiguration pConfiguration ) {
		// The key Listener matches only direct children of the root element, so listeners nested
		// deeper are not examined.
		List<?> _listenerConfigurations = pConfiguration.configurationsAt( "Listener" );
		if ( _listenerConfigurations.size() <= 0 ) {
			LOGGER.debug( "Failed to locate any listeners in server configuration file." );
		}
		for ( int i = 0; i < _listenerConfigurations.size(); i++ ) {
			Object _tempConfig = _listenerConfigurations.get( i );
			if ( !( _tempConfig instanceof HierarchicalConfiguration ) ) {
				LOGGER.error( "Encountered unexpected object type in XMLConfiguration: " + _tempConfig );
			} else {
				HierarchicalConfiguration _listenerConfiguration = ( HierarchicalConfiguration ) _tempConfig;

				String _className = _listenerConfiguration.getString( "[@className]" );
				// A listener with no className attribute yields null and is skipped like any
				// non-matching listener rather than failing.
				if ( _className == null || !_className.equals( "org.apache.catalina.mbeans.ServerLifecycleListener" ) ) {
					LOGGER.debug( "Listener is not the ServerLifecycleListener, skipping listener." );
					continue;
				}

				// Index i counts the same top-level Listener nodes that Listener(i) addresses, so
				// i = 2 removes the third Listener.
				pConfiguration.clearTree( "Listener(" + i + ")" );
				LOGGER.debug( String.format( "Removed org.apache.catalina.mbeans.ServerLifecycleListener at index [%d].", i ) );
				// Returning right away matters: after clearTree the later Listener indices shift
				// down by one, so continuing the loop would pair stale indices with the keys.
				return;
			}
		}
	}

	private void removeAJPConnector( XMLConfiguration pConfiguration ) {
		List<?> _connectorConfigurations = pConfiguration.configurationsAt( "Service.Connector" );
		if ( _connectorConfigurations.size() <= 0 ) {
			LOGGER.debug( "Failed to locate any connectors in server configuration file." );
		}
		for ( int i = 0; i < _connectorConfigurations.size(); i++ ) {
			Object _tempConfig = _connectorConfigurations.get( i );
			if ( !( _tempConfig instanceof HierarchicalConfiguration ) ) {
				LOGGER.error( "Encountered unexpected object type in XMLConfiguration: " + _tempConfig );
			} else {
				HierarchicalConfiguration _connectorConfiguration = ( HierarchicalConfiguration ) _tempConfig;

				String _protocol = _connectorConfiguration.getString( "[@protocol]" );
				// A connector without a protocol attribute is treated as non-AJP and left in
				// place.
				if ( _protocol == null || !_protocol.equals( "AJP/1.3" ) ) {
					LOGGER.debug( "Connector is not the AJP Connector, skipping." );
					continue;
				}

				// Removal shifts the indices of any following connectors, which is one reason the
				// method returns right after this instead of continuing.
				pConfiguration.clearTree( "Service.Connector(" + i + ")" );
				LOGGER.debug( String.format( "Removed AJP Connector at index [%d].", i ) );

				return;
			}
		}
	}

	private void updateHostElement( XMLConfiguration pConfiguration ) {
		List<?> _hostConfigurations = pConfiguration.configurationsAt( "Service.Engine.Host" );
		if ( _hostConfigurations.size() <= 0 ) {
			LOGGER.debug( "Failed to locate any hosts in server configuration file." );
		}
		for ( int i = 0; i < _hostConfigurations.size(); i++ ) {
			Object _tempConfig = _hostConfigurations.get( i );
			if ( !( _tempConfig instanceof HierarchicalConfiguration ) ) {
				LOGGER.error( "Encountered unexpected object type in XMLConfiguration: " + _tempConfig );
			} else {
				HierarchicalConfiguration _hostConfiguration = ( HierarchicalConfiguration ) _tempConfig;

				String _name = _hostConfiguration.getString( "[@name]" );
				// Only a host whose name attribute is exactly localhost is edited; the comparison
				// is case-sensitive, and a host with no name is skipped.
				if ( _name == null || !_name.equals( "localhost" ) ) {
					LOGGER.debug( "Host is not the localhost host, skipping." );
					continue;
				}

				// These edits go through the sub-configuration from configurationsAt, which shares
				// its nodes with pConfiguration, so they land in the configuration being upgraded.
				_hostConfiguration.clearProperty( "[@xmlValidation]" );
				_hostConfiguration.clearProperty( "[@xmlNamespaceAware]" );
				// unpackWARs and autoDeploy are stored as the string "false", overwriting any
				// value already on the host.
				_hostConfiguration.setProperty( "[@unpackWARs]", "false"  );
				_hostConfiguration.setProperty( "[@autoDeploy]", "false"  );

				LOGGER.debug( String.format( "Removed Host at index [%d].", i ) );
				return;
			}
		}
	}
}
