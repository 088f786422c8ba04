package com.vmware.log4j.syslog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.QuietWriter;
import org.apache.log4j.spi.LoggingEvent;

public class SyslogAppender extends AppenderSkeleton {
    protected Facility facility = Facility.USER;
    protected String ident = "";
    private String syslogHost;

    /**
     * The QuietWriter created in activateOptions that wraps the SyslogWriter handling all direct communication with
     * the syslog host.
     */
    protected QuietWriter sqw;

    public void setSyslogHost(String syslogHost) {
        this.syslogHost = syslogHost;
    }

    public String getSyslogHost() {
        return syslogHost;
    }

    public void setFacility(String facility) {
        if (facility == null) {
            this.facility = Facility.USER;
            return;
        }

        try {
            // Matching ignores case and surrounding whitespace; any name that is not a Facility
            // constant falls back to USER.
            this.facility = Facility.valueOf(facility.trim().toUpperCase());
        } catch (Exception e) { // IllegalArgumentException and NPE
            LogLog.error("Invalid facility name \"" + facility + "\", defaulting to USER");
            this.facility = Facility.USER;
        }
    }

    public String getFacility() {
        // Returns the lower-case name, so a getter result fed back to the setter resolves to the
        // same facility.
        return facility.toString().toLowerCase();
    }

    public void setIdent(String ident) {
        if (ident == null) {
            // A null ident becomes empty, which omits the ident from the prefix.
            this.ident = "";
        } else {
            this.ident = ident.trim();
        }
    }

    public String getIdent() {
        return ident;
    }

    /**
     * Creates the SyslogWriter for the configured host and wraps it in the QuietWriter {@link #sqw}.
     * 
     * @see AppenderSkeleton#activateOptions()
     */
    public void activateOptions() {
        Writer w = SyslogWriter.createSyslogWriter(syslogHost);
        if (w != null) {
            sqw = new QuietWriter(w, errorHandler);
        }
    }

    /**
     * Importantly closes {@link #sqw} and sets {@link #closed} to true.
     * 
     * @see AppenderSkeleton#close()
     */
    public synchronized void close() {
        // Closed is set before the writer is released, so the appender is marked closed even if
        // closing the writer fails.
        this.closed = true;

        if (sqw != null) {
            try {
                sqw.close();
            } catch (InterruptedIOException e) {
                // Restores the interrupt flag that the interrupted close consumed.
                Thread.currentThread().interrupt();
            } catch (IOException e) {
            } finally {
                // Cleared in every case, so later appends report no target instead of writing to a
                // closed writer.
                sqw = null;
            }
        }
    }

    /**
     * Returns true to signal the Logger to invoke {@link #setLayout}.
     * 
     * @see AppenderSkeleton#requiresLayout()
     */
    public boolean requiresLayout() {
        return true;
    }

    protected void append(LoggingEvent event) {
        // Reached when activateOptions found no writer or after close; the event is reported to
        // the error handler and dropped.
        if (sqw == null) {
            errorHandler.error("No syslog target for SyslogAppender named \"" + name + "\".");
            return;
        }

        StringBuilder prefix = makeSyslogPrefix(event);
        int prefixLen = prefix.length();

        String packet;
        if (layout == null) {
            packet = String.valueOf(event.getMessage());
        } else {
            packet = layout.format(event);
        }
        writeLog(prefix, prefixLen, packet);

        // Append stack trace, if applicable
        if (layout == null || layout.ignoresThrowable()) {
            String[] s = event.getThrowableStrRep();
            if (s != null) {
                for (int i = 0; i < s.length; i++) {
                    writeLog(prefix, prefixLen, s[i]);
                }
            }
        }
    }

    // SimpleDateFormat is not thread-safe, so every call gets its own instance.
    protected final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat get() {
            // Each get() builds a new formatter rather than caching one per thread, so no instance
            // is ever shared between threads.
            return new SimpleDateFormat("MMM dd HH:mm:ss ", Locale.ENGLISH);
        }
    };

    protected StringBuilder makeSyslogPrefix(LoggingEvent event) {
        // combine the facility code and the level
        int priority = facility.getFacilityCode() | event.getLevel().getSyslogEquivalent();

        // Format:
        // <PRIORITY>Mmm DD HH:MM:SS ident:
        StringBuilder s = new StringBuilder(200);
        s.append("<").append(priority).append(">");
        int plen = s.length();
        // The timestamp comes from the event, not the current time, and its pattern ends in a
        // space so the ident or message follows directly.
        s.append(this.dateFormat.get().format(new Date(event.getTimeStamp())));

        // syslog pads the day with a space instead of a zero (e.g., "Jan 01 ..." becomes "Jan  1 ..."), so replace a
        // leading zero in the day with a space
        if (s.charAt(plen + 4) == '0') {
            // Day-of-month starts four characters past the priority: three for the month name and
            // one space, so plen + 4 is the day's first digit.
            s.setCharAt(plen + 4, ' ');
        }

        // Only include the ident if it was specified
        if (ident.isEmpty() == false) {
            s.append(ident).append(":");
        }

        return s;
    }

    protected void writeLog(StringBuilder prefix, int pLen, String message) {
        // The prefix builder is reused for every line of one event: everything after pLen is
        // replaced, so each line carries the same priority, timestamp and ident without rebuilding
        // them.
        prefix.replace(pLen, prefix.length(), message);
        sqw.write(prefix.toString());
    }
}
