package com.dorlera.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers.
 */
public final class XMLUtil {

    private XMLUtil() { }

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
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }
}
