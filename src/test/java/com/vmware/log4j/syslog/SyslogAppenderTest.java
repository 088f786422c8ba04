/*
 * Tests SyslogAppender against a UDP socket bound to a free loopback port, which waits up to five
 * seconds for each packet. Each appender is built in code, activated and added to the test's
 * logger. Resetting log4j after each test closes and removes it. The cases cover priority and date
 * format, facility fallback, stack traces as extra packets, destination forms, unusable targets
 * and message truncation.
 */
package com.vmware.log4j.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.OnlyOnceErrorHandler;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SyslogAppenderTest {
    private final Logger logger = Logger.getLogger(SyslogAppenderTest.class);
    private DatagramSocket socket;
    private int port;

    @Before
    public void openSocket() throws IOException {
        // Port 0 lets the system choose a free port. The timeout makes a missing packet fail the
        // test instead of hanging it.
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(5000);
        port = socket.getLocalPort();
    }

    @After
    public void close() {
        LogManager.resetConfiguration();
        socket.close();
    }

    private SyslogAppender appender(String syslogHost, String facility) {
        SyslogAppender appender = new SyslogAppender();
        appender.setSyslogHost(syslogHost);
        appender.setFacility(facility);
        appender.setIdent("test");
        // The layout %m adds no newline, so each packet ends exactly with the message.
        appender.setLayout(new PatternLayout("%m"));
        appender.activateOptions();
        logger.addAppender(appender);
        return appender;
    }

    private String receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
    }

    @Test
    public void packetCarriesPriorityPaddedDateAndIdent() throws Exception {
        appender("127.0.0.1:" + port, "local3");
        // The month is zero-based here, and the time is built in local time, which the packet is
        // expected to show as 07:08:09.
        long jan5 = new GregorianCalendar(2024, Calendar.JANUARY, 5, 7, 8, 9).getTimeInMillis();
        logger.callAppenders(new LoggingEvent(Logger.class.getName(), logger, jan5, Level.WARN, "disk low", null));

        // 156 is LOCAL3's 19 shifted left by 3, giving 152, plus 4 for WARN. The day 5 is padded
        // with a space to two characters.
        assertEquals("<156>Jan  5 07:08:09 test:disk low", receive());
    }

    @Test
    public void unknownFacilityFallsBackToUser() throws Exception {
        appender("127.0.0.1:" + port, "nonsense");
        logger.info("hello");

        // 14 is USER's 1 shifted left by 3, giving 8, plus 6 for INFO.
        assertTrue(receive().startsWith("<14>"));
    }

    @Test
    public void stackTraceFollowsAsFurtherPackets() throws Exception {
        appender("127.0.0.1:" + port, "user");
        logger.error("failed", new IllegalStateException("boom"));

        assertTrue(receive().endsWith(" test:failed"));
        assertTrue(receive().endsWith(" test:java.lang.IllegalStateException: boom"));
        // The third packet holds the first stack frame, with its leading tab kept.
        assertTrue(receive().contains(" test:\tat "));
    }

    @Test
    public void everyDestinationFormReachesTheHost() throws Exception {
        for (String destination : new String[] {"" + port, "localhost:" + port, "udp://127.0.0.1:" + port}) {
            appender(destination, "user");
            logger.info(destination);
            assertTrue(receive().endsWith(" test:" + destination));
            logger.removeAllAppenders();
        }
    }

    @Test
    public void unsupportedSchemeOrNoHostReportsNoTarget() {
        for (String destination : new String[] {"tcp://127.0.0.1:" + port, null}) {
            final List<String> errors = new ArrayList<String>();
            appender(destination, "user").setErrorHandler(new OnlyOnceErrorHandler() {
                @Override
                public void error(String message) {
                    errors.add(message);
                }
            });
            logger.info("lost");

            // The overridden error(String) collects each report, and exactly one is expected,
            // starting with "No syslog target".
            assertEquals(1, errors.size());
            assertTrue(errors.get(0).startsWith("No syslog target"));
            logger.removeAllAppenders();
        }
    }

    @Test
    public void longMessageIsCutTo1024Bytes() throws Exception {
        appender("127.0.0.1:" + port, "user");
        logger.info(new String(new char[2000]).replace('\0', 'x'));

        // Every character is ASCII, so the string length equals the byte count.
        assertEquals(1024, receive().length());
    }
}
