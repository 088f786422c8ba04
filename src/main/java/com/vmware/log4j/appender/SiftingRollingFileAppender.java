/*
 * Routes each logging event to a compressing rolling file chosen by one MDC value: the configured
 * key inside the file name is replaced by that value. Events whose value is missing or equals the
 * default name go to a fixed default appender. Other values get an appender that is created on
 * first use, stored in a concurrent map and, by default, also copied to the default file. Each
 * created appender runs a Checker on a shared daemon scheduler, which closes and unmaps it after a
 * full check interval without events. activateOptions must run before any value other than the
 * default arrives, because creating an appender requires the active flag it sets.
 */
package com.vmware.log4j.appender;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Priority;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.OptionHandler;

/**
 *This appender 'sifts' log messages into their own rolling file appenders,
 *based on values that exist in the MDC (Mapped Diagnostic Context).<br>
 * <ul>
 * <li><b>Key: </b> The log filename must contain this value as a substring. It will be replaced by the value in the MDC.<br></li>
 * <li><b>Default: </b> If the key is not present in a given log message's MDC, or this value is not in the MDC, the log will be written to the file with this name.<br></li>
 * <li><b>AlwaysLogToDefault: </b> If true, all messages will also be written to the default log file. Defaults to true.<br></li>
 * <li><b>CheckIntervalMins: </b> Appenders that are inactive for this period will be removed. Defaults to 60 mins.<br></li>
 * </ul>
 *
 */
public class SiftingRollingFileAppender implements Appender, OptionHandler {
	/** Default number of check threads. */
	private static final int DEFAULT_NUM_CHECK_THREADS = 1;

	/** Default interval between activity checks (in minutes). */
	private static final long DEFAULT_CHECK_INTERVAL_MIN = 60;

	/**
	 * Shared option values copied onto the default appender and onto every appender created later,
	 * through activateOptionsInt.
	 */
	protected String _fileName = null;
	protected boolean _bufferedIO = false;
	protected int _bufferSize = 8 * 1024;
	protected long _maxFileSize = 10 * 1024 * 1024;
	protected int _maxBackupIndex = 1;
	protected Priority _threshold;
	protected boolean _immediateFlush = true;
	protected boolean _append = true;
	protected String _encoding;
	protected boolean _syncMode = false;
	
	private String _key;
	private String _defaultLogName;
	private boolean _alwaysLogToDefault = true;
	/**
	 * Idle limit in milliseconds, also used as the delay between checks. The default of 60 minutes
	 * is 3600000 ms.
	 */
	private long _checkIntervalMs = DEFAULT_CHECK_INTERVAL_MIN * 60L * 1000L;
	
	/**
	 * Maps each MDC value to its open appender. Entries are added by getAppender and removed by
	 * the idle Checker or by close.
	 */
	private final ConcurrentHashMap<String, RollingCompressingFileAppender> _appenders;
	private final ScheduledThreadPoolExecutor _appenderActivityChecker;
	private final RollingCompressingFileAppender _default;
	
	/**
	 * Volatile because logging threads read it in create, while configuration sets it.
	 */
	private volatile boolean _active = false;
	
	/**
	 * Filters, error handler and layout are remembered here so that appenders created later
	 * receive the same ones as the existing ones.
	 */
	private LinkedList<Filter> _filter = new LinkedList<Filter>();
	private ErrorHandler _errorHandler;
	private Layout _layout;

	/** Creates a new appender. */
	public SiftingRollingFileAppender() {
		_appenders = new ConcurrentHashMap<String, RollingCompressingFileAppender>();
		_default = new RollingCompressingFileAppender();
		// Daemon threads, so a pending check does not keep the JVM alive.
		_appenderActivityChecker = new ScheduledThreadPoolExecutor(
				DEFAULT_NUM_CHECK_THREADS, new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						t.setDaemon(true);
						return t;
					}
				});
	}

	/**
	 * The flag is set first, so appenders can be created from here on. Appenders already in the
	 * map are reactivated, which reopens their files with the current options.
	 */
	public void activateOptions() {
		_active = true;
		activateOptionsInt(_default, _defaultLogName);		
		for(RollingCompressingFileAppender rcfa : _appenders.values()) {
			rcfa.activateOptions();
		}
	}
	
	private void activateOptionsInt(
			RollingCompressingFileAppender appender,
			String logName
	) {
		// A file name without the key is rejected with IllegalArgumentException. For example,
		// "logs/KEY.log" with the value "web" becomes "logs/web.log".
		if(_fileName != null){
			if (!_fileName.contains(_key)) {
				throw new IllegalArgumentException(
						"filename does not contain key");
			}
			appender.setFile(_fileName.replace(_key, logName));
			appender.setAppend(true);
			appender.setBufferedIO(_bufferedIO);
			appender.setBufferSize(_bufferSize);
			appender.setMaxBackupIndex(_maxBackupIndex);
			appender.setMaximumFileSize(_maxFileSize);
			appender.setThreshold(_threshold);
			appender.setImmediateFlush(_immediateFlush);
			appender.setAppend(_append);
			appender.setEncoding(_encoding);
			appender.setSyncMode(_syncMode);

			// The size is read before activation opens the file. A non-empty leftover file is then
			// rolled into a .gz backup after activation, once the compression handler exists.
			boolean rollover = false;
			File file = new File(appender.getFile());
			if(file.exists()
					&& file.isFile()
					&& file.length() > 0) {
				rollover = true;
			}
			appender.activateOptions();
			if (rollover) {
				appender.rollOverAndCompress();
			}
		} else {
			LogLog.warn("File option not set for appender ["
					+ getName() + "].");
		}
	}

	public void doAppend(LoggingEvent event) {
		// A missing MDC value falls back to the default name, which getAppender maps to the
		// default appender.
		Object value = event.getMDC(_key);
		
		String valStr = (value == null) ? _defaultLogName : value.toString();
		
		RollingCompressingFileAppender app = getAppender(valStr);
		// Only a value whose file would lie outside the log directory yields null. Such an event
		// is reported through LogLog and is written nowhere.
		if(app == null) {
			LogLog.warn("unable to create or fetch appender for value: "
				+ valStr);
			LogLog.warn(event.getMessage().toString());
			return;
		}
		
		app.doAppend(event);
		// Prevents writing the event twice when it already went to the default appender.
		if (_alwaysLogToDefault && app != _default) {
			_default.doAppend(event);
		}
	}

	/**
	 * Synchronized so that two close calls do not interleave.
	 */
	public synchronized void close() {
		for(RollingCompressingFileAppender rcfa : _appenders.values()) {
			rcfa.close();
		}
		_appenders.clear();
		_default.close();		
		// Drops the pending checks and ends the check thread.
		_appenderActivityChecker.shutdownNow();
	}

	public boolean requiresLayout() {
		return _default.requiresLayout();			
	}

	/**
	 * Creation can race. putIfAbsent keeps whichever appender was stored first, and every caller
	 * gets that same one.
	 */
	protected RollingCompressingFileAppender getAppender(String valStr) {
		if (valStr.equals(_defaultLogName)) {
			return _default;
		}
		RollingCompressingFileAppender rcfa = _appenders.get(valStr);
		if (rcfa != null) {
			return rcfa;
		}
		if (!isWithinLogDirectory(valStr)) {
			return null;
		}
		rcfa = create(valStr);
		RollingCompressingFileAppender rcfa_existing = _appenders.putIfAbsent(
			valStr, rcfa);
		if (rcfa_existing == null) {
			return rcfa;
		} else {
			return rcfa_existing;
		}
	}
	
	/**
	 * The base directory is the parent of the file-name part before the key, with "x" added so
	 * that a prefix ending in a separator still yields that directory. For "logs/KEY.log", the
	 * base is "logs/", so "a" maps to "logs/a.log" (true) and "../a" maps to "a.log" (false).
	 * Without a file name or key, or when the key is absent, the answer is true. A failed
	 * canonical lookup gives false.
	 */
	private boolean isWithinLogDirectory(String valStr) {
		if (_fileName == null || _key == null) {
			return true;
		}
		int idx = _fileName.indexOf(_key);
		if (idx < 0) {
			return true;
		}
		File baseDir = new File(_fileName.substring(0, idx) + "x").getParentFile();
		if (baseDir == null) {
			baseDir = new File(".");
		}
		try {
			String base = baseDir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(_fileName.replace(_key, valStr))
				.getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creation before activateOptions fails with IllegalStateException.
	 */
	private RollingCompressingFileAppender create(String valStr) {
		// Checked before construction, so no Checker is scheduled when this throws.
		if (!_active) {
			throw new IllegalStateException("Attempting to create a sifting "
					+ "appender, but options not activated on appender");
		}
		
		RollingCompressingFileAppender rcfa =
			new WrappedRollingCompressingFileAppender(valStr);
		
		if (_errorHandler != null) {
			rcfa.setErrorHandler(_errorHandler);
		}
		
		if (_layout!= null) {
			rcfa.setLayout(_layout);
		}
		
		for (Filter filter : _filter) {
			rcfa.addFilter(filter);
		}
		
		activateOptionsInt(rcfa, valStr);
		// Named after the parent appender's name plus the value, for example "sift[web]".
		rcfa.setName(this.getName() + "[" + valStr + "]");
		
		return rcfa;
	}
	
	/**
	 * Records its last use on each event and runs its own idle Checker, started from its
	 * constructor.
	 */
	private class WrappedRollingCompressingFileAppender
		extends RollingCompressingFileAppender {
		
		private volatile long _lastUsed;
		private final String _valStr;
		
		private WrappedRollingCompressingFileAppender(String valStr) {
			_valStr = valStr;
			// The timestamp is set before the first check, so that check never finds the new
			// appender idle.
			tickle();
			startCheck();
		}
		
		private void startCheck() {
			// Runs the first check now; it reschedules itself afterwards
		    new Checker().call();
		}
		
    	@Override
		public void doAppend(LoggingEvent le) {
    		super.doAppend(le);
    		// The timestamp is updated after the write, so a slow write still counts as activity.
    		tickle();
    	}
    	
		private void tickle() {
			_lastUsed = System.currentTimeMillis();
		}
		
		class Checker implements Callable<Void> {
			
			public Void call() {
				try {
					// This compares the time since the last event with the interval. With a
					// 60-minute interval, an appender unused for 61 minutes is unmapped and
					// closed.
					if (System.currentTimeMillis() - _lastUsed > 
							_checkIntervalMs) {
						// Only while the value still maps to this appender, not to a newer one.
						_appenders.remove(_valStr,
								WrappedRollingCompressingFileAppender.this);
						WrappedRollingCompressingFileAppender.this.close();
					}
				} finally {
					// Rescheduled in finally, so it keeps running after a failure, until this
					// appender has been closed.
					if (!closed) {
						// `closed` is the inherited flag set by close. Once it is set, the check
						// stops rescheduling itself.
						_appenderActivityChecker.schedule(this,
								_checkIntervalMs, TimeUnit.MILLISECONDS);
					}
				}
				return null;
			}
		}
	}
	

	/**
	 * Applied to the default appender and every current appender, and stored for appenders created
	 * later. setErrorHandler and setLayout below follow the same pattern.
	 */
	public void addFilter(Filter filter) {
		_default.addFilter(filter);
		for(RollingCompressingFileAppender rcfa : _appenders.values()) {
			rcfa.addFilter(filter);
		}
		_filter.add(filter);
	}

	public void clearFilters() {
		_default.clearFilters();
		for(RollingCompressingFileAppender rcfa : _appenders.values()) {
			rcfa.clearFilters();
		}
		_filter.clear();
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		_default.setErrorHandler(errorHandler);
		for(RollingCompressingFileAppender rcfa : _appenders.values()) {
			rcfa.setErrorHandler(errorHandler);
		}
		_errorHandler = errorHandler;
	}

	public void setLayout(Layout layout) {
		_default.setLayout(layout);
		for(RollingCompressingFileAppender rcfa : _appenders.values()) {
			rcfa.setLayout(layout);
		}
		_layout = layout;
	}

	/**
	 * Only the default appender holds the name. Created appenders derive theirs from it in create.
	 */
	public void setName(String name) {
		_default.setName(name);			
	}

	public ErrorHandler getErrorHandler() {
		return _default.getErrorHandler();
	}

	public Filter getFilter() {
		return _default.getFilter();
	}

	public Layout getLayout() {
		return _default.getLayout();
	}

	public String getName() {
		return _default.getName();
	}

	public String getFile() {
		return _fileName;
	}

	public void setFile(String fileName) {
		_fileName = fileName;
	}

	public boolean isBufferedIO() {
		return _bufferedIO;
	}

	public void setBufferedIO(boolean bufferedIO) {
		_bufferedIO = bufferedIO;
	}

	public int getBufferSize() {
		return _bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		_bufferSize = bufferSize;
	}

	public void setMaxFileSize(String value) {
		_maxFileSize = OptionConverter.toFileSize(value,_maxFileSize + 1);
	}

	public int getMaxBackupIndex() {
		return _maxBackupIndex;
	}

	public void setMaxBackupIndex(int maxBackupIndex) {
		_maxBackupIndex = maxBackupIndex;
	}

	public Priority getThreshold() {
		return _threshold;
	}

	public void setThreshold(Priority threshold) {
		_threshold = threshold;
	}

	public boolean isImmediateFlush() {
		return _immediateFlush;
	}

	public void setImmediateFlush(boolean immediateFlush) {
		_immediateFlush = immediateFlush;
	}

	public boolean isAppend() {
		return _append;
	}

	public void setAppend(boolean append) {
		_append = append;
	}

	public String getEncoding() {
		return _encoding;
	}

	public void setEncoding(String value) {
		this._encoding = value;
	}

	public boolean isSyncMode() {
		return _syncMode;
	}

	public void setSyncMode(boolean syncMode) {
		this._syncMode = syncMode;
	}

	public String getKey() {
		return _key;
	}

	public void setKey(String key) {
		_key = key;
	}

	public String getDefault() {
		return _defaultLogName;
	}

	public void setDefault(String defaultValue) {
		_defaultLogName = defaultValue;
	}
	
	/**
	 * Minutes are converted to milliseconds. The getter divides back, so a set value of 2 reads
	 * back as 2.
	 */
	public void setCheckIntervalMins(long checkIntervalMins) {
		_checkIntervalMs = checkIntervalMins * 60L * 1000L;
	}
	
	public long getCheckIntervalMins() {		
		return _checkIntervalMs / (60L * 1000L);
	}
	
	public void setAlwaysLogToDefault(boolean logToDefault) {
		_alwaysLogToDefault = logToDefault;
	}
	
	public boolean getAlwaysLogToDefault() {
		return _alwaysLogToDefault;
	}
}
