package com.dorlera.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers.
 */
public final class XMLUtil {

    /**
     * The transformer writing nodes as markup, without an XML declaration.
     */
    private static final Transformer TRANSFORMER;

    static {
        try {
            TRANSFORMER = TransformerFactory.newInstance().newTransformer();
            // Without this, every child written would start with its own XML declaration.
            TRANSFORMER.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            TRANSFORMER.setOutputProperty(OutputKeys.INDENT, "no");
        } catch (final TransformerException ex) {
            // A failure here stops the class from loading, so every later use of XMLUtil throws
            // NoClassDefFoundError.
            throw new IllegalStateException(ex);
        }
    }

    private XMLUtil() { }

    /**
     * Writes the children of a node as XML markup, without the node itself.
     *
     * @param node the node
     * @return the markup of its children
     * @throws IllegalArgumentException if {@code node} is null
     * @throws TransformerException     if a child cannot be written
     */
    public static synchronized String getInnerMarkup(final Node node) throws TransformerException {
        // The method is synchronized because the one shared Transformer must not be used by
        // several threads at once.
        Validator.notNull("node", node);
        final StringWriter writer = new StringWriter();
        // Each child is written on its own, so the node's own tags are left out. A node without
        // children gives an empty string.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // All children go into one writer, so their markup is joined with nothing in between.
            TRANSFORMER.transform(new DOMSource(child), new StreamResult(writer));
        }
        return writer.toString();
    }

    /**
     * Parses a string of XML into a DOM document.
     *
     * @param xml            the XML text
     * @param namespaceAware true to parse with namespace support
     * @return the parsed document
     * @throws IllegalArgumentException     if {@code xml} is null
     * @throws ParserConfigurationException if no parser can be made
     * @throws SAXException                 if the text is not well-formed XML
     * @throws IOException                  if reading the text fails
     */
    public static Document stringToDocument(final String xml, final boolean namespaceAware)
            throws ParserConfigurationException, SAXException, IOException {
        Validator.notNull("xml", xml);
        // A new factory on every call, so one caller's namespaceAware setting never carries over
        // to the next.
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }
}
