/*
 * Demo program that sets up console logging for the application name "example" at INFO, then logs
 * an info line and an error carrying a two-level cause chain.
 */
package com.sg.lorsavan.logging;

import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Example {

    private Example(){
    }

    public static void main(String[] args){
        LoggingHelper.configureConsole("example", Level.INFO);
        Logger log = LogManager.getLogger(Example.class);
        log.info("The example application has started");
        log.error("The example application failed", new IllegalStateException("no such order", new NumberFormatException("abc")));
    }
}
