/*
 * Replaces one installed file with a bundled resource, as described by a resource bundle: the
 * Resource key, a DestinationFile path relative to the installation directory, and an optional
 * IsTextFile flag. performUpgrade first calls backupFileIfExists on the destination and returns
 * false without replacing anything if that call reports false.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import java.io.File;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SimpleFileUpgrader extends AbstractFileUpgrader {

	public static final String RESOURCE_KEY = "Resource";
	public static final String DESTINATION_FILE_KEY = "DestinationFile";
	public static final String IS_TEXT_FILE_KEY = "IsTextFile";

	private final ResourceBundle resourceBundle;

	public SimpleFileUpgrader( String pResourceBundle ) {
		super( ResourceBundle.getBundle( pResourceBundle ) );
		resourceBundle = ResourceBundle.getBundle( pResourceBundle );
	}

	@Override
	protected boolean performUpgrade() throws IOException {
		File _destinationFile =
				new File( environment.getInstallationDirectory(), resourceBundle.getString( DESTINATION_FILE_KEY ) );
		boolean _isTextFile = false;
		try {
			// Only a missing key is tolerated here; a present value counts as true only when it
			// equals "true" ignoring case, so "yes" or "1" give false.
			_isTextFile = Boolean.parseBoolean( resourceBundle.getString( IS_TEXT_FILE_KEY ) );
		} catch ( MissingResourceException pMRE ) {
			// No worries, assume it's false.
		}

		if ( !backupFileIfExists( _destinationFile ) ) {
			return false;
		}

		replaceFile( resourceBundle.getString( RESOURCE_KEY ), _destinationFile, _isTextFile );

		return true;
	}
}
