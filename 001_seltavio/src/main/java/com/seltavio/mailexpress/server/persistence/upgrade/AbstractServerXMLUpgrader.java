/*
 * Base for upgrades that edit conf/server.xml under the installation directory. performUpgrade
 * wraps the file in a ServerXMLConfiguration, backs it up into the backup folder, loads it, lets
 * the subclass change the loaded XMLConfiguration and then saves it.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.common.ServerXMLConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServerXMLUpgrader extends AbstractFileUpgrader
{
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractServerXMLUpgrader.class);

  public AbstractServerXMLUpgrader(ResourceBundle pResourceBundle)
  {
    super(pResourceBundle);
  }

  /**
   * Returning false stops the upgrade before saving, so this code leaves the file on disk
   * unchanged.
   */
  abstract boolean updateXMLConfiguration(XMLConfiguration pConfig);

  @Override
  boolean performUpgrade() throws IOException
  {
    File _serverXMLFile = new File(environment.getInstallationDirectory(), "conf/server.xml");
    ServerXMLConfiguration _serverXMLConfiguration = new ServerXMLConfiguration(_serverXMLFile.getAbsolutePath());

    return performUpgrade(_serverXMLConfiguration);
  }

  /**
   * A missing config file or a failed backup skips the upgrade but still returns true, so neither
   * counts as a failure; a failure to load, update or save returns false.
   */
  protected boolean performUpgrade(ServerXMLConfiguration pServerXMLConfiguration) throws IOException
  {
    File _serverConfigFile = pServerXMLConfiguration.getConfigFile();

    if(!pServerXMLConfiguration.configFileAvailable())
    {
      LOGGER.warn("Failed to locate configuration file \"" + _serverConfigFile.getAbsolutePath() + ".\" Skipping upgrade.");
      return true;
    }

    // The backup is taken before the file is loaded or changed.
    if(!super.backupFileToBackupDirectory(_serverConfigFile))
    {
      return true;
    }

    XMLConfiguration _config = pServerXMLConfiguration.loadXMLConfiguration();

    if(_config == null)
    {
      LOGGER.error("Failed to load configuration from file \"" + _serverConfigFile.getAbsolutePath() + "\"");
      return false;
    }

    if(!updateXMLConfiguration(_config))
    {
      LOGGER.error("Failed to update configuration file \"" + _serverConfigFile.getAbsolutePath() + "\"");
      return false;
    }

    if(!pServerXMLConfiguration.saveXMLConfiguration(_config))
    {
      LOGGER.error("Failed to save configuration to file \"" + _serverConfigFile.getAbsolutePath() + "\"");
      return false;
    }

    return true;
  }
}
