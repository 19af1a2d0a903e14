package com.dalverix.taurus.text;

import com.dalverix.commons.io.StreamUtil;
import com.dalverix.commons.lang.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

/**
 * <code>TextWriter</code>
 *
 * @see	com.dalverix.taurus.text.TextIO
 * @see com.dalverix.taurus.text.TextProcessor
 */

public class TextWriter extends TextIO {
	/**
	 * The PrintWriters built here have no autoflush, so output may not reach the stream until
	 * flush or close.
	 */
	protected PrintWriter writer = null;
	private boolean nullToEmpty = true;

	/**
	 * Constructor
	 * 
	 * @param out OutputStream
	 */
	public TextWriter(OutputStream out) {
		// If a writer cannot be built with charset, the default charset is used instead of
		// failing.
		if(charset != null) {
			try {
				writer = new PrintWriter(new OutputStreamWriter(out, charset));
			}
			catch(Exception e) {
				//charset is invalid
				writer = new PrintWriter(new OutputStreamWriter(out));
			}
		
		}
		else {
			writer = new PrintWriter(new OutputStreamWriter(out));
		}
	}

	/**
	 * Constructor
	 * 
	 * @param out OutputStream
	 * @param charset
	 * @exception java.io.UnsupportedEncodingException
	 */
	public TextWriter(OutputStream out, String charset) throws UnsupportedEncodingException {
		this.writer = new PrintWriter(new OutputStreamWriter(out, charset));
	}

	/**
	 * Constructor
	 * 
	 * @param writer
	 */
	public TextWriter(Writer writer) {
		// An existing PrintWriter is used as it is instead of being wrapped again.
		if (writer instanceof PrintWriter) {
			this.writer = (PrintWriter) writer;
		} else {
			this.writer = new PrintWriter(writer);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @exception java.io.FileNotFoundException
	 */
	public TextWriter(String file) throws FileNotFoundException {
		this(new FileOutputStream(file));
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @param append
	 * @exception java.io.FileNotFoundException
	 */
	public TextWriter(String file, boolean append) throws FileNotFoundException {
		// When append is true, writing adds to the end of the file instead of truncating it.
		this(new FileOutputStream(file, append));
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @param charset
	 * @exception java.io.FileNotFoundException
	 * @exception java.io.UnsupportedEncodingException
	 */
	public TextWriter(String file, String charset) throws FileNotFoundException,
			UnsupportedEncodingException {
		this(new FileOutputStream(file), charset);
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @exception java.io.FileNotFoundException
	 */
	public TextWriter(File file) throws FileNotFoundException {
		this(new FileOutputStream(file));
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @param append
	 * @exception java.io.FileNotFoundException
	 */
	public TextWriter(File file, boolean append) throws FileNotFoundException {
		this(new FileOutputStream(file, append));
	}

	/**
	 * Constructor
	 * 
	 * @param file
	 * @param charset
	 * @exception java.io.FileNotFoundException
	 * @exception java.io.UnsupportedEncodingException
	 */
	public TextWriter(File file, String charset) throws FileNotFoundException,
			UnsupportedEncodingException {
		this(new FileOutputStream(file), charset);
	}

	/**
	 * Set if use transform null to empty.
	 * 
	 * @param nullToEmpty
	 */
	public void setNullToEmpty(boolean nullToEmpty) {
		this.nullToEmpty = nullToEmpty;
	}

	/**
	 * Return it is true if nullToEmpty is used.
	 * @return
	 */
	public boolean isNullToEmpty() {
		return this.nullToEmpty;
	}

	/**
	 * Write a line to the writer.
	 * If writer is used an TextProcessor, the value will
	 * be processed by the <code>process(line)</code>.
	 * 
	 * @param line
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public void writeLine(Object line) throws TextException {
		try {
			synchronized (this.lock) {
				writeLine(line, true);
			}
		} catch (Exception e) {
			// Failures become a TextException that keeps the message only.
			throw new TextException(e.getMessage());
		}
	}

	/**
	 * Write a collection of lines to the writer.
	 * @param collection containing a line to write
	 * @param separator the separator of collection.
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public void writeLine(Collection collection, String separator) throws TextException {
		// The whole collection is joined into one line with separator, not written one line per
		// element.
		writeLine(StringUtil.join(collection, separator));
	}

	public void writeLine(Object[] objs, String separator) throws TextException {
		writeLine(StringUtil.join(objs, separator));
	}

	/**
	 * Write a collection of lines to the writer.
	 * @param lines the collection containing a line to write
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public void writeLines(Collection lines) throws TextException {
		// A null condition writes every line.
		writeLinesUntil(lines, null);
	}

	/**
	 * Write an iterator of lines to the writer.
	 * @param lines the iterator containing a line to write
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public void writeLines(Iterator lines) throws TextException {
		writeLinesUntil(lines, null);
	}

	/**
	 * Write a string array of lines to the writer.
	 * @param lines the string array containing a line to write
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public void writeLines(String[] lines) throws TextException {
		writeLinesUntil(lines, null);
	}

	/**
	 * Write a collection of lines until TextCondition.accept(line) returns true.
	 * @param lines the lines to write.
	 * @param condition determine if it's time to stop the writing process.
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public void writeLinesUntil(Collection lines, TextCondition condition) throws TextException {
		// A null or empty collection writes nothing.
		if ((lines == null) || lines.isEmpty())
			return;

		writeLinesUntil(lines.iterator(), condition);
	}

	/**
	 * Write an iterator of lines until TextCondition.accept(line) returns true.
	 * @param iterator the lines to write.
	 * @param condition determine if it's time to stop the writing process.
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public void writeLinesUntil(Iterator iterator, TextCondition condition) throws TextException {
		if (iterator == null)
			return;

		try {
			synchronized (this.lock) {
				Object line = null;

				while (iterator.hasNext()) {
					line = iterator.next();

					// The accepted line stops writing and is not itself written.
					if ((condition != null) && condition.accept(line))
						break;
					else
						writeLine(line, true);
				}
			}
		} catch (Exception e) {
			throw new TextException(e.getMessage());
		}
	}

	/**
	 * Write an string array of lines until TextCondition.accept(line) returns true.
	 * @param lines the lines to write.
	 * @param condition determine if it's time to stop the writing process.
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public void writeLinesUntil(String[] lines, TextCondition condition) throws TextException {
		if ((lines == null) || (lines.length == 0))
			return;

		try {
			synchronized (this.lock) {
				Object line = null;

				for (int i = 0; i < lines.length; i++) {
					line = lines[i];

					if ((condition != null) && condition.accept(line))
						break;
					else
						writeLine(line, true);
				}
			}
		} catch (Exception e) {
			throw new TextException(e.getMessage());
		}
	}

	/**
	 * Flush the writer.
	 *
	 */
	public void flush() {
		// Needed because the writer does not flush itself after each line.
		this.writer.flush();
	}

	/**
	 * Close the TextWriter.
	 */
	public void close() {
		StreamUtil.close(this.writer);
	}

	/**
	 * Return the writer of TextWriter.
	 *
	 * @return
	 */
	public Writer getWriter() {
		return this.writer;
	}

	/**
	 * Write a line to the writer.
	 * 
	 * @param line
	 * @param useProcessor determine if use any TextProcessor which was passed.
	 * @throws java.io.IOException
	 */
	protected void writeLine(Object line, boolean useProcessor) throws IOException {
		if (useProcessor && (this.processor != null)) {
			// With a processor, a null result skips the line entirely and nullToEmpty is not
			// applied.
			line = this.processor.process(line);

			if (line != null)
				this.writer.println(line);
		} else {
			// Without a processor, null is written as an empty line. With nullToEmpty off,
			// PrintWriter writes "null".
			if ((line == null) && this.nullToEmpty)
				line = "";

			this.writer.println(line);
		}
	}
}
