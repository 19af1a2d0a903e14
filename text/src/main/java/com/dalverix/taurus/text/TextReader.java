package com.dalverix.taurus.text;

import com.dalverix.commons.io.StreamUtil;
import com.dalverix.commons.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>TextReader</code>
 *
 * @see com.dalverix.taurus.text.TextIO
 * @see com.dalverix.taurus.text.TextProcessor
 */

public class TextReader extends TextIO {
	/**
	 * This field always holds a BufferedReader, so whole lines can be read.
	 */
	protected BufferedReader reader = null;
	protected String currentLine = "";
	/**
	 * Counts lines read, including lines the processor drops. It becomes -1 once input ends.
	 */
	protected long currentLineNum = 0;
	protected String currentCharSet;
	private static final int _BUFFER_SIZE = 4096;

	/**
	 * Constructor
	 * 
	 * @param reader
	 */
	public TextReader(Reader reader) {
		// An existing BufferedReader is used as it is instead of being wrapped again.
		if (reader instanceof BufferedReader) {
			this.reader = (BufferedReader) reader;
		} else {
			this.reader = new BufferedReader(reader, _BUFFER_SIZE);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param is
	 */
	public TextReader(InputStream is) {
		// If a reader cannot be built with charset, the default charset is used instead of
		// failing. currentCharSet is not set here.
		if (charset != null) {
			try {
				this.reader = new BufferedReader(new InputStreamReader(is, charset), _BUFFER_SIZE);
			} catch (Exception e) {
				// charset is invalid
				this.reader = new BufferedReader(new InputStreamReader(is), _BUFFER_SIZE);
			}
		}
		else {
			this.reader = new BufferedReader(new InputStreamReader(is), _BUFFER_SIZE);
		}
		
	}

	/**
	 * Constructor
	 * 
	 * @param is
	 * @param charset
	 * @exception java.io.UnsupportedEncodingException
	 */
	public TextReader(InputStream is, String charset) throws UnsupportedEncodingException {
		// Only this form records currentCharSet. An unsupported charset throws here instead of
		// falling back.
		this.currentCharSet = charset;
		this.reader = new BufferedReader(new InputStreamReader(is, charset), _BUFFER_SIZE);
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @exception java.io.FileNotFoundException
	 */
	public TextReader(String file) throws FileNotFoundException {
		this(new FileInputStream(file));
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @exception java.io.FileNotFoundException
	 * @exception java.io.UnsupportedEncodingException
	 */
	public TextReader(String file, String charset) throws FileNotFoundException,
			UnsupportedEncodingException {
		this(new FileInputStream(file), charset);
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @exception FileNotFoundException
	 */
	public TextReader(File file) throws FileNotFoundException {
		this(new FileInputStream(file));
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @exception java.io.FileNotFoundException
	 * @exception java.io.UnsupportedEncodingException
	 */
	public TextReader(File file, String charset) throws FileNotFoundException,
			UnsupportedEncodingException {
		this(new FileInputStream(file), charset);
	}

	/**
	 * Return the current line.
	 *  
	 * @return
	 */
	public String currentLine() {
		return this.currentLine;
	}

	/**
	 * Return the index of current line.
	 * 
	 * @return
	 */
	public long currentLineNum() {
		return this.currentLineNum;
	}

	/**
	 * Read the next line.
	 * 
	 * @return
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public String nextLine() throws TextException {
		String result = null;

		try {
			// Reads share one lock so that a multi-line read is not interleaved with other reads.
			synchronized (this.lock) {
				result = readLine(true);
			}
		} catch (Exception e) {
			// Any failure becomes a TextException that keeps the message only, not the cause.
			throw new TextException(e.getMessage());
		}

		return result;
	}

	/**
	 * Read number of lines.
	 * 
	 * @param n The number of read lines.
	 * @return a String array includes read lines.
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public String[] readLines(int n) throws TextException {
		// n must be at least 1. Fewer lines are returned if input ends early.
		if (n < 1)
			throw new TextRuntimeException("The number of skipped line must be greater than 0!");

		List result = new ArrayList(n);

		try {
			synchronized (this.lock) {
				String line = null;

				for (int i = 0; i < n; i++) {
					line = readLine(true);

					if (line == null)
						break;

					result.add(line);
				}
			}
		} catch (Exception e) {
			throw new TextException(e.getMessage());
		}

		String[] r = new String[result.size()];
		result.toArray(r);

		return r;
	}

	/**
	 * Read lines until TextCondition.accept(line) returns true.
	 * 
	 * @param condition	determine if it's time to stop the read process.
	 * 					the line will multiply call the passed object's 
	 * 					<code>accept()</code> method.Not inclusive.
	 * @return a String array includes read line.
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public String[] readLinesUntil(TextCondition condition) throws TextException {
		List result = new ArrayList(10);

		try {
			String line = null;

			synchronized (this.lock) {
				// The line the condition accepts is consumed but is not returned.
				while ((line = readLine(true)) != null) {
					if ((condition != null) && condition.accept(line))
						break;
					else
						result.add(line);
				}
			}
		} catch (Exception e) {
			throw new TextException(e.getMessage());
		}

		String[] r = new String[result.size()];
		result.toArray(r);

		return r;
	}

	/**
	 * Skip number of lines.
	 * 
	 * @param n The number of skipped line
	 * @return the number of lines that were actually skipped
	 */
	public int skipLine(int n) {
		if (n < 1)
			throw new TextRuntimeException("The number of skipped line must be greater than 0!");

		int i = 0;

		try {
			synchronized (this.lock) {
				while (i < n) {
					// Skipping bypasses the processor, so every raw line counts toward n.
					if (readLine(false) == null)
						break;
					i++;
				}
			}
		} catch (Exception e) {
			// Failures are logged, not thrown, and the count reached so far is returned.
			LogUtil.LOGGER.error(e, e);
		}

		return i;
	}

	/**
	 * Skip lines until TextCondition.accept(line) returns true.
	 * 
	 * @param condition determine if it's time to stop the skip process.
	 * the line will multiply call the passed object's 
	 * <code>accept()</code> method. But the line won't be read if return true.
	 * @return the number of lines that were actually skipped.
	 */
	public int skipLineUntil(TextCondition condition) {
		if (condition == null)
			throw new TextRuntimeException("TextCondition parameter is null!");

		int i = 0;

		try {
			String line = null;

			synchronized (this.lock) {
				while (true) {
					line = readLine(false);

					if (line == null)
						break;
					else {
						// The accepted line is counted and consumed.
						i++;

						if (condition.accept(line))
							break;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.LOGGER.error(e, e);
		}

		return i;
	}

	/**
	 * Close the TextReader.
	 */
	public void close() {
		StreamUtil.close(this.reader);
	}

	/**
	 * Return the reader of TextReader.
	 * 
	 * @return
	 */
	public Reader getReader() {
		return this.reader;
	}

	/**
	 * Read the next line.
	 * 
	 * @param useProcessor	determine if use any TextProcessor which
	 * 						was passed.
	 * @return
	 * @throws java.io.IOException
	 */
	protected String readLine(boolean useProcessor) throws IOException {
		// When processToLine returns null, that line is dropped and the next one is read.
		if (useProcessor && (this.processor != null)) {
			do {
				this.currentLine = this.reader.readLine();

				if (this.currentLine == null) {
					break;
				}

				this.currentLineNum++;
				this.currentLine = this.processor.processToLine(this.currentLine);
			} while (this.currentLine == null);
		} else {
			this.currentLine = this.reader.readLine();
			this.currentLineNum++;
		}

		// End of input is marked by setting the line number to -1.
		if (this.currentLine == null)
			this.currentLineNum = -1;

		return this.currentLine;
	}

	/**
	 * Return the current CharSet.
	 *
	 * @return
	 */
	public String getCurrentCharSet() {
		return currentCharSet;
	}

	/**
	 * Set the current CharSet.
	 *
	 * @param currentCharSet
	 */
	public void setCurrentCharSet(String currentCharSet) {
		this.currentCharSet = currentCharSet;
	}
}
