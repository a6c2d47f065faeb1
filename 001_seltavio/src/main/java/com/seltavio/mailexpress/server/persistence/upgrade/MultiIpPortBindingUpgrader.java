package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.common.util.InetAddressUtils;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Rebinds the server to every non link-local IP address of the host (plus localhost),
 *  both in server.xml and in the stored binding strings.
 */
public class MultiIpPortBindingUpgrader extends AbstractUpgrader  {
   private static final Logger LOG = LoggerFactory.getLogger(MultiIpPortBindingUpgrader.class);
   
   private static final int DEFAULT_PORT = 443;
   private static final String RESOURCE_BUNDLE = "com.seltavio.mailexpress.server.persistence.upgrade.MultiIpPortBindingUpgrader";
   private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);   
   
   public MultiIpPortBindingUpgrader() {
      super(resourceBundle);
   }

   // Upgrades server.xml first, then the database.
   
   /** @see AbstractUpgrader#upgrade(com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment) */
   @Override
   public boolean upgrade(IUpgradeEnvironment pUpgradeEnvironment) {
      // Stored in the inherited field so the nested upgraders and any base-class logic see the
      // same environment.
      environment = pUpgradeEnvironment;
      
      // server.xml is rewritten before the database; the && short-circuits, so if the XML step
      // returns false the database binding strings are left untouched.
      return (new ServerXMLUpgrader(resourceBundle).upgrade(environment))
   		&& (new DBUpgrader(resourceBundle).upgrade(environment));
   }
   
   // upgrade server.xml
   private static class ServerXMLUpgrader extends AbstractServerXMLUpgrader {
   	// Temporarily tracks a connector we know works. We keep this around so that we know
   	// we have at least one connector we can actually use.
   	
   	private static final int DEFAULT_LOCAL_PORT = 8443;
   	/**
   	 * Clone of the first non-DMZ connector, taken before that connector is rebound to
   	 * localhost:8443; it stays null if server.xml has no such connector.
   	 */
   	private HierarchicalConfiguration defaultConnector;
   	
   	public ServerXMLUpgrader(ResourceBundle pResourceBundle) {
   		super(pResourceBundle);
   	}
   	
   	@Override
   	boolean updateXMLConfiguration(XMLConfiguration pConfiguration) {
   		LOG.info("ServerXMLUpgrader | updateXMLConfiguration()");

         // Snapshot of the connectors taken before any are added, so the loop below never touches
         // the connectors that addConnectors creates.
         List<?> _connectorConfigurations = pConfiguration.configurationsAt("Service.Connector");
   		deleteConnectors(_connectorConfigurations);
   				
   		// Runs after deleteConnectors because createNode needs defaultConnector, which only
   		// deleteConnectors sets.
   		addConnectors(pConfiguration);
   		
   		return true;
   	}
   	
   	// Clears (and thus removes) all non-DMZ connectors, except the first one, which is kept
   	// as the template for new connectors and rebound to localhost.
   	private void deleteConnectors(List<?> pConnectorConfigurations) {
   	   // Iterates by index over the list captured up front; clearing an entry empties its node but
   	   // does not shrink this list.
   	   for (int _i=0; _i<pConnectorConfigurations.size(); _i++) {
   	   	// the way the xml file is put together, the object type within the list should be
   	   	// a HierarchicalConfiguration. If it isn't, then let's just assume it isn't anything
   	   	// we can make any adjustments to.
   	   	
            Object _tempConfig = pConnectorConfigurations.get(_i);
            if (!(_tempConfig instanceof HierarchicalConfiguration)) {
         		LOG.error("Encountered unexpected object type in XMLConfiguration: " + _tempConfig);
         	}
            else {
               HierarchicalConfiguration _connectorConfiguration = (HierarchicalConfiguration) _tempConfig;
               
               if (!"com.seltavio.protocolhandler.DMZProtocolHandler".equals(_connectorConfiguration.getString("[@protocol]"))) {
               	// Let's leave the DMZ connector alone, but otherwise, split up the ME connectors...
               	
               	// Save the node.
               	
               	if (defaultConnector == null) {
                	   // Cloned before the address and port are overwritten, so new connectors
                	   // inherit the original settings rather than localhost:8443.
                	   defaultConnector = (HierarchicalConfiguration)_connectorConfiguration.clone();
                        	
                	// prepare that connector for a "success" connection
               	   setProperty(_connectorConfiguration, "[@address]", "localhost");
               	   setProperty(_connectorConfiguration, "[@port]", DEFAULT_LOCAL_PORT);
               	}
               	// otherwise blow the rest away...
               	else {
                     LOG.info(String.format("Deleting connector [%s:%s] to server.xml",
                        _connectorConfiguration.getString("[@address]"),
                        _connectorConfiguration.getString("[@port]")));
                  
               		// Clearing every key of the subnode is what removes the connector's attributes
               		// from the saved XML.
               		_connectorConfiguration.clear();
               	}
               }
         	}
   	   }
   	}
   	
   	/**
   	 * Updates the attribute when it exists, otherwise creates it, so the template connector gets
   	 * an address and port either way.
   	 */
   	private void setProperty(HierarchicalConfiguration pConnector, String pPropertyKey, Object pValue) {
   		if (pConnector.containsKey(pPropertyKey)) {
   			pConnector.setProperty(pPropertyKey, pValue);
   		}
   		else {
   			pConnector.addProperty(pPropertyKey, pValue);
   		}
   	}
   	
   	// For all IP addresses identified by the OS, create a connector in the server.xml file
   	// matching the address "connected" to that IP, using the default port (443).
   	private void addConnectors(XMLConfiguration pConfig) {
   		Collection<InetAddress> _ipList = InetAddressUtils.getNetworkInterfaceIPList("All");
   		
   		for (InetAddress _address : _ipList) {
   			// If we got this far, then we need to at least add ourselves to the config file.
   			// Ignore link-local addresses, as they're sort of worthless
   			if (!_address.isLinkLocalAddress()) {
   		   	// One connector per non link-local address, all on port 443; an address listed twice
   		   	// by the OS gets two identical connectors.
   		   	addNode(pConfig, _address.getHostAddress(), DEFAULT_PORT);
   			}
   		}
   		
   		// always add the localhost
   		addNode(pConfig, "localhost", DEFAULT_PORT);
   	}
   	
   	/**
   	 * createNode can return null when no template exists; in that case the attribute calls below
   	 * throw a NullPointerException.
   	 */
   	private void addNode(XMLConfiguration pConfig, String pAddress, int pPort) {
   		ConfigurationNode _newConnector = createNode();
   		
         LOG.info(String.format("Adding connector [%s:%s] to server.xml", pAddress, pPort));
				
			// now grab our templated node, and get its configuration
   		SubnodeConfiguration _subnodeConfig = pConfig.configurationAt("Service");
   		
			// set the address and port
			_newConnector.addAttribute(new HierarchicalConfiguration.Node("address", pAddress));
			_newConnector.addAttribute(new HierarchicalConfiguration.Node("port", pPort));
				
			// and last, add the node to the rest
			_newConnector.setParentNode(_subnodeConfig.getRootNode());
			_subnodeConfig.addNodes(null, Arrays.asList(_newConnector));  // Arrays.asList() converts array to List<T> 
   	}
   	
   	// Note: should be save to return a cloned node here. There's not much value to a node without context.
   	private ConfigurationNode createNode() {
   		if (defaultConnector == null) {
   			LOG.error("The default connector was never made; original server.xml didn't have any ME connectors...");
   			
   			return null;
   		}
   	
   		// The clone already holds the template's attributes; address and port are then set
   		// explicitly on the copy.
   		ConfigurationNode _newConnector = (ConfigurationNode)defaultConnector.getRootNode().clone();
   			
			// copy every attribute of the template except address and port
         for (int _j=0; _j<defaultConnector.getRootNode().getAttributeCount(); _j++) {
         	// Skips address and port because addNode adds its own values for them.
         	if (!"address".equals(defaultConnector.getRootNode().getAttribute(_j).getName())
         		&& !"port".equals(defaultConnector.getRootNode().getAttribute(_j).getName())) {
         		_newConnector.addAttribute((ConfigurationNode)defaultConnector.getRootNode().getAttribute(_j).clone());
         	}
      	}
   		
   		return _newConnector;
   	}
   }

	private static class DBUpgrader extends AbstractDatabaseUpgrader {
		public DBUpgrader(ResourceBundle pResourceBundle) {
			super(pResourceBundle);
		}

		/** @see AbstractDatabaseUpgrader#performUpgrade() 
		 * @throws SQLException */
		@Override
		boolean performUpgrade() throws SQLException {
	      LOG.info("DBUpgrader | performUpgrade()");
	   
		   // The bundle's dbUpgrade statements run before the inserts, so whatever they prepare or
		   // clear is in place first.
		   executeStatementSet(resourceBundle, "dbUpgrade", true);
			
			Collection<InetAddress> _ipList = InetAddressUtils.getNetworkInterfaceIPList("All");
			
			for (InetAddress _address : _ipList) {
				// If we got this far, then we need to at least add ourselves to the config file.
				// Ignore link-local addresses, as they're sort of worthless
				if (!_address.isLinkLocalAddress()) {
					PreparedStatement _statement = null;
					try {
						String _statementString = "INSERT INTO GeneralConfig_bindingStrings (GeneralConfig_identifier, bindingStrings) VALUES (-1,?)";   
					   _statement = getConnection().prepareStatement(_statementString);
					   _statement.setString(1, String.format("%s:%d", _address.getHostAddress(), DEFAULT_PORT));
					   
						LOG.debug("Executing statement: " + _statementString);
						_statement.executeUpdate();
					}
					finally {
						// If prepareStatement throws, _statement is still null; close() then
						// throws a NullPointerException, which this catch swallows so the original
						// SQLException propagates.
						try {_statement.close();} catch (Exception pE) {}
					}
				}
			}
			
			return true;
		}
	}

}
