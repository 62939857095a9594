/*
 * Tests LoggingHelper's console, rolling-file and watched-file setups through one shared logger.
 * The watch test passes a callback that releases a semaphore permit on each reload, so it can wait
 * for a reload and, after stopWatching, check that none follows.
 */
package com.sg.lorsavan.logging;

import static com.sg.lorsavan.logging.LogConfigurationTest.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingHelperTest {

    private final Logger log = LogManager.getLogger("com.shop.Orders");

    @Test
    void configuresTheConsoleAtAJulLevel() throws Exception {
        String text = printed(() -> {
            // JUL WARNING is expected to act as log4j WARN, so the info line is dropped.
            LoggingHelper.configureConsole("shop", Level.WARNING);
            log.info("order listed");
            log.warn("order late");
            log.error("order lost", new IllegalStateException("no stock"));
        });

        assertFalse(text.contains("order listed"), text);
        assertTrue(text.contains("[shop] WARN  com.shop.Orders - order late"), text);
        assertTrue(text.contains("java.lang.IllegalStateException: no stock"), text);
    }

    @Test
    void configuresARollingFile(@TempDir Path dir) throws Exception {
        // The file is named after the application inside the given directory: billing gives
        // billing.log.
        LoggingHelper.configureRollingFile("billing", dir.toString(), Level.INFO);
        log.info("invoice sent");

        assertTrue(Files.readString(dir.resolve("billing.log")).contains("[billing] INFO  com.shop.Orders - invoice sent"));
    }

    @Test
    void reappliesTheWatchedFileUntilStopped(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("logging.properties");
        // Rolling-file appender under dir, application shop, hence shop.log, at level WARN.
        Files.writeString(file, "sg.log.appender=text_rolling_file\nsg.log.dir=" + dir + "\nsg.elastic.application=shop\nsg.log.level=WARN\n");
        Semaphore reloads = new Semaphore(0);
        LoggingHelper.configureAndWatch(file.toFile(), reloads::release);
        log.info("order listed");
        log.warn("order late");
        // Of the info and warn lines only the warn passes WARN, leaving one line.
        assertEquals(1, Files.readAllLines(dir.resolve("shop.log")).size());

        String text = printed(() -> {
            // The new content has no appender key; the test expects the reload to log to the
            // console at INFO.
            Files.writeString(file, "sg.elastic.application=shop\nsg.log.level=INFO\n");
            // Moving the timestamp ten seconds ahead makes the change visible however coarse the
            // file system clock is.
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 10_000));
            // Waits up to four reload intervals, counted in seconds, for the callback.
            assertTrue(reloads.tryAcquire(4 * LoggingHelper.WATCH_RELOAD_INTERVAL, TimeUnit.SECONDS));
            log.info("order shipped");
        });
        assertTrue(text.contains("[shop] INFO  com.shop.Orders - order shipped"), text);

        LoggingHelper.stopWatching(5, TimeUnit.SECONDS);
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 20_000));
        // After stopping, a newer timestamp must bring no reload within two intervals plus a
        // second.
        assertFalse(reloads.tryAcquire(2 * LoggingHelper.WATCH_RELOAD_INTERVAL + 1, TimeUnit.SECONDS));
    }
}
