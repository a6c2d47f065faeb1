package com.seltavio.mailexpress.common;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and saves the server's configuration file, conf/server.xml.
 */
public class ServerXMLConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerXMLConfiguration.class);

    private final File configFile;

    /**
     * @param pConfigFilePath The path of server.xml.
     */
    public ServerXMLConfiguration(String pConfigFilePath) {
        this.configFile = new File(pConfigFilePath);
    }

    public File getConfigFile() {
        return configFile;
    }

    /**
     * @return True if the file exists and can be read and written.
     */
    public boolean configFileAvailable() {
        // All three checks are needed because the same file is both loaded and saved back.
        return configFile.isFile() && configFile.canRead() && configFile.canWrite();
    }

    /**
     * @return The file's configuration, or null if it cannot be read.
     */
    public XMLConfiguration loadXMLConfiguration() {
        try {
            XMLConfiguration _config = new XMLConfiguration();
            // Keeps values whole: otherwise a value holding the list delimiter would be split into
            // a list and written back changed on save.
            _config.setDelimiterParsingDisabled(true);
            // Attribute values are kept whole in the same way.
            _config.setAttributeSplittingDisabled(true);
            _config.load(configFile);
            return _config;
        } catch (ConfigurationException pCE) {
            LOGGER.error("Failed to load " + configFile.getAbsolutePath(), pCE);
            // Callers must check for null; the cause is only logged.
            return null;
        }
    }

    /**
     * Writes a configuration to the file.
     *
     * @return True if it was written.
     */
    public boolean saveXMLConfiguration(XMLConfiguration pConfig) {
        try {
            pConfig.save(configFile);
            return true;
        } catch (ConfigurationException pCE) {
            LOGGER.error("Failed to save " + configFile.getAbsolutePath(), pCE);
            return false;
        }
    }
}
