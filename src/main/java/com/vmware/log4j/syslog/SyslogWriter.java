package com.vmware.log4j.syslog;

import java.io.Writer;
import java.net.URI;

import org.apache.log4j.helpers.LogLog;

/**
 * The abstract base for all syslog Writer implementations.
 */
public abstract class SyslogWriter extends Writer {

    /**
     * <p>
     * A port on localhost:
     * 
     * <pre>
     * 514
     * </pre>
     * 
     * <p>
     * A host and port:
     * 
     * <pre>
     * somehost:514
     * </pre>
     * 
     * <p>
     * A URI with a scheme (only UDP is supported):
     * 
     * <pre>
     * udp://203.0.113.4:514
     * </pre>
     */
    public static SyslogWriter createSyslogWriter(String syslogDest) {
        String scheme = null;
        String host = null;
        int port = -1;

        // If an integer is specified as the destination, it's a UDP port on localhost.
        try {
            // A bare number means a UDP port on localhost; a null destination also throws
            // NumberFormatException here, skips the URI branch and is refused below.
            port = Integer.parseInt(syslogDest);
            host = "localhost";
            scheme = "udp";
        } catch (NumberFormatException ex) {
        }

        if (scheme == null && syslogDest != null) {
            String uri = syslogDest;

            // If no scheme is given, assume udp:// so the host and port can be parsed as a URI.
            if (!uri.contains("://")) {
                uri = "udp://" + uri;
            }

            // A malformed destination makes URI.create throw IllegalArgumentException out of this
            // method; it is not caught here.
            URI u = URI.create(uri);
            scheme = u.getScheme();
            host = u.getHost();
            // A missing port yields -1 and a missing host yields null, which the UDP writer turns
            // into its defaults.
            port = u.getPort();
        }

        SyslogWriter writer = null;

        // Only udp is accepted; any other scheme logs an error and returns null, disabling syslog
        // output.
        if (scheme != null && scheme.equalsIgnoreCase("udp")) {
            try {
                writer = new SyslogUDPWriter(host, port);
            } catch (Exception e) {
                LogLog.error("Unable to create SyslogUDPWriter, logging to syslog disabled", e);
            }
        } else {
            LogLog.error("Unable to create SyslogWriter: invalid destination \"" + syslogDest
                    + "\", logging to syslog disabled");
        }

        return writer;
    }
}
