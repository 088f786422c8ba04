/*
 * Writes log events to a single compressing rolling file, and always starts that file empty, by
 * wrapping one RollingCompressingFileAppender. File, buffering, size, backup, threshold, flush,
 * encoding and sync options are held in this class's own fields until activateOptions copies them
 * onto the delegate. Name, layout, filters and error handler go straight to the delegate. Logging
 * calls such as doAppend and close are forwarded unchanged. A configurator must therefore set the
 * file options before calling activateOptions, because later changes to them never reach the
 * delegate.
 */
package com.vmware.log4j.appender;

import java.io.File;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Priority;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.OptionHandler;

/** For experienced Log4j users only.<br>
 *<br>
 * If a log file exists when this appender is instantiated,
 * the existing file will be renamed (compressed) and
 * a new blank log file will be created.<br>
 *<br>
 * When rolling the log file, every archived log file is
 * compressed in the background.<br>
 *<br>
 *@see RollingCompressingFileAppender
 *@see RollingFileAppender
 *
 */
public class NonAppendingRollingFileAppender implements Appender, OptionHandler {
	/**
	 * Option values staged for the delegate. Changing them after activateOptions has no effect
	 * until activateOptions runs again.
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

	/**
	 * Does all the writing, rolling and compressing. This class only configures it and forwards to
	 * it.
	 */
	private final RollingCompressingFileAppender _delegate =
		new RollingCompressingFileAppender();

	public void activateOptions() {
		if(_fileName != null){
			_delegate.setFile(_fileName);
			_delegate.setAppend(true);
			_delegate.setBufferedIO(_bufferedIO);
			_delegate.setBufferSize(_bufferSize);
			_delegate.setMaxBackupIndex(_maxBackupIndex);
			_delegate.setMaximumFileSize(_maxFileSize);
			_delegate.setThreshold(_threshold);
			_delegate.setImmediateFlush(_immediateFlush);
			_delegate.setAppend(_append);
			_delegate.setEncoding(_encoding);
			_delegate.setSyncMode(_syncMode);

			// The size is read before the delegate is activated, because activation opens the
			// file. Only content that was already there triggers a rollover.
			boolean rollover = false;
			File file = new File(_fileName);
			if(file.exists()
					&& file.isFile()
					&& file.length() > 0) {
				rollover = true;
			}
			// Must come before rollOverAndCompress, which uses the compression handler chosen
			// during activation.
			_delegate.activateOptions();
			if (rollover) {
				// Archives the old content as the first .gz backup and reopens the log empty. For
				// example, a 5 KB leftover file becomes fileName.1.gz, and logging continues in a
				// new empty fileName.
				_delegate.rollOverAndCompress();
			}
		} else {
			// Without a file name the delegate stays unconfigured, so events reach an appender
			// with no open file.
			LogLog.warn("File option not set for appender ["
					+ getName() + "].");
		}
	}

	public void addFilter(Filter filter) {
		_delegate.addFilter(filter);
	}

	public void clearFilters() {
		_delegate.clearFilters();
	}

	public void close() {
		_delegate.close();
	}

	public void doAppend(LoggingEvent event) {
		_delegate.doAppend(event);
	}

	public ErrorHandler getErrorHandler() {
		return _delegate.getErrorHandler();
	}

	public Filter getFilter() {
		return _delegate.getFilter();
	}

	public Layout getLayout() {
		return _delegate.getLayout();
	}

	public String getName() {
		return _delegate.getName();
	}

	public boolean requiresLayout() {
		return _delegate.requiresLayout();
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		_delegate.setErrorHandler(errorHandler);
	}

	public void setLayout(Layout layout) {
		_delegate.setLayout(layout);
	}

	public void setName(String name) {
		_delegate.setName(name);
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

	/**
	 * OptionConverter.toFileSize accepts values such as "10MB" (10485760 bytes). For a null or
	 * unparsable value it returns the default given here, so the current limit plus one byte is
	 * kept.
	 */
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

}
