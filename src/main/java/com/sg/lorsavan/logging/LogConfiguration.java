/*
 * Installs a project-chosen log4j2 configuration file into a named logger context and layers
 * per-logger levels taken from properties on top of it. Properties are first handed to
 * SgPropertiesLookup so that the XML file can resolve them through the lookup, and only then is
 * the context loaded or reconfigured. The file is picked from the "sg.log.appender" property. Any
 * failure while configuring is swallowed, and its stack trace is printed to stderr only when
 * "sg.log.debug" is present. The calls are synchronized and the static flag records whether the
 * context already holds this file.
 */
package com.sg.lorsavan.logging;

import com.sg.lorsavan.logging.log4j2.SgPropertiesLookup;

import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

public final class LogConfiguration {


    private LogConfiguration(){
    }

    /**
     * True once the current config location has been applied, so a later call with the same file
     * must call reconfigure() to re-read the new property values through the lookup.
     */
    private static final AtomicBoolean CONFIGURED = new AtomicBoolean(false);

    public static Map<String, String> getProperties(){
        return SgPropertiesLookup.getProperties();
    }

    public static synchronized void configure() {
        configure(System.getProperties());
    }

    public static synchronized void configure(Properties sgProperties) {
        try {

            // Must come before loading the context, because the XML resolves its variables through
            // this lookup while it is being parsed.
            SgPropertiesLookup.setProperties(sgProperties);
            Map<String, String> properties = SgPropertiesLookup.getProperties();

            // The value names the file: the default "default" gives /sophia/log4j2-default.xml,
            // and "text_rolling_file" gives /sophia/log4j2-text_rolling_file.xml.
            String loggerConfig = properties.getOrDefault("sg.log.appender", "default" );
            URL url = LogConfiguration.class.getResource("/sophia/log4j2-" + loggerConfig + ".xml");

            // An unknown appender name falls back to the default file; if that resource is missing
            // too, the resulting exception ends in the outer catch.
            URI uri = url == null ? LogConfiguration.class.getResource("/sophia/log4j2-default.xml").toURI() : url.toURI();

            boolean debug = (sgProperties.get( "sg.log.debug" ) != null);

            if( debug ) {
                System.err.println("Loading sophia log4j configuration @ " + uri);
                sgProperties.store(System.err,"LOG4j properties");
            }

            LoggerContext context = loadContext( uri );

            // When the context was started with another file, it is switched to this URI and the
            // flag is cleared, so the reconfigure below is skipped for this call.
            if( uri.compareTo( context.getConfigLocation() ) != 0 ){
                if( debug ) {
                    System.err.println("Changing the appender configuration for the logger context...");
                }
                context.setConfigLocation(uri);
                context.updateLoggers();
                // Reset the CONFIGURED state
                CONFIGURED.set( false );
            }

            // Same file as before: reconfigure re-parses it so that changed property values are
            // picked up.
            if(CONFIGURED.get()){
                if( debug ) {
                    System.err.println("Reconfiguring logger context...");
                }
                context.reconfigure();
            }
            CONFIGURED.set(true);

            Thread.setDefaultUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());

            Map<String, Appender> rootAppenders = context.getRootLogger().getAppenders();

            int extraLoggersFound = 0;
            // Create additional loggers from the "sg.log.level.<logger>" properties
            for (String key : properties.keySet()) {
                // Only keys that contain the prefix change length. For example
                // "sg.log.level.com.acme" with value "DEBUG" becomes a logger "com.acme" at DEBUG,
                // while plain "sg.log.level" is left alone.
                final String target = key.replace("sg.log.level.", "");
                if (key.length() != target.length()) {
                    try {
                        Level level = Level.valueOf(properties.get(key));
                        // Additivity is false and the root's appenders are attached directly, so
                        // events are written once to the same outputs instead of also bubbling up
                        // to root.
                        LoggerConfig config = new LoggerConfig(target, level, false);
                        for (Appender appender : rootAppenders.values()) {
                            config.addAppender(appender, null, null);
                        }
                        context.getConfiguration().addLogger(target, config);
                        extraLoggersFound++;
                    } catch (Exception e) {
                        if( debug ) {
                            System.err.println("WARNING: Error while configuring additional logger for " + key);
                            e.printStackTrace();
                        }
                        // Reached for example when the value is not a known level name, since
                        // Level.valueOf then throws; the other keys are still processed.
                        context.getLogger("com.sg").warn("Error while configuring additional logger for " + key, e);
                    }
                }
            }
            if (extraLoggersFound > 0) {
                context.updateLoggers();
                if( debug ) {
                    System.err.println("Updated " + extraLoggersFound + " extra loggers.");
                }
            }
        } catch (Throwable t) {
            if( sgProperties.get( "sg.log.debug" ) != null ) {
                t.printStackTrace(System.err);
            }
        }
    }

    private static LoggerContext loadContext( final URI configuration ) {
        return (LoggerContext) LogManager.getFactory()
                .getContext( LogConfiguration.class.getName(), null, null, false, configuration, "sg-logger" );
    }
}
