/*
 * Tests for TextSearcher over a four-line text. They check that a literal search ignores case by
 * default, reports the line's own text and offsets, and narrows once case-sensitive. They also
 * check regex search across all lines and that an empty target is refused.
 */
package com.dalverix.taurus.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class TextSearcherTest {

	private static TextReader reader() {
		return new TextReader(new StringReader("no hit\nFoo and foo\nbar\nfoo42\n"));
	}

	@Test
	public void literalSearchIgnoresCaseByDefault() throws Exception {
		TextSearcher s = new TextSearcher(reader(), "foo");
		SearchResult[] r = s.next();
		assertEquals(2, r.length);
		assertEquals(2, r[0].getLine());
		assertEquals(0, r[0].getStart());
		assertEquals(3, r[0].getEnd());
		assertEquals("Foo", r[0].getTarget());
		assertEquals("foo", r[1].getTarget());
		assertEquals(8, r[1].getStart());
		assertEquals("Foo and foo", r[1].getSource());

		s.setCaseSensitive(true);
		assertEquals(4, s.search("foo")[0].getLine());
		assertNull(s.next());
	}

	@Test
	public void ignoringCaseKeepsThePositionsOfTheLine() throws Exception {
		// "Straße" changes length when case-folded, yet "Key" is still reported at offset 7 of the
		// original line.
		SearchResult[] r = new TextSearcher(new TextReader(new StringReader("Stra\u00dfe Key\n")), "key").next();
		assertEquals(7, r[0].getStart());
		assertEquals("Key", r[0].getTarget());
	}

	@Test
	public void regexSearchAll() throws Exception {
		TextSearcher s = new TextSearcher(reader(), "[a-z]+\\d+");
		s.setRegularEnable(true);
		SearchResult[] r = s.searchAll();
		assertEquals(1, r.length);
		assertEquals("foo42", r[0].getTarget());
		assertEquals(4, r[0].getLine());
		// The end 5 is exclusive: "foo42" starts at 0 and has 5 characters.
		assertEquals(5, r[0].getEnd());
	}

	@Test(expected = TextRuntimeException.class)
	public void emptyTargetThrows() throws Exception {
		new TextSearcher(reader()).search("");
	}
}
