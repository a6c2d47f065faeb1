/*
 * Rewrites stored email address values into a separate address and personal name, driven entirely
 * by SQL held in a resource bundle. performUpgrade reads paired "Locate" and "Update" statement
 * lists, runs the "Prepare" set, converts, then runs the "Complete" set. For each pair,
 * convertAddresses reruns the locate query, parses each row's raw value with InternetAddress and
 * batches updates binding address, personal name and row id, committing after each pass until a
 * pass finds no rows. Values that cannot be parsed are kept as the personal name behind a
 * placeholder address, so every located row still gets an update.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Converts plain address entries (e.g. foo@bar.com) into RFC 822 format (user, foo@bar.com).
 */
public class Rfc822AddressUpgrader extends AbstractDatabaseUpgrader
{
   private static final Logger LOG =
      LoggerFactory.getLogger(Rfc822AddressUpgrader.class);

   private static final ResourceBundle BUNDLE =
      ResourceBundle.getBundle("com.seltavio.mailexpress.server.persistence.upgrade.Rfc822AddressUpgrader");
   
   public Rfc822AddressUpgrader()
   {
      super(BUNDLE);
   }
   
   /** 
    * @see com.seltavio.mailexpress.server.persistence.upgrade.AbstractDatabaseUpgrader#performUpgrade()
    */
   @Override
   boolean performUpgrade() throws SQLException
   {
      // The i-th Locate statement is paired with the i-th Update statement, so both lists must
      // list their statements in the same order.
      List<String> _locate = getValueSet(BUNDLE, "Locate");
      List<String> _update = getValueSet(BUNDLE, "Update");
      
      // A count mismatch aborts before the Prepare set runs, leaving the schema untouched.
      if (_locate.size() != _update.size())
      {
         throw new IllegalStateException("Command sets do not correlate.");
      }
      
      LOG.info("Preparing columns.");
      executeStatementSet(BUNDLE, "Prepare", true);

      LOG.info("Converting addresses.");
      convertAddresses(_locate, _update);
      
      LOG.info("Completing columns.");
      executeStatementSet(BUNDLE, "Complete", true);
      
      return true;
   }
   
   private void convertAddresses(List<String> pLocate, List<String> pUpdate)
      throws SQLException
   {
      Connection _connection = getConnection();
      // One plain Statement serves every locate query for all pairs and is closed only after the
      // last pair.
      Statement _select = _connection.createStatement();
      
      try
      {
         // All the SQL local to this method should probably return something
         // consistent, otherwise this paranoia check ain't gonna help.
         Iterator<String> _locate = pLocate.iterator();
         Iterator<String> _update = pUpdate.iterator();

         while (_locate.hasNext() && _update.hasNext())
         {
            String _locateText = _locate.next();
            String _updateText = _update.next();
            
            // Seasoned SQL-Pros might like to argue this looks less
            // than optimal...;o)
            PreparedStatement _batch = _connection.prepareStatement(_updateText);
            
            try
            {
               int _index;
               
               // Repeats until a pass finds no rows, so each Update statement must make its rows
               // stop matching the Locate query, or the same rows come back every pass. Example: a
               // pass locating 500 rows runs a 500-entry batch and commits, and the next pass
               // finds 0 and ends the loop.
               do
               {
                  LOG.info("Locating candidates | {}", _locateText);
                  
                  // execute returns false when the statement yields no result set, which is
                  // handled like an empty pass and ends the loop.
                  if (_select.execute(_locateText))
                  {
                     ResultSet _results = _select.getResultSet();
                     
                     try
                     {
                        _index = 0;
                        
                        while (_results.next())
                        {
                           // Locate queries must return the row id in column 1 and the raw address
                           // text in column 2.
                           long _id = _results.getLong(1);
                           String _email = _results.getString(2);
                           InternetAddress _rfc822 = parseAddress(_email, _id, _locateText);                           
                           _batch.setString(1, _rfc822.getAddress());
                           _batch.setString(2, _rfc822.getPersonal());
                           _batch.setLong(3, _id);
                           _batch.addBatch();
                           _index++;
                        }
                        
                        LOG.info("Executing batch [{}] | {}", _index, _updateText);
                        // Some drivers (HSQLDB) refuse to execute an empty batch.
                        if (_index > 0)
                        {
                           _batch.executeBatch();
                        }
                        
                        // Committing after each pass lets the next locate query see the rows
                        // already converted.
                        _connection.commit();
                     }
                     finally
                     {
                        _results.close();
                     }
                  }
                  else
                  {
                     _index = 0;
                  }
               }
               while (_index > 0);
            }
            finally
            {
               _batch.close();
            }            
         }
      }
      finally
      {
         _select.close();
      }
   }
   
   private InternetAddress parseAddress(String pValue, long pId, String pLocate)
   {
      InternetAddress _address = null;
      
      try
      {
         _address = new InternetAddress(pValue);
      }
      catch (AddressException pExc)
      {
         _address = new InternetAddress();
         _address.setAddress("bad.address@example.com");
         
         try
         {
            _address.setPersonal(pValue, "UTF-8");
         }
         catch (UnsupportedEncodingException pExc2)
         {
            // this might no longer be a situation where we can catch
            // this to attempt recovery...
            throw new IllegalStateException("UTF-8 not supported.", pExc2);
         }
                  
         // The warning carries the row id and the locate query so each fallback row can be traced.
         String _msg = String.format(
            "Could not convert [%s] into Rfc822 address; ID=[%s]; Using[%s]; From[%s]; Msg[%s]",
            pValue, pId, _address.toUnicodeString(), pLocate, pExc.getMessage());
         
         LOG.warn(_msg);
      }
      
      return _address;      
   }
}
