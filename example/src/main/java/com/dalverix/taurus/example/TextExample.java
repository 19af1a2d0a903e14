/*
 * Runs the text module end to end on a bundled fixed-width resource, where each element's length
 * marks off one field of a line. The parsed rows are printed, the same resource is searched with a
 * regular expression, and the rows are written out again as one merged line per row. Each stage
 * opens its own reader or writer and closes it before the next stage starts.
 */
package com.dalverix.taurus.example;

import com.dalverix.commons.collection.DataList;
import com.dalverix.taurus.text.SearchResult;
import com.dalverix.taurus.text.TextElement;
import com.dalverix.taurus.text.TextFactory;
import com.dalverix.taurus.text.TextOutputer;
import com.dalverix.taurus.text.TextParser;
import com.dalverix.taurus.text.TextSearcher;
import com.dalverix.taurus.text.TextWriter;

import java.io.File;

/**
 * Parses the fixed-width people.txt, searches it and writes a delimited copy to people.csv in
 * the temporary folder.
 */
public class TextExample {

	private static TextElement element(String id, int length) {
		TextElement e = new TextElement(id);
		e.setLength(length);
		return e;
	}

	public static void main(String[] args) throws Exception {
		TextFactory factory = TextFactory.getInstance();
		TextElement[] elements = { element("ID", 3), element("NAME", 10), element("CITY", 10) };

		// The parser's reader is closed once parsing is done, so the search below opens the
		// resource a second time.
		TextParser parser = new TextParser(factory.getReader(TextExample.class.getResourceAsStream("/people.txt")), elements);
		DataList people = parser.parse();
		parser.getReader().close();
		System.out.println("Parsed " + people.size() + " rows: " + people);

		// find is a processor id looked up in the factory's configuration, and the cast holds only
		// if that id builds a TextSearcher.
		TextSearcher searcher = (TextSearcher) factory.getProcessor("find",
				factory.getReader(TextExample.class.getResourceAsStream("/people.txt")));
		SearchResult[] found = searcher.searchAll("Tai\\w+");
		for (int i = 0; i < found.length; i++) {
			System.out.println("Found '" + found[i].getTarget() + "' on line " + found[i].getLine());
		}
		searcher.getReader().close();

		File csv = new File(System.getProperty("java.io.tmpdir"), "people.csv");
		TextWriter writer = factory.getWriter(csv);
		// The elements only fix the column order here; TextOutputerTest shows merged lines joined
		// with a comma unless a separator is set.
		new TextOutputer(writer).outputMerge(people, elements);
		writer.close();
		System.out.println("Wrote " + csv);
	}
}
