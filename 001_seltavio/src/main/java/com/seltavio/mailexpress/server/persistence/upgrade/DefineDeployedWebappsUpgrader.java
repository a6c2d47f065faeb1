package com.seltavio.mailexpress.server.persistence.upgrade;

import java.util.ResourceBundle;

import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DefineDeployedWebappsUpgrader is a configuration
 *   upgrader.
 *
 * Added two child nodes for the Service.Engine.Host node.
 * The first is the boolean
 * Service.Engine.Host[@deployOnStartup] which needs
 * to be set to false.
 * The second node is the
 * Service.Engine.Host.Context child node. This node is
 * responsible for defining the web apps to deploy.
 * To do that each Context node needs two child nodes,
 * docBase and path. docBase is the root directory of
 * the web app (must match the the name of a folder in the
 * install directory. path is the path of the web app.
 */
public class DefineDeployedWebappsUpgrader extends AbstractServerXMLUpgrader {

    private static final Logger LOG = LoggerFactory.getLogger(DefineDeployedWebappsUpgrader.class);
    private static final String RESOURCE_BUNDLE = "com.seltavio.mailexpress.server.persistence.upgrade.DefineDeployedWebappsUpgrader";
    /**
     * Loaded during class initialization; if the bundle cannot be found, loading this class fails.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    /**
     * Constructor
     */
    public DefineDeployedWebappsUpgrader() {
        super(resourceBundle);
    }

    /**
     * Updates the server.xml file to add information on deployed web apps.
     */
    boolean updateXMLConfiguration(XMLConfiguration pConfiguration) {


        // There is only one Host in the config
        String _nodeId = "Service(0).Engine(0).Host(0)";

        // Create the property, set flag to false
        pConfiguration.setProperty(_nodeId + "[@deployOnStartup]", "false");
        // setProperty replaces any existing value, so running this upgrader again gives the same
        // result. Only the first Host of the first Engine is touched.
        LOG.debug("creating node: " + _nodeId + "[@deployOnStartup]");


        // The new node containing information about the web apps
        _nodeId = "Service(0).Engine(0).Host(0).Context(0)";

        // set the context path
        pConfiguration.setProperty(_nodeId + "[@path]","/");
        // Writing at index 0 replaces the path of an existing first Context rather than adding a
        // second Context.
        LOG.debug( "creating node:" + _nodeId + "[@path]");

        // set the document root
        pConfiguration.setProperty(_nodeId + "[@docBase]","ROOT");
        LOG.debug("creating node:" + _nodeId + "[@docBase]");

        // Always true; whether the Service/Engine/Host path existed beforehand is not checked.
        return true;

    }
}
