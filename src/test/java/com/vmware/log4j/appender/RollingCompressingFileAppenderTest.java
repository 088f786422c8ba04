/*
 * Tests RollingCompressingFileAppender. Archives shift upward from .1.gz and stop at
 * MaxBackupIndex, and compression runs in the background unless SyncMode is set. A failed
 * compression leaves the rolled log as plain .0.
 */
package com.vmware.log4j.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.log4j.Logger;
import org.junit.Test;

public class RollingCompressingFileAppenderTest extends LogFileTest {

	@Test
	public void rollsIntoShiftedArchivesUpToMaxBackupIndex() throws Exception {
		Logger log = configure(RollingCompressingFileAppender.class, "File", path("app.log"),
				"SyncMode", "true", "MaximumFileSize", "10", "MaxBackupIndex", "2");
		log.info("first record");
		log.info("second record");
		log.info("third record");
		log.info("4");

		// Each of the first three records is longer than 10 bytes and triggers a roll, so the
		// newest record sits in .1.gz. The first record has been pushed out past index 2.
		assertEquals("third record\n", gunzip("app.log.1.gz"));
		assertEquals("second record\n", gunzip("app.log.2.gz"));
		assertFalse(file("app.log.3.gz").exists());
		assertEquals("4\n", read("app.log"));
	}

	@Test
	public void compressesInTheBackgroundByDefault() throws Exception {
		Logger log = configure(RollingCompressingFileAppender.class, "File", path("app.log"),
				"MaximumFileSize", "10");
		log.info("first record");

		// The intermediate file is deleted once the archive is written.
		File intermediate = file("app.log.0");
		// Polls up to 100 times, 50 ms apart, about five seconds in all, for the background
		// compression to finish.
		for (int i = 0; i < 100 && intermediate.exists(); i++) {
			Thread.sleep(50);
		}
		assertEquals("first record\n", gunzip("app.log.1.gz"));
	}

	@Test
	public void failedCompressionKeepsTheRolledLog() throws Exception {
		// A directory standing where the first archive belongs makes writing that archive fail.
		assertTrue(file("app.log.1.gz/occupied").mkdirs());
		Logger log = configure(RollingCompressingFileAppender.class, "File", path("app.log"),
				"SyncMode", "true", "MaximumFileSize", "20", "MaxBackupIndex", "1");
		log.info("important record number one");
		log.info("second");

		assertEquals("important record number one\n", read("app.log.0"));
		assertEquals("second\n", read("app.log"));
	}
}
