/*
 * Tests SiftingRollingFileAppender. It routes each event to the file whose path has KEY replaced
 * by the event's MDC value for Key, and it sends events with no value to the Default file. The
 * tests cover sifting, escaping the log folder, refused configuration, and the idle check that
 * closes unused per-value appenders. Reflection shortens that check's interval.
 */
package com.vmware.log4j.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.junit.Test;

public class SiftingRollingFileAppenderTest extends LogFileTest {

	private Logger configureSifting(String... options) {
		// Eight base strings form four pairs. Extra options follow them, so a repeated name
		// overrides a base value.
		String[] all = new String[options.length + 8];
		System.arraycopy(new String[] {"File", path("logs/KEY.log"), "Key", "KEY", "Default", "all",
				"SyncMode", "true"}, 0, all, 0, 8);
		System.arraycopy(options, 0, all, 8, options.length);
		return configure(SiftingRollingFileAppender.class, all);
	}

	private SiftingRollingFileAppender checkEvery300Ms() throws Exception {
		SiftingRollingFileAppender sifting = (SiftingRollingFileAppender) Logger.getRootLogger().getAppender("a");
		// Sets the private idle-check interval to 300 ms so that idleness shows up within a
		// second.
		Field interval = SiftingRollingFileAppender.class.getDeclaredField("_checkIntervalMs");
		interval.setAccessible(true);
		interval.setLong(sifting, 300);
		return sifting;
	}

	@Test
	public void siftsEventsByMdcValueAndAlsoLogsToDefault() throws Exception {
		Logger log = configureSifting();
		MDC.put("KEY", "alice");
		log.info("from alice");
		MDC.remove("KEY");
		log.info("no value");

		assertEquals("from alice\n", read("logs/alice.log"));
		assertEquals("from alice\nno value\n", read("logs/all.log"));
	}

	@Test
	public void alwaysLogToDefaultFalseKeepsEventsOutOfDefault() throws Exception {
		Logger log = configureSifting("AlwaysLogToDefault", "false");
		MDC.put("KEY", "alice");
		log.info("from alice");

		assertEquals("from alice\n", read("logs/alice.log"));
		// The default file is still created, only left empty.
		assertEquals("", read("logs/all.log"));
	}

	@Test
	public void valueLeadingOutsideTheLogFolderGetsNoFile() {
		Logger log = configureSifting();
		MDC.put("KEY", "../x");
		log.info("escape");

		// The value ../x would turn logs/KEY.log into x.log at the folder root.
		assertFalse(file("x.log").exists());
	}

	@Test(expected = IllegalArgumentException.class)
	public void fileWithoutKeyIsRefused() {
		// This path has no KEY placeholder, so activation must throw.
		SiftingRollingFileAppender appender = new SiftingRollingFileAppender();
		appender.setFile(path("logs/app.log"));
		appender.setKey("KEY");
		appender.setDefault("all");
		appender.activateOptions();
	}

	@Test
	public void valueInUseAfterAnIdlePeriodIsNotRolledOver() throws Exception {
		Logger log = configureSifting("MaxBackupIndex", "5");
		checkEvery300Ms();

		MDC.put("KEY", "alice");
		log.info("before idle");
		// One second spans several 300 ms checks, enough for alice's appender to count as idle.
		Thread.sleep(1000);
		// The idle appender has been closed; the next one archives alice.log once when it opens.
		for (int i = 0; i < 60; i++) {
			log.info("busy " + i);
			Thread.sleep(25);
		}

		// Sixty writes 25 ms apart keep alice busy for about 1.5 s. A single archive shows that
		// the checker did not roll the file during that time.
		assertTrue(file("logs/alice.log.1.gz").exists());
		assertFalse(file("logs/alice.log.2.gz").exists());
	}

	@Test
	public void noCheckIsLeftPendingAfterIdleEvictionOrClose() throws Exception {
		Logger log = configureSifting();
		SiftingRollingFileAppender sifting = checkEvery300Ms();
		Field checker = SiftingRollingFileAppender.class.getDeclaredField("_appenderActivityChecker");
		checker.setAccessible(true);
		ScheduledThreadPoolExecutor checks = (ScheduledThreadPoolExecutor) checker.get(sifting);

		MDC.put("KEY", "alice");
		log.info("before idle");
		Thread.sleep(1000);
		// No check may stay queued for an appender that was closed for idleness.
		assertEquals(0, checks.getQueue().size());

		log.info("after idle");
		sifting.close();
		assertEquals(0, checks.getQueue().size());
	}
}
