/*
 * Stand-in for the JFileUpload library's BatchTransferUI (not served by any registry): the upload UI
 * that queues the files the user chooses and uploads them all on start.
 */
package jfileupload.transfer.client.edesign;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import jfileupload.transfer.client.core.TransferUI;
import jfileupload.upload.client.JSMApplet;

/**
 * Upload UI: "Add…" queues chosen files, {@code START_AC} posts each to the configured {@code url}.
 */
public class BatchTransferUI extends TransferUI implements ActionListener {
    private final QueuePanel queuePanel = new QueuePanel();

    @Override
    public void setup(JSMApplet pApplet, Properties pConf) {
        super.setup(pApplet, pConf);
        setLayout(new BorderLayout());
        JButton _add = new JButton("Add…");
        _add.setActionCommand("ADD_AC");
        _add.addActionListener(this);
        add(_add, BorderLayout.NORTH);
        add(queuePanel, BorderLayout.CENTER);
    }

    /**
     * @return the queue of chosen files
     */
    public QueuePanel getQueuePanel() {
        return queuePanel;
    }

    /**
     * {@code ADD_AC} lets the user choose files for the queue; {@code START_AC} uploads the queue and
     * reports the transfer done.
     *
     * @param pEvent the action
     */
    @Override
    public void actionPerformed(ActionEvent pEvent) {
        if ("ADD_AC".equals(pEvent.getActionCommand())) {
            JFileChooser _chooser = new JFileChooser();
            _chooser.setMultiSelectionEnabled(true);
            if (_chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                queuePanel.add(_chooser.getSelectedFiles());
            }
        } else if ("START_AC".equals(pEvent.getActionCommand())) {
            List<File> _files = queuePanel.getFiles();
            applet.notifyJS("JSTransferStarted", _files, null);
            for (File _file : _files) {
                upload(_file);
            }
            applet.transferDone(_files);
        }
    }

    private void upload(File pFile) {
        try {
            URL _url = new URL(conf.getProperty("url") + "?filename=" + URLEncoder.encode(pFile.getName(), "UTF-8"));
            HttpURLConnection _connection = (HttpURLConnection) _url.openConnection();
            _connection.setRequestMethod("POST");
            _connection.setDoOutput(true);
            _connection.setFixedLengthStreamingMode(pFile.length());
            try (OutputStream _out = _connection.getOutputStream()) {
                Files.copy(pFile.toPath(), _out);
            }
            if (_connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("upload of " + pFile + " answered " + _connection.getResponseCode());
            }
        } catch (IOException _ex) {
            throw new UncheckedIOException(_ex);
        }
    }
}
