package com.dalverix.taurus.text;

import java.io.Serializable;

/**
 * <code>SearchResult</code>
 * One match of a TextSearcher: the line number, the start and end of the match in the line, the
 * line itself and the matched text.
 *
 * @see com.dalverix.taurus.text.TextSearcher
 */

public class SearchResult implements Serializable {
	private static final long serialVersionUID = -2915362482730197351L;
	private int start;
	private int end;
	private long line;
	private String source;
	private String target;

	/**
	 * Return the index of the first char of the match.
	 * 
	 * @return
	 */
	public int getStart() {
		return this.start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * Return the index after the last char of the match.
	 * 
	 * @return
	 */
	public int getEnd() {
		return this.end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * Return the number of the line that holds the match.
	 * 
	 * @return
	 */
	public long getLine() {
		return this.line;
	}

	public void setLine(long line) {
		this.line = line;
	}

	/**
	 * Return the line that was searched.
	 * 
	 * @return
	 */
	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Return the matched text.
	 * 
	 * @return
	 */
	public String getTarget() {
		return this.target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
