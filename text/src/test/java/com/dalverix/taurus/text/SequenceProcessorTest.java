/*
 * Checks that a SequenceProcessor runs its transformers and filters in the order they were added.
 * It does so both when called directly and when a TextReader applies it to each line read. A line
 * that a filter rejects comes back as null.
 */
package com.dalverix.taurus.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalverix.commons.util.Transformer;

import java.io.StringReader;

import org.junit.Test;

public class SequenceProcessorTest {

	/** Prefixes "x", then keeps only lines that now start with "xa". */
	private static SequenceProcessor sequence() {
		SequenceProcessor p = new SequenceProcessor();
		p.addTransformer(new Transformer() {
			public Object transform(Object o) {
				return "x" + o;
			}
		});
		TextCondition c = new TextCondition();
		c.setStartWith("xa");
		p.addFilter(c);
		return p;
	}

	@Test
	public void runsInTheOrderAdded() {
		SequenceProcessor p = sequence();
		assertEquals("xab", p.process("ab"));
		// b becomes xb, which does not start with xa, so the filter drops it.
		assertNull(p.process("b"));
	}

	@Test
	public void readerRunsTheSequence() throws Exception {
		TextReader r = new TextReader(new StringReader("a1\nb2\na3\n"));
		r.setProcessor(sequence());
		// Three lines are read, but b2 becomes xb2 and is filtered out, so only two come back.
		assertArrayEquals(new String[] { "xa1", "xa3" }, r.readLines(3));
	}
}
