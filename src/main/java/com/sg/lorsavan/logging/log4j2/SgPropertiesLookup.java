/*
 * Exposes the properties last given to LogConfiguration to log4j2 configuration files through the
 * "sophia" lookup. The properties live in one static field shared by every instance, so they are
 * visible to lookups made by any configuration. Event-aware lookups fall back to MapMessage
 * entries when a key is not among those properties.
 */
package com.sg.lorsavan.logging.log4j2;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.StrLookup;
import org.apache.logging.log4j.message.MapMessage;

@Plugin(name = "sophia", category = StrLookup.CATEGORY)
public class SgPropertiesLookup implements StrLookup {

    private static Properties properties;

    public static void setProperties(Properties properties) {
        SgPropertiesLookup.properties = properties;
    }

    /**
     * Only keys starting with "sg." are kept, with keys and values turned into strings;
     * setProperties must have been called first.
     */
    public static Map<String,String> getProperties(){
        return properties.entrySet().stream()
                .filter( e -> Objects.toString( e.getKey() ) .startsWith( "sg." ))
                .collect( Collectors.toMap( e -> Objects.toString( e.getKey() ), e -> Objects.toString( e.getValue() ) ));
    }

    public String lookup(String key) {
        return properties == null ? null : properties.getProperty(key);
    }

    /**
     * A property that is present with a non-null value wins; otherwise the key is read from the
     * event's MapMessage, and null is returned when neither source applies.
     */
    public String lookup(LogEvent event, String key) {
        boolean isMapMessage = event != null && event.getMessage() instanceof MapMessage;

        if (properties == null && !isMapMessage) {
            return null;
        }

        // prefer properties over MapMessage
        if (properties != null && properties.containsKey(key)) {
            String value = properties.getProperty(key);

            if (value != null) {
                return value;
            }
        }

        return isMapMessage
                ? ((MapMessage<?, String>) event.getMessage()).get(key)
                : null;
    }

}
