/*
 * Tests logging setup by running each scenario through printed, which captures System.out while it
 * runs. One case checks per-logger levels, the fallback for an unknown appender and the report for
 * a bad level; the other checks that an uncaught thread exception is logged.
 */
package com.sg.lorsavan.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

class LogConfigurationTest {

    /**
     * Like Runnable but may throw checked exceptions, so test bodies call throwing methods
     * directly.
     */
    interface Job {
        void run() throws Exception;
    }

    /**
     * The old stream is restored in finally, so a failing job cannot leave System.out redirected.
     */
    static String printed(Job job) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void appliesLoggerLevelsAndFallsBackToTheDefaultConfig() throws Exception {
        Properties properties = new Properties();
        // An unrecognised appender name; the test still expects console output.
        properties.setProperty("sg.log.appender", "unknown");
        properties.setProperty("sg.log.level", "WARN");
        // Keys after the sg.log.level. prefix name a logger: com.shop.noisy at ERROR drops its
        // warning, and "x" with level NOPE must log a configuration warning.
        properties.setProperty("sg.log.level.com.shop.noisy", "ERROR");
        properties.setProperty("sg.log.level.x", "NOPE");
        properties.setProperty("other.key", "1");

        String text = printed(() -> {
            LogConfiguration.configure(properties);
            LogManager.getLogger("com.shop").warn("root warning");
            LogManager.getLogger("com.shop.noisy").warn("noisy warning");
        });

        assertTrue(text.contains("WARN  com.shop - root warning"), text);
        assertFalse(text.contains("noisy warning"), text);
        assertTrue(text.contains("WARN  com.sg - Error while configuring additional logger for sg.log.level.x"), text);
        // The stored properties keep every sg.* entry, the invalid one included, and drop
        // other.key.
        assertEquals(Map.of("sg.log.appender", "unknown", "sg.log.level", "WARN",
                "sg.log.level.com.shop.noisy", "ERROR", "sg.log.level.x", "NOPE"), LogConfiguration.getProperties());
    }

    @Test
    void logsUncaughtExceptionsWithTheThreadName() throws Exception {
        String text = printed(() -> {
            LoggingHelper.configureConsole("shop", java.util.logging.Level.INFO);
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("worker failed");
            }, "worker-7");
            worker.start();
            // The uncaught handler runs on the worker before it ends, so after join its output is
            // already captured.
            worker.join();
        });

        assertTrue(text.contains("ERROR com.sg.lorsavan.logging.LoggingUncaughtExceptionHandler - Uncaught exception in thread Thread[worker-7"), text);
        assertTrue(text.contains("java.lang.IllegalStateException: worker failed"), text);
    }
}
