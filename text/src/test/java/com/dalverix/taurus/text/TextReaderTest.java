/*
 * Tests for TextReader over in-memory text. They cover reading through a filter, a transformer and
 * a processor, and how line numbers are counted and reported. They also cover skipping lines past
 * the filter, reading or skipping until a TextCondition matches, and refusing to skip zero lines.
 */
package com.dalverix.taurus.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalverix.commons.util.Processor;
import com.dalverix.commons.util.Transformer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TextReaderTest {

	private static TextReader reader(String text) {
		return new TextReader(new StringReader(text));
	}

	private static TextCondition startWith(String s) {
		TextCondition c = new TextCondition();
		c.setStartWith(s);
		return c;
	}

	@Test
	public void readsThroughFilterTransformerAndProcessor() throws Exception {
		// The filter keeps only lines starting with "a", so "#skip" is never returned.
		TextReader r = reader("a1\n#skip\na2\na3\na4\n");
		TextCondition notComment = new TextCondition();
		notComment.setStartWith("a");
		r.addFilter(notComment);
		r.addTransformer(new Transformer() {
			public Object transform(Object o) {
				return o.toString().toUpperCase();
			}
		});
		final List seen = new ArrayList();
		r.addProcessor(new Processor() {
			public void execute(Object o) {
				seen.add(o);
			}
		});

		assertEquals("A1", r.nextLine());
		assertEquals("A2", r.nextLine());
		// After A2, currentLineNum is 3 and not 2, so the count follows input lines, including the
		// filtered "#skip".
		assertEquals(3, r.currentLineNum());
		// Five lines are asked for but only two remain, and readLines returns just those two.
		assertArrayEquals(new String[] { "A3", "A4" }, r.readLines(5));
		assertNull(r.nextLine());
		// Once the input is used up, nextLine gives null and currentLineNum reports -1.
		assertEquals(-1, r.currentLineNum());
		// processors see the line before the transformers run
		assertEquals("[a1, a2, a3, a4]", seen.toString());
	}

	@Test
	public void skipLineBypassesTheChain() throws Exception {
		TextReader r = reader("1\n2\n3\n");
		r.addFilter(startWith("x"));
		// The filter would drop every line, yet skipLine still counts them: 2 of 3 are skipped,
		// then a request for 5 skips the 1 that is left.
		assertEquals(2, r.skipLine(2));
		assertEquals(1, r.skipLine(5));
	}

	@Test
	public void readsAndSkipsUntilACondition() throws Exception {
		TextReader r = reader("a\nb\nEND\nc\nd\nSTOP\ne\n");
		// The matching "END" line is not among the returned lines, and after skipping to "STOP"
		// the next line read is "e".
		assertArrayEquals(new String[] { "a", "b" }, r.readLinesUntil(startWith("END")));
		assertEquals(3, r.skipLineUntil(startWith("STOP")));
		assertEquals("e", r.nextLine());
	}

	@Test(expected = TextRuntimeException.class)
	public void skipZeroLinesThrows() {
		reader("a").skipLine(0);
	}
}
