/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.config;

import com.dalverix.commons.io.FileUtil;
import com.dalverix.commons.io.StreamUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * An XML file read with XPath keys relative to its document element. Every call is synchronized,
 * as XPath and DOM are not safe across threads.
 */
public class Config {
	private String path;
	private ClassLoader loader;
	private Document document;
	private XPath xpath = XPathFactory.newInstance().newXPath();

	Config(String path, ClassLoader loader) {
		this.path = path;
		this.loader = loader;
		reload();
	}

	/**
	 * Keys are always read as XPath here, so there is nothing to switch.
	 */
	public void enableXpath(boolean enable) {
	}

	public synchronized void reload() {
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			Thread.currentThread().setContextClassLoader(loader);
		}
		InputStream is = null;
		try {
			is = FileUtil.openInputStream(path);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			throw new RuntimeException("Fail to load " + path + ": " + e.getMessage(), e);
		} finally {
			StreamUtil.close(is);
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	/**
	 * The text of the first match, or null.
	 */
	public synchronized String getString(String key) {
		String[] s = getStringArray(key);
		return s.length == 0 ? null : s[0];
	}

	public synchronized String getString(String key, String def) {
		String s = getString(key);
		return s == null ? def : s;
	}

	/**
	 * The text of every match in document order; never null.
	 */
	public synchronized String[] getStringArray(String key) {
		List list = new ArrayList();
		try {
			NodeList nodes = (NodeList) xpath.evaluate(key, document.getDocumentElement(), XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				list.add(nodes.item(i).getTextContent());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad key " + key + ": " + e.getMessage(), e);
		}
		String[] result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	public synchronized int getInt(String key, int def) {
		try {
			return Integer.parseInt(getString(key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public synchronized boolean getBoolean(String key, boolean def) {
		String s = getString(key);
		if ("true".equalsIgnoreCase(s)) {
			return true;
		}
		return "false".equalsIgnoreCase(s) ? false : def;
	}
}
