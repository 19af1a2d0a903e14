/*
 * Tests a TextFactory built from a test configuration file on the class path. A reader picked by
 * id gets that id's charset, and a processor picked by id is built around a given reader or a new
 * one. Unknown processor ids and missing configuration files each raise a TextRuntimeException.
 */
package com.dalverix.taurus.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class TextFactoryTest {
	private final TextFactory factory = new TextFactory(new TextConfig("/taurus_text_test.xml"));

	@Test
	public void buildsReadersWritersAndProcessors() throws Exception {
		// The accented text is encoded as UTF-16BE, so it only reads back as été if the utf16
		// reader decodes with that charset.
		byte[] utf16 = "\u00e9t\u00e9 42\n".getBytes("UTF-16BE");
		TextReader byId = factory.getReader("utf16", new ByteArrayInputStream(utf16));
		assertEquals("UTF-16BE", byId.getCurrentCharSet());

		TextSearcher searcher = (TextSearcher) factory.getProcessor("find", byId);
		assertSame(byId, searcher.getReader());
		assertTrue(searcher.isRegularEnable());
		assertEquals("\u00e9t\u00e9", searcher.search("\\p{L}+")[0].getTarget());
		// Built without a reader, the find processor still gets the regular-expression setting
		// from its configuration.
		assertTrue(((TextSearcher) factory.getProcessor("find")).isRegularEnable());

		TextReader plain = factory.getReader(new ByteArrayInputStream("\u00e9\n".getBytes("UTF-8")));
		assertEquals("\u00e9", plain.nextLine());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With a null charset the output is expected in UTF-16BE, so null does not fall back to
		// the platform charset here.
		TextWriter w = factory.getWriter(out, null);
		w.writeLine("a");
		w.close();
		assertEquals("a" + System.lineSeparator(), out.toString("UTF-16BE"));
	}

	@Test
	public void unknownIdsAndFilesThrow() {
		try {
			factory.getProcessor("nope");
			fail();
		} catch (TextRuntimeException e) {
			assertTrue(e.getMessage().endsWith("is undefined!"));
		}
		try {
			new TextConfig("missing.xml");
			fail();
		} catch (TextRuntimeException e) {
			assertTrue(e.getMessage().contains("missing.xml"));
		}
	}
}
