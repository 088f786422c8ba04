/*
 * Shared base for the appender tests. It builds log4j properties for one appender named a on the
 * root logger and applies them. Helpers resolve, read and decompress files in a per-test temporary
 * folder. After each test the MDC is cleared and log4j is reset, closing the appender so that no
 * value or open file carries into the next test.
 */
package com.vmware.log4j.appender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Configures one appender "a" on the root logger as a user's log4j.properties would, in a temporary folder. */
abstract class LogFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void resetLog4j() {
		MDC.clear();
		LogManager.resetConfiguration();
	}

	/** Options are name, value pairs; the layout is %m%n unless the options name another. */
	Logger configure(Class<?> appenderClass, String... options) {
		Properties p = new Properties();
		p.setProperty("log4j.rootLogger", "INFO, a");
		p.setProperty("log4j.appender.a", appenderClass.getName());
		p.setProperty("log4j.appender.a.layout", PatternLayout.class.getName());
		p.setProperty("log4j.appender.a.layout.ConversionPattern", "%m%n");
		// Options must come in pairs, or reading options[i + 1] throws. A pair naming layout or
		// layout.ConversionPattern replaces the default set above, because a later setProperty
		// overwrites an earlier value.
		for (int i = 0; i < options.length; i += 2) {
			p.setProperty("log4j.appender.a." + options[i], options[i + 1]);
		}
		PropertyConfigurator.configure(p);
		// The logger is named after the concrete test class and reaches appender a through the
		// root logger.
		return Logger.getLogger(getClass());
	}

	File file(String name) {
		return new File(folder.getRoot(), name);
	}

	String path(String name) {
		return file(name).getPath();
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
	}

	String gunzip(String name) throws IOException {
		InputStream in = new GZIPInputStream(new FileInputStream(file(name)));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int len; (len = in.read(buf)) != -1;) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
