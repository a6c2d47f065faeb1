/*
 * Base for upgrade steps that rewrite files on disk. upgrade records the environment and calls the
 * subclass's performUpgrade, logging any IOException and returning false instead. The helpers
 * replace a file from a named resource by way of a temporary file. They also back files up, either
 * next to the original with a numeric suffix or into an UpgraderBackups folder under the
 * environment's backup directory, each time picking the first unused name. The backup helpers
 * report failure by logging and returning false rather than throwing.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.common.util.IOUtils;
import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFileUpgrader extends AbstractUpgrader
{
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFileUpgrader.class);

  public AbstractFileUpgrader(String pDescription, String pUpgradesFrom, String pUpgradesTo)
  {
    super(pDescription, pUpgradesFrom, pUpgradesTo);
  }

  public AbstractFileUpgrader(String pDescription, PersistentStorageVersion pUpgradesFrom, PersistentStorageVersion pUpgradesTo)
  {
    super(pDescription, pUpgradesFrom, pUpgradesTo);
  }

  public AbstractFileUpgrader(ResourceBundle pBundle)
  {
    super(pBundle);
  }

  abstract boolean performUpgrade() throws IOException;

  public final boolean upgrade(IUpgradeEnvironment pUpgradeEnvironment)
  {
    setUpgradeEnvironment(pUpgradeEnvironment);

    try
    {
      return performUpgrade();
    }
    catch(IOException pIOE)
    {
      LOGGER.error("The following I/O Exception occurred while executing upgrade: ", pIOE);
      return false;
    }
  }

  /**
   * The temp file is created in the destination's own directory, named from the destination's
   * name, filled as text or binary from the resource, then passed with the destination to
   * IOUtils.safeReplace, whose result is returned.
   */
  protected boolean replaceFile(String pSourceResource, File pDestFile, boolean pIsTextFile) throws IOException
  {
    File _tempFile = File.createTempFile(pDestFile.getName(), null, pDestFile.getParentFile());

    if(pIsTextFile)
    {
      IOUtils.createTextFileFromResource(pSourceResource, _tempFile);
    }
    else
    {
      IOUtils.createFileFromResource(pSourceResource, _tempFile);
    }

    boolean _result = IOUtils.safeReplace(pDestFile, _tempFile);
    LOGGER.info("Successfully created new file \"" + pDestFile.getAbsolutePath() + "\"");

    return _result;
  }

  /**
   * A file that does not exist is not an error here: returns true without copying anything.
   */
  protected static boolean backupFileIfExists(File pFile)
  {
    Validate.notNull(pFile, "pFile");

    if(pFile.exists())
    {
      return backupFile(pFile);
    }

    return true;
  }

  protected static boolean backupFile(File pFile)
  {
    Validate.notNull(pFile, "pFile");

    if(!pFile.exists())
    {
      LOGGER.error("Failed to back up file \"" + pFile.getAbsolutePath() + "\" because the file does not exist.");
      return false;
    }

    File _backupFile = null;
    // Suffixes start at 1; for server.xml with server.xml.1 already present, the copy goes to
    // server.xml.2.
    int _index = 1;

    for(;;)
    {
      _backupFile = new File(pFile.getParentFile(), pFile.getName() + "." + _index);

      if(!_backupFile.exists())
      {
        // Read before the copy so the backup can be given the original's timestamp; failing to set
        // it only logs a warning and still counts as success.
        long _lastModified = pFile.lastModified();

        try
        {
          FileUtils.copyFile(pFile, _backupFile);

          if(!_backupFile.setLastModified(_lastModified))
          {
            LOGGER.warn("Failed to set last modified time for backup file \"" + _backupFile.getAbsolutePath() + "\"");
          }

          LOGGER.info("Backed up file \"" + pFile.getAbsolutePath() + "\" to \"" + _backupFile.getAbsolutePath() + "\"");
          return true;
        }
        catch(IOException pIOE)
        {
          LOGGER.error("Failed to back up file \"" + pFile.getAbsolutePath() + "\" to \"" + _backupFile.getAbsolutePath() + "\"");
          return false;
        }
      }

      _index++;
    }
  }

  /**
   * Reuses an existing folder and returns null only when the folder is absent and cannot be
   * created.
   */
  protected File createBackupDirectory()
  {
    File _backupDirectory = new File(environment.getBackupDirectory(), "/UpgraderBackups");

    if(!_backupDirectory.exists() && !_backupDirectory.mkdirs())
    {
      LOGGER.error("Failed to create backup directory \"" + _backupDirectory.getAbsolutePath() + "\"");
      return null;
    }

    LOGGER.debug("Using backup directory \"" + _backupDirectory.getAbsolutePath() + "\"");
    return _backupDirectory;
  }

  /**
   * Unlike backupFile, the copy goes into the shared backup folder and keeps the plain name when
   * it is free. Returns false if the folder or a free name cannot be found or the copy fails.
   */
  protected boolean backupFileToBackupDirectory(File pFile)
  {
    File _backupDirectory = createBackupDirectory();

    if(_backupDirectory == null)
    {
      return false;
    }

    File _backupFile = resolveBackupFile(_backupDirectory, pFile);

    if(_backupFile == null)
    {
      return false;
    }

    try
    {
      FileUtils.copyFile(pFile, _backupFile);
      LOGGER.debug("Backed up source file \"" + pFile.getAbsolutePath() + "\" to backup file \"" + _backupFile.getAbsolutePath() + "\"");
      return true;
    }
    catch(IOException pIOE)
    {
      LOGGER.error("Failed to backup source file \"" + pFile.getAbsolutePath() + "\" to backup file \"" + _backupFile.getAbsolutePath() +"\"", pIOE);
      return false;
    }
  }

  /**
   * Index 0 tries the bare name, then name.1, name.2, …, returning the first that does not exist;
   * with server.xml and server.xml.1 present it returns server.xml.2. Null comes only when every
   * index below Integer.MAX_VALUE is taken.
   */
  protected File resolveBackupFile(File pDirectory, File pReferenceFile)
  {
    for(int i = 0; i < Integer.MAX_VALUE; i++)
    {
      File _tempFile = null;

      if(i == 0)
      {
        _tempFile = new File(pDirectory, pReferenceFile.getName());
      }
      else
      {
        _tempFile = new File(pDirectory, pReferenceFile.getName() + "." + i);
      }

      if(!_tempFile.exists())
      {
        return _tempFile;
      }
    }

    LOGGER.error("Failed to resolve a backup file for reference file \"" + pReferenceFile.getAbsolutePath() + "\"");
    return null;
  }
}
