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

/**
 * {@link JSMApplet} Transfer Manager applet.
 * <p/>
 * This applet is responsible to manage a UI that is either an upload or a download UI depending on the
 * applet configuration.
 */
public class TransferManagerApplet extends JSMApplet {
    /**
     * Base name of bundle for TransferBar
     */
    public static final String RESOURCES = "i18n_bar";

    /**
     * Base name of bundle for TransferPane
     */
    public static final String TRANSFERUIRESOURCES = "i18n_pane";

    /**
     * Base name of bundle for the download TransferBar.
     */
    public static final String RESOURCES_DOWNLOAD = "i18n_bar_download";

    /**
     * Base name of bundle for the download TransferPane
     */
    public static final String TRANSFERUIRESOURCES_DOWNLOAD = "i18n_pane_download";

    private static final Log LOG = LogFactory.getLog(TransferManagerApplet.class);

    @Override
    public void start() {

        // Must run first so that conf and ui are in place before the download check below reads
        // them.
        super.start();

        // if it's a downloader with files to download
        if ("jfileupload.download.ui.DownloadTransferUI".equalsIgnoreCase(conf.getProperty("transferui"))
                && hasFilesToDownload()) {
            this.openFileChooser();
        }
    }

    /**
     * Only a DownloadTransferUI is acted on; with no UI or any other type, this only logs.
     */
    public void openFileChooser() {
        LOG.info("open file chooser");
        TransferUI ui = this.ui;
        if (ui != null) {
            if (ui instanceof DownloadTransferUI) {
                // let the download ui show itself.
                ((DownloadTransferUI) ui).processDownload();
            }
        }
    }

    /**
     * Get additional properties file name extension for bundle if locale name equals to filePostfix.
     *
     * @param locale     locale name.
     * @param filePostfix postfix for file of properties.
     * @return additional properties file name extension if locale name equals to filePostfix, "" otherwise.
     */
    public static String getPropertiesFileNameExtension(String locale, String filePostfix) {
        // Only an exact, case-sensitive match adds a suffix, e.g. ("de", "de") gives "_de" while
        // ("de", "fr"), null or "" give "".
        return locale != null && !"".equals(locale) && locale.equals(filePostfix) ? "_" + locale : "";
    }

    /*
     *
     * JavaScript calls
     *
     */

    public void startTransfer() {
        LOG.info("startTransfer()");

        // Runs with the applet's own permissions so that a start triggered from page JavaScript,
        // which carries no privileges of its own, can still reach the UI. Any UI other than a
        // BatchTransferUI is ignored.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                if (ui != null) {
                    if (ui instanceof BatchTransferUI) {
                        ((BatchTransferUI) ui).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "START_AC"));
                    }
                }
                return null;
            }
        });
    }

    public void jsTransferDone() {
        LOG.info("jsTransferDone()");
        // Passes no file list, so the completion is signalled without naming the files.
        transferDone(null);

    }

    public String getCurrentFilenames() {
        LOG.info("getCurrentFilenames()");

        // Joins the queued names with commas and no escaping, so a name that itself holds a comma
        // cannot be told apart from two names. An empty queue, a missing UI or another UI type all
        // yield "".
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                if (ui != null) {
                    if (ui instanceof BatchTransferUI) {
                        List filenames = ((BatchTransferUI) ui).getQueuePanel().getFilenames();
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < filenames.size(); i++) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append(filenames.get(i));
                        }
                        LOG.info("filenames: " + sb.toString());
                        return sb.toString();
                    }
                }
                return "";
            }
        });
    }

    public boolean hasFiles() {
        LOG.info("hasFiles()");

        // The cast unboxes the result, so run() must always return a Boolean and never null. A
        // missing UI or one that is not a BatchTransferUI counts as having no files.
        return (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                if (ui != null) {
                    if (ui instanceof BatchTransferUI) {
                        List files = ((BatchTransferUI) ui).getQueuePanel().getFiles();
                        LOG.info("Number of files: " + files.size());
                        if (!files.isEmpty()) {
                            return Boolean.TRUE;
                        }
                    }
                }
                return Boolean.FALSE;
            }
        });
    }

    public boolean hasFilesToDownload() {
        LOG.info("hasFilesToDownload()");

        // Unlike the other JavaScript calls, this one is not wrapped in doPrivileged. A null
        // source list counts as empty.
        if (ui != null) {
            if (ui instanceof DownloadTransferUI) {
                List files = ((DownloadTransferUI) ui).getDownloadController().getSource();
                if (files != null && !files.isEmpty()) {
                    LOG.info("hasFilesToDownload | " + files.size());
                    return true;
                }
            }
        }
        return false;
    }

    /*
     *
     * Applet / Javascript bridge
     *
     */

    @Override
    public void notifyJS(String methodName, List files, String details) {
        // only the transfer-done notification is forwarded to JavaScript
        if ("JSTransferDone".equals(methodName)) {
            super.notifyJS(methodName, files, details);
        }
    }
}
