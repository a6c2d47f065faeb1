package com.seltavio.mailexpress.server.persistence.upgrade;

import java.sql.SQLException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides an Upgrader that will simply perform raw DDL statements on the
 * database without regard to much else. This is preferred only where the
 * outline performed by AbstractDatabaseUpgrader is a clear representation of
 * the transition.
 */
public class SimpleDDLUpgrader extends AbstractDatabaseUpgrader
{
   private static final Logger LOG =
      LoggerFactory.getLogger(SimpleDDLUpgrader.class);

   /**
    * Magic string that just names the statement for the resource bundle
    * sequence.
    */
   public static final String DDL_KEY = "Statement";
   
   private final ResourceBundle resourceBundle;
   
   /**
    * Create a new upgrader based on the given base bundle name. This
    * constructor might be a mystery, so it's advised to turn to its
    * static helper: local(). 
    */
   public SimpleDDLUpgrader(String pResourceBundle)
   {
      // The bundle is looked up twice, once for the superclass and once for this field; both
      // lookups use the same name.
      super(ResourceBundle.getBundle(pResourceBundle));
      
      resourceBundle = ResourceBundle.getBundle(pResourceBundle);
   }
   
   /**
    * The resource bundle when included local to this upgrader class can be
    * specified simply using its base name; e.g. SampleDDLUpgrader.properties
    * would be "SampleDDLUpgrader." This method helps clean up that mapping
    * from within the upgrader definition in Upgrades. It is expected that each
    * upgrader live in the same package as this class---without that assumption,
    * you wouldn't be using this helper for local resources.
    * 
    * @param pBaseBundleName base name of a bundle in this class's package
    * @return an upgrader for that bundle
    */
   public static SimpleDDLUpgrader local(String pBaseBundleName)
   {
      Class<?> _class = SimpleDDLUpgrader.class;
      String _name = _class.getName();
      // Drops the simple class name but keeps the trailing dot, e.g.
      // "com.seltavio.mailexpress.server.persistence.upgrade.".
      String _package = _name.substring(0, _name.length() - _class.getSimpleName().length());
      String _bundleName = _package + pBaseBundleName;
      
      LOG.debug("SimpleDDLUpgrader.local() | BundleName[{}]", _bundleName);
      
      return new SimpleDDLUpgrader(_bundleName);
   }
   
   @Override
   protected boolean performUpgrade() throws SQLException
   {
      executeTypedStatementSet(resourceBundle, DDL_KEY, true);
      // Commits explicitly after the statement set.
      getConnection().commit();
      
      return true;
   }
}
