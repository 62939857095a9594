/*
 * Checks how SgPropertiesLookup resolves a key against statically set properties and the event's
 * map message.
 */
package com.sg.lorsavan.logging.log4j2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.StringMapMessage;
import org.junit.jupiter.api.Test;

class SgPropertiesLookupTest {

    @Test
    void prefersSetPropertiesOverMapMessage(){
        Properties properties = new Properties();
        properties.setProperty("sg.elastic.application", "shop");
        // Set through a static method, so these values apply to every lookup made afterwards.
        SgPropertiesLookup.setProperties(properties);
        LogEvent event = Log4jLogEvent.newBuilder()
                .setMessage(new StringMapMessage().with("sg.elastic.application", "other").with("order", "42")).build();

        SgPropertiesLookup lookup = new SgPropertiesLookup();
        // Set properties win over the message for the same key; keys only in the message come from
        // it, and a key in neither gives null.
        assertEquals("shop", lookup.lookup(event, "sg.elastic.application"));
        assertEquals("42", lookup.lookup(event, "order"));
        assertNull(lookup.lookup(event, "missing"));
    }
}
