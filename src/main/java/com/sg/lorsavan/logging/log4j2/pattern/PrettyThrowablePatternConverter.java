/*
 * Formats the exception of a log event as a shortened stack trace. Each throwable in the cause
 * chain, up to five levels deep, is copied with its frames cut to a line limit, and runs of frames
 * from ignored packages are folded into one marker frame. The copies are chained through initCause
 * and printed with printStackTrace, so the usual "Caused by" layout is kept.
 */
package com.sg.lorsavan.logging.log4j2.pattern;

import com.sg.lorsavan.lang.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.impl.ThrowableFormatOptions;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

/**
 * Converts and formats the event's Throwable.
 */
@Plugin(name = "PrettyThrowablePatternConverter", category = "Converter")
@ConverterKeys({ "pthrowable", "pex" })
public final class PrettyThrowablePatternConverter extends LogEventPatternConverter {

    // Frame limit used when the options ask for all lines.
    private static final int DEFAULT_MAX_LINES = 8;
    private static final int MAX_DEPTH = 5;

    /**
     * Output options.
     */
    private final ThrowableFormatOptions options;
    // Package names from the pattern options; frames matched against them by
    // StringUtils.matchPackages are left out.
    private final Set<String> ignoredPackages;

    /**
     * Private constructor.
     *
     * @param options the options, may be null.
     */
    private PrettyThrowablePatternConverter(final String name, final String style, final String[] options) {
        super(name, style);
        this.options = ThrowableFormatOptions.newInstance(options);
        // With no package option the set stays empty, so no frame is ignored.
        this.ignoredPackages = this.options.hasPackages() ? new HashSet<>(this.options.getIgnorePackages()) : new HashSet<>();
    }

    /**
     * Gets an instance of the class.
     *
     * @param options pattern options, may be null.
     * @return instance of class.
     */
    public static PrettyThrowablePatternConverter newInstance(final String[] options) {
        return new PrettyThrowablePatternConverter("Pretty throwable", "pthrowable", options);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void format(final LogEvent event, final StringBuilder toAppendTo) {
        Throwable current = event.getThrown();
        if (current == null) {
            return;
        }
        // When all lines are requested the limit drops to DEFAULT_MAX_LINES; otherwise the line
        // count from the options applies.
        int maxLines = options.allLines() ? DEFAULT_MAX_LINES : options.getLines();
        int depth = 0;
        Throwable copy = null;
        Throwable last = null;
        do {
            final StackTraceElement[] actual = current.getStackTrace();
            int limit = Math.min(actual.length, maxLines);
            int deleted = 0;
            final List<StackTraceElement> list = new ArrayList<>();
            for (final StackTraceElement e : actual) {
                if (e == null) {
                    continue;
                }

                if (isIgnored(e)) {
                    deleted++;
                } else {
                    if (deleted > 0) {
                        // Collapse the run of ignored frames into a single marker frame
                        list.add(new StackTraceElement("..", " ", "Ignored frames", deleted));
                        // The marker does not count toward the limit. For example, with a limit of
                        // 8, frames A, three ignored ones and B give A, a marker with count 3 and
                        // B, and the limit becomes 9. A run of ignored frames at the very end adds
                        // no marker.
                        ++limit;
                        deleted = 0;
                    }
                    list.add(e);
                }
                if (list.size() >= limit) {
                    break;
                }
            }
            final Throwable trimmed = copyOf(current, list);
            if (last == null) {
                copy = trimmed;
            } else {
                // The copies are made without a cause, so initCause can link each one to the next
                // copy exactly once.
                last.initCause(trimmed);
            }
            last = trimmed;
            current = current.getCause();
        } while (current != null && ++depth < MAX_DEPTH);
        // Any causes past MAX_DEPTH are attached as the original objects, so they print with all
        // their frames.
        if (current != null) {
            last.initCause(current);
        }
        formatOption(copy, toAppendTo);
    }

    private static Throwable copyOf(final Throwable original, final List<StackTraceElement> frames) {
        // Keeps the original class name and message in the printed header, since that comes from
        // toString.
        final Throwable copy = new Throwable() {
            @Override
            public String toString() {
                return original.toString();
            }
        };
        copy.setStackTrace(frames.toArray(new StackTraceElement[0]));
        // Suppressed exceptions are carried over as the original objects and are not trimmed.
        for (final Throwable suppressed : original.getSuppressed()) {
            copy.addSuppressed(suppressed);
        }
        return copy;
    }

    private void formatOption(final Throwable throwable, final StringBuilder buffer) {
        final StringWriter w = new StringWriter();
        throwable.printStackTrace(new PrintWriter(w));
        final int len = buffer.length();
        // A space separates the trace from text that does not already end in whitespace.
        if (len > 0 && !Character.isWhitespace(buffer.charAt(len - 1))) {
            buffer.append(' ');
        }
        buffer.append(w.toString());
    }

    private boolean isIgnored(final StackTraceElement element) {
       return StringUtils.matchPackages(element.getClassName(), ignoredPackages);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handlesThrowable() {
        // Tells the layout that this converter prints the throwable itself, so the layout does not
        // append its own exception output as well.
        return true;
    }
}
