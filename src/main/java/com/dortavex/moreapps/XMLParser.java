package com.dortavex.moreapps;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches the offer-wall XML and reads values out of its DOM.
 */
public class XMLParser {

	/** The body of the answer at url, read as UTF-8; null when it can't be had. */
	public String getXmlFromUrl(String url) {
		try (InputStream in = new URL(url).openStream()) {
			// "\\A" matches only at the start of input, so next() returns the whole body as one
			// token.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			// An empty body has no token and gives "", so callers can tell it apart from a failed
			// fetch.
			return scanner.hasNext() ? scanner.next() : "";
		} catch (Exception e) {
			// Any failure, such as a malformed URL or an I/O error, ends up here.
			return null;
		}
	}

	/** Throws on input that is not XML, or on null. */
	public Document getDomElement(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/** The text of item's first descendant element called name; "" where it has none. */
	public String getValue(Element item, String name) {
		NodeList n = item.getElementsByTagName(name);
		return n.getLength() > 0 ? n.item(0).getTextContent() : "";
	}
}
