/*
 * Tests the applet end to end in a separate JVM. runHost starts a WebServer on a free port over a
 * folder and copies a configuration from the host folder with its url pointed at that server. It
 * then launches BrowserHost on that configuration, writes the scripted lines to its standard input
 * and returns every line the host prints. Each test compares those lines (method results, JS:
 * callbacks, chooser messages) with an expected list, then compares file bytes between the served
 * or received folder and the local copies. server holds the server of the latest runHost call, and
 * stopServer stops it after each test.
 */
package com.seltavio.mailexpress.web.components.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seltavio.stubs.browserhost.BrowserHost;
import com.seltavio.stubs.browserhost.WebServer;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the applet in the browser-host stand-in (under Xvfb when no DISPLAY is set) on the README's
 * configurations, its url pointed at a local web server.
 */
public class TransferManagerAppletTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by every runHost call, and stopServer dereferences it, so every test has to call runHost
     * at least once before teardown.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test(timeout = 60000)
    public void uploadsTheChosenFiles() throws Exception {
        File _received = tmp.newFolder();
        File _a = file(tmp.getRoot(), "a.bin", 7);
        // Two sizes, 7 and 300000 bytes; both files land in the folder root, outside _received,
        // which the server writes uploads into.
        File _b = file(tmp.getRoot(), "b.bin", 300000);
        // hasFiles prints false and getCurrentFilenames an empty line before anything is chosen.
        // choose then selects both files, and afterwards the same calls print true and
        // "a.bin,b.bin". startTransfer prints no result of its own, only the callback naming both
        // files. jsTransferDone yields the callback with nulls.
        assertEquals(Arrays.asList("false", "", "true", "a.bin,b.bin",
                "JS: JSTransferDone([" + _a + ", " + _b + "], null)", "JS: JSTransferDone(null, null)"),
                runHost("upload.properties", _received, true, "hasFiles", "getCurrentFilenames",
                        "choose " + _a + " " + _b, "hasFiles", "getCurrentFilenames", "startTransfer", "jsTransferDone"));
        assertArrayEquals(Files.readAllBytes(_a.toPath()), Files.readAllBytes(new File(_received, "a.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(_b.toPath()), Files.readAllBytes(new File(_received, "b.bin").toPath()));
    }

    @Test(timeout = 60000)
    public void downloadsTheListedFilesIntoTheChosenFolder() throws Exception {
        File _served = tmp.newFolder();
        file(_served, "a.txt", 5);
        file(_served, "b.txt", 300000);
        File _chosen = tmp.newFolder();
        File _again = tmp.newFolder();
        // The first choose picks _chosen and the callback lists both files there. openFileChooser
        // then runs on a page thread, and the next choose waits on that thread for the chooser it
        // opens, so "choose _again" answers that chooser. hasFilesToDownload, called last, prints
        // true.
        assertEquals(Arrays.asList("JS: JSTransferDone([" + new File(_chosen, "a.txt") + ", " + new File(_chosen, "b.txt")
                + "], null)", "JS: JSTransferDone([" + new File(_again, "a.txt") + ", " + new File(_again, "b.txt")
                + "], null)", "true"), runHost("download.properties", _served, true, "choose " + _chosen,
                "openFileChooser", "choose " + _again, "hasFilesToDownload"));
        for (String _name : new String[] {"a.txt", "b.txt"}) {
            assertArrayEquals(Files.readAllBytes(new File(_served, _name).toPath()),
                    Files.readAllBytes(new File(_chosen, _name).toPath()));
            assertArrayEquals(Files.readAllBytes(new File(_served, _name).toPath()),
                    Files.readAllBytes(new File(_again, _name).toPath()));
        }
        // Stops this run's server now because the next runHost overwrites server with a new one,
        // and stopServer only stops the latest.
        server.stop(0);
        File _empty = tmp.newFolder();
        // With the files key removed, choose finds no chooser, even after trying the Add button.
        // It prints the message and nothing is downloaded into _empty.
        assertEquals(Arrays.asList("no file chooser is open", "false"),
                runHost("download.properties", _served, false, "choose " + _empty, "hasFilesToDownload"));
        assertEquals(0, _empty.list().length);
    }

    @Test(timeout = 60000)
    public void suffixesOnlyAMatchingLocale() throws Exception {
        // BrowserHost passes each following word as a String, so this only resolves to a public
        // getPropertiesFileNameExtension taking exactly two parameters.
        assertEquals(Arrays.asList("_de", ""), runHost("upload.properties", tmp.getRoot(), true,
                "getPropertiesFileNameExtension de de", "getPropertiesFileNameExtension de fr"));
    }

    private static File file(File pFolder, String pName, int pSize) throws Exception {
        byte[] _bytes = new byte[pSize];
        // The generator is seeded with the size, so a given size always gets the same bytes from
        // run to run.
        new Random(pSize).nextBytes(_bytes);
        return Files.write(new File(pFolder, pName).toPath(), _bytes).toFile();
    }

    /**
     * Serves pFolder, runs the host on the README configuration pointed at it (without its file list
     * unless pFiles), feeds it the lines and returns what it prints.
     */
    private List<String> runHost(String pConfig, File pFolder, boolean pFiles, String... pLines) throws Exception {
        server = WebServer.start(0, pFolder);
        Properties _props = new Properties();
        try (Reader _reader = Files.newBufferedReader(Paths.get("host", pConfig))) {
            _props.load(_reader);
        }
        // WebServer.start was given port 0, so the free port it bound is read back from the
        // server's address.
        _props.setProperty("url", "http://localhost:" + server.getAddress().getPort() + "/");
        if (!pFiles) {
            // Without the files key, the download test's second run gets no chooser to answer.
            _props.remove("files");
        }
        File _config = tmp.newFile();
        try (Writer _writer = Files.newBufferedWriter(_config.toPath())) {
            _props.store(_writer, null);
        }
        // Uses the test JVM's own java binary and class path so the host can load the applet and
        // the stubs. Standard error goes to a temporary file, so an unread error pipe cannot fill
        // and stall the child.
        Process _host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), BrowserHost.class.getName(), _config.getPath())
                .redirectError(tmp.newFile()).start();
        // Closing standard input after the last line ends the host's read loop. The host then
        // joins its last page call and exits, which ends its standard output and the read loop
        // below.
        try (OutputStream _in = _host.getOutputStream()) {
            _in.write((String.join("\n", pLines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        List<String> _out = new ArrayList<String>();
        BufferedReader _reader = new BufferedReader(new InputStreamReader(_host.getInputStream(), StandardCharsets.UTF_8));
        // Reads until the host exits; the test's 60-second timeout bounds a host that never does.
        for (String _line = _reader.readLine(); _line != null; _line = _reader.readLine()) {
            _out.add(_line);
        }
        return _out;
    }
}
