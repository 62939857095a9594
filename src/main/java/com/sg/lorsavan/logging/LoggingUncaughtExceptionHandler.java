/*
 * Uncaught-exception handler, installed by LogConfiguration, that logs the failure through
 * commons-logging and also prints the stack trace to stderr so that it stays visible even when
 * logging output goes nowhere.
 */
package com.sg.lorsavan.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final static Log LOG = LogFactory.getLog( LoggingUncaughtExceptionHandler.class );

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOG.error( "Uncaught exception in thread " + t.toString(), e );
        e.printStackTrace(System.err);
    }

}
