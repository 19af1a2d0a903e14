/*
 * Tests for TextWriter output. They read back what it writes in a given charset, including
 * collections and arrays joined by a separator, nulls under both settings of nullToEmpty, and
 * lines written up to a stop condition. They also check that filters drop lines and transformers
 * rewrite the lines that are kept.
 */
package com.dalverix.taurus.text;

import static org.junit.Assert.assertEquals;

import com.dalverix.commons.util.Transformer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesLinesInTheCharset() throws Exception {
		File f = tmp.newFile();
		TextWriter w = new TextWriter(f, "UTF-16BE");
		w.writeLine("é");
		w.writeLine(Arrays.asList(new Object[] { "a", Integer.valueOf(1) }), ";");
		// A null array element is written as "null" even while nullToEmpty is on.
		w.writeLine(new Object[] { "b", null }, "|");
		// With nullToEmpty on, by default, a null line becomes an empty line; once it is switched
		// off, a null line is written as "null".
		w.writeLine(null);
		w.setNullToEmpty(false);
		w.writeLine(null);
		w.writeLines(new String[] { "x", "y" });
		TextCondition stop = new TextCondition();
		stop.setEquals("STOP");
		// Writing stops at the first element equal to "STOP": neither it nor "never" is written.
		w.writeLinesUntil(Arrays.asList(new String[] { "z", "STOP", "never" }), stop);
		w.close();

		String n = System.lineSeparator();
		String expected = "é" + n + "a;1" + n + "b|null" + n + n + "null" + n + "x" + n + "y" + n + "z" + n;
		assertEquals(expected, new String(Files.readAllBytes(f.toPath()), "UTF-16BE"));
	}

	@Test
	public void filterChainDropsAndTransformsLines() throws Exception {
		File f = tmp.newFile();
		TextWriter w = new TextWriter(f.getPath());
		TextCondition keep = new TextCondition();
		keep.setContains("k");
		w.addFilter(keep);
		w.addTransformer(new Transformer() {
			public Object transform(Object o) {
				return "[" + o + "]";
			}
		});
		// "drop" fails the contains-"k" filter, and only the kept lines pass through the
		// bracketing transformer.
		w.writeLines(Arrays.asList(new String[] { "k1", "drop", "k2" }));
		w.close();

		String n = System.lineSeparator();
		assertEquals("[k1]" + n + "[k2]" + n, new String(Files.readAllBytes(f.toPath())));
	}
}
