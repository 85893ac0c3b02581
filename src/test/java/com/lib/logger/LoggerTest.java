/*
 * Checks Logger's file output. The folder, the file name and the app version are set first, and
 * file logging is switched on only around the calls meant to reach the file. A line is written
 * only when its last argument is true and file logging is on. The file starts with the app
 * version, and a logged exception's class and message appear with its line.
 */
package com.lib.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onlyMarkedLinesReachTheFileAndOnlyWhileFileLoggingIsOn() throws Exception {
        Logger.setFilePath(folder.getRoot().getPath());
        Logger.setFileName("md");
        Logger.setAppVersion("3.5.0");
        // This error is marked for the file but sent while file logging is off, so it must not
        // appear.
        Logger.setFileLogging(false);
        Logger.e("Tag", "before", true);
        Logger.setFileLogging(true);
        Logger.i("Tag", "kept", true);
        Logger.v("Tag", "skipped", false);
        Logger.e("Tag", "failed", new IllegalStateException("cause"), true);
        Logger.setFileLogging(false);
        // The name given to setFileName gets a .log suffix inside the folder set by setFilePath.
        String log = new String(Files.readAllBytes(new File(folder.getRoot(), "md.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.startsWith("App version: 3.5.0"));
        assertTrue(log.contains("I/Tag: kept"));
        assertTrue(log.contains("E/Tag: failed") && log.contains("IllegalStateException: cause"));
        assertFalse(log.contains("before") || log.contains("skipped"));
    }
}
