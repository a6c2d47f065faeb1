/*
 * Stand-in for the JFileUpload library's TransferUI (not served by any registry): the panel an applet
 * shows for a transfer.
 */
package jfileupload.transfer.client.core;

import java.util.Properties;

import javax.swing.JPanel;

import jfileupload.upload.client.JSMApplet;

/**
 * Panel of a transfer, set up with the applet that shows it and its configuration.
 */
public abstract class TransferUI extends JPanel {
    /**
     * The applet showing this UI.
     */
    protected JSMApplet applet;

    /**
     * The applet's configuration.
     */
    protected Properties conf;

    /**
     * Sets up the UI for an applet.
     *
     * @param pApplet the applet showing this UI
     * @param pConf   the applet's configuration
     */
    public void setup(JSMApplet pApplet, Properties pConf) {
        applet = pApplet;
        conf = pConf;
    }
}
