/*
 * Stand-in for a web browser with the Java plug-in (no browser runs applets here): loads an applet
 * with parameters from a properties file, shows it in a window, runs init() and start(), makes the
 * page's JavaScript calls read from standard input, plays the user choosing files in the applet's file
 * chooser, and prints every JavaScript call the applet makes back to the page.
 */
package com.seltavio.stubs.browserhost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Usage: {@code BrowserHost <applet.properties>}, where {@code code} names the applet class and every
 * key is an applet parameter. Input lines: {@code choose <path>...} chooses files (pressing the applet's
 * "Add" button when no file chooser is open); any other line is a JavaScript call
 * {@code <method> <argument>...} whose result is printed. Calls back to the page print as
 * {@code JS: <function>(<arguments>)}. With no DISPLAY set, the host runs itself under xvfb-run.
 */
public class BrowserHost implements AppletStub, AppletContext {
    private final Properties params;

    private final URL base;

    private final Applet applet;

    private BrowserHost(Properties pParams, URL pBase, Applet pApplet) {
        params = pParams;
        base = pBase;
        applet = pApplet;
    }

    public static void main(String[] pArgs) throws Exception {
        if (System.getenv("DISPLAY") == null) {
            List<String> _command = new ArrayList<String>(Arrays.asList("xvfb-run", "-a",
                    System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    BrowserHost.class.getName()));
            _command.addAll(Arrays.asList(pArgs));
            System.exit(new ProcessBuilder(_command).inheritIO().start().waitFor());
        }
        File _file = new File(pArgs[0]).getAbsoluteFile();
        Properties _params = new Properties();
        try (Reader _reader = Files.newBufferedReader(_file.toPath())) {
            _params.load(_reader);
        }
        Applet _applet = (Applet) Class.forName(_params.getProperty("code")).getDeclaredConstructor().newInstance();
        new BrowserHost(_params, _file.getParentFile().toURI().toURL(), _applet).run(System.in);
        System.exit(0);
    }

    /**
     * Shows the applet, starts it and serves the input lines until they end.
     */
    private void run(InputStream pInput) throws Exception {
        applet.setStub(this);
        Frame _frame = new Frame(params.getProperty("code"));
        _frame.add(applet);
        _frame.setSize(400, 300);
        _frame.setVisible(true);
        Thread _lifecycle = new Thread(() -> {
            applet.init();
            applet.start();
        }, "applet");
        _lifecycle.start();
        // the applet's start, then the page's last call
        Thread _busy = _lifecycle;
        BufferedReader _in = new BufferedReader(new InputStreamReader(pInput, "UTF-8"));
        for (String _line = _in.readLine(); _line != null; _line = _in.readLine()) {
            String[] _words = _line.trim().split("\\s+");
            if ("choose".equals(_words[0])) {
                serve(_words, _busy);
            } else if (!_words[0].isEmpty()) {
                // like a page, call the applet once it has started and the last call has returned; the
                // call runs on while the next lines are read, so the user can act in a dialog it opens
                _busy.join();
                _busy = new Thread(() -> serve(_words, null), "page");
                _busy.start();
            }
        }
        _busy.join();
    }

    /**
     * Chooses files (while pBusy, if given, may still open a file chooser) or makes a page call,
     * printing what fails.
     */
    private void serve(String[] pWords, Thread pBusy) {
        try {
            if ("choose".equals(pWords[0])) {
                choose(Arrays.copyOfRange(pWords, 1, pWords.length), pBusy);
            } else {
                call(pWords);
            }
        } catch (InvocationTargetException _ex) {
            System.out.println("error: " + _ex.getCause());
        } catch (Exception _ex) {
            System.out.println("error: " + _ex);
        }
    }

    /**
     * Invokes the applet's public method of the first word's name on the other words.
     */
    private void call(String[] pWords) throws Exception {
        for (Method _method : applet.getClass().getMethods()) {
            if (_method.getName().equals(pWords[0]) && _method.getParameterTypes().length == pWords.length - 1) {
                Object _result = _method.invoke(applet, (Object[]) Arrays.copyOfRange(pWords, 1, pWords.length));
                if (_method.getReturnType() != void.class) {
                    System.out.println(_result);
                }
                return;
            }
        }
        System.out.println("error: no method " + pWords[0] + " taking " + (pWords.length - 1) + " arguments");
    }

    /**
     * Chooses files in the open file chooser, or in the one the applet's "Add" button opens.
     */
    private void choose(String[] pPaths, Thread pBusy) throws Exception {
        JFileChooser _chooser = findChooser(pBusy, 30000);
        Component _add = find(applet, pComponent -> pComponent instanceof AbstractButton
                && ((AbstractButton) pComponent).getText().startsWith("Add"));
        if (_chooser == null && _add != null) {
            SwingUtilities.invokeLater(((AbstractButton) _add)::doClick);
            _chooser = findChooser(null, 10000);
        }
        if (_chooser == null) {
            System.out.println("no file chooser is open");
            return;
        }
        JFileChooser _open = _chooser;
        File[] _files = new File[pPaths.length];
        for (int i = 0; i < pPaths.length; i++) {
            _files[i] = new File(pPaths[i]).getAbsoluteFile();
        }
        SwingUtilities.invokeAndWait(() -> {
            if (_open.isMultiSelectionEnabled()) {
                _open.setSelectedFiles(_files);
            } else {
                _open.setSelectedFile(_files[0]);
            }
            _open.approveSelection();
        });
        // lets the applet take in the choice before the next line
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Waits for a showing file chooser, at most pMillis and no longer than pBusy (if given) is alive.
     */
    private static JFileChooser findChooser(Thread pBusy, long pMillis) throws InterruptedException {
        long _end = System.currentTimeMillis() + pMillis;
        while (true) {
            for (Window _window : Window.getWindows()) {
                Component _found = _window.isShowing() ? find(_window, JFileChooser.class::isInstance) : null;
                if (_found != null) {
                    return (JFileChooser) _found;
                }
            }
            if (System.currentTimeMillis() > _end || pBusy != null && !pBusy.isAlive()) {
                return null;
            }
            Thread.sleep(50);
        }
    }

    private static Component find(Container pContainer, Predicate<Component> pTest) {
        for (Component _child : pContainer.getComponents()) {
            Component _found = pTest.test(_child) ? _child
                    : _child instanceof Container ? find((Container) _child, pTest) : null;
            if (_found != null) {
                return _found;
            }
        }
        return null;
    }

    /**
     * Makes a JavaScript call on the page: prints it.
     *
     * @param pFunction the page's function
     * @param pArgs     its arguments
     */
    public void callPage(String pFunction, Object... pArgs) {
        StringBuilder _line = new StringBuilder("JS: ").append(pFunction).append('(');
        for (int i = 0; i < pArgs.length; i++) {
            _line.append(i > 0 ? ", " : "").append(pArgs[i]);
        }
        System.out.println(_line.append(')'));
    }

    @Override
    public boolean isActive() {
        // Always true, even before start and after stop. In a browser an applet is active only
        // from just before start until just before stop.
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return base;
    }

    @Override
    public URL getCodeBase() {
        return base;
    }

    @Override
    public String getParameter(String pName) {
        return params.getProperty(pName);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int pWidth, int pHeight) {
        applet.setSize(pWidth, pHeight);
    }

    @Override
    public AudioClip getAudioClip(URL pUrl) {
        return Applet.newAudioClip(pUrl);
    }

    @Override
    public Image getImage(URL pUrl) {
        return applet.getToolkit().getImage(pUrl);
    }

    @Override
    public Applet getApplet(String pName) {
        // Always null in this stub, whereas a browser returns the page's applet of that name.
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    @Override
    public void showDocument(URL pUrl) {
        System.out.println("show: " + pUrl);
    }

    @Override
    public void showDocument(URL pUrl, String pTarget) {
        System.out.println("show: " + pUrl + " in " + pTarget);
    }

    @Override
    public void showStatus(String pStatus) {
        System.out.println("status: " + pStatus);
    }

    /**
     * The stream is dropped, so getStream always gives null. A browser keeps it under its key for
     * later lookups.
     */
    @Override
    public void setStream(String pKey, InputStream pStream) {
    }

    @Override
    public InputStream getStream(String pKey) {
        return null;
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyIterator();
    }
}
