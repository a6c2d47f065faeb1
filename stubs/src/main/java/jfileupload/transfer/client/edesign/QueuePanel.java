/*
 * Stand-in for the JFileUpload library's upload queue panel (not served by any registry): the list of
 * files the user chose to upload.
 */
package jfileupload.transfer.client.edesign;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Shows the queued files.
 */
public class QueuePanel extends JScrollPane {
    private final List<File> files = new ArrayList<File>();

    private final DefaultListModel<String> model = new DefaultListModel<String>();

    public QueuePanel() {
        setViewportView(new JList<String>(model));
    }

    /**
     * Adds files to the queue.
     *
     * @param pFiles the files chosen
     */
    public synchronized void add(File[] pFiles) {
        for (File _file : pFiles) {
            files.add(_file);
            model.addElement(_file.getName());
        }
    }

    /**
     * @return the queued files
     */
    public synchronized List<File> getFiles() {
        return new ArrayList<File>(files);
    }

    /**
     * @return the names of the queued files
     */
    public synchronized List<String> getFilenames() {
        List<String> _names = new ArrayList<String>();
        for (File _file : files) {
            _names.add(_file.getName());
        }
        return _names;
    }
}
