/*
 * Stand-in for the JFileUpload library's DownloadTransferUI (not served by any registry): the download
 * UI that fetches the configured files into a folder the user chooses.
 */
package jfileupload.download.ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;

import jfileupload.transfer.client.core.TransferUI;
import jfileupload.upload.client.JSMApplet;

/**
 * Download UI: fetches each file of the controller's source from the configured {@code url}.
 */
public class DownloadTransferUI extends TransferUI {
    private DownloadController downloadController;

    @Override
    public void setup(JSMApplet pApplet, Properties pConf) {
        super.setup(pApplet, pConf);
        downloadController = new DownloadController(pConf);
    }

    /**
     * @return the controller that knows the files to download
     */
    public DownloadController getDownloadController() {
        return downloadController;
    }

    /**
     * Lets the user choose a folder, downloads every file into it and reports the transfer done.
     */
    public void processDownload() {
        JFileChooser _chooser = new JFileChooser();
        _chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (_chooser.showDialog(this, "Download") != JFileChooser.APPROVE_OPTION) {
            return;
        }
        List<File> _files = new ArrayList<File>();
        try {
            for (String _name : downloadController.getSource()) {
                File _file = new File(_chooser.getSelectedFile(), new File(_name).getName());
                try (InputStream _in = new URL(new URL(conf.getProperty("url")), _name).openStream()) {
                    Files.copy(_in, _file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                _files.add(_file);
            }
        } catch (IOException _ex) {
            throw new UncheckedIOException(_ex);
        }
        applet.transferDone(_files);
    }
}
