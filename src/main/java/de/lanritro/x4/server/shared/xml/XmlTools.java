/*
 * Wraps JAXP so callers can read a stream into a DOM, pick single nodes by XPath and serialize a
 * document back to indented UTF-8 bytes. Every call creates fresh factories, so an instance holds
 * no state. All selection methods go through one private XPath evaluation that returns the first
 * match in document order and then narrow it by type, so a match of the wrong kind gives an empty
 * Optional rather than an error.
 */
package de.lanritro.x4.server.shared.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

/**
 * DOM reading, XPath selection and writing. Failures are thrown unchecked: UncheckedIOException for
 * reading and IllegalArgumentException for content that is no XML or an invalid expression.
 */
public class XmlTools {

	/**
	 * Copies the document without whitespace-only text, indented by two spaces, so that writing a
	 * read document again does not add blank lines.
	 */
	private static final String PRETTY_PRINT_XSLT = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
			+ " xmlns:xalan=\"http://xml.apache.org/xalan\">"
			+ "<xsl:output method=\"xml\" encoding=\"UTF-8\" indent=\"yes\" xalan:indent-amount=\"2\"/>"
			+ "<xsl:strip-space elements=\"*\"/>"
			+ "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>"
			+ "</xsl:stylesheet>";

	/**
	 * Parses without namespace awareness and closes the stream.
	 */
	public Document readFrom(InputStream inputStream) {
		// Taking the stream into try-with-resources closes it even when parsing fails, so callers
		// never close it themselves.
		try (InputStream closeInputStream = inputStream) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(closeInputStream);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * The first element the XPath, taken relative to the node, selects.
	 */
	public Optional<Element> selectOneElement(String xpath, Node node) {
		// If the first hit of the XPath is an attribute or text node, the result is empty even
		// when a later match would be an element.
		return selectOneNode(xpath, node).filter(Element.class::isInstance).map(Element.class::cast);
	}

	/**
	 * The first attribute the XPath, taken relative to the node, selects.
	 */
	public Optional<Attr> selectOneAttribute(String xpath, Node node) {
		return selectOneNode(xpath, node).filter(Attr.class::isInstance).map(Attr.class::cast);
	}

	/**
	 * The first processing instruction with the given target anywhere in the document.
	 */
	public Optional<ProcessingInstruction> findProcessingInstruction(Document document, String target) {
		// The processing-instruction node test matches only processing instructions, so the cast
		// cannot fail; the search starts from the document wherever the instruction sits.
		return selectOneNode("//processing-instruction('" + target + "')", document).map(ProcessingInstruction.class::cast);
	}

	public byte[] asBytesPrettyPrinted(Document document) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// The stylesheet is compiled anew on each call and the output is buffered in memory;
			// the bytes are UTF-8, as the stylesheet's output element declares.
			TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(PRETTY_PRINT_XSLT)))
					.transform(new DOMSource(document), new StreamResult(outputStream));
		} catch (TransformerException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return outputStream.toByteArray();
	}

	private Optional<Node> selectOneNode(String xpath, Node node) {
		try {
			// With XPathConstants.NODE, evaluate yields the first selected node in document order,
			// or null when nothing matches, which becomes an empty Optional.
			return Optional.ofNullable((Node) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE));
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
