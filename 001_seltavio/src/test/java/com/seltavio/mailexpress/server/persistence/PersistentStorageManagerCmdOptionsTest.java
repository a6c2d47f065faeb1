/*
 * Checks how the options wrapper merges an options file with the parsed command line and turns -D
 * entries into system properties. parse declares only optionsfile, action and type, each taking
 * one value. Values passed straight on the command line win over the file, while for -D system
 * properties the file wins, and an unreadable file is reported as a command-line error.
 */
package com.seltavio.mailexpress.server.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentStorageManagerCmdOptionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static PersistentStorageManagerCmdOptions parse(String... pArgs) throws Exception {
        Options _options = new Options();
        for (String _name : new String[] { "optionsfile", "action", "type" }) {
            Option _option = new Option(_name, "");
            _option.setArgs(1);
            _options.addOption(_option);
        }
        // With stopAtNonOption true the parser stops at the first token it does not know, so
        // "-Dtest.shared=command" and every argument after it are kept as leftover arguments
        // instead of raising an error.
        return new PersistentStorageManagerCmdOptions(new GnuParser().parse(_options, pArgs, true));
    }

    @Test
    public void theCommandLineWinsForOptionsAndTheFileWinsForSystemProperties() throws Exception {
        File _file = folder.newFile("options.properties");
        FileWriter _writer = new FileWriter(_file);
        // The file holds two options, two -D entries (one also given on the command line) and a
        // key without the -D prefix.
        _writer.write("action=INIT\ntype=HSQL\n-Dtest.shared=file\n-Dtest.fileonly=yes\nplain=not a property\n");
        _writer.close();

        PersistentStorageManagerCmdOptions _options = parse("-optionsfile", _file.getPath(), "-action", "CHECK",
                "-Dtest.shared=command", "-Dtest.empty", "-Dtest.split=a=b", "-D=ignored");

        // CHECK from the command line beats INIT from the file, while type comes only from the
        // file.
        assertEquals("CHECK", _options.getOptionValue("action"));
        assertEquals("HSQL", _options.getOptionValue("type"));
        assertTrue(_options.hasOption("type"));
        assertFalse(_options.hasOption("timeout"));
        assertNull(_options.getOptionValue("timeout"));
        // For test.shared the file's value beats the command line's.
        assertEquals("file", System.getProperty("test.shared"));
        assertEquals("yes", System.getProperty("test.fileonly"));
        // A -D entry without = gives an empty string, and a value is split only at its first =, so
        // test.split is a=b.
        assertEquals("", System.getProperty("test.empty"));
        assertEquals("a=b", System.getProperty("test.split"));
        // A key in the file without the -D prefix does not become a system property.
        assertNull(System.getProperty("plain"));
    }

    @Test
    public void anUnreadableOptionsFileIsACommandLineError() throws Exception {
        try {
            parse("-optionsfile", new File(folder.getRoot(), "missing.properties").getPath());
            throw new AssertionError("expected a failure");
        } catch (PersistentStorageException pPSE) {
            // The missing file surfaces as a PersistentStorageException thrown while the wrapper
            // is built, carrying INVALID_COMMAND_LINE_ARGUMENTS.
            assertEquals(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS, pPSE.getPersistentStorageErrorType());
        }
    }
}
