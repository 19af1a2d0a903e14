/*
 * Tests TextParser on each shape of input it reads. Fixed-width lines are split by element lengths
 * counted in bytes or chars, and whole readers are parsed line by line. Delimited lines are split
 * by a separator, and one long string is cut into records whose leading tag picks the element set.
 * The tests also pin down empty lines, short lines, missing fields and a record that cannot fit.
 */
package com.dalverix.taurus.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class TextParserTest {

	/**
	 * Package-private so that TextOutputerTest can build elements the same way.
	 */
	static TextElement element(String id, int length) {
		TextElement e = new TextElement(id);
		e.setLength(length);
		return e;
	}

	private static final TextElement[] FIXED = { element("ID", 3), element("NAME", 5) };

	@Test
	public void parsesFixedWidthLinesAndFiles() throws Exception {
		TextParser p = new TextParser(new TextReader(new StringReader("001Ann  \n002Bob  \n\n003Cy\n")), FIXED);
		DataObject first = p.parseNext();
		assertEquals("001", first.getValue("ID"));
		// The five chars of NAME are "Ann  ", so the trailing padding is trimmed off.
		assertEquals("Ann", first.getValue("NAME"));

		// parse() carries on from where parseNext() stopped, so the row already read is not
		// returned again.
		DataList rest = p.parse();
		// the empty line is dropped, the short one keeps the fields that fit
		assertEquals(2, rest.size());
		assertEquals("Bob", rest.get(0).getValue("NAME"));
		assertEquals("003", rest.get(1).getValue("ID"));
		assertNull(rest.get(1).getValue("NAME"));
		// Once parse() has used up the reader, parseNext() returns null.
		assertNull(p.parseNext());
	}

	@Test
	public void lengthUnitCountsBytesOrChars() {
		String line = "\u00e9\u00e9abc";
		TextElement[] two = { element("A", 2), element("B", 3) };
		TextParser p = new TextParser();
		int bytesOfE = "\u00e9".getBytes().length;
		// With a two-byte é, as in UTF-8, A holds one é; with a one-byte charset it holds both.
		assertEquals(bytesOfE == 2 ? "\u00e9" : "\u00e9\u00e9", p.parse(line, two).getValue("A"));
		p.setLengthUnit(TextParser.UNIT_CHAR);
		DataObject o = p.parse(line, two);
		// Counted in chars, A takes the two é and B takes abc.
		assertEquals("\u00e9\u00e9", o.getValue("A"));
		assertEquals("abc", o.getValue("B"));
	}

	@Test
	public void delimitedLineKeepsItsLastField() {
		TextElement[] els = { new TextElement("A"), new TextElement("B"), new TextElement("C") };
		DataObject in = new DataObject();
		in.setValue("A", "x");
		in.setValue("B", "y");
		in.setValue("C", "z");
		String line = new TextOutputer().merge(in, els);
		DataObject out = new TextParser().parse(line, els, ",");
		// merge joins x, y and z with its default comma, and parsing that line with a comma gives
		// back the same three values.
		assertEquals("{A=x, B=y, C=z}", out.toString());
		// more elements than fields: the missing ones stay unset
		TextElement[] four = { els[0], els[1], els[2], new TextElement("D") };
		// The empty field between the commas is kept as an empty string rather than being skipped.
		assertEquals("{A=a, B=, C=c}", new TextParser().parse("a,,c", four, ",").toString());
	}

	/**
	 * The timeout makes a parse that fails to advance through the string fail the test instead of
	 * hanging.
	 */
	@Test(timeout = 5000)
	public void parsesRecordsTaggedByPrefix() {
		Map map = new LinkedHashMap();
		map.put("H", new TextElement[] { element("TAG", 1), element("NO", 2) });
		map.put("D", new TextElement[] { element("TAG", 1), element("QTY", 3) });
		TextParser p = new TextParser();

		// Each record's first char selects its elements: H01 is TAG and NO, and D005 and D012 are
		// TAG and QTY, which makes three records.
		DataList list = p.parse("H01D005D012", map);
		assertEquals(3, list.size());
		assertEquals("01", list.get(0).getValue("NO"));
		assertEquals("012", list.get(2).getValue("QTY"));

		// a record whose first field does not fit ends the parse
		map.put("X", new TextElement[] { element("TAG", 4) });
		// After H01, X selects a four-char TAG, but only one char is left, so the parse stops with
		// a single record.
		assertEquals(1, p.parse("H01X", map).size());
	}
}
