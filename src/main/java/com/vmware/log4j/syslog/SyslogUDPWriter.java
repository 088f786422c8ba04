package com.vmware.log4j.syslog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * A Writer that sends each write to a syslog host as a UDP datagram.
 */
public class SyslogUDPWriter extends SyslogWriter {
    private final InetAddress address;
    private final int port;
    private final DatagramSocket ds;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int DEFAULT_PORT = 514;
    private static final String DEFAULT_HOST = "localhost";

    /**
     * Creates a new UDP syslog writer for the given host and port, defaulting to localhost and port 514 when they are
     * not given.
     */
    public SyslogUDPWriter(String host, int port) {
        host = host == null ? DEFAULT_HOST : host;
        // Any negative port, including the -1 a URI without a port yields, selects 514.
        port = port < 0 ? DEFAULT_PORT : port;
        this.port = port;

        try {
            // The host is resolved once here, so later address changes for the name are not seen
            // by this writer.
            this.address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Unknown syslog host \"" + host + "\"", e);
        }

        try {
            // An unbound socket uses an ephemeral local port; it is only used to send.
            this.ds = new DatagramSocket();
        } catch (SocketException e) {
            throw new IllegalArgumentException("Unable to open datagram socket", e);
        }
    }

    @Override
    public void close() throws IOException {
        // Each write sends one datagram immediately, so nothing is pending on close.
        if (ds != null) {
            ds.close();
        }
    }

    /**
     * As an unbuffered writer, implemented as a no-op for compatibility with Writer.
     */
    @Override
    public void flush() throws IOException {
        // no-op
    }

    /**
     * Converts the given character buffer to UTF-8 bytes and sends them to the syslog host.
     */
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (ds != null && address != null) {
            CharBuffer cb = CharBuffer.wrap(cbuf, off, len);
            ByteBuffer bb = UTF_8.encode(cb);
            // only the encoded bytes, not the whole backing array
            byte[] bytes = new byte[bb.remaining()];
            bb.get(bytes);
            writeInternal(bytes);
        }
    }

    @Override
    public void write(String string) throws IOException {
        if (ds != null && address != null) {
            writeInternal(string.getBytes(UTF_8));
        }
    }

    private void writeInternal(byte[] bytes) throws IOException {
        int bytesLength = bytes.length;

        // TODO: Is there reliable max datagram size detection available?
        if (bytesLength >= 1024) {
            bytesLength = 1024;
        }

        DatagramPacket packet = new DatagramPacket(bytes, bytesLength, address, port);
        ds.send(packet);
    }
}
