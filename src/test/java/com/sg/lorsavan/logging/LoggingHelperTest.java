package com.sg.lorsavan.logging;

import static com.sg.lorsavan.logging.LogConfigurationTest.printed;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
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
            LoggingHelper.configureConsole("shop", Level.WARNING);
            log.info("order listed");
            log.warn("order late");
            log.error("order lost", new IllegalStateException("no stock"));
        });

        assertFalse(text.contains("order listed"), text);
        assertTrue(text.contains("[shop] WARN  com.shop.Orders - order late"), text);
        assertTrue(text.contains("java.lang.IllegalStateException: no stock"), text);
        assertTrue(text.contains("at com.sg.lorsavan.logging.LoggingHelperTest"), text);
    }

    @Test
    void configuresARollingFile(@TempDir Path dir) throws Exception {
        LoggingHelper.configureRollingFile("billing", dir.toString(), Level.INFO);
        log.info("invoice sent");

        assertTrue(Files.readString(dir.resolve("billing.log")).contains("[billing] INFO  com.shop.Orders - invoice sent"));
    }
}
