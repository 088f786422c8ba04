/*
 * Tests NonAppendingRollingFileAppender. A file already present at start is archived rather than
 * appended to, and MaxFileSize accepts a size with a unit.
 */
package com.vmware.log4j.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.junit.Test;

public class NonAppendingRollingFileAppenderTest extends LogFileTest {

	@Test
	public void archivesTheFileFoundAtStart() throws Exception {
		Files.write(file("app.log").toPath(), "old line\n".getBytes("UTF-8"));
		Logger log = configure(NonAppendingRollingFileAppender.class, "File", path("app.log"),
				"SyncMode", "true");
		log.info("new line");

		assertEquals("old line\n", gunzip("app.log.1.gz"));
		assertEquals("new line\n", read("app.log"));
	}

	@Test
	public void maxFileSizeTakesAUnit() throws Exception {
		Logger log = configure(NonAppendingRollingFileAppender.class, "File", path("app.log"),
				"SyncMode", "true", "MaxFileSize", "1KB");
		// 600 characters plus a newline stay under 1KB, but two such records together exceed it.
		// The archive therefore appears only after the second write.
		String line = new String(new char[600]).replace('\0', 'x');
		log.info(line);
		assertFalse(file("app.log.1.gz").exists());
		log.info(line);
		assertTrue(file("app.log.1.gz").exists());
	}
}
