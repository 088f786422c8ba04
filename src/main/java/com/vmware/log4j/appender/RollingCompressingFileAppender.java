package com.vmware.log4j.appender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/** For experienced Log4j users only.<br>
 *<br>
 * When rolling the log file, every archived log file is
 * compressed in the background.<br>
 * <br>
 * Compression can be applied synchronously.<br>
 * In this case, <code>rollOverAndCompress()</code> will block
 * until the compression operation completes.<br>
 *<br>
 *@see RollingCompressingFileAppender
 *@see RollingFileAppender
 *
 */
public class RollingCompressingFileAppender extends FileAppender {
	/**
	 * Suffix counter for the uncompressed intermediate file, so a rename never lands on a file
	 * still waiting for background compression.
	 */
	private final AtomicInteger _seq = new AtomicInteger();
	private static final String GZ_EXT = ".gz";

	protected boolean _syncMode = false;
	protected int _maxBackupIndex = 1;
	protected long _maximumFileSize = 10*1024*1024;

	private CompressionHandler _compressionHandler;

	public void activateOptions() {
		// The file is opened first; the handler is chosen afterwards, so rolling over before
		// activation would fail on a null handler.
		super.activateOptions();

		if(_syncMode) {
			_compressionHandler = CompressionHandler.SYNC;
		} else {
			_compressionHandler = CompressionHandler.ASYNC;
		}
	}
	
	/**
	 * Replaces the writer with a counting one so subAppend can read the byte count; the cast in
	 * subAppend depends on this.
	 */
	protected void setQWForFiles(Writer writer) {
		this.qw =
			new CountingQuietWriter(writer, this.getErrorHandler());
	}
	

	protected void subAppend(LoggingEvent event) {
		super.subAppend(event);

		// Checked after writing, so a file may exceed the limit by up to one event before it
		// rolls.
		if((fileName != null)
				&& ((CountingQuietWriter) this.qw).getCount()
					>= _maximumFileSize) {
			rollOverAndCompress();
		}
	}

	/** Rolls over log files and compresses all archived files.
	 * 
	 */
	protected void rollOverAndCompress(){

		// Delete the oldest compressed backup to make room
		if(_maxBackupIndex > 0) {
			File target;
			File file = new File(getGZipFileName(fileName, _maxBackupIndex));
			if(file.exists()) {
				file.delete();
			}
			
			// Shift each <fileName>.i.gz to <fileName>.(i+1).gz
			for(int i = _maxBackupIndex - 1; i >= 1 ; i--) {
				file = new File(getGZipFileName(fileName, i));
				if(file.exists()) {
					target = new File(getGZipFileName(fileName, i+1));						
					file.renameTo(target);						
				}
			}

			// Rename fileName to fileName.<seq> and compress it to <fileName>.1.gz
			target = new File(fileName + '.' + _seq.getAndIncrement());
			// Closed before the rename so the data is flushed and the file is no longer held open.
			this.closeFile();
			file = new File(fileName);
			LogLog.debug("Renaming file " + file + " to " + target);
			file.renameTo(target);
			// In async mode this returns at once; .1.gz appears later and the intermediate file is
			// deleted once compression ends.
			_compressionHandler.compress(target,
					new File(getGZipFileName(fileName, 1)));
		}

		try {
			// This will also close the file. This is OK since multiple
			// close operations are safe.
			this.setFile(fileName, false, this.bufferedIO, this.bufferSize);
		}
		catch(java.io.IOException e) {
			LogLog.error("setFile(" + fileName + ", false) call failed.", e);
		}
	}

	
	/** Controls whether compression is synchronous. 
	 *
	 * @param syncMode Synchronous compression or not.
	 * 
	 */
	public void setSyncMode(boolean syncMode) {
		this._syncMode = syncMode;
	}

	/** Sets maximum number of backups.
	 *
	 * @param maxBackupIndex Maximum number of backups.
	 */
	public void setMaxBackupIndex(int maxBackupIndex) {
		this._maxBackupIndex = maxBackupIndex;
	}

	/**
	 * Set the maximum size that the output file is allowed to reach before
	 * rolling over to backup files.
	 *
         * @param maxFileSize The new maximum file size, in bytes.
	 */
	public void setMaximumFileSize(long maxFileSize) {
		_maximumFileSize = maxFileSize;
	}

	/** Returns compressed filename for given (uncompressed) filename and index in backup sequence.
	 *
	 * @param fileName Log file name
	 * @param i Backup index.
	 * @return Compressed filename.
	 */
	protected String getGZipFileName(String fileName, int i) {
		return fileName + '.' + i + GZ_EXT;
	}

	/**
	 * Each constant is a singleton, so ASYNC shares one executor and compression queue across all
	 * appenders in the JVM.
	 */
	enum CompressionHandler {
		SYNC {
			@Override
			protected void compress(final File source, final File target) {
				gzipIt(source, target);
			}
		},
		ASYNC {
			// One daemon thread runs jobs in order, so queued compressions do not keep the JVM
			// alive and may be lost at exit.
			final ExecutorService _executor =
				Executors.newSingleThreadExecutor(new ThreadFactory() {

                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        t.setDaemon(true);
                        return t;
                    }
                });

			@Override
			protected void compress(final File source, final File target) {
				_executor.execute(new Runnable() {
					public void run() {
						gzipIt(source, target);
					}
				});
			}
		};

		/** Compress given file.
		 *
		 * @param source Input file.
		 * @param target Output (compressed) file.
		 */
		protected abstract void compress(File source, File target);

		/**
		 * Gzips source into target and deletes source once the archive is written and closed; when
		 * compression fails, source stays.
		 */
		protected void gzipIt(File source, File target) {
			byte[] buf = new byte[8192];
			int len = 0;
			GZIPOutputStream gzipOutputStream = null;
			FileInputStream fin = null;
			try {
				gzipOutputStream =
					new GZIPOutputStream(
						new FileOutputStream(target));

				fin = new FileInputStream(source);
				while((len = fin.read(buf)) != -1) {
					gzipOutputStream.write(buf, 0, len);
				}

				// finish writes the gzip trailer; without it the archive cannot be read.
				gzipOutputStream.finish();
				gzipOutputStream.flush();
				gzipOutputStream.close();
				fin.close();
				source.delete();
			} catch(IOException e) {
				LogLog.debug("Could not gzip file " + source + " to " + target);
				return;
			} finally {
				if(gzipOutputStream != null) {
					try {
						gzipOutputStream.close();
					} catch(IOException e) {
						/* Ignore. */
					}
				}

				if(fin != null) {
					try {
						fin.close();
					} catch(IOException e) {
						/* Ignore. */
					}
				}
			}
		}
	}
}
