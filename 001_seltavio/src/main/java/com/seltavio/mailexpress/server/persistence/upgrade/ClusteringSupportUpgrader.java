/*
 * Upgrade step that generates a random UUID and stores it in the system preferences tree. It then
 * runs the bundle's createLicenseCol statement set, writes the UUID into the systemSerial column
 * of the License table, and runs the finish set.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.prefs.Preferences;

public class ClusteringSupportUpgrader extends AbstractDatabaseUpgrader
{
  private static final String RESOURCE_BUNDLE = "com.seltavio.mailexpress.server.persistence.upgrade.ClusteringSupportUpgrader";
  private static ResourceBundle resourceBundle = java.util.ResourceBundle.getBundle(RESOURCE_BUNDLE);

  private static final String GUID_REGISTRY_NODE = "application.unique";
  private static final String GUID_REGISTRY_ENTRY = "inaa";

  public ClusteringSupportUpgrader()
  {
    super(resourceBundle);
  }

  boolean performUpgrade() throws SQLException
  {
    // The value is stored in preferences before any SQL runs, so a failing statement still leaves
    // the new preference entry in place.
    String _guidString = String.valueOf(UUID.randomUUID());
    Preferences _node = Preferences.systemRoot().node(GUID_REGISTRY_NODE);
    _node.put(GUID_REGISTRY_ENTRY, _guidString);

    executeStatementSet(resourceBundle, "createLicenseCol", true);
    updateLicenseItem(_guidString);
    executeStatementSet(resourceBundle, "finish", true);

    return true;
  }

  private void updateLicenseItem(String pValue) throws SQLException
  {
    PreparedStatement _statement = null;

    try
    {
      // There is no WHERE clause, so every row in License receives the same value.
      _statement = getConnection().prepareStatement("UPDATE License SET systemSerial = ?");
      _statement.setString(1, pValue);
      _statement.executeUpdate();
    }
    finally
    {
      try
      {
        _statement.close();
      }
      catch(Exception pE)
      {
      }
    }
  }
}
