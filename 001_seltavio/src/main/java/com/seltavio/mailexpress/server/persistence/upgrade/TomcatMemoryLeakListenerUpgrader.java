/*
 * Reads the className of each top-level Listener through its full Listener(i) key and stops at the
 * first one naming JreMemoryLeakPreventionListener. Removal happens once, after the loop, so no
 * index shifts while scanning; when nothing matches, only a debug line is logged. Either way
 * updateXMLConfiguration returns true.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the JreMemoryLeakPreventionListener from the server configuration, if present.
 */
public class TomcatMemoryLeakListenerUpgrader extends AbstractServerXMLUpgrader {

	private static final Logger LOGGER = LoggerFactory.getLogger( TomcatMemoryLeakListenerUpgrader.class );
	private static final String RESOURCE_BUNDLE = TomcatMemoryLeakListenerUpgrader.class.getName();
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle( RESOURCE_BUNDLE );

	public TomcatMemoryLeakListenerUpgrader() {
		super( resourceBundle );
	}

	@Override
	boolean updateXMLConfiguration( XMLConfiguration pConfiguration ) {
		List<?> _listenerConfigurations = pConfiguration.configurationsAt( "Listener" );

		// -1 means not found; any match stores an index of 0 or more, which is why the test below
		// is > -1.
		int _index = -1;

		for ( int i = 0; i < _listenerConfigurations.size(); i++ ) {

			final String _nodeId = "Listener(" + i + ")";
			final String _className = pConfiguration.getProperty( _nodeId + "[@className]" ).toString();

			if( "org.apache.catalina.core.JreMemoryLeakPreventionListener".equals( _className ) ) {
				_index = i;
				LOGGER.debug( String.format( "Found JreMemoryLeakPreventionListener at index [%d].", _index ) );
				break;
			}
		}

		if ( _index > -1 ) {
			// If two such listeners exist, only the first one found is removed.
			pConfiguration.clearTree( "Listener(" + _index + ")" );
			LOGGER.debug( String.format( "Removed JreMemoryLeakPreventionListener at index [%d].", _index ) );
		} else {
			LOGGER.debug( "JreMemoryLeakPreventionListener not found." );
		}

		return true;
	}
}
