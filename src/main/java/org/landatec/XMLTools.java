/*
 * Parses XML from a file or a string into a DOM Document, and serializes a Document back to text.
 * Both public parse paths wrap their input in an InputSource and go through one private parser.
 * That parser rejects any document that has a DOCTYPE declaration and reports every failure as
 * SAXException.
 */
package org.landatec;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLTools {
	public static Document read(File f) throws SAXException {
		// The file is passed as a URI string system id, so the parser opens and reads it itself.
		return parse(new InputSource(f.toURI().toString()));
	}
	
	public static Document parse(String xml) throws SAXException {
		return parse(new InputSource(new StringReader(xml)));
	}
	
	private static Document parse(InputSource in) throws SAXException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// With this feature on, input such as "<!DOCTYPE a><a/>" fails with SAXException
			// instead of being parsed.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(in);
		} catch(SAXException e) {
			// Parse errors pass through unchanged; only other failures, such as parser
			// configuration or I/O errors, are wrapped below.
			throw e;
		} catch(Exception e) {
			throw new SAXException(e);
		}
	}
	
	public static String toString(Document xmldoc) throws TransformerException {
		StringWriter out = new StringWriter();
		// A Transformer built with no stylesheet copies the DOM as is into the writer.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xmldoc), new StreamResult(out));
		return out.toString();
	}
}
