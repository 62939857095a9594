/*
 * Checks that PrettyThrowablePatternConverter folds frames from filtered packages into a count,
 * stops after a set number of frames, prints causes, leaves the exception unchanged and writes
 * nothing for an event without one.
 */
package com.sg.lorsavan.logging.log4j2.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

class PrettyThrowablePatternConverterTest {

    private static StackTraceElement frame(String className, String method){
        return new StackTraceElement(className, method, "F.java", 1);
    }

    @Test
    void collapsesFilteredFramesAndStopsAtTheLineCount(){
        // Options: 3 is the line count and filters(org.proxy) gives the package prefix whose
        // frames are folded.
        PrettyThrowablePatternConverter converter = PrettyThrowablePatternConverter.newInstance(new String[]{ "3", "filters(org.proxy)" });
        Exception thrown = new IllegalStateException("outer", new NumberFormatException("inner"));
        // Trace: order prints, the two org.proxy frames become one "Ignored frames:2" line, ship
        // prints, and hidden, past the count of 3 shown frames, does not.
        thrown.setStackTrace(new StackTraceElement[]{
                frame("app.Shop", "order"), frame("org.proxy.A", "a"), frame("org.proxy.B", "b"),
                frame("app.Shop", "pay"), frame("app.Shop", "ship"), frame("app.Shop", "hidden") });

        StringBuilder out = new StringBuilder();
        converter.format(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage("m")).setThrown(thrown).build(), out);
        String text = out.toString();

        assertTrue(text.contains("app.Shop.order"), text);
        assertTrue(text.contains("Ignored frames:2"), text);
        assertFalse(text.contains("org.proxy"), text);
        assertTrue(text.contains("app.Shop.ship"), text);
        assertFalse(text.contains("hidden"), text);
        assertTrue(text.contains("Caused by: java.lang.NumberFormatException: inner"), text);
        // Filtering applies to what is printed, not to the exception's own trace.
        assertEquals(6, thrown.getStackTrace().length, "the logged exception keeps its frames");

        StringBuilder none = new StringBuilder();
        converter.format(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage("m")).build(), none);
        assertEquals("", none.toString());
    }
}
