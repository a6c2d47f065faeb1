/*
 * Builds the default rows for a new database by rendering a Freemarker SQL template into a
 * temporary file next to the template and running that file as a DDL script on the given
 * connection. The template sees two names: getProperty, a callable backed by
 * GetPropertyTemplateModelMethod, and eftSyncConfigItemNames, the EftSyncConfigItemName values.
 * getProperty resolves each key to one of three things: a system property with a fallback default,
 * a crux or password value from one of three CryptHelper instances, or the handler's current
 * date-time. Every value it returns has its single quotes doubled.
 */
package com.seltavio.mailexpress.server.persistence.handler;

import com.seltavio.mailexpress.common.CryptHelper;
import com.seltavio.mailexpress.common.business.EftSyncConfigItemName;
import com.seltavio.mailexpress.server.persistence.DatabaseUtils;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to handle insertion of the default initialization data into the persistent storage.
 *
 */
@SuppressWarnings("rawtypes")
public final class DefaultDataHandler {

	/**
	 * Read through getProperty(key, default): the default "0" applies when the system property is
	 * missing or only whitespace.
	 */
	public static final String SYSPROP_EFT_PERMITTED_KEY = "eft.permitted";
	public static final String DEFAULT_EFT_PERMITTED = "0";

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDataHandler.class);

	/**
	 * Each system property key below is paired with a DEFAULT_ constant and resolved the same way
	 * at template render time.
	 */
	private static final String SYSPROP_FILESYSTEM_ROOT_KEY = "me.filesystem.root";
	private static final String SYSPROP_ADMIN_USERNAME_KEY = "me.admin.username";
	private static final String SYSPROP_ADMIN_PASSWORD_KEY = "me.admin.password";
	private static final String SYSPROP_ADMIN_EMAIL_KEY = "me.admin.email";
	private static final String DEFAULT_FILESYSTEM_ROOT_DIR = "MailExpressData";
	private static final String DEFAULT_ADMIN_USERNAME = "admin";
	private static final String DEFAULT_ADMIN_PASSWORD = "password";
	private static final String DEFAULT_ADMIN_EMAIL = "noreply@vendor.example";

	private static final String SYSPROP_EFT_ENABLED_KEY = "eft.enabled";
	private static final String DEFAULT_EFT_ENABLED = "0";
	private static final String SYSPROP_EFT_HOST_KEY = "eft.host";
	private static final String DEFAULT_EFT_HOST = "localhost";
	private static final String SYSPROP_EFT_PORT_KEY = "eft.port";
	private static final String DEFAULT_EFT_PORT = "1100";
	private static final String SYSPROP_EFT_ADMIN_USERNAME_KEY = "eft.admin.username";
	private static final String DEFAULT_EFT_ADMIN_USERNAME = "admin";
	private static final String SYSPROP_EFT_ADMIN_PASSWORD_KEY = "eft.admin.password";
	private static final String DEFAULT_EFT_ADMIN_PASSWORD = "password";
	private static final String SYSPROP_EFT_SITE_KEY = "eft.site";
	private static final String DEFAULT_EFT_SITE = "MySite";
	private static final String SYSPROP_EFT_AUTOSYNC_KEY = "eft.autosync.enabled";
	private static final String DEFAULT_EFT_AUTOSYNC = "1";

	// Prevent construction
	private DefaultDataHandler() {
	}
	
	/**
	 * Inserts the default data to the database 
	 * 
	 * @param pConnection connection to the database.
	 * @param pDBHandler handler for the database.
	 * @throws SQLException
	 * @throws IOException
	 * @throws TemplateException
	 */
	protected static void insertDefaultData(Connection pConnection, IDBHandler pDBHandler) throws SQLException, IOException, TemplateException {
		// The path needs a parent directory, because the parent is dereferenced just below and
		// used for both template loading and the temporary file.
		File _defaultDataTemplate = new File(pDBHandler.getDefaultDataTemplatePath());
		File _parentDirectory = _defaultDataTemplate.getParentFile();
		LOGGER.debug("Using default data template file: " + _defaultDataTemplate.getAbsolutePath());
		LOGGER.debug("Using template directory: " + _parentDirectory.getAbsolutePath());
		
		// Setup Freemarker
		Configuration _config = new Configuration();
		// Templates are then looked up by name relative to this directory, which is why
		// getTemplate receives only getName().
		_config.setDirectoryForTemplateLoading(_parentDirectory);
		_config.setObjectWrapper(new DefaultObjectWrapper());
		
		// Get the template
		Template _template = _config.getTemplate(_defaultDataTemplate.getName());
		
		// Setup the data-model
		Map<Object, Object> _dataMap = createDefaultDataMap(pDBHandler);
		
		// Create a temp file to process the template to
		File _tempFile = File.createTempFile(_defaultDataTemplate.getName(), null, _parentDirectory);
		// Covers exits where the explicit delete at the end is never reached, such as a template
		// or SQL error that propagates out of this method.
		_tempFile.deleteOnExit();
		LOGGER.debug("Using temporary file: " + _tempFile.getAbsolutePath());
		
		// Process the template into the temp file
		BufferedWriter _bw = null;
		try {
			_bw = new BufferedWriter(new FileWriter(_tempFile));
			// Any TemplateModelException raised by getProperty, for an unknown key or an empty
			// argument, surfaces here and stops the script before it runs.
			_template.process(_dataMap, _bw);
			_bw.flush();
		} finally {
			//noinspection EmptyCatchBlock
			try {
				// If the FileWriter could not be created, _bw is still null; the resulting
				// exception is swallowed so the original IOException propagates.
				_bw.close();
			} catch (Exception pE) {
				//ignore
			}
		}
		
		// Run the script
		BufferedReader _br = null;
		try {
			_br = new BufferedReader(new FileReader(_tempFile));
			// The writer is already closed at this point, so the whole rendered script is on disk
			// before execution starts.
			DatabaseUtils.executeDDLScript(pConnection, _br, false, false);
		} finally {
			//noinspection EmptyCatchBlock
			try {
				_br.close();
			} catch (Exception pE) {
				//ignore
			}
		}
		
		// Remove the temp file
		if (!_tempFile.delete()) {
			// Only logged, because the data has already been inserted; deleteOnExit remains as a
			// second attempt.
			LOGGER.warn("Failed to delete temporary file: " + _tempFile.getAbsolutePath());
		}
	}
	
	/**
	 * Creates the default data map for injection into the Freemarker template engine.
	 * 
	 * @param pDBHandler pass in the DB Handler
	 */
	private static Map<Object, Object> createDefaultDataMap(IDBHandler pDBHandler) {
		HashMap<Object, Object> _map = new HashMap<Object, Object>();
		// A fresh model per call, so each insertion gets its own set of CryptHelper instances.
		_map.put("getProperty", new GetPropertyTemplateModelMethod(pDBHandler));
		_map.put("eftSyncConfigItemNames", EftSyncConfigItemName.values());
		return _map;
	}
	
	/**
	 * Freemarker method model: each template call like getProperty("EFT_HOST") enters exec with
	 * the argument strings and returns one scalar for insertion into the SQL.
	 */
	private static class GetPropertyTemplateModelMethod implements TemplateMethodModel {

		private final IDBHandler dbHandler;
		
		/**
		 * Created once per model, so ME_ADMIN_CRUX and ME_ADMIN_PASSWORD_HASH come from the same
		 * adminCrux instance, and EFT_CONFIG_CRUX and EFT_ADMIN_PASSWORD_HASH both use
		 * eftConfigCrux.
		 */
		private final CryptHelper generalConfigCrux;
		private final CryptHelper eftConfigCrux;
		private final CryptHelper adminCrux;
		
		/**
		 * Constructor.
		 */
		public GetPropertyTemplateModelMethod(IDBHandler pDBHandler) {
			this.dbHandler = pDBHandler;
			this.generalConfigCrux = new CryptHelper();
			this.eftConfigCrux = new CryptHelper();
			this.adminCrux = new CryptHelper();
		}

		/* (non-Javadoc)
		 * @see freemarker.template.TemplateMethodModel#exec(java.util.List)
		 */
		@Override
		public TemplateModel exec(List pArgs) throws TemplateModelException {
			// Only the first argument is read; extra arguments are ignored, and a call with none
			// fails in get(0).
			String _property = (String) pArgs.get(0);
			if ((_property != null) && (_property.length() != 0)) {
				String _result = getProperty(_property);
				// Null means no branch produced a value, for example an unlisted name with no such
				// system property.
				if (_result == null) {
					LOGGER.error("Encountered unrecognized property: " + _property);
					throw new TemplateModelException("Encountered unrecognized property: " + _property);
				}
				return new SimpleScalar(_result);
			}
			LOGGER.error("Encountered null/empty argument.");
			throw new TemplateModelException("Encountered null/empty argument.");
		}
		
		private String getProperty(String pProperty) {
			// Doubling is applied to every returned value, so each one can sit inside a
			// single-quoted SQL literal: it's becomes it''s.
			return escapeSingleQuotes(getPropertySub(pProperty));
		}
		
		private String getPropertySub(String pProperty) {
			// Formatting is left to the handler, so the value matches the target database's
			// date-time syntax.
			if ("ME_CURRENT_DATETIME".equals(pProperty)) {
				return dbHandler.getCurrentDateTime();
				
			} else if ("ME_FILESYSTEM_ROOT".equals(pProperty)) {
				return getProperty(SYSPROP_FILESYSTEM_ROOT_KEY, DEFAULT_FILESYSTEM_ROOT_DIR);
			
			} else if ("ME_GENERAL_CONFIG_CRUX".equals(pProperty)) {
				return generalConfigCrux.getCrux();
				
			} else if ("ME_ADMIN_USERNAME".equals(pProperty)) {
				return getProperty(SYSPROP_ADMIN_USERNAME_KEY, DEFAULT_ADMIN_USERNAME);
				
			} else if ("ME_ADMIN_PASSWORD_HASH".equals(pProperty)) {
				String _password = getProperty(SYSPROP_ADMIN_PASSWORD_KEY, DEFAULT_ADMIN_PASSWORD);
				// Only the hash of the configured or default password reaches the template; the
				// plain text is never returned.
				return adminCrux.hashString(_password);
				
			} else if ("ME_ADMIN_CRUX".equals(pProperty)) {
				return adminCrux.getCrux();
				
			} else if ("ME_ADMIN_EMAIL".equals(pProperty)) {
				return getProperty(SYSPROP_ADMIN_EMAIL_KEY, DEFAULT_ADMIN_EMAIL);
				
			} else if ("EFT_CONFIG_CRUX".equals(pProperty)) {
				return eftConfigCrux.getCrux();
				
			} else if ("EFT_PERMITTED".equals(pProperty)) {
				return getProperty(SYSPROP_EFT_PERMITTED_KEY, DEFAULT_EFT_PERMITTED);
				
			} else if ("EFT_ENABLED".equals(pProperty)) {
				return getProperty(SYSPROP_EFT_ENABLED_KEY, DEFAULT_EFT_ENABLED);
				
			} else if ("EFT_HOST".equals(pProperty)) {
				return getProperty(SYSPROP_EFT_HOST_KEY, DEFAULT_EFT_HOST);
				
			} else if ("EFT_PORT".equals(pProperty)) {
				return getProperty(SYSPROP_EFT_PORT_KEY, DEFAULT_EFT_PORT);
				
			} else if ("EFT_ADMIN_USERNAME".equals(pProperty)) {
				return getProperty(SYSPROP_EFT_ADMIN_USERNAME_KEY, DEFAULT_EFT_ADMIN_USERNAME);
				
			} else if ("EFT_ADMIN_PASSWORD_HASH".equals(pProperty)) {
				String _password = getProperty(SYSPROP_EFT_ADMIN_PASSWORD_KEY, DEFAULT_EFT_ADMIN_PASSWORD);
				// Unlike the admin password, this value is encrypted with eftConfigCrux, with
				// "EftPassword" as the second argument, rather than hashed.
				return eftConfigCrux.encrypt(_password, "EftPassword");
				
			} else if ("EFT_SITE".equals(pProperty)) {
				return getProperty(SYSPROP_EFT_SITE_KEY, DEFAULT_EFT_SITE);
				
			} else if ("EFT_AUTOSYNC_ENABLED".equals(pProperty)) {
				return getProperty(SYSPROP_EFT_AUTOSYNC_KEY, DEFAULT_EFT_AUTOSYNC);
				
			} else {
				// Raw lookup with no default and no blank check, so a whitespace-only property is
				// returned as is, and an unset one yields null.
				return System.getProperty(pProperty);
			}
		}

		private String getProperty(String pProperty, String pDefault) {
			String _tempString = System.getProperty(pProperty);
			// A whitespace-only value counts as unset, but a non-blank value is returned
			// untrimmed: " 1200 " stays " 1200 ".
			if ((_tempString == null) || (_tempString.trim().length() == 0)) {
				_tempString = pDefault;
			}
			return _tempString;
		}
		
		private String escapeSingleQuotes(String pString) {
			if (pString == null) {
				return null;
			}
			return (pString.replace("'", "''"));
		}
		
	}

}
