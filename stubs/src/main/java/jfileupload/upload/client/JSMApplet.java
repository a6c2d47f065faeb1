/*
 * Stand-in for the JFileUpload library's JSMApplet (not served by any registry): the applet base class
 * that reads its configuration from the applet parameters, shows the configured transfer UI and tells
 * the page's JavaScript about transfers. The page is reached through the browser-host stand-in.
 */
package jfileupload.upload.client;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.util.List;
import java.util.Properties;

import com.seltavio.stubs.browserhost.BrowserHost;

import jfileupload.transfer.client.core.TransferUI;

/**
 * Applet that hosts a {@link TransferUI} named by its configuration.
 */
public class JSMApplet extends Applet {
    /**
     * Applet parameters read into {@link #conf}: the UI class, the server URL and the files to download.
     */
    private static final String[] PARAMETERS = {"transferui", "url", "files"};

    /**
     * Configuration read from the applet parameters by {@link #start()}.
     */
    protected Properties conf;

    /**
     * The transfer UI created from the {@code transferui} class name.
     */
    protected TransferUI ui;

    /**
     * Reads the configuration from the applet parameters and shows the transfer UI it names.
     */
    @Override
    public void start() {
        if (ui != null) {
            return;
        }
        conf = new Properties();
        for (String _name : PARAMETERS) {
            String _value = getParameter(_name);
            if (_value != null) {
                conf.setProperty(_name, _value);
            }
        }
        try {
            ui = (TransferUI) Class.forName(conf.getProperty("transferui")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException _ex) {
            throw new IllegalStateException("cannot create transfer UI " + conf.getProperty("transferui"), _ex);
        }
        ui.setup(this, conf);
        setLayout(new BorderLayout());
        add(ui, BorderLayout.CENTER);
        validate();
    }

    /**
     * Tells the page that a transfer is done.
     *
     * @param pFiles the files transferred, or null
     */
    public void transferDone(List pFiles) {
        notifyJS("JSTransferDone", pFiles, null);
    }

    /**
     * Calls the page's JavaScript function of the given name.
     *
     * @param pMethodName the JavaScript function
     * @param pFiles      the files concerned, or null
     * @param pDetails    details, or null
     */
    public void notifyJS(String pMethodName, List pFiles, String pDetails) {
        ((BrowserHost) getAppletContext()).callPage(pMethodName, pFiles, pDetails);
    }
}
