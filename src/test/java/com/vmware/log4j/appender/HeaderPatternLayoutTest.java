/*
 * Expects a HeaderPatternLayout header at the start of both the archived and the live file, but
 * its footer only in the file still open at close.
 */
package com.vmware.log4j.appender;

import static org.junit.Assert.assertEquals;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.Test;

public class HeaderPatternLayoutTest extends LogFileTest {

	@Test
	public void headerStartsEachFileAndFooterEndsItOnClose() throws Exception {
		// A 10-byte limit makes the first record roll over before the second one is written.
		Logger log = configure(RollingCompressingFileAppender.class, "File", path("app.log"),
				"SyncMode", "true", "MaximumFileSize", "10",
				"layout", HeaderPatternLayout.class.getName(), "layout.Header", "H\n", "layout.Footer", "F\n");
		log.info("first record");
		log.info("2");
		// Resetting closes the appender, which writes the footer.
		LogManager.resetConfiguration();

		assertEquals("H\nfirst record\n", gunzip("app.log.1.gz"));
		assertEquals("H\n2\nF\n", read("app.log"));
	}
}
