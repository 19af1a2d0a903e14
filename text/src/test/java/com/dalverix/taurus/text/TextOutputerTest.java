/*
 * Tests how TextOutputer turns DataObjects into text lines. Fixed-width output pads or cuts each
 * value to its element's length and alignment, counted in bytes or in chars. Merged output joins
 * the values with a separator that is a comma until init sets another. Both output and outputMerge
 * return the line they build and also write it, followed by the line separator.
 */
package com.dalverix.taurus.text;

import static org.junit.Assert.assertEquals;

import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;

import java.io.StringWriter;
import java.util.Properties;

import org.junit.Test;

public class TextOutputerTest {

	private static TextElement element(String id, int length, String align, String padding) {
		TextElement e = TextParserTest.element(id, length);
		e.setAlign(align);
		e.setPadding(padding);
		return e;
	}

	private static DataObject row(String id, String name) {
		DataObject o = new DataObject();
		o.setValue("ID", id);
		o.setValue("NAME", name);
		return o;
	}

	@Test
	public void outputsFixedWidthLines() throws Exception {
		TextElement[] els = { element("ID", 4, "right", "0"), element("NAME", 5, "left", " ") };
		StringWriter out = new StringWriter();
		TextOutputer o = new TextOutputer(new TextWriter(out));
		// ID 7 is right-aligned in four places with 0 padding, giving 0007, and Ann is
		// left-aligned in five, giving Ann followed by two spaces.
		assertEquals("0007Ann  ", o.output(row("7", "Ann"), els));
		DataList list = new DataList();
		list.add(row("12345", "Alexander"));
		o.output(list, els);
		o.getWriter().flush();
		String n = System.lineSeparator();
		// Values longer than their element are cut to its length: 12345 becomes 1234 and Alexander
		// becomes Alexa.
		assertEquals("0007Ann  " + n + "1234Alexa" + n, out.toString());

		// a byte cut keeps whole characters: the two bytes of \u00f8 do not fit in the third
		TextElement[] narrow = { element("ID", 5, "right", "0"), element("NAME", 3, "left", " ") };
		// The expected result assumes ø takes two bytes in the platform charset.
		assertEquals("00009Bj ", o.format(row("9", "Bj\u00f8rn"), narrow));

		o.setLengthUnit(TextOutputer.UNIT_CHAR);
		// Counted in chars, éé is padded to 00éé and the six é of NAME are cut to five, giving 00
		// followed by seven é.
		assertEquals("00\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9", o.format(row("\u00e9\u00e9", "\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9"), els));
		// an element without a length takes the value as it is
		TextElement[] open = { element("ID", 5, "right", "0"), TextParserTest.element("NAME", -1) };
		assertEquals("00009Bj\u00f8rn Borg", o.format(row("9", "Bj\u00f8rn Borg"), open));
	}

	@Test
	public void outputsDelimitedLines() throws Exception {
		TextElement name = new TextElement("NAME");
		name.setDefaultValue("n/a");
		TextElement[] els = { new TextElement("ID"), name };
		StringWriter out = new StringWriter();
		TextOutputer o = new TextOutputer(new TextWriter(out));
		// NAME is null, so its element's default value n/a is written in its place.
		assertEquals("1,n/a", o.outputMerge(row("1", null), els));
		Properties prop = new Properties();
		prop.setProperty("separator", "|");
		// The new separator applies only to lines merged after init; the first line keeps its
		// comma.
		o.init(prop);
		DataList list = new DataList();
		list.add(row("2", "Bo"));
		o.outputMerge(list, els);
		o.getWriter().flush();
		assertEquals("1,n/a" + System.lineSeparator() + "2|Bo" + System.lineSeparator(), out.toString());
	}
}
