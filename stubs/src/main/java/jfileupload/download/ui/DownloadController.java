/*
 * Stand-in for the JFileUpload library's download controller (not served by any registry): the list of
 * files the configuration names for download.
 */
package jfileupload.download.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Knows the files to download.
 */
public class DownloadController {
    private final List<String> source = new ArrayList<String>();

    /**
     * @param pConf the applet configuration; its {@code files} lists the names, comma separated
     */
    public DownloadController(Properties pConf) {
        for (String _name : pConf.getProperty("files", "").split(",")) {
            if (!_name.trim().isEmpty()) {
                source.add(_name.trim());
            }
        }
    }

    /**
     * @return the names of the files to download
     */
    public List<String> getSource() {
        return source;
    }
}
