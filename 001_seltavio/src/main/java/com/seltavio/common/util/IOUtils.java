package com.seltavio.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers.
 */
public final class IOUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(IOUtils.class);

    private IOUtils() {
    }

    /**
     * @return The directory the program was started in.
     */
    public static File getCurrentWorkingDirectory() {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * Replaces a file with another: the original is kept aside until the new file is in its
     * place, and is put back if that fails.
     *
     * @param pFile The file to replace; it need not exist.
     * @param pNewFile The file that takes its place; it is gone afterwards when the call succeeds.
     * @return True if pFile now holds the content of pNewFile.
     */
    public static boolean safeReplace(File pFile, File pNewFile) {
        // The aside file is the target's path plus ".old". A file already there under that name is
        // overwritten.
        File _aside = new File(pFile.getPath() + ".old");
        try {
            if (pFile.exists()) {
                // REPLACE_EXISTING lets a ".old" file left behind by an earlier failed call be
                // overwritten instead of blocking this move.
                Files.move(pFile.toPath(), _aside.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                // This move has no REPLACE_EXISTING because pFile was just moved aside. If a file
                // has appeared there in the meantime, the move fails and the original is restored.
                Files.move(pNewFile.toPath(), pFile.toPath());
            } catch (IOException pIOE) {
                // The aside file exists only if pFile existed, so a target that was absent stays
                // absent.
                if (_aside.exists()) {
                    Files.move(_aside.toPath(), pFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // The exception is rethrown so the outer handler logs it and the call returns
                // false.
                throw pIOE;
            }
            // The old content is deleted only once the new file is in place. Until then it is the
            // way back.
            Files.deleteIfExists(_aside.toPath());
            return true;
        } catch (IOException pIOE) {
            LOGGER.error("Failed to replace " + pFile.getAbsolutePath() + " with " + pNewFile.getAbsolutePath(), pIOE);
            return false;
        }
    }

    /**
     * Writes a text resource of the class path to a file, with the line separators of this
     * platform.
     */
    public static void createTextFileFromResource(String pResource, File pFile) throws IOException {
        // The resource is opened before the output file. A missing resource therefore throws
        // before pFile is created or truncated.
        BufferedReader _reader = new BufferedReader(new InputStreamReader(openResource(pResource), StandardCharsets.UTF_8));
        try {
            BufferedWriter _writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pFile), StandardCharsets.UTF_8));
            try {
                // readLine strips "\n", "\r\n" or "\r", and newLine writes this platform's
                // separator. The last line always ends with a separator, even if the resource's
                // did not.
                for (String _line = _reader.readLine(); _line != null; _line = _reader.readLine()) {
                    _writer.write(_line);
                    _writer.newLine();
                }
            } finally {
                _writer.close();
            }
        } finally {
            _reader.close();
        }
    }

    /**
     * Writes a resource of the class path to a file, byte for byte.
     */
    public static void createFileFromResource(String pResource, File pFile) throws IOException {
        // The resource is opened first, so a missing resource leaves pFile untouched.
        InputStream _in = openResource(pResource);
        try {
            Files.copy(_in, pFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            _in.close();
        }
    }

    /**
     * The class loader resolves names from the class path root, so the name takes no leading
     * slash. A missing resource comes back as null and is turned into an IOException here.
     */
    private static InputStream openResource(String pResource) throws FileNotFoundException {
        InputStream _in = IOUtils.class.getClassLoader().getResourceAsStream(pResource);
        if (_in == null) {
            throw new FileNotFoundException("Resource not found: " + pResource);
        }
        return _in;
    }
}
