/*
 * Extends a JavaScript-callable applet so page scripts can start a queued batch transfer, read the
 * queued file names, check whether files are queued or waiting for download, and signal
 * completion. Every query and action goes through the inherited ui field and acts only when it is
 * the expected kind (BatchTransferUI for queued transfers, DownloadTransferUI for downloads);
 * otherwise it returns an empty or false result or does nothing. Startup reads the "transferui"
 * setting and, when it names the download UI and files are pending, begins the download at once.
 */
package com.seltavio.mailexpress.web.components.applet;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import jfileupload.download.ui.DownloadTransferUI;
import jfileupload.transfer.client.core.TransferUI;
import jfileupload.transfer.client.edesign.BatchTransferUI;
import jfileupload.upload.client.JSMApplet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransferManagerApplet
    extends JSMApplet
{
    public static final String RESOURCES = "i18n_bar";
    public static final String TRANSFERUIRESOURCES = "i18n_pane";
    public static final String RESOURCES_DOWNLOAD = "i18n_bar_download";
    public static final String TRANSFERUIRESOURCES_DOWNLOAD = "i18n_pane_download";
    private static final Log LOG = LogFactory.getLog(TransferManagerApplet.class);

    /**
     * Runs after super.start() so that conf and ui are set up; the setting must match
     * DownloadTransferUI's fully qualified class name, ignoring case.
     */
    public void start() {
        super.start();
        String transferUI = conf.getProperty("transferui");
        if ((DownloadTransferUI.class.getName().equalsIgnoreCase(transferUI)) && (hasFilesToDownload())) {
            openFileChooser();
        }
    }

    public void openFileChooser()
    {
      LOG.info("open file chooser");

      TransferUI ui = super.ui;
      if ((ui != null) && ((ui instanceof DownloadTransferUI)))
      {
        DownloadTransferUI downloadUI = (DownloadTransferUI)ui;
        downloadUI.processDownload();
      }
    }

    /**
     * Returns "_" plus localeProp only when it is non-empty and equal to defaultLocaleValue, e.g.
     * ("fr","fr") gives "_fr"; ("fr","en"), null or "" give "".
     */
    public static String getPropertiesFileNameExtension(String localeProp, String defaultLocaleValue)
    {
      String suffix = "";
      if ((localeProp != null) && (!"".equals(localeProp)) && (localeProp.equals(defaultLocaleValue)))
      {
        suffix = "_" + localeProp;
      }
      return suffix;
    }

    public void startTransfer()
    {
      LOG.info("startTransfer()");
      // doPrivileged runs the block with the applet's own permissions rather than those of the
      // calling page script.
      AccessController.doPrivileged(new PrivilegedAction()
      {
        public Object run()
        {
          TransferUI ui = TransferManagerApplet.this.ui;
          if (ui != null)
          {
            if ((ui instanceof BatchTransferUI))
            {
              BatchTransferUI battui = (BatchTransferUI)ui;
              // Starts the queued transfer by sending the same ActionEvent the UI would get;
              // "START_AC" is the command string.
              battui.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "START_AC"));
            }
          }

          return null;
        }
      });
    }

    public void jsTransferDone()
    {
      LOG.info("jsTransferDone()");
      transferDone(null);
    }

    public String getCurrentFilenames()
    {
      LOG.info("getCurrentFilenames()");
      // Joins the queued names with commas and no spaces, e.g. ["a.txt","b.txt"] gives
      // "a.txt,b.txt"; an empty queue or a non-batch UI gives "".
      return (String)AccessController.doPrivileged(new PrivilegedAction()
      {
        public Object run()
        {
          TransferUI ui = TransferManagerApplet.this.ui;
          if (ui != null)
          {
            if ((ui instanceof BatchTransferUI))
            {
              BatchTransferUI battui = (BatchTransferUI)ui;
              List filenames = battui.getQueuePanel().getFilenames();
              StringBuilder sb = new StringBuilder();
              for (int i = 0; i < filenames.size(); i++)
              {
                if (i > 0) {
                  sb.append(",");
                }
                sb.append(filenames.get(i));
              }
              TransferManagerApplet.LOG.info("filenames: " + sb.toString());
              return sb.toString();
            }
          }
          return "";
        }
      });
    }

    public boolean hasFiles()
    {
      LOG.info("hasFiles()");
      // The Boolean from the privileged block is unboxed here; a non-batch UI or an empty queue
      // yields false.
      return ((Boolean)AccessController.doPrivileged(new PrivilegedAction()
      {
        public Object run()
        {
          TransferUI ui = TransferManagerApplet.this.ui;
          if (ui != null)
          {
            if ((ui instanceof BatchTransferUI))
            {
              BatchTransferUI battui = (BatchTransferUI)ui;

              List files = battui.getQueuePanel().getFiles();
              TransferManagerApplet.LOG.info("Number of files: " + files.size());
              if (!files.isEmpty()) {
                return Boolean.TRUE;
              }
            }
          }
          return Boolean.FALSE;
        }
      })).booleanValue();
    }

    /**
     * Runs without doPrivileged; a null or empty source list from the download controller counts
     * as no files.
     */
    public boolean hasFilesToDownload()
    {
      LOG.info("hasFilesToDownload()");
      TransferUI ui = this.ui;
      if ((ui != null) && ((ui instanceof DownloadTransferUI)))
      {
        DownloadTransferUI downloadUI = (DownloadTransferUI)ui;

        List files = downloadUI.getDownloadController().getSource();
        if ((files != null) && (!files.isEmpty()))
        {
          LOG.info("hasFilesToDownload | " + files.size());
          return true;
        }
      }
      return false;
    }

    /** Only the transfer-done notification is passed on to JavaScript. */
    public void notifyJS(String notification, List args, String message)
    {
      // Calling equals on the literal means a null notification is dropped without an exception.
      if ("JSTransferDone".equals(notification)) {
        super.notifyJS(notification, args, message);
      }
    }
}
