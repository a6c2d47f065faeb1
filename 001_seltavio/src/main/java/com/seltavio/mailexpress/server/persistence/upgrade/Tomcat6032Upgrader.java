/*
 * Upgrader that passes the resource bundle named after its own class to AbstractServerXMLUpgrader;
 * its updateXMLConfiguration leaves the configuration untouched and returns true.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import java.util.ResourceBundle;

import org.apache.commons.configuration.XMLConfiguration;

public class Tomcat6032Upgrader extends AbstractServerXMLUpgrader {

	private static final String RESOURCE_BUNDLE =
			Tomcat6032Upgrader.class.getName();
	private static ResourceBundle resourceBundle =
			ResourceBundle.getBundle( RESOURCE_BUNDLE );

	public Tomcat6032Upgrader() {
		super( resourceBundle );
	}

	@Override
	boolean updateXMLConfiguration( XMLConfiguration pConfiguration ) {
		return true;
	}
}
