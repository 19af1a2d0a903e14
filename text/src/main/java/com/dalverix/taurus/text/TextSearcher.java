package com.dalverix.taurus.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>TextSearcher</code>
 *
 * @see com.dalverix.taurus.text.TextProcessor
 */

public class TextSearcher extends TextProcessor {
	private boolean regularEnable = false;
	private String target;
	/**
	 * Holds only the last compiled pattern. It is recompiled on every regex search.
	 */
	private Pattern pattern;
	private boolean caseSensitive = false;
	private boolean trimValue = false;
	/**
	 * The last line searched, whether or not it matched.
	 */
	private String source;
	private TextReader reader;

	/**
	 * Constructor
	 */
	public TextSearcher() {
	}

	/**
	 * Constructor
	 * 
	 * @param reader
	 */
	public TextSearcher(TextReader reader) {
		this.reader = reader;
	}

	/**
	 * Constructor
	 * 
	 * @param reader
	 * @param searchStr
	 */
	public TextSearcher(TextReader reader, String searchStr) {
		this.reader = reader;
		this.target = searchStr;
	}

	/**
	 * Return the TextReader reference.
	 * 
	 * @return
	 */
	public TextReader getReader() {
		return this.reader;
	}

	/**
	 * Return the source string of the last search, i.e. the line that was
	 * searched. It's null before any search.
	 * 
	 * @return
	 */
	public String getSource() {
		return this.source;
	}

	/**
	 * Return the target of a search method.
	 * @return
	 */
	public String getTarget() {
		return this.target;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalverix.taurus.text.TextProcessor#init(java.util.Properties)
	 */
	public void init(Properties prop) {
		if (prop != null) {
			// Only the exact string "true" turns an option on. init never turns one off.
			if ("true".equals(prop.getProperty("case-sensitive")))
				this.caseSensitive = true;

			if ("true".equals(prop.getProperty("trim-value")))
				this.trimValue = true;

			if ("true".equals(prop.getProperty("regular-enable")))
				this.regularEnable = true;
		}
	}

	/**
	 * If "case-sensitive" in properties sets true, it will return true.
	 * 
	 * @return
	 */
	public boolean isCaseSensitive() {
		return this.caseSensitive;
	}

	/**
	 * If "regular-enable" in properties sets true, it will return true.
	 * 
	 * @return
	 */
	public boolean isRegularEnable() {
		return this.regularEnable;
	}

	/**
	 * If "trim-value" in properties sets true, it will return true.
	 * @return
	 */
	public boolean isTrimValue() {
		return this.trimValue;
	}

	/**
	 * Search the next line for the last target.
	 * @return
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public SearchResult[] next() throws TextException {
		validate(this.target);
		return search(this.target);
	}

	/**
	 * Search the next line.
	 * @param target the search target
	 * @return
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public SearchResult[] search(String target) throws TextException {
		validate(target);

		SearchResult[] temp = null;

		do {
			// Lines without a match are consumed. Returns null at end of input.
			if (this.reader.nextLine() == null)
				return null;

			if (this.regularEnable)
				temp = searchByRex(this.reader.currentLine(), target, this.caseSensitive,
						this.trimValue);
			else
				temp = search(this.reader.currentLine(), target, this.caseSensitive,
						this.trimValue);
		} while ((temp == null) || (temp.length == 0));

		return temp;
	}

	/**
	 * The real method for search string.
	 * 
	 * @param str
	 * @param target
	 * @param caseSensitive
	 * @return
	 */
	protected SearchResult[] search(String str, String target, boolean caseSensitive,
			boolean trimValue) {
		this.source = str;

		String upperStr = null;
		String upperTarget = null;
		// In case-insensitive mode both sides are upper-cased char by char, so the copy keeps the
		// length of str and positions found in it are positions in str.
		if (caseSensitive) {
			upperStr = str;
			upperTarget = target;
		} else {
			upperStr = toUpperCase(str);
			upperTarget = toUpperCase(target);
		}

		List list = new ArrayList();
		SearchResult[] result = null;
		int length = upperTarget.length();
		int fromIndex = 0;
		int end = 0;
		SearchResult temp = null;

		// Fewer results are never returned for a match; every non-overlapping hit in the line
		// becomes one SearchResult.
		while ((fromIndex = upperStr.indexOf(upperTarget, fromIndex)) != -1) {
			end = fromIndex + length;
			temp = new SearchResult();
			temp.setStart(fromIndex);
			temp.setEnd(end);
			temp.setLine(this.reader.currentLineNum);
			temp.setSource(str);

			if (trimValue)
				temp.setTarget(str.substring(fromIndex, end).trim());
			else
				temp.setTarget(str.substring(fromIndex, end));

			list.add(temp);
			// The search resumes after each match, so matches never overlap. For example, "aaa"
			// searched for "aa" gives one hit at 0..2.
			fromIndex = end;
		}

		result = new SearchResult[list.size()];
		result = (SearchResult[]) list.toArray(result);

		return result;
	}

	/**
	 * Upper-case each char on its own. Unlike String.toUpperCase, which turns "\u00df" into "SS",
	 * the result has the length of str.
	 * @param str
	 * @return
	 */
	private static String toUpperCase(String str) {
		char[] chars = str.toCharArray();

		for (int i = 0; i < chars.length; i++)
			chars[i] = Character.toUpperCase(chars[i]);

		return new String(chars);
	}

	/**
	 * Search everything.
	 * @return
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public SearchResult[] searchAll() throws TextException {
		validate(this.target);

		List tempList = new ArrayList();
		SearchResult[] temp = null;
		int totalNum = 0;

		// Per-line arrays are kept in line order and then flattened. totalNum sizes the result
		// exactly, which is an empty array when nothing matches.
		while (this.reader.nextLine() != null) {
			if (this.regularEnable)
				temp = searchByRex(this.reader.currentLine(), this.target, this.caseSensitive,
						this.trimValue);
			else
				temp = search(this.reader.currentLine(), this.target, this.caseSensitive,
						this.trimValue);

			if ((temp == null) || (temp.length == 0))
				continue;

			totalNum += temp.length;
			tempList.add(temp);
		}

		SearchResult[] result = new SearchResult[totalNum];
		int position = 0;

		for (int i = 0; i < tempList.size(); i++) {
			temp = (SearchResult[]) tempList.get(i);
			System.arraycopy(temp, 0, result, position, temp.length);
			position += temp.length;
		}

		return result;
	}

	/**
	 * Search everything.
	 * @param target
	 * @return
	 * @throws com.dalverix.taurus.text.TextException
	 */
	public SearchResult[] searchAll(String target) throws TextException {
		// validate also stores target, so a later next() repeats this target.
		validate(target);

		List tempList = new ArrayList();
		SearchResult[] temp = null;
		int totalNum = 0;

		while (this.reader.nextLine() != null) {
			if (this.regularEnable)
				temp = searchByRex(this.reader.currentLine(), target, this.caseSensitive,
						this.trimValue);
			else
				temp = search(this.reader.currentLine(), target, this.caseSensitive,
						this.trimValue);

			if ((temp == null) || (temp.length == 0))
				continue;

			totalNum += temp.length;
			tempList.add(temp);
		}

		SearchResult[] result = new SearchResult[totalNum];
		int position = 0;

		for (int i = 0; i < tempList.size(); i++) {
			temp = (SearchResult[]) tempList.get(i);
			System.arraycopy(temp, 0, result, position, temp.length);
			position += temp.length;
		}

		return result;
	}

	/**
	 * Search by a regular express.
	 * Please use <code>setRegularEnable(true)</code> to enable this method.
	 * This method is implemented by Pattern and Matcher.
	 * 
	 * @param str The input character sequence.
	 * @param regex The regular expression to which this string is to be matched.
	 * @param caseSensitive set false to ignore the case.
	 * @param trimValue set true to trim the result string.
	 * @return the SearchResult[].
	 * @see	java.util.regex.Matcher
	 * @see	java.util.regex.Pattern
	 */
	protected SearchResult[] searchByRex(String str, String regex, boolean caseSensitive,
			boolean trimValue) {
		this.source = str;

		List list = new ArrayList();
		SearchResult[] result = null;
		Matcher pm = null;

		// UNICODE_CASE extends case-insensitive matching beyond ASCII. An invalid regex throws
		// PatternSyntaxException here.
		if (!caseSensitive)
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		else
			pattern = Pattern.compile(regex);

		pm = pattern.matcher(str);

		SearchResult temp = null;

		while (pm.find()) {
			String cs = pm.group();

			temp = new SearchResult();
			temp.setStart(pm.start());
			temp.setEnd(pm.end());

			if (trimValue)
				temp.setTarget(cs.trim());
			else
				temp.setTarget(cs);

			temp.setSource(str);
			temp.setLine(this.reader.currentLineNum);
			list.add(temp);

			// Stops after a match that reaches the end of the line, so no further empty match is
			// reported there.
			if (pm.end() == str.length())
				break;
		}

		result = new SearchResult[list.size()];
		result = (SearchResult[]) list.toArray(result);

		return result;
	}

	/**
	 * Set whether the search is case sensitive.
	 * @param caseSensitive
	 */
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/**
	 * Set the TextReader object used in this method.
	 * @param reader
	 */
	public void setReader(TextReader reader) {
		this.reader = reader;
	}

	/**
	 * Set as to enable search by regular expression.
	 * @param regularEnable
	 */
	public void setRegularEnable(boolean regularEnable) {
		this.regularEnable = regularEnable;
	}

	/**
	 * Set the search target. Usually it is a string or regex.
	 * @param target
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Set if use trim for value.
	 * @param trim
	 */
	public void setTrimValue(boolean trim) {
		this.trimValue = trim;
	}

	/**
	 * Validate the target.
	 * @param target
	 */
	protected void validate(String target) {
		// A reader and a non-empty target are both required. On success the target becomes the
		// current one.
		if (this.reader == null)
			throw new TextRuntimeException("TextReader is null! Please set a TextReader to TextParser!");

		if (target == null)
			throw new TextRuntimeException("Search target can't be null!");

		if (target.equals(""))
			throw new TextRuntimeException("Search target can't be empty!");
		else
			this.target = target;
	}
}
