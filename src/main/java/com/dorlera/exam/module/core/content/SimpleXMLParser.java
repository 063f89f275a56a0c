package com.dorlera.exam.module.core.content;

import com.dorlera.exam.module.ValidationFault;
import com.dorlera.util.Validator;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document with SAX into a {@link DocumentContext}. Each start tag asks the context for a handler
 * and begins it, text goes to the innermost handler, and each end tag ends its handler. A tag with no handler is
 * written as markup into the enclosing handler's content when the context treats unhandled elements as content,
 * else it is a fault; such content is passed on as written, e.g. "&lt;p&gt;&lt;b&gt;12&lt;/b&gt;&lt;/p&gt;" or
 * "a &amp;amp; b". When the context names a schema, the document is validated against it while it is read.
 * Problems never escape as exceptions: they become faults, with the line number where one is known, and
 * {@link #getFaults()} gives those of the last parse together with the context's own.
 */
public class SimpleXMLParser {

    private static final Logger LOG = Logger.getLogger(SimpleXMLParser.class);

    private final DocumentContext documentContext;
    /**
     * Empty before any parse, so getFaults can be called before parse.
     */
    private List<ValidationFault> faults = Collections.emptyList();
    private boolean loggingEnabled;
    /** Compiled on the first parse that needs it. */
    private Schema schema;

    /**
     * Creates a parser for one kind of document.
     *
     * @param documentContext the context that reads the documents
     */
    public SimpleXMLParser(final DocumentContext documentContext) {
        Validator.notNull("documentContext", documentContext);
        this.documentContext = documentContext;
    }

    /**
     * @return the context that reads the documents
     */
    public DocumentContext getDocumentContext() {
        return documentContext;
    }

    /**
     * @return the faults of the last parse; empty when there were none
     */
    public List<ValidationFault> getFaults() {
        return Collections.unmodifiableList(faults);
    }

    /**
     * Reads a document into the context. Its faults are available from {@link #getFaults()} afterwards.
     *
     * @param xml the document
     */
    public void parse(final String xml) {
        Validator.notNull("xml", xml);

        // A new list for each parse keeps earlier faults out. A view returned earlier by getFaults
        // keeps showing the old list.
        faults = new ArrayList<ValidationFault>();

        // Created before the try so the catch blocks can ask it for the current line.
        ContentHandler handler = new ContentHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            String schemaPath = documentContext.getSchemaPath();
            if (schemaPath != null) {
                Schema documentSchema = getSchema(schemaPath);
                if (documentSchema != null) {
                    // A schema that cannot be loaded is recorded as a fault, but the document is
                    // still read, without validation.
                    factory.setSchema(documentSchema);
                }
            }
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        } catch (SAXParseException e) {
            // A SAXParseException carries its own line. The other exceptions take the locator's
            // line, which is -1 before reading starts.
            addFault(e.getLineNumber(), e.getMessage());
        } catch (SAXException e) {
            addFault(handler.getLineNumber(), e.getMessage());
        } catch (ParserConfigurationException | IOException e) {
            addFault(handler.getLineNumber(), e.toString());
        }

        try {
            // The context's faults are collected even when reading failed, so values read before
            // the failure are still reported.
            faults.addAll(documentContext.validate());
        } catch (RuntimeException e) {
            // A failing validate becomes a fault, so parse never throws from here.
            addFault(-1, "validation failed: " + describe(e));
        }

        if (loggingEnabled) {
            for (ValidationFault fault : faults) {
                LOG.warn(fault);
            }
        }
    }

    /**
     * Switches logging of each fault through log4j on or off; it is off until switched on.
     *
     * @param loggingEnabled true to log faults
     */
    public void setLoggingEnabled(final boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    private void addFault(final int line, final String message) {
        // A line of 0 or less, e.g. -1 when unknown, leaves the "line:" prefix out.
        String text = line > 0 ? String.format("line: %s, %s", line, message) : message;
        faults.add(new ValidationFault(documentContext.getDescription(), text));
    }

    private static String describe(final RuntimeException e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Returns the schema named by the classpath path, or null after recording a fault when it cannot be loaded.
     */
    private Schema getSchema(final String schemaPath) {
        // Cached once: later calls return it whatever path they pass. A failed load is not cached,
        // so each parse tries again and reports the fault again.
        if (schema == null) {
            // ClassLoader.getResource takes no leading slash, unlike Class.getResource.
            String resource = schemaPath.startsWith("/") ? schemaPath.substring(1) : schemaPath;
            URL url = SimpleXMLParser.class.getClassLoader().getResource(resource);
            if (url == null) {
                addFault(-1, "schema '" + schemaPath + "' was not found on the classpath.");
                return null;
            }
            try {
                schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
            } catch (SAXException e) {
                addFault(-1, "schema '" + schemaPath + "' could not be read: " + e.getMessage());
                return null;
            }
        }
        return schema;
    }

    /**
     * An open element: its handler, or none for markup written into the content or for an element that is a fault.
     */
    private static final class Frame {
        private final String name;
        private final ElementHandler handler;
        /** True for an element written as markup, false for a handled or faulty element. */
        private final boolean markup;

        private Frame(final String name, final ElementHandler handler, final boolean markup) {
            this.name = name;
            this.handler = handler;
            this.markup = markup;
        }
    }

    /**
     * Turns SAX events into handler calls. Content for the innermost handler is gathered in a buffer and handed
     * over before another handler begins and before the handler ends, so an empty markup element can be written
     * as "&lt;br/&gt;".
     */
    private final class ContentHandler extends DefaultHandler {
        private final StringBuilder content = new StringBuilder();
        /** The open elements, innermost first. */
        private final Deque<Frame> frames = new ArrayDeque<Frame>();
        /** The handlers of the open handled elements, innermost first. */
        private final Deque<ElementHandler> handlers = new ArrayDeque<ElementHandler>();
        private Locator locator;
        /** True while the start tag of the last markup element still lacks its closing "&gt;". */
        private boolean startTagOpen;

        @Override
        public void characters(final char[] ch, final int start, final int length) {
            // With no open element there is nowhere to put the text.
            Frame frame = frames.peek();
            // Text of an element that is a fault is dropped.
            if (frame == null || (frame.handler == null && !frame.markup)) {
                return;
            }
            // Text closes a pending start tag, so "<b" becomes "<b>" before the text is appended.
            closeStartTag();
            String text = new String(ch, start, length);
            // Where content may hold markup, text is escaped again, so the content stays as written.
            content.append(documentContext.areUnhandledElementsContent() ? escape(text, false) : text);
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName) {
            // Every startElement pushes exactly one frame, so this pop always matches the element
            // being closed.
            Frame frame = frames.pop();
            if (frame.markup) {
                // Nothing came between the start and end tag, so the element is written in the
                // short form "<br/>".
                if (startTagOpen) {
                    content.append("/>");
                    startTagOpen = false;
                } else {
                    content.append("</").append(frame.name).append('>');
                }
            } else if (frame.handler != null) {
                // Content gathered inside the element reaches its handler before end is called.
                flushContent();
                // Popped before end, so the handler is off the stack even if end throws.
                handlers.pop();
                try {
                    frame.handler.end();
                } catch (RuntimeException e) {
                    addFault(getLineNumber(), "element '" + frame.name + "': " + describe(e));
                }
            }
        }

        /**
         * Warnings are ignored by DefaultHandler. Fatal errors are thrown and caught in parse.
         */
        @Override
        public void error(final SAXParseException e) {
            // Schema validation errors; reading goes on.
            addFault(e.getLineNumber(), e.getMessage());
        }

        int getLineNumber() {
            // -1 until the parser supplies a locator.
            return locator == null ? -1 : locator.getLineNumber();
        }

        @Override
        public void setDocumentLocator(final Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName,
                                 final Attributes attributes) {
            ElementHandler parent = handlers.peek();
            ElementHandler handler = null;
            try {
                // The parent is the innermost handled element; markup and faulty elements in
                // between do not count.
                handler = documentContext.createHandler(qName, parent);
            } catch (RuntimeException e) {
                addFault(getLineNumber(), "element '" + qName + "': " + describe(e));
                // A frame is pushed even on failure, so endElement has a frame to pop.
                frames.push(new Frame(qName, null, false));
                return;
            }

            if (handler != null) {
                // Content gathered so far belongs to the parent handler, so it is handed over
                // before the new handler begins.
                flushContent();
                // Pushed before begin, so the stacks still match endElement when begin throws.
                handlers.push(handler);
                frames.push(new Frame(qName, handler, false));
                try {
                    handler.begin(qName, attributes);
                } catch (RuntimeException e) {
                    addFault(getLineNumber(), "element '" + qName + "': " + describe(e));
                }
            } else if (parent != null && documentContext.areUnhandledElementsContent()) {
                closeStartTag();
                content.append('<').append(qName);
                for (int i = 0; i < attributes.getLength(); i++) {
                    content.append(' ').append(attributes.getQName(i)).append("=\"")
                        .append(escape(attributes.getValue(i), true)).append('"');
                }
                // The '>' is held back so that an element with no content can close as "/>".
                startTagOpen = true;
                frames.push(new Frame(qName, null, true));
            } else {
                addFault(getLineNumber(), "element '" + qName + "' is not expected here.");
                frames.push(new Frame(qName, null, false));
            }
        }

        private void closeStartTag() {
            if (startTagOpen) {
                content.append('>');
                startTagOpen = false;
            }
        }

        /**
         * Hands the gathered content to the innermost handler.
         */
        private void flushContent() {
            closeStartTag();
            ElementHandler handler = handlers.peek();
            // Empty content is not handed over, so setContent never gets an empty string from
            // here.
            if (handler != null && content.length() > 0) {
                try {
                    handler.setContent(content.toString());
                } catch (RuntimeException e) {
                    addFault(getLineNumber(), "content: " + describe(e));
                }
            }
            // Cleared even when setContent throws, so the content is not handed over twice.
            content.setLength(0);
        }
    }

    /**
     * Text escapes only &, < and >; attributes also escape double quotes. Example: the attribute
     * value a < b & "c" becomes a &lt; b &amp; &quot;c&quot;.
     */
    private static String escape(final String text, final boolean attribute) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '"':
                    builder.append(attribute ? "&quot;" : "\"");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }
}
