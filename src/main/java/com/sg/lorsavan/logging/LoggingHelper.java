/*
 * Offers ready-made entry points into LogConfiguration: console or rolling-file setups built from
 * a context name and a java.util.logging level, and a file-driven setup that is re-applied when
 * the file changes. The watch is shared in a static WatchManager that is created on first use and
 * cleared by stopWatching, which lets a later call start a fresh one.
 */
package com.sg.lorsavan.logging;

import com.sg.lorsavan.lang.function.ExceptionalSupplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.apache.logging.log4j.core.config.ConfigurationScheduler;
import org.apache.logging.log4j.core.util.FileWatcher;
import org.apache.logging.log4j.core.util.WatchManager;
import org.apache.logging.log4j.jul.LevelTranslator;

public final class LoggingHelper {


    private LoggingHelper(){
    }

    /**
     * No "sg.log.appender" is set here, so the default configuration file is chosen; the level is
     * translated from java.util.logging to its log4j2 name, and debug output to stderr is always
     * on.
     */
    public static void configureConsole(String context, Level level){
        Properties local = new Properties();
        local.setProperty( "sg.elastic.application", context );
        local.setProperty( "sg.log.level", LevelTranslator.toLevel(level).name() );
        local.setProperty( "sg.log.debug", "true" );
        LogConfiguration.configure(local);
    }

    public static void configureRollingFile(String context, String logDir, Level level){
        Properties local = new Properties();
        local.setProperty( "sg.log.appender", "text_rolling_file" );
        local.setProperty( "sg.elastic.application", context );
        local.setProperty( "sg.log.dir", logDir );
        local.setProperty( "sg.log.level", LevelTranslator.toLevel(level).name() );
        local.setProperty( "sg.log.debug", "true" );
        LogConfiguration.configure(local);
    }

    static private WatchManager WATCH_MANAGER;
    public static final int WATCH_RELOAD_INTERVAL = 3;

    public static void configureAndWatch( final File configuration, final Runnable callback){

        // Reads the file again on every call, so each change is loaded from disk; the cast lets
        // the lambda throw the checked IOException.
        Supplier<Properties> loader = (ExceptionalSupplier<Properties>) () -> {
            Properties local = new Properties();
            try( InputStream in = new FileInputStream(configuration)){
                local.load(in);
            }
            return local;
        };

        LogConfiguration.configure( loader.get() );

        // Runs on every detected change: it re-applies the file's properties first and then runs
        // the optional callback.
        FileWatcher watcher = file -> {
            LogConfiguration.configure( loader.get() );
            if( callback != null ){
                callback.run();
            }
        };

        // Created once and polled every WATCH_RELOAD_INTERVAL seconds; later calls add more files
        // to the same manager.
        if( WATCH_MANAGER == null ){
            WATCH_MANAGER = new WatchManager( new ConfigurationScheduler() );
            WATCH_MANAGER.setIntervalSeconds( WATCH_RELOAD_INTERVAL );
        }
        WATCH_MANAGER.watchFile(configuration,watcher);
        WATCH_MANAGER.start();

    }

    public static void stopWatching(long timeout, TimeUnit timeUnit){
        if( WATCH_MANAGER == null ){
            return;
        }
        WATCH_MANAGER.stop(timeout, timeUnit);
        // Cleared so that the next configureAndWatch builds and starts a new manager.
        WATCH_MANAGER = null;
    }

}
