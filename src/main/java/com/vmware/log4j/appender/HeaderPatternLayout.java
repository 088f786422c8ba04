package com.vmware.log4j.appender;

import org.apache.log4j.PatternLayout;

/** Extension of PatternLayout allowing header and footer strings to be specified for log files. 
 *
 **/
public class HeaderPatternLayout extends PatternLayout {
	/**
	 * Header and footer are only held here; this class itself never writes them into a file. Both
	 * stay null until set.
	 */
	private String _header;
	/**
	 * Null unless setFooter was called; returned as stored.
	 */
	private String _footer;

	/** Create new layout. 
	 */
	public HeaderPatternLayout() {
		super();
	}

	/** Create new layout. 
	 *
	 * @param pattern Pattern to use for log layout.
	 */
	public HeaderPatternLayout(String pattern) {
		super(pattern);
	}

	/** Sets the log file footer.
	 *
	 * @param footer File footer.
	 */
	public void setFooter(String footer){
		_footer = footer;
	}

	/** Sets the log file header.
	 *
	 * @param header File header.
	 */
	public void setHeader(String header) {
		_header = header;
	}

	/** Returns the log file header.
	 *
         * @return File header.
	 */
	public String getHeader() {
		return _header;
	}

	/** Returns the log file footer.
	 *
         * @return File footer.
	 */
	public String getFooter() {
		return _footer;
	}
}
